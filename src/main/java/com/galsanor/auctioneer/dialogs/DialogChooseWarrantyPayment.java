package com.galsanor.auctioneer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.tools.WarrantyPayment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Dialog used to choose from a pre-defined checklistview of WarrantyPayment objects
 * 
 */
public class DialogChooseWarrantyPayment extends Dialog {

	/**
	 * Receives the adapter's selected list and the full list, which includes items added or
	 * removed while the dialog was open.
	 */
	public interface OnWarrantyPaymentChosenListener {
		/**
		 * 
		 * @param selectedItems
		 *            - the selected items
		 * @param allItems
		 *            - the total list view to be saved
		 */
		public void onWarrantyChosen(ArrayList<WarrantyPayment> selectedItems, ArrayList<WarrantyPayment> allItems);
	}

	/**
	 * Displays a list of selectable warranty payments
	 * 
	 * @param context
	 * @param allItems
	 *            a list of all the list items, regardless if its selected or not.
	 * @param selectedItems
	 *            a list of the selected items. Shown as checked when this dialog pops up
	 * @param onWarrantyPaymentChosenListener
	 */
	public DialogChooseWarrantyPayment(Context context, final ArrayList<WarrantyPayment> allItems,
			final ArrayList<WarrantyPayment> selectedItems, final OnWarrantyPaymentChosenListener onWarrantyPaymentChosenListener) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_choose_warranty);
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);

		// The caller's lists are held by reference, so additions and removals here change the
		// caller's allItems list directly.
		_allItemsArray = allItems;
		_selectedItems = selectedItems;
		lvGuarantees = (ListView) findViewById(R.id.lvGuarantees);
		_btnOk = (Button) findViewById(R.id.btnOk);
		_btnCancel = (Button) findViewById(R.id.btnCancel);
		_btnAdd = (Button) findViewById(R.id.btnAdd);
		tvTotalAmount = (TextView) findViewById(R.id.tvTotalAmount);

		// this dialog instance
		mDialogChooseWarrantyPayment = this;

		// Adapter used
		DialogChooseAdapter mDialogChooseAdapter = new DialogChooseAdapter(_allItemsArray, _selectedItems);

		// calculate and display total amount
		displayTotalAmount(tvTotalAmount, _selectedItems);

		lvGuarantees.setAdapter(mDialogChooseAdapter);

		// set the on cancel button
		_btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// set the add button
		_btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogAddWarrantyPayment mDialogAddWarrantyPayment = new DialogAddWarrantyPayment(getContext(),
						mDialogChooseWarrantyPayment);
				mDialogAddWarrantyPayment.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				mDialogAddWarrantyPayment.show();
			}
		});

		// ok button
		_btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				DialogChooseAdapter mDialogChooseAdapter = (DialogChooseAdapter) lvGuarantees.getAdapter();

				ArrayList<WarrantyPayment> selectedItems = mDialogChooseAdapter.getSelectedItems();
				// The listener gets the adapter's own selection list, not a copy.
				onWarrantyPaymentChosenListener.onWarrantyChosen(selectedItems, _allItemsArray);

				dismiss();
			}
		});
	}

	ListView lvGuarantees;
	Button _btnOk, _btnCancel, _btnAdd;
	ArrayList<WarrantyPayment> _allItemsArray, _selectedItems;
	ArrayList<String> _statuses;
	ArrayList<Integer> _checkedIds;
	Context mContext;
	DialogChooseWarrantyPayment mDialogChooseWarrantyPayment;

	// Displays the total payment amount of the selected warranties
	TextView tvTotalAmount;

	/**
	 * Displays the total amount of the selected warranty payments
	 * 
	 * @param view
	 *            used to display the total amount
	 * @param selectedWp
	 *            the selected warrantypayment values. Also used in Adapter
	 */
	private void displayTotalAmount(TextView view, ArrayList<WarrantyPayment> selectedWp) {
		// Sums the payment amounts with BigDecimal and shows two decimals; for amounts 10.5 and
		// 2.25 the text is 12.75, and an empty list shows 0.00.
		BigDecimal totalAmount = new BigDecimal(0);
		NumberFormat formatter = new DecimalFormat("#0.00");

		for (WarrantyPayment wp : selectedWp) {
			totalAmount = totalAmount.add(wp.getflPaymentAmount());
		}
		view.setText(formatter.format(totalAmount) + "");
	}

	/**
	 * Called from the DialogAddWarrantyPayment. Adds a new WarrantyPayment entry. Displays it, and selects it.
	 * 
	 * @param mWarrantyPayment
	 */
	public void onAddWarrantyPaymentAdded(WarrantyPayment mWarrantyPayment) {

		DialogChooseAdapter mDialogChooseAdapter = (DialogChooseAdapter) lvGuarantees.getAdapter();
		// we have to add it to the arrays that stores the info
		_allItemsArray.add(mWarrantyPayment);

		// get selected items (the nice arraylist)
		_selectedItems = mDialogChooseAdapter.getSelectedItems();

		// select this new item
		_selectedItems.add(mWarrantyPayment);

		// notify listview and display total amount
		mDialogChooseAdapter.notifyDataSetChanged();
		displayTotalAmount(tvTotalAmount, _selectedItems);
	}

	/**
	 * Adapter used to fill the listviews, and keep track of the checkboxes from the list items
	 * 
	 */
	class DialogChooseAdapter extends BaseAdapter {
		/**
		 * allItems is shared, not copied, so removing a row also removes it from the dialog's and
		 * caller's list.
		 */
		public DialogChooseAdapter(ArrayList<WarrantyPayment> allItems, ArrayList<WarrantyPayment> selectedItems) {
			allItemsArray = allItems;
			selectedItemsArray.addAll(selectedItems);
		}

		public ArrayList<WarrantyPayment> getSelectedItems() {
			return selectedItemsArray;
		}

		// used to keep track of which items are active
		ArrayList<WarrantyPayment> allItemsArray, selectedItemsArray = new ArrayList<WarrantyPayment>();

		@Override
		public int getCount() {
			return allItemsArray.size();
		}

		@Override
		public Object getItem(int position) {
			return allItemsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A new row view is inflated on every call; convertView is not reused, so each row
			// always gets fresh listeners.
			View itemView = getLayoutInflater().inflate(R.layout.listview_with_checkbox_detailed, parent, false);

			// Set on remove button listener, from this scope, so we can locate and check if the specific item is set as selected, and then remove it
			// from the selected arraylist.
			Button btnRemove = (Button) itemView.findViewById(R.id.btnRemove);
			btnRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// position was captured when the row was built; it matches the list because
					// notifyDataSetChanged rebuilds every row after each removal.
					WarrantyPayment removedItem = allItemsArray.remove(position);

					// remove it from the selected items as well
					try {
						// Removing an item that is not selected just returns false, so the
						// selection stays unchanged.
						selectedItemsArray.remove(removedItem);
					} catch (Exception e) {
						// do nothing
					}
					// recalculate and display amount (without object that will soon not be there)
					displayTotalAmount(tvTotalAmount, selectedItemsArray);

					// notify adapter that stuff has changed
					notifyDataSetChanged();
				}
			});

			// set on entire view listener
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The tag is the WarrantyPayment bound to this row below, and the checkbox
					// still shows the state from the last render.
					WarrantyPayment selectedItem = (WarrantyPayment) view.getTag();
					CheckBox cb = (CheckBox) view.findViewById(R.id.checkbox);
					boolean isChecked = cb.isChecked();

					// remove it no matter what

					selectedItemsArray.remove(selectedItem);
					// depending of which state it was in before, remove or add again
					if (isChecked)
						selectedItemsArray.remove(selectedItem);
					else
						selectedItemsArray.add(selectedItem);
					displayTotalAmount(tvTotalAmount, selectedItemsArray);

					// notify adapter that stuff has changed
					notifyDataSetChanged();
				}
			});

			TextView tvAmount = (TextView) itemView.findViewById(R.id.tvAmount);
			TextView tvDocumentId = (TextView) itemView.findViewById(R.id.tvDocumentId);
			TextView tvDate = (TextView) itemView.findViewById(R.id.tvDate);
			TextView tvPaymentPurpose = (TextView) itemView.findViewById(R.id.tvPaymentPurpose);
			CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);

			// get the current item
			WarrantyPayment curItem = allItemsArray.get(position);

			// fill the view with data
			tvAmount.setText(curItem.getflPaymentAmount() + "");
			tvDocumentId.setText(curItem.getflPaymentNum());
			tvDate.setText(" (" + curItem.getflPaymentDateStr() + ")");
			tvPaymentPurpose.setText(curItem.getflPurpose());

			// set the warrantypayment object as a tag on this itemview
			itemView.setTag(curItem);

			// The checkbox is disabled so that clicks go to the whole row, whose listener toggles
			// the selection.
			checkBox.setEnabled(false);

			// look if this current object has been checked or not
			if (selectedItemsArray.contains(curItem))
				// if it contains it, check it
				checkBox.setChecked(true);
			else
				// if it does not contain it, dont check it
				checkBox.setChecked(false);

			return itemView;
		}
	}
}
