/*
 * Shows the subdirectories of a folder on external storage as a multiple-choice list, with a row
 * checked when that subdirectory holds a .nomedia file. Tapping a row creates or deletes that file
 * to match the new check state, then sets the check again from the disk. Long-pressing asks
 * whether to browse into the folder and, on Yes, starts a new instance of this Activity with the
 * full path as an intent extra, so each level browsed is its own Activity on the back stack.
 * currentFolder is set in onCreate before the list is built and is read by every handler to turn a
 * row name into a path. The options menu asks the media scanner to scan the storage root.
 */
package de.aldevik.galleryexcluder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main extends Activity {
    private ListView lv;
    /**
     * Absolute path of the folder whose subdirectories are listed; each row's path is this plus
     * "/" plus the row text.
     */
    private String currentFolder;
    /**
     * Intent extra key carrying the absolute path to open; written by the long-press dialog and
     * read in onCreate.
     */
    private final static String SUB_EXTRA = "subfolder";
    private static final String TAG = Main.class.getCanonicalName();
    /**
     * Holds the long-pressed row's name until the dialog's Yes handler runs, which overwrites it
     * with the full path.
     */
    String longClickItem;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.main);
	// The field has no initializer, so a new instance always takes the storage root here as its
	// default.
	if (currentFolder == null) {
	    // start with sd root
	    currentFolder = Environment.getExternalStorageDirectory()
		    .getAbsolutePath();
	}

	final String param = getIntent().getStringExtra(SUB_EXTRA);
	// A missing or empty extra, as on a start from the launcher, keeps the storage root.
	if (param != null && !param.equals("")) {
	    currentFolder = param;

	}

	updateDirs(currentFolder);
    }

    /**
     * Builds the adapter from the sorted names, puts two non-selectable header rows above them,
     * wires the listeners, then checks rows from the disk.
     */
    private void updateDirs(final String subfolder) {
	String[] dirs = null;
	if (subfolder == null) {
	    dirs = getSdRootDirs();
	} else {
	    dirs = getSubfolders(subfolder);
	}

	final ListAdapter listAdapter = new ArrayAdapter<String>(this,
		android.R.layout.simple_list_item_multiple_choice, dirs);

	lv = findViewById(R.id.lv_main);

	final TextView tvHeader = new TextView(this);
	tvHeader.setText(getString(R.string.list_header));
	lv.addHeaderView(tvHeader, null, false);

	final TextView tvCurrentFolder = new TextView(this);
	tvCurrentFolder.setText("Current folder: " + currentFolder);
	// This second view is a header too; moving it to a footer would break the offset of 2 below.
	lv.addHeaderView(tvCurrentFolder, null, false);

	lv.setAdapter(listAdapter);
	lv.setItemsCanFocus(false);
	lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

	// long click opens subfolder

	lv.setOnItemClickListener(onItemClick);
	lv.setOnItemLongClickListener(onItemLongClick);

	// loop all folders to see which is marked with nomedia
	for (int i = 0; i < dirs.length; i++) {
	    final File check = new File(currentFolder + "/" + dirs[i]
		    + "/.nomedia");
	    Log.e(TAG, "Checking for " + check.getAbsoluteFile());
	    if (check.exists()) {
		final int offset = 2; // two header rows precede the folders
		lv.setItemChecked(i + offset, true);
		Log.e(TAG, "Found " + check.getAbsolutePath());
	    }
	}
    }

    private OnItemClickListener onItemClick = new OnItemClickListener() {

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
		final int position, final long id) {
	    // The cast holds because simple_list_item_multiple_choice rows are CheckedTextViews.
	    final CheckedTextView ctv = (CheckedTextView) view;
	    // the list has already set the row's new state on the view
	    final boolean checked = ctv.isChecked();
	    final String folder = currentFolder + "/"
		    + ctv.getText().toString();
	    Log.e(TAG, "folder " + folder);
	    updateDirWithNoMedia(folder, checked);
	    // position counts both headers, matching the index that setItemChecked expects.
	    lv.setItemChecked(position, new File(folder + "/.nomedia").exists());
	}
    };

    private OnItemLongClickListener onItemLongClick = new OnItemLongClickListener() {

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent,
		final View view, final int position, final long id) {
	    // position includes the headers; the ListView maps it to the adapter item, which is the
	    // folder name.
	    final Object item = lv.getItemAtPosition(position);
	    longClickItem = item.toString();
	    Log.e(TAG, longClickItem);

	    final AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
	    builder.setMessage("Browse subfolder " + longClickItem + "?")
		    .setCancelable(false)
		    .setPositiveButton("Yes",
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					final DialogInterface dialog,
					final int id) {
				    final Intent intent = new Intent(
					    Main.this, Main.class);
				    // Only the name was stored at long press, so the absolute path is built here,
				    // just before it goes into the extra.
				    longClickItem = currentFolder + "/"
					    + longClickItem;
				    Log.e(TAG, "longClickItem "
					    + longClickItem);
				    intent.putExtra(SUB_EXTRA, longClickItem);
				    startActivity(intent);

				}
			    })
		    .setNegativeButton("No",
			    new DialogInterface.OnClickListener() {
				@Override
				public void onClick(
					final DialogInterface dialog,
					final int id) {
				    dialog.cancel();
				}
			    });
	    final AlertDialog alert = builder.create();
	    alert.show();

	    // Returning true consumes the long press, so the click listener does not also toggle the
	    // row.
	    return true;
	}
    };

    /**
     * Checked with the file already present does nothing; unchecked deletes it, and the delete
     * result is ignored, so a missing file is not an error.
     */
    private void updateDirWithNoMedia(final String folderName,
	    final boolean checked) {
	final File nomedia = new File(folderName + "/.nomedia");
	Log.e(TAG, "trying to insert .nomedia for " + nomedia);
	if (checked && !nomedia.exists()) {
	    try {
		// Failures are only printed; onItemClick then sets the row back to what is on disk.
		nomedia.createNewFile();
	    } catch (final IOException e) {
		e.printStackTrace();
	    }
	} else if (!checked) {
	    nomedia.delete();
	}

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
	final MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.main_menu, menu);
	// Returning true shows the inflated menu.
	return true;
    }

    private void updateMediaDB() {
	// we need to tell the gallery application to refresh the folder list; apps may not send
	// ACTION_MEDIA_MOUNTED, so ask the media scanner to scan the storage root instead
	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
		.parse("file://"
			+ Environment.getExternalStorageDirectory())));
	Toast.makeText(this, R.string.toast_update_gallery, Toast.LENGTH_LONG)
		.show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
	boolean returnValue = true;
	// Only the media update item is handled here; other items go to the superclass and return its
	// result.
	switch (item.getItemId()) {
	case R.id.menu_upd_media_db:
	    updateMediaDB();
	    break;
	default:
	    returnValue = super.onOptionsItemSelected(item);
	}

	return returnValue;
    }

    /**
     * Lists only directories under parentFolder, drops names starting with a dot, and sorts the
     * rest. If the folder cannot be listed, the result is an empty array and the list shows only
     * its headers.
     */
    private String[] getSubfolders(final String parentFolder) {

	final File dir = new File(parentFolder);
	List<String> fileList = null;
	final FileFilter fileFilter = new FileFilter() {

	    @Override
	    public boolean accept(final File file) {
		return file.isDirectory();
	    }
	};

	// listFiles returns null when the path is not a directory or cannot be read, which leaves
	// fileList null.
	final File[] dirs = dir.listFiles(fileFilter);
	if (dirs != null) {
	    fileList = new ArrayList<String>();
	    for (int i = 0; i < dirs.length; i++) {
		final String filename = dirs[i].getName();
		// hide folders starting with .
		if (!filename.startsWith(".")) {
		    fileList.add(filename);
		}
		Log.e(TAG, "Directory: " + filename);
	    }
	}
	if (fileList == null) {
	    return new String[0];
	}

	// return filtered list
	final String[] fileArray = new String[fileList.size()];
	final String[] fileArraySorted = fileList.toArray(fileArray);
	// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
	Arrays.sort(fileArraySorted);
	return fileArraySorted;
    }

    /**
     * Performs the same listing, filtering and sorting as getSubfolders, with the external storage
     * root as the folder.
     */
    private String[] getSdRootDirs() {

	final File dir = Environment.getExternalStorageDirectory();
	List<String> fileList = null;
	final FileFilter fileFilter = new FileFilter() {

	    @Override
	    public boolean accept(final File file) {
		return file.isDirectory();
	    }
	};

	final File[] dirs = dir.listFiles(fileFilter);
	if (dirs != null) {
	    fileList = new ArrayList<String>();
	    for (int i = 0; i < dirs.length; i++) {
		final String filename = dirs[i].getName();
		// hide folders starting with .
		if (!filename.startsWith(".")) {
		    fileList.add(filename);
		}
		Log.e(TAG, "Directory: " + filename);
	    }
	}
	if (fileList == null) {
	    return new String[0];
	}

	// return filtered list
	final String[] fileArray = new String[fileList.size()];
	final String[] fileArraySorted = fileList.toArray(fileArray);
	Arrays.sort(fileArraySorted);
	return fileArraySorted;
    }

}
