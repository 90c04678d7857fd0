package com.lansarix.util;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth pairing helpers.
 */
public class BluetoothCtrl {
    /**
     * Starts bonding with the device; the result arrives as ACTION_BOND_STATE_CHANGED.
     */
    public static boolean createBond(BluetoothDevice device) throws Exception {
        return device.createBond();
    }
}
