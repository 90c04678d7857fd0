/*
 * Lets the user pick a Bluetooth device, returning it to the caller through setResult. Bonded
 * devices are listed first, as soon as the screen is built. A broadcast receiver then appends
 * devices found by discovery, skipping any already listed. Discovery starts only after
 * EasyPermissions reports that the coarse location permission was granted. The receiver is
 * registered in onCreate and unregistered in onDestroy, which also stops any scan still running.
 */
package com.lansarix.ui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lansarix.R;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Lists bonded and discovered devices; the discovery starts once the location permission is
 * granted. A tap answers RESULT_OK with the device in BluetoothDevice.EXTRA_DEVICE.
 */
public class DiscoveryActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    private BluetoothAdapter mBT = BluetoothAdapter.getDefaultAdapter();
    /**
     * Holds the devices in row order, so that devices.get(i) is the device shown in row i of the
     * adapter. addDevice keeps this alignment by appending to both together, and onItemClick
     * depends on it.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView status;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // When the broadcast carries no device extra, the result is null and addDevice
                // ignores it.
                addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                status.setText(R.string.msg_actDiscovery_finished);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.msg_actDiscovery_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        status = new TextView(this);
        status.setPadding(16, 16, 16, 16);
        layout.addView(status);
        ListView listView = new ListView(this);
        // The list starts empty; every row is added through addDevice.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery is stopped before the device is handed back.
                // BlueToothBaseActivity.createBluetoothConnect also cancels discovery before it
                // connects.
                mBT.cancelDiscovery();
                Intent data = new Intent();
                data.putExtra(BluetoothDevice.EXTRA_DEVICE, devices.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        layout.addView(listView);
        setContentView(layout);

        // Bonded devices are added before the receiver is registered, so they always head the
        // list. A bonded device that discovery finds again is skipped by addDevice.
        for (BluetoothDevice device : mBT.getBondedDevices()) {
            addDevice(device);
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // A single receiver handles both actions; it must be unregistered in onDestroy to match
        // this call.
        registerReceiver(receiver, filter);
        EasyPermissions.requestPermissions(this, getString(R.string.requestLocationStr), R.string.yes, R.string.no,
                0, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // This is the only place discovery starts, so without the permission only the bonded
        // devices are listed.
        mBT.startDiscovery();
        status.setText(R.string.msg_actDiscovery_discovering);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBT.cancelDiscovery();
        unregisterReceiver(receiver);
    }

    /**
     * Adds a row "name\naddress" unless the device is listed already.
     */
    private void addDevice(BluetoothDevice device) {
        // The duplicate check uses List.contains, which calls BluetoothDevice.equals.
        if (device == null || devices.contains(device)) {
            return;
        }
        devices.add(device);
        String name = device.getName();
        // When the name is null, the row is only a newline followed by the address.
        adapter.add((name != null ? name : "") + "\n" + device.getAddress());
    }
}
