/*
 * Builds the auction-list search dialog from the reference lists parsed out of Data.REFERENCES and
 * turns the user's entries into an AuctionListFilterQueryArgs handed to the caller's listener.
 * Text fields are read only on apply. Dates and the three multiple-choice lists are kept in fields
 * as the user picks them, through chooseDate and chooseSeveralOn, and are shown as label text.
 * Reset returns every field and widget to its not-set state. Apply copies that state into a new
 * filter and closes the dialog.
 */
package com.galsanor.auctioneer.dialogs;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.AuctionListFilterQueryArgs;
import com.galsanor.auctioneer.classes.RefItem;
import com.galsanor.auctioneer.classes.ReferencesStore;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.HttpRequestsHelpers;
import com.galsanor.auctioneer.tools.MyTools;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Search of the auction list: each field of AuctionListFilterQueryArgs can be set here, with the
 * choices taken from the references loaded at start-up (Data.REFERENCES).
 */
public class DialogFilter extends Dialog {

	/**
	 * Called once per apply, with a new filter object each time, just before the dialog closes.
	 */
	public interface OnFilterAppliedListener {
		void onFilterApplied(AuctionListFilterQueryArgs filter);
	}

	EditText etName, etSellerName, etStartPriceFrom, etStartPriceTo, etGuaranteePriceFrom, etGuaranteePriceTo;
	TextView tvDateFrom, tvDateTo, tvObjType, tvAuctionType, tvAuctionStatus;
	Spinner spObjAdrObl, spSellerAdrObl, spOrderBy;
	/**
	 * Null until a date is picked, and null again after reset; null goes into the filter as not
	 * set.
	 */
	Calendar dateFrom, dateTo;
	/**
	 * Hold the values, not the texts, of the chosen reference items; an empty list means all,
	 * which the labels show as "Все".
	 */
	ArrayList<String> objType = new ArrayList<String>(), auctionType = new ArrayList<String>(),
			auctionStatus = new ArrayList<String>();

