/*
 * Runs the screen that records one bottle feeding: the amount (set with a bottle image, step
 * buttons and a vertical slider), the feeding type (one of three buttons), the date and time
 * (picker dialogs), a duration (a stopwatch or a minutes/seconds picker), and a memo. onCreate
 * calls init, then listener, then getData. When the intent carries a positive "bundle_no_key",
 * getData fetches an existing record and dataSetting fills the form from it. Saving asks for
 * confirmation, then sends either a create or an update request through APIManager, chosen by
 * whether recordId is set. The form fields, the now* date parts, durationSec and startedTime are
 * shared by the pickers, the stopwatch and both save paths.
 */
package com.beldanix.app.swtch.activity.bottle_feeding;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.SeekBar;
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
import com.beldanix.app.swtch.data.net.model.BottleFeedingRequest;
import com.beldanix.app.swtch.data.net.model.BottleFeedingResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;
import com.beldanix.app.swtch.utils.Utils;
import com.beldanix.app.swtch.widget.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Button clicks on date, time, save, stopwatch and the top history/chart buttons all arrive at
 * this activity's onClick. The feeding-type buttons, the duration text and the amount editor use
 * their own anonymous listeners.
 */
public class BottleFeedingActivity extends BaseActivity implements View.OnClickListener {

    // 計測時間（秒）
    private int durationSec = 0;
    // Log
    private static final String TAG = BottleFeedingActivity.class.getSimpleName();
    private ScrollView scrollView;
    private ArrayList<String> volumeList = new ArrayList<>();
    /**
     * Shows the date as "yyyy.MM.dd". createRecord and updateRecord parse this text back, so any
     * other format written here reaches the request parser.
     */
    private TextView txDate = null;

    /**
     * Shows the time as "HH:mm" on a 24-hour clock. It is joined with the date text when a record
     * is saved.
     */
    private TextView txTime = null;
    private EditText editMemo = null;
    private TextView btnSave = null;
    private Button btnTimer = null;
    private Button btnBreast = null;
    private Button btnPowdered = null;
    private Button btnMixed = null;
    private Button txtTimerValue = null;
    private int nowHour = 0;
    private int nowMinute = 0;
    /**
     * Non-null only when an existing record was opened through the intent extras; save then
     * updates that record instead of creating one.
     */
    private String recordId = null;
    private int nowYear = 0;
    /**
     * Stored 1-based (January is 1). datePicker subtracts one before handing it to
     * DatePickerDialog, which counts months from 0.
     */
    private int nowMonth = 0;
    private int nowDay = 0;
    private int userNumber = 0;
    private CountDownTimer countDownTimer;
    /**
     * 0 is breast, 1 is powdered, 2 is mixed. These are the values sent in create and update
     * requests and matched in dataSetting.
     */
    private int feedingType = 0;
    private BottleEdit bottleEdit = null;
    /**
     * True while the stopwatch runs. It decides whether a press on btnTimer starts or stops it.
     */
    private boolean timerState = false;
    private int bundleNo = 0;
    /**
     * Start instant of the running stopwatch, or null when it is stopped. The duration text
     * ignores taps while this is set.
     */
    private DateTime startedTime = null;

    /**
     * Keeps the amount value, its unit and its slider range together with the views that edit it.
     * val is kept in unit values between min and max. The slider's integer progress counts steps,
     * so progress = val / (max - min) * slider max.
     */
    static class BottleEdit {
        public Float val;
        public Types.QuantityUnit unit;
        /**
         * Defaults that setValAndUnit overwrites. max and step depend on the unit, and min stays
         * 0.
         */
        public float max = 100.0f;
        public float min = 0.0f;
        public float step = 5.0f;

        public ImageView bottleImg;
        public View upBtn;
        public View downBtn;
        public Button textView;
        public VerticalSeekBar slider;
        public View sliderLayout;
        public View sliderPopup;
        public TextView seekbarTextView = null;

