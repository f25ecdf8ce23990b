/*
 * Shows auctions as rows with a live countdown and an action button whose label, state and row
 * colour follow the auction's status and the user's data. The constructor starts two loops that
 * run until the owning activity is destroyed. The first is a handler runnable that recomputes each
 * registered timer view from its model every second. The second is a background thread that
 * fetches the auction array every 2 s and, through the handler, merges it into the backing list by
 * AuctionId and redraws. getView binds a row, registers newly inflated timer views with the
 * per-second loop, and tags the action button with the model, an action type and a position;
 * onTouch animates both row buttons and can restart polling after it has stopped.
 */
package com.galsanor.auctioneer.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.activities.ActivityMain;
import com.galsanor.auctioneer.classes.AuctionItemModel;
import com.galsanor.auctioneer.tools.AuctionModelProviders;
import com.galsanor.auctioneer.tools.Data;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The adapter is its own touch listener, so both buttons of every row share the one onTouch below.
 */
public class AuctionRoomListAdapter extends ArrayAdapter<AuctionItemModel> implements
        View.OnTouchListener {

    private final Context context;
    private final ArrayList<AuctionItemModel> values;
    /**
     * Timer views of inflated rows; each view's plain tag holds the model its row was last bound
     * to, so a recycled view follows its new item.
     */
    private final ArrayList<TextView> _timeTextViews = new ArrayList<TextView>();
    /**
     * new Handler() binds to the looper of the constructing thread, so the adapter must be built
     * on a thread that has a looper, normally the main one; the timer, the list merges and the
     * error toasts all run there.
     */
    private final Handler _handler;
    final AuctionModelProviders _auctionModelProviders;

    /**
     * Values stored on the action button under ACTION_TYPE_TAG_ID; syncActionBtnWithTag resets to
     * None and sets Enter or ConfirmPrice only when the status and user data allow that action.
     */
    private static final int ActionTypeNone = 0;
    private static final int ActionTypeEnter = 1;
    private static final int ActionTypeConfirmPrice = 2;
    /**
     * Resource id used as a tag key: on timer views it holds the last status shown, on action
     * buttons the ViewHolder.
     */
    private static final int HolderTag = R.string.view_holer_tag;
    public ArrayList<Boolean> isNotified;

    final AuctionRoomListAdapter that = this;
    final String log = Data.LOG_TAG;
    /** The one polling thread; a new one starts only once it has ended. */
    private Thread _refreshThread;
    private String PRICE_CONFIRMED = "Цена успешно подтверждена";

    public AuctionRoomListAdapter(Context context, ArrayList<AuctionItemModel> values,
                                  AuctionModelProviders auctionModelProviders) {
        // ArrayAdapter keeps this same list, so its count and items reflect the in-place edits
        // made by syncAuctionItems.
        super(context, R.layout.auction_room_item, values);
        _auctionModelProviders = auctionModelProviders;
        this.context = context;
        this.values = values;
        _handler = new Handler();

        isNotified = new ArrayList<>();

        for (int i = 0; i < values.size(); i++) {
            isNotified.add(false);
        }

        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {

                // Walks every view ever registered, including rows scrolled off screen, each
                // updated against the model in its tag.
                for (int i = 0; i < _timeTextViews.size(); i++) {
                    TextView timeTextView = _timeTextViews.get(i);
                    if (timeTextView != null) {
                        syncTimer(timeTextView, (AuctionItemModel) timeTextView.getTag());
                        Log.d(log, "0.log from handler with post delay");
                    }
                }

                // Once the activity is destroyed the runnable stops reposting and the loop ends.
                if (!isClosed())
                    _handler.postDelayed(this, 1000);
            }
        };
        // Runs once at once, then reposts itself every 1000 ms until the screen holding the
        // adapter is destroyed.
        mRunnable.run();

        // Polling starts in the constructor; runPeriodicalRefresh starts a new polling thread only
        // when the last one has ended.
        runPeriodicalRefresh(new OnErrorListener() {
            @Override
            public void onError(Exception ex) {
                // Runs on the handler's thread, because the polling thread posts its error there.
                Toast.makeText(getContext(), "Ошибка: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                Log.d(log, "1.log - error");
            }
        });

    }

    /**
     * True once the activity the adapter was made for is destroyed; the timer and the polling
     * stop then.
     */
    private boolean isClosed() {
        // A context that is not an Activity never counts as closed, so both loops then keep
        // running.
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }

    /**
     * Estimates server time as CurrentServerDate plus the local time elapsed since
     * ModelUpdatedLocalDate, then shows the time left to StepEndDate or a status text. Example:
     * the server said 12:00:00 and 5 s have passed locally, so server time is 12:00:05; a step
     * ending at 12:01:10 leaves 65 000 ms, shown as 01:05.
     */
    private void syncTimer(TextView timeTextView, AuctionItemModel itemModel) {

        long stepEndDiff;
        // The status last shown in this row, kept on its timer view.
        String currentStatus = (String) timeTextView.getTag(HolderTag);

        Date curTime = new Date();
        long diff = curTime.getTime() - itemModel.ModelUpdatedLocalDate.getTime();
        Date serverData = new Date();
        serverData.setTime(itemModel.CurrentServerDate.getTime() + diff);

        // Zero or negative once the step has ended.
        stepEndDiff = itemModel.StepEndDate.getTime() - serverData.getTime();

        // Если Принимает ценовые предложения
        if (itemModel.Status.equalsIgnoreCase("Running")) {
            if (stepEndDiff > 0) {
                long seconds = stepEndDiff / 1000;
                // Minutes are not wrapped into hours: 3725 s shows as 62:05.
                long minutes = seconds / 60;
                seconds = seconds % 60;
                timeTextView.setText(getFormattedTimePart(minutes) + ":" + getFormattedTimePart(seconds));

                if (Integer.parseInt(getFormattedTimePart(minutes)) == 0 &&
                        Integer.parseInt(getFormattedTimePart(seconds)) < 1) {
                    if (itemModel.AuctionType == "England") {
                    }
                }

            } else {
                // A running auction whose step time is up shows 00:00 until a poll brings new
                // dates.
                timeTextView.setText("00:00");
            }
        } else if (itemModel.Status.equalsIgnoreCase("AcceptingApplications")) {
            timeTextView.setText("Ожидается");

            // The tag is set before notifying, so the getView pass that the notify causes finds
            // the same status and does not notify again.
            if (currentStatus != "Ожидается") {
                timeTextView.setTag(HolderTag, "Ожидается");
                // Refreshes the whole list only when the row's status changes, so a row in this
                // state does not trigger a redraw every second.
                that.notifyDataSetChanged();
            }
        } else if (itemModel.Status.equalsIgnoreCase("AcceptApplicationsEnd")) {
            // Same text as the accepting-applications case but a separate tag, so a switch between
            // the two statuses still triggers one refresh.
            timeTextView.setText("Ожидается");
            if (currentStatus != "AcceptApplicationsEnd") {
                timeTextView.setTag(HolderTag, "AcceptApplicationsEnd");
                that.notifyDataSetChanged();
            }
        } else if (itemModel.Status.equalsIgnoreCase("WaitingUserEnter")) {
            timeTextView.setText("Ожидается регистрация участников в аукционе");
            if (currentStatus != "WaitingUserEnter") {
                timeTextView.setTag(HolderTag, "WaitingUserEnter");
                that.notifyDataSetChanged();
            }
        } else {
            // Any other status, including unknown ones, is shown as finished.
            timeTextView.setText("Завершен");
            if (currentStatus != "Завершен") {
                timeTextView.setTag(HolderTag, "Завершен");
                that.notifyDataSetChanged();
            }
        }
    }

    /**
     * Non-static inner class, so each listener is created through an adapter instance, as the
     * anonymous ones here are.
     */
    public abstract class OnErrorListener {
        public abstract void onError(Exception ex);
    }

    /**
     * Polls the provider every 2 s on a new thread, until the screen is destroyed. A success resets
     * the error count; a fourth failure in a row reports to the listener on the handler thread and
     * ends the loop.
     */
    private void runPeriodicalRefresh(OnErrorListener onErrorListener) {
        // While a poll thread is alive the call is ignored and the new listener is dropped; the
        // running thread keeps reporting to the listener it started with.
        if (_refreshThread != null && _refreshThread.isAlive())
            return;

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                int errorsCount = 0;
                while (!isClosed()) {
                    try {
                        // Blocking fetch on the polling thread; an exception from it or from the
                        // sleep counts as one failure.
                        final AuctionItemModel[] auctionItems = _auctionModelProviders.getAuctionItems();
                        // The list is changed on the handler's thread, where the list view reads it.
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                syncAuctionItems(auctionItems);
                                that.notifyDataSetChanged();
                                Log.d(log, "3.log - notifyDataset");
                            }
                        });
                        // The wait follows the post, so each fetch result is shown at once and the
                        // next fetch comes 2 s later.
                        Thread.sleep(2000);
                        errorsCount = 0;
                    } catch (final Exception ex) {
                        // A failure retries at once, without sleeping: failures 1 to 3 loop again,
                        // and the 4th in a row posts the error and ends the thread. The count
                        // resets only after a fetch and a full wait succeed.
                        if (++errorsCount > 3) {
                            _handler.post(new Runnable() {
                                public void run() {
                                    onErrorListener.onError(ex);
                                    Log.d(log, "4.log - execption: " + ex);
                                }
                            });
                            // The thread then ends, so isAlive turns false and a later
                            // runPeriodicalRefresh call, such as from onTouch, may start a new
                            // one.
                            return;
                        }
                    }
                }

            }
        });
        // Stored so later calls can tell whether polling is still running.
        _refreshThread = thread;
        thread.start();
    }

    /**
     * Обновить элементы аукциона
     */
    private void syncAuctionItems(AuctionItemModel[] auctionItemModels) {

        // Удалить удаленные айтемы
        ArrayList<AuctionItemModel> toRemove = new ArrayList<AuctionItemModel>();
        // Items are matched by AuctionId compared with ==, in three passes over both collections,
        // each costing list size times fetch size. Kept objects stay in place and in order, and
        // new ones are appended, so timer views tagged with a kept model keep tracking it.
        for (AuctionItemModel existItem : values) {
            boolean isNotExists = true;
            for (AuctionItemModel item : auctionItemModels) {
                if (item.AuctionId == existItem.AuctionId) {
                    isNotExists = false;
                    break;
                }
            }
            if (isNotExists) {
                toRemove.add(existItem);
            }
        }

        // Removal runs after the scan, since removing from values while iterating over it would
        // throw ConcurrentModificationException.
        for (AuctionItemModel removeItem : toRemove) {
            values.remove(removeItem);
        }

        // Добавить добавленные айтемы
        for (AuctionItemModel item : auctionItemModels) {
            boolean isNewItem = true;
            for (AuctionItemModel exist : values) {
                if (item.AuctionId == exist.AuctionId) {
                    isNewItem = false;
                    break;
                }
            }
            if (isNewItem) {
                // If the fetch holds an id twice, only the first is appended; the second finds it
                // already in values.
                values.add(item);
            }
        }

        // Обновить имеющиеся айтемы
        for (AuctionItemModel item : auctionItemModels) {
            // Each fetched item is applied to the first kept row with its id; a newly appended
            // item matches itself, and with duplicate ids the last one applied wins.
            for (AuctionItemModel exist : values) {
                if (item.AuctionId == exist.AuctionId) {
                    item.applyTo(exist);
                    break;
                }
            }
        }

        Log.d(log, "5.log - syncAuctionItems");
    }

    /**
     * Pads single digits to two: 7 gives "07", while 12 stays "12".
     */
    private String getFormattedTimePart(long val) {
        if (val < 10)
            return "0" + val;
        else
            return "" + val;
    }

    /**
     * Holds only the row's position; a new one is stored on the action button at each bind.
     */
    public class ViewHolder {
        int position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // Reuses convertView when the list passes one; only a fresh inflate reaches the
        // registration below.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.auction_room_item, parent, false);
        }

        final AuctionItemModel auctionModel = values.get(position);

        TextView txtAuctionNum = (TextView) rowView.findViewById(R.id.txtAuctionNum);
        TextView txtAuctionType = (TextView) rowView.findViewById(R.id.txtAuctionType);
        TextView txtAuctionInfo = (TextView) rowView.findViewById(R.id.txtAuctionInfo);
        TextView txtAuctionCurPrice = (TextView) rowView.findViewById(R.id.txtCurrentPrice);
        TextView txtAuctionStatus = (TextView) rowView.findViewById(R.id.txtAuctionStatus);
        TextView txtTimer = (TextView) rowView.findViewById(R.id.txtTimer);

        // Re-tagging a recycled timer with the current model makes the per-second loop count down
        // for this row.
        txtTimer.setTag(auctionModel);
        // Registered only when freshly inflated; a recycled view is already in the list, so each
        // view is updated once per tick.
        if (convertView == null) {
            _timeTextViews.add(txtTimer);
        }

        txtAuctionNum.setText("Аукцион № " + auctionModel.AuctionId);
        txtAuctionType.setText(auctionModel.AuctionType);
        txtAuctionStatus.setText(auctionModel.StatusText);
        txtAuctionInfo.setText(auctionModel.ObjectFullDescription);
        // DecimalFormat uses the default locale's symbols; in an English locale 1234567.5 is
        // formatted as 1,234,567.50.
        txtAuctionCurPrice.setText(
                "Текущая цена: " + new DecimalFormat("#,##0.00").format(auctionModel.CurrentAuctionPrice)
                        + " тг.");

        Button btnViewAuction = (Button) rowView.findViewById(R.id.btnAuctionView);

        Button btnAction = (Button) rowView.findViewById(R.id.btnAction);

        // Must come before syncActionBtnWithTag, which reads the model back from this tag.
        btnAction.setTag(auctionModel);
        syncActionBtnWithTag(rowView, btnAction, position);

        // Fills the timer now instead of waiting up to a second for the loop.
        syncTimer(txtTimer, auctionModel);

        Log.d(log, "6.log - GetView is called");

        btnAction.setOnTouchListener(this);
        btnViewAuction.setOnTouchListener(this);

        ViewHolder holder = new ViewHolder();
        holder.position = position;
        // Stores the row position for touch handling.
        btnAction.setTag(HolderTag, holder);

        return rowView;
    }

    private void notifyWinLoose(final AuctionItemModel auctionModel, final int index) {
        final Handler mHandler = new Handler();
        final AuctionItemModel mAuctionModel = auctionModel;
        Log.d("notifyWinLoose", auctionModel.Status + " , " + index + " , " + mAuctionModel.UserData.MyConfirmIsActual + ", isNotifierd: " + String.valueOf(isNotified.get(index)));
        new Thread(new Runnable() {
            public void run() {
                try {

                    while (true) {
                        Thread.sleep(3000);
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                Log.d("notifyWinLoose", auctionModel.Status + " , " + index + " , " + mAuctionModel.UserData.MyConfirmIsActual + ", isNotifierd: " + String.valueOf(isNotified.get(index)));

                                if (mAuctionModel.Status.equals("Success") && mAuctionModel.UserData.MyConfirmIsActual && !isNotified.get(index)) {
                                    ((ActivityMain) context).showGreetingsDialog(mAuctionModel.AuctionId, true);
                                    isNotified.set(index, true);

                                    Log.d("notifyWinLoose", "URAA " + auctionModel.Status + " , " + index + " , " + mAuctionModel.UserData.MyConfirmIsActual + ", isNotifierd: " + String.valueOf(isNotified.get(index)));
                                } else if (mAuctionModel.Status.equals("Success") && !mAuctionModel.UserData.MyConfirmIsActual && !isNotified.get(index)) {
                                    ((ActivityMain) context).showGreetingsDialog(mAuctionModel.AuctionId, false);
                                    isNotified.set(index, true);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }


    /**
     * Resets the button and row background first because rows are recycled, then picks the label
     * and action type from the status. Finally it tints the row if the user has ever confirmed a
     * price: light green while their price is the latest, light red otherwise.
     */
    private void syncActionBtnWithTag(View container, Button btnAction, int position) {
        AuctionItemModel auctionModel = (AuctionItemModel) btnAction.getTag();
        // Without this reset a recycled row would keep the previous item's action type, disabled
        // state, visibility or colour.
        btnAction.setTag(R.id.ACTION_TYPE_TAG_ID, ActionTypeNone);
        btnAction.setEnabled(true);
        btnAction.setVisibility(View.VISIBLE);
        container.setBackgroundColor(Color.TRANSPARENT);

        // Ожидание подключения юзеров к аукциону
        if (auctionModel.Status.equalsIgnoreCase("WaitingUserEnter")) {
            if (!auctionModel.UserData.EnteredToAuction) {
                btnAction.setText("Подтвердить участие");
                btnAction.setTag(R.id.ACTION_TYPE_TAG_ID, ActionTypeEnter);
            } else {
                btnAction.setEnabled(false);
                btnAction.setText("Вход выполнен");
            }
        }
        // Во время проведения аукциона
        else if (auctionModel.Status.equalsIgnoreCase("Running")) {
            if (!auctionModel.UserData.MyConfirmIsActual) {
                btnAction.setText("Подтвердить цену");
                btnAction.setTag(R.id.ACTION_TYPE_TAG_ID, ActionTypeConfirmPrice);
            } else {
                btnAction.setEnabled(false);
                btnAction.setText("Ваша цена последняя");
            }
        }
        // Во всех остальных случаях - кнопка не видимая
        else {
            btnAction.setEnabled(false);
            // INVISIBLE, unlike GONE, keeps the button's space, so the row layout does not shift.
            btnAction.setVisibility(View.INVISIBLE);
        }

        // Applies in every status, including finished ones.
        if (auctionModel.UserData.PriceAtLeastOneTimeConfirmedByMe) {
            if (auctionModel.UserData.MyConfirmIsActual) {
                container.setBackgroundColor(Color.rgb(153, 255, 153));
            } else {
                container.setBackgroundColor(Color.rgb(255, 204, 204));
            }
        }

        Log.d(log, "7.log - syncActionBtnWithTag");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // Both animations are loaded afresh on every touch event.
        Animation growAnim = AnimationUtils.loadAnimation(context, R.anim.grow_animation);
        Animation shrinkAnim = AnimationUtils.loadAnimation(context, R.anim.shrink_animation);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Shrinks on press; release and cancel grow it back.
                v.startAnimation(shrinkAnim);
                break;
            case MotionEvent.ACTION_UP:
                v.startAnimation(growAnim);
                // Lifting the finger on the view button starts polling again, with a listener that
                // ignores errors, when the polling thread has ended.
                switch (v.getId()) {
                    case R.id.btnAuctionView:
                        runPeriodicalRefresh(new OnErrorListener() {
                            @Override
                            public void onError(Exception ex) {
                            }
                        });
                        break;
                    default:
                        break;
                }

                // Returning true consumes the release, so the view's own onTouchEvent and any
                // click listener on the button do not see it.
                result = true;

                break;
            case MotionEvent.ACTION_CANCEL:
                // Falls through into default, which only breaks, so a cancel returns false.
                v.startAnimation(growAnim);
            default:
                break;
        }
        return result;
    }
}
