/*
 * Drives the app's Bluetooth handling with real ACL broadcasts and checks that only a device whose
 * address is ticked in the "preferences" store turns on vehicle mode and disables alerts while
 * connected. It also checks that a tone plays on connect and a second one on disconnect.
 * Fixtures.reset clears static state before each test.
 */
package com.zaltara.callalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Fixtures.reset(app);
    }

    /**
     * Broadcasts the action with the device as EXTRA_DEVICE, then idles the main looper so the
     * receivers have run before the caller asserts.
     */
    private void acl(String action, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tickedCarDeviceSwitchesInVehicleMode() {
        // A device counts as ticked by a true boolean stored under "Device." plus its address.
        app.getSharedPreferences("preferences", 0).edit().putBoolean("Device.00:11:22:33:44:55", true).commit();

        // An unticked address must leave the vehicle state and alerts unchanged.
        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "66:77:88:99:AA:BB");
        assertFalse(Utils.isInVehicle());
        assertTrue(Utils.areAlertsEnabled(app));

        acl(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55");
        assertTrue(Utils.isInVehicle());
        assertFalse(Utils.areAlertsEnabled(app));
        assertEquals(Fixtures.tone(app, R.raw.bt), shadowOf(CallAlertData.mPlayer).getDataSource());
        // Runs a second of queued main-looper work before the disconnect, so delayed work from the
        // connect step does not overlap it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, "00:11:22:33:44:55");
        assertFalse(Utils.isInVehicle());
        assertTrue(Utils.areAlertsEnabled(app));
        assertEquals(Fixtures.tone(app, R.raw.bt2), shadowOf(CallAlertData.mPlayer).getDataSource());
    }
}
