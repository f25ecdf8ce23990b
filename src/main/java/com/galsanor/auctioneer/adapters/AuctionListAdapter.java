/*
 * Binds AuctionListItemInfo entries to rows of a layout that is set at construction and can be
 * switched later, and loads each lot's main photo over the network. getView reuses a row only when
 * its view id equals the current layout id and keeps the photo and type views in a tag holder. It
 * then starts the image load through the shared Universal Image Loader singleton and fills the
 * type badge and the text labels. setLabelDrawableLeft turns the auction type into an arrow icon
 * or a one-letter badge, and setLabelText writes a label found by id in the row.
 */
package com.galsanor.auctioneer.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

public class AuctionListAdapter extends ArrayAdapter<AuctionListItemInfo> {
	private final Context mContext;
	private final ArrayList<AuctionListItemInfo> values;
	int item_layout;

	/**
	 * Object type codes whose rows get the object info appended to the name, compared as strings.
	 */
	private final String OBJECT_TYPE_AO = "1";
	private final String OBJECT_TYPE_TOO = "2";
	private final String OBJECT_TYPE_PROPERTY_COMPLEX = "7";

	private final String AUCTION_TYPE_ENGLAND = "England";
	private final String AUCTION_TYPE_HOLLAND = "Holland";
	private final String AUCTION_TYPE_TENDER_COMMERCIAL = "TenderCommercial";
	private final String AUCTION_TYPE_COMPETITION = "Competition";
	private final String AUCTION_TYPE_BANCRUPT = "EnglandWithStartOffer";

	ImageLoader imageLoader;

	public AuctionListAdapter(Context context,
			ArrayList<AuctionListItemInfo> values, int item_layout) {
		super(context, R.layout.auction_list_row, values);
		this.mContext = context;
		this.values = values;
		this.item_layout = item_layout;

		// The shared loader singleton is initialised with a default configuration before any row
		// requests an image.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
	}

	/**
	 * Replaces the row layout and invalidates the data set so the list rebuilds its rows with the
	 * new layout.
	 */
	public void chamgeLayout(int item_layout) {
		this.item_layout = item_layout;
		this.notifyDataSetInvalidated();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;// to reference the child views for later actions

		// Если recycled View пустой, то проинициализируем его
		if (v == null || !(v.getId() == item_layout)) {
			// holder pattern
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(item_layout, parent, false);

			holder.ivAuctionType = (ImageView) v
					.findViewById(R.id.ivAuctionType);
			holder.tvAuctionType = (TextView) v
					.findViewById(R.id.tvAuctionType);
			holder.ivImage = (ImageView) v.findViewById(R.id.ivImage);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		AuctionListItemInfo auctionInfo = values.get(position);

		// The photo path switches from the small to the original variant by replacing "Small" with
		// "Original", then gets Data.GET_SHORT_MAIN_LINK as prefix.
		String imgUrl = Data.GET_SHORT_MAIN_LINK
				+ auctionInfo.get_urlToMainPhoto()
						.replace("Small", "Original");

		imageLoader.displayImage(imgUrl, holder.ivImage,
				AuctionApplication.options, new ImageLoadingListener() {

					// The nofoto drawable is shown while loading and again on failure, so a
					// recycled row does not keep the previous lot's photo; the catch only logs.
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						try {
							((ImageView) view)
									.setImageResource(R.drawable.nofoto);
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onLoadingFailed(String imageUri,
							View view, FailReason failReason) {
						try {
							((ImageView) view)
									.setImageResource(R.drawable.nofoto);
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onLoadingComplete(String imageUri,
							View view, Bitmap loadedImage) {

					}

					@Override
					public void onLoadingCancelled(String imageUri,
							View view) {

					}
				});

		setLabelDrawableLeft(holder.tvAuctionType, holder.ivAuctionType,
				auctionInfo.get_auctionType());

		// These labels are looked up by id on every bind rather than through the holder, and the
		// start cost gets the tenge sign appended.
		setLabelText(v, R.id.lbAuctionId, auctionInfo.get_auctionId() + "");
		setLabelText(v, R.id.lbl_auction_date, auctionInfo
				.get_startDateFormatted().toString());

		setLabelText(v, R.id.lbl_auction_reg, auctionInfo.get_objectAdrOblText());
		setLabelText(v, R.id.lbl_auction_start_cost,
				auctionInfo.get_startCostFormatted() + " ₸");

		// For the three object codes the label reads name, ", " and object info, e.g. "X" and "Y"
		// give "X, Y"; any other type shows the name alone. get_objectType must be non-null.
		if (auctionInfo.get_objectType().equals(OBJECT_TYPE_AO)
				|| auctionInfo.get_objectType().equals(OBJECT_TYPE_TOO)
				|| auctionInfo.get_objectType().equals(
						OBJECT_TYPE_PROPERTY_COMPLEX)) {
			setLabelText(v, R.id.lbAuctionName, auctionInfo.get_nameRu() + ", "
					+ auctionInfo.get_objectInfo());
		} else {
			setLabelText(v, R.id.lbAuctionName, auctionInfo.get_nameRu());
		}

		return v;
	}

	/**
	 * A known type makes one of the two views visible: arrows for England and Holland, a letter
	 * for Competition, TenderCommercial and EnglandWithStartOffer. Any other type changes neither
	 * view, so both keep what the layout or an earlier binding of a recycled row left.
	 */
	private void setLabelDrawableLeft(TextView tvAuctionType,
			ImageView ivAuctionType, String auction_type) {
		if (auction_type.equals(AUCTION_TYPE_ENGLAND)) {
			ivAuctionType.setImageResource(R.drawable.arrow_up_actionbar_green_80a);
			ivAuctionType.setVisibility(View.VISIBLE);
			tvAuctionType.setVisibility(View.GONE);
		} else if (auction_type.equals(AUCTION_TYPE_HOLLAND)) {
			ivAuctionType
					.setImageResource(R.drawable.arrow_btm_actionbar_red_80a);
			ivAuctionType.setVisibility(View.VISIBLE);
			tvAuctionType.setVisibility(View.GONE);
		} else if (auction_type.equals(AUCTION_TYPE_COMPETITION)) {
			tvAuctionType.setText("К");
			tvAuctionType.setVisibility(View.VISIBLE);
			ivAuctionType.setVisibility(View.GONE);
		} else if (auction_type.equals(AUCTION_TYPE_TENDER_COMMERCIAL)) {
			tvAuctionType.setText("Т");
			tvAuctionType.setVisibility(View.VISIBLE);
			ivAuctionType.setVisibility(View.GONE);
		} else if (auction_type.equals(AUCTION_TYPE_BANCRUPT)) {
			tvAuctionType.setText("Б");
			tvAuctionType.setVisibility(View.VISIBLE);
			ivAuctionType.setVisibility(View.GONE);
		}
	}

	/**
	 * maxWidth -1 means the text is not truncated.
	 */
	private void setLabelText(View parentRow, int lblId, String text) {
		setLabelText(parentRow, lblId, text, -1);
	}

	private void setLabelText(View parentRow, int lblId, String text,
			int maxWidth) {
		// Longer text keeps its first maxWidth characters plus "...", e.g. maxWidth 5 turns
		// "Auction" into "Aucti..."; shorter text is unchanged.
		if (maxWidth != -1) {
			if (text.length() > maxWidth) {
				text = text.substring(0, maxWidth) + "...";
			}
		}
		TextView tv = ((TextView) parentRow.findViewById(lblId));
		tv.setText(text);
	}

	private class ViewHolder {
		ImageView ivImage;
		TextView tvAuctionType;
		ImageView ivAuctionType;
	}

}
