/*
 * Shows one pumping record fetched from the server and lets the user edit or delete it. onCreate
 * binds the views and reads the stored volume unit in init, attaches click handlers, then getData
 * reads the record id from the launching intent. sendInforOfBoard requests the record, and
 * dataSetting fills every view from the response. Editing runs RecordActivity with request code
 * 1000, and a 1000 result fetches the record again, so the screen refreshes after an edit.
 * Deleting asks for confirmation, calls the delete API and closes the screen once the server
 * confirms.
 */
package com.beldanix.app.swtch.activity.pumping;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;
import com.beldanix.app.swtch.utils.Utils;

import java.util.Calendar;

import org.joda.time.format.DateTimeFormat;

public class HistoryDetailActivity extends BaseActivity implements View.OnClickListener{

    private static final String TAG = HistoryDetailActivity.class.getSimpleName();
    private ImageButton btnTopDelete;
    private String recordId;
    private Button btnModified;

    /**
     * Number of strength bars: init looks up views level_1 to level_6, and dataSetting colours
     * exactly this many.
     */
    private static final int LEVEL_COUNT = 6;
    private Button btnDate = null;
    /**
     * The user's preferred volume unit, read from stored user info in init. It picks the oz or ml
     * labels and the unit the amounts are converted to; any value other than UNIT_OZ, null
     * included, is treated as ml.
     */
    private Types.QuantityUnit volumeType = null;
    private Button btnTime = null;
    private TextView txDateTime = null;
    private TextView txMode = null;
    private TextView txUsingTime = null;
    private TextView txPumpingAmountLeft = null;
    private TextView txPumpingAmountRight = null;
    private TextView txPurposeOfUse = null;
    private TextView txPlaceBreastPump = null;
    private TextView txCondition = null;
    private TextView txMemo = null;
    private TextView txTotal = null;
    private TextView txTotalUnit = null;
    private FrameLayout modeView;
    private FrameLayout levelView;
    /**
     * init fills this by resource name, and dataSetting indexes all six entries, so every level_n
     * view must exist in the layout.
     */
    private ImageView[] levelArr = new ImageView[LEVEL_COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        setDrawerLayoutLock();
        // init must run before getData, because the fetch callback writes into views and reads
        // volumeType, and init assigns both.
        init();
        listener();
        getData();
    }

