/*
 * Shows the user's pumping records in a paged vertical list, fetched 200 rows at a time with an
 * optional single-day filter. init loads the first page, and a scroll listener asks for the next
 * page once the last row is visible. addList merges each response into mList, which the inner
 * adapter renders. lastNum serves as both the next request's offset and a marker: when it is 0,
 * the next response replaces the list. Picking a date, resetting it, or coming back with result
 * code 1000 clears mList, zeroes lastNum and reloads.
 */
package com.beldanix.app.swtch.activity.pumping;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.PumpingListResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;
import com.beldanix.app.swtch.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class HistoryActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = HistoryActivity.class.getSimpleName();
    private Button btnTopDate = null;
    private Button btnGraph;
    private View btnRecord;
    private ImageView imgNoData = null;

    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager recyclerViewManager = null;
    private ListAdapter adapter = null;

    /**
     * Refreshed from the layout manager on every scroll and read only inside that listener.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Starts at 3 but each scroll overwrites it with last minus first visible position, so rows 4
     * to 9 on screen give 5.
     */
    private int visibleThreshold = 3;


    /**
     * Counts next-page requests; the request offset comes from lastNum, not from this count.
     */
    private int mPage = 1;
    /**
     * Offset for the next request; 0 means the next response replaces mList instead of extending
     * it.
     */
    private int lastNum = 0;

    /**
     * 1 when the last response held a full 200 rows, otherwise 0; the scroll listener requests
     * more only while it is positive.
     */
    private int isNextPage = 0;
    private boolean isLoading;

    /**
     * Filter day as yyyy.MM.dd; empty at start, null after the reset button, and sent with dashes
     * instead of dots.
     */
    private String mDayDate = "";
    /**
     * Read once in init; the adapter uses it to choose between ounces and millilitres for every
     * row.
     */
    private Types.QuantityUnit volumeType = null;

    /**
     * Shared with the adapter, which reads it by position, so each change here is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<PumpingRecordResponse> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        setDrawerLayoutLock();

        // init must run first, because listener attaches to the views init looks up and casts the
        // layout manager init installs.
        init();
        listener();
    }

    @Override
    protected void init() {
        super.init();

        topLeftBackTitle(getString(R.string.pumping_history_title));

        btnTopDate = findViewById(R.id.btn_calendar);
        btnGraph = findViewById(R.id.btn_graph);
        this.recyclerView = findViewById(R.id.recycler_view);
        this.imgNoData = findViewById(R.id.img_no_date);
        btnRecord = findViewById(R.id.btnRecord);

        this.recyclerViewManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(recyclerViewManager);

        adapter = new ListAdapter();
        this.recyclerView.setAdapter(adapter);

        // Read once here, so rows bound later all use this unit.
        volumeType = SharedPrefUtil.getUserInfo(getContext()).quantityUnit;

        // lastNum is still 0, so this first response fills an empty list.
        sendListOfBoard(lastNum, "1", mDayDate);
    }

    private void listener() {
        btnTopDate.setOnClickListener(this);
        btnGraph.setOnClickListener(this);
        // The record screen is opened with all arguments null and request code 1000;
        // onActivityResult reloads when it answers with 1000.
        btnRecord.setOnClickListener(view -> {
            Bundle bundle = RecordActivity.setArguments(null, null, null, null, null);
            startActivityForResult(RecordActivity.createIntent(view.getContext(), bundle), 1000);
        });

        // The cast holds because init set a LinearLayoutManager on this view.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Counts visible rows minus one, so the check below fires once the rows left below
                // the screen number no more than that.
                visibleThreshold = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition();
                // isLoading is set to true here and cleared by addList, so once the end of the list
                // triggers this branch, later scrolls skip it until a page has come back.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && linearLayoutManager.findFirstVisibleItemPosition() != 0) {
                    // Only when the very last row is on screen: with 20 rows and rows 14 to 19
                    // visible, 19 equals 20 minus 1. Because the first visible position must not
                    // be 0, a list that fits on one screen never pages.
                    if (totalItemCount - 1 == lastVisibleItem) {

                        // Only a positive isNextPage asks for another page; addList sets it when a
                        // full page (the 200-row limit) came back.
                        if(isNextPage > 0) {
                            mPage++;
                            sendListOfBoard(lastNum,"1", mDayDate);
                        }
                        // Set even when no next page exists, so after the last page this branch
                        // stays skipped until addList runs on a later response.
                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * A fresh load (offset 0) replaces mList; a next page is appended to it. lastNum becomes the
     * number of rows loaded, the offset of the next page, so five records give 5. An empty
     * response leaves lastNum as it was.
     */
    private void addList(PumpingListResponse response) {
        if (lastNum == 0) this.mList.clear();
        this.mList.addAll(response.list);

        // A page of exactly 200 rows yields 1 and allows another request; 150 rows yields 0 and
        // ends paging.
        this.isNextPage = response.list.size() >= 200 ? 1 : 0;
        // Clearing it here reopens the scroll trigger now that this page has been merged.
        this.isLoading = false;

        if (mList.size() > 0) {
            this.lastNum = this.mList.size();
        }

        // The placeholder image and the list are toggled together, so exactly one of them is
        // visible.
        this.imgNoData.setVisibility( (mList.size()>0)? View.GONE: View.VISIBLE);
        this.recyclerView.setVisibility( (mList.size()>0)? View.VISIBLE: View.GONE);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Builds a 200-row request offset by the field lastNum and delivers the result through the
     * callback below, which runs either the empty-list branch or addList.
     */
    private void sendListOfBoard(int last_num, String display_cnt, String dayStr){

        APIManager.Pagination pagination = new APIManager.Pagination();
        pagination.limit = 200;
        pagination.offset = lastNum;
        // Every call passes mDayDate as dayStr, so after the reset button both are null and no
        // date is set on the request. Otherwise yyyy.MM.dd becomes yyyy-MM-dd.
        if (dayStr != null) pagination.date = mDayDate.replace(".", "-");
        Log.d("ysk-ok", "history-date->" + pagination.date);

        APIManager apiManager = new APIManager(this);
        apiManager.getPumpingRecords(null, pagination, new APIManager.ApiCallback<BaseResponse<PumpingListResponse>>() {
            @Override
            public void onSucceed(BaseResponse<PumpingListResponse> response) {
                // Returns before addList, so mList and lastNum keep their earlier values while the
                // placeholder image is shown. An empty next page goes to addList and keeps the rows.
                if(response.data.list == null || response.data.list.size() == 0 && lastNum == 0)
                {
                    imgNoData.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    return;
                }
                addList(response.data);
            }

            @Override
            public void onError(String errorCode, String message) {
                // Only a non-empty message produces a short toast; mList, lastNum and the views
                // are left as they were.
                if(!StringUtils.isEmpty(message))
                    ToastUtils.showShort(message);
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_calendar) {
            datePicker();
        } else if (id == R.id.btn_graph) {
            moveActivity(HistoryChartActivity.class);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the record screen and the detail screen use request code 1000; a 1000 result
        // reloads from offset 0 and keeps the current date filter.
        if (requestCode == 1000 && resultCode == 1000) {
            mList.clear();
            adapter.notifyDataSetChanged();
            lastNum = 0;
            sendListOfBoard(lastNum, "1", mDayDate);
        }
    }

    private void datePicker() {
        Calendar mCalendar = Calendar.getInstance();
        // The calendar defaults to today; once a day has been chosen, the picker opens on that day
        // instead.
        if(mDayDate != null && !mDayDate.isEmpty()) {
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy.MM.dd").withLocale(Locale.US);
            // The pattern matches the string written in onDateSet; Joda's toCalendar with null
            // uses the default locale.
            mCalendar = formatter.parseDateTime(mDayDate).toCalendar(null);
        }
        int mYear = mCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, which is what DatePickerDialog expects.
        int mMonth = mCalendar.get(Calendar.MONTH);
        int mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog mPickerDialog = new DatePickerDialog(HistoryActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker,int year,int month,int dayOfMonth) {

                // month+1 converts back to a one-based month, and %02d pads month and day, so
                // month index 0 prints as 01. This keeps the text parseable by the yyyy.MM.dd
                // pattern above.
                mDayDate = String.format(Locale.US,"%02d.%02d.%02d",year,month+1,dayOfMonth);
                mList.clear();
                adapter.notifyDataSetChanged();
                lastNum = 0;
                sendListOfBoard(lastNum,"1", mDayDate);

            }
        },mYear,mMonth,mDay);
        // The neutral button clears the filter to null and reloads every date from offset 0.
        mPickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                mDayDate = null;
                mList.clear();
                adapter.notifyDataSetChanged();
                lastNum = 0;
                sendListOfBoard(lastNum,"1", mDayDate);
            }
        });
        mPickerDialog.show();
    }

    /**
     * Binds each row of mList. Views that a row may hide or change are set again on every bind,
     * because holders are recycled between records.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final PumpingRecordResponse record = mList.get(position);

            // Re-shown on every bind because setLayoutForNoDevice may have hidden it for an
            // earlier record in this holder.
            holder.levelView.setVisibility(View.VISIBLE);

            String userDeviceId = record.userDeviceId;
            // A record without a device hides the gauge and shows a zero duration; a non-null
            // duration below still overwrites that text.
            if (userDeviceId == null) {
                holder.setLayoutForNoDevice();
            }

            // A missing mode or strength counts as 0.
            int mode = record.deviceMode != null? record.deviceMode: 0;

            Integer strength = record.deviceStrength != null? record.deviceStrength: 0;

            Integer duration = record.durationSec;
            Double volumeLeft;
            Double volumeRight;
            Double volumeMlLeft;
            Double volumeMlRight;

            // Quantities arrive as strings and are parsed to doubles, with 0 for a missing side; a
            // non-numeric string makes parseDouble throw NumberFormatException.
            volumeLeft = record.quantityLeft == null ? 0: Double.parseDouble(record.quantityLeft);
            volumeRight = record.quantityRight == null ? 0: Double.parseDouble(record.quantityRight);

            volumeMlLeft = record.quantityLeft == null ? 0: Double.parseDouble(record.quantityLeft);
            volumeMlRight = record.quantityRight == null ? 0:  Double.parseDouble(record.quantityRight);

            String strStore = record.purposeString(HistoryActivity.this);
            if (record.location != null) {
                PumpingRecordResponse.LocationType locationType = PumpingRecordResponse.LocationType.valueOf(record.location);
                if (PumpingRecordResponse.LocationType.HOME.equals(locationType)) {
                    getString(R.string.home);
                }
                if (PumpingRecordResponse.LocationType.OFFICE.equals(locationType)) {
                    getString(R.string.office);
                }
                if (PumpingRecordResponse.LocationType.OTHER.equals(locationType)) {
                    getString(R.string.etc);
                }
            }

            String statusStr = null;
            if (record.healthCondition != null) {
                // valueOf throws IllegalArgumentException for a name that is not a constant of the
                // enum.
                PumpingRecordResponse.HealthConditionType conditionType = PumpingRecordResponse.HealthConditionType.valueOf(record.healthCondition);
                if (PumpingRecordResponse.HealthConditionType.GOOD.equals(conditionType)) {
                    statusStr = getString(R.string.good);
                }
                if (PumpingRecordResponse.HealthConditionType.NORMAL.equals(conditionType)) {
                    statusStr = getString(R.string.normal);
                }
                if (PumpingRecordResponse.HealthConditionType.BAD.equals(conditionType)) {
                    statusStr = getString(R.string.bad);
                }
            }

            String memoStr = record.note;
            // The record's datetime is formatted twice; the time part is trimmed of its seconds
            // when it is shown.
            String strDate = record.datetime.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
            String strTime = record.datetime.toString(DateTimeFormat.forPattern("HH:mm:ss"));
            Double speed = 0.0;

            // Stage N lights bars 1 through N in pink: strength 4 gives four pink and two gray
            // bars, and anything above 6 lights all six.
            Integer currentStage = record.deviceStrength != null ? record.deviceStrength : 0;

            holder.image_1.setImageResource(currentStage>=1 ? R.drawable.bar_normal_pink:R.drawable.bar_normal_gray);
            holder.image_2.setImageResource(currentStage>=2 ? R.drawable.bar_normal_pink:R.drawable.bar_normal_gray);
            holder.image_3.setImageResource(currentStage>=3 ? R.drawable.bar_normal_pink:R.drawable.bar_normal_gray);
            holder.image_4.setImageResource(currentStage>=4 ? R.drawable.bar_normal_pink:R.drawable.bar_normal_gray);
            holder.image_5.setImageResource(currentStage>=5 ? R.drawable.bar_normal_pink:R.drawable.bar_normal_gray);
            holder.image_6.setImageResource(currentStage>=6 ? R.drawable.bar_normal_pink:R.drawable.bar_normal_gray);

            // For modes without a strength setting, all six bars are forced to gray whatever the
            // stored strength.
            if (!PumpingRecordResponse.DeviceModeType.hasStrength(mode)) {
                holder.image_1.setImageResource(R.drawable.bar_normal_gray);
                holder.image_2.setImageResource(R.drawable.bar_normal_gray);
                holder.image_3.setImageResource(R.drawable.bar_normal_gray);
                holder.image_4.setImageResource(R.drawable.bar_normal_gray);
                holder.image_5.setImageResource(R.drawable.bar_normal_gray);
                holder.image_6.setImageResource(R.drawable.bar_normal_gray);
            }

            // Cutting the last three characters turns HH:mm:ss into HH:mm.
            holder.txDate.setText(strDate + " " + strTime.substring(0, strTime.length() - 3));
            holder.txStore.setText(strStore);

            holder.txMode.setText(Utils.getModeCodeText(getContext(), mode));

            // A null duration blanks the text for a record with a device; for one without, the
            // zero duration from setLayoutForNoDevice stays.
            if (duration != null) {
                holder.txTime.setText(UnitUtils.durationString(duration));
            }
            else if (userDeviceId != null) {
                holder.txTime.setText("");
            }

            // Ounces are summed as floats with one decimal, so 1.25 plus 2.5 shows 3.8. The format
            // uses the default locale, so the decimal separator may be a comma.
            if (Types.QuantityUnit.UNIT_OZ.equals(volumeType)) {
                holder.txTotal.setText(HistoryActivity.this.getString(R.string.history_total)  + String.format(" %.1f", (volumeLeft.floatValue() + volumeRight.floatValue())) + HistoryActivity.this.getString(R.string.oz));

            } else {
               // Each side is truncated to an int before adding, so 60.7 and 40.6 millilitres show
               // as 100.
               holder.txTotal.setText(HistoryActivity.this.getString(R.string.history_total) + " " + (volumeMlLeft.intValue() + volumeMlRight.intValue()) + HistoryActivity.this.getString(R.string.ml));
            }

            // Opens the detail screen with the record id inside a nested bundle under bundle_key;
            // request code 1000 lets onActivityResult reload on return.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_record_id_key", record.id);

                    Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
                    intent.putExtra("bundle_key", bundle);
                    startActivityForResult(intent,1000);

                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row view itself.
            View v = LayoutInflater.from(HistoryActivity.this).inflate(R.layout.history_item, viewGroup, false);
            return new ViewHolder(v);
        }

        /**
         * Looks up the row's views once, so binding does not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txDate = null;
            TextView txStore = null;
            TextView txMode = null;
            TextView txTime = null;
            TextView txTotal = null;
            ImageView image_1 = null;
            ImageView image_2 = null;
            ImageView image_3 = null;
            ImageView image_4 = null;
            ImageView image_5 = null;
            ImageView image_6 = null;
            FrameLayout itemLayout = null;

            LinearLayout levelView;

            public ViewHolder(View view) {
                super(view);
                this.itemLayout = view.findViewById(R.id.item_layout);
                this.txDate = view.findViewById(R.id.tx_date);
                this.txStore = view.findViewById(R.id.tx_store);
                this.txMode = view.findViewById(R.id.tx_mode);
                this.txTime = view.findViewById(R.id.tx_time);
                this.txTotal = view.findViewById(R.id.tx_total);
                this.image_1 = view.findViewById(R.id.image_1);
                this.image_2 = view.findViewById(R.id.image_2);
                this.image_3 = view.findViewById(R.id.image_3);
                this.image_4 = view.findViewById(R.id.image_4);
                this.image_5 = view.findViewById(R.id.image_5);
                this.image_6 = view.findViewById(R.id.image_6);
                this.levelView = view.findViewById(R.id.level_view);
            }

            /**
             * Used for records with no device id: hides the strength gauge and shows a zero
             * duration.
             */
            private void setLayoutForNoDevice() {
                levelView.setVisibility(View.GONE);
                txTime.setText(UnitUtils.durationString(0));
            }
        }
    }
}
