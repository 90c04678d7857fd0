/*
 * Runs a landscape remote-control screen that sends hex commands to a device over a Bluetooth
 * serial link provided by BlueToothBaseActivity. SPPClient opens the link, sends "10", starts
 * CarClient, then sends "11". CarClient reads 0xAA…0xAB framed replies and parses their JSON
 * "version" to decide whether the machine rocker is enabled. The car rocker sends one command per
 * direction change. The machine rocker starts a worker thread that repeats a left or right command
 * every 250 ms while held. Every outgoing command goes through sendMsg, and BluetoothReceiver
 * reacts to pairing, disconnect and adapter-off events.
 */
package com.lansarix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lansarix.R;
import com.lansarix.config.Global;
import com.lansarix.ui.BlueToothBaseActivity;
import com.lansarix.ui.RockerView;
import com.lansarix.util.BluetoothCtrl;
import com.lansarix.util.CHexConver;
import com.lansarix.util.LogUtil;

public class BTActivity extends BlueToothBaseActivity {
    /**
     * Message code for mhandler; SPPClient posts it 1500 ms after showing the "connect
     * successfully" dialog so the dialog closes by itself.
     */
    private static final int CLOSESUCC = 0;
    private CircleButton device;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private RockerView rockerCar;
    private RockerView rockerMachine;
    /**
     * Set once the receiver is registered in onCreate, so onDestroy unregisters only a receiver
     * that was actually registered.
     */
    private BluetoothReceiver bluetoothReceiver;
    private boolean isRegister = false;
    private AlertDialog succ;
    /**
     * Loop conditions of the repeat threads started by sendTurnDataL and sendTurnDataR; clearing a
     * flag ends that thread's loop.
     */
    private boolean sendFlagL = false;
    private boolean sendFlagR = false;
    /**
     * Created with the activity, so handleMessage runs on the main thread, where the dialog may be
     * dismissed.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CLOSESUCC) {
                if (succ != null) {
                    succ.dismiss();
                }
            }
        }
    };
    /**
     * Holds the last command chosen by a button, menu item or car rocker; it is set before each
     * sendMsg call.
     */
    private String commendData = "";
    /**
     * Command the machine rocker is holding: "08" left, "09" right, "0" none. Repeated reports of
     * the same side therefore start no second repeat thread.
     */
    private String directCommand = "";
    /**
     * Time of the last Back press that showed the exit toast; exit() compares against it.
     */
    private long exitTime = 0;
    private BluetoothAdapter mBT = BluetoothAdapter.getDefaultAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//Set as Fullscreen Mode
        setContentView(R.layout.activity_bt);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//Force screen orientation to landscape

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        device = findViewById(R.id.device);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view2);
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_layout, null);
        navigationView.addHeaderView(headerView);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                return selected(item);
            }
        });
        rockerCar = findViewById(R.id.rocker_car);
        rockerMachine = findViewById(R.id.rocker_machine);
        // Stays disabled until a connection reports the expected firmware version (see
        // CarClient.onProgressUpdate).
        rockerMachine.enable = false;

        rockerCar.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        rockerMachine.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        rockerCar.setRockerDirectionChangeListener(new CarListener(), RockerView.DirectionMode.DIRECTION_8);
        rockerMachine.setRockerDirectionChangeListener(new MachineListener(), RockerView.DirectionMode.DIRECTION_8);

        // Shown and hidden by SPPClient while a connection is being opened.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("binding bluetooth......");

        // When the link is already up on entry, the icon and the machine rocker are restored from
        // the version CarClient stored earlier in Global.
        if (isConnect()) {
            device.setImageResource(R.drawable.ic_bluetooth_connected);
            if (Global.BluetoothVersion.equals(getString(R.string.v72))) {
                rockerMachine.enable = true;
            } else {
                rockerMachine.enable = false;
            }
        } else {
            device.setImageResource(R.drawable.ic_bluetooth);
        }
        InitLoad();
        // Bond changes let a freshly paired device be connected automatically; disconnect and
        // adapter-off events reset the status icon.
        bluetoothReceiver = new BluetoothReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, intentFilter);
        isRegister = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only tells the user that Bluetooth is off; the adapter is turned on from
        // onMenuConnection.
        if (!mBT.isEnabled()) {
            if (!mBT.isEnabled())
                Toast.makeText(this, getString(R.string.msg_actDiscovery_Bluetooth_Open_Modle),
                        Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With the adapter on and a remembered device address, offers a reconnect (SPPClient) or a new
     * scan; with no remembered address, it goes straight to discovery. With the adapter off, it
     * asks to turn Bluetooth on.
     */
    public void onMenuConnection() {
        if (mBT.isEnabled())
        {
            isConnect();
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            if (msBluetoothMAC != null) {
                alertDialog.setTitle(getString(R.string.menu_main_Connection));
                alertDialog.setMessage(getString(R.string.msg_connect_history));
                alertDialog.setPositiveButton(R.string.btn_connect, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new SPPClient().execute();
                    }
                });
                alertDialog.setNegativeButton(R.string.btn_reSearch, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showBluetoothDiscovery();
                    }
                });
                alertDialog.create().show();
            } else {
                showBluetoothDiscovery();
            }
        } else {
            openBluetooth();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 3 closes this screen whatever the request. Request 1 returns a chosen
        // device: an unpaired one only starts bonding, and the connection follows when
        // BluetoothReceiver sees BOND_BONDED; a paired one is connected at once.
        if (3 == resultCode)
            finish();
        else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            BluetoothDevice device = data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                try {
                    Log.d("BLUETEST", "onActivityResult: " + BluetoothCtrl.createBond(device));
                    Toast.makeText(this, getString(R.string.msg_actDiscovery_Bluetooth_Bond_msg),
                            Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    Toast.makeText(this, getString(R.string.msg_actDiscovery_Bluetooth_Bond_fail),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                msBluetoothMAC = device.getAddress();
                new SPPClient().execute();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRegister) {
            unregisterReceiver(bluetoothReceiver);
        }
    }

    /**
     * Target of the layout's click handlers; "smart" sends "06", the same command as the avoidance
     * menu item.
     */
    public void clickEvent(View view) {
        switch (view.getId()) {
            case R.id.device:
                onMenuConnection();
                break;
            case R.id.setting:
                drawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.smart:
                commendData = "06";
                sendMsg(commendData);
                break;
            case R.id.wifi:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Called from the UI thread and from the repeat worker threads, which is why the icon reset is
     * posted with runOnUiThread. Without a connection nothing is sent. Input is trimmed, stripped
     * of spaces and upper-cased, so " 0a 1b " becomes "0A1B" before CHexConver checks and converts
     * it.
     */
    private void sendMsg(String data) {
        if (!isConnect()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    device.setImageResource(R.drawable.ic_bluetooth);
                }
            });
            return;
        }
        String source = data.trim().replace(" ", "").toUpperCase();
        Log.e("SendBluetooth", data);
        if (CHexConver.checkHexStr(source)) {
            byte[] sendData = CHexConver.hexStr2Bytes(source.toUpperCase());
            SendData(sendData);
        } else {
            Toast.makeText(this, getString(R.string.msg_Hex_String_Illegal), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Reads from the link in a loop and reassembles framed replies. Each finished frame goes to
     * onProgressUpdate on the UI thread. The task ends when a read returns zero or fewer bytes.
     */
    private class CarClient extends AsyncTask<Void, String, Object> {
        /**
         * bytebuf receives each read; buff collects the payload of the current frame across reads,
         * with index as its write position.
         */
        byte[] bytebuf = new byte[1024 * 1024];
        byte[] buff = new byte[1024 * 1024];
        int length = 0, index = 0;
        /**
         * Kept across reads, so a frame split over several chunks keeps collecting until its end
         * byte arrives.
         */
        boolean inFrame = false;
        String strbuffer = "", message = "";

        @Override
        protected Object doInBackground(Void... params) {
            while (true) {
                length = ReceiveData(bytebuf);
                if (length > 0) {
                    // frame payload lies between a 0xAA start byte and a 0xAB end byte
                    int start = 0, end = -1;
                    // The last 0xAA and the last 0xAB in a chunk set the bounds. A chunk without
                    // 0xAA leaves start at 0, so a continuation chunk is copied from its first
                    // byte. Example: chunk AA 31 32 copies 31 32 (index 2); then chunk 33 AB
                    // copies 33, ends the frame, and message becomes "123".
                    for (int i = 0; i < length; i++) {
                        if ((bytebuf[i] & 0xff) == 0xaa) {
                            start = i + 1;
                            inFrame = true;
                        }
                        if ((bytebuf[i] & 0xff) == 0xab) {
                            end = i;
                        }
                    }
                    // Inside a frame every byte up to the end marker is payload, whatever the chunking.
                    if (inFrame) {
                        for (int i = start; i < (end == -1 ? length : end); i++) {
                            buff[index++] = bytebuf[i];
                        }
                    }
                    // message keeps the finished frame as text; it is published with the hex, so
                    // onProgressUpdate parses this frame even when the next one is already read.
                    if (end != -1 && inFrame) {
                        Log.d("version-hex", CHexConver.byte2HexStr(buff, index));
                        // Decodes the payload with the platform default charset.
                        message = new String(buff, 0, index);
                        index = 0;
                        inFrame = false;
                        publishProgress(CHexConver.byte2HexStr(buff, index), message);
                    }
                } else {
                    Log.d("+++++++++++++++++++++", "nothing!");
                    return null;
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            String message = values[1];
            strbuffer = strbuffer + values[0].replace(" ", "");
            Log.d("version-message", message);
            if (isJSONValid(message)) {
                JSONObject json = JSON.parseObject(message);
                if (json != null) {
                    String string = json.getString("version");
                    if (!TextUtils.isEmpty(string)) {
                        Log.e("+++++++++version++++++", string);
                        if (string.equals(getString(R.string.v72))) {
                            Global.BluetoothVersion = string;
                            rockerMachine.enable = true;
                            Log.e("+++++++++enable++++++", rockerMachine.enable + "");
                        } else {
                            rockerMachine.enable = false;
                            Log.e("+++++++++enable++++++", rockerMachine.enable + "");
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the connection in the background. The progress strings "show", "hide" and
     * "successfully" act as commands for onProgressUpdate on the UI thread; other strings are only
     * logged.
     */
    private class SPPClient extends AsyncTask<Void, String, Object> {
        protected final int CONNECT_FAIL = -1;
        protected final int CONNECT_LOST = -2;
        protected final int JUMP_KEYBOARD_MODE = -3;

        protected Object doInBackground(Void... params) {
            // Order: show the progress dialog, connect, and on success send "10", start the
            // reader, send "11" and show success. The progress dialog is hidden on both paths.
            publishProgress("show");
            final boolean bTest = createBluetoothConnect();
            if (bTest) {
                publishProgress(getString(R.string.connected));
                sendMsg("10");
                // Runs on the thread pool because a plain execute() would queue CarClient behind
                // this still-running task on the serial executor.
                new CarClient().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                sendMsg("11");
                publishProgress("successfully");
            } else
                publishProgress(getString(R.string.not_connected));
            publishProgress("hide");
            return CONNECT_FAIL;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            Log.e("Recevie", values[0]);
            if (values[0].length() > 0) {
                if (values[0].equals("show")) {
                    progressDialog.show();
                } else if (values[0].equals("hide")) {
                    progressDialog.hide();
                } else if (values[0].equals("successfully")) {
                    succ = new AlertDialog.Builder(BTActivity.this, R.style.succDialogTheme)
                            .setMessage("connect successfully!").create();
                    succ.show();
                    mhandler.sendEmptyMessageDelayed(CLOSESUCC, 1500);

                    device.setImageResource(R.drawable.ic_bluetooth_connected);
                } else if (values[0].equals("BlueTooth(Not connected)")) {
                    device.setImageResource(R.drawable.ic_bluetooth);
                }
            }
        }
    }

    /**
     * Returns true when the text parses as a JSON object or as a JSON array, and false when both
     * parses throw.
     */
    public static boolean isJSONValid(String test) {
        try {
            JSONObject.parseObject(test);
        } catch (Exception ex) {
            try {
                JSONObject.parseArray(test);
            } catch (Exception ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends one command per state change: up "01", down "02", left "03", right "04", center "05".
     * Diagonal directions have no case and send nothing.
     */
    class CarListener implements RockerView.RockerDirectionChangeListener {
        public CarListener() {
        }

        @Override
        public void report(RockerView.Direction direction) {
            LogUtil.d("TESTCAM", "report: ");
            switch (direction) {
                case DIRECTION_UP: {
                    commendData = "01";
                    sendMsg(commendData);
                    break;
                }
                case DIRECTION_DOWN: {
                    commendData = "02";
                    sendMsg(commendData);
                    break;
                }
                case DIRECTION_LEFT: {
                    commendData = "03";
                    sendMsg(commendData);
                    break;
                }
                case DIRECTION_RIGHT: {
                    commendData = "04";
                    sendMsg(commendData);
                    break;
                }
                case DIRECTION_CENTER: {
                    commendData = "05";
                    sendMsg(commendData);
                    break;
                }
            }
        }
    }

    /**
     * Only left and right produce output, each through a repeat thread; every other direction
     * clears both flags, which ends any repeat, and resets directCommand so the next left or right
     * starts again. Example: LEFT starts "08" every 250 ms; RIGHT then clears sendFlagL, sets "09"
     * and starts its own thread.
     */
    class MachineListener implements RockerView.RockerDirectionChangeListener {
        public MachineListener() {
        }

        @Override
        public void report(RockerView.Direction direction) {
            switch (direction) {
                case DIRECTION_LEFT: {
                    sendFlagL = true;
                    if (!directCommand.equals("08")) {
                        sendFlagR = false;
                        directCommand = "08";
                        sendTurnDataL("08");
                    }
                    break;
                }
                case DIRECTION_RIGHT: {
                    sendFlagR = true;
                    if (!directCommand.equals("09")) {
                        sendFlagL = false;
                        directCommand = "09";
                        sendTurnDataR("09");
                    }
                    break;
                }
                case DIRECTION_UP:
                case DIRECTION_DOWN:
                case DIRECTION_CENTER: {
                    directCommand = "0";
                    sendFlagL = false;
                    sendFlagR = false;
                    break;
                }
                case DIRECTION_UP_LEFT: {
                    directCommand = "0";
                    sendFlagL = false;
                    sendFlagR = false;
                    break;
                }
                case DIRECTION_UP_RIGHT: {
                    directCommand = "0";
                    sendFlagL = false;
                    sendFlagR = false;
                    break;
                }
                case DIRECTION_DOWN_LEFT: {
                    directCommand = "0";
                    sendFlagL = false;
                    sendFlagR = false;
                    break;
                }
                case DIRECTION_DOWN_RIGHT: {
                    directCommand = "0";
                    sendFlagL = false;
                    sendFlagR = false;
                    break;
                }
            }
        }
    }

    /**
     * A device reaching BOND_BONDED is remembered and connected, which completes the pairing path
     * started in onActivityResult. Losing the bond, the link or the adapter resets the icon.
     */
    class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                if (bondState == BluetoothDevice.BOND_BONDED) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    msBluetoothMAC = device.getAddress();
                    new SPPClient().execute();
                } else if (bondState == BluetoothDevice.BOND_NONE) {
                    device.setImageResource(R.drawable.ic_bluetooth);
                }

            }
            if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                device.setImageResource(R.drawable.ic_bluetooth);
            }
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (blueState == BluetoothAdapter.STATE_OFF) {
                    device.setImageResource(R.drawable.ic_bluetooth);
                }
            }
        }
    }

    /**
     * Drawer items: track_s sends "07" and avoidance sends "06", each closing the drawer first.
     * Every branch returns true, so the item is treated as handled.
     */
    public boolean selected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.track_s:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                commendData = "07";
                sendMsg(commendData);
                return true;
            case R.id.avoidance:
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                }
                commendData = "06";
                sendMsg(commendData);
                return true;

            case R.id.exit_item:
                finish();
                return true;
            case R.id.wifi:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return true;
            default:
                return true;
        }
    }

    /**
     * Each call starts a new thread. It sleeps before every send, so the first "08" leaves 250 ms
     * after the press. A flag cleared during a sleep still lets one more command go out.
     * Interruptions are ignored.
     */
    public void sendTurnDataL(final String commendData) {
        new Thread() {

            @Override
            public void run() {
                while (sendFlagL) {
                    try {
                        Thread.sleep(250 * 1);
                    } catch (InterruptedException e) {
                    }
                    sendMsg(commendData);
                }
            }
        }.start();

    }

    /**
     * Mirror of sendTurnDataL driven by sendFlagR.
     */
    public void sendTurnDataR(final String commendData) {
        new Thread() {

            @Override
            public void run() {
                while (sendFlagR) {
                    try {
                        Thread.sleep(250 * 1);
                    } catch (InterruptedException e) {
                    }
                    sendMsg(commendData);
                }
            }
        }.start();

    }

    /**
     * Back is consumed here so the app closes only through the double press in exit().
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * A second press within 2000 ms closes the app. Example: a press at t=10000 ms shows the toast
     * and stores 10000; a press at 11500 ms (diff 1500) calls finish and System.exit(0), which
     * ends the process; a press at 12500 ms (diff 2500) would show the toast again.
     */
    public void exit() {
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }
}
