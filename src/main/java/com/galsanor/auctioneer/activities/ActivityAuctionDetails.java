package com.galsanor.auctioneer.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.classes.ApplicationFullData;
import com.galsanor.auctioneer.classes.AuctionListItemInfo;
import com.galsanor.auctioneer.classes.FavouritesIds;
import com.galsanor.auctioneer.dialogs.DialogApplication;
import com.galsanor.auctioneer.dialogs.DialogChooseFileToDownload;
import com.galsanor.auctioneer.dialogs.DialogShareWith;
import com.galsanor.auctioneer.fragments.FavouritesFragment;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Auction_document;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.ExceptionReader;
import com.galsanor.auctioneer.tools.MyTools;
import com.galsanor.auctioneer.tools.ServerDefinedException;
import com.galsanor.auctioneer.tools.UnauthorizedException;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * One auction, passed as JSON in "chosenItem": its fields and photos, its documents, sharing, the
 * favourite mark and the user's application. Returns "isEdited" when the favourites or the
 * user's application changed, so the lists can reload.
 */
public class ActivityAuctionDetails extends BaseSlidingActivity {
	public AuctionListItemInfo auctionItemInfo;
	Boolean isEdited = false;
	Gson gson = new Gson();
	Button btnApply, btnFavourite;
	ProgressDialog pdLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auction_details);
		auctionItemInfo = gson.fromJson(getIntent().getStringExtra("chosenItem"), AuctionListItemInfo.class);
		setActionbarTittle("Торги №" + auctionItemInfo.get_auctionId());
		pdLoading = new ProgressDialog(this);
		pdLoading.setCancelable(false);
		pdLoading.setMessage("Пожалуйста, подождите");

		setText(R.id.tvAuctionId, auctionItemInfo.get_auctionId());
		setText(R.id.tvName, auctionItemInfo.get_nameRu());
		setText(R.id.tvAuctionType, auctionItemInfo.get_auctionTypeText());
		setText(R.id.tvStatus, auctionItemInfo.get_auctionStatusText());
		setText(R.id.tvObjectType, auctionItemInfo.get_objectTypeText());
		setText(R.id.tvStartDate, auctionItemInfo.get_startDateFormatted());
		setText(R.id.tvRegion, auctionItemInfo.get_objectAdrOblText());
		setText(R.id.tvStartCost, auctionItemInfo.get_startCostFormatted() + " ₸");
		setText(R.id.tvMinCost, auctionItemInfo.get_minCostFormatted() + " ₸");
		setText(R.id.tvGuarantee, auctionItemInfo.get_guaranteePaymentCostFormatted() + " ₸");
		setText(R.id.tvObjectInfo, auctionItemInfo.get_objectInfo());
		setText(R.id.tvSellerInfo, auctionItemInfo.get_sellerInfo());
		setText(R.id.tvBalansHolder, auctionItemInfo.get_balansHolderInfo());
		setText(R.id.tvRequisitions, auctionItemInfo.get_requisitions());
		setText(R.id.tvNote, auctionItemInfo.get_note());
		showPhotos();

		btnApply = (Button) findViewById(R.id.btnApply);
		btnFavourite = (Button) findViewById(R.id.btnFavourite);
		btnApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply();
			}
		});
		btnFavourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FavouritesIds fav = readFavourites();
				if (!fav.getIds().remove(auctionItemInfo.get_auctionId()))
					fav.getIds().add(auctionItemInfo.get_auctionId());
				favouritesPreferences().edit().putString(FavouritesFragment.SP_FAVOURITES, gson.toJson(fav)).apply();
				isEdited = true;
				updateButtons();
			}
		});
		findViewById(R.id.btnDocuments).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseDocument();
			}
		});
		findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});
		updateButtons();
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	private void showPhotos() {
		LinearLayout llPhotos = (LinearLayout) findViewById(R.id.llPhotos);
		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		ArrayList<Integer> imageIds = auctionItemInfo.get_imageIds();
		// Without photos the placeholder shows alone.
		boolean hasPhotos = imageIds != null && !imageIds.isEmpty();
		int width = (int) (240 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < (hasPhotos ? imageIds.size() : 1); i++) {
			ImageView ivPhoto = new ImageView(this);
			ivPhoto.setImageResource(R.drawable.nofoto);
			ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ivPhoto.setPadding(0, 0, 8, 0);
			llPhotos.addView(ivPhoto, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
			if (hasPhotos)
				imageLoader.displayImage(String.format(Data.GET_PHOTO_LINK, auctionItemInfo.get_objectId(), imageIds.get(i)),
						ivPhoto, AuctionApplication.options);
		}
	}

	private SharedPreferences favouritesPreferences() {
		return getSharedPreferences(FavouritesFragment.SP_FAVOURITES, MODE_PRIVATE);
	}

	private FavouritesIds readFavourites() {
		FavouritesIds fav = gson.fromJson(favouritesPreferences().getString(FavouritesFragment.SP_FAVOURITES, ""), FavouritesIds.class);
		return fav == null ? new FavouritesIds() : fav;
	}

	private void updateButtons() {
		btnApply.setText(MyTools.isNullOrEmpty(auctionItemInfo.get_applicationId()) ? "Подать заявку" : "Моя заявка");
		btnFavourite.setText(readFavourites().getIds().contains(auctionItemInfo.get_auctionId()) ? "Убрать из избранного" : "В избранное");
	}

	/**
	 * Signed-in users apply, or see the application they already made; others are offered the
	 * login screen.
	 */
	private void apply() {
		if (!AuctionApplication._authorized) {
			new AlertDialog.Builder(this)
					.setMessage("Подать заявку можно после входа в личный кабинет")
					.setPositiveButton("Войти", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(ActivityAuctionDetails.this, ActivityLogin.class));
						}
					})
					.setNegativeButton("Отмена", null)
					.show();
		} else if (MyTools.isNullOrEmpty(auctionItemInfo.get_applicationId())) {
			new DialogApplication(this, auctionItemInfo).show();
		} else {
			new OpenApplication().execute(auctionItemInfo.get_applicationId());
		}
	}

	class OpenApplication extends AsyncTask<String, Void, AsyncTaskResult<ApplicationFullData>> {
		@Override
		protected void onPreExecute() {
			pdLoading.show();
		}

		@Override
		protected AsyncTaskResult<ApplicationFullData> doInBackground(String... params) {
			AsyncTaskResult<ApplicationFullData> result = new AsyncTaskResult<ApplicationFullData>();
			try {
				result.value = ActivityViewApplication.loadApplication(params[0]);
			} catch (Exception e) {
				result.exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<ApplicationFullData> result) {
			pdLoading.dismiss();
			if (result.exception == null) {
				Intent intent = new Intent(ActivityAuctionDetails.this, ActivityViewApplication.class);
				intent.putExtra("chosenItem", gson.toJson(result.value));
				startActivityForResult(intent, 0);
			} else if (result.exception.getClass() == UnauthorizedException.class) {
				AuctionApplication.goToMainUnauthorized(result.exception, ActivityAuctionDetails.this);
			} else {
				Toast.makeText(ActivityAuctionDetails.this, new ExceptionReader().getEceptionMessage(result.exception, ""),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void chooseDocument() {
		final ArrayList<Auction_document> documents = auctionItemInfo.get_auction_documents();
		if (documents == null || documents.isEmpty()) {
			Toast.makeText(this, "У торгов нет документов", Toast.LENGTH_SHORT).show();
			return;
		}
		new DialogChooseFileToDownload(documents, this) {
			@Override
			public void onFileSelected(int docIndex) {
				new DownloadDocument().execute(documents.get(docIndex));
			}
		}.show();
	}

	/**
	 * Saves the document into Data.DOWNLOADS_FOLDER under its own name; a link without a host
	 * is taken from the e-auction server.
	 */
	class DownloadDocument extends AsyncTask<Auction_document, Void, AsyncTaskResult<String>> {
		@Override
		protected void onPreExecute() {
			pdLoading.show();
		}

		@Override
		protected AsyncTaskResult<String> doInBackground(Auction_document... params) {
			AsyncTaskResult<String> result = new AsyncTaskResult<String>();
			try {
				String link = params[0].get_document_link();
				HttpResponse response = AuctionApplication.getHttpClient()
						.execute(new HttpGet(link.startsWith("/") ? Data.GET_SHORT_MAIN_LINK + link : link));
				if (response.getStatusLine().getStatusCode() != 200) {
					response.getEntity().consumeContent();
					throw new ServerDefinedException("Не удалось скачать документ");
				}
				File file = new File(Data.DOWNLOADS_FOLDER, params[0].get_document_name());
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				response.getEntity().writeTo(out);
				out.close();
				result.value = file.getAbsolutePath();
			} catch (Exception e) {
				result.exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(AsyncTaskResult<String> result) {
			pdLoading.dismiss();
			Toast.makeText(ActivityAuctionDetails.this, result.exception == null ? "Документ сохранён: " + result.value
					: new ExceptionReader().getEceptionMessage(result.exception, ""), Toast.LENGTH_LONG).show();
		}
	}

	private void share() {
		final String text = auctionItemInfo.get_nameRu() + "\n" + Data.VIEW_AUCTION_GUEST + auctionItemInfo.get_auctionId();
		new DialogShareWith(this) {
			@Override
			public void onPostBtnClicked() {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(Intent.createChooser(intent, "Поделиться торгами"));
			}

			@Override
			public void onMessageBtnClicked() {
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				intent.putExtra("sms_body", text);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ActivityAuctionDetails.this, "Не найдено приложение для сообщений", Toast.LENGTH_SHORT).show();
				}
			}
		}.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A new or changed application of the user changes the lists too.
		if (data != null && data.getBooleanExtra("isEdited", false))
			isEdited = true;
		updateButtons();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("isEdited", isEdited);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.grow_activity, R.anim.slide_left_to_right);
	}
}
