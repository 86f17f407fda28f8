/*
 * Draws a line chart of bottle-feeding volume totals for a chosen week, month or year. The
 * calendar base class reports each selected period through calendarUpdated. getList turns that
 * period into a date string and requests the graph data. On success it sets the legend for
 * typeDay, and openChart builds one series from the returned per-slot sums, picks a y-axis range
 * from the largest sum and the user's unit, and swaps in a new chart view. The top list button
 * replaces this screen with the list screen.
 */
package com.beldanix.app.swtch.activity.bottle_feeding;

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

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class BottleChartActivity extends SelectCalendarActivity
{
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_bottle_chart);

		// init must run first, because listener registers a click handler on btnTopList, which
		// only init assigns.
		this.init(  );
		this.listener(  );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void listener (  )
    {
        super.listener();
        // Clicks on this button reach onClick below along with the base class's own buttons.
        btnTopList.setOnClickListener(this);
    }

    private Button btnTopList;

    private View mChart;

    private LinearLayout listLayout;

	/**
	 * Widget 및 변수 초기화 imageView 에 리소스 설정등 변수 초기화 및 최초에
	 * Activity가 생성될때 필요한 함수등을 사용해준다.
	 */
    @Override
    protected void init(  )
    {
        super.init();

		topLeftBackTitle(getString(R.string.bottle_chart_title));
		btnTopShareVisible(R.id.shareTarget, R.id.shareTitle);
		btnTopList = topBtnDate(getString(R.string.list));

        /*======================= Layout ===========================  */
        listLayout = findViewById(R.id.list_layout);

        /*======================= 데이터 설정 초기화 ========================== */
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        // dp holds the pixels-per-dp factor, and openChart scales the line width and point size by
        // it.
        dp = getResources().getDisplayMetrics().density;

    }

    private double feedingTotalVolume = 0;
    private Types.QuantityUnit volumeType = null;
    float dp = 0;
    private boolean firstState = true;

    @Override
    protected void calendarUpdated(Integer year, Integer month, Integer week, String dateType) {
        // Year and month become text by string concatenation, while week stays an Integer because
        // getList does arithmetic on it.
        getList(year + "", month + "", week, dateType);
    }

    private void getList(String year, String month, Integer week, String dateType) {
        APIManager api = new APIManager(this);
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        // With no current baby there is no request, so whatever chart is already shown stays.
        if (babyInfo == null) return;
        // "year": 연도만, "month": 연-월, 그 외: 해당 주의 시작일
        String date = year;
        if (!dateType.equals("year")) {
            if(dateType.equals("month")) {
                date = year + "-" + month;
            } else {
                // For a week, the date is the month's first day plus seven days per earlier week:
                // week 1 gives the 1st and week 3 gives the 15th; plusDays rolls a date past the
                // month end into the next month.
                DateTime dateTime = DateTime.parse(year + "-" + month + "-01", DateTimeFormat.forPattern("YYYY-MM-dd"));
                date = dateTime.plusDays((week - 1) * 7).toString(DateTimeFormat.forPattern("YYYY-MM-dd"));
            }
        }
        // The API receives dateType unchanged, so "year", "month" and any other value each pair
        // with the date form built above.
        api.getBottleFeedingGraph(babyInfo.babyId, dateType, date, new APIManager.ApiCallback<BaseResponse<GraphResponse.BottleFeedingList>>() {

            @Override
            public void onError(String code, String message) {
                if(!StringUtils.isEmpty(message))
                    ToastUtils.showShort(message);
            }

            @Override
            public void onSucceed(BaseResponse<GraphResponse.BottleFeedingList> data) {
                // The legend follows typeDay from the base class, not dateType, and it is set
                // before the null check below, so it updates even when no chart is drawn.
                switch (typeDay) {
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
                // A null value list leaves the previous chart in place, and the chart's type comes
                // from typeDay.
                if(data.data.values != null) openChart(data.data, typeDay);

            }
        });
    }

    private void openChart(GraphResponse.BottleFeedingList data, int type) {
    	// maxValue stays 0 when the list is empty or every sum is null, which selects the smallest
    	// scale below.
    	float maxValue = 0f;
        float yMax = 0f;
        float yLabel = 0f;
        int j = 0;

        XYSeries monthOfYear = new XYSeries("monthOfYearPoint");
        XYSeries weekOfMonth = new XYSeries("weekOfMonthPoint");
        XYSeries dayOfWeek = new XYSeries("dayOfWeekPoint");

        // The unit is read afresh on every draw into a local that shadows the field of the same
        // name.
        Types.QuantityUnit volumeType = SharedPrefUtil.getUserInfo(getContext()).quantityUnit;

        // X positions start at 1, so slot i sits at x = i, and the axis range of 0.5 to n + 0.5
        // leaves half a slot of padding on each side.
        for(int i=1;i<=data.values.size();i++)
        {
            Float value = data.values.get(i - 1).quantitySum;
            if(value != null && maxValue < value) {
                maxValue = value;
            }
            // A null sum is drawn as 0, as a slot without records is.
            if(value == null) value = 0f;
            // Only the series matching type receives points, and only that series is added to the
            // dataset below.
            switch (type) {
                case 1:
                    dayOfWeek.add(i, value);
                    break;
                case 2:
                    weekOfMonth.add(i, value);
                    break;
                case 3:
                    monthOfYear.add(i, value);
                    break;
            }
        }

        // The first threshold the largest sum falls under picks the top and the label step: a
        // maximum of 720 ml gives yMax 1050 and labels every 200, at 0, 200, 400, 600, 800 and
        // 1000.
        if(volumeType.equals(Types.QuantityUnit.UNIT_ML)) {
            if(maxValue < 500) {
                yMax = 550f;
                yLabel = 100f;
            } else if(maxValue < 1000) {
                yMax = 1050f;
                yLabel = 200f;
            } else if(maxValue < 1500) {
                yMax = 1550f;
                yLabel = 300f;
            } else if(maxValue < 3000) {
                yMax = 3100f;
                yLabel = 1000f;
            } else if(maxValue < 10000) {
                yMax = 10500f;
                yLabel = 2000f;
            } else if(maxValue < 15000) {
                yMax = 15500f;
                yLabel = 5000f;
            } else if(maxValue < 50000) {
                yMax = 51000f;
                yLabel = 10000f;
            } else {
                // At 50000 or more both values are 0, so the label loop below adds no y labels.
                yMax = 0f;
                yLabel = 0f;
            }
        } else {
            // For the other unit, a maximum of 20 gives a top of 30 with labels at 0, 10 and 20.
            if(maxValue < 15) {
                yMax = 15f;
                yLabel = 5f;
            } else if(maxValue < 30) {
                yMax = 30f;
                yLabel = 10f;
            } else {
                yMax = 50f;
                yLabel = 10f;
            }
        }


        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset(); // 보여줄 데이타셋 설정
        switch (type) {
            case 1:
                dataset.addSeries(dayOfWeek);
                break;
            case 2:
                dataset.addSeries(weekOfMonth);
                // The fifth and sixth week captions show only when the month's series has that
                // many points.
                findViewById(R.id.txt5thWeek).setVisibility(weekOfMonth.getItemCount() >= 5 ? View.VISIBLE : View.GONE);
                findViewById(R.id.txt6thWeek).setVisibility(weekOfMonth.getItemCount() >= 6 ? View.VISIBLE : View.GONE);
                break;
            case 3:
                dataset.addSeries(monthOfYear);
                break;
        }



        // 그래프에 설정될 세부 옵션 내용 설정
        XYSeriesRenderer r1 = new XYSeriesRenderer();

        r1.setColor(Color.parseColor("#229e30"));               //그래프 선색상변경
        r1.setFillPoints(true);
        r1.setLineWidth(dp * 2);

        //그래프에 값 보이게 하기
        r1.setDisplayChartValues(true);
        r1.setDisplayBoundingPoints(true); // 처음이랑 끝 표시


        r1.setChartValuesSpacing(20);           // 값 보이게 했을때 간격을 조절해줌
        r1.setDisplayChartValuesDistance(9);    //그래프에 값 이랑 선 사이 간격

        r1.setPointStyle(PointStyle.CIRCLE);
        r1.setStroke(BasicStroke.SOLID);

        XYSeriesRenderer r2 = new XYSeriesRenderer();
        r2.setColor(Color.GREEN); // 두번째선 색상변경
        r2.setDisplayBoundingPoints(false);
        r2.setFillPoints(true);
        r2.setLineWidth(dp * 2); // 두번째선 굵기 변경

        r2.setChartValuesSpacing(30);   // 값 보이게 했을때 간격을 조절해줌
        r2.setDisplayChartValues(true);
        r2.setPointStyle(PointStyle.SQUARE);
        r2.setStroke(BasicStroke.SOLID);

        XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();
        // Neither axis gets automatic numeric labels, and the y axis shows only the text labels
        // added in the loop further down.
        multiRenderer.setXLabels(0);        //그래프에 x 축에 표시되는 글자를 표시 하지 않음
        multiRenderer.setYLabels(0);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        Log.d("screWidth/height", screenWidth + "/" + screenHeight);

        // Screens wider than 720 pixels get larger value and axis text.
        if(screenWidth > 720)
        {
            r1.setChartValuesTextSize(30);      // 그래프 선의 폰트 사이즈( 값의 폰트 사이즈를 결정 한다. )
            multiRenderer.setLabelsTextSize(30);// 그래프 하단의 폰트 사이즈
            r2.setChartValuesTextSize(60);      // 그래프 선의 폰트 사이즈( 값의 폰트 사이즈를 결정 한다. )
        } else {
            r1.setChartValuesTextSize(15);      // 그래프 선의 폰트 사이즈( 값의 폰트 사이즈를 결정 한다. )
            r2.setChartValuesTextSize(40);     // 그래프 선의 폰트 사이즈( 값의 폰트 사이즈를 결정 한다. )
            multiRenderer.setLabelsTextSize(15);// 그래프 하단의 폰트 사이즈

        }

        multiRenderer.setChartTitleTextSize(40);
        multiRenderer.setAxisTitleTextSize(40);

        multiRenderer.setZoomButtonsVisible(false);
        multiRenderer.setPanEnabled(false, false);
        multiRenderer.setClickEnabled(false);
        multiRenderer.setZoomEnabled(false, false);

        multiRenderer.setGridColor(Color.parseColor("#dddddd"));
        multiRenderer.setShowCustomTextGrid(true);
        multiRenderer.setShowGridY(false);
        multiRenderer.setShowGridX(false);
        multiRenderer.setFitLegend(true);
        multiRenderer.setShowGrid(true);
        multiRenderer.setZoomEnabled(false);
        multiRenderer.setExternalZoomEnabled(false);
        multiRenderer.setAntialiasing(true);
        multiRenderer.setInScroll(false);
        multiRenderer.setLegendHeight(20);
        multiRenderer.setShowLegend(false);

        multiRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multiRenderer.setYLabelsAlign(Paint.Align.LEFT);
        multiRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);

        multiRenderer.setYAxisMax(yMax); // y축 최대값 설정
        // A minimum below zero lifts the zero line off the bottom edge, so zero-valued points and
        // their labels stay visible: -50 in ml, the same share of the top in the small scale.
        multiRenderer.setYAxisMin(volumeType.equals(Types.QuantityUnit.UNIT_ML) ? -50 : -yMax / 11); // y축 최소값 설정

        multiRenderer.setXAxisMin(0.5);
        // This default covers any other type; the switch below replaces it with 7.5 for a week,
        // 12.5 for a year, and the point count plus 0.5 for a month.
        multiRenderer.setXAxisMax(data.values.size() + 0.5);

        switch (typeDay) {
            case 1:
                multiRenderer.setXAxisMax(7.5);
                break;
            case 2:
                multiRenderer.setXAxisMax(weekOfMonth.getItemCount() + 0.5);
                break;
            case 3:
                multiRenderer.setXAxisMax(12.5);

                break;
        }

        // y축 라벨을 yLabel 간격으로 추가
        for (j = 0; j < (int) yMax;) {
            multiRenderer.addYTextLabel(j, String.valueOf(j));
            j += yLabel;
        }
        //멀티 렌더러 설정
        multiRenderer.setBarSpacing(0.5);

        multiRenderer.setBackgroundColor(Color.TRANSPARENT);
        multiRenderer.setMarginsColor(Color.parseColor("#ffffff")); // x = 0, y = 0에 해당하는 축의 배경색

        multiRenderer.setApplyBackgroundColor(true); // 설정된 배경색 적용
        multiRenderer.setScale(7f);
        multiRenderer.setPointSize(dp * 4);
        multiRenderer.setMargins(new int[]{0, 0, 0, 0}); // 차트 주위 여백색 없애기

        // Only r1 is attached, so the single series in the dataset is drawn with r1's green line
        // and circle points.
        multiRenderer.addSeriesRenderer(r1);

        //mChart 요소에 view 추가 & 그래프 이닛
        LinearLayout layout = findViewById(R.id.chart);
        // Clearing the container first makes each update replace the old chart instead of stacking
        // a second one under it.
        layout.removeAllViews();

        mChart = org.achartengine.ChartFactory.getLineChartView(this, dataset, multiRenderer);
        layout.addView(mChart);

    }
    
    /**
	 * 각 버튼에 대한 동작을 수행한다
	 */
	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_top_date:
                // finish closes the chart, so going back from the list does not return here.
                moveActivity(BottleListActivity.class, null);
                finish();
                break;
            default:
                // Ids not handled here fall through to the base class's handler.
                super.onClick(v);
        }
	}
}
