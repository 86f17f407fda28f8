/*
 * Lists the current baby's breast-feeding records in a paged RecyclerView, optionally limited to
 * one picked day. init loads the first page, and sendListOfBoard asks the server for up to 200
 * records starting at offset lastNum. addList appends them to mList, which is the adapter's only
 * data, and updates lastNum, isNextPage and isLoading. The scroll listener asks for the next page
 * when the last row is reached and the previous page was full. Picking or resetting a date, or
 * coming back from the record or detail screen with result 1000, clears mList, sets lastNum to 0
 * and reloads from the start.
 */
package com.beldanix.app.swtch.activity.breast_feeing;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.BreastFeedingResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BreastHistoryActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = BreastHistoryActivity.class.getSimpleName();

    private Button btnTopDate = null;
    private ImageView imgNoData = null;
    private RecyclerView recyclerView = null;

    private RecyclerView.LayoutManager recyclerViewManager = null;

    private BreastHistoryActivity.ListAdapter adapter = null;
    private int totalItemCount;//리스트 총 아이템 갯수
    private int lastVisibleItem;//보여진 리스트 아이템 갯수
    /**
     * Starts at 3, but each scroll event overwrites it with the gap between the first and last
     * visible positions, which is the visible row count minus one.
     */
    private int visibleThreshold = 3;//다가올 아이템
    /**
     * Raised before each next-page request, but the request itself is built from lastNum, not from
     * this.
     */
    private int mPage = 1;
    /**
     * Offset of the next request. It equals mList.size() after any non-empty load and is reset to
     * 0 whenever the list is cleared.
     */
    private int lastNum = 0;
    /**
     * 1 when the latest page came back with 200 or more records, else 0; the scroll listener loads
     * more only while it is 1.
     */
    private int isNextPage = 0;
    /**
     * Blocks repeated page requests from the scroll listener. It is set on each trigger and
     * cleared only in addList after a full page.
     */
    private boolean isLoading = false;

    private View btnRecord;

    /**
     * Selected day as yyyy.MM.dd text. It is also sent as the request date, with its dots turned
     * to dashes.
     */
    private String mDayDate = "";
    private Types.QuantityUnit volumeType = null;
    /**
     * Every record loaded so far for the current filter, in server order; the adapter reads rows
     * straight from it.
     */
    private ArrayList<BreastFeedingResponse> mList = new ArrayList<>();

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Activity
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both the new-record screen and the detail screen are started with request 1000, and the
        // detail screen always finishes with result 1000, so any change made there leads to a full
        // reload. The list is emptied and redrawn before the request so stale rows are not shown
        // while it runs.
        if (requestCode == 1000 && resultCode == 1000) {
            mList.clear();
            adapter.notifyDataSetChanged();
            lastNum = 0;
            sendListOfBoard(lastNum, "2", mDayDate);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottle_history);

        setDrawerLayoutLock();
        // init must run before listener, because listener uses btnTopDate, btnRecord and the
        // layout manager that init sets up.
        init();
        listener();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Override Function
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void init() {
        super.init();

        topLeftBackTitle(getString(R.string.breast_history_title));

        findViewById(R.id.header_btn).setVisibility(View.GONE);
        btnTopDate = topBtnDate(getString(R.string.date));
        recyclerView = findViewById(R.id.recycler_view);
        imgNoData = findViewById(R.id.img_no_date);
        btnRecord = findViewById(R.id.btnRecord);

        recyclerViewManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(recyclerViewManager);
        adapter = new BreastHistoryActivity.ListAdapter();
        recyclerView.setAdapter(adapter);

        volumeType = SharedPrefUtil.getUserInfo(getContext()).quantityUnit;

        // The first load starts at offset 0 with the initial empty date.
        sendListOfBoard(lastNum, "2", mDayDate);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_top_date) {
            datePicker();
        }
    }

    private void listener() {
        btnTopDate.setOnClickListener(this);
        btnRecord.setOnClickListener(view -> startActivityForResult(new Intent(this, BreastFeedingActivity.class), 1000));

        LinearLayoutManager linearLayoutManager = ((LinearLayoutManager)recyclerView.getLayoutManager());

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                visibleThreshold = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition();

                // Loads more only when idle, not at the top, and when the last visible row is the
                // last item. With 200 items and rows 193 to 199 on screen, the span is 6, 200 <=
                // 205 holds and 199 equals 199, so the next page is requested. Requiring the first
                // visible row to be above 0 keeps a list that fits on one screen from triggering.
                if (!isLoading
                        && (totalItemCount <= (lastVisibleItem + visibleThreshold))
                        && linearLayoutManager.findFirstVisibleItemPosition() != 0
                        && (totalItemCount - 1) == lastVisibleItem) {

                    if (isNextPage > 0) {
                        mPage++;
                        sendListOfBoard(lastNum, "2", mDayDate);
                    }
                    // isLoading is set even when no next page exists, so after a short page the
                    // listener stays silent until addList sees a full page.
                    isLoading = true;
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// API
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void sendListOfBoard(int last, String type, String date) {
        APIManager.Pagination pagination = new APIManager.Pagination();
        pagination.limit = 200;
        // The request is built from the fields lastNum and mDayDate; the method's parameters are
        // not read.
        pagination.offset = lastNum;

        // With a null date nothing is requested and the screen keeps its current state.
        if (mDayDate == null) {
            return;
        }

        // Dotted yyyy.MM.dd text becomes yyyy-MM-dd for the server.
        pagination.date = mDayDate.replace(".", "-");

        APIManager apiManager = new APIManager(this);
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);

        // Without a current baby no request is made and the list stays as it is.
        if (babyInfo == null) {
            return;
        }

        apiManager.getBreastFeedings(babyInfo.babyId, pagination,
                new APIManager.ApiCallback<BaseResponse<BreastFeedingResponse.List>>() {
                    @Override
                    public void onError(String errCode, String errMsg) {
                        // An error only shows a short toast, and only when a message exists;
                        // mList, lastNum and isLoading are left unchanged.
                        if (!StringUtils.isEmpty(errMsg)) ToastUtils.showShort(errMsg);
                    }

                    @Override
                    public void onSucceed(BaseResponse<BreastFeedingResponse.List> list) {

                        // A null or empty first page shows the placeholder without calling addList,
                        // so mList and lastNum keep their values; an empty next page goes to
                        // addList, which keeps the rows loaded.
                        if (list.data.list == null || list.data.list.size() == 0 && lastNum == 0) {
                            imgNoData.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            addList(list.data.list);
                        }
                    }
                });
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Action
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void addList(List<BreastFeedingResponse> list) {

        mList.addAll(list);

        // A full page (the 200-record limit) means more records may follow.
        isNextPage = list.size() >= 200 ? 1 : 0;
        if (isNextPage > 0)
            isLoading = false;

        // The next offset is the count loaded, so 200 loaded records give offset 200.
        if (mList.size() > 0)
            lastNum = mList.size();

        // The placeholder and the list swap on whether anything is loaded at all, so an empty next
        // page keeps the list shown when rows are already loaded.
        imgNoData.setVisibility(mList.size() > 0 ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(mList.size() > 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void datePicker() {

        // Defaults to today when no day is selected; otherwise the picker opens on the selected
        // day.
        Calendar calendar = Calendar.getInstance();

        if (mDayDate != null && !mDayDate.isEmpty()) {
            String pattern = "yyyy.MM.dd";
            DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(pattern).withLocale(Locale.US);
            DateTime dateTime = dateTimeFormatter.parseDateTime(mDayDate);
            // Joda parses the stored yyyy.MM.dd text, and toCalendar with null uses the default
            // locale for the Calendar.
            calendar = dateTime.toCalendar(null); // 문자열을 Calendar 객체로 변환
        }

        int year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, which is also what DatePickerDialog expects, so no
        // adjustment is needed here.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker month is 0-based, hence month + 1: month index 2 with day 7 is
                // written as 03 and 07. %02d leaves a four-digit year whole.
                mDayDate = String.format(Locale.US, "%02d.%02d.%02d", year, month + 1, dayOfMonth);
                // Clearing the list and resetting lastNum before the request makes the new day
                // load from offset 0 instead of appending to the old day's rows.
                mList.clear();
                adapter.notifyDataSetChanged();
                lastNum = 0;
                sendListOfBoard(lastNum, "2", mDayDate);
            }
        }, year, month, day);

        // The neutral button clears the filter rather than choosing a date.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty date loads the unfiltered list, as on first start
                mDayDate = "";
                mList.clear();
                adapter.notifyDataSetChanged();
                lastNum = 0;
                sendListOfBoard(lastNum, "2", mDayDate);
            }
        });

        datePickerDialog.show();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// List View
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class ListAdapter extends RecyclerView.Adapter<BreastHistoryActivity.ListAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            // The row count tracks mList directly, so every change to mList must be followed by a
            // notify call, as the callers do.
            return mList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull BreastHistoryActivity.ListAdapter.ViewHolder holder, int position) {

            BreastFeedingResponse record = mList.get(position);
            // Shows each record's date and time as yyyy.MM.dd HH:mm.
            holder.txDate.setText(record.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd HH:mm")));
            // The left and right durations arrive as text and are parsed to int before
            // UnitUtils.durationString formats them. Integer.parseInt throws NumberFormatException
            // on null or non-numeric text, so bad data fails at bind time.
            holder.txLeftTime.setText(UnitUtils.durationString(Integer.parseInt(record.durationSecLeft)));
            holder.txRightTime.setText(UnitUtils.durationString(Integer.parseInt(record.durationSecRight)));

            // The detail screen receives the record id inside a Bundle under bundle_key, which is
            // the layout BreastHistoryDetailActivity reads. Request 1000 makes the return reload
            // this list.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("bundle_record_id_key", record.id);
                    Intent goIntent = new Intent(BreastHistoryActivity.this.getContext(), BreastHistoryDetailActivity.class);
                    goIntent.putExtra("bundle_key", bundle);
                    BreastHistoryActivity.this.startActivityForResult(goIntent, 1000);
                }
            });
        }

        @NonNull
        @Override
        public BreastHistoryActivity.ListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated with the parent for layout parameters but not attached, as RecyclerView
            // requires.
            View view = LayoutInflater.from(BreastHistoryActivity.this.getContext()).inflate(R.layout.breast_history_item, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Holds the row views, looked up once per inflated row so that binding does not search the
         * layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            FrameLayout itemLayout = null;
            TextView txDate = null;
            TextView txTime = null;
            TextView txLeftTime = null;
            TextView txRightTime = null;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);

                itemLayout = itemView.findViewById(R.id.item_layout);
                txDate = itemView.findViewById(R.id.tx_date);
                txTime = itemView.findViewById(R.id.tx_time);
                txLeftTime = itemView.findViewById(R.id.tx_left_time);
                txRightTime = itemView.findViewById(R.id.tx_right_time);
            }
        }
    }

}
