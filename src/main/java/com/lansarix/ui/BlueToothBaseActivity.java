package com.lansarix.ui;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Base of the Bluetooth screens: one SPP (RFCOMM) link to the car. The link is static, so it
 * outlives one screen.
 */
public class BlueToothBaseActivity extends AppCompatActivity {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String PREFS = "bluetooth";
    private static final String KEY_MAC = "mac";
    /**
     * Request code of the discovery screen; BTActivity.onActivityResult reads it.
     */
    protected static final int REQUEST_DISCOVERY = 1;
    /**
     * Request code of the enable request; its result (OK or cancelled) is ignored by BTActivity.
     */
    protected static final int REQUEST_ENABLE = 2;
    private static volatile BluetoothSocket socket;
    private static volatile InputStream input;
    private static volatile OutputStream output;
    /**
     * Address of the device to connect to; null when none.
     */
    protected String msBluetoothMAC = null;
    protected ProgressDialog progressDialog;

    /**
     * Loads the address of the last connected device.
     */
    public void InitLoad() {
        msBluetoothMAC = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_MAC, null);
    }

    public boolean isConnect() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    public void openBluetooth() {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE);
    }

    public void showBluetoothDiscovery() {
        startActivityForResult(new Intent(this, DiscoveryActivity.class), REQUEST_DISCOVERY);
    }

    /**
     * Connects to msBluetoothMAC and saves it for InitLoad. Blocks: call off the UI thread.
     */
    public boolean createBluetoothConnect() {
        closeLink(socket);
        BluetoothSocket s = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice device = adapter.getRemoteDevice(msBluetoothMAC);
            adapter.cancelDiscovery();
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            synchronized (BlueToothBaseActivity.class) {
                input = in;
                output = out;
                socket = s;
            }
        } catch (Exception e) {
            // IOException from connect, IllegalArgumentException for a bad address
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_MAC, msBluetoothMAC).apply();
        return true;
    }

    /**
     * Writes and flushes; a failed write drops the link.
     */
    public void SendData(byte[] data) {
        BluetoothSocket s = socket;
        OutputStream out = output;
        if (s == null || out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            closeLink(s);
        }
    }

    /**
     * Blocking read into buf. Returns the count, or <= 0 when there is no link or it is gone
     * (the link is dropped then).
     */
    public int ReceiveData(byte[] buf) {
        BluetoothSocket s = socket;
        InputStream in = input;
        if (s == null || in == null) {
            return -1;
        }
        int n;
        try {
            n = in.read(buf);
        } catch (IOException e) {
            n = -1;
        }
        if (n <= 0) {
            closeLink(s);
        }
        return n;
    }

    /**
     * Closes s and forgets it if it is still the current link (a newer link stays).
     */
    private static void closeLink(BluetoothSocket s) {
        if (s == null) {
            return;
        }
        synchronized (BlueToothBaseActivity.class) {
            if (socket == s) {
                socket = null;
                input = null;
                output = null;
            }
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
