/*
 * Shows the current baby's weight or height growth as an achartengine line chart over a GrowthView
 * background, with a pager of locally stored photos tied to data points. onCreate runs init and
 * then listener. Each onResume calls getList, whose success callback passes the response to
 * addList (photo list and button state), keeps it in chartObject and calls openChart to rebuild
 * the chart. The weight/height buttons and the prev/next buttons change typeInfo, isWeight and
 * viewRange, then redraw through the same openChart and btnSelect pair. Tapping near a plotted
 * point opens its photo in photoView, and a tap on the photo or the back key closes it.
 */
package com.beldanix.app.swtch.activity.growth;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.GrowthGraphResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;
import com.beldanix.app.swtch.widget.GrowthView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.BasicStroke;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * 성장  
 */
public class GrowthViewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = GrowthViewActivity.class.getSimpleName();
    /**
     * Replaced by a new chart view on every openChart call; its click listener reads the selected
     * point to find a photo.
     */
    private GraphicalView mChart;

    private ImageButton topBtnHistory = null;
    private ImageButton topEdit = null;

    private TextView txtGender;
    private Button btnHeight;
    private Button btnWeight;

    /**
     * Mirrors typeInfo (true when typeInfo is 1): btnSelect and the background view read this
     * flag, while openChart and the tap handler switch on typeInfo.
     */
    private boolean isWeight = true;

    private RelativeLayout roundChart;

    private GrowthView chartBackground;

    private TextView txtHeight;
    private TextView txtWeight; // 몸무게

    private ViewPager photoPager;
    private PhotoPagerAdapter adapter;
    private Button btnPrev;
    private Button btnNext;

    /**
     * Both end up holding the latest server response. chartList is set in addList and feeds
     * btnSelect; chartObject is set just after it in the success callback and feeds openChart and
     * the tap lookup.
     */
    private GrowthGraphResponse chartList = null;
    private GrowthGraphResponse chartObject;

    private int typeInfo = 1; // 1 이면 무게, 2이면 키
    /**
     * Window index: 0 shows months 0 to 12, 1 shows 12 to 24, and 2 shows 24 to 36. changeRange
     * keeps it within 0..2.
     */
    private int viewRange = 0; // 0~2 범위, 12개월 단위

    /**
     * Read from the stored user info on each onResume. openChart switches on them to pick the tick
     * step and default axis top, so they must be non-null when it runs.
     */
    private Types.WeightUnit weightUnit = null;
    private Types.HeightUnit heightUnit = null;

    int currentPos = 0;
    /**
     * Screen density, used to scale line width, point size and the background drawing.
     */
    float dp = 0;

    private View photoView;

    /**
     * File names of photos that exist locally, in the order of the response values. Pager pages
     * and selectItem's lookup both index into it.
     */
    private ArrayList<String> mList = new ArrayList<>();

    /**
     * Runs from onCreate after init, once the views are found. It routes these buttons and
     * photoView to onClick, replacing the photoView listener set in init.
     */
    private void listener() {
        topBtnHistory.setOnClickListener(this);
        topEdit.setOnClickListener(this);
        btnWeight.setOnClickListener(this);
        btnHeight.setOnClickListener(this);
        photoView.setOnClickListener(this);
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
    }

    /**
     * Rebuilds the photo list from each value's imageFileNames and skips names with no readable
     * file in the growth folder. A value with three names, one of them missing, adds two pages.
     */
    private void addList(GrowthGraphResponse growthGraphResponse) {
        chartList = growthGraphResponse;

        mList.clear();
        for (int i = 0; i < growthGraphResponse.values.size(); i++) {
            List<String> fileNames = growthGraphResponse.values.get(i).imageFileNames;
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    if (LocalFileUtil.getReadFile(this, "growth", fileName) != null) {
                        mList.add(fileName);
                    }
                }
            }
        }
        // The pager reads mList through getCount, so it must be told the list changed.
        adapter.notifyDataSetChanged();
        btnSelect(chartList, isWeight);
    }

    /**
     * Moves the window by change and ignores a step that would leave 0..2. From 2, a next step
     * gives 3 and is dropped, so viewRange stays 2.
     */
    private void changeRange(int change) {
        if (viewRange + change >= 0 && viewRange + change <= 2) {
            viewRange = viewRange + change;
        }
        // Prev is disabled on the first window and next on the last, so the window cannot be
        // stepped past either end.
        btnPrev.setEnabled(viewRange != 0);
        btnNext.setEnabled(viewRange != 2);
        openChart();
        btnSelect(chartList, isWeight);
        chartBackground.invalidate();
    }

    private void btnSelect(GrowthGraphResponse chartList, boolean isWeight) {
        // Before the graph has arrived there is nothing to show; addList calls this again with it.
        if (chartList == null) {
            return;
        }
        // Both buttons are cleared first so that only the chosen kind shows as selected.
        btnWeight.setSelected(false);
        btnHeight.setSelected(false);
        // GrowthView draws from these fields, so they are set before the caller invalidates it.
        chartBackground.isWeight = isWeight;
        chartBackground.chartList = chartList;
        if (isWeight) {
            btnWeight.setSelected(true);
            // The label comes from the unit code in the response, not from the stored user
            // setting, and is skipped when valueOf gives null. Both kinds write into txtHeight.
            Types.WeightUnit weightUnit = Types.WeightUnit.valueOf(chartList.weightUnit.intValue());
            if (weightUnit != null) {
                txtHeight.setText(weightUnit.unit);
            }
        } else {
            btnHeight.setSelected(true);
            Types.HeightUnit heightUnit = Types.HeightUnit.valueOf(chartList.heightUnit.intValue());
            if (heightUnit != null) {
                txtHeight.setText(heightUnit.unit);
            }
        }
    }

    @Override
    protected void init() {
        super.init();

        topLeftBackTitle(getString(R.string.growth_chart_title));
        btnTopShareVisible(R.id.shareTarget, R.id.shareTitle);
        topBtnHistory = topBtnHistory();
        topEdit = findViewById(R.id.btnEdit);
        topEdit.setVisibility(View.VISIBLE);
        txtGender = findViewById(R.id.txtGender);

        btnWeight = findViewById(R.id.btn_weight);
        btnHeight = findViewById(R.id.btn_height);
        chartBackground = findViewById(R.id.chartBackground);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The same density openChart uses for line width and point size, handed to the background
        // so its drawing scales alike.
        dp = getResources().getDisplayMetrics().density;
        chartBackground.dp = dp;

        roundChart = findViewById(R.id.chart);

        txtHeight = findViewById(R.id.txtHeight);
        txtWeight = findViewById(R.id.txtWeight);

        btnPrev = findViewById(R.id.btn_prev);
        btnNext = findViewById(R.id.btn_next);

        photoView = findViewById(R.id.photo_view);
        photoPager = findViewById(R.id.recycler_view);
        adapter = new PhotoPagerAdapter();
        photoPager.setAdapter(adapter);

        // listener() runs after init and replaces this with the activity's onClick, whose
        // photo_view case also just hides the photo.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                photoView.setVisibility(View.GONE);
            }
        });


    }

    @Override
    public void onClick(View v) {
        // The weight and height cases set both typeInfo and isWeight before redrawing, because
        // openChart reads typeInfo while btnSelect and the background read isWeight.
        switch (v.getId()) {
            // History and edit open other screens; onResume refetches the graph when this screen
            // comes back.
            case R.id.btn_top_history:
                startActivity(GrowthListActivity.class, null);
                break;
            case R.id.btnEdit:
                startActivity(GrowthActivity.class, null);
                break;
            case R.id.btn_weight:
                typeInfo = 1;
                isWeight = true;
                openChart();
                btnSelect(chartList, true);
                chartBackground.invalidate();
                break;
            case R.id.btn_height:
                typeInfo = 2;
                isWeight = false;
                openChart();
                btnSelect(chartList, false);
                chartBackground.invalidate();
                break;
            case R.id.photo_view:
                photoView.setVisibility(View.GONE);
                break;
            case R.id.btn_prev:
                changeRange(-1);
                break;
            case R.id.btn_next:
                changeRange(1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_view);
        setDrawerLayoutLock();
        init();
        listener();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a photo open, back only closes it and returns without calling super, so the press
        // does not reach the activity's default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (photoView.getVisibility() == View.VISIBLE) {
                photoView.setVisibility(View.GONE);
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the graph again on each resume, so the chart is rebuilt after returning from
        // the screens opened in onClick.
        getList();
        SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(getContext());
        weightUnit = userInfo.weightUnit;
        heightUnit = userInfo.heightUnit;
        SharedPrefUtil.BabyInfo currentBabyInfo = SharedPrefUtil.getCurrentBabyInfo(getContext());
        if (currentBabyInfo != null) {
            txtGender.setText(currentBabyInfo.gender.label);
        }
    }

    private void getList() {
        APIManager api = new APIManager(this);
        SharedPrefUtil.BabyInfo currentBabyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        // Without a selected baby nothing is requested, and whatever chart was built before stays
        // on screen.
        if (currentBabyInfo == null) {
            return;
        }
        APIManager.Pagination pagination = new APIManager.Pagination();
        pagination.limit = 1000;
        pagination.offset = 0;

        api.getGrowthGraph(currentBabyInfo.babyId, new APIManager.ApiCallback<BaseResponse<GrowthGraphResponse>>() {
            @Override
            public void onError(String code, String message) {
                // A failure only shows the server message as a toast; an empty message shows
                // nothing and the chart keeps its old content.
                if (!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }

            @Override
            public void onSucceed(BaseResponse<GrowthGraphResponse> data) {
                // addList's own btnSelect runs first. openChart is called only after chartObject
                // is set, because it returns early while chartObject is null.
                addList(data.data);
                chartObject = data.data;
                openChart();
                chartBackground.invalidate();
            }
        });
    }

    /**
     * Rebuilds the whole chart from chartObject for the current window and kind. It picks the
     * values in range, fills one series and sizes the y axis from measured values and standard
     * bounds. It then configures the renderers and swaps a new chart view into the layout.
     */
    private void openChart() {
        Log.d("openChart", "-----------chart start-----------------");
        // A tap before the graph has arrived only keeps the choice; getList draws it on arrival.
        if (chartObject == null) {
            return;
        }

        XYSeries weightSeries = new XYSeries("monthOfYearPoint");
        XYSeries heightSeries = new XYSeries("weekOfMonthPoint");

        Double chartMinY = 0.0;
        int startX;
        int endX;

        switch (viewRange) {
            case 0:
                startX = 0;
                endX = 12;
                break;
            case 1:
                startX = 12;
                endX = 24;
                break;
            case 2:
                startX = 24;
                endX = 36;
                break;
            default:
                startX = 0;
                endX = 37;
                break;
        }

        int dataCount = 0;

        SharedPrefUtil.getCurrentBabyInfo(getContext());

        // 표시할 데이터의 시작, 끝 위치 찾기
        int startIndex = 0;
        // startIndex ends as the last value whose month is at or before startX. endIndex starts at
        // 36 and drops to index j for a value whose month lies from endX up to the current
        // endIndex. With one value per month from month 0, the first window gets startIndex 0 and
        // endIndex 12.
        int endIndex = 36;
        for (int j = 0; j < chartObject.values.size(); j++) {
            int month = chartObject.values.get(j).month.intValue();
            if (month <= startX) {
                startIndex = j;
            }
            if (month >= endX && month <= endIndex) {
                endIndex = j;
            }
        }

        // 최대 최소 찾기용
        Float maxY = null;
        Float minY = null;
        Float seriesMaxY = null;
        Float seriesMinY = null;

        // 데이터 표출 및 최대 최소 찾기
        for (int j = startIndex; j < chartObject.values.size() && j <= endIndex; j++) {
            // A value is plotted only when non-null, but its standard bounds still widen maxY and
            // minY.
            GrowthGraphResponse.Value values = chartObject.values.get(j);

            Float value = null;
            Float stdMaxValue = null;
            Float stdMinValue = null;
            switch (typeInfo) {
                case 1:
                    value = values.weight;
                    stdMaxValue = values.stdMaxWeight;
                    stdMinValue = values.stdMinWeight;
                    if (value != null) {
                        dataCount++;
                        weightSeries.add(values.month.intValue(), value.floatValue());
                    }
                    break;
                case 2:
                    value = values.height;
                    stdMaxValue = values.stdMaxHeight;
                    stdMinValue = values.stdMinHeight;
                    if (value != null) {
                        dataCount++;
                        heightSeries.add(values.month.intValue(), value.floatValue());
                    }
                    break;
            }
            // maxY and minY track the standard bounds; seriesMaxY and seriesMinY track measured
            // values over the same range.
            if (stdMaxValue != null && (maxY == null || stdMaxValue > maxY)) {
                maxY = stdMaxValue;
            }
            if (stdMinValue != null && (minY == null || stdMinValue < minY)) {
                minY = stdMinValue;
            }
            if (value != null && (seriesMaxY == null || value > seriesMaxY)) {
                seriesMaxY = value;
            }
            if (value != null && (seriesMinY == null || value < seriesMinY)) {
                seriesMinY = value;
            }
        }

        // The axis takes the wider of the two spans. A measurement at or beyond a standard bound
        // replaces it: standard 3.0..10.0 with measured 2.8..9.5 gives minY 2.8 and maxY 10.0.
        if (maxY != null && seriesMaxY != null && !(maxY > seriesMaxY)) {
            maxY = seriesMaxY;
        }
        if (minY != null && seriesMinY != null && !(minY < seriesMinY)) {
            minY = seriesMinY;
        }

        // 데이터가 없는 경우 입력
        if (dataCount < 1) {
            // With no measurement in the window, points at y -10 are added at x 0, 30, and so on
            // up to endX (only x 0 for a 12-month window), so the dataset still has points. -10
            // lies below the axis whenever chartMinY is above it.
            for (int i = 1; i <= endX; i += 30) {
                switch (typeInfo) {
                    case 1:
                        weightSeries.add(i - 1, -10.0);
                        break;
                    case 2:
                        heightSeries.add(i - 1, -10.0);
                        break;
                }
            }
        }

        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        // dataTick is the y grid step: 1 kg, 2 lb, 5 cm or 0.2 ft. maxDataTick starts as a fixed
        // top (20 kg, or 100 cm, or 120 cm when the app location is LOCATION_CH) converted into
        // the user's unit, and is kept only when no standard maximum was found.
        Float dataTick = 1.0f;
        Double maxDataTick = 0.0;
        switch (typeInfo) {
            case 1:
                dataset.addSeries(weightSeries);
                switch (weightUnit) {
                    case UNIT_KG:
                        dataTick = 1.0f;
                        break;
                    case UNIT_LB:
                        dataTick = 2.0f;
                        break;
                }
                maxDataTick = UnitUtils.weightConv(Types.WeightUnit.UNIT_KG, weightUnit, 20.0);
                break;

            case 2:
                dataset.addSeries(heightSeries);
                switch (heightUnit) {
                    case UNIT_CM:
                        dataTick = 5f;
                        break;
                    case UNIT_FT:
                        dataTick = 0.2f;
                        break;
                }
                if (Settings.appLocation.equals(Types.Location.LOCATION_CH)) {
                    maxDataTick = UnitUtils.heightConv(Types.HeightUnit.UNIT_CM, heightUnit, 120.0);
                } else {
                    maxDataTick = UnitUtils.heightConv(Types.HeightUnit.UNIT_CM, heightUnit, 100.0);
                }
                break;
        }

        // Without any minimum the axis starts at 0 and minY becomes 0 for the formula below.
        // Otherwise the axis starts one step below floor(minY): minY 3.2 kg gives 2.
        if (minY == null) {
            minY = 0f;
        } else {
            chartMinY = Math.floor(minY) - dataTick;
        }
        // The top is floor(minY) plus a whole number of steps reaching past ceil(maxY); the 1.01
        // adds one step and absorbs float error. For 3.2..9.7 kg: 7 / 1 + 1.01 = 8.01, floored to
        // 8, top 11. For 49.5..75.2 cm: 27 / 5 + 1.01 = 6.41, floored to 6, top 79.
        if (maxY != null) {
            maxDataTick = Math.floor(minY) + dataTick * Math.floor((Math.ceil(maxY) - Math.floor(minY)) / dataTick + 1.01);
        }

        // The background view gets the same axis ranges so its drawing lines up with the chart.
        chartBackground.yMin = chartMinY.floatValue();
        chartBackground.yMax = maxDataTick.floatValue();

        chartBackground.xMin = startX;
        chartBackground.xMax = endX;

        chartBackground.isWeight = isWeight;

        XYSeriesRenderer renderer = new XYSeriesRenderer();

        renderer.setColor(Color.parseColor("#229e30"));
        renderer.setStroke(BasicStroke.SOLID);
        renderer.setLineWidth(2 * dp);
        renderer.setFillPoints(true);

        renderer.setDisplayChartValues(false);

        renderer.setDisplayBoundingPoints(true);
        renderer.setChartValuesSpacing(20f);
        renderer.setDisplayChartValuesDistance(9);

        switch (typeInfo) {
            case 1:
                renderer.setPointStyle(PointStyle.CIRCLE);
                break;

            default:
                renderer.setPointStyle(PointStyle.CIRCLE);
                break;
        }
        renderer.setPointStrokeWidth(2 * dp);

        XYMultipleSeriesRenderer multipleRenderer = new XYMultipleSeriesRenderer();

        // Automatic labels are turned off; the text labels added below are the ones shown.
        multipleRenderer.setXLabels(0);
        multipleRenderer.setYLabels(0);

        multipleRenderer.setChartTitleTextSize(40);
        multipleRenderer.setAxisTitleTextSize(40);
        multipleRenderer.setYLabelsColor(0, Color.parseColor("#000000"));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        renderer.setChartValuesTextSize(30);

        multipleRenderer.setLabelsTextSize(30); // 숫자 글자 크기
        multipleRenderer.setChartValuesTextSize(30);
        multipleRenderer.setGridColor(Color.parseColor("#dddddd"));
        multipleRenderer.setShowCustomTextGrid(true);
        multipleRenderer.setShowGrid(true);
        multipleRenderer.setBackgroundColor(Color.parseColor("#00ffffff"));
        multipleRenderer.setShowGridY(true);
        multipleRenderer.setShowGridX(true);
        multipleRenderer.setZoomButtonsVisible(false);
        multipleRenderer.setPanEnabled(false, false);
        // Click handling is switched on again further down; the later setClickEnabled call is the
        // one in effect when the chart is built.
        multipleRenderer.setClickEnabled(false);
        multipleRenderer.setZoomEnabled(false, false);
        multipleRenderer.setFitLegend(true);
        multipleRenderer.setZoomEnabled(false);
        multipleRenderer.setExternalZoomEnabled(false);
        multipleRenderer.setAntialiasing(true);
        multipleRenderer.setInScroll(false);
        multipleRenderer.setLegendHeight(20);
        multipleRenderer.setLabelsColor(Color.parseColor("#000000"));
        multipleRenderer.setMarginsColor(Color.parseColor("#00ffffff"));
        multipleRenderer.setShowLegend(false);
        multipleRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multipleRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        multipleRenderer.setXLabelsColor(Color.parseColor("#000000"));
        multipleRenderer.setBarSpacing(1);
        multipleRenderer.setTextTypeface("sans_serif", Typeface.NORMAL);
        multipleRenderer.setYAxisMax(maxDataTick);
        multipleRenderer.setYAxisMin(chartMinY);
        multipleRenderer.setXAxisMin(startX);
        multipleRenderer.setXAxisMax(endX);
        // These repeat the background and margins colors set above; the values set here are the
        // ones kept.
        multipleRenderer.setBackgroundColor(Color.TRANSPARENT);
        multipleRenderer.setMarginsColor(Color.WHITE);
        multipleRenderer.setApplyBackgroundColor(true);
        multipleRenderer.setPointSize(4 * dp);
        multipleRenderer.setMargins(new int[]{50, 50, 0, 20});

        // The background view gets the chart's margins except the third value, 80 instead of 0.
        chartBackground.margins = new int[]{50, 50, 80, 20};

        // One x label per month with both ends included, so each window shows 13 labels, such as 0
        // to 12.
        for (int i = startX; i <= endX; i++) {
            multipleRenderer.addXTextLabel(i, "" + i);
        }

        // Y labels start at chartMinY and step by dataTick while below maxDataTick plus 1: for an
        // axis of 2..11 kg that gives 2, 3, up to 11. Steps under 1 are rounded half-up to one
        // decimal, so float sums such as 0.6000001 ft are placed and shown as 0.6.
        for (Float i = chartMinY.floatValue(); i < maxDataTick + 1.0; i += dataTick) {
            if (dataTick >= 1f) {
                multipleRenderer.addYTextLabel(i, String.valueOf(i.intValue()));
            } else {
                BigDecimal bd = new BigDecimal(i);
                bd = bd.setScale(1, RoundingMode.HALF_UP);
                multipleRenderer.addYTextLabel(bd.doubleValue(), bd.toString());
            }
        }

        multipleRenderer.addSeriesRenderer(renderer);// 렌더러 적용
        multipleRenderer.setClickEnabled(true);// 클릭 활성화
        multipleRenderer.setSelectableBuffer(50);// 버퍼 설정

        RelativeLayout chart = findViewById(R.id.chart);
        mChart = org.achartengine.ChartFactory.getLineChartView(this, dataset, multipleRenderer);

        // The tap handler needs the axis top for vertical scaling, so it is copied into a final
        // local; endX is captured the same way.
        final Double chartMaxY = maxDataTick;
        mChart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a tap, every value in chartObject is checked, not only those in the window,
                // to find the measurement nearest the selected chart point and open its photo.
                org.achartengine.model.SeriesSelection seriesSelection = mChart.getCurrentSeriesAndPoint();
                if (seriesSelection != null) {
                    Double xValue = seriesSelection.getXValue();
                    Double yValue = seriesSelection.getValue();
                    Double nearestDistance = null;
                    GrowthGraphResponse.Value nearestValues = null;
                    Double xDiff;
                    Double yDiff;

                    for (int i = 1; i <= chartObject.values.size(); i++) {
                        GrowthGraphResponse.Value values = chartObject.values.get(i - 1);
                        // -100 marks a missing measurement so the negative check below skips it.
                        Float value = -100f;
                        switch (typeInfo) {
                            case 1:
                                if (values.weight != null) {
                                    value = values.weight;
                                }
                                break;
                            case 2:
                                if (values.height != null) {
                                    value = values.height;
                                }
                                break;
                        }

                        if (value < 0) {
                            continue;
                        }

                        // Both differences are scaled by the axis extent and the squared distance
                        // is compared with 1. With endX 12 and top 11, a tap at (6, 7) against
                        // month 5 at 6.5 kg gives (1/12)² + (0.5/11)² ≈ 0.0069 + 0.0021 = 0.009.
                        xDiff = (values.month - xValue) / endX;
                        yDiff = (yValue - value) / chartMaxY;

                        // 거리 1 이내
                        double distance = Math.pow(xDiff, 2) + Math.pow(yDiff, 2);
                        if (distance > 1) {
                            continue;
                        }

                        // 가장 가까운 점 찾기
                        if (nearestDistance == null || distance < nearestDistance) {
                            nearestDistance = distance;
                            nearestValues = values;
                        }
                    }
                    if (nearestValues != null) {
                        Log.d("openChart", "select point with image :" + nearestValues.month);
                        selectItem(nearestValues);
                    }
                } else {
                    Log.d("openChart", "seriesSelection is null");
                }
            }
        });
        // The chart from the previous call is dropped before the new one is added, so the layout
        // holds a single chart.
        chart.removeAllViews();
        chart.addView(mChart);
    }

    /**
     * Opens the photo for a value. Its first locally existing file name is looked up in mList,
     * which addList filled with the same existence check, and the pager jumps to that page. With
     * no such file the photo view is hidden.
     */
    private void selectItem(GrowthGraphResponse.Value values) {
        if (values.imageFileNames != null && values.imageFileNames.size() > 0) {
            for (String fileName : values.imageFileNames) {
                if (LocalFileUtil.getReadFile(this, "growth", fileName) != null) {
                    int position = mList.indexOf(fileName);
                    photoPager.setCurrentItem(position);
                    photoView.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }

        photoView.setVisibility(View.GONE);
    }

    /**
     * Pages come from mList. Each page is a newly inflated view that also serves as the page's key
     * object, which is why isViewFromObject compares the view with it and destroyItem removes it
     * from the container.
     */
    private class PhotoPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = LayoutInflater.from(GrowthViewActivity.this).inflate(R.layout.growth_photo_item, container, false);
            ImageView imgPhoto = pageView.findViewById(R.id.image_photo);
            String fileName = mList.get(position);
            // The image is loaded from its local file by path each time the pager creates this
            // page; the adapter keeps no copy of it.
            imgPhoto.setImageDrawable(Drawable.createFromPath(LocalFileUtil.getReadFile(GrowthViewActivity.this, "growth", fileName).getAbsolutePath()));
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }
}
