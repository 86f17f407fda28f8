/*
 * Records one breastfeeding session as two durations in seconds, one for the left side and one for
 * the right, plus a date, a time and a memo, and saves it as a new record or an update of an
 * existing one. Each side keeps a running flag, a start timestamp, a count of seconds, and a Timer
 * that repaints its label once a second on the UI thread. A positive "bundle_no_key" extra selects
 * edit mode: the record is fetched by id and dataSetting overwrites the fields, which otherwise
 * start at the current clock. Saving first stops any running stopwatch so its elapsed time is
 * added to the count, then asks for confirmation, calls the API, and finishes with result code
 * TIME on success.
 */
package com.beldanix.app.swtch.activity.breast_feeing;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.BreastFeedingRequest;
import com.beldanix.app.swtch.data.net.model.BreastFeedingResponse;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;
import com.beldanix.app.swtch.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class BreastFeedingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = BreastFeedingActivity.class.getSimpleName();

    private EditText editMemo = null;

    private TextView btnSave = null; // 保存

    private Button btnLeftStart = null;
    private Button btnRightStart = null;
    private Button btnDate = null;
    private Button btnTime = null;
    private Button txLeftTime = null;
    private Button txRightTime = null;

    private ImageView imgLeftBaby = null;
    private ImageView imgRightBaby = null;

    /**
     * A new Timer is built on each start and cancelled on each stop or in onDestroy, because a
     * cancelled java.util.Timer cannot schedule again.
     */
    private Timer leftTimer = null;
    private Timer rightTimer = null;
    /**
     * The now* fields seed the date and time picker dialogs; nowMonth is kept 1-based and turned
     * back to 0-based only when handed to DatePickerDialog.
     */
    private int nowHour = 0;
    private int nowMinute = 0;
    private int nowYear = 0;
    private int nowMonth = 0;
    private int nowDay = 0;

    /**
     * Counts hold seconds from finished runs and manual entries only; while a side runs, the label
     * shows count plus the elapsed time, and the elapsed time is added to the count only when the
     * side stops.
     */
    private int leftTimeCount = 0;
    private int rightTimeCount = 0;

    private boolean isLeftTimeStart = false;
    private boolean isRightTimeStart = false;


    /**
     * A non-null recordId means edit mode; getData sets it from the launching bundle, and the save
     * path uses it to choose update over create.
     */
    private String recordId = null;

    /**
     * Wall-clock start of the current run in milliseconds; elapsed time is derived from it on each
     * tick instead of counting ticks, so a late or skipped tick does not shift the total.
     */
    private long timeRightStarted = 0;
    private long timeLeftStarted = 0;

    /**
     * Serves both as the timer delay and period in milliseconds and as the result code passed to
     * setResult after a save.
     */
    private static final int TIME = 1000;

    /**
     * Bundle keys under which onSaveInstanceState stores the start timestamps and running flags.
     */
    private static final String IS_LEFT_STARTED = "IS_LIFT_STARTED";
    private static final String IS_RIGHT_STARTED = "IS_RIGHT_STARTED";
    private static final String SAVED_STATE_TIME_LEFT_STARTED = "SAVED_STATE_TIME_LIFT_STARTED";
    private static final String SAVED_STATE_TIME_RIGHT_STARTED = "SAVED_STATE_TIME_RIGHT_STARTED";

    @Override
    protected String getScreenName() {
        // Returns the first screen code when the intent carries a positive "bundle_no_key", the
        // same extra getData uses for edit mode, and the second otherwise.
        Intent intent = getIntent();
        int no = intent.getIntExtra("bundle_no_key", 0);
        if(no > 0){
            return "BRS004";
        }
        return "BRS001";
    }

    @Override
    protected void closeButtonClicked() {
        // The top close button and the back key both go through confirmFinishEditing.
        this.confirmFinishEditing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breast_feeing);

        if (savedInstanceState != null) {
            // 读取保存的状态（未使用）
            long timeRightSavedStarted = savedInstanceState.getLong(SAVED_STATE_TIME_RIGHT_STARTED);
            long timeRightSavedCurrent = System.currentTimeMillis();

            long timeLeftSavedStarted = savedInstanceState.getLong(SAVED_STATE_TIME_LEFT_STARTED);
            long timeLeftSavedCurrent = System.currentTimeMillis();

            savedInstanceState.getBoolean(IS_LEFT_STARTED);
            savedInstanceState.getBoolean(IS_RIGHT_STARTED);
        }

        // Order matters: init binds the views and fills the current time before listener attaches
        // handlers to them, and getData runs last so its asynchronous response overwrites those
        // defaults.
        init();
        listener();
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        topCenterTitleString(R.string.breastfeeding);
    }

    @Override
    protected void onDestroy() {
        // A side timer still running stops with the screen.
        if (leftTimer != null) leftTimer.cancel();
        if (rightTimer != null) rightTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        this.confirmFinishEditing();
    }


    @Override
    public void onSaveInstanceState(Bundle savedState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(savedState, outPersistentState);
        // Saves both start timestamps and both running flags under the keys declared above.
        savedState.putLong(SAVED_STATE_TIME_RIGHT_STARTED, timeRightStarted);
        savedState.putLong(SAVED_STATE_TIME_LEFT_STARTED, timeLeftStarted);
        savedState.putBoolean(IS_LEFT_STARTED, isLeftTimeStart);
        savedState.putBoolean(IS_RIGHT_STARTED, isRightTimeStart);
    }

    @Override
    protected void init() {
        super.init();
        topLeftBackTitle("");
        editMemo = findViewById(R.id.edit_memo);

        btnSave = findViewById(R.id.btn_save);
        btnSave.setVisibility(View.VISIBLE);

        btnLeftStart = findViewById(R.id.btn_left_start);
        btnRightStart = findViewById(R.id.btn_right_start);
        txLeftTime = findViewById(R.id.tx_left_time);
        txRightTime = findViewById(R.id.tx_right_time);

        imgLeftBaby = findViewById(R.id.img_left_baby);
        imgRightBaby = findViewById(R.id.img_right_baby);

        btnDate = findViewById(R.id.btnDate);
        btnTime = findViewById(R.id.btnTime);

        // Fills the date and time buttons with the device clock so a new record defaults to now.
        nowtimeSetting();
    }

    private void nowtimeSetting(){
        Calendar now = Calendar.getInstance();
        nowHour = now.get(Calendar.HOUR_OF_DAY);
        nowMinute = now.get(Calendar.MINUTE);
        nowYear = now.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, so March is stored here as 3.
        nowMonth = now.get(Calendar.MONTH) + 1;
        nowDay = now.get(Calendar.DAY_OF_MONTH);
        // Values below 10 get a leading zero: 9 hours 5 minutes becomes "09:05", and month 3, day
        // 7 gives a date ending ".03.07"; the save methods later parse this text with the patterns
        // "HH:mm" and "yyyy.MM.dd".
        String timeString = String.format("%s:%s", (nowHour > 9 ? nowHour + "" : "0" + nowHour), (nowMinute > 9 ? nowMinute + "" : "0" + nowMinute));
        String sDateString = String.format("%s.%s.%s", nowYear, (nowMonth > 9 ? nowMonth + "" : "0" + nowMonth), (nowDay > 9 ? nowDay + "" : "0" + nowDay));
        btnTime.setText(timeString);
        btnDate.setText(sDateString);
    }


    /**
     * 装载数据
     */
    private void getData() {
        // 收集编辑记录的参数
        Intent intent = this.getIntent();
        // Edit mode needs a positive "bundle_no_key" and, in that case, a bundle under
        // "bundle_key", since the bundle is used without a null check.
        if (intent != null && intent.getIntExtra("bundle_no_key", 0) > 0) {
            Bundle bundle = intent.getBundleExtra("bundle_key");
            // 记录id
            recordId = bundle.getString("bundle_record_id_key", null);
            // 请求数据
            sendInforOfBoard(recordId);
            // With the start buttons hidden, durations in edit mode can change only through the
            // duration picker.
            btnLeftStart.setVisibility(View.GONE);
            btnRightStart.setVisibility(View.GONE);
        }
    }

    /**
     * 设置数据
     */
    private void dataSetting(BreastFeedingResponse.Get record) {
        // 获取
        nowYear = record.datetime.getYear();
        // Joda's getMonthOfYear is 1-based, matching how nowMonth is kept elsewhere.
        nowMonth = record.datetime.getMonthOfYear();
        nowDay = record.datetime.getDayOfMonth();
        nowHour = record.datetime.getHourOfDay();
        nowMinute = record.datetime.getMinuteOfHour();
        // The record carries durations as strings; text that is not an integer makes parseInt
        // throw NumberFormatException.
        rightTimeCount = Integer.parseInt(record.durationSecRight);
        leftTimeCount = Integer.parseInt(record.durationSecLeft);

        if (recordId != null) {
            // 编辑模式
            btnTopMenuGone();
            topLeftBackTitle("");

        } else {
            // 新建模式
            btnTopMenuGone();
            topLeftBackTitle("");


        }

        // 记忆
        editMemo.setText(record.note);

        // 左侧时间
        txLeftTime.setText(UnitUtils.durationString(Integer.parseInt(record.durationSecLeft)));
        // 右侧时间
        txRightTime.setText(UnitUtils.durationString(Integer.parseInt(record.durationSecRight)));
        // 头部时间
        btnTime.setText(record.datetime.toString(DateTimeFormat.forPattern("HH:mm")));
        // 头部日期
        btnDate.setText(record.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd")));
    }


    private void sendInforOfBoard(String id) {
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        // 本地有宝宝id才发请求
        if (babyInfo == null) {
            return;
        }

        APIManager apiManager = new APIManager(BreastFeedingActivity.this);
        // The result arrives through the callback: on success dataSetting replaces the date, time,
        // counts and memo; on error only a non-empty message is toasted and the current-time
        // defaults stay.
        apiManager.getBreastFeeding(babyInfo.babyId, id, new APIManager.ApiCallback<BaseResponse<BreastFeedingResponse.Get>>() {
            @Override
            public void onError(String code, String message) {
                if (!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }

            @Override
            public void onSucceed(BaseResponse<BreastFeedingResponse.Get> response) {
                dataSetting(response.data);
            }
        });
    }

    /**
     * 事件监听
     */
    private void listener() {
        btnDate.setOnClickListener(this);
        btnTime.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnLeftStart.setOnClickListener(this);
        btnRightStart.setOnClickListener(this);
        // Tapping a duration label opens the manual minute and second picker for that side;
        // showDurationPicker ignores the tap while that side's stopwatch runs.
        txLeftTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BreastFeedingActivity.this.showDurationPicker(BreastFeedingActivity.this.getString(R.string.message_select), true);
            }
        });
        txRightTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BreastFeedingActivity.this.showDurationPicker(BreastFeedingActivity.this.getString(R.string.message_select), false);
            }
        });

    }

    @Override
    public void onClick(View view) {
        // 按钮监听
        switch (view.getId()) {
            // Opens the history screen without extras.
            case R.id.btn_top_history:
                startActivity(BreastHistoryActivity.class, null);
                break;
            case R.id.btnDate:
                datePicker();
                break;
            case R.id.btnTime:
                timePicker();
                break;
            case R.id.btn_save:
                // Running stopwatches are stopped before the request is built so their elapsed
                // seconds are folded into the counts; they stay stopped even if the confirmation
                // dialog is then cancelled.
                if (isLeftTimeStart) {
                    toggleLeftTimer(); // 点击开始或结束
                }

                if (isRightTimeStart) {
                    toggleRightTimer(); // 点击开始或结束
                }

                if (recordId != null) {
                    // 编辑模式
                    updateRecord(recordId);
                } else {
                    // 创建模式
                    createRecord();
                }
                break;
            case R.id.btn_left_start:
                toggleLeftTimer();
                break;
            case R.id.btn_right_start:
                toggleRightTimer();
                break;
            default:
                break;
        }
    }

    private void createRecord(){
        // The date and time are read back from the button text, not from the now* fields, so the
        // buttons must keep the "yyyy.MM.dd" and "HH:mm" forms.
        String time = btnTime.getText().toString(); // 时间
        String dateText = btnDate.getText().toString(); // 日期
        // The parse below uses the pattern "yyyy-MM-dd", so this converted string must come out in
        // that form.
        String date = Utils.toDateString(dateText, "yyyy.MM.dd", "yyyy-MM-dd");

        BreastFeedingRequest.Create request = new BreastFeedingRequest.Create();
        final TimeZone timeZone = TimeZone.getDefault();
        Log.d(TAG, "datetime=" + btnTime.getText().toString() + timeZone.getID());
        // The device timestamp is taken when save is tapped, before the user confirms.
        request.createdDatetimeOnDevice = DateTime.now();
        // Joins date and time, for example "...-03-07 09:05", and parses them in Joda's default
        // time zone; text not matching the pattern makes parseDateTime throw
        // IllegalArgumentException.
        request.datetime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").parseDateTime(date + " " + time);
        request.durationSecLeft = leftTimeCount;
        request.durationSecRight = rightTimeCount;
        request.note = editMemo.getText().toString();

        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        // 本地有宝宝id才发请求
        if (babyInfo == null) {
            return;
        }

        // The request is fully built before the dialog opens; OK sends it with the captured
        // babyInfo, Cancel only dismisses and sends nothing.
        CommonDialog dialog = new CommonDialog(BreastFeedingActivity.this);
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                // 创建
                APIManager apiManager = new APIManager(BreastFeedingActivity.this);
                apiManager.createBreastFeeding(babyInfo.babyId, request, new APIManager.ApiCallback<BaseResponse>() {
                    @Override
                    public void onError(String code, String message) {
                        if (!StringUtils.isEmpty(message)) {
                            ToastUtils.showShort(message);
                        }
                    }
                    @Override
                    public void onSucceed(BaseResponse response) {
                        // The screen closes only on success, so after an error the user stays on
                        // the screen with the data still entered.
                        setResult(TIME);
                        finish();
                    }
                });
                // The dialog closes as soon as the request is sent, without waiting for the
                // response.
                dialog.dismiss();
            }
        });

        dialog.showDialog("", getString(R.string.save_content), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
    }

    /**
     * Builds the same fields as createRecord except the device creation timestamp, and sends them
     * as an update of the record with the given id.
     */
    private void updateRecord(final String id){
        String time = btnTime.getText().toString(); // 时间
        String dateText = btnDate.getText().toString(); // 日期
        String date = Utils.toDateString(dateText, "yyyy.MM.dd", "yyyy-MM-dd");

        BreastFeedingRequest.Update request = new BreastFeedingRequest.Update();
        final TimeZone timeZone = TimeZone.getDefault();
        Log.d(TAG, "datetime=" + btnTime.getText().toString() + timeZone.getID());
        request.datetime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").parseDateTime(date + " " + time);
        request.durationSecLeft = leftTimeCount;
        request.durationSecRight = rightTimeCount;
        request.note = editMemo.getText().toString();

        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        // 本地有宝宝id才发请求
        if (babyInfo == null) {
            return;
        }

        CommonDialog dialog = new CommonDialog(BreastFeedingActivity.this);
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                // 更新
                APIManager apiManager = new APIManager(BreastFeedingActivity.this);
                apiManager.updateBreastFeeding(babyInfo.babyId, id, request, new APIManager.ApiCallback<BaseResponse>() {
                    @Override
                    public void onError(String code, String message) {
                        if (!StringUtils.isEmpty(message)) {
                            ToastUtils.showShort(message);
                        }
                    }
                    @Override
                    public void onSucceed(BaseResponse response) {
                        setResult(TIME);
                        finish();
                    }
                });
                dialog.dismiss();
            }
        });

        dialog.showDialog("", getString(R.string.save_content), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
    }


    /**
     * 左侧
     */
    private void toggleLeftTimer() {
        // The flag flips first and the branch below follows its new value, so one method both
        // starts and stops the left side.
        isLeftTimeStart = !isLeftTimeStart;
        if (isLeftTimeStart) {
            // 开始记录
            // Change both background and foreground colors
            btnLeftStart.setText(getString(R.string.stop));
            btnLeftStart.setTextColor(Color.parseColor("#ffffff"));
            btnLeftStart.setBackgroundResource(R.drawable.btn_growth_on);

            // The start time is captured before scheduling so the first tick already has a valid
            // reference.
            timeLeftStarted = System.currentTimeMillis();
            leftTimer = new Timer();
            // The first tick fires one second after start and then every second; TimerTask runs on
            // the Timer's background thread, so the view updates are posted with runOnUiThread.
            leftTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long currentTime = System.currentTimeMillis();
                            // Example: with a count of 60 and a run started 2500 ms ago, the
                            // elapsed value is 2 and the label shows 62 seconds; the face image
                            // alternates on even and odd elapsed seconds.
                            int currentDurationSeconds = (int) ((currentTime - timeLeftStarted) / 1000);
                            // 画面状态
                            updateLeftTimeValue(leftTimeCount + currentDurationSeconds);
                            // 变化左侧动画
                            imgLeftBaby.setImageResource(currentDurationSeconds % 2 == 0 ? R.drawable.ic_r_face : R.drawable.ic_l_face);
                        }
                    });
                }
            }, TIME, TIME);
        } else {
            // 结束记录
            // 复原button
            btnLeftStart.setText(getString(R.string.start));
            btnLeftStart.setTextColor(Color.parseColor("#999999"));
            btnLeftStart.setBackgroundResource(R.drawable.btn_growth_off_2);

            // 这里需要手动到定时器外写
            long currentTime = System.currentTimeMillis();
            // Integer division drops the part-second of each run: two runs of 1.9 seconds add 1 +
            // 1 = 2 seconds.
            int currentDurationSeconds = (int) ((currentTime - timeLeftStarted) / 1000);
            leftTimeCount += currentDurationSeconds;
            // 更新点击的小人
            updateLeftTimeValue(leftTimeCount);
            // The face returns to its resting image once the side stops.
            imgLeftBaby.setImageResource(R.drawable.ic_r_face);
            leftTimer.cancel();
        }
    }

    private void updateLeftTimeValue(int seconds) {
        // 时间变化
        txLeftTime.setText(UnitUtils.durationString(seconds));
    }

    /**
     * 右侧
     */
    private void toggleRightTimer() {
        // Mirrors toggleLeftTimer for the right side; the same start, tick and stop rules apply to
        // rightTimeCount and rightTimer.
        isRightTimeStart = !isRightTimeStart;
        if (isRightTimeStart) {
            // 开始记录
            // Change both background and foreground colors
            btnRightStart.setText(getString(R.string.stop));
            btnRightStart.setTextColor(Color.parseColor("#ffffff"));
            btnRightStart.setBackgroundResource(R.drawable.btn_growth_on);

            timeRightStarted = System.currentTimeMillis();
            rightTimer = new Timer();
            rightTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long currentTime = System.currentTimeMillis();
                            int currentDurationSeconds = (int) ((currentTime - timeRightStarted) / 1000);
                            // 画面状态
                            updateRightTimeValue(rightTimeCount + currentDurationSeconds);
                            // 变化右侧动画
                            imgRightBaby.setImageResource(currentDurationSeconds % 2 == 0 ? R.drawable.ic_r_face : R.drawable.ic_l_face);
                        }
                    });
                }
            }, TIME, TIME);
        } else {
            // 结束记录
            // 复原button
            btnRightStart.setText(getString(R.string.start));
            btnRightStart.setTextColor(Color.parseColor("#999999"));
            btnRightStart.setBackgroundResource(R.drawable.btn_growth_off_2);

            // 这里需要手动到定时器外写
            long currentTime = System.currentTimeMillis();
            int currentDurationSeconds = (int) ((currentTime - timeRightStarted) / 1000);
            rightTimeCount += currentDurationSeconds;
            // 更新点击的小人
            updateRightTimeValue(rightTimeCount);
            imgRightBaby.setImageResource(R.drawable.ic_r_face);
            rightTimer.cancel();
        }
    }

    private void updateRightTimeValue(int seconds) {
        // 时间变化
        txRightTime.setText(UnitUtils.durationString(seconds));
    }

    private void datePicker() {
        // The dialog opens on the stored date, with nowMonth - 1 because DatePicker months are
        // 0-based.
        DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // 日期组装
                nowYear = year;
                // Stored 1-based again, so a picked index of 2 becomes 3.
                nowMonth = monthOfYear + 1;
                nowDay = dayOfMonth;
                // The year padding only changes years below 10.
                String yearString = year > 9 ? year + "" : "0" + year;
                String monthString = (monthOfYear + 1) > 9 ? (monthOfYear + 1) + "" : "0" + (monthOfYear + 1);
                String dayString = dayOfMonth > 9 ? dayOfMonth + "" : "0" + dayOfMonth;
                String returnDate = String.format("%s.%s.%s", yearString, monthString, dayString);

                // 确认日期
                if (!compareDate(year, monthOfYear, dayOfMonth)) {
                    // compareDate receives the 0-based month; when it returns false the button
                    // keeps its old text, although the now* fields already hold the picked date.
                    return;
                }

                btnDate.setText(returnDate);
            }
        }, nowYear, nowMonth - 1, nowDay);

        dialog.show();
    }

    private void timePicker() {
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                nowHour = hourOfDay;
                nowMinute = minute;
                // Pads single digits the same way as nowtimeSetting, so 7 becomes "07".
                String hour = (hourOfDay > 9 ? hourOfDay : "0" + hourOfDay) + "";
                String minuteString = (minute > 9 ? minute : "0" + minute) + "";
                String timeString = String.format("%s:%s", hour, minuteString);

                btnTime.setText(timeString);
            }
        };
        // The last argument selects the 24-hour view, matching the "HH:mm" text the save path
        // parses.
        new TimePickerDialog(getContext(), timeSetListener, nowHour, nowMinute, true).show();
    }

    /**
     * 期望时间
     */
    private void showDurationPicker(String msg, boolean isLeft) {
        // A running side is not edited by hand, since stopping it later would add the elapsed time
        // on top of the value picked here.
        if (isLeft) {
            //正在点击左边，开关按钮
            if (isLeftTimeStart) {
                return;
            }
        } else {
            if (isRightTimeStart) {
                return;
            }
        }

        // The inflated picker layout is wrapped in a vertical LinearLayout that becomes the
        // dialog's view.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_time_picker, layout, false);
        layout.addView(content);

        int timeCount;
        if (isLeft) {
            timeCount = leftTimeCount;
        } else {
            timeCount = rightTimeCount;
        }

        // Splits the stored seconds into the two wheels: 125 seconds shows as 2 minutes and 5
        // seconds.
        int minValue = timeCount / 60;
        int secValue = timeCount % 60;

        NumberPicker minPicker = content.findViewById(R.id.min_picker);
        minPicker.setMinValue(0);
        // The minute wheel runs 0 to 45, so the largest duration enterable here is 45 * 60 + 59 =
        // 2759 seconds.
        minPicker.setMaxValue(45);
        // Blocking descendant focus keeps the wheel's text field from taking focus, so values
        // change by scrolling.
        minPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minPicker.setValue(minValue);
        minPicker.setWrapSelectorWheel(true);

        NumberPicker secPicker = content.findViewById(R.id.sec_picker);
        secPicker.setMinValue(0);
        secPicker.setMaxValue(59);
        secPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        secPicker.setValue(secValue);
        secPicker.setWrapSelectorWheel(true);

        // The cancel button has no listener and only closes the dialog, leaving the count
        // unchanged.
        new AlertDialog.Builder(this).setTitle(msg).setView(layout).setNegativeButton(this.getString(R.string.popup_btn_esc), null)
                .setPositiveButton(this.getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Example: 12 minutes and 30 seconds gives 750; the chosen value replaces
                        // the side's count rather than adding to it.
                        int durationSeconds = minPicker.getValue() * 60 + secPicker.getValue();

                        if (isLeft) {
                            leftTimeCount = durationSeconds;
                            updateLeftTimeValue(leftTimeCount);
                        } else {
                            rightTimeCount = durationSeconds;
                            updateRightTimeValue(rightTimeCount);
                        }
                    }
                }).show();
    }
}
