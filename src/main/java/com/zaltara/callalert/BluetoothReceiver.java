/*
 * On a Bluetooth ACL connect or disconnect, marks the device active or inactive through
 * MyBluetoothManager. When preferences flag that device as a vehicle, it also sets the in-vehicle
 * state to match. Other actions are only logged.
 */
package com.zaltara.callalert;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BluetoothReceiver extends BroadcastReceiver {

	@Override	 
	public void onReceive(Context context, Intent intent){
		Utils.writeLogEntry(context, "BluetoothReceiver received intent: " + intent.getAction());

        String action = intent.getAction();

        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        SharedPreferences prefs = context.getSharedPreferences(CallAlertData.PREFS, Context.MODE_PRIVATE);
        // Vehicle flags are keyed per device as "Device.<address>" and default to false. This read
        // runs before the action check, so the intent must carry EXTRA_DEVICE.
        boolean vehicleDevice = prefs.getBoolean(CallAlertData.PREFS_DEVICE +	"." + device.getAddress(), false);

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
        	MyBluetoothManager.setBluetoothActiveDevice(context, device, true);
			if (vehicleDevice)
	        	Utils.setInVehicle(context, true);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
	        MyBluetoothManager.setBluetoothActiveDevice(context, device, false);
        	if (vehicleDevice)
	        	Utils.setInVehicle(context, false);
        }
	}
}
