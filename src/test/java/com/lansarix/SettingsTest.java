/*
 * Drives TabActivity under Robolectric through its settings list and its Speed tab. Each test
 * checks what lands in Global, in the "config_data" preferences and, for the Speed tab, on a
 * CarStandIn socket. Each test calls open() once, which registers ConnectService's binder before
 * the activity is built so the bind succeeds, then runs the main looper. setUp resets Global's
 * config, paths and video mode before each test, and tearDown closes whatever activity or car a
 * test made. Rows are reached by adapter position: 0 image path, 1 video path, 2 IP, 3 control
 * port, 4 video port, 5 display mode.
 */
package com.lansarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lansarix.activity.Explorer;
import com.lansarix.activity.TabActivity;
import com.lansarix.config.Global;
import com.lansarix.config.Tools;
import com.lansarix.service.ConnectService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.CarStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * A one-element array, so the lambda set as Global.check in setUp can increment it; it starts
     * at 0 in each test and counts the connection checks the settings trigger.
     */
    private final int[] checks = {0};
    private Application app;
    private String ext;
    private ActivityController<TabActivity> tab;
    private ConnectService service;
    private CarStandIn car;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's external storage path; the image and video paths hang under it so the
        // Explorer can walk real folders.
        ext = Environment.getExternalStorageDirectory().getPath();
        Global.configInfo = Tools.readConfig(app);
        Global.configInfo.setImagePath(ext + "/lansarix/image/");
        Global.configInfo.setVideoPath(ext + "/lansarix/video/");
        Global.VIDEOMODE = 1;
        Global.check = () -> checks[0]++;
    }

    @After
    public void tearDown() {
        if (tab != null) tab.close();
        if (car != null) car.stop();
    }

    /** TabActivity, with ConnectService's own binder registered as the system would bind it. */
    private TabActivity open() {
        // The service is created here rather than by the bind, so the test holds the same instance
        // the activity receives.
        service = Robolectric.setupService(ConnectService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectService.class), service.onBind(null));
        tab = Robolectric.buildActivity(TabActivity.class).setup();
        // Runs work the activity posted during setup, such as the service connection callback,
        // before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return tab.get();
    }

    private static View row(TabActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.recyclerView);
        // A measure and layout pass makes the list create and bind view holders; without it
        // findViewHolderForAdapterPosition returns null and itemView throws.
        list.measure(0, 0);
        list.layout(0, 0, 600, 1000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String value(View row) {
        return ((TextView) row.findViewById(R.id.item_text2)).getText().toString();
    }

    private SharedPreferences saved() {
        return app.getSharedPreferences("config_data", 0);
    }

    /** Runs the Explorer started for a result, opens the folders, presses select, hands back its result. */
    private void explore(TabActivity a, IntentForResult started, String... folders) {
        // Built from the intent the activity actually started, so any "path" extra it set decides
        // where the Explorer starts.
        Explorer e = Robolectric.buildActivity(Explorer.class, started.intent).setup().get();
        for (String folder : folders) ExplorerTest.tap(e, folder);
        e.findViewById(R.id.button_1).performClick();
        shadowOf(a).receiveResult(started.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    private static void answer(AlertDialog d, String text) {
        ((EditText) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog edit(View row, String text) {
        row.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        answer(d, text);
        return d;
    }

    @Test
    public void pathRowsOpenTheExplorerAfterThePermissionAndTakeTheFolder() {
        TabActivity a = open();
        View image = row(a, 0);
        image.performClick();
        PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        // The permission request is recorded as a started-for-result activity; draining it lets
        // the next call show that no Explorer started before the grant.
        shadowOf(a).getNextStartedActivityForResult(); // the system's permission screen, no Explorer yet
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        shadowOf(app).grantPermissions(STORAGE);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // With no starting folder, explore() taps from the storage root: ext + "/" then
        // "lansarix/" ends in ext + "/lansarix/".
        assertFalse(started.intent.hasExtra("path"));
        explore(a, started, ext + "/", "lansarix/");
        assertEquals(ext + "/lansarix/", value(image));
        assertEquals(ext + "/lansarix/", Global.configInfo.getImagePath());

        RecyclerView list = a.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder recycled = list.findViewHolderForAdapterPosition(1);
        // Rebinding holder 1 at position 2 checks that a long click acts on the position the view
        // is bound to now, so the IP row opens nothing; binding it back lets row(a, 1) find the
        // video row again.
        list.getAdapter().bindViewHolder(recycled, 2); // the video row's view, reused for the IP row
        recycled.itemView.performLongClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        list.getAdapter().bindViewHolder(recycled, 1);

        View video = row(a, 1);
        video.performLongClick();
        started = shadowOf(a).getNextStartedActivityForResult();
        // The long click passes the video row's current folder, so one tap on "clips/" is enough;
        // the folder is created first so it exists to tap.
        assertEquals(ext + "/lansarix/video/", started.intent.getStringExtra("path"));
        new File(ext, "lansarix/video/clips").mkdirs();
        explore(a, started, "clips/");
        assertEquals(ext + "/lansarix/video/clips/", value(video));
        assertEquals(ext + "/lansarix/video/clips/", Global.configInfo.getVideoPath());
        // Pausing persists both paths under "imagePath" and "videoPath".
        tab.pause();
        assertEquals(ext + "/lansarix/", saved().getString("imagePath", null));
        assertEquals(ext + "/lansarix/video/clips/", saved().getString("videoPath", null));
    }

    @Test
    public void ipAndPortRowsTakeOnlyValuesMatchingTheirPatterns() {
        TabActivity a = open();
        View ip = row(a, 2);
        // 256 is out of range for an IPv4 part, so the dialog stays open and a toast explains.
        AlertDialog d = edit(ip, "256.1.1.1");
        assertTrue(d.isShowing());
        assertEquals("IP Address is not valid", ShadowToast.getTextOfLatestToast());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
        // Empty input closes the dialog without changing the row, Global or the check count.
        assertFalse(edit(ip, "").isShowing());
        assertEquals("192.168.1.1", value(ip));
        assertEquals(0, checks[0]);
        assertFalse(edit(ip, "10.0.0.7").isShowing());
        assertEquals("10.0.0.7", value(ip));
        assertEquals("10.0.0.7", Global.configInfo.getIp());
        assertEquals("10.0.0.7", saved().getString("ip", null));
        assertEquals(1, checks[0]);

        // A leading zero is refused for a port; answering the same dialog with 60000 is then
        // accepted and reaches Global.CONTROL_PORT.
        d = edit(row(a, 3), "08080");
        assertTrue(d.isShowing());
        assertEquals("Control Port is not valid", ShadowToast.getTextOfLatestToast());
        answer(d, "60000");
        assertFalse(d.isShowing());
        assertEquals(60000, saved().getInt("controlPort", 0));
        assertEquals(60000, Global.CONTROL_PORT);
        assertFalse(edit(row(a, 4), "8081").isShowing());
        assertEquals(8081, saved().getInt("videoPort", 0));
        // One check each for the IP, the control port and the video port.
        assertEquals(3, checks[0]);
    }

    @Test
    public void displayModeTogglesAndDefaultRestoresTheSettings() {
        Global.configInfo.setIp("10.0.0.9");
        Global.configInfo.setControlPort(1234);
        Global.SERVER_IP = "10.0.0.9";
        TabActivity a = open();
        View mode = row(a, 5);
        mode.performClick();
        assertEquals("2", value(mode));
        assertEquals(2, Global.VIDEOMODE);
        mode.performClick();
        assertEquals("1", value(mode));
        assertEquals(1, Global.VIDEOMODE);
        a.findViewById(R.id.btn_default_setting).performClick();
        // The default button resets the IP, the control port and the image path in the list and in
        // Global, and runs one check.
        assertEquals("192.168.1.1", value(row(a, 2)));
        assertEquals("2001", value(row(a, 3)));
        assertEquals(Global.SDCARD_PATH + "/lansarix/image/", value(row(a, 0)));
        assertEquals("192.168.1.1", Global.configInfo.getIp());
        // saved before the connection check runs, so it reaches the default address
        assertEquals("192.168.1.1", Global.SERVER_IP);
        assertEquals(1, checks[0]);
    }

    /** The Speed tab, its ConnectService connected to the car stand-in. */
    private TabActivity speedTab(int version) throws Exception {
        // Set before the car and the activity exist, so both use the same command format.
        Global.version = version;
        car = new CarStandIn(version);
        car.start();
        Global.SERVER_IP = "127.0.0.1";
        // The service connects to Global.SERVER_IP and Global.CONTROL_PORT, so they point at the
        // car before open().
        Global.CONTROL_PORT = car.controlPort();
        TabActivity a = open();
        assertSame(service, a.service);
        assertTrue(service.toConnect());
        ((TabLayout) a.findViewById(R.id.tab)).getTabAt(1).select();
        return a;
    }

    private boolean got(String line) {
        // ISO-8859-1 maps each byte to one char, so any bytes decode, and a command matches only
        // once its "\r\n" arrived too.
        return new String(car.received(), StandardCharsets.ISO_8859_1).contains(line + "\r\n");
    }

    private boolean endsWith(int... bytes) {
        byte[] got = car.received();
        int[] tail = new int[Math.min(bytes.length, got.length)];
        // Masking compares bytes unsigned: a received (byte) 155, which is -101, becomes 155 to
        // match the int; with fewer bytes received, tail is shorter and Arrays.equals fails.
        for (int i = 0; i < tail.length; i++) tail[i] = got[got.length - tail.length + i] & 0xFF;
        return Arrays.equals(bytes, tail);
    }

    @Test
    public void speedTabV1SendsChangedSpeedsAsTextAndSavesOnPause() throws Exception {
        TabActivity a = speedTab(1);
        SeekBar basic = a.findViewById(R.id.seekBar2);
        SeekBar offset = a.findViewById(R.id.seekBar);
        basic.setProgress(155);
        offset.setProgress(25);
        // The offset sent is (50 - progress) * 2: progress 25 gives K50, 75 gives K-50, 50 gives
        // K0; basic progress 155 is sent as T155.
        Waits.waitFor("SZ_K50T155", () -> got("SZ_K50T155"));
        int sent = car.received().length;
        Waits.pause(1200);
        assertEquals("unchanged speeds are not sent again", sent, car.received().length);
        offset.setProgress(75);
        Waits.waitFor("SZ_K-50T155", () -> got("SZ_K-50T155"));
        a.findViewById(R.id.switch2).performClick();
        Waits.waitFor("MD_up", () -> got("MD_up"));
        // Pausing stops the motor and saves both speeds and the offset progress that restores the
        // bar.
        tab.pause();
        Waits.waitFor("MD_stop", () -> got("MD_stop"));
        assertEquals(155, saved().getInt("basicSpeed", 0));
        assertEquals(-50, saved().getInt("offsetSpeed", 0));
        assertEquals(75, saved().getInt("offsetSpeedProgress", 0));
        tab.stop().start().resume(); // back from the background, the views kept
        offset.setProgress(50);
        Waits.waitFor("SZ_K0T155", () -> got("SZ_K0T155"));
    }

    @Test
    public void speedTabV2SendsSpeedAndMotorBytes() throws Exception {
        TabActivity a = speedTab(2);
        ((SeekBar) a.findViewById(R.id.seekBar2)).setProgress(155);
        SeekBar offset = a.findViewById(R.id.seekBar);
        offset.setProgress(25);
        // Version 2 sends bytes: after 115 come the basic speed 155 and the offset 50, third for
        // progress 25 and fourth for 75.
        Waits.waitFor("left offset", () -> endsWith(115, 155, 50, 0));
        offset.setProgress(75);
        Waits.waitFor("right offset", () -> endsWith(115, 155, 0, 50));
        a.findViewById(R.id.switch2).performClick();
        Waits.waitFor("motor on", () -> endsWith(1));
        ((TabLayout) a.findViewById(R.id.tab)).getTabAt(0).select(); // leaving the tab stops the motor
        Waits.waitFor("motor off", () -> endsWith(5));
        // Checks that the restored Speed fragment is still wired to the service.
        a = tab.recreate().get(); // e.g. rotated: the pager shows the restored fragments
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) a.findViewById(R.id.tab)).getTabAt(1).select();
        a.findViewById(R.id.switch2).performClick();
        Waits.waitFor("motor on again", () -> endsWith(1));
        ((TabLayout) a.findViewById(R.id.tab)).getTabAt(0).select();
        Waits.waitFor("motor off again", () -> endsWith(5));
    }
}
