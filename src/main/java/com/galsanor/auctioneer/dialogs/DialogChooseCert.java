/*
 * Lets the user pick a certificate file and enter its password, then opens the certificate and
 * hands the path, password and certificate to the listener. The list of known certificate paths is
 * loaded from the default shared preferences under the key passed in. Every add, remove or
 * successful open writes the whole list back under that key. The spinner's adapter wraps that same
 * list, so each change to it is followed by notifyDataSetChanged. Files are added through
 * OpenFileDialog, after an optional choice between removable storage and phone memory.
 */
package com.galsanor.auctioneer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.tools.CertificateReader;
import com.galsanor.auctioneer.tools.SpArrayHelper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogChooseCert extends Dialog implements TextView.OnEditorActionListener {

	public interface OnCertificateChosenListener {
		public void onCertificateChosen(String path, String password, X509Certificate mCert);
	}

	public DialogChooseCert(Context context, String key, boolean cancelable, OnCancelListener cancelListener,
                            OnCertificateChosenListener mOnCertificateChosenListener) {
		super(context, cancelable, cancelListener);
		mContext = context;
		this.certType = key;
		// Window features must be requested before setContentView, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_choose_certificate);
		this.mOnCertificateChosenListener = mOnCertificateChosenListener;

		// The window's attributes object is a WindowManager.LayoutParams, so the cast back is
		// valid; setting MATCH_PARENT stretches the dialog to full screen width.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);

		// define views
		btnNo = (Button) findViewById(R.id.btnNo);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnRemove = (Button) findViewById(R.id.btnRemove);
		etPassword = (EditText) findViewById(R.id.etPassword);
		spCertificates = (Spinner) findViewById(R.id.spCertificates);
		tvError = (TextView) findViewById(R.id.tvError);

		// define list
		data = new ArrayList<>();

		// get data from preferences
		sPrefHelper = new SpArrayHelper(PreferenceManager.getDefaultSharedPreferences(context));
		// The list returned here is the single list that the adapter, the remove handler, file
		// selection and openCert all change.
		data = sPrefHelper.getArray(key);

		etPassword.setOnEditorActionListener(this);

		// define adapter
		adapter = new ArrayAdapter<>(mContext, R.layout.custom_spinner_textview, data);
		adapter.setDropDownViewResource(R.layout.custom_spinner_list);

		// set adapter
		spCertificates.setAdapter(adapter);

		// Entry 0 is normally the certificate opened last time, because openCert swaps the chosen
		// path to the front before saving.
		spCertificates.setSelection(0);

		// add a certificate path to the list
		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chooseCertButtonClick();
			}
		});

		// close the dialog
		btnNo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openCert();
			}
		});

		// remove spinner selected item
		btnRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The size check keeps getSelectedItem from being read on an empty spinner, where
				// it has no item.
				if (data.size() > 0) {
					if (data.contains(spCertificates.getSelectedItem().toString())) {
						// remove from list
						data.remove(data.indexOf(spCertificates.getSelectedItem().toString()));
						// make an simple arraylist that is needed for sharedprefs.
						ArrayList<String> sPrefData = new ArrayList<String>(data);
						// save it
						sPrefHelper.saveArray(certType, sPrefData);
						// notify the adapter
						adapter.notifyDataSetChanged();
						// The list is saved before the adapter is notified, so preferences and
						// spinner stay in the same order.
						Toast.makeText(mContext, "Путь к сертификату был удален", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}
	Context mContext;
	EditText etPassword;
	Spinner spCertificates;
	public Button btnOk, btnNo;
	Button btnRemove, btnAdd;
	OnCertificateChosenListener mOnCertificateChosenListener;
	/**
	 * Certificate paths in their saved order. After a successful open, index 0 holds the path just
	 * used.
	 */
	List<String> data;
	ArrayAdapter<String> adapter;
	SpArrayHelper sPrefHelper;
	/**
	 * Preference key under which this dialog loads and saves its path list.
	 */
	String certType;
	public TextView tvError;

	private void openCert() {
		// Both a selected path and a non-empty password are required; otherwise only the prompt
		// text is shown.
		if (spCertificates.getSelectedItem() != null && !etPassword.getText().toString().equals("")) {
			try {
				CertificateReader mCertificateReader = new CertificateReader();
				X509Certificate mCert = (X509Certificate) mCertificateReader.GetCertificate(spCertificates
						.getSelectedItem().toString(), etPassword.getText().toString().toCharArray());

				String selectedPath = spCertificates.getSelectedItem().toString();

				// The listener runs before the reorder and save. If it throws, the catch below
				// shows the error text and the dialog stays open.
				mOnCertificateChosenListener.onCertificateChosen(selectedPath, etPassword.getText().toString(), mCert);

				// swap the first selected item to be top on list (will then be top in the next view because of sharedpref)
				Collections.swap(data, data.indexOf(spCertificates.getSelectedItem().toString()), 0);
				// Swap rather than move: with [A, B, C] and C chosen, the saved list becomes [C,
				// B, A].
				sPrefHelper.saveArray(certType, (ArrayList) data);

				dismiss();
			} catch (Exception e) {
				tvError.setText("Неудалось открыть сертификат. Возможно был выбран неподходящий файл или введен неверный пароль");
			}
		} else
			tvError.setText("Пожалуйста, выберите сертификат ЭЦП и введите пароль");
	}

	@Override
	public void onBackPressed() {
		// The superclass cancels only when the dialog is cancelable; the dismiss after it closes
		// the dialog in either case.
		super.onBackPressed();
		dismiss();
	}

	public void chooseCertButtonClick() {
		// When external storage reports itself removable, the user chooses the source. Otherwise
		// phone memory is used directly.
		Boolean isSDPresent = Environment.isExternalStorageRemovable();
		if (isSDPresent) {
			final CharSequence[] items = {"Выбрать из флэш карты", "Выбрать из памяти телефона"};
			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Выберите электронный сертификат авторицации.");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 browses removable storage and item 1 browses phone memory, matching
					// the order of the items array.
					if (which == 0)
						showFoldersDialog(true);
					else if (which == 1)
						showFoldersDialog(false);
				}
			});

			builder.show();
		} else {
			// no removable storage, use the phone memory
			showFoldersDialog(false);
		}
	}

	public void showFoldersDialog(boolean isExternal) {
		OpenFileDialog openFileDialog = new OpenFileDialog(mContext, isExternal);
		// set on listener
		openFileDialog.setOpenDialogListener(new OpenFileDialog.OpenDialogListener() {

			@Override
			public void OnSelectedFile(String fileName) {
				// A path already in the list is only selected again. A new path is appended, so
				// with two entries the new one gets index 2, and the list is saved.
				int index = 0;
				if (data.contains(fileName)) { // select it on spinner
					index = data.indexOf(fileName);
				} else { // add new entry to arraylist
					index = data.size();
					data.add(index, fileName + "");

					// make an simple arraylist that is needed for sharedprefs.
					ArrayList<String> sPfrefData = new ArrayList<String>(data);
					// save it
					sPrefHelper.saveArray(certType, sPfrefData);
					// notify the adapter
					adapter.notifyDataSetChanged();
				}
				spCertificates.setSelection(index);
			}
		});

		openFileDialog.show();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
		case EditorInfo.IME_ACTION_GO:
			// The GO action repeats the openCert checks; openCert dismisses only on success, so its
			// error text stays in view.
			if (spCertificates.getSelectedItem() != null && !etPassword.getText().toString().equals("")) {
				openCert();
			} else
				tvError.setText("Пожалуйста, выберите сертификат и введите пароль");
			break;

		case EditorInfo.IME_ACTION_DONE:
			break;
		}
		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs after openCert.
		return false;

	}
}
