/*
 * Shows pumping history as a line chart of total, left and right volumes for a week, month or year
 * picked in the inherited calendar. When the calendar reports a selection, calendarUpdated passes
 * it to getList, which builds the target date for that period type and asks APIManager for graph
 * data. On success the legend is chosen from the inherited typeDay and openChart replaces the
 * chart in R.id.chart. The Y-axis scale depends on the largest total and on the quantity unit
 * stored in the user's saved profile. The list button switches to HistoryListActivity.
 */
package com.beldanix.app.swtch.activity.pumping;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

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

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class HistoryChartActivity extends SelectCalendarActivity {

    private View mChart;
    private double feedingTotalVolume = 0;
    private Types.QuantityUnit volumeType = null;
    private ArrayList<GraphResponse.PumpingValue> historyList = new ArrayList<>();
    private LinearLayout listLayout;
    private Button btnTopList;
    /**
     * Screen density, set in init. It scales line widths, point size and legend height in
     * openChart, so it stays 0 until init has run.
     */
    float dp = 0;
    private boolean twoButton = false;

    @Override
    protected void calendarUpdated(Integer year, Integer month, Integer week, String type) {
        // Year and month go on as strings so getList can join them into a date. Week stays an
        // Integer for the day arithmetic.
        getList(year + "", month + "", week, type);
    }

    @Override
    protected void init() {
        super.init();
        // 상단 메뉴 설정
        topLeftBackTitle(getString(R.string.breast_chart_title));
        btnTopShareVisible(R.id.shareTarget, R.id.shareTitle);
        btnTopList = topBtnDate(getString(R.string.list));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        dp = getResources().getDisplayMetrics().density;
    }

    /**
     * Builds targetDate from the period type. "year" sends the year alone, "month" sends
     * "year-month", and any other type sends the day that starts the given week, counted from the
     * 1st in steps of 7 days. For example, week 3 gives day 1 plus 14 days, the 15th. A null type
     * throws here.
     */
    private void getList(String year, String month, Integer week, String type) {
        APIManager manager = new APIManager(this);
        String targetDate = year;
        if (!type.equals("year")) {
            if (type.equals("month")) {
                targetDate = year + "-" + month;
            } else {
                // week: first day of the month shifted by whole weeks
                targetDate = DateTime.parse(year + "-" + month + "-01", DateTimeFormat.forPattern("YYYY-MM-dd"))
                        .plusDays((week.intValue() - 1) * 7).toString(DateTimeFormat.forPattern("YYYY-MM-dd"));
            }
        }
        manager.getPumpingGraph(type, targetDate, new APIManager.ApiCallback<BaseResponse<GraphResponse.PumpingList>>() {
            @Override
            public void onSucceed(BaseResponse<GraphResponse.PumpingList> response) {
                // The legend follows the inherited typeDay rather than the type string: 1 is week,
                // 2 is month and 3 is year. Any other value sets no legend.
                switch(typeDay) {
                    case 1:
                        settingLegend(viewWeek);
                        break;
                    case 2:
                        settingLegend(viewMonth);
                        break;
                    case 3:
                        settingLegend(viewYear);
                        break;
                }
                // With no list in the response, the chart is not rebuilt, so whatever was drawn
                // before stays on screen.
                if(response.data.list!=null) {
                    openChart(response.data, typeDay);
                }
            }

            @Override
            public void onError(String code, String message) {
                // Errors with an empty message are dropped without any toast.
                if (!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }
        });
    }

    private void openChart(GraphResponse.PumpingList pumping, int typeDay) {
        float maxValue = 0f;
        float yMaxValue = 0f;
        float yChartSpacing = 0f;

        XYSeries totalSeries = new XYSeries("monthOfYearPoint");
        XYSeries leftSeries = new XYSeries("weekOfMonthPoint");
        XYSeries rightSeries = new XYSeries("dayOfWeekPoint");

        // Entries are placed at x = 1..n in list order. The X axis later runs from 0.5 to n + 0.5,
        // so every point sits centred in its slot.
        for(int k = 1; k <= pumping.list.size(); k++) {
            GraphResponse.PumpingValue val = pumping.list.get(k-1);
            totalSeries.add(k, round(val.totalQuantitySum));
            leftSeries.add(k, round(val.leftQuantitySum));
            rightSeries.add(k, round(val.rightQuantitySum));
            // The Y scale follows only the unrounded daily totals, since left and right never
            // exceed them in the charted data.
            if(val.totalQuantitySum > maxValue) maxValue = val.totalQuantitySum;
        }

        // In millilitres, the first band that maxValue falls below sets the top and label step.
        // For example, 720 falls in the "< 1000" band, giving a top of 1050 with labels every 200.
        if (SharedPrefUtil.getUserInfo(getContext()).quantityUnit.equals(Types.QuantityUnit.UNIT_ML)){
            // 눈금
            if (maxValue < 500){
                yMaxValue = 550;
                yChartSpacing = 100;
            } else if (maxValue < 1000){
                yMaxValue = 1050;
                yChartSpacing = 200;
            } else if (maxValue < 1500){
                yMaxValue = 1550;
                yChartSpacing = 300;
            } else if(maxValue < 3000) {
                yMaxValue = 3100;
                yChartSpacing = 1000;
            } else if (maxValue < 10000){
                yMaxValue = 10500;
                yChartSpacing = 2000;
            } else if (maxValue < 15000){
                yMaxValue = 15500;
                yChartSpacing = 5000;
            } else if (maxValue < 50000){
                yMaxValue = 51000;
                yChartSpacing = 10000;
            }
        } else {
            // Any other unit uses smaller fixed bands up to 50. For example, 22 gives a top of 30
            // with labels every 10.
            if (maxValue < 15){
                yMaxValue = 15;
                yChartSpacing = 5;
            } else if (maxValue < 30){
                yMaxValue = 30;
                yChartSpacing = 10;
            } else if (maxValue < 50){
                yMaxValue = 50;
                yChartSpacing = 10;
            } else {
                // From 50 on, the top is the next multiple of 50 above the largest total, with
                // five label steps: 72 gives 100 and labels every 20.
                yMaxValue = ((int) (maxValue / 50) + 1) * 50;
                yChartSpacing = yMaxValue / 5;
            }
        }

        // Series order here must match the order the renderers are added at the end, because the
        // library pairs them by index: total, then left, then right.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(totalSeries);
        dataset.addSeries(leftSeries);
        dataset.addSeries(rightSeries);

        //Drawing total volume series
        XYSeriesRenderer totalRenderer = new XYSeriesRenderer();
        totalRenderer.setColor(Color.parseColor("#229e30"));
        totalRenderer.setFillPoints(true);
        totalRenderer.setLineWidth(2 * dp);
        // Each point prints its rounded value above it. The spacing and distance settings keep
        // these labels apart from the line.
        totalRenderer.setDisplayChartValues(true);
        totalRenderer.setDisplayBoundingPoints(false);
        totalRenderer.setChartValuesSpacing(20);
        totalRenderer.setDisplayChartValuesDistance(9);
        totalRenderer.setPointStyle(PointStyle.CIRCLE);
        totalRenderer.setStroke(BasicStroke.SOLID);

        //Drawing left volume series
        XYSeriesRenderer leftRenderer = new XYSeriesRenderer();
        leftRenderer.setColor(Color.parseColor("#649CC5"));
        leftRenderer.setFillPoints(true);
        leftRenderer.setLineWidth(2 * dp);
        leftRenderer.setDisplayChartValues(true);
        leftRenderer.setDisplayBoundingPoints(false);
        leftRenderer.setChartValuesSpacing(20);
        leftRenderer.setDisplayChartValuesDistance(9);
        leftRenderer.setPointStyle(PointStyle.CIRCLE);
        leftRenderer.setStroke(BasicStroke.SOLID);

        //Drawing right volume series
        XYSeriesRenderer rightRenderer = new XYSeriesRenderer();
        rightRenderer.setColor(Color.parseColor("#F5BCBA"));
        rightRenderer.setFillPoints(true);
        rightRenderer.setLineWidth(2 * dp);
        rightRenderer.setDisplayChartValues(true);
        rightRenderer.setDisplayBoundingPoints(false);
        rightRenderer.setChartValuesSpacing(20);
        rightRenderer.setDisplayChartValuesDistance(9);
        rightRenderer.setPointStyle(PointStyle.CIRCLE);
        rightRenderer.setStroke(BasicStroke.SOLID);

        XYMultipleSeriesRenderer seriesRenderer = new XYMultipleSeriesRenderer();
        // Automatic X and Y labels are turned off. The only axis text is the custom Y labels added
        // in the loop below.
        seriesRenderer.setXLabels(0);
        seriesRenderer.setYLabels(0);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        Log.d("screWidth/height", screenWidth + "/" + screenHeight);
        // Screens wider than 720 pixels get text size 30 for point values and axis labels, while
        // narrower ones get 15.
        if (screenWidth > 720){
            totalRenderer.setChartValuesTextSize(30);
            leftRenderer.setChartValuesTextSize(30);
            rightRenderer.setChartValuesTextSize(30);
            seriesRenderer.setLabelsTextSize(30);
        } else {
            totalRenderer.setChartValuesTextSize(15);
            leftRenderer.setChartValuesTextSize(15);
            rightRenderer.setChartValuesTextSize(15);
            seriesRenderer.setLabelsTextSize(15);
        }

        seriesRenderer.setChartTitleTextSize(40);
        seriesRenderer.setAxisTitleTextSize(40);

        // 줌 버튼 설정
        seriesRenderer.setZoomButtonsVisible(false);
        // 팬 설정
        seriesRenderer.setPanEnabled(false,false);
        seriesRenderer.setClickEnabled(false);
        seriesRenderer.setZoomEnabled(false,false);
        // Y축 눈금 설정
        seriesRenderer.setShowGridY(true);
        seriesRenderer.setGridColor(Color.parseColor("#dddddd"));
        seriesRenderer.setShowCustomTextGrid(true);
        seriesRenderer.setShowGridX(true);
        seriesRenderer.setFitLegend(true);
        seriesRenderer.setShowGrid(true);
        seriesRenderer.setZoomEnabled(false);
        seriesRenderer.setExternalZoomEnabled(false);
        seriesRenderer.setAntialiasing(true);
        seriesRenderer.setInScroll(false);
        // The legend height is still set even though the legend is hidden just below. The
        // on-screen legend is drawn by settingLegend instead.
        seriesRenderer.setLegendHeight((int)(10*dp));
        seriesRenderer.setShowLegend(false);

        // 글자 위치 중앙
        seriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
        seriesRenderer.setYLabelsAlign(Paint.Align.LEFT);
        seriesRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);

        // Axis Y 설정
        seriesRenderer.setYAxisMax(yMaxValue);
        seriesRenderer.setYAxisMin(0d);

        // Axis X 설정
        seriesRenderer.setXAxisMin(.5);
        // By default the axis spans the returned entries. Month view widens it to the inherited
        // weeklist size and year view to 12 slots, so the axis covers the whole period even when
        // fewer entries come back.
        seriesRenderer.setXAxisMax(pumping.list.size()+.5);
        if(typeDay == 2) {
            seriesRenderer.setXAxisMax(weeklist.size() + .5);
        } else if(typeDay == 3) {
            seriesRenderer.setXAxisMax(12 + .5);
        }

        // Labels go at 0, spacing, 2×spacing… while they stay strictly below yMaxValue. For
        // example, a top of 550 with a step of 100 gives labels 0 to 500, and the extra 50 leaves
        // headroom above the last grid line.
        for(int i = 0 ; i < yMaxValue ; i += yChartSpacing){
            seriesRenderer.addYTextLabel(i, String.valueOf(i));
        }
        seriesRenderer.setBarSpacing(0.5);

        // 배경 설정
        seriesRenderer.setBackgroundColor(0);
        seriesRenderer.setMarginsColor(Color.parseColor("#ffffff"));
        seriesRenderer.setApplyBackgroundColor(true);
        seriesRenderer.setScale(7f);
        seriesRenderer.setPointSize(4f * dp);
        seriesRenderer.setMargins(new int[]{0, 0, 0, 0});
        // Renderers are added in the same order as the dataset series (total, left, right), so
        // each series gets the colour set above.
        seriesRenderer.addSeriesRenderer(totalRenderer);
        seriesRenderer.addSeriesRenderer(leftRenderer);
        seriesRenderer.addSeriesRenderer(rightRenderer);

        LinearLayout mainChart = findViewById(R.id.chart);
        // Old views are removed first so that each reload replaces the chart instead of stacking a
        // new one under it.
        mainChart.removeAllViews();
        mChart = org.achartengine.ChartFactory.getLineChartView(this, dataset, seriesRenderer);
        mainChart.addView(mChart);
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Truncates toward zero to one decimal place by cutting off the rest. For example, 12.37
     * becomes 12.3 and 12.99 becomes 12.9, with no rounding up.
     */
    private double round(double v) {
        return (int)(v*10)/10.0;
    }

    @Override
    protected void listener() {
        super.listener();
        // btnTopList is created in init, so this must run after init, as onCreate does.
        btnTopList.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before init and listener because both, and later openChart, look up
        // views in it.
        setContentView(R.layout.activity_history_chart);
        init();
        listener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Switches to the list view of the same history and finishes this screen, so Back does
            // not return to the chart. Other ids fall through to the base handler.
            case R.id.btn_top_date:
                moveActivity(HistoryListActivity.class, null);
                finish();
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
