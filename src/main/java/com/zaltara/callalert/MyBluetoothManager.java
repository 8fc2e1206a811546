/*
 * Keeps the addresses of Bluetooth devices marked active in one static set for the whole process,
 * so other code can ask whether a given device is among them.
 */
package com.zaltara.callalert;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class MyBluetoothManager {

    /**
     * Created lazily on the first set call. It is keyed by device address, so each device has at
     * most one entry.
     */
    private static Set<String> mBluetoothConnectedDevices;

    public static void setBluetoothActiveDevice(Context context,
            BluetoothDevice bluetoothDevice, boolean isActive) {
        if (mBluetoothConnectedDevices == null) {
            mBluetoothConnectedDevices = new HashSet<String>();
        }

        // A null device is ignored, after the set has already been created.
        if (bluetoothDevice == null) {
            return;
        }
        if (isActive) {
            if (!mBluetoothConnectedDevices.contains(bluetoothDevice.getAddress())) {
                mBluetoothConnectedDevices.add(bluetoothDevice.getAddress());
            }
        } else {
            if (mBluetoothConnectedDevices.contains(bluetoothDevice.getAddress())) {
                mBluetoothConnectedDevices.remove(bluetoothDevice.getAddress());
            }
        }
    }

    /**
     * Returns false before any device has been marked active, and again once every device has been
     * removed.
     */
    public static boolean isActiveBluetoothDevice(BluetoothDevice bluetoothDevice) {
        if (mBluetoothConnectedDevices == null || mBluetoothConnectedDevices.isEmpty()) {
            return false;
        }
        return mBluetoothConnectedDevices.contains(bluetoothDevice.getAddress());
    }
}
