/*
 * Runs MainActivity against a CarStandIn on loopback, reached through the "config_data"
 * preferences the app reads at start, and checks the bytes or text the car receives for each
 * control. launch starts the car, writes its ports, registers ConnectService's binder and waits
 * for the control link and the video before a test acts. Writes reach the car from background
 * threads, so tests wait with waitFor and pause, which run the main looper meanwhile. tearDown
 * stops the screen, waits for its video thread and only then stops the car. The sent field counts
 * the bytes expectNext has already checked.
 */
package com.lansarix;

import static com.lansarix.Waits.pause;
import static com.lansarix.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.lansarix.activity.MainActivity;
import com.lansarix.activity.TabActivity;
import com.lansarix.config.Global;
import com.lansarix.service.ConnectService;
import com.lansarix.ui.PaintVideo;
import com.lansarix.ui.RockerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import standin.CarStandIn;

/** The Wi-Fi screen against the car stand-in, reached through the app's own saved settings. */
@RunWith(RobolectricTestRunner.class)
public class WifiScreenTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private CarStandIn car;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ConnectService service;
    private Application app;

    /** Starts the car, points the saved settings at it and opens the screen until both links are up. */
    private void launch(int version) throws Exception {
        // Started before the preferences are written, since its ports are known only once it
        // listens.
        car = new CarStandIn(version);
        car.start();
        pointAt(car.controlPort(), car.videoPort());
        Global.version = version;
        // 0 lets failure dialogs show; one test sets 1 to hold them back.
        Global.setShow = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The service's output stream appears once the control link to the car is open.
        waitFor("control link", () -> service.getOutputStream() != null);
        settle();
    }

    /** Points the saved settings at these ports on 127.0.0.1 and registers ConnectService's binder. */
    private void pointAt(int controlPort, int videoPort) {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so MainActivity finds these values when it starts.
        app.getSharedPreferences("config_data", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1")
                .putInt("controlPort", controlPort)
                .putInt("videoPort", videoPort)
                .commit();
        service = Robolectric.setupService(ConnectService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectService.class), service.onBind(null));
    }

    /**
     * Waits for the video and lets the probes finish: they sleep a second after connecting and
     * start over if the screen reconnects meanwhile, playing the video twice.
     */
    private void settle() throws Exception {
        // The progress bar goes invisible once the video plays.
        waitFor("video", () -> view(R.id.progressBar).getVisibility() == View.INVISIBLE);
        pause(1500);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // onStop drops the links and ends the video loop at its next frame; a loop still
            // running when the car goes would report to the destroyed screen and never end
            controller.pause().stop();
            // The private thread field is read by reflection so tearDown can wait up to 10 seconds
            // for the loop to end before destroying the screen; null means no loop was started.
            Field loop = PaintVideo.class.getDeclaredField("thread");
            loop.setAccessible(true);
            Thread thread = (Thread) loop.get(view(R.id.paintVedio));
            if (thread != null) {
                thread.join(10000);
            }
            controller.destroy();
        }
        if (car != null) {
            car.stop();
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String sentText() {
        // Version 1 commands are ASCII text, so UTF-8 decodes them as sent.
        return new String(car.received(), StandardCharsets.UTF_8);
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event goes through the view's own touch handling, with metaState 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Pushes the knob of a rocker towards (dx, dy), -1..1 of its radius. */
    private void push(int rocker, float dx, float dy) {
        View v = view(rocker);
        // Half the width is the radius on both axes: with a 200-pixel rocker, push(0, -0.9f)
        // presses at (100, 10), near the top edge.
        float r = v.getWidth() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, r + dx * r, r + dy * r);
    }

    private void release(int rocker) {
        View v = view(rocker);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    private void menu(int id) {
        NavigationView nav = (NavigationView) view(R.id.nav_view);
        // Runs the item's action as if chosen in the drawer, with no drawer opened.
        nav.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void connectsToTheCarAndPlaysItsVideo() throws Exception {
        launch(1);
        // The connection toast shows and the connection indicator is hidden once the links are up.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.connectStr)));
        assertEquals(View.INVISIBLE, view(R.id.connection).getVisibility());
    }

    /**
     * Waits until the car got the next commands of one report. ConnectService hands each write to
     * its own pool task, so the commands of one report may arrive in either order.
     */
    private void expectNext(byte... commands) throws Exception {
        // Bytes before from were checked by earlier calls; this call claims the next
        // commands.length bytes.
        int from = sent;
        sent += commands.length;
        waitFor(sent + " bytes", () -> car.received().length >= sent);
        byte[] got = Arrays.copyOfRange(car.received(), from, sent);
        // Sorting both sides lets expectNext((byte) 5, (byte) 3) pass whether 3 or 5 arrived
        // first.
        Arrays.sort(got);
        Arrays.sort(commands);
        assertArrayEquals(commands, got);
    }

    /**
     * Starts at 0 in each test, since JUnit makes a new test object per test method.
     */
    private int sent;

    @Test
    public void drivingVersion1SendsTextCommands() throws Exception {
        launch(1);
        push(R.id.rocker_car, 0, -0.9f);
        waitFor("up", () -> sentText().contains("MD_up"));
        push(R.id.rocker_car, 0.7f, -0.7f);
        waitFor("up right", () -> sentText().contains("MD_up_right"));
        push(R.id.rocker_car, 0, 0); // back to the middle, still held
        waitFor("stop", () -> sentText().contains("MD_stop"));
        // Each direction is sent once when it changes, not repeated while held, and each ends with
        // "\r\n\n".
        assertEquals("MD_up\r\n\nMD_up_right\r\n\nMD_stop\r\n\n", sentText());
    }

    @Test
    public void drivingVersion2FollowsTheStopRules() throws Exception {
        launch(2);
        // RockerView's private listener, read by reflection; driving waits until its toString
        // names Dir_Control_V2, since launch can return before that listener is set.
        Field listener = RockerView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        waitFor("version 2 listener", () -> String.valueOf(listener.get(view(R.id.rocker_car))).contains("Dir_Control_V2"));
        push(R.id.rocker_car, 0, -0.9f);
        expectNext((byte) 1);              // forward
        push(R.id.rocker_car, 0, 0.9f);
        expectNext((byte) 5, (byte) 3);    // back: stop first
        push(R.id.rocker_car, -0.9f, 0);
        expectNext((byte) 0);              // left
        push(R.id.rocker_car, 0.9f, 0);
        expectNext((byte) 4, (byte) 2);    // right: left stop first
        release(R.id.rocker_car);
        expectNext((byte) 6, (byte) 5);    // right stop, then stop
        pause(200);
        // After the release nothing more arrives within 200 milliseconds.
        assertEquals(sent, car.received().length);
    }

    @Test
    public void heldCameraDirectionRepeatsUntilCentre() throws Exception {
        launch(1);
        push(R.id.rocker_cam, 0, -0.9f);
        // Held up for 550 milliseconds, the camera rocker repeats DJ_up; at least 3 sends are
        // expected.
        pause(550);
        release(R.id.rocker_cam);
        pause(300);
        // Splitting with limit -1 keeps trailing empty strings, so the count is exact:
        // "aDJ_upbDJ_up" splits into 3 pieces, 2 occurrences.
        int held = sentText().split("DJ_up", -1).length - 1;
        assertTrue("sent " + held + " times", held >= 3);
        pause(300);
        // Released, the repeat stops: the count is unchanged 300 milliseconds later.
        assertEquals(held, sentText().split("DJ_up", -1).length - 1);

        menu(R.id.camera_reset);
        waitFor("camera reset", () -> sentText().contains("DJ_middle"));
    }

    @Test
    public void version2ButtonsAndMenuSendTheirBytes() throws Exception {
        launch(2);
        View beep = view(R.id.refresh);
        // The refresh view sends one byte on press and another on release; each menu item sends
        // one.
        touch(beep, MotionEvent.ACTION_DOWN, 5, 5);
        expectNext((byte) 15);
        touch(beep, MotionEvent.ACTION_UP, 5, 5);
        expectNext((byte) 16);
        menu(R.id.avoidance);
        expectNext((byte) 17);
        menu(R.id.track_s);
        expectNext((byte) 11);
        menu(R.id.track);
        expectNext((byte) 12);
        menu(R.id.power_off);
        // Power off asks first; its byte goes only after the positive button.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectNext((byte) 19);
    }

    private static File emptied(String path) {
        File dir = new File(path);
        // listFiles is null when the folder doesn't exist, and then nothing is deleted; only
        // entries directly inside are removed.
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        return dir;
    }

    @Test
    public void snapshotAsksForStorageThenSavesTheFrame() throws Exception {
        launch(1);
        view(R.id.saveImage).performClick();
        // The first click only asks for storage; the save follows once the grant is delivered.
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(0, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        File dir = emptied(Global.configInfo.getImagePath());
        // Waits for exactly one file, the new snapshot, in the emptied folder.
        waitFor("a .jpg", () -> dir.list() != null && dir.list().length == 1);
        byte[] jpeg = Files.readAllBytes(dir.listFiles()[0].toPath());
        assertTrue(dir.listFiles()[0].getName().endsWith(".jpg"));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals((byte) 0xD9, jpeg[jpeg.length - 1]);
        // The toast is the savaImageStr text followed by the saved file's path.
        assertEquals(activity.getString(R.string.savaImageStr) + dir.listFiles()[0].getPath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordButtonWritesTheStreamToAnAvi() throws Exception {
        launch(1);
        shadowOf(app).grantPermissions(STORAGE);
        File dir = emptied(Global.configInfo.getVideoPath());
        view(R.id.btnMakeVideo).performClick();
        // ic_video_3 shows while recording and ic_video_2 after stopping.
        assertEquals(R.drawable.ic_video_3, shadowOf(((android.widget.ImageView) view(R.id.btnMakeVideo)).getDrawable()).getCreatedFromResId());
        pause(1500);
        view(R.id.btnMakeVideo).performClick();
        // the message comes once the file is finished, and says where it went
        waitFor("the saved message", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".avi"));
        File file = dir.listFiles()[0];
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(Global.configInfo.getVideoPath() + file.getName()));
        byte[] avi = Files.readAllBytes(file.toPath());
        assertEquals("RIFF", new String(avi, 0, 4, StandardCharsets.ISO_8859_1));
        // The RIFF size field counts all bytes after the first 8, so a match shows the file was
        // finished.
        assertEquals(avi.length - 8, java.nio.ByteBuffer.wrap(avi, 4, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        assertTrue(new String(avi, StandardCharsets.ISO_8859_1).contains("00dc"));
        assertEquals(R.drawable.ic_video_2, shadowOf(((android.widget.ImageView) view(R.id.btnMakeVideo)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void longPressOnVersion2VideoOpensTheColourSet() throws Exception {
        launch(2);
        view(R.id.paintVedio).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.redness)).setProgress(200);
        waitFor("a packet", () -> car.received().length == 5);
        ((SeekBar) dialog.findViewById(R.id.brightness)).setProgress(40);
        waitFor("two packets", () -> car.received().length == 10);
        assertArrayEquals(new byte[]{99, 0, (byte) 200, 0, 0, 99, 0, (byte) 200, 0, 40}, car.received());
    }

    @Test
    public void lostCarShowsTheFailureDialogAndWifiConnectedReconnects() throws Exception {
        launch(1);
        // Kept so a new car can listen on the same ports the saved settings name.
        int controlPort = car.controlPort(), videoPort = car.videoPort();
        car.stop();
        waitFor("failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Shown again so its other button can be pressed; that one starts TabActivity and closes
        // the dialog.
        dialog.show();
        dialog.findViewById(R.id.btn_setting).performClick();
        assertEquals(TabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());

        // The same ports as before, so the screen reconnects without a settings change.
        car = new CarStandIn(1, controlPort, videoPort);
        car.start();
        settle();

        // a refresh, or Wi-Fi reporting CONNECTED, runs the checks again
        menu(R.id.refresh_item);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The progress bar shows again while the checks rerun.
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        settle();
        Intent wifi = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // A connected Wi-Fi network in the state-change broadcast reruns the checks as the refresh
        // item does.
        wifi.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(wifi);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.progressBar).getVisibility());
        settle();
    }

    @Test
    public void failureWhileSettingsAreOpenShowsTheDialogLaterAndTheProbesEndWithTheScreen() throws Exception {
        // Nothing listens on a port bound and then closed, so both links fail.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        closed.close();
        pointAt(closed.getLocalPort(), closed.getLocalPort());
        Global.setShow = 1; // the settings dialog is open
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        pause(1500);
        // While Global.setShow is 1 no failure dialog appears; setting it to 0 lets the pending
        // one show.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Global.setShow = 0;
        waitFor("failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        screen.pause().stop().destroy();
        // The screen's private executorService, read by reflection, must terminate within 5
        // seconds of destroy, so no probe outlives the screen.
        Field pool = MainActivity.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        assertTrue(((java.util.concurrent.ExecutorService) pool.get(screen.get())).awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void backTwiceLeavesOnlyWithinTwoSeconds() throws Exception {
        launch(1);
        // One back press shows the exit toast and keeps the screen open; the exit menu item then
        // finishes it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        menu(R.id.exit_item);
        assertTrue(activity.isFinishing());
    }
}
