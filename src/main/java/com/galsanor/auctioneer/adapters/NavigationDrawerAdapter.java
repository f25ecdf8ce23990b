/*
 * Builds drawer menu rows from MenuItems: each row shows a title resolved from a string resource
 * id and an icon, and carries its MenuItems as the view tag.
 */
package com.galsanor.auctioneer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.MenuItems;

import java.util.ArrayList;

public class NavigationDrawerAdapter extends BaseAdapter {
	ArrayList<MenuItems> menuItems;
	Context mContext;
	LayoutInflater lInflater;

	public NavigationDrawerAdapter(Context context, ArrayList<MenuItems> menuItems) {
		mContext = context;
		// The inflater is fetched once here rather than on every getView.
		lInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.menuItems=menuItems;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public MenuItems getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// используем созданные, но не используемые view
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.menu_listview_item, parent, false);
		}

		TextView tvMenuTitle = (TextView) view.findViewById(R.id.tvMenuItem);
		ImageView ivIcon = (ImageView)view.findViewById(R.id.ivIcon);

		// getMenutitleId returns a string resource id, which is turned into text through the
		// context.
		tvMenuTitle.setText(mContext.getString(menuItems.get(position).getMenutitleId()));

		ivIcon.setImageResource(menuItems.get(position).getMenuImageResourceId());

		// The tag lets click handling read the menu item straight from the row view.
		view.setTag(menuItems.get(position));

		return view;
	}
}
