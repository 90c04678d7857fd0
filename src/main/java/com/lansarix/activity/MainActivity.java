/*
 * Runs the landscape remote-control screen for a car: it binds ConnectService for the control
 * link, plays the camera stream through a Display drawn on PaintVideo, and turns two RockerView
 * sticks, buttons and a navigation drawer into commands sent through the service. checkConnection
 * clears the shared flags isConnect and controlConnect and queues CheckVideoRunnable and
 * CheckControlRunnable on executorService; each loops until its own flag is set. It is called from
 * onStart, the refresh menu item, Global.check and a Wi‑Fi broadcast reporting CONNECTED. The
 * probe threads report status by posting Messages to handler and handler_visible, which run on the
 * main thread and show toasts, the progress bar and the connection failure dialog. Snapshots and
 * recordings first go through EasyPermissions, and request codes 0 and 1 pick the action in
 * onPermissionsGranted.
 */
package com.lansarix.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lansarix.R;
import com.lansarix.config.Commands;
import com.lansarix.config.Global;
import com.lansarix.config.Tools;
import com.lansarix.service.ConnectService;
import com.lansarix.ui.Display;
import com.lansarix.ui.ErrorCallBack;
import com.lansarix.ui.MyDisplay;
import com.lansarix.ui.PaintVideo;
import com.lansarix.ui.RockerView;
import com.lansarix.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * service object
     */
    private ConnectService service;
    /**
     * Receives the ConnectService binder; the same object is kept so onDestroy can unbind it.
     */
    private MyServiceConn conn;

    /**
     * Four on/off flags kept by Dir_Control_V2: index 0 marks forward as sent, 1 back, 2 left, 3
     * right. They stop a repeated forward or back from being resent and decide when a car_stop
     * must go out first; DIRECTION_CENTER clears all four.
     */
    private byte[] status = new byte[]{0, 0, 0, 0};

    private RockerView rockerView_dir = null;

    private RockerView rockerView_cam = null;

    //Display
    private Display mDisplay;

    // buttons to car
    private CircleButton btnBeep;
    private TextView conn_text;
    private ProgressBar progressBar;

    private PaintVideo paintVideo;
    private CircleButton saveImage;
    private DrawerLayout drawerLayout;
    boolean drawerLayoutShow = false;
    private CircleButton btnSetting, btnMakeVideo;
    private NavigationView navigationView;

    /**
     * True while the camera repeat loop should keep sending; the camera listeners set it before
     * queuing camera_thread and clear it when the stick returns to centre.
     */
    private boolean runFlag = false;
    /**
     * Limits the noconnectStr toast to one per check: CheckVideoRunnable sets it after posting,
     * and checkConnection and onStop clear it.
     */
    private boolean videoMessFlag = false;
    /**
     * Guards the controlPortStr2 toast in CheckControlRunnable; checkConnection clears it for a
     * new check.
     */
    private boolean controlMessFlag = false;
    /**
     * Last byte command that Dir_Control_V2 sent or chose; when it holds car_left or car_right,
     * the next report first sends the matching stop byte.
     */
    private byte mOldCommand = 5;
    /**
     * True once the video probe got a 200 snapshot reply and started mDisplay. It ends the
     * CheckVideoRunnable loop and gates saving and recording. checkConnection, onStop, onDestroy
     * and display errors clear it.
     */
    private boolean isConnect = false;
    /**
     * True once service.toConnect succeeded; it ends the CheckControlRunnable loop and gates the
     * track_s command.
     */
    private boolean controlConnect = false;
    private NetworkReceiver receiver;

    /**
     * Recording state toggled by btnMakeVideo: set only after the storage permission is granted,
     * cleared when the button stops recording.
     */
    private Boolean mVideo = false;

    /**
     * The service binds asynchronously, so service stays null for a while and the probes check it
     * before use. mDisplay is created before setBtnAffairs because that method hands it the video
     * view. The long-click listener is attached afterwards because paintVideo is only assigned
     * inside setBtnAffairs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);// 满屏显示
        setContentView(R.layout.main_layout);
        conn = new MyServiceConn();
        Intent serviceIntent = new Intent(this, ConnectService.class);
        bindService(serviceIntent, conn, BIND_AUTO_CREATE); // create service
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // landscape
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        //read config
        Global.configInfo = Tools.readConfig(this);
        // Writes the configuration just read straight back, so the stored file holds whatever
        // readConfig returned.
        Tools.saveConfig(this, Global.configInfo);

        // init the display
        mDisplay = new MyDisplay(this);
        // Must exist before onStart calls checkConnection, which queues both probes on it.
        executorService = Executors.newCachedThreadPool();
        setBtnAffairs();
        // check the connection
        Global.check = new Global.Check() {
            @Override
            public void check() {
                checkConnection();
            }
        };
        // Each Wi‑Fi network state broadcast that reports CONNECTED reruns checkConnection; the
        // receiver is unregistered in onDestroy.
        receiver = new NetworkReceiver();
        registerReceiver(receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        paintVideo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The colour dialog only opens for version 2, which readVersion sets from the
                // car's reply; the long click is consumed either way.
                if (Global.version == 2) {
                    showColorSetDialog();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            drawerLayout.openDrawer(Gravity.LEFT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts both connection probes from scratch. The flags must be false before the tasks are
     * queued, because networkTask loops while isConnect is false and controlCheck loops while
     * controlConnect is false. Clearing videoMessFlag and controlMessFlag lets each loop post its
     * one-time message again.
     */
    public void checkConnection() {
        isConnect = false;
        controlConnect = false;
        videoMessFlag = false;
        controlMessFlag = false;
        mDisplay.stop();
        if (service != null)
            service.clearConnection();
        // Shows the progress bar and connection text on the main thread; handler hides them again
        // when connectStr arrives.
        handler_visible.sendEmptyMessage(0);
        LogUtil.d("NETWORK", "run once");
        // A probe that is still looping holds its object's monitor, so the newly queued one waits
        // on a pool thread, then finds the flag already set and returns at once.
        executorService.execute(networkTask);
        executorService.execute(controlCheck);

    }

    /**
     * Cached pool created in onCreate. Threads are made on demand, so the two probes, the camera
     * loop and the save and record tasks can all block at the same time. onDestroy calls
     * shutdownNow, and the probe loops check isShutdown to stop.
     */
    private ExecutorService executorService = null;

    /**
     * Looks up every control in main_layout and wires its listener. It runs once from onCreate
     * after mDisplay exists, and must run before anything uses paintVideo, the rocker views or the
     * drawer.
     */
    private void setBtnAffairs() {
        //setButtons
        btnBeep = findViewById(R.id.refresh);
        btnBeep.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The beep lasts as long as the finger is down: down sends beep, up sends
                // beep_stop. Returning false leaves the event to the view's own handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    service.sendCommand("beep");
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    service.sendCommand("beep_stop");
                }
                return false;
            }
        });

        rockerView_cam = findViewById(R.id.rocker_cam);
        rockerView_cam.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        // This Thread is never started itself. It is only passed to executorService.execute, so
        // its run() executes on a pool worker, and Thread.currentThread() is that worker. The loop
        // ends when runFlag becomes false, or when a newer loop has started (the stick centred
        // and moved again within one sleep).
        camera_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Records which worker owns the loop; a later run overwrites it, which makes the
                // loop condition false for the earlier worker.
                cameraLoop = Thread.currentThread();
                while (runFlag && cameraLoop == Thread.currentThread() && !Thread.currentThread().isInterrupted()) {
                    try {
                        // cameraOrder is read again on every pass, so moving the stick from one
                        // direction to another changes the command without starting a second loop.
                        // At cam_delay_time of 100 ms this sends about ten commands a second.
                        service.sendCommand(cameraOrder);
                        Thread.sleep(cam_delay_time);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        rockerView_cam.setRockerDirectionChangeListener(new Cam_Control_V1(), RockerView.DirectionMode.DIRECTION_4_ROTATE_45); //init camera listener
        rockerView_dir = findViewById(R.id.rocker_car);
        rockerView_dir.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        // The drive stick starts with the version 1 listener in eight-direction mode; readVersion
        // may replace it with Dir_Control_V2 in four-direction mode.
        rockerView_dir.setRockerDirectionChangeListener(new Dir_Control_V1(), RockerView.DirectionMode.DIRECTION_8);//init car listener

        conn_text = findViewById(R.id.connection);
        progressBar = findViewById(R.id.progressBar);

        paintVideo = findViewById(R.id.paintVedio); // vedio
        mDisplay.setView(paintVideo);
        // Display errors go to mErrorCallBack, which clears isConnect and queues another video
        // probe.
        mDisplay.setErrorCallBack(mErrorCallBack);
        saveImage = findViewById(R.id.saveImage);
        drawerLayout = findViewById(R.id.drawer_layout);
        btnSetting = findViewById(R.id.setting);
        btnMakeVideo = findViewById(R.id.btnMakeVideo);
        // Counts open drawers in Global.setShow; handler skips the connection failure dialog while
        // the count is not 0.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                Global.setShow += 1;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                Global.setShow -= 1;
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // Record toggle: starting needs a live video link and goes through a permission request
        // with code 1, which onPermissionsGranted turns into startRecord; stopping needs no
        // permission.
        btnMakeVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnect) {
                    if (!mVideo) {
                        EasyPermissions.requestPermissions(MainActivity.this, getResources().getString(R.string.requestPerStr), R.string.yes, R.string.no, 1, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        // stop make video
                        btnMakeVideo.setImageResource(R.drawable.ic_video_2);
                        // stopRecord runs on the pool rather than the main thread; the icon and
                        // mVideo change at once without waiting for it.
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                mDisplay.stopRecord();
                            }
                        });
                        mVideo = false;
                    }
                } else {
                    Tools.tips(MainActivity.this, "Not Connection!");
                }

            }
        });
        // Refreshes the menu titles once per opening and recentres the camera stick while the
        // drawer grows. Example offsets 0.1, 0.3, 0.5: 0.1 is only stored in temp; 0.3 is larger,
        // so setConfigText runs, the stick resets and drawerLayoutShow becomes true; 0.5 only
        // resets the stick again. Falling offsets change nothing until 0, which clears
        // drawerLayoutShow and temp for the next opening.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            float temp = 0;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                LogUtil.d("Drawer", "onDrawerSlide" + slideOffset);

                if (slideOffset == 0) {
                    drawerLayoutShow = false;
                    temp = 0;
                }
                if (temp == 0) {
                    temp = slideOffset;
                } else if (temp < slideOffset) {
                    if (!drawerLayoutShow) {
                        setConfigText();
                    }
                    rockerView_cam.reset();
                    temp = slideOffset;
                    drawerLayoutShow = true;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                LogUtil.d("Drawer", "onDrawerOpened: ");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                LogUtil.d("Drawer", "onDrawerClosed: ");
                drawerLayoutShow = false;

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                LogUtil.d("Drawer", "onDrawerStateChanged: " + newState);
            }
        });
        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        // save image
        saveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConnect) {
                    // Request code 0 makes onPermissionsGranted call saveImage, which downloads a
                    // fresh snapshot over HTTP rather than copying the screen.
                    EasyPermissions.requestPermissions(MainActivity.this, getResources().getString(R.string.requestPerStr), R.string.yes, R.string.no, 0, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else Tools.tips(MainActivity.this, getResources().getString(R.string.noconnectStr2));
            }
        });
        navigationView = findViewById(R.id.nav_view); //init navigationView
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                return selected(item);
            }
        });
    }

    //set menu text
    public void setConfigText() {
        // Reads the titles from Global.configInfo at the moment it runs, so config edits show the
        // next time the drawer opens.
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.ip_address).setTitle(Global.configInfo.getIp());
        menu.findItem(R.id.control_port).setTitle("" + Global.configInfo.getControlPort());
        menu.findItem(R.id.video_port).setTitle("" + Global.configInfo.getVideoPort());

        // Version 1 shows camera_reset and hides power_off, version 2 the reverse; any other value
        // leaves both as they were.
        switch (Global.version) {
            case 1:
                menu.findItem(R.id.power_off).setVisible(false);
                menu.findItem(R.id.camera_reset).setVisible(true);
                break;
            case 2:
                menu.findItem(R.id.power_off).setVisible(true);
                menu.findItem(R.id.camera_reset).setVisible(false);

                break;
        }
    }

    /**
     * Returning false keeps NavigationView from showing the item as selected; exit_item and
     * unlisted items return true. Most cases close the drawer before acting.
     */
    public boolean selected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.BlueTooth:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawer(navigationView);
                startActivity(new Intent(this, BTActivity.class));
                // Finishes this screen so the Bluetooth screen replaces it; onStop and onDestroy
                // then clear the links, stop the pool and unbind the service.
                finish();
                return false;
            case R.id.Wifi:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawer(navigationView);
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                return false;
            case R.id.avoidance:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawer(navigationView);
                service.sendCommand("avoidance");
                return false;
            case R.id.camera_reset:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawer(navigationView);
                service.sendCommand("camera_stop");
                return false;
            case R.id.exit_item:
                finish();
                break;
            case R.id.explore:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawer(navigationView);
                startActivity(new Intent(this, Explorer.class));
                return false;
            case R.id.power_off:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawer(navigationView);
                // A new dialog is built on each choice. The button listeners use the
                // shutdownDialog field, which holds this dialog by the time either button can be
                // pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.myDialogTheme);

                builder.setTitle("confirm Shutdown ?").setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage("if done,Only click the button on the car to make it work!").setPositiveButton("yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        service.sendCommand("power_off");
                        shutdownDialog.dismiss();
                    }
                }).setNegativeButton("no", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        shutdownDialog.cancel();
                    }
                });
                shutdownDialog = builder.create();
                shutdownDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
                shutdownDialog.show();
                return false;

            case R.id.refresh_item:
                // Restarts both probes from the menu, the same way onStart does.
                checkConnection();
                if (drawerLayout.isDrawerOpen(navigationView))

                    drawerLayout.closeDrawer(navigationView);
                return false;
            case R.id.set_dialog:
                if (drawerLayout.isDrawerOpen(navigationView))

                    drawerLayout.closeDrawer(navigationView);
                return false;
            case R.id.set_dialog_test:
                if (drawerLayout.isDrawerOpen(navigationView))

                    drawerLayout.closeDrawer(navigationView);
                startActivity(new Intent(this, TabActivity.class));
                return false;
            case R.id.test_mjpegview:
                if (drawerLayout.isDrawerOpen(navigationView))

                    drawerLayout.closeDrawer(navigationView);
                return false;

            case R.id.track:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawer(navigationView);
                service.sendCommand("car_track_stop");
                return false;
            case R.id.track_s:
                if (drawerLayout.isDrawerOpen(navigationView))
                    drawerLayout.closeDrawer(navigationView);
                // Tracking only starts when the control link is up; otherwise a toast explains
                // why.
                if (controlConnect)
                    service.sendCommand("car_track");
                else Tools.tips(this, getResources().getString(R.string.noconnectStr2));
                return false;
            default:
                ;
        }
        return true;
    }

    /**
     * onStop clears the link flags and stops the display, so every return to the foreground runs
     * checkConnection to reconnect.
     */
    @Override
    protected void onStart() {
        super.onStart();
        checkConnection();
        LogUtil.d("ActivityLife", "onStart once");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the configuration only when the shared field holds none.
        if (Global.configInfo == null) {
            Global.configInfo = Tools.readConfig(this);
        }
        LogUtil.d("ActivityLife", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d("ActivityLife", "onPause");
    }

    /**
     * Clears both link flags and stops the video; controlMessFlag is left as it is because
     * checkConnection resets it on the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        controlConnect = false;
        isConnect = false;
        videoMessFlag = false;
        if (mDisplay != null) {
            mDisplay.stop();
        }
        if (service != null)
            service.clearConnection();

        LogUtil.d("ActivityLife", "onStop");

    }

    @Override
    public void onDestroy() {
        if (mDisplay != null) {
            mDisplay.destroy();
        }
        super.onDestroy();
        isConnect = false;
        if (service != null)
            service.clearConnection();
        // shutdownNow interrupts running workers and drops queued tasks; the probe loops also
        // check isShutdown, so they stop after their current sleep.
        executorService.shutdownNow();
        unbindService(conn);
        unregisterReceiver(receiver);
    }

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the drawer if it is open and otherwise goes through exit; it never reaches
        // super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if (drawerLayout.isDrawerOpen(navigationView))
                drawerLayout.closeDrawer(navigationView);
            else
                exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        // Two back presses within 2000 ms quit. Example: a press at 10000 ms toasts and stores
        // 10000; a press at 11500 ms finishes and ends the process with System.exit(0), while one
        // at 12500 ms only toasts again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.exit), Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {

        // The request code picks the action: 0 comes from the save button, 1 from the record
        // button.
        switch (i) {
            case 0:
                saveImage();
                break;
            case 1:
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        mDisplay.startRecord();
                    }
                });
                // mVideo and the icon change right after startRecord is queued, before it has run.
                mVideo = true;
                btnMakeVideo.setImageResource(R.drawable.ic_video_3);
                Tools.tips(this, getResources().getString(R.string.makeVideoStr));
                break;
            default:
                break;
        }
    }

    /**
     * Only a permanent refusal shows a dialog that leads to the app settings; an ordinary refusal
     * does nothing. The rationale lists each denied permission on its own line.
     */
    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        StringBuffer sb = new StringBuffer();
        for (String str : list) {
            sb.append(str).append("\n");
        }
        // drop the trailing line break
        if (sb.length() > 0) {
            sb.replace(sb.length() - 1, sb.length(), "");
        }
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            //用户选择了(Never Ask Again)不再询问
            new AppSettingsDialog.Builder(this) // 弹出一个设置授权的提示框
                    .setRationale(getResources().getString(R.string.needStr) + sb + getResources().getString(R.string.permissionStr)) // 提示内容
                    .setPositiveButton(getResources().getString(R.string.yes)) // 设置"确定"按钮内容
                    .setNegativeButton(getResources().getString(R.string.no)) // 设置"取消"按钮内容
                    .build().show();
        }
    }


    /**
     * Pause in milliseconds between repeated commands in the camera loop.
     */
    private int cam_delay_time = 100;// ms

    // open wifi settings
    public void openWIFI() {
        // Used by the Wi‑Fi button of the connection failure dialog.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    /*
     * read version
     **/

    public void readVersion(final InputStream inputStream) {

        // Reads the control link's reply on the pool; with a null stream nothing is read, and the
        // current listener and Global.version stay as they are.
        if (inputStream != null)
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] bytes = new byte[1024];
                        // One read of at most 1024 bytes, and only what that read returns is
                        // parsed. At end of stream read returns -1, the String constructor throws,
                        // and the fallback below runs.
                        int length = inputStream.read(bytes);
                        String str = new String(bytes, 0, length);
                        JSONObject jsonObject = JSON.parseObject(str);
                        Log.e("version", jsonObject.toString());
                        int version = jsonObject.getInteger("version");
                        // Example: a reply with version 2 stores 2 and swaps the drive stick to
                        // Dir_Control_V2 in four-direction mode; a reply with version 1 changes
                        // nothing; any other value is stored but keeps the current listener.
                        if (version != 1) {
                            Global.version = version;
                            switch (version) {
                                case 2:
                                    rockerView_dir.setRockerDirectionChangeListener(new Dir_Control_V2(), RockerView.DirectionMode.DIRECTION_4_ROTATE_45);
                                    break;
                            }
                        }
                        LogUtil.d("MainActivity", str);
                    } catch (Exception e) {
                        // Any failure to read or parse resets to version 1 and the eight-direction
                        // Dir_Control_V1 listener.
                        rockerView_dir.setRockerDirectionChangeListener(new Dir_Control_V1(), RockerView.DirectionMode.DIRECTION_8);
                        Global.version = 1;
                        Log.e("version", "wrong");
                        e.printStackTrace();

                    }
                }
            });
    }

    public void saveImage() {

        executorService.execute(runnable_image);
    }


    /**
     * Writes a bitmap as PNG into the configured image folder and posts the saved path to handler
     * for a toast.
     */
    public void saveBitmap(Bitmap bitmap) {
        // The millisecond timestamp gives a 17-digit name, so two saves in the same millisecond
        // share a name and the later one replaces the earlier file.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String time = sDateFormat.format(new Date());
        String fileName = time + ".png";
        File file = new File(Global.configInfo.getImagePath(), fileName);
        if (file.exists()) {
            file.delete();
        }
        // Creates the image folder on first use.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 90 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("value", getResources().getString(R.string.savaImageStr) + Global.SDCARD_PATH + Global.IMAGEPATH + fileName);
            message.setData(bundle);
            handler.sendMessage(message);
        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the first length bytes of the snapshot unchanged as a .jpg file. Unlike saveBitmap,
     * it rethrows write failures as IllegalStateException so that the caller's catch reports them.
     */
    public void saveJpeg(byte[] bytes, int length) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String time = sDateFormat.format(new Date());
        String fileName = time + ".jpg";
        File file = new File(Global.configInfo.getImagePath(), fileName);
        if (file.exists()) {
            file.delete();
        }
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
            out.write(bytes, 0, length);
            out.flush();
            out.close();
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("value", getResources().getString(R.string.savaImageStr) + file.getPath());
            message.setData(bundle);
            handler.sendMessage(message);

        } catch (FileNotFoundException e) {
            // GetImageRunnable shows tips_image for it
            throw new IllegalStateException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /*
     *
     * color set
     * **/
    private void showColorSetDialog() {
        // Built once and cached in setColorDialog; later long clicks show the same dialog again,
        // with the seek bars where they were left.
        if (setColorDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.myDialogTheme);
            //  Inflate and set the layout for the dialog
            //  Pass null as the parent view because its going in the dialog layout
            View view = getLayoutInflater().inflate(R.layout.color_set_layout, null);

            ColorSetListener colorSetListener = new ColorSetListener();
            rednessSeekBar = view.findViewById(R.id.redness);
            greennessSeekBar = view.findViewById(R.id.greenness);
            bluenessSeekBar = view.findViewById(R.id.blueness);
            brightnessSeekBar = view.findViewById(R.id.brightness);
            rednessSeekBar.setOnSeekBarChangeListener(colorSetListener);
            greennessSeekBar.setOnSeekBarChangeListener(colorSetListener);
            bluenessSeekBar.setOnSeekBarChangeListener(colorSetListener);
            brightnessSeekBar.setOnSeekBarChangeListener(colorSetListener);


            builder.setView(view);
            setColorDialog = builder.create();
            setColorDialog.show();

            android.view.Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams layoutParams = setColorDialog.getWindow().getAttributes();
            // The width is set after show() to half the display width, for example 960 px on a
            // display 1920 px wide.
            layoutParams.width = (int) (display.getWidth() * 0.5);  //  set dialog width
            setColorDialog.getWindow().setAttributes(layoutParams);
        } else {
            setColorDialog.show();
        }
    }

    private SeekBar rednessSeekBar;
    private SeekBar greennessSeekBar;
    private SeekBar bluenessSeekBar;
    private SeekBar brightnessSeekBar;
    /**
     * Five-byte colour packet reused for every send: ColorSetListener's constructor fixes bs[0],
     * and bytes 1 to 4 hold green, red, blue and brightness.
     */
    private byte[] bs = new byte[5];

    /*
     * connection failure dialog
     * **/
    private void showConnectFailDialog() {

        // Built once: the SSID and IP hint texts are picked from Global.version at that moment and
        // are not updated if the version changes later.
        if (promptDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.myDialogTheme);
            //  Inflate and set the layout for the dialog
            //  Pass null as the parent view because its going in the dialog layout
            View view = getLayoutInflater().inflate(R.layout.dialog_connect_fail, null);

            TextView id_ssid_text = view.findViewById(R.id.id_ssid_text);
            TextView id_ip_text = view.findViewById(R.id.id_ip_text);
            if (Global.version == 2) {
                id_ssid_text.setText("YOUR SSID");
                id_ip_text.setText("RASPBERRY IP");
            } else {
                id_ssid_text.setText("LANSARIX");
                id_ip_text.setText("192.168.1.1");
            }
            TextView tv1 = view.findViewById(R.id.clickSet);
            TextView tv2 = view.findViewById(R.id.clickReSet);
            tv1.setText(Html.fromHtml("Click '<b>SETTING</b>' to set  them."));
            tv2.setText(Html.fromHtml("Click  '<b>RESET</b>' to return default settings."));
            View connectWifi, connectSetting, connectCancel;
            builder.setView(view);

            connectWifi = view.findViewById(R.id.btn_wifi);
            connectSetting = view.findViewById(R.id.btn_setting);
            connectCancel = view.findViewById(R.id.btn_cancel);

            connectWifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWIFI();
                    promptDialog.dismiss();
                }
            });
            connectSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, TabActivity.class);
                    startActivity(intent);
                    promptDialog.dismiss();
                }
            });
            connectCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptDialog.dismiss();
                }
            });

            promptDialog = builder.create();
            if (!MainActivity.this.isFinishing())
                promptDialog.show();
            android.view.Display display = getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams layoutParams = promptDialog.getWindow().getAttributes();
            // Forty percent of the display width, for example 768 px on a display 1920 px wide.
            layoutParams.width = (int) (display.getWidth() * 0.4);  //  set dialog width
            promptDialog.getWindow().setAttributes(layoutParams);
        } else {
            if (!MainActivity.this.isFinishing())
                promptDialog.show();
        }
    }

    /**
     * promptDialog and setColorDialog are created on first use and reused; shutdownDialog is
     * rebuilt on every power-off choice.
     */
    private AlertDialog promptDialog;
    private AlertDialog setColorDialog;
    private AlertDialog shutdownDialog;
    /**
     * HANDLER
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // what 1 asks for the connection failure dialog, which is skipped while a drawer is
            // open (Global.setShow not 0); it returns before the bundle, so its controlPortStr
            // text is never toasted. what 2 only closes the dialog, and its empty bundle adds no
            // toast. Other messages toast their value, and the connectStr value also hides the
            // progress bar and connection text.
            if (msg.what == 1) {
                if (Global.setShow == 0)
                    showConnectFailDialog();
                return false;
            } else if (msg.what == 2) {
                if (promptDialog != null)
                    promptDialog.dismiss();
            }

            Bundle bundle = msg.getData();
            if (bundle.getString("value") != null) {
                if (bundle.getString("value").equals(getResources().getString(R.string.connectStr))) {
                    progressBar.setVisibility(View.INVISIBLE);
                    conn_text.setVisibility(View.INVISIBLE);
                    if (promptDialog != null)
                        promptDialog.dismiss();
                }
                Tools.tips(MainActivity.this, bundle.getString("value"));
            }
            return false;
        }

    });
    /**
     * Created while the activity is constructed, so like handler it runs its callback on the main
     * thread; any message makes the progress bar and connection text visible.
     */
    Handler handler_visible = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            progressBar.setVisibility(View.VISIBLE);
            conn_text.setVisibility(View.VISIBLE);
            return false;
        }

    });
    /**
     * One shared instance per probe: each run is synchronized on its object, so queuing it again
     * never runs two copies of the same probe at once.
     */
    Runnable controlCheck = new CheckControlRunnable();
    /**
     * Only CheckVideoRunnable2 sets this; the error callback queues a new probe only while it is
     * false.
     */
    public boolean checking = false;
    private ErrorCallBack mErrorCallBack = new ErrorCallBack() {
        @Override
        public void run(int what) {
            // A display error counts as a lost video link; the next probe starts playback again
            // once a snapshot answers.
            isConnect = false;
            if (!checking) {
                Log.d("networkTask", "run: checking");
                handler_visible.sendEmptyMessage(0);
                executorService.execute(networkTask);
            }
        }
    };

    Runnable networkTask = new CheckVideoRunnable();
    /**
     * Snapshot download queued by saveImage.
     */
    Runnable runnable_image = new GetImageRunnable();

    /**
     * Retries the control link about once a second until service.toConnect succeeds, or until
     * onDestroy shuts the pool down (the interrupt itself is lost in the sleeps). It then reads
     * the version reply and posts what 2 so that handler closes the failure dialog. While service
     * is null it only sleeps and loops.
     */
    class CheckControlRunnable implements Runnable {

        // synchronized: a check queued while one runs waits for it, so one loop connects at a time
        @Override
        public synchronized void run() {
            // i starts at 3 so the first failure posts the failure dialog at once. It is then
            // reset to 0 and counts failures only while the dialog is not showing. With the dialog
            // closed, it is posted again on every third failed attempt, about every three seconds
            // plus the connect time.
            int i = 3;
            while (!controlConnect && !executorService.isShutdown()) {
                try {
                    Log.e("controlConnect", controlConnect + "");
                    if (service != null) {
                        // toConnect is tried only while service is bound; before
                        // onServiceConnected runs, the loop just sleeps.
                        controlConnect = service.toConnect();
                        Log.e("controlConnect", controlConnect + "");
                        if (controlConnect) {
                            Log.e("controlCheck", "next");
                            // The version reply is read as soon as the link is up, and it may
                            // switch the drive stick to Dir_Control_V2.
                            if (service != null)
                                readVersion(service.getInputStream());
                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            message.setData(bundle);
                            message.what = 2;
                            Log.e("controlCheck", "controlCheck");
                            handler.sendMessage(message);
                        } else {
                            if (i == 3) {
                                i = 0;
                                controlConnect = false;
                                Message message = new Message();
                                Bundle bundle = new Bundle();
                                bundle.putString("value", getResources().getString(R.string.controlPortStr));
                                message.setData(bundle);
                                message.what = 1;
                                handler.sendMessage(message);
                            }

                            if (promptDialog == null || !promptDialog.isShowing())
                                i++;

                        }
                        // Cleared after each attempt so that the finally block can post
                        // controlPortStr2 once the link is up.
                        controlMessFlag = false;

                    }
                } catch (Exception e) {
                    Log.e("Connect fail!", e.getMessage());
                } finally {
                    // Runs after every attempt. When the control link is up but video is not, it
                    // posts controlPortStr2 once. controlMessFlag is then set, and it is cleared
                    // again only by the next attempt made with a bound service.
                    if (!controlMessFlag && !isConnect) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        if (controlConnect) {
                            bundle.putString("value", getResources().getString(R.string.controlPortStr2));

                            message.setData(bundle);
                            handler.sendMessage(message);
                        }

                        controlMessFlag = true;
                    }
                    // One-second pause between attempts, taken after a success too, before the
                    // loop condition ends the run.
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Alternative video probe that asks mDisplay to retry and then checks isPlay, rather than
     * requesting a snapshot. It marks checking while it loops and, like CheckVideoRunnable, posts
     * connectStr on success and noconnectStr once on failure.
     */
    class CheckVideoRunnable2 implements Runnable {
        @Override
        public void run() {
            checking = true;
            boolean que = false;
            String url = "http://" + Global.SERVER_IP + ":" + Global.VIDEO_PORT + "/?action=snapshot";
            while (!isConnect) {
                try {
                    Thread.sleep(1000);
                    mDisplay.retry();
                    Thread.sleep(1500);
                    // Each round waits 1 s, retries, waits 1.5 s, reads isPlay and then sleeps 1 s
                    // more, so a failed round takes about 3.5 s.
                    que = mDisplay.isPlay();

                } catch (Exception e) {
                    Log.e("networkTask", getResources().getString(R.string.noconnectStr2));

                } finally {
                    if (que && executorService != null && !executorService.isShutdown()) {
                        isConnect = true;
                        String str = getResources().getString(R.string.connectStr);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("value", str);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    } else if (!videoMessFlag) {
                        videoMessFlag = true;
                        String str = getResources().getString(R.string.noconnectStr);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("value", str);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                }
            }

            checking = false;
        }

    }

    /**
     * Polls the snapshot URL until it answers 200, then starts mDisplay and posts connectStr, or
     * until onDestroy shuts the pool down (the interrupt itself is lost in the sleeps). A
     * failed round can take up to 5 s to connect plus 5 s to read, followed by a 1 s pause.
     */
    class CheckVideoRunnable implements Runnable {
        // synchronized: a probe queued while one runs waits for it, so the video is played once
        @Override
        public synchronized void run() {
            // que keeps its last value across rounds; it only changes when a reply code has been
            // read.
            boolean que = false;
            String url = "http://" + Global.SERVER_IP + ":" + Global.VIDEO_PORT + "/?action=snapshot";
            while (!isConnect && !executorService.isShutdown()) {
                try {
                    URL url1 = new URL(url);
                    HttpURLConnection urlc = (HttpURLConnection) url1.openConnection();
                    urlc.setRequestMethod("GET");
                    urlc.setConnectTimeout(5000);
                    urlc.setReadTimeout(5000);
                    urlc.connect();
                    // Only a 200 reply counts; any other code keeps the loop going and, the first
                    // time, posts noconnectStr.
                    if (200 == (urlc.getResponseCode()))
                    {
                        que = true;
                    } else {
                        que = false;
                    }
                    urlc.disconnect();
                    // A round that got a reply waits this 1 s plus the 1 s in finally, so non-200
                    // replies are retried about every 2 s.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Log.e("networkTask", getResources().getString(R.string.noconnectStr2));

                } finally {
                    // The isShutdown check keeps a probe that ends during onDestroy from starting
                    // playback.
                    if (que && executorService != null && !executorService.isShutdown()) {
                        // Playback starts before isConnect is set and before connectStr is posted.
                        mDisplay.play();
                        isConnect = true;
                        String str = getResources().getString(R.string.connectStr);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("value", str);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    } else if (!videoMessFlag) {
                        videoMessFlag = true;
                        String str = getResources().getString(R.string.noconnectStr);
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("value", str);
                        message.setData(bundle);
                        handler.sendMessage(message);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Saves one snapshot: it downloads the image bytes and passes them to saveJpeg, and on any
     * failure it posts tips_image.
     */
    class GetImageRunnable implements Runnable {

        @Override
        public void run() {
            HttpURLConnection connection = null;
            String imageLink = "http://" + Global.SERVER_IP + ":" + Global.VIDEO_PORT + "/?action=snapshot";
            URL url = null;
            try {
                url = new URL(imageLink);
            } catch (Exception e) {
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {

                connection = (HttpURLConnection) url.openConnection();
                // Only the 2 s connect timeout is set; reading waits as long as the stream stays
                // open.
                connection.setConnectTimeout(2000);
                InputStream in = connection.getInputStream();
                // The body is gathered in 1 KiB reads into a 1 MiB buffer; a larger body makes
                // arraycopy throw, which ends in the same tips_image toast.
                byte[] bs = new byte[1024 * 1024];
                byte[] temp = new byte[1024];
                int len;
                int lenTotal = 0;
                while (-1 != (len = in.read(temp))) {
                    System.arraycopy(temp, 0, bs, lenTotal, len);
                    lenTotal += len;
                }
                in.close();
                saveJpeg(bs, lenTotal);
            } catch (Exception e) {
                Message message_error = new Message();
                Bundle bundle = new Bundle();
                bundle.putString("value", getResources().getString(R.string.tips_image));
                message_error.setData(bundle);
                handler.sendMessage(message_error);
                e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }
    }

    /**
     * Tracks the bound service: set when binding completes and null after the connection to the
     * service is lost, so code that runs before binding sees null.
     */
    public class MyServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iservice) {
            //get
            ConnectService.LocalBinder binder = (ConnectService.LocalBinder) iservice;
            service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }

    }

    /**
     * Version 1 drive mapping: every direction, including the four diagonals, sends one string
     * command, and centre sends car_stop.
     */
    class Dir_Control_V1 implements RockerView.RockerDirectionChangeListener {
        @Override
        public void report(RockerView.Direction direction) {
            switch (direction) {
                case DIRECTION_UP:
                    service.sendData(Commands.getStrCommand("car_forward"));
                    break;
                case DIRECTION_DOWN:
                    service.sendData(Commands.getStrCommand("car_back"));
                    break;

                case DIRECTION_LEFT:
                    service.sendData(Commands.getStrCommand("car_left"));
                    break;

                case DIRECTION_RIGHT:
                    service.sendData(Commands.getStrCommand("car_right"));
                    break;
                case DIRECTION_UP_LEFT:
                    service.sendData(Commands.getStrCommand("car_forward_left"));
                    break;
                case DIRECTION_UP_RIGHT:
                    service.sendData(Commands.getStrCommand("car_forward_right"));
                    break;
                case DIRECTION_DOWN_LEFT:
                    service.sendData(Commands.getStrCommand("car_back_left"));
                    break;
                case DIRECTION_DOWN_RIGHT:
                    service.sendData(Commands.getStrCommand("car_back_right"));
                    break;
                case DIRECTION_CENTER:
                    service.sendData(Commands.getStrCommand("car_stop"));
                    break;
            }
        }
    }

    /**
     * Version 2 drive mapping with byte commands; it keeps state between reports in status and
     * mOldCommand.
     */
    class Dir_Control_V2 implements RockerView.RockerDirectionChangeListener {

        @Override
        public void report(RockerView.Direction direction) {
            // Releasing a turn: if the previous command was car_left or car_right, its matching
            // stop byte goes out before the new direction is handled.
            if (mOldCommand == Commands.getByteCommand("car_left")) {
                service.sendData(Commands.getByteCommand("car_left_stop"));
            }
            if (mOldCommand == Commands.getByteCommand("car_right")) {
                service.sendData(Commands.getByteCommand("car_right_stop"));
            }
            switch (direction) {
                case DIRECTION_UP:
                    // Reversing needs a stop first. Example: DOWN sends car_back and sets
                    // status[1]; a later UP sees status[1] set, sends car_stop, clears it, then
                    // sends car_forward and sets status[0]. A second UP while status[0] is still
                    // set sends nothing.
                    if (status[1] == 1) {
                        service.sendData(Commands.getByteCommand("car_stop"));
                        status[1] = 0;

                    }
                    mOldCommand = Commands.getByteCommand("car_forward");
                    if (status[0] != 1) {
                        status[0] = 1;

                        service.sendData(mOldCommand);
                    }

                    break;
                case DIRECTION_DOWN:
                    // Mirror of the UP case, for a switch from forward to back.
                    if (status[0] == 1) {
                        service.sendData(Commands.getByteCommand("car_stop"));
                        status[0] = 0;
                    }
                    mOldCommand = Commands.getByteCommand("car_back");

                    if (status[1] != 1) {
                        status[1] = 1;
                        service.sendData(mOldCommand);
                    }
                    break;
                case DIRECTION_LEFT:

                    mOldCommand = Commands.getByteCommand("car_left");
                    // Left and right are sent on every report and stored in mOldCommand, so the
                    // next report releases them first.
                    status[2] = 1;
                    service.sendData(mOldCommand);
                    break;
                case DIRECTION_RIGHT:
                    mOldCommand = Commands.getByteCommand("car_right");
                    status[3] = 1;
                    service.sendData(mOldCommand);
                    break;
                case DIRECTION_UP_LEFT:

                    service.sendData(Commands.getByteCommand("car_forward_left"));
                    break;
                case DIRECTION_UP_RIGHT:
                    service.sendData(Commands.getByteCommand("car_forward_right"));
                    break;
                case DIRECTION_DOWN_LEFT:
                    service.sendData(Commands.getByteCommand("car_back_left"));
                    break;
                case DIRECTION_DOWN_RIGHT:
                    service.sendData(Commands.getByteCommand("car_back_right"));
                    break;
                case DIRECTION_CENTER:
                    mOldCommand = Commands.getByteCommand("car_stop");
                    // Centre clears every flag, so the next forward or back is sent without a stop
                    // first.
                    Arrays.fill(status, (byte) 0);
                    service.sendData(mOldCommand);
                    try {
                        // A 10 ms pause after the stop, taken on the thread that delivers the
                        // report.
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    break;

            }
        }
    }

    /**
     * Command string that the camera loop sends; the camera listener writes it and the pool worker
     * reads it, and when it is null or empty no loop is started.
     */
    private String cameraOrder;
    private Thread camera_thread = null;
    /**
     * Worker that currently owns the camera loop; volatile so that an older worker sees a newer
     * worker's write and stops.
     */
    private volatile Thread cameraLoop = null;
    private Thread car_turn_thread = null;

    /**
     * Same camera mapping as Cam_Control_V1, with a break after cameraOrder is cleared in the
     * default branch.
     */
    class Cam_Control_V2 implements RockerView.RockerDirectionChangeListener {
        @Override
        public void report(RockerView.Direction direction) {

            switch (direction) {
                case DIRECTION_UP:

                    cameraOrder = "camera_up";
                    break;
                case DIRECTION_DOWN:
                    cameraOrder = "camera_down";
                    break;

                case DIRECTION_LEFT:

                    cameraOrder = "camera_left";
                    break;

                case DIRECTION_RIGHT:
                    cameraOrder = "camera_right";
                    break;
                case DIRECTION_CENTER:
                    if (camera_thread != null) {
                        camera_thread.interrupt();
                    }
                    runFlag = false;

                default:
                    cameraOrder = null;
                    break;
            }
            if (!TextUtils.isEmpty(cameraOrder))
                if (!runFlag) {
                    runFlag = true;
                    executorService.execute(camera_thread);

                }
        }
    }

    /**
     * Camera stick listener. Example: UP sets camera_up and, with runFlag false, sets runFlag and
     * queues camera_thread; RIGHT then only changes cameraOrder, which the running loop picks up;
     * CENTER clears runFlag, so the loop ends after its current sleep.
     */
    class Cam_Control_V1 implements RockerView.RockerDirectionChangeListener {
        @Override
        public void report(RockerView.Direction direction) {
            switch (direction) {
                case DIRECTION_UP:

                    cameraOrder = "camera_up";
                    break;
                case DIRECTION_DOWN:
                    cameraOrder = "camera_down";
                    break;

                case DIRECTION_LEFT:

                    cameraOrder = "camera_left";
                    break;

                case DIRECTION_RIGHT:
                    cameraOrder = "camera_right";
                    break;
                case DIRECTION_CENTER:
                    LogUtil.d("sendData", "center");
                    if (camera_thread != null) {
                        camera_thread.interrupt();
                    }
                    runFlag = false;

                // Centre falls through to here as well, so cameraOrder becomes null and the check
                // below starts no new loop.
                default:
                    cameraOrder = null;

            }
            if (!TextUtils.isEmpty(cameraOrder))
                if (!runFlag) {
                    runFlag = true;
                    executorService.execute(camera_thread);

                }
        }
    }


    /**
     * Sends the whole colour packet on every change, reading all four seek bars each time, so one
     * listener serves all four bars.
     */
    class ColorSetListener implements SeekBar.OnSeekBarChangeListener {

        public ColorSetListener() {
            bs[0] = 99;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress is cast to byte, so values above 127 wrap around: 200 becomes -56. The
            // index order is green, red, blue, brightness.
            bs[1] = (byte) greennessSeekBar.getProgress();
            bs[2] = (byte) rednessSeekBar.getProgress();
            bs[3] = (byte) bluenessSeekBar.getProgress();
            bs[4] = (byte) brightnessSeekBar.getProgress();
            service.sendData(bs);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Receiver for Wi‑Fi network state changes, registered in onCreate.
     */
    class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sticky broadcast delivered at registration is ignored, so only later changes
            // rerun checkConnection, and only when the new state is CONNECTED.
            if (!isInitialStickyBroadcast() && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    checkConnection();
                }
            }
        }
    }


}
