/*
 * Tests two folder browsers that share the DirectoryFragment list: the Explorer screen, which
 * hands the chosen folder back as a result, and DialogActivity, which opens a tapped file. setUp
 * creates ex/DCIM under external storage with three small files, each containing its own name.
 * tap() finds a row by its text and clicks it, idling the main looper so the list refreshes before
 * the next step. The folder paths the tests expect in the path text follow from those files.
 */
package com.lansarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lansarix.activity.Explorer;
import com.velraria.DialogActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    private File root, ex, dcim;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        ex = new File(root, "ex");
        dcim = new File(ex, "DCIM"); // capitals, as in a phone's own folders
        dcim.mkdirs();
        for (String name : new String[] {"pic.jpg", "clip.avi", "notes.txt"}) {
            // Each file's contents are its own name, so its size equals the name's length. The
            // provider check below relies on this.
            try (FileOutputStream out = new FileOutputStream(new File(dcim, name))) {
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Taps the row of a DirectoryFragment list that reads row. */
    static void tap(Activity screen, String row) {
        // The list is the first child of the fragment container.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.fragment)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (row.equals(list.getItemAtPosition(i))) {
                // getChildAt counts only rows on screen, so the position is shifted by the first
                // visible row.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + row);
    }

    private static String text(Activity screen, int id) { // the folder shown
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void explorerBrowsesStepsBackAndReturnsTheChosenFolder() {
        Explorer e = Robolectric.setupActivity(Explorer.class);
        // The browser opens on a list of storage roots labelled Storage, and the choose button
        // stays disabled there.
        assertEquals("Storage", text(e, R.id.text_path));
        assertFalse(e.findViewById(R.id.button_1).isEnabled());
        // Folder rows carry a trailing slash. The root row shows its full path, and deeper rows
        // show just the name.
        tap(e, root.getPath() + "/");
        tap(e, "ex/");
        tap(e, "DCIM/");
        assertEquals(dcim.getPath(), text(e, R.id.text_path));
        e.onBackPressed();
        assertEquals(ex.getPath(), text(e, R.id.text_path));
        // button_2 moves up one folder, here from ex to the storage root.
        e.findViewById(R.id.button_2).performClick();
        assertEquals(root.getPath(), text(e, R.id.text_path));
        e.onBackPressed();
        assertEquals("Storage", text(e, R.id.text_path));
        assertFalse(e.isFinishing());
        // Back at the roots list, a further back press leaves the screen.
        e.onBackPressed();
        assertTrue(e.isFinishing());

        // Started at a folder (the settings' long click); a missing one shows an error, then the roots.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Explorer.class);
        // The path extra opens the browser directly at that folder.
        e = Robolectric.buildActivity(Explorer.class, start.putExtra("path", ex.getPath())).setup().get();
        tap(e, "DCIM/");
        e.findViewById(R.id.button_1).performClick();
        assertTrue(e.isFinishing());
        // Choosing returns result code 1, with the folder path under the key videoPath.
        assertEquals(1, shadowOf(e).getResultCode());
        assertEquals(dcim.getPath(), shadowOf(e).getResultIntent().getStringExtra("videoPath"));
        // putExtra replaces the earlier path on the same intent. A folder that does not exist
        // gives an error dialog and falls back to the roots list.
        e = Robolectric.buildActivity(Explorer.class, start.putExtra("path", root + "/gone")).setup().get();
        assertEquals("Cannot open " + root + "/gone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("Storage", text(e, R.id.text_path));
    }

    @Test
    public void tappingAnImageOrVideoOpensItsViewerThroughTheFileProvider() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Explorer.class).putExtra("path", dcim.getPath());
        Explorer e = Robolectric.buildActivity(Explorer.class, start).setup().get();
        String[][] cases = {{"pic.jpg", "image/*"}, {"clip.avi", "video/*"}};
        for (String[] c : cases) {
            tap(e, c[0]);
            Intent view = shadowOf(e).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(c[1], view.getType());
            assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Uri uri = view.getData();
            assertEquals("content", uri.getScheme());
            assertEquals("com.urctronics.fileprovider.raspberry", uri.getAuthority());
            // The Uri must lead to the tapped file: the provider finds it and its size.
            try (Cursor found = e.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(found.moveToFirst());
                // The size column matches the file's length, which is its name's length given how
                // setUp wrote it.
                assertEquals(c[0].length(), found.getLong(found.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
        // A text file is neither image nor video, so the Explorer starts no viewer for it.
        tap(e, "notes.txt");
        assertNull(shadowOf(e).getNextStartedActivity());
    }

    @Test
    public void filePickerBrowsesAndOpensTheTappedFileAsText() {
        // recreate() rebuilds the screen as a configuration change would. The browsing below
        // proves the fragment works after that.
        DialogActivity d = Robolectric.buildActivity(DialogActivity.class).setup().recreate().get(); // e.g. rotated
        tap(d, root.getPath() + "/");
        tap(d, "ex/");
        tap(d, "DCIM/");
        assertEquals(dcim.getPath(), text(d, R.id.text));
        // button_2 steps up from DCIM to ex here as well.
        d.findViewById(R.id.button_2).performClick();
        assertEquals(ex.getPath(), text(d, R.id.text));
        tap(d, "DCIM/");
        tap(d, "notes.txt");
        File notes = new File(dcim, "notes.txt");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        // The dialog shows the tapped file's path, while a plain file Uri is sent out as
        // text/plain.
        assertEquals(notes.getPath(), shadowOf(shown).getMessage());
        Intent view = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(notes), view.getData());
    }
}