    // 타임피커 이벤트
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only changes the button label; nothing in the shown code saves the picked time. Hour
            // and minute each go through Utils.fill with width 2 and are joined with a colon.
            btnTime.setText(Utils.fill(String.valueOf(hourOfDay), 2) + ":" + Utils.fill(String.valueOf(minute), 2));
        }
    };

    // 데이트피커 이벤트
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // DatePicker months are zero-based, hence the +1: picking March arrives as 2 and is
            // written as 3 after Utils.fill.
            btnDate.setText(year + "." + Utils.fill(monthOfYear+1, 2) + "." + Utils.fill(dayOfMonth, 2));
        }
    };

    /**
     * Copies a fetched record into the views. Null numeric codes fall back to 0 before the enum
     * lookups, and a code that matches none of the three listed constants leaves its text empty.
     */
    private void dataSetting(PumpingRecordResponse pumpingRecordResponse) {
        String userDeviceId = pumpingRecordResponse.userDeviceId; // 디바이스 ID
        // With no device id the mode and level views are hidden and the usage time shows a zero
        // duration; the later steps still run and may overwrite that time.
        if (userDeviceId == null) {
            setLayoutForNoDevice();
        }
        Integer deviceMode = pumpingRecordResponse.deviceMode;
        if (deviceMode==null) deviceMode = 0;
        Integer deviceStrength = pumpingRecordResponse.deviceStrength;
        if (deviceStrength==null) deviceStrength = 0;
        Integer durationSec = pumpingRecordResponse.durationSec;
        // The quantities arrive as strings; an absent value counts as 0, and a non-numeric one
        // makes Double.parseDouble throw NumberFormatException.
        Double quantityLeft = pumpingRecordResponse.quantityLeft==null?0: Double.parseDouble(pumpingRecordResponse.quantityLeft);
        Double quantityRight = pumpingRecordResponse.quantityRight==null?0: Double.parseDouble(pumpingRecordResponse.quantityRight);
        // These parse the very same fields as quantityLeft and quantityRight, so both branches
        // below start from identical numbers and differ only in the target unit.
        Double volumeMlLeft = pumpingRecordResponse.quantityLeft==null?0: Double.parseDouble(pumpingRecordResponse.quantityLeft);
        Double volumeMlRight = pumpingRecordResponse.quantityRight==null?0: Double.parseDouble(pumpingRecordResponse.quantityRight);
        Integer purpose = pumpingRecordResponse.purpose;
        if(purpose==null) purpose = 0;
        Integer location = pumpingRecordResponse.location;
        if(location==null) location=0;
        Integer healthCondition = pumpingRecordResponse.healthCondition;
        if(healthCondition==null) healthCondition=0;
        PumpingRecordResponse.PurposeType typePurpose = PumpingRecordResponse.PurposeType.valueOf(purpose);
        PumpingRecordResponse.LocationType typeLocation = PumpingRecordResponse.LocationType.valueOf(location);
        PumpingRecordResponse.HealthConditionType typeHealth = PumpingRecordResponse.HealthConditionType.valueOf(healthCondition);
        String note = pumpingRecordResponse.note;

        // Both strings come from the record's datetime; the time keeps its seconds here and is cut
        // to hours and minutes below.
        String date = pumpingRecordResponse.datetime.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
        String time = pumpingRecordResponse.datetime.toString(DateTimeFormat.forPattern("HH:mm:ss"));

        Double volume = 0.0;

        String purposeStr = "";
        // equals is called on the constant, so a null result from valueOf simply matches nothing
        // and the text stays empty.
        if (PumpingRecordResponse.PurposeType.FEEDING.equals(typePurpose)) {
            purposeStr = getString(R.string.feed);
        }
        if (PumpingRecordResponse.PurposeType.STORAGE.equals(typePurpose)) {
            purposeStr = getString(R.string.store);
        }
        if (PumpingRecordResponse.PurposeType.DISCARD.equals(typePurpose)) {
            purposeStr = getString(R.string.discard);
        }

        String locationStr = "";
        if (PumpingRecordResponse.LocationType.HOME.equals(typeLocation)) {
            locationStr = getString(R.string.home);
        }
        if (PumpingRecordResponse.LocationType.OFFICE.equals(typeLocation)) {
            locationStr = getString(R.string.office);
        }
        if (PumpingRecordResponse.LocationType.OTHER.equals(typeLocation)) {
            locationStr = getString(R.string.etc);
        }

        String healthStr = "";
        if (PumpingRecordResponse.HealthConditionType.GOOD.equals(typeHealth)) {
            healthStr = getString(R.string.good);
        }
        if (PumpingRecordResponse.HealthConditionType.NORMAL.equals(typeHealth)) {
            healthStr = getString(R.string.normal);
        }
        if (PumpingRecordResponse.HealthConditionType.BAD.equals(typeHealth)) {
            healthStr = getString(R.string.bad);
        }

        // Dropping the last three characters removes the seconds, so 14:05:30 becomes 14:05. This
        // matches the substring(0, 5) used for the time button.
        topLeftBackTitle(Utils.toDateString(date, "yyyy-MM-dd", "yyyy.MM.dd")+" "+time.substring(0, time.length() - 3));
        btnDate.setText(Utils.toDateString(date, "yyyy-MM-dd", "yyyy.MM.dd")); // 날자
        btnTime.setText(time.substring(0, 5)); // 시간
        txMode.setText(Utils.getModeCodeText(this, deviceMode));
        // A missing duration blanks the text only when a device exists; with no device, the zero
        // duration set by setLayoutForNoDevice stays.
        if(durationSec == null) {
            if(userDeviceId != null) txUsingTime.setText("");
        }
        else {
            txUsingTime.setText(UnitUtils.durationString(durationSec));
        }
        // 모드 레벨 표시
        for (int i = 0; i < LEVEL_COUNT; i++) {
            int pinkId = getResources().getIdentifier("bar_normal_pink", "drawable", getPackageName());
            int grayId = getResources().getIdentifier("bar_normal_gray", "drawable", getPackageName());

            // For modes with strength, bar i is pink when deviceStrength is at least i+1. Strength
            // 3 lights bars 0 to 2 and leaves 3 to 5 gray; strength 0, or a mode without strength,
            // leaves all six gray.
            if(PumpingRecordResponse.DeviceModeType.hasStrength(deviceMode)) {
                levelArr[i].setImageResource( (deviceStrength < (i + 1)) ? grayId : pinkId);
            }
            else {
                levelArr[i].setImageResource(grayId);
            }
        }
        // volumeType is the user's stored unit and chooses the oz or ml label strings. The
        // numbers are converted from the record's own quantityUnit into that labelled unit. If
        // that code has no matching unit, the amount views keep their previous text.
        if (Types.QuantityUnit.UNIT_OZ.equals(volumeType)) {
            // The sum is taken in the record's unit and converted once, so left 2 and right 3 give
            // the converted value of 5.
            Double volumeSum = quantityLeft + quantityRight;
            Types.QuantityUnit unit = Types.QuantityUnit.valueOf(pumpingRecordResponse.quantityUnit.intValue());
            if (unit != null) {
                txPumpingAmountLeft.setText(String.format(getString(R.string.left_oz), volumeType.formatValueWOUnit(UnitUtils.quantityConv(unit, volumeType, quantityLeft))));
                txPumpingAmountRight.setText(String.format(getString(R.string.right_oz), volumeType.formatValueWOUnit(UnitUtils.quantityConv(unit, volumeType, quantityRight))));
                txTotal.setText(volumeType.formatValueWOUnit(UnitUtils.quantityConv(unit, volumeType, volumeSum)));
            }
        } else {
            // Reached for UNIT_ML, null or any other preference. The output is always converted to
            // UNIT_ML and formatted as UNIT_ML.
            Double volumeMLSum = volumeMlLeft + volumeMlRight;
            Types.QuantityUnit unit = Types.QuantityUnit.valueOf(pumpingRecordResponse.quantityUnit.intValue());
            if (unit != null) {
                txPumpingAmountLeft.setText(String.format(getString(R.string.left_ml), Types.QuantityUnit.UNIT_ML.formatValueWOUnit(UnitUtils.quantityConv(unit, Types.QuantityUnit.UNIT_ML, volumeMlLeft))));
                txPumpingAmountRight.setText(String.format(getString(R.string.right_ml), Types.QuantityUnit.UNIT_ML.formatValueWOUnit(UnitUtils.quantityConv(unit, Types.QuantityUnit.UNIT_ML, volumeMlRight))));
                txTotal.setText(Types.QuantityUnit.UNIT_ML.formatValueWOUnit(UnitUtils.quantityConv(unit, Types.QuantityUnit.UNIT_ML, volumeMLSum)));
            }
        }
        txPurposeOfUse.setText(purposeStr);
        txPlaceBreastPump.setText(locationStr);
        txCondition.setText(healthStr);
        txMemo.setText(note);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("hhm", "requestCode : " + requestCode + ", resultCode : " + resultCode);
        // Fetches the record again only when RecordActivity, started from this screen with request
        // 1000, returns 1000. Any other result leaves the shown data unchanged.
        if(requestCode == 1000 && resultCode == 1000)
        {
            sendInforOfBoard(recordId);
        }
    }

    @Override
    protected void init() {
        super.init();

        // The delete button comes from a BaseActivity helper; onClick routes its clicks by the id
        // btn_top_delete.
        btnTopDelete = topBtnDelete();
        txMode = findViewById(R.id.tx_mode);
        txUsingTime = findViewById(R.id.tx_using_time);
        txPumpingAmountLeft = findViewById(R.id.tx_pumping_amount_left);
        txPumpingAmountRight = findViewById(R.id.tx_pumping_amount_right);
        txPurposeOfUse = findViewById(R.id.tx_purpose_of_use);
        txPlaceBreastPump = findViewById(R.id.tx_place_breast_pump);
        txCondition = findViewById(R.id.tx_condition);
        txMemo = findViewById(R.id.tx_memo);

        btnModified = findViewById(R.id.btn_modified);

        btnDate = findViewById(R.id.btnDate); // 날자버튼
        btnTime = findViewById(R.id.btnTime); // 시간버튼
        txTotal = findViewById(R.id.tx_total);
        txTotalUnit = findViewById(R.id.tx_total_unit);

        for (int i = 0; i < LEVEL_COUNT; i++) {
            // Builds the ids level_1 to level_6 from their names, in the same order dataSetting
            // uses to colour the bars.
            int id = getResources().getIdentifier("level_" + (i + 1), "id", getPackageName());
            levelArr[i] = findViewById(id);
        }

        btnDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current date, not at the record's date.
                Calendar cal = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(HistoryDetailActivity.this , dateListener
                        , cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });

        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                TimePickerDialog timePickerDialog = new TimePickerDialog(HistoryDetailActivity.this, timeListener
                        , cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
                timePickerDialog.show();
            }
        });
        // Read once here, before any fetch starts, so dataSetting always sees the unit.
        volumeType = SharedPrefUtil.getUserInfo(this).quantityUnit;
        txTotalUnit.setText(getString(Types.QuantityUnit.UNIT_OZ.equals(volumeType) ? R.string.oz : R.string.ml));

        // setLayoutForNoDevice uses these two views only from the fetch callback, which runs after
        // init has finished.
        modeView = findViewById(R.id.mode_view);
        levelView = findViewById(R.id.level_view);
    }

    private void listener() {
        btnTopDelete.setOnClickListener(this);
        btnModified.setOnClickListener(this);
    }

    private void setLayoutForNoDevice()
    {
        modeView.setVisibility(View.GONE);
        levelView.setVisibility(View.GONE);
        txUsingTime.setText(UnitUtils.durationString(0));
    }

    private void getData() {

        Intent intent = getIntent();
        Bundle bundle=intent.getBundleExtra("bundle_key");

        // The record id sits under bundle_record_id_key inside the bundle_key extra; onClick
        // writes the same key when it opens RecordActivity.
        recordId = bundle.getString("bundle_record_id_key", null);

        sendInforOfBoard(recordId);
    }

    @Override
    public void finish() {
        // Every close, back navigation included, reports result 1000 to the caller.
        setResult(1000);
        super.finish();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.btn_top_delete:
                deletePopup();
                break;
            case R.id.btn_modified:
                // Passes the record id under the same key, so RecordActivity opens this record.
                // Request code 1000 is what onActivityResult checks.
                Bundle bundle = new Bundle();
                bundle.putString("bundle_record_id_key", recordId);
                Intent intent = RecordActivity.createIntent(this, bundle);
                HistoryDetailActivity.this.startActivityForResult(intent, 1000);
                break;
        }
    }

    private void deletePopup() {
        String titleTxt = getString(R.string.delete) ;
        String contentTxt = getString(R.string.delete_content);
        String okTxt = getString(R.string.popup_btn_ok);
        String escTxt = getString(R.string.popup_btn_esc);

        CommonDialog dialog = new CommonDialog(this);
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                // The dialog closes right after the delete request is sent, without waiting for
                // the response.
                sendDeleteBoard(recordId);
                dialog.dismiss();
            }
        });
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        // The cancel text comes before the OK text in this call.
        dialog.showDialog(titleTxt, contentTxt, escTxt, okTxt);
    }

    private void sendInforOfBoard(final String recordId) {
        APIManager apiManager = new APIManager(this);
        apiManager.getPumpingRecord(recordId, new APIManager.ApiCallback<BaseResponse<PumpingRecordResponse>>() {
            @Override
            public void onError(String err, String desc) {
                // Only desc is shown, and only when it is non-empty; err is ignored and the views
                // keep their previous contents.
                if(StringUtils.isEmpty(desc) 		== false) ToastUtils.showShort(desc);

            }

            @Override
            public void onSucceed(BaseResponse<PumpingRecordResponse> baseResponse) {
                dataSetting(baseResponse.data);
            }
        });
    }

    private void sendDeleteBoard(String recordId) {
        // Inside the callback, this refers to the callback object, so the activity is captured
        // here for the Toast.
        final Activity activity = this;
        APIManager apiManager = new APIManager( this );
        apiManager.deletePumpingRecord(recordId, new APIManager.ApiCallback<BaseResponse>() {
                @Override
                public void onError(String err, String desc) {
                    if(StringUtils.isEmpty(desc) 		== false) ToastUtils.showShort(desc);

                }

                @Override
                public void onSucceed(BaseResponse baseResponse) {

                    // finish would set 1000 anyway. The Toast runs after finish, using the
                    // captured activity as its context.
                    setResult(1000);
                    finish();
                    Toast.makeText(activity, activity.getString(R.string.removed), Toast.LENGTH_SHORT).show();
                }
            }
        );
    }
}