        /**
         * Must run after every view field has been assigned, because each listener below
         * dereferences them.
         */
        public void init(final Activity context) {
            // The slider overlay starts hidden. Tapping the bottle or the amount text opens it,
            // and tapping the overlay outside the popup closes it.
            sliderLayout.setVisibility(View.GONE);
            sliderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sliderLayout.setVisibility(View.GONE);
                }
            });
            // A listener on the popup makes it consume its own taps, so a tap inside the popup
            // does not reach the overlay's hiding handler.
            sliderPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ignore, because of onClick event capture.
                }
            });
            // Moves the thumb to the current value before showing the overlay. With millilitres
            // and val 150: 150 / 330 * 66 = 30.
            bottleImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int progress = Math.round(val / (max - min) * slider.getMax());
                    slider.setProgressAndThumb(progress);
                    sliderLayout.setVisibility(View.VISIBLE);
                }
            });
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int progress = Math.round(val / (max - min) * slider.getMax());
                    slider.setProgressAndThumb(progress);
                    sliderLayout.setVisibility(View.VISIBLE);
                }
            });
            // Adds one step and clamps to max. With millilitres, 325 + 5 = 330, and 330 + 5 is
            // held at 330.
            upBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The local val shadows the field, so the field is read through
                    // BottleEdit.this.
                    float val = BottleEdit.this.val + step;
                    if (val > max) {
                        val = max;
                    }
                    setVal(val, context);
                }
            });
            downBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    float val = BottleEdit.this.val - step;
                    if (val < min) {
                        val = min;
                    }
                    setVal(val, context);
                }
            });
            // Stops the surrounding ScrollView from taking over the gesture while the thumb is
            // pressed, so a vertical drag moves the slider instead of scrolling the page. Control
            // is handed back on release.
            slider.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        default:
                    }
                    // Forwards the event to the slider itself and reports it handled, so the seek
                    // bar still tracks the drag.
                    view.onTouchEvent(motionEvent);
                    return true;
                }
            });
            slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    setValByProgress(progress, context);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        /**
         * Stores the value as given and derives the thumb position from it. It does no clamping;
         * the step buttons clamp before calling.
         */
        public void setVal(float val, Activity context) {
            this.val = val;
            int progress = Math.round(val / (max - min) * slider.getMax());
            Log.d("Slider", String.format("setVal: %.1f, %d", val, progress));
            updateView(context, progress);
        }

        /**
         * Chooses range and granularity by unit. Millilitres go up to 330 in steps of 5, which
         * gives a slider max of 330 / 5 = 66. Any other unit goes up to 10 in steps of 0.2. The
         * slider max must be set before setVal, which divides by it.
         */
        public void setValAndUnit(float val, Types.QuantityUnit unit, Activity context) {
            this.unit = unit;
            if (Types.QuantityUnit.UNIT_ML.equals(unit)) {
                this.max = 330.0f;
                this.step = 5.0f;
            } else {
                this.max = 10.0f;
                this.step = 0.2f;
            }
            slider.setMax((int) (this.max / this.step));
            setVal(val, context);
        }

        /**
         * Converts slider progress back into a value snapped to a whole number of steps. With
         * millilitres, progress 30 gives pos 30/66 and 66 steps; round(30) = 30, so val = 330 * 30
         * / 66 = 150. Out-of-range progress is clamped first.
         */
        public void setValByProgress(int progress, Activity context) {
            if (progress > slider.getMax()) {
                progress = slider.getMax();
            }
            if (progress < 0) {
                progress = 0;
            }
            float pos = (float) progress / slider.getMax();
            int steps = (int) ((max - min) / step);
            val = min + (max - min) * Math.round(pos * steps) / steps;
            Log.d("Slider", String.format("setValByProgress: %.1f, %d", val, progress));
            updateView(context, progress);
        }

        /**
         * Writes the formatted value to the amount button and, when present, to the slider popup
         * label, then picks a bottle picture.
         */
        public void updateView(Activity context, int progress) {
            textView.setText(unit.formatValue(Double.valueOf(val)));
            if (seekbarTextView != null) {
                seekbarTextView.setText(unit.formatValue(Double.valueOf(val)));
            }
            // Scales progress onto 0..66 whatever the unit, so the picture follows the fill ratio.
            // The array below holds 67 entries, and indexes 0 and 1 share the first image.
            // Example: progress 25 of 50 gives round(33.0) = 33.
            int bottlePos = (int) Math.round(66.0 * progress / slider.getMax());
            int[] bottleImages = {
                    R.drawable.img_330ml_01,
                    R.drawable.img_330ml_01,
                    R.drawable.img_330ml_02,
                    R.drawable.img_330ml_03,
                    R.drawable.img_330ml_04,
                    R.drawable.img_330ml_05,
                    R.drawable.img_330ml_06,
                    R.drawable.img_330ml_07,
                    R.drawable.img_330ml_08,
                    R.drawable.img_330ml_09,
                    R.drawable.img_330ml_10,
                    R.drawable.img_330ml_11,
                    R.drawable.img_330ml_12,
                    R.drawable.img_330ml_13,
                    R.drawable.img_330ml_14,
                    R.drawable.img_330ml_15,
                    R.drawable.img_330ml_16,
                    R.drawable.img_330ml_17,
                    R.drawable.img_330ml_18,
                    R.drawable.img_330ml_19,
                    R.drawable.img_330ml_20,
                    R.drawable.img_330ml_21,
                    R.drawable.img_330ml_22,
                    R.drawable.img_330ml_23,
                    R.drawable.img_330ml_24,
                    R.drawable.img_330ml_25,
                    R.drawable.img_330ml_26,
                    R.drawable.img_330ml_27,
                    R.drawable.img_330ml_28,
                    R.drawable.img_330ml_29,
                    R.drawable.img_330ml_30,
                    R.drawable.img_330ml_31,
                    R.drawable.img_330ml_32,
                    R.drawable.img_330ml_33,
                    R.drawable.img_330ml_34,
                    R.drawable.img_330ml_35,
                    R.drawable.img_330ml_36,
                    R.drawable.img_330ml_37,
                    R.drawable.img_330ml_38,
                    R.drawable.img_330ml_39,
                    R.drawable.img_330ml_40,
                    R.drawable.img_330ml_41,
                    R.drawable.img_330ml_42,
                    R.drawable.img_330ml_43,
                    R.drawable.img_330ml_44,
                    R.drawable.img_330ml_45,
                    R.drawable.img_330ml_46,
                    R.drawable.img_330ml_47,
                    R.drawable.img_330ml_48,
                    R.drawable.img_330ml_49,
                    R.drawable.img_330ml_50,
                    R.drawable.img_330ml_51,
                    R.drawable.img_330ml_52,
                    R.drawable.img_330ml_53,
                    R.drawable.img_330ml_54,
                    R.drawable.img_330ml_55,
                    R.drawable.img_330ml_56,
                    R.drawable.img_330ml_57,
                    R.drawable.img_330ml_58,
                    R.drawable.img_330ml_59,
                    R.drawable.img_330ml_60,
                    R.drawable.img_330ml_61,
                    R.drawable.img_330ml_62,
                    R.drawable.img_330ml_63,
                    R.drawable.img_330ml_64,
                    R.drawable.img_330ml_65,
                    R.drawable.img_330ml_66,
            };
            bottleImg.setImageResource(bottleImages[bottlePos]);
        }
    }

    /**
     * Renders a seconds count with UnitUtils.durationString. The stopwatch ticks and each place
     * that changes durationSec share this method.
     */
    private void updateTimeValue(int durationSec) {
        txtTimerValue.setText(UnitUtils.durationString(durationSec));
    }

    /**
     * Binds the views, builds the amount editor with the user's unit and a value of 0, and fills
     * date and time from the clock. It also creates the stopwatch ticker without starting it and
     * wires the feeding-type buttons. btnBreast must already be assigned when this runs.
     */
    @Override
    protected void init() {
        super.init();
        topLeftBackTitle("");
        scrollView = findViewById(R.id.scrollView);
        btnTimer = findViewById(R.id.btnTimer);
        btnPowdered = findViewById(R.id.btnPowdered);
        btnMixed = findViewById(R.id.btnMixed);
        txDate = findViewById(R.id.btnDate);
        txTime = findViewById(R.id.btnTime);

        bottleEdit = new BottleEdit();
        bottleEdit.bottleImg = findViewById(R.id.img_bottle);
        bottleEdit.upBtn = findViewById(R.id.btn_bottle_up);
        bottleEdit.downBtn = findViewById(R.id.btn_bottle_down);
        bottleEdit.slider = findViewById(R.id.seekbar);
        bottleEdit.sliderLayout = findViewById(R.id.seekbar_layout);
        bottleEdit.sliderPopup = findViewById(R.id.seekbar_popup);
        bottleEdit.textView = findViewById(R.id.btnAmount);
        bottleEdit.seekbarTextView = findViewById(R.id.seekbar_text);
        bottleEdit.init(this);
        bottleEdit.setValAndUnit(0.0f, userInfo.quantityUnit, BottleFeedingActivity.this);
        
        editMemo = findViewById(R.id.edit_memo);
        btnSave = findViewById(R.id.btn_save);
        btnSave.setVisibility(View.VISIBLE);

        txtTimerValue = findViewById(R.id.btnTimerValue);

        // nowtimeSetting on the next line overwrites this text with the padded "yyyy.MM.dd" form.
        txDate.setText(Calendar.getInstance().get(Calendar.YEAR) + "." + Calendar.getInstance().get(Calendar.MONTH) + "1." + Calendar.getInstance().get(Calendar.DATE));
        nowtimeSetting();
        countDownTimer();
        editMemo.setEnabled(true);
        // The three type buttons behave as a radio group: each click selects itself, clears the
        // other two and sets feedingType to its code.
        btnBreast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedingType = 0;
                btnBreast.setSelected(true);
                btnPowdered.setSelected(false);
                btnMixed.setSelected(false);
            }
        });
        btnPowdered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedingType = 1;
                btnPowdered.setSelected(true);
                btnBreast.setSelected(false);
                btnMixed.setSelected(false);
            }
        });
        btnMixed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedingType = 2;
                btnMixed.setSelected(true);
                btnBreast.setSelected(false);
                btnPowdered.setSelected(false);
            }
        });

        // The manual duration picker opens only while the stopwatch is stopped. A picked value
        // would otherwise mix with the running measurement.
        txtTimerValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (startedTime != null) {
                    return;
                }
                showDurationPicker(getString(R.string.message_select));
            }
        });

        // Scrolls to the top once more after layout has run. The immediate call below can come
        // before the content has a size.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });
        scrollView.scrollTo(0, 0);
        setupUI(getWindow().getDecorView().getRootView());
        seekbarSetting();
    }



    /**
     * The system back key and the close button both go through confirmFinishEditing instead of
     * leaving straight away.
     */
    @Override
    public void onBackPressed() {
        confirmFinishEditing();
    }

    @Override
    protected void closeButtonClicked() {
        confirmFinishEditing();
    }

    /**
     * Reports "BTL005" when the intent asks to edit an existing record (positive "bundle_no_key")
     * and "BTL001" otherwise, including when there is no intent.
     */
    @Override
    protected String getScreenName() {
        if (getIntent() != null) {
            int bundleNo = getIntent().getIntExtra("bundle_no_key", 0);
            if (bundleNo > 0)
                return "BTL005";
            else
                return "BTL001";
        }
        return "BTL001";
    }

    /**
     * Returns the form to a new-entry state. It stops the ticker, resets the duration to 0, resets
     * the amount to 0 in the user's unit, deselects the breast and powdered buttons, empties the
     * memo and takes date and time from the clock again.
     */
    private void clearForm() {
        countDownTimer.cancel();
        durationSec = 0;
        updateTimeValue(durationSec);
        bottleEdit.setValAndUnit(0.0f, userInfo.quantityUnit, BottleFeedingActivity.this);
        btnBreast.setSelected(false);
        btnPowdered.setSelected(false);
        bottleEdit.setVal(0.0f, BottleFeedingActivity.this);
        editMemo.setText("");
        nowtimeSetting();
    }

    /**
     * Builds a create request from the form and sends it only after the user confirms in the
     * dialog. With no current baby in SharedPrefUtil it returns without any message.
     */
    private void createRecord() {
        String date = txDate.getText().toString();
        // The date text is in "yyyy.MM.dd" form and becomes "yyyy-MM-dd". Together with the
        // "HH:mm" time it forms the text that the pattern below parses, e.g. "2020-03-07 08:05".
        date = Utils.toDateString(date, "yyyy.MM.dd", "yyyy-MM-dd");
        String time = txTime.getText().toString();
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        if (babyInfo == null) {
            return;
        }
        BottleFeedingRequest.Create params = new BottleFeedingRequest.Create();
        params.createdDatetimeOnDevice = DateTime.now();
        params.datetime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").
                parseDateTime(date + " " + time);
        // The amount goes out as the Float's string form, e.g. "150.0", along with the unit's id.
        params.quantity = bottleEdit.val.toString();
        params.quantityUnit = bottleEdit.unit.id;
        params.feedingType = feedingType;
        // A stopwatch still running adds its elapsed seconds.
        params.durationSec = durationSec + getDurationFromTimer();
        params.note = editMemo.getText().toString();
        final CommonDialog dialog = new CommonDialog(BottleFeedingActivity.this);
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                // The request starts when OK is pressed, and the dialog closes at once without
                // waiting for the reply. On success the activity finishes with result code 1000.
                // On error it shows the server message, if one came back, and stays open.
                new APIManager(BottleFeedingActivity.this).
                        createBottleFeeding(babyInfo.babyId, params, new APIManager.ApiCallback<BaseResponse>() {
                    @Override
                    public void onError(String errorCode, String message) {
                        if (!StringUtils.isEmpty(message))
                            ToastUtils.showShort(message);
                    }

                    @Override
                    public void onSucceed(BaseResponse response) {
                        setResult(1000);
                        finish();
                    }
                });
                dialog.dismiss();
            }
        });
        dialog.showDialog("", getString(R.string.save_content), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
    }

    /**
     * Sends the form's values as an update of the record with the given id, after the same
     * confirmation dialog as createRecord. Only durationSec is sent: getData hides the stopwatch
     * button in edit mode, so no run is in progress here.
     */
    private void updateRecord(String id) {
        String date = txDate.getText().toString();
        date = Utils.toDateString(date, "yyyy.MM.dd", "yyyy-MM-dd");
        String time = txTime.getText().toString();
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        if (babyInfo == null) {
            return;
        }
        BottleFeedingRequest.Update params = new BottleFeedingRequest.Update();
        params.datetime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").
                parseDateTime(date + " " + time);
        params.quantity = bottleEdit.val.toString();
        params.quantityUnit = bottleEdit.unit.id;
        params.feedingType = feedingType;
        params.durationSec = durationSec;
        params.note = editMemo.getText().toString();
        final CommonDialog dialog = new CommonDialog(BottleFeedingActivity.this);
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                new APIManager(BottleFeedingActivity.this).
                        updateBottleFeeding(babyInfo.babyId, id, params, new APIManager.ApiCallback<BaseResponse>() {
                    @Override
                    public void onError(String errorCode, String message) {
                        if (!StringUtils.isEmpty(message))
                            ToastUtils.showShort(message);
                    }

                    @Override
                    public void onSucceed(BaseResponse response) {
                        // With recordId set, the activity finishes with result 1000 as after a
                        // create. Otherwise the form is cleared for a new entry.
                        if (recordId != null) {
                            setResult(1000);
                            finish();
                        } else {
                                clearForm();
                        }
                    }
                });
                dialog.dismiss();
            }
        });
        dialog.showDialog("", getString(R.string.save_content), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottle_feeding);
        // btnBreast is looked up here, before init(), because init() attaches its click listener
        // and would fail on a null field. Selecting it makes breast (feedingType 0) the default.
        btnBreast = findViewById(R.id.btnBrest);
        btnBreast.setSelected(true);
        init();
        listener();
        getData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        topCenterTitleString(R.string.bottle_feeding);
    }

    private void seekbarSetting() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    }

    /**
     * Reads the intent extras. A positive "bundle_no_key" means edit mode: the record id comes
     * from the "bundle_key" bundle under "bundle_record_id_key", the record is fetched, and the
     * stopwatch button is hidden.
     */
    private void getData() {
        if (getIntent() == null) {
            return;
        }

        bundleNo = getIntent().getIntExtra("bundle_no_key", 0);
        if (bundleNo > 0) {
            Bundle bundle = getIntent().getBundleExtra("bundle_key");
            recordId = bundle.getString("bundle_record_id_key", null);
            sendInforOfBoard(recordId);
            btnTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches one record of the current baby. dataSetting fills the form when the reply arrives,
     * so until then the form shows the defaults from init. Errors only show a toast.
     */
    private void sendInforOfBoard(String recordId) {
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        if (babyInfo == null) {
            return;
        }
        new APIManager(this).getBottleFeeding(babyInfo.babyId, recordId, new APIManager.ApiCallback<BaseResponse<BottleFeedingResponse.Get>>() {
            @Override
            public void onError(String errorCode, String message) {
                if (!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }

            @Override
            public void onSucceed(BaseResponse<BottleFeedingResponse.Get> response) {
                dataSetting(response.data);
            }
        });
    }

    /**
     * Copies a fetched record into the form and into the state that later saves read. Both
     * branches of the first if do the same thing.
     */
    private void dataSetting(BottleFeedingResponse.Get record) {
        if (recordId != null) {
            btnTopMenuGone();
            topLeftBackTitle("");
        }else{
            btnTopMenuGone();
            topLeftBackTitle("");
        }

        Integer feedingState = null;
        String memotext = record.note;
        // The record time is split into numbers so the pickers open on it. nowMonth comes straight
        // from "MM" and so is 1-based, matching nowtimeSetting.
        String recordDate = record.datetime.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
        String recordTime = record.datetime.toString(DateTimeFormat.forPattern("HH:mm"));
        String[] times = recordTime.split(":");
        String[] dates = recordDate.split("-");
        if (dates.length >= 3) {
            nowYear = Integer.parseInt(dates[0]);
            nowMonth = Integer.parseInt(dates[1]);
            nowDay = Integer.parseInt(dates[2]);
        }
        if (times.length >= 2) {
            nowHour = Integer.parseInt(times[0]);
            nowMinute = Integer.parseInt(times[1]);
        }
        editMemo.setText(memotext);

            // The amount editor takes the record's unit, so the slider range follows that unit and
            // not the user's current setting.
            Types.QuantityUnit currentUnit = Types.QuantityUnit.valueOf(record.quantityUnit);
            if (currentUnit != null) {
                bottleEdit.setValAndUnit(Float.valueOf(record.quantity), currentUnit, BottleFeedingActivity.this);
            }

        // Maps the server's type constants onto the 0/1/2 codes and the matching button. A value
        // matching none of the three leaves feedingType and the buttons as they were.
        feedingState = record.feedingType;
        if (feedingState.equals(BottleFeedingResponse.FEEDING_TYPE_BREAST)) {
            btnBreast.setSelected(true);
            btnPowdered.setSelected(false);
            btnMixed.setSelected(false);
            feedingType = 0;
        } else if (feedingState.equals(BottleFeedingResponse.FEEDING_TYPE_MILK)) {
            btnPowdered.setSelected(true);
            btnBreast.setSelected(false);
            btnMixed.setSelected(false);
            feedingType = 1;
        } else if (feedingState.equals(BottleFeedingResponse.FEEDING_TYPE_MIXED)) {
            btnMixed.setSelected(true);
            btnPowdered.setSelected(false);
            btnBreast.setSelected(false);
            feedingType = 2;
        }
        // A missing duration counts as 0 seconds.
        Integer durationSec = record.durationSec;
        if (durationSec != null) {
            this.durationSec = durationSec.intValue();
        } else {
            this.durationSec = 0;
        }
        updateTimeValue(this.durationSec);
        // The date goes back into "yyyy.MM.dd", the form that createRecord and updateRecord expect
        // to read.
        txDate.setText(Utils.toDateString(recordDate, "yyyy-MM-dd", "yyyy.MM.dd"));
        txTime.setText(record.datetime.toString(DateTimeFormat.forPattern("HH:mm")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDate: {
                datePicker();
                break;
            }
            case R.id.btnTime: {
                timePicker();
                break;
            }

            case R.id.btn_save:
                // A missing recordId means a new entry; otherwise the loaded record is updated.
                if (recordId == null) {
                    createRecord();
                } else {
                    updateRecord(recordId);
                }
                break;
            // The memo is cleared before moving on to the history screen.
            case R.id.btn_top_history: {
                editMemo.setText("");
                startActivity(BottleHistoryActivity.class, null);
                break;
            }
            case R.id.btn_top_chart: {
                startActivity(BottleChartActivity.class, null);
                break;
            }

            // Stopping adds the finished run to durationSec, so runs build up. For example, 60
            // seconds already stored plus a 30-second run shows 90. Starting records the start
            // instant and starts the display refresh.
            case R.id.btnTimer:
                if (timerState) {
                    countDownTimer.cancel();
                    durationSec += getDurationFromTimer();
                    updateTimeValue(durationSec);
                    startedTime = null;
                    timerState = false;
                    btnTimer.setText(getString(R.string.start));
                } else {
                    btnTimer.setSelected(true);
                    btnTimer.setText(getString(R.string.stop));
                    startedTime = new DateTime();
                    countDownTimer.start();
                    timerState = true;
                }
                break;
        }
    }

    /**
     * Whole seconds since the stopwatch started, or 0 when it is stopped. The millisecond
     * difference is cast to int and then divided, so 2500 ms gives 2.
     */
    private int getDurationFromTimer() {
        if (startedTime != null) {
            DateTime now = new DateTime();
            return (int) (now.getMillis() - startedTime.getMillis()) / 1000;
        }
        return 0;
    }

    /**
     * Routes these four views to onClick. The type buttons and the amount editor were wired in
     * init.
     */
    private void listener() {
        btnTimer.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        txDate.setOnClickListener(this);
        txTime.setOnClickListener(this);
    }

    /**
     * Opens a minutes/seconds wheel dialog preset from durationSec. 125 seconds shows as 2 and 5.
     * OK stores min * 60 + sec; Cancel has no listener and leaves the value unchanged.
     */
    private void showDurationPicker(String startString) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(layoutParams);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View popupView = inflater.inflate(R.layout.dialog_time_picker, layout, false);
        layout.addView(popupView);

        int min = durationSec / 60;
        int sec = durationSec % 60;

        final NumberPicker minPicker = popupView.findViewById(R.id.min_picker);
        minPicker.setMinValue(0);
        // The minute wheel stops at 45, so a duration entered through this dialog is at most 45 *
        // 60 + 59 = 2759 seconds.
        minPicker.setMaxValue(45);
        minPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        minPicker.setValue(min);
        minPicker.setWrapSelectorWheel(true);

        final NumberPicker secPicker = popupView.findViewById(R.id.sec_picker);
        secPicker.setMinValue(0);
        secPicker.setMaxValue(59);
        secPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        secPicker.setValue(sec);
        secPicker.setWrapSelectorWheel(true);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(startString);
        alertDialog.setView(layout);
        alertDialog.setNegativeButton(getString(R.string.popup_btn_esc), null);
        alertDialog.setPositiveButton(getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int min = minPicker.getValue();
                int sec = secPicker.getValue();
                durationSec = min * 60 + sec;
                updateTimeValue(durationSec);
            }
        });
        alertDialog.show();
    }

    /**
     * Opens on the stored date, converted back to the dialog's 0-based month. The chosen date is
     * zero-padded to "yyyy.MM.dd".
     */
    private void datePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                nowYear = year;
                nowMonth = month+1;
                nowDay = dayOfMonth;
                String nDate = String.format("%s.%s.%s", year > 9 ? year : "0" + year, month + 1 > 9 ? month + 1 : "0" + (month + 1), dayOfMonth > 9 ? dayOfMonth : "0" + dayOfMonth);
                // When compareDate returns false, the shown date stays as it was, but the now*
                // fields above already hold the picked values.
                if(!compareDate(year, month, dayOfMonth))
                    return;
                txDate.setText(nDate);
            }
        }, nowYear, nowMonth - 1, nowDay);
        datePickerDialog.show();
    }

    /**
     * Opens in 24-hour mode on the stored hour and minute. The chosen time is written as
     * zero-padded "HH:mm".
     */
    private void timePicker() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                nowHour = hourOfDay;
                nowMinute = minute;
                String nTime = String.format("%s:%s", hourOfDay > 9 ? hourOfDay : "0" + hourOfDay, minute > 9 ? minute : "0" + minute);
                txTime.setText(nTime);
            }
        }, nowHour, nowMinute, true);
        timePickerDialog.show();
    }

    /**
     * Loads the current device date and time into the now* fields and into both text views, with
     * the month stored 1-based and every part zero-padded.
     */
    private void nowtimeSetting() {
        Calendar c = Calendar.getInstance();
        nowHour = c.get(Calendar.HOUR_OF_DAY);
        nowMinute = c.get(Calendar.MINUTE);
        nowYear = c.get(Calendar.YEAR);
        nowMonth = c.get(Calendar.MONTH) + 1;
        nowDay = c.get(Calendar.DAY_OF_MONTH);
        txTime.setText(String.format("%s:%s", nowHour > 9 ? "" + nowHour : "0" + nowHour, nowMinute > 9 ? "" + nowMinute : "0" + nowMinute));
        txDate.setText(String.format("%s.%s.%s", nowYear, nowMonth > 9 ? "" + nowMonth : "0" + nowMonth, nowDay > 9 ? "" + nowDay : "0" + nowDay));
    }

    /**
     * The countdown serves only to refresh the display: it ticks every second for 180000 ms (three
     * minutes) and shows the stored total plus the running segment. The elapsed time itself is
     * measured from startedTime, so stopping or saving after the countdown has ended still counts
     * the full run.
     */
    public void countDownTimer() {
        countDownTimer = new CountDownTimer(180000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateTimeValue(durationSec + getDurationFromTimer());
            }

            @Override
            public void onFinish() {
                countDownTimer.cancel();
            }
        };
    }
}
