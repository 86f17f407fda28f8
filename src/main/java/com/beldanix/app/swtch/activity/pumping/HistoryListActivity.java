/*
 * Lists pumping totals for the period chosen through the calendar handling in
 * SelectCalendarActivity. calendarUpdated, overridden here, passes year, month, week and type to
 * getList. getList turns them into a request date and fetches graph data, and addList copies the
 * entries into historyList, which the inner ListAdapter reads. Each row shows the left, right and
 * total sums plus an average line, all formatted with the user's stored unit. The top button swaps
 * this screen for HistoryChartActivity.
 */
package com.beldanix.app.swtch.activity.pumping;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class HistoryListActivity extends SelectCalendarActivity {

    private static final String TAG = HistoryListActivity.class.getSimpleName();
    private LinearLayout listLayout;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ListAdapter adapter;
    private Button btnTopList;

    /**
     * Whole-period totals copied from the latest response that has a list.
     */
    private Float feedingTotalVolume = null;
    private Float rightTotalVolume = null;
    private Float leftTotalVolume = null;

    /**
     * The user's volume unit, read in init; the adapter formats every value with it.
     */
    private Types.QuantityUnit volumeType = null;

    /**
     * Backs the adapter. Only addList replaces its contents, and it always calls
     * notifyDataSetChanged afterwards.
     */
    private ArrayList<GraphResponse.PumpingValue> historyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_chart_list);
        init();
        listener();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void init() {
        super.init();
        topLeftBackTitle(getString(R.string.list));
        // topBtnDate supplies the top button labelled graph; onClick matches it by btn_top_date.
        btnTopList = topBtnDate(getString(R.string.graph));

        listLayout = findViewById(R.id.list_layout);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new ListAdapter());

        volumeType = SharedPrefUtil.getUserInfo(this).quantityUnit;
    }

    @Override
    protected void listener() {
        super.listener();
        // Relies on init having assigned btnTopList first, as onCreate calls init before listener.
        btnTopList.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_top_date:
                // Finishing after the start makes the chart replace this list instead of stacking
                // above it.
                moveActivity(HistoryChartActivity.class, null);
                finish();
                break;
            default:
                super.onClick(view);
                break;
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txTitle;
            TextView txAvgValue;
            TextView txTotalValue;

            TextView txtLeft;
            TextView txtRight;


            public ViewHolder(View itemView ) {
                super(itemView);

                txTitle = itemView.findViewById(R.id.tx_title);
                txAvgValue = itemView.findViewById(R.id.tx_avg_value);
                txTotalValue = itemView.findViewById(R.id.txtTotal);

                txtLeft = itemView.findViewById(R.id.txtLeft);
                txtRight = itemView.findViewById(R.id.txtRight);
            }
        }

        @Override
        public int getItemCount() {
            // The row count follows historyList directly, so rows change only after addList has
            // notified the adapter.
            return historyList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // The *QuantitySum fields fill the total, left and right views. The plain quantity
            // fields fill the average line.
            GraphResponse.PumpingValue source = historyList.get(position);
            Float totalSum = source.totalQuantitySum;
            Float leftSum = source.leftQuantitySum;
            Float rightSum   =  source.rightQuantitySum;

            Float leftAverage   = source.leftQuantity;
            Float rightAverage = source.rightQuantity;
            Float totalAverage   =  source.totalQuantity;

            // The period start date is the default row title; week mode below may replace it.
            String date = source.startDate.toString( DateTimeFormat.forPattern( "yyyy.MM.dd" ) );

            String volumeStr = Types.QuantityUnit.UNIT_OZ.equals(volumeType) ? getString(R.string.oz) : getString(R.string.ml);

            String totalVolumeStr = volumeType.formatValue(totalSum);
            String leftVolumeStr = volumeType.formatValue(leftSum);
            String rightVolumeStr = volumeType.formatValue(rightSum);

            String totalVolumeAverageStr = volumeType.formatValue(totalAverage);
            String leftVolumeAverageStr = volumeType.formatValue(leftAverage);
            String rightVolumeAverageStr = volumeType.formatValue(rightAverage);

            holder.txAvgValue.setText(String.format(getString(R.string.average_l_r_t), leftVolumeAverageStr, rightVolumeAverageStr, totalVolumeAverageStr));
            holder.txTotalValue.setText(totalVolumeStr);

            holder.txtLeft.setText(leftVolumeStr);
            holder.txtRight.setText(rightVolumeStr);

            // weekState comes from the superclass. In week mode, positions 0 to 5 get week labels
            // in order, and position 6 or later keeps the date.
            if (weekState) {
                switch (position) {
                    case 0:
                        date = getString(R.string.history_week1);
                        break;
                    case 1:
                        date = getString(R.string.history_week2);
                        break;
                    case 2:
                        date = getString(R.string.history_week3);
                        break;
                    case 3:
                        date = getString(R.string.history_week4);
                        break;
                    case 4:
                        date = getString(R.string.history_week5);
                        break;
                    case 5:
                        date = getString(R.string.history_week6);
                        break;
                    default:
                        break;
                }

                holder.txTitle.setText(date);
            } else {
                holder.txTitle.setText(date);
            }
        }

        @Override
        public ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(HistoryListActivity.this).inflate(R.layout.history_chart_list_item, parent, false);
            return new ListAdapter.ViewHolder(view);
        }
    }

    @Override
    protected void calendarUpdated(Integer year, Integer month, Integer week, String type) {

        // The numbers become plain strings, so month 3 is passed as 3, without a leading zero.
        getList(year + "", month + "", week, type);
    }

    private void getList(String year, String month, Integer week, String type)
    {
        APIManager apiManager = new APIManager(this);
        // A type of year sends just the year, and month sends year-month. Any other type is
        // treated as a week: it starts at day 01 and adds (week-1)*7 days, so week 3 adds 14 and
        // gives day 15. Week 5 adds 28 days and can land in the next month.
        String date = year;
        if(type.equals("year") == false)
        {
            date = year + "-" + month;
            if (type.equals("month") == false)
            {
                String startDate = date + "-01";
                DateTime dateTime = DateTime.parse( startDate, DateTimeFormat.forPattern( "YYYY-MM-dd" ) );
                date = dateTime.plusDays((week-1)*7).toString(DateTimeFormat.forPattern( "YYYY-MM-dd" ) );
            }
        }

        // On success the data goes to addList; on error only a non-empty message is shown, and the
        // current rows stay.
        apiManager.getPumpingGraph(type, date, new APIManager.ApiCallback<BaseResponse<GraphResponse.PumpingList>>() {
            @Override
            public void onError(String code, String message) {
                if(StringUtils.isEmpty(message) 		== false) ToastUtils.showShort(message);
            }

            @Override
            public void onSucceed(BaseResponse<GraphResponse.PumpingList> response) {
                addList(response.data);
            }
        });
    }

    private void addList(GraphResponse.PumpingList list)
    {
        // A null list clears the rows and shows the no-data image, imgNoData, which comes from the
        // superclass.
        if(list.list == null) {
            recyclerView.setVisibility(View.GONE);
            imgNoData.setVisibility(View.VISIBLE);
            historyList.clear();
            adapter.notifyDataSetChanged();
            return;
        }

        feedingTotalVolume = list.totalQuantitySum;
        rightTotalVolume = list.rightQuantitySum;
        leftTotalVolume = list.leftQuantitySum;

        // Clearing first makes a new period replace the rows instead of appending to them.
        historyList.clear();
        for (int i = 0; i < list.list.size(); i++) {
            historyList.add(list.list.get(i));
        }
        adapter.notifyDataSetChanged();

        // An empty but non-null list also hides the rows and shows the no-data image.
        recyclerView.setVisibility(historyList.size() > 0 ? View.VISIBLE : View.GONE);
        imgNoData.setVisibility(historyList.size() > 0 ? View.GONE : View.VISIBLE);
    }
}
