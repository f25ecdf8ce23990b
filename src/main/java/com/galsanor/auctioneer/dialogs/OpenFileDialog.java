package com.galsanor.auctioneer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.auctioneer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user browse the memory card or the phone's storage folder by folder and reports the
 * absolute path of the file tapped.
 */
public class OpenFileDialog extends Dialog {

	public interface OpenDialogListener {
		void OnSelectedFile(String fileName);
	}

	OpenDialogListener mOpenDialogListener;
	File rootDir;
	ArrayList<File> files = new ArrayList<File>();
	ArrayAdapter<String> adapter;
	TextView tvPath;

	public OpenFileDialog(Context context, boolean isExternal) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_open_file);
		tvPath = (TextView) findViewById(R.id.tvPath);
		ListView lvFiles = (ListView) findViewById(R.id.lvFiles);
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
		lvFiles.setAdapter(adapter);

		// Also the root when isExternal is set but no second storage exists.
		rootDir = Environment.getExternalStorageDirectory();
		// The memory card is the second external storage; its app folder lies under
		// <card>/Android/, so the card's root is what comes before that.
		File[] dirs = context.getExternalFilesDirs(null);
		if (isExternal && dirs.length > 1 && dirs[1] != null) {
			String path = dirs[1].getAbsolutePath();
			// The card path must contain "/Android/"; otherwise indexOf gives -1 and substring
			// throws.
			rootDir = new File(path.substring(0, path.indexOf("/Android/")));
		}
		openFolder(rootDir);

		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// files and the adapter are filled in the same order, so one position indexes
				// both.
				File file = files.get(position);
				if (file.isDirectory()) {
					openFolder(file);
				} else {
					if (mOpenDialogListener != null)
						mOpenDialogListener.OnSelectedFile(file.getAbsolutePath());
					dismiss();
				}
			}
		});
	}

	public void setOpenDialogListener(OpenDialogListener listener) {
		mOpenDialogListener = listener;
	}

	/**
	 * Lists the folder's subfolders and then its files, each group by name; above the root a
	 * ".." row leads back up.
	 */
	private void openFolder(File folder) {
		tvPath.setText(folder.getAbsolutePath());
		files.clear();
		adapter.clear();
		// Compared by path, so ".." appears in every folder except the root itself.
		if (!folder.equals(rootDir)) {
			files.add(folder.getParentFile());
			adapter.add("..");
		}
		File[] children = folder.listFiles();
		// listFiles gives null for an unreadable folder or an I/O error; the folder is then shown
		// empty.
		if (children == null)
			children = new File[0];
		// File ordering compares paths; on Unix this is case-sensitive, so "B" sorts before "a".
		Arrays.sort(children);
		// Pass 0 adds the folders, pass 1 the files.
		for (int pass = 0; pass < 2; pass++) {
			for (File child : children) {
				if (child.isDirectory() == (pass == 0)) {
					files.add(child);
					adapter.add(child.getName() + (child.isDirectory() ? "/" : ""));
				}
			}
		}
	}
}
