/*
 * Lists bottle-feeding totals per period for the range the calendar base class currently selects.
 * Each calendarUpdated callback builds a date key from year, month and week and requests graph
 * data for the current baby. addList copies the returned values into historyList, records their
 * unit, and switches between the list and the no-data image. ListAdapter draws each row from
 * historyList, titled by week index in week mode or by start date otherwise. The top button
 * replaces this screen with BottleChartActivity.
 */
package com.beldanix.app.swtch.activity.bottle_feeding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.SelectCalendarActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.GraphResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class BottleListActivity extends SelectCalendarActivity {
    private static final String TAG = BottleListActivity.class.getSimpleName();

    private Button btnTopList = null;

    private LinearLayout listLayout = null;
    private RecyclerView recyclerView = null;
    private RecyclerView.LayoutManager layoutManager = null;
    private ListAdapter adapter = null;


    /**
     * Holds the period sum from the latest response and is replaced on every load.
     */
    private Float feedingTotalVolume = 0f;
    /**
     * Set only when a response's unit resolves, so a later unresolvable unit keeps the earlier
     * one; it stays null until the first one resolves, and onBindViewHolder dereferences it.
     */
    private Types.QuantityUnit volumeType = null;

    /**
     * Backing list for the adapter; each response clears and refills it, so rows never accumulate
     * across loads.
     */
    private ArrayList<GraphResponse.BottleFeedingValue> historyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_chart_list);
        init();
        listener();
    }

    @Override
    protected void init() {
        super.init();

        topLeftBackTitle(getString(R.string.list));

        // The top date button is reused as the switch to the graph view, and its id btn_top_date
        // is what onClick checks.
        btnTopList = topBtnDate(getString(R.string.graph));

        listLayout = findViewById(R.id.list_layout);
        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void listener() {
        super.listener();

        btnTopList.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_top_date) {
            moveActivity(BottleChartActivity.class, null);
            // Finishing after the move keeps the list and chart screens from stacking on top of
            // each other.
            finish();
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void calendarUpdated(Integer nowYear, Integer nowMonth, Integer week, String dateType) {
        // Year and month become strings by concatenation, so a month of 3 is sent as "3", not
        // "03".
        getList(nowYear + "", nowMonth + "", week, dateType);
    }


    private void getList(String nowYear, String nowMonth, Integer week, String dateType) {
        APIManager apiManager = new APIManager(this);
        SharedPrefUtil.BabyInfo currentBabyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        if (currentBabyInfo == null) return;
        String babyId = currentBabyInfo.babyId;

        // Year mode sends just the year; month mode sends "year-month"; any other type is treated
        // as a week and sends a full day.
        String date = nowYear;
        if (!dateType.equals("year")) {
            if (dateType.equals("month")) {
                date = nowYear + "-" + nowMonth;
            } else {
                // Week view: first day of the selected week, counted from the 1st of the month
                date = nowYear + "-" + nowMonth + "-01";
                DateTime firstOfMonth = DateTime.parse(date, DateTimeFormat.forPattern("YYYY-MM-dd"));
                // Weeks are counted in seven-day steps from the 1st of the month, so week 3 starts
                // on the 15th and week 6 starts 35 days in, which always lands in the following
                // month.
                date = firstOfMonth.plusDays((week - 1) * 7).toString(DateTimeFormat.forPattern("YYYY-MM-dd"));
            }
        }

        apiManager.getBottleFeedingGraph(babyId, dateType, date, new APIManager.ApiCallback<BaseResponse<GraphResponse.BottleFeedingList>>() {
            @Override
            public void onError(String code, String message) {
                if (!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }


            }

            @Override
            public void onSucceed(BaseResponse<GraphResponse.BottleFeedingList> value) {
                addList(value.data);
            }
        });
    }


    private void addList(GraphResponse.BottleFeedingList data) {
        // A null values list clears the rows and shows the no-data image instead of the list.
        if (data.values == null) {
            recyclerView.setVisibility(View.GONE);
            imgNoData.setVisibility(View.VISIBLE);
            historyList.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        Types.QuantityUnit quantityUnit = Types.QuantityUnit.valueOf(data.quantityUnit);
        if (quantityUnit != null) {
            volumeType = quantityUnit;
        }

        feedingTotalVolume = data.quantitySum;
        historyList.clear();
        // An empty but non-null values list also ends up showing the no-data image, through the
        // size checks below.
        for (int i = 0; i < data.values.size(); i++) {
            historyList.add(data.values.get(i));
        }
        adapter.notifyDataSetChanged();

        recyclerView.setVisibility(historyList.size() > 0 ? View.VISIBLE : View.GONE);
        imgNoData.setVisibility(historyList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView txTitle;

            TextView txTotalValue;


            public ViewHolder(@NonNull View v) {
                super(v);

                txTitle = v.findViewById(R.id.tx_title);

                txTotalValue = v.findViewById(R.id.tx_total_value);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(BottleListActivity.this).inflate(R.layout.list_bottle_chart_history, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            GraphResponse.BottleFeedingValue value = historyList.get(position);

            String title = value.startDate.toString(DateTimeFormat.forPattern("yyyy.MM.dd"));
            // The row's Number sum is converted to a Double before the current unit formats it.
            holder.txTotalValue.setText(volumeType.formatValue(Double.valueOf(value.quantitySum.doubleValue())));

            // In week mode, positions 0 to 5 are labelled week 1 to week 6; any later position
            // keeps the start-date title.
            if (weekState) {
                switch (position) {
                    case 0:
                        title = getString(R.string.history_week1);
                        break;
                    case 1:
                        title = getString(R.string.history_week2);
                        break;
                    case 2:
                        title = getString(R.string.history_week3);
                        break;
                    case 3:
                        title = getString(R.string.history_week4);
                        break;
                    case 4:
                        title = getString(R.string.history_week5);
                        break;
                    case 5:
                        title = getString(R.string.history_week6);
                        break;
                }
                holder.txTitle.setText(title);
            } else {
                holder.txTitle.setText(title);
            }

        }

        @Override
        public int getItemCount() {
            return historyList.size();
        }
    }
}
