/*
 * Keeps a selected year, month (1..12) and week of month, plus a period mode, and reports every
 * change through the calendarUpdated hook, which subclasses override to act on that period. init
 * reads today's date, builds the week, year and month lists, wires the back/next buttons and
 * starts in week mode through term. Back/next step the current mode's unit and carry over into the
 * neighbouring month or year. The three labels open ListDialog pickers once listener() has
 * registered them. weekListSetting must run after every month or year change, since it rebuilds
 * weeklist for that month and clamps weekV to its size.
 */
package com.beldanix.app.swtch.activity.main;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.common.dialog.ListDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclasses must supply a layout holding every view id looked up in init and weekListSetting,
 * because only btnBack and btnNext are null-checked before use.
 */
public class SelectCalendarActivity extends BaseActivity implements View.OnClickListener {

    /**
     * True only until the first weekListSetting call, which therefore reads today's date; every
     * later call uses yearV and monthV instead.
     */
    private boolean firstState = true;
    /**
     * True only after the monthly button is clicked; the weekly and yearly buttons set it back to
     * false.
     */
    protected boolean weekState = false;

    protected Button btnBack, btnNext;
    protected Button btnWeekly, btnMonthly, btnInYears;
    protected TextView txWeek,txMonth,txYear;
    protected View weekLine,monthLine;
    protected LinearLayout viewWeek,viewMonth,viewYear;
    protected ImageView imgNoData;

    /**
     * Selected period; monthV runs 1..12 and indexes monthlist at monthV - 1.
     */
    protected int yearV = 0;
    protected int monthV = 0;
    protected int dayV = 0;

    /**
     * weekV is 1-based and indexes weeklist at weekV - 1, so it must stay within
     * 1..weeklist.size().
     */
    protected int weekV = 0;
    /**
     * Period mode: 1 is week, 2 is month, 3 is year; back/next do nothing for any other value.
     */
    protected int typeDay = 1;

    /**
     * Picker items: yearlist holds ten years from the current one backwards, monthlist twelve
     * items valued 1..12, and weeklist one item per week of the selected month valued 0..n-1.
     */
    protected ArrayList<ListDialog.SelectItem<Integer>> yearlist = new ArrayList<>();
    protected ArrayList<ListDialog.SelectItem<Integer>> monthlist = new ArrayList<>();
    protected ArrayList<ListDialog.SelectItem<Integer>> weeklist = new ArrayList<>();


    @Override
    protected void init(){
        super.init();

        // All lookups must finish before the list and button setup below, which writes into these
        // views.
        btnBack =       findViewById(R.id.btnBack);
        btnNext =       findViewById(R.id.btnNext);

        btnWeekly =     findViewById(R.id.btn_weekly);
        btnMonthly =    findViewById(R.id.btn_monthly);
        btnInYears =    findViewById(R.id.btn_in_years);

        txWeek =        findViewById(R.id.tx_week);
        txMonth =       findViewById(R.id.tx_month);
        txYear =        findViewById(R.id.tx_year);

        viewWeek =      findViewById(R.id.viewWeek);
        viewMonth =     findViewById(R.id.viewMonth);
        viewYear =      findViewById(R.id.viewYear);


        weekLine =      findViewById(R.id.week_line);
        monthLine =     findViewById(R.id.month_line);
        imgNoData =     findViewById(R.id.img_no_date);


        Calendar calendar = Calendar.getInstance();
        // Monday as first day changes which days fall in each WEEK_OF_MONTH, so week numbers here
        // and in weekListSetting must use the same setting. One minimal day puts the month's
        // leading days in week 1 whatever the locale, so WEEK_OF_MONTH is never 0.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(1);

        yearV = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so January becomes 1 here.
        monthV = calendar.get(Calendar.MONTH)+1;
        dayV = calendar.get(Calendar.DAY_OF_MONTH);

        weekV = calendar.get(Calendar.WEEK_OF_MONTH);

        // firstState is still true here, so the list is built for today's month.
        weekListSetting();

        yearListSetting();
        // monthListSetting reads monthV, so it must follow the date read above.
        monthListSetting();

        // btnSetting sends one week update, and term below sends a second one after fixing the
        // mode and the visible labels.
        btnSetting();
        term(R.id.btn_weekly);
    }

