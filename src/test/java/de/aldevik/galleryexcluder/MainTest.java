/*
 * Exercises the Main activity under Robolectric against a folder tree built in external storage
 * before each test. The start helper builds Main, optionally with an intent, and returns its list.
 * The header and rows helpers read the two header views and the folder names after them. The tests
 * cover listing order and filtering, toggling .nomedia by tap, opening a subfolder through a
 * long-press dialog, a folder extra that cannot be read, and the menu's media-scan broadcast.
 */
package de.aldevik.galleryexcluder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private File root;

    /**
     * Builds four folders and two files. Both mkdirs and createNewFile are asserted true, so none
     * of these paths may exist beforehand. Only Music gets a .nomedia file, which the list shows
     * as a checked row.
     */
    @Before
    public void makeFolders() throws Exception {
	root = Environment.getExternalStorageDirectory();
	for (final String name : new String[] { "alpha/inner", "Zeta", ".hidden", "Music" }) {
	    assertTrue(new File(root, name).mkdirs());
	}
	assertTrue(new File(root, "Music/.nomedia").createNewFile());
	assertTrue(new File(root, "notes.txt").createNewFile());
    }

    /** Starts Main as the launcher does, or with the given intent, and returns its list. */
    private ListView start(final Intent intent) {
	final Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
	return main.findViewById(R.id.lv_main);
    }

    /**
     * Renders the adapter's view at the position with no recycled view; positions 0 and 1 are the
     * two header TextViews.
     */
    private static String header(final ListView lv, final int position) {
	return ((TextView) lv.getAdapter().getView(position, null, lv)).getText().toString();
    }

    /**
     * Starts after the header views, so index 0 of the result is the first folder row.
     */
    private static List<String> rows(final ListView lv) {
	final List<String> rows = new ArrayList<String>();
	for (int i = lv.getHeaderViewsCount(); i < lv.getCount(); i++) {
	    rows.add((String) lv.getItemAtPosition(i));
	}
	return rows;
    }

    @Test
    public void listsFoldersOfStorageRoot() {
	final ListView lv = start(null);
	assertEquals(2, lv.getHeaderViewsCount());
	assertEquals(lv.getContext().getString(R.string.list_header), header(lv, 0));
	assertEquals("Current folder: " + root.getAbsolutePath(), header(lv, 1));
	// The order is Music, Zeta, alpha: the hidden .hidden folder and the plain file notes.txt are
	// left out, and uppercase names sort before lowercase ones.
	assertEquals(Arrays.asList("Music", "Zeta", "alpha"), rows(lv));
	// Music sits at position 2, after the two headers, and is checked because it holds .nomedia.
	assertTrue(lv.isItemChecked(2));
	assertFalse(lv.isItemChecked(3));
	assertFalse(lv.isItemChecked(4));
    }

    @Test
    public void tapTogglesNomedia() {
	final ListView lv = start(null);
	final File nomedia = new File(root, "alpha/.nomedia");
	// Position 4 is alpha: two headers, then Music and Zeta.
	final int position = 4;
	lv.performItemClick(lv.getChildAt(position), position, position);
	assertTrue(nomedia.exists());
	assertTrue(lv.isItemChecked(position));
	lv.performItemClick(lv.getChildAt(position), position, position);
	assertFalse(nomedia.exists());
	assertFalse(lv.isItemChecked(position));
    }

    private AlertDialog longPress(final ListView lv, final int position) {
	// Calls the listener directly, then reads back the most recently shown dialog from the shadow.
	lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
	return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void longPressBrowsesSubfolder() {
	final ListView lv = start(null);
	final Main main = (Main) lv.getContext();
	AlertDialog dialog = longPress(lv, 4);
	assertEquals("Browse subfolder alpha?", shadowOf(dialog).getMessage().toString());
	assertFalse(shadowOf(dialog).isCancelable());
	dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	// Idling the main looper runs the work posted by the button click before the started intent is
	// checked.
	shadowOf(Looper.getMainLooper()).idle();
	final Intent intent = shadowOf(main).getNextStartedActivity();
	final String path = root.getAbsolutePath() + "/alpha";
	assertEquals(Main.class.getName(), intent.getComponent().getClassName());
	assertEquals(path, intent.getStringExtra("subfolder"));
	// Feeding the captured intent back into start shows that the extra alone chooses which folder
	// is listed.
	final ListView sub = start(intent);
	assertEquals(Arrays.asList("inner"), rows(sub));
	assertEquals("Current folder: " + path, header(sub, 1));

	// Position 3 is Zeta; the negative button closes the dialog without starting any activity.
	dialog = longPress(lv, 3);
	dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
	shadowOf(Looper.getMainLooper()).idle();
	assertFalse(dialog.isShowing());
	assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unreadableExtraListsNoFolders() {
	final Intent intent = new Intent().putExtra("subfolder", root.getAbsolutePath() + "/missing");
	// A path that does not exist yields no rows rather than an error; the headers are not checked
	// here.
	assertTrue(rows(start(intent)).isEmpty());
    }

    @Test
    public void menuUpdatesGallery() {
	final ListView lv = start(null);
	final Main main = (Main) lv.getContext();
	// A PopupMenu supplies a Menu instance to hand to onCreateOptionsMenu.
	final Menu menu = new PopupMenu(main, lv).getMenu();
	assertTrue(main.onCreateOptionsMenu(menu));
	assertEquals(1, menu.size());
	final MenuItem item = menu.findItem(R.id.menu_upd_media_db);
	assertEquals(main.getString(R.string.menu_update_gallery), item.getTitle().toString());
	assertTrue(main.onOptionsItemSelected(item));
	final List<Intent> sent = shadowOf(main.getApplication()).getBroadcastIntents();
	// Only the most recent broadcast is inspected. Its data is the storage root as a file URI.
	final Intent broadcast = sent.get(sent.size() - 1);
	assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcast.getAction());
	assertEquals("file://" + root, broadcast.getDataString());
	assertEquals(main.getString(R.string.toast_update_gallery), ShadowToast.getTextOfLatestToast());
    }
}
