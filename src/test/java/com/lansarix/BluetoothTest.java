/*
 * Drives the app's Bluetooth screen (BTActivity) and its discovery screen under Robolectric. Each
 * test's car is a shadow device whose one socket gives the test both ends of the link: bytes
 * written to feeder reach the app's reader, and bytes the app writes pile up in sink, where sent()
 * reads them out as hex. setUp builds that socket before any screen is shown. Helpers build on one
 * another: pick() drives the device button, connected() uses pick() and awaitLink(), and
 * awaitLink() waits for the app's opening bytes. Global.BluetoothVersion and the live link outlast
 * a single screen, so several tests open a second screen to check what carries over.
 */
package com.lansarix;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.EXTRA_BOND_STATE;
import static android.bluetooth.BluetoothDevice.EXTRA_DEVICE;
import static com.lansarix.Waits.pause;
import static com.lansarix.Waits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.lansarix.activity.BTActivity;
import com.lansarix.activity.MainActivity;
import com.lansarix.config.Global;
import com.lansarix.ui.DiscoveryActivity;
import com.lansarix.ui.RockerView;
import com.lansarix.util.CHexConver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

/** The Bluetooth screen (BTActivity) and leaving it; Robolectric's Bluetooth shadows play the car. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Drawable resource ids that icon() compares with the device button's image to tell the
     * connected look from the unconnected one.
     */
    private static final int ON = R.drawable.ic_bluetooth_connected, OFF = R.drawable.ic_bluetooth;
    private BluetoothAdapter adapter;
    private BluetoothDevice car;
    private BluetoothSocket socket; // the shadows hand out one socket per test: the one the app connects
    private PipedOutputStream feeder; // the car's bytes
    private PipedInputStream sink; // what the app sent

    @Before
    public void setUp() throws Exception {
        // Global.BluetoothVersion is a static field, and versionFrameDecidesTheMachineRocker shows
        // it outliving a screen. It is cleared here so a version set by an earlier test cannot
        // switch the machine rocker on.
        Global.BluetoothVersion = "";
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        car = adapter.getRemoteDevice(MAC);
        shadowOf(car).setName("Car");
        // The socket has to exist before any screen connects, because its feeder and sink are the
        // test's only way to talk to the app.
        socket = car.createRfcommSocketToServiceRecord(null);
        feeder = shadowOf(socket).getInputStreamFeeder();
        sink = shadowOf(socket).getOutputStreamSink();
    }

    @After
    public void tearDown() throws Exception {
        socket.close(); // no live link for the next test
        feeder.close(); // ends the app's reader task
    }

    @Test
    public void deviceButtonEnablesFindsAndConnectsTheCar() throws Exception {
        // With the adapter off, opening the screen shows a toast and the device button asks the
        // system to turn Bluetooth on instead of searching.
        shadowOf(adapter).setEnabled(false);
        BTActivity a = screen();
        assertEquals(text(R.string.msg_actDiscovery_Bluetooth_Open_Modle), ShadowToast.getTextOfLatestToast());
        click(a, R.id.device);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        shadowOf(car).setBondState(BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(car));
        // With the car bonded and nothing stored yet, the device button starts the discovery
        // screen for a result with request code 1.
        click(a, R.id.device);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        DiscoveryActivity d = Robolectric.buildActivity(DiscoveryActivity.class, request.intent).setup().get();
        ViewGroup content = d.findViewById(android.R.id.content);
        // The list is the second child of the layout's root view, so this depends on the order of
        // views in the discovery layout.
        ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertEquals(1, list.getAdapter().getCount()); // bonded devices show before the location grant
        // Discovery must not start before the coarse location permission is granted; only the
        // bonded list is filled at this point.
        assertFalse(adapter.isDiscovering());
        String[] asked = shadowOf(d).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, asked);
        shadowOf(d).getNextStartedActivity(); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Robolectric does not call back by itself, so the grant is handed to the screen directly.
        // Only then does it begin discovering.
        d.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        broadcast(found.putExtra(EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB")));
        broadcast(found.putExtra(EXTRA_DEVICE, car)); // listed once
        // Two rows: the bonded car and the newly found device. The car's second ACTION_FOUND added
        // no row.
        assertEquals(2, list.getAdapter().getCount());
        // A row reads the device name, a newline, then its address. Row 0 is the car because
        // bonded devices are listed first.
        assertEquals("Car\n" + MAC, list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals(car, shadowOf(d).getResultIntent().getParcelableExtra(EXTRA_DEVICE));
        // The discovery screen's result is handed back to the Bluetooth screen as if the system
        // had delivered it. That starts the connect.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        awaitLink(a);

        // A later screen offers the stored device; "Search again" opens the discovery screen.
        BTActivity b = screen();
        click(b, R.id.device);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.msg_connect_history), shadowOf(offer).getMessage());
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(DiscoveryActivity.class.getName(), started(b));
    }

    @Test
    public void unbondedDeviceIsPairedThenConnectedWhenBonded() throws Exception {
        // setCreatedBond(true) makes the app's createBond call succeed, which is why the bond
        // state reads BONDED on the next check.
        shadowOf(car).setCreatedBond(true);
        BTActivity a = pick(screen());
        assertEquals(text(R.string.msg_actDiscovery_Bluetooth_Bond_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(BOND_BONDED, car.getBondState()); // bonding was asked for
        // The app must not connect while bonding is still pending, so nothing may be sent until
        // the bond broadcast below arrives.
        pause(300);
        assertEquals("", sent());
        broadcast(bond(BOND_BONDED));
        awaitLink(a);
    }

    @Test
    public void failedConnectStoresNoDevice() throws Exception {
        // Closing the socket before the app uses it makes the connect fail.
        socket.close(); // the car does not answer
        shadowOf(car).setBondState(BOND_BONDED);
        BTActivity a = pick(screen());
        // The connect runs behind a dialog. The attempt is over once the latest dialog exists and
        // has been dismissed.
        waitFor("connect attempt over", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(OFF, icon(a));
        assertFalse(a.isConnect());
        BTActivity b = screen();
        // The failed device was not stored, so the button skips the reconnect offer and goes
        // straight to discovery.
        click(b, R.id.device); // no reconnect offer
        assertEquals(DiscoveryActivity.class.getName(), started(b));
    }

    @Test
    public void versionFrameDecidesTheMachineRocker() throws Exception {
        BTActivity a = connected();
        RockerView machine = a.findViewById(R.id.rocker_machine);
        assertFalse(machine.enable);
        byte[] k72 = frame("{\"version\":\"K0072\"}");
        // The frame is 21 bytes: 0xAA, 19 bytes of JSON and 0xAB. Bytes 0 to 7 come first and the
        // other 13 after a pause, so the reader has to keep a partial frame between reads.
        feed(Arrays.copyOfRange(k72, 0, 8)); // one frame in two reads
        pause(300);
        feed(Arrays.copyOfRange(k72, 8, k72.length));
        waitFor("machine rocker on", () -> machine.enable);
        assertEquals("K0072", Global.BluetoothVersion);
        // A new screen must read the link state and the stored version, not just its own fields.
        BTActivity b = screen(); // the link and the version outlive a screen
        assertEquals(ON, icon(b));
        assertTrue(((RockerView) b.findViewById(R.id.rocker_machine)).enable);

        feed(frame("{\"version\":\"K0070\"}"));
        waitFor("machine rocker off", () -> !machine.enable);
        // With K0070 the machine rocker is disabled, so a held turn must send nothing even after
        // 600 ms.
        touch(machine, MotionEvent.ACTION_DOWN, -1, 0);
        pause(600);
        assertEquals("", sent());
    }

    @Test
    public void carRockerAndButtonsSendTheirCommands() throws Exception {
        BTActivity a = connected();
        View rocker = a.findViewById(R.id.rocker_car);
        // touch() offsets are in units of the view's radius, with positive dy pointing down the
        // screen. (0, -1) is the top edge (up), (0, 1) is down, and (-1, 0) is left.
        touch(rocker, MotionEvent.ACTION_DOWN, 0, -1);
        touch(rocker, MotionEvent.ACTION_MOVE, 0, 1);
        touch(rocker, MotionEvent.ACTION_MOVE, -1, 0);
        touch(rocker, MotionEvent.ACTION_MOVE, 1, 0);
        touch(rocker, MotionEvent.ACTION_MOVE, 1, 1); // a diagonal sends nothing
        touch(rocker, MotionEvent.ACTION_UP, 1, 1);
        // One byte per report in order: up 01, down 02, left 03, right 04, then 05 on release. The
        // diagonal added nothing.
        assertEquals("0102030405", sent());
        click(a, R.id.smart);
        menu(a).performIdentifierAction(R.id.avoidance, 0);
        menu(a).performIdentifierAction(R.id.track_s, 0);
        // The smart button, the avoidance item and the track item each send one byte, in the order
        // they were used.
        assertEquals("060607", sent());
    }

    @Test
    public void machineRockerRepeatsTurnWhileHeld() throws Exception {
        RockerView machine = connected().findViewById(R.id.rocker_machine);
        feed(frame("{\"version\":\"K0072\"}"));
        waitFor("machine rocker on", () -> machine.enable);
        long start = System.currentTimeMillis();
        touch(machine, MotionEvent.ACTION_DOWN, -1, 0);
        StringBuilder got = new StringBuilder();
        // sent() drains the sink on each call, so each poll appends into got. Six hex characters
        // means three bytes.
        waitFor("three turns", () -> got.append(sent()).length() >= 6);
        long held = System.currentTimeMillis() - start;
        touch(machine, MotionEvent.ACTION_UP, -1, 0);
        int sentHeld = got.length();
        // Three repeated turns cannot all arrive in under 700 ms if they are spaced at one per 250
        // ms.
        assertTrue(held >= 700); // one per 250 ms
        pause(400); // one turn may still be under way
        String after = got.append(sent()).toString();
        // After release only the turn byte 08 may appear, and at most one more of it than was seen
        // while held.
        assertTrue(after, after.matches("(08)+") && after.length() <= sentHeld + 2);
        pause(700);
        // Another 700 ms with no new bytes shows the repeating stopped on release.
        assertEquals(after, got.append(sent()).toString());
    }

    @Test
    public void droppedLinkResetsTheIcon() throws Exception {
        BTActivity a = connected();
        // The adapter-off broadcast resets this screen's icon. The socket itself stays open, so
        // the next screen still finds the link and shows it connected.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(OFF, icon(a));
        BTActivity b = screen();
        assertEquals(ON, icon(b));
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(EXTRA_DEVICE, car));
        assertEquals(OFF, icon(b));
        BTActivity c = screen();
        // A bond state of NONE for the car counts as losing the link too.
        broadcast(bond(BluetoothDevice.BOND_NONE));
        assertEquals(OFF, icon(c));

        // The car closes the link: the next command sends nothing and resets the icon.
        BTActivity d = screen();
        assertEquals(ON, icon(d));
        // Closing the feeder ends the app's input stream, which the app takes as the car hanging
        // up.
        feeder.close();
        waitFor("link gone", () -> !d.isConnect());
        click(d, R.id.smart);
        // The command finds no link, so it resets the icon instead of writing.
        assertEquals(OFF, icon(d));
        assertEquals("", sent());
    }

    @Test
    public void wifiButtonAndItemOpenTheWifiScreen() {
        BTActivity a = screen();
        click(a, R.id.wifi);
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), started(a));
        BTActivity b = screen();
        menu(b).performIdentifierAction(R.id.wifi, 0);
        assertTrue(b.isFinishing());
        assertEquals(MainActivity.class.getName(), started(b));
    }

    @Test
    public void backOnceWarnsAndExitItemCloses() {
        BTActivity a = screen();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // a second one: System.exit
        assertEquals(text(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The navigation menu's exit item finishes the screen without the double-back step.
        menu(a).performIdentifierAction(R.id.exit_item, 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void hexRules() throws Exception {
        assertTrue(CHexConver.checkHexStr("0A1B"));
        // Rejected: null, empty, odd length, lower case, a non-hex digit and an embedded space.
        // The lower-case rule holds only for the checker, since sendMsg below accepts lower case.
        for (String bad : new String[] {null, "", "0A1", "0a", "0G", "0A 1B"}) {
            assertFalse(bad, CHexConver.checkHexStr(bad));
        }
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, CHexConver.hexStr2Bytes("0AFF"));
        // The length argument limits the output to the first two bytes, joined by a space. The
        // third byte, 0x7D, is dropped.
        assertEquals("AA 7B", CHexConver.byte2HexStr(new byte[] {(byte) 0xAA, 0x7B, 0x7D}, 2));

        BTActivity a = connected();
        // sendMsg is private, so it is reached through reflection.
        Method sendMsg = BTActivity.class.getDeclaredMethod("sendMsg", String.class);
        sendMsg.setAccessible(true);
        // The spaces and lower-case digits are cleaned up before sending, so the car receives
        // bytes 0x0A and 0xFF.
        sendMsg.invoke(a, " 0a ff");
        assertEquals("0AFF", sent());
        // An illegal hex string sends nothing and shows a toast instead.
        sendMsg.invoke(a, "0G");
        assertEquals("", sent());
        assertEquals(text(R.string.msg_Hex_String_Illegal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void versionFrameSurvivesAnyChunking() throws Exception {
        RockerView machine = connected().findViewById(R.id.rocker_machine);
        byte[] k72 = frame("{\"version\":\"K0072\"}");
        // The 21-byte frame is split 6, 6 and 9, so the start marker and part of the JSON arrive
        // in separate reads.
        feed(Arrays.copyOfRange(k72, 0, 6));
        pause(300);
        feed(Arrays.copyOfRange(k72, 6, 12));
        pause(300);
        feed(Arrays.copyOfRange(k72, 12, k72.length));
        waitFor("machine rocker on after three reads", () -> machine.enable);
        feed(frame("{\"version\":\"K0070\"}"));
        waitFor("machine rocker off", () -> !machine.enable);
        // the end marker alone in a read
        feed(Arrays.copyOfRange(k72, 0, k72.length - 1));
        pause(300);
        feed(new byte[]{(byte) 0xAB});
        waitFor("machine rocker on after a lone end marker", () -> machine.enable);
    }

    @Test
    public void reconnectOfferConnectsWhileLinked() throws Exception {
        connected();
        BTActivity b = screen();
        click(b, R.id.device);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Choosing reconnect while already linked still starts a new connect attempt, shown by a
        // ProgressDialog.
        waitFor("connect attempt starts", () -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    /** Device button (no stored device), and the discovery screen answers with the car. */
    private BTActivity pick(BTActivity a) {
        click(a, R.id.device);
        // The started intent stands in for the discovery request, and the answer carries the car
        // as EXTRA_DEVICE.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(EXTRA_DEVICE, car));
        return a;
    }

    private BTActivity connected() throws Exception {
        shadowOf(car).setBondState(BOND_BONDED);
        // Bonding first lets pick() lead straight to a connect, skipping the pairing step.
        return awaitLink(pick(screen()));
    }

    private BTActivity awaitLink(BTActivity a) throws Exception {
        StringBuilder got = new StringBuilder();
        // sent() consumes what it reads, so got keeps the running total. The app must send exactly
        // 0x10 0x11 and show the connected icon; any extra byte makes equals() fail.
        waitFor("10 11 and the connected icon", () -> got.append(sent()).toString().equals("1011") && icon(a) == ON);
        return a;
    }

    /** Hex of what the app sent since the last call. */
    private String sent() throws Exception {
        StringBuilder s = new StringBuilder();
        // available() counts only bytes already written, so the loop drains the sink without
        // blocking. Each read() is one byte from 0 to 255, printed as two upper-case hex digits.
        while (sink.available() > 0) {
            s.append(String.format("%02X", sink.read()));
        }
        return s.toString();
    }

    private void feed(byte[] bytes) throws Exception {
        feeder.write(bytes);
        feeder.flush(); // wakes the reader
    }

    private static byte[] frame(String json) {
        // ISO-8859-1 turns each char below 256 into one byte, so the frame is byte 0xAA, the JSON
        // bytes, then byte 0xAB.
        return ("\u00AA" + json + "\u00AB").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private Intent bond(int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(EXTRA_DEVICE, car).putExtra(EXTRA_BOND_STATE, state);
    }

    /** A finger at the centre plus (dx, dy) times the radius. */
    private static void touch(View v, int action, float dx, float dy) {
        // r is half the view's width. The same r is used for the y offset from the vertical
        // centre, so dx = -1 puts the finger at x = 0, the left edge.
        float r = v.getWidth() / 2f;
        MotionEvent e = MotionEvent.obtain(0, 0, action, r + dx * r, v.getHeight() / 2f + dy * r, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static BTActivity screen() {
        return Robolectric.setupActivity(BTActivity.class);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private static Menu menu(BTActivity a) {
        return ((NavigationView) a.findViewById(R.id.nav_view2)).getMenu();
    }

    private static int icon(BTActivity a) {
        // The device button's drawable is traced back to the resource id it was loaded from, for
        // comparison with ON and OFF.
        return shadowOf(((ImageView) a.findViewById(R.id.device)).getDrawable()).getCreatedFromResId();
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // The main looper is idled so the registered receivers have run before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
