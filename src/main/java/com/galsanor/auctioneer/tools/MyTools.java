package com.galsanor.auctioneer.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Small helpers shared by the screens.
 */
public class MyTools {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Gives the date in the form the auction list query takes, e.g. "05.03.2016".
	 */
	public static String calendarToString(Calendar calendar) {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe. It uses the
		// default zone.
		return new SimpleDateFormat("dd.MM.yyyy").format(calendar.getTime());
	}

	/**
	 * Makes a list that sits inside another scrolling layout as tall as all its rows, so none of
	 * them is hidden behind its own scrolling.
	 */
	public static void setListViewHeightBasedOnItems(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;
		int totalHeight = 0;
		// Rows are measured without a width limit, so text that would wrap counts as one line.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, widthSpec);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers, e.g. 3 rows of 50 px with 2 px dividers give 154. An empty
		// adapter gives 0.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}
}