    /**
     * Registers this activity for the mode buttons and the three labels; init does not call it.
     */
    protected void listener(){
        btnWeekly.setOnClickListener(this);
        btnMonthly.setOnClickListener(this);
        btnInYears.setOnClickListener(this);
        txWeek.setOnClickListener(this);
        txMonth.setOnClickListener(this);
        txYear.setOnClickListener(this);
    }

    private void btnSetting(){


        calendarUpdated(yearV,monthV,weekV,"week");

        // findViewById returns null when the layout has no such button, and stepping is then
        // unavailable.
        if(btnBack!=null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps one unit of the current mode, then reports the new period with the
                    // matching type string; a week step can also change monthV and yearV.
                    switch (typeDay) {
                        case 1:
                            addWeek(-1);

                            calendarUpdated(yearV,monthV,weekV,"week");
                            break;
                        case 2:
                            addMonth(-1);
                            calendarUpdated(yearV,monthV,weekV,"month");
                            break;
                        case 3:
                            addYear(-1);
                            calendarUpdated(yearV,monthV,weekV,"year");
                            break;
                    }
                }
            });
        }
        if(btnNext!=null) {
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (typeDay) {
                        case 1:
                            addWeek(1);
                            calendarUpdated(yearV,monthV,weekV,"week");
                            break;
                        case 2:
                            addMonth(1);
                            calendarUpdated(yearV,monthV,weekV,"month");
                            break;
                        case 3:
                            addYear(1);
                            calendarUpdated(yearV,monthV,weekV,"year");
                            break;
                    }
                }
            });
        }
    }


    /**
     * Rebuilds weeklist because the same month in another year can span a different number of
     * weeks.
     */
    private void addYear(int v){
        yearV += v;


        txYear.setText(yearV+getString(R.string.inyear));
        weekListSetting();
    }
    /**
     * Example: with five weeks and weekV 5, stepping +1 gives 6 > 5, so weekV becomes 1 and the
     * next month is selected; stepping -1 from week 1 moves to the previous month's last week.
     */
    private void addWeek(int v){

        int num = weekV + v;
        if(num < 1){
            // 100 is clamped to the last week of the previous month
            weekV = 100;
            // addMonth rebuilds the list for the new month, so its size and the clamp on weekV
            // follow that month's week count.
            addMonth(-1);
        }else if(num > weeklist.size()){
            weekV = 1;
            addMonth(1);
        }else{
            weekV = num;
        }

        // Runs after any month change, so the label comes from the rebuilt list.
        txWeek.setText(weeklist.get(weekV -1).name);
    }
    /**
     * monthV is set before addYear runs, so the weekListSetting inside addYear already sees the
     * new month and year; example: monthV 1 with v = -1 gives 0, so monthV becomes 12 and the year
     * drops by one.
     */
    private void addMonth(int v){
        int num = monthV + v;

        if(num < 1){
            monthV = 12;
            addYear(-1);

        }else if(num > 12){
            monthV = 1;
            addYear(1);
        }else{
            monthV = num;
        }

        txMonth.setText(monthlist.get(monthV -1).name);
        // Rebuilds the week list and clamps weekV for the new month, which addWeek relies on when
        // it reads the label.
        weekListSetting();
    }

    /**
     * Hides all three labels and both separator lines, then shows only what the chosen mode uses:
     * week mode shows week, month and year; month mode shows month and year; year mode shows only
     * the year.
     */
    private void term(int id){

        btnWeekly.setSelected(false);
        btnMonthly.setSelected(false);
        btnInYears.setSelected(false);

        txWeek.setVisibility(View.INVISIBLE);
        txMonth.setVisibility(View.INVISIBLE);
        txYear.setVisibility(View.INVISIBLE);

        weekLine.setVisibility(View.INVISIBLE);
        monthLine.setVisibility(View.INVISIBLE);

        switch (id){
            case R.id.btn_weekly:
                btnWeekly.setSelected(true);

                txWeek.setVisibility(View.VISIBLE);
                weekLine.setVisibility(View.VISIBLE);

                txMonth.setVisibility(View.VISIBLE);
                monthLine.setVisibility(View.VISIBLE);

                txYear.setVisibility(View.VISIBLE);
                // typeDay must be 1 before weekListSetting, because weekLabel returns empty names
                // for other modes; this restores the names after a rebuild in month or year mode.
                typeDay = 1;
                weekListSetting();
                calendarUpdated(yearV,monthV,weekV,"week");
                break;
            case R.id.btn_monthly:
                btnMonthly.setSelected(true);

                txYear.setVisibility(View.VISIBLE);

                txMonth.setVisibility(View.VISIBLE);
                monthLine.setVisibility(View.VISIBLE);
                // The week list is not rebuilt here; month or year changes made in this mode
                // rebuild it with empty week names until week mode is chosen again.
                typeDay = 2;
                calendarUpdated(yearV,monthV,weekV,"month");
                break;
            case R.id.btn_in_years:
                btnInYears.setSelected(true);

                txYear.setVisibility(View.VISIBLE);
                typeDay = 3;
                calendarUpdated(yearV,monthV,weekV,"year");
                break;
        }

    }




    /**
     * Returns the label for week (1..6) only when type is 1. Any other type, or week outside 1..6,
     * gives an empty string.
     */
    private String weekLabel(int week, int type){
        String label = "";

        if(type==1)
        {
            switch (week)
            {
                case 1: label = getString(R.string.history_week1);
                    break;
                case 2: label = getString(R.string.history_week2);
                    break;
                case 3: label = getString(R.string.history_week3);
                    break;
                case 4: label = getString(R.string.history_week4);
                    break;
                case 5: label = getString(R.string.history_week5);
                    break;
                case 6: label = getString(R.string.history_week6);
                    break;
                default:
                    label="";
                    break;
            }
        }
        return label;
    }


    /**
     * Rebuilds weeklist for yearV/monthV, or for today's month on the first call, updates the week
     * label, and shows the fifth and sixth week legend rows only when the month has that many
     * weeks.
     */
    private void weekListSetting(){


        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setMinimalDaysInFirstWeek(1);

        Date startDay = new Date();

        if(!firstState){
            // Uses day 1, so the week maximum below is taken for that month.
            calendar.set(yearV,monthV-1,1);

        }

        firstState = false;

        calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // The week count follows the Monday-first setting and one minimal day in the first week:
        // a 31-day month starting on Sunday spans 6 weeks: day 1, then 2-8, and so on up to
        // 30-31.
        int maxWeeks = calendar.getActualMaximum(Calendar.WEEK_OF_MONTH);
        int nowWeeks = calendar.get(Calendar.WEEK_OF_MONTH);
        // The list is cleared and refilled in place, so pickers and addWeek see the new month's
        // weeks.
        weeklist.clear();
        for(int i = 0 ; i< maxWeeks ; i++)
        {
            // Names depend on typeDay; outside week mode they are empty strings.
            String weekName = weekLabel(i + 1, typeDay);
            Log.d("ysk-week", "weekName-" + weekName);
                weeklist.add(new ListDialog.SelectItem<>(weekName, i));

        }

        if(firstState) weekV=nowWeeks;
        // Clamps after a month change: week 6 selected in a month of 5 weeks gives weekV 5; this
        // also turns the value 100 set by addWeek into the last week.
        if(weekV>weeklist.size()) weekV=weeklist.size();
        txWeek.setText(weeklist.get(weekV -1).name);

        // Example: a 28-day month starting on Monday has 4 weeks, so both rows are hidden.
        findViewById(R.id.txt5thWeek).setVisibility(weeklist.size()>=5 ? View.VISIBLE : View.GONE);
        findViewById(R.id.txt6thWeek).setVisibility(weeklist.size()<6 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds twelve items named by number plus the month suffix and valued 1..12; needs monthV
     * already in range.
     */
    private void monthListSetting(){
        monthlist.clear();
        for(int i = 1 ; i<=12 ; i++){
            monthlist.add(new ListDialog.SelectItem<>(i+""+getString(R.string.month), i));
        }
        txMonth.setText(monthlist.get(monthV -1).name);
    }

    /**
     * Lists the current year and the nine before it, newest first; it is built once and not
     * cleared, and back/next can move yearV outside this range.
     */
    private void yearListSetting(){
        Calendar calendar = Calendar.getInstance();
        for(int i = 0 ; i<10 ; i++){
            int nowYear = calendar.get(Calendar.YEAR);
            yearlist.add(new ListDialog.SelectItem<>(nowYear+""+getString(R.string.inyear), nowYear));
            calendar.add(Calendar.YEAR,-1);
        }
        // Index 0 is the current year.
        txYear.setText(yearlist.get(0).name);
    }

    private void weekPopup(){
        ListDialog listDialog = new ListDialog(this);
        listDialog.setOnSelectItemListener(new ListDialog.OnSelectItemListener<Integer>() {
            @Override
            public void itemSelected(ListDialog.SelectItem<Integer> item, int index) {
                // weeklist indexes are 0-based, so index 2 selects week 3.
                weekV = index+1;
                txWeek.setText(item.name);
                calendarUpdated(yearV,monthV,weekV,"week");

            }
        });
        listDialog.showListDialog(getString(R.string.weekly), weeklist);
    }

    private void monthPopup(){
        ListDialog listDialog = new ListDialog(this);
        listDialog.setOnSelectItemListener(new ListDialog.OnSelectItemListener<Integer>() {
            @Override
            public void itemSelected(ListDialog.SelectItem<Integer> item, int index) {
                monthV =index+1;

                // Uses the same text format that monthListSetting builds.
                txMonth.setText(monthV +""+getString(R.string.month));
                // Must run before the update, so weekV is already clamped to the new month's week
                // count.
                weekListSetting();
                // The else branch covers every mode other than week.
                if(btnWeekly.isSelected()){
                    calendarUpdated(yearV,monthV,weekV,"week");
                }else{
                    calendarUpdated(yearV,monthV,weekV,"month");
                }
            }
        });
        listDialog.showListDialog(getString(R.string.month), monthlist);
    }

    private void yearPopup(){
        ListDialog listDialog = new ListDialog(this);
        listDialog.setOnSelectItemListener(new ListDialog.OnSelectItemListener<Integer>() {
            @Override
            public void itemSelected(ListDialog.SelectItem<Integer> item, int index) {
                // Takes the item value, which is the year itself, rather than the index, which
                // counts backwards from the current year.
                yearV = item.value;
                txYear.setText(yearV+""+getString(R.string.inyear));
                weekListSetting();
                if(btnWeekly.isSelected()){
                    calendarUpdated(yearV,monthV,weekV,"week");
                }else if(btnMonthly.isSelected()){
                    calendarUpdated(yearV,monthV,weekV,"month");
                }else{
                    calendarUpdated(yearV,monthV,weekV,"year");
                }
            }
        });
        listDialog.showListDialog(getString(R.string.year), yearlist);
    }

    /**
     * Hook called after every period change with type week, month or year; the base class does
     * nothing.
     */
    protected void calendarUpdated(Integer year,Integer month,Integer week, String type){
        //override
    }

    @Override
    public void onClick(View v) {
        // Labels open pickers; mode buttons set weekState and switch mode through term.
        switch (v.getId()){
            case R.id.tx_week:
                weekPopup();
                break;
            case R.id.tx_month:
                monthPopup();
                break;
            case R.id.tx_year:
                yearPopup();
                break;
            case R.id.btn_weekly:
                weekState = false;
                term(v.getId());
                break;
            case R.id.btn_monthly:
                weekState = true;
                term(v.getId());
                break;
            case R.id.btn_in_years:
                weekState = false;
                term(v.getId());
                break;
        }
    }

    /**
     * Hides the three legend views, then shows the given one; for the month legend, the fifth and
     * sixth week rows follow weeklist's size, as in weekListSetting.
     */
    public void settingLegend(LinearLayout view){

        viewWeek.setVisibility(View.GONE);
        viewMonth.setVisibility(View.GONE);
        viewYear.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        if(view==viewMonth){
            findViewById(R.id.txt5thWeek).setVisibility(weeklist.size()>=5 ? View.VISIBLE : View.GONE);
            findViewById(R.id.txt6thWeek).setVisibility(weeklist.size()<6 ? View.GONE : View.VISIBLE);
        }
    }


}