	/**
	 * Throws when the references are missing or lack one of the lists the filter offers.
	 */
	public DialogFilter(Context context, final OnFilterAppliedListener listener) throws Exception {
		super(context);
		// The references are parsed here, so missing or malformed Data.REFERENCES makes the
		// constructor throw before any view is built.
		ReferencesStore references = HttpRequestsHelpers.parseReferenceStoreJSON(Data.REFERENCES);
		final RefItem[] objTypes = references.getReference("ObjectType").getRefItems();
		final RefItem[] auctionTypes = references.getReference("AuctionType").getRefItems();
		final RefItem[] statuses = references.getReference("AuctionStatus").getRefItems();
		RefItem[] regions = references.getReference("Region").getRefItems();
		RefItem[] orders = references.getReference("OrderBy").getRefItems();

		// Must come before setContentView, since Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_filter);
		// Stretches the dialog to the screen's width; getAttributes returns
		// WindowManager.LayoutParams, so the cast back holds.
		ViewGroup.LayoutParams params = getWindow().getAttributes();
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes((WindowManager.LayoutParams) params);

		etName = (EditText) findViewById(R.id.etName);
		etSellerName = (EditText) findViewById(R.id.etSellerName);
		etStartPriceFrom = (EditText) findViewById(R.id.etStartPriceFrom);
		etStartPriceTo = (EditText) findViewById(R.id.etStartPriceTo);
		etGuaranteePriceFrom = (EditText) findViewById(R.id.etGuaranteePriceFrom);
		etGuaranteePriceTo = (EditText) findViewById(R.id.etGuaranteePriceTo);
		tvDateFrom = (TextView) findViewById(R.id.tvDateFrom);
		tvDateTo = (TextView) findViewById(R.id.tvDateTo);
		tvObjType = (TextView) findViewById(R.id.tvObjType);
		tvAuctionType = (TextView) findViewById(R.id.tvAuctionType);
		tvAuctionStatus = (TextView) findViewById(R.id.tvAuctionStatus);
		spObjAdrObl = (Spinner) findViewById(R.id.spObjAdrObl);
		spSellerAdrObl = (Spinner) findViewById(R.id.spSellerAdrObl);
		spOrderBy = (Spinner) findViewById(R.id.spOrderBy);

		// Regions start with "all", whose empty value the query sends as ALL.
		ArrayList<RefItem> regionsWithAll = new ArrayList<RefItem>();
		regionsWithAll.add(new RefItem("", "Все"));
		for (RefItem region : regions)
			regionsWithAll.add(region);
		spObjAdrObl.setAdapter(new ArrayAdapter<RefItem>(context, android.R.layout.simple_spinner_item, regionsWithAll));
		// Both region spinners are built on the same list, so each has the "all" item at position
		// 0.
		spSellerAdrObl.setAdapter(new ArrayAdapter<RefItem>(context, android.R.layout.simple_spinner_item, regionsWithAll));
		// Order-by gets no added item, so its position 0 is the first order the references list.
		spOrderBy.setAdapter(new ArrayAdapter<RefItem>(context, android.R.layout.simple_spinner_item, orders));

		// Each call binds one label to its own list field, which the handler later clears and
		// refills in place.
		chooseSeveralOn(tvObjType, objTypes, objType);
		chooseSeveralOn(tvAuctionType, auctionTypes, auctionType);
		chooseSeveralOn(tvAuctionStatus, statuses, auctionStatus);

		// Each label opens the date picker on tap; the flag tells chooseDate which field receives
		// the date.
		tvDateFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDate(tvDateFrom, true);
			}
		});
		tvDateTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDate(tvDateTo, false);
			}
		});

		// Reset does not call the listener, so a filter applied earlier stays in force until the
		// next apply.
		findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (EditText et : new EditText[] { etName, etSellerName, etStartPriceFrom, etStartPriceTo,
						etGuaranteePriceFrom, etGuaranteePriceTo })
					et.setText("");
				dateFrom = null;
				dateTo = null;
				tvDateFrom.setText("не задана");
				tvDateTo.setText("не задана");
				objType.clear();
				auctionType.clear();
				auctionStatus.clear();
				tvObjType.setText("Все");
				tvAuctionType.setText("Все");
				tvAuctionStatus.setText("Все");
				// Position 0 is the "all" region in both region spinners and the first order in
				// the sort spinner.
				spObjAdrObl.setSelection(0);
				spSellerAdrObl.setSelection(0);
				spOrderBy.setSelection(0);
			}
		});

		findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AuctionListFilterQueryArgs filter = new AuctionListFilterQueryArgs();
				filter.setName(etName.getText().toString());
				filter.setSellerName(etSellerName.getText().toString());
				// An empty price field becomes 0; see toInt.
				filter.setStartPriceFrom(toInt(etStartPriceFrom));
				filter.setStartPriceTo(toInt(etStartPriceTo));
				filter.setGuaranteePriceFrom(toInt(etGuaranteePriceFrom));
				filter.setGuaranteePriceTo(toInt(etGuaranteePriceTo));
				filter.setDateFrom(dateFrom);
				filter.setDateTo(dateTo);
				// Copied, so later choices in this dialog do not change a filter already handed
				// out.
				filter.setObjType(new ArrayList<String>(objType));
				filter.setAuctionType(new ArrayList<String>(auctionType));
				filter.setAuctionStatus(new ArrayList<String>(auctionStatus));
				// The adapters hold RefItems, so the selected item is a RefItem; the "all" region
				// yields its empty value.
				filter.setObjAdrObl(((RefItem) spObjAdrObl.getSelectedItem()).get_value());
				filter.setSellerAdrObl(((RefItem) spSellerAdrObl.getSelectedItem()).get_value());
				filter.setOrderBy(((RefItem) spOrderBy.getSelectedItem()).get_value());
				// The listener runs before dismiss, while the dialog is still showing.
				listener.onFilterApplied(filter);
				dismiss();
			}
		});
	}

	/**
	 * An empty field is 0, which the list query treats as not set.
	 */
	private static int toInt(EditText et) {
		// Example: "  150 " is trimmed to "150" and gives 150, and "   " trims to empty and gives
		// 0.
		String text = et.getText().toString().trim();
		return MyTools.isNullOrEmpty(text) ? 0 : Integer.parseInt(text);
	}

	/**
	 * Tapping the text opens a multiple choice of the items; the chosen values replace those in
	 * the list and their texts are shown, or "Все" when none is chosen.
	 */
	private void chooseSeveralOn(final TextView tv, final RefItem[] items, final ArrayList<String> chosen) {
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The ticks are rebuilt from the saved values on every tap, so ticks from a choice
				// closed without "Выбрать" are not kept.
				final boolean[] checked = new boolean[items.length];
				String[] texts = new String[items.length];
				for (int i = 0; i < items.length; i++) {
					texts[i] = items[i].get_text();
					// Matching is by value, so an item is ticked only if its value was saved by an
					// earlier "Выбрать".
					checked[i] = chosen.contains(items[i].get_value());
				}
				new AlertDialog.Builder(getContext())
						.setMultiChoiceItems(texts, checked, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
						.setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only this button writes back; closing the choice any other way
								// leaves the list and the label as they were.
								chosen.clear();
								String text = "";
								for (int i = 0; i < items.length; i++) {
									if (checked[i]) {
										chosen.add(items[i].get_value());
										// Example: ticking A and C of A, B, C saves the two values
										// and shows "A, C".
										text += (text.isEmpty() ? "" : ", ") + items[i].get_text();
									}
								}
								tv.setText(chosen.isEmpty() ? "Все" : text);
							}
						})
						.show();
			}
		});
	}

	/**
	 * Stores the picked date in dateFrom or dateTo, as isFrom says, and shows it on the given
	 * label.
	 */
	private void chooseDate(final TextView tv, final boolean isFrom) {
		// The picker always opens at today's date, not at the date picked before.
		Calendar now = Calendar.getInstance();
		new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				Calendar date = Calendar.getInstance();
				// Month is zero-based in both the picker and Calendar, so it passes through
				// unchanged; the time of day stays the current one from getInstance.
				date.set(year, month, day);
				if (isFrom)
					dateFrom = date;
				else
					dateTo = date;
				// Example: picking the 5th of March 2016 shows "05.03.2016".
				tv.setText(MyTools.calendarToString(date));
			}
		}, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();
	}
}
