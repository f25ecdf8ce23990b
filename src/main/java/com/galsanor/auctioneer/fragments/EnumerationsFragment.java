/*
 * Lists payment enumerations from the server in pages of ten. updateList resets the lists and runs
 * a task that first fetches every enumeration id, then fetches details for the first ten by
 * joining those ids with underscores. Its onPostExecute installs a fresh EnumerationListAdapter or
 * an info row. Scrolling to the bottom starts LoadMoreDataTask, which fetches the next ten ids
 * after those already loaded and appends them to the shown list, while the isLoadingMore flag
 * keeps loads from overlapping. Tapping a row opens ActivityEnumeration, and a returned isEdited
 * flag triggers a full reload, as does pull-to-refresh.
 */
package com.galsanor.auctioneer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityEnumeration;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.adapters.EnumerationListAdapter;
import com.galsanor.auctioneer.tools.AsyncTaskResult;
import com.galsanor.auctioneer.tools.AuctionApplication;
import com.galsanor.auctioneer.tools.Data;
import com.galsanor.auctioneer.tools.EnumerationData;
import com.galsanor.auctioneer.tools.ExceptionReader;
import com.galsanor.auctioneer.tools.UnauthorizedException;

import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.apache.http.conn.HttpHostConnectException;

public class EnumerationsFragment extends Fragment {
	ListView listView;
	SwipeRefreshLayout mSwipeRefreshLayout;
	ArrayList<EnumerationData> mEnumerationDataLimited;
	ArrayList<Integer> mEnumerationId;
	EnumerationListAdapter adapter;
	View loadingFooter;
	Boolean isLoadingMore;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be ActivityMain; any other activity fails this cast.
		ActionBar actionbar = ((ActivityMain) getActivity())
				.getSupportActionBar();
		actionbar.setTitle(getString(R.string.title_payments_enumerations));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.list_fragment,
				container, false);

		listView = (ListView) rootView.findViewById(R.id.lvList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The info rows shown for an empty list or an error are plain strings.
				if (!(listView.getItemAtPosition(position) instanceof EnumerationData))
					return;
				Intent intent = new Intent(getActivity(),
						ActivityEnumeration.class);
				EnumerationData pickedEnumeration = (EnumerationData) listView
						.getItemAtPosition(position);
				// The picked item is serialized with Gson and passed as the chosenItem extra;
				// onActivityResult does not check the request code 0 used here.
				intent.putExtra("chosenItem",
						new Gson().toJson(pickedEnumeration));
				startActivityForResult(intent, 0);
				getActivity().overridePendingTransition(R.anim.slide_to_left,
						R.anim.slide_to_right);
			}
		});

		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.activity_main_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.actionbar_blue,
				R.color.green);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				updateList();
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible: for example, first visible 4 plus 7 visible
				// equals 11 total. Empty lists and loads already running are skipped. The id list
				// passed is the one from the latest full load.
				if (((firstVisibleItem + visibleItemCount) == totalItemCount)
						&& totalItemCount != 0 && !isLoadingMore)
					new LoadMoreDataTask().execute(mEnumerationId);
			}
		});
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingFooter = layoutInflater.inflate(R.layout.loading_footer, null,
				false);
		// The footer is added once, before updateList sets any adapter, and stays hidden except
		// while LoadMoreDataTask runs.
		listView.addFooterView(loadingFooter);
		loadingFooter.setVisibility(View.GONE);

		updateList();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when ActivityEnumeration returns isEdited set to true. Back navigation
		// without result data leaves the list unchanged.
		if (data != null && data.getBooleanExtra("isEdited", false)) {
			updateList();
		}
	}

	/**
	 * Обновление списка перечислений
	 */
	public void updateList() {
		// Both lists start empty on every reload, so LoadMoreDataTask counts loaded rows from zero
		// until the new data arrives.
		mEnumerationDataLimited = new ArrayList<EnumerationData>();
		mEnumerationId = new ArrayList<Integer>();
		if (listView != null) {
			// асинхронный опрос сервера
			class LoadDataAsync extends
					AsyncTask<Void, Void, AsyncTaskResult<EnumerationDataWithIds>> {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// The spinner is switched on through post, and isLoadingMore is raised so no
					// scroll-triggered load starts during the full reload.
					mSwipeRefreshLayout.post(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(true);
						}
					});
					isLoadingMore = true;
				}

				@Override
				protected AsyncTaskResult<EnumerationDataWithIds> doInBackground(
						Void... params) {
					AsyncTaskResult<EnumerationDataWithIds> result = new AsyncTaskResult<EnumerationDataWithIds>();
					ArrayList<EnumerationData> mEnumerationData = new ArrayList<EnumerationData>();
					// This local id list shadows the field; results reach the fields only in
					// onPostExecute on the UI thread, through EnumerationDataWithIds.
					ArrayList<Integer> mEnumerationId = new ArrayList<Integer>();

					try {
						// по GET_ENUMERATION_IDS приходит массив Id
						// перечислений
						String response = AuctionApplication
								.httpGet(Data.GET_ENUMERATION_IDS);
						Gson gson = new Gson();

						// Парсинг массива Id перечислений в mEnumerationId
						mEnumerationId = gson.fromJson(response,
								new TypeToken<ArrayList<Integer>>() {
								}.getType());

						String idsString = "";
						// количество первых id заявок, которые грузим сразу
						int count = Math.min(mEnumerationId.size(), 10);

						// Ids are joined with underscores, none before the first: ids 5, 8, 3 give
						// 5_8_3. With more than ten ids, only the first ten go in.
						for (int i = 0; i < count; i++) {
							if (i > 0) {
								idsString = idsString + "_";
							}
							idsString = idsString + mEnumerationId.get(i);
						}

						// With no ids the second request is skipped and the data list stays empty,
						// which leads to the zero-found info row.
						if (!idsString.equals("")) {
							// GET запросом передаем список id, который
							// предварительно получили,
							// а возвращается JSON строка данных по всем
							// указанным перечислениям
							String responseString = AuctionApplication
									.httpGet(Data.GET_ENUMERATION_BY_IDS
											+ idsString);

							// обработка ответа
							mEnumerationData = gson.fromJson(
									responseString,
									new TypeToken<ArrayList<EnumerationData>>() {
									}.getType());
						}
						result.value = new EnumerationDataWithIds();
						result.value.setEnumerationData(mEnumerationData);
						result.value.setEnumerationId(mEnumerationId);
					} catch (Exception e) {
						// если ошибка передаем ссобщение
						result.exception = e;
					}

					return result;
				}

				protected void onPostExecute(
						AsyncTaskResult<EnumerationDataWithIds> result) {
					super.onPostExecute(result);
					try {
						isLoadingMore = false;
						mSwipeRefreshLayout.setRefreshing(false);
						ExceptionReader mExceptionReader;
						if (result.exception == null) {
							mEnumerationDataLimited = result.value
									.getEnumerationData();
							mEnumerationId = result.value.getEnumerationId();

							// A new adapter is built on each successful reload from
							// mEnumerationDataLimited, the same list LoadMoreDataTask later
							// appends to before calling adapter.notifyDataSetChanged().
							if (mEnumerationDataLimited.size() > 0) {
								adapter = new EnumerationListAdapter(
										listView.getContext(),
										mEnumerationDataLimited);
								listView.setAdapter(adapter);
							} else {
								listView.setAdapter(new ArrayAdapter<String>(
										getActivity().getBaseContext(),
										R.layout.single_info_list_row,
										new String[] { "Перечислений найдено: 0 ..." }));
							}
							Context cntx = getActivity();
							if (cntx != null) {
								// The count shown is the size of the full id list, not the rows
								// loaded: 25 ids report 25 while ten rows appear.
								Toast.makeText(
										getActivity(),
										"Найдено перечислений: "
												+ mEnumerationId.size(),
										Toast.LENGTH_LONG).show();
							}
						} else {
							// Exact class match sends only UnauthorizedException to the
							// unauthorized screen; every other error becomes a single row with the
							// message from ExceptionReader.
							if (result.exception.getClass() == UnauthorizedException.class) {
								AuctionApplication.goToMainUnauthorized(
										result.exception, getActivity());
							} else {
								mExceptionReader = new ExceptionReader();

								ArrayList<String> errorMessage = new ArrayList<String>();
								errorMessage
										.add(mExceptionReader
												.getEceptionMessage(
														result.exception, null));

								listView.setAdapter(new ArrayAdapter<String>(
										getActivity().getBaseContext(),
										R.layout.single_info_list_row,
										errorMessage));
							}
						}

					} catch (NullPointerException nullE) {
						nullE.printStackTrace();
					}
				}
			}

			LoadDataAsync mLoadDataAsync = new LoadDataAsync();
			mLoadDataAsync.execute();
		}
	}

	private class LoadMoreDataTask
			extends
			AsyncTask<ArrayList<Integer>, Void, AsyncTaskResult<ArrayList<EnumerationData>>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoadingMore = true;
			loadingFooter.setVisibility(View.VISIBLE);
		}

		@Override
		protected AsyncTaskResult<ArrayList<EnumerationData>> doInBackground(
				ArrayList<Integer>... params) {
			AsyncTaskResult<ArrayList<EnumerationData>> result = new AsyncTaskResult<ArrayList<EnumerationData>>();
			result.value = new ArrayList<EnumerationData>();
			ArrayList<Integer> ids = params[0];
			try {
				// The next batch covers the ten ids after those already shown, capped at the id
				// count. With 10 loaded and 25 ids, counter is 20 and ids at indexes 10 to 19 are
				// joined, with an underscore before every index above the first.
				int counter = Math.min(ids.size(),
						mEnumerationDataLimited.size() + 10);
				String enumerationIds = "";
				for (int i = mEnumerationDataLimited.size(); i < counter; i++) {
					if (i > mEnumerationDataLimited.size()) {
						enumerationIds = enumerationIds + "_";
					}
					enumerationIds = enumerationIds + ids.get(i);
				}
				String responseString = "";
				// No remaining ids means no request and an empty result.
				if (!enumerationIds.equals("")) {
					responseString = AuctionApplication.httpGet(Data.GET_ENUMERATION_BY_IDS + enumerationIds);
				}

				// обработка ответа
				if (!responseString.equals("")) {
					Gson gson = new Gson();
					result.value = gson.fromJson(responseString,
							new TypeToken<ArrayList<EnumerationData>>() {
							}.getType());
				}
			} catch (Exception e) {
				result.exception = e;
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(
				AsyncTaskResult<ArrayList<EnumerationData>> result) {
			super.onPostExecute(result);
			try {
				if (result.exception == null) {
					// Добавляем к зявкам на странице еще 10 заявок
					if (result.value.size() > 0) {
						isLoadingMore = false;
					}
					for (int i = 0; i < result.value.size(); i++) {
						mEnumerationDataLimited.add(result.value.get(i));
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					// Only these two exact classes get the could-not-connect message; subclasses
					// and every other error get the general loading error.
					if (result.exception.getClass() == HttpHostConnectException.class
							|| result.exception.getClass() == SSLException.class) {
						Toast.makeText(getActivity(),
								getString(R.string.could_not_connect_to_server),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								getActivity(),
								getString(R.string.error_occured_while_loading),
								Toast.LENGTH_SHORT).show();
					}
					result.exception.printStackTrace();
				}
				loadingFooter.setVisibility(View.GONE);

			} catch (NullPointerException | IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carries both the full id list and the first batch of details from the background step of
	 * LoadDataAsync to its onPostExecute.
	 */
	class EnumerationDataWithIds {
		ArrayList<EnumerationData> EnumerationData;
		ArrayList<Integer> EnumerationId;

		public ArrayList<EnumerationData> getEnumerationData() {
			return EnumerationData;
		}

		public void setEnumerationData(
				ArrayList<EnumerationData> enumerationData) {
			EnumerationData = enumerationData;
		}

		public ArrayList<Integer> getEnumerationId() {
			return EnumerationId;
		}

		public void setEnumerationId(ArrayList<Integer> enumerationId) {
			EnumerationId = enumerationId;
		}
	}

}
