/*
 * Lets the user enter a new growth record for the current baby (weight, height, memo, date, time
 * and an optional photo), or edit an existing one. onCreate runs init to bind views and fill the
 * date and time buttons, then listener to hook up saving, then getData. When the intent carries
 * "bundle_record_id_key", getData loads that record from the server into the form. onResume reads
 * the user's weight and height units and updates the unit labels. On save, saveCheck reads the
 * widget text, validates it and calls createRecord or updateRecord, which confirm through
 * CommonDialog, call APIManager and finish with result 1000.
 */
package com.beldanix.app.swtch.activity.growth;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.PhotoSelectActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.GrowthRecordRequest;
import com.beldanix.app.swtch.data.net.model.GrowthRecordResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class GrowthActivity extends PhotoSelectActivity implements View.OnClickListener{
    private static final String TAG = GrowthActivity.class.getSimpleName();
    private Button btnDate = null;
    private Button btnTime = null;

    private ImageButton topBtnChart = null;

    private ImageButton topBtnHistory = null;

    private EditText editMemo = null;
    private TextView txWeightUnit = null;

    private EditText txtWeight;

    private TextView txHeightUnit= null;

    private EditText txtHeight;

    private TextView btnSave = null;

    private Button btnPhoto = null;

    private TextView txtCycle = null;
    private TextView txtBabyNickname = null;

    private int nowHour = 0; //시간
    private int nowMinute = 0; //분

    /**
     * Seed values for the picker dialogs. nowMonth is 1-based, since nowtimeSetting stores MONTH +
     * 1, so datePicker subtracts 1 before handing it to the dialog.
     */
    private int nowYear = 0;
    private int nowMonth = 0;
    private int nowDay = 0;

    private boolean weightTypeKG = true; //false: lb
    private boolean heightTypeCm = true; //false: ft

    /**
     * Both lists are cleared on every onResume. showDialog indexes them with the NumberPicker
     * value, so the picker range must match their sizes.
     */
    private ArrayList<String> weightArr = new ArrayList<>();
    private ArrayList<String> heightArr = new ArrayList<>();


    /**
     * Working copies of the form, written by saveCheck and read by createRecord and updateRecord.
     * Those two methods depend on saveCheck having run just before them.
     */
    int weightType = 0;
    String weight;
    String height;
    String memo;
    String date;
    String time;

    /**
     * A non-null recordId means edit mode. It is set only in getData, and saveCheck uses it to
     * choose update over create.
     */
    private String recordId = null;
    /**
     * The record fetched in edit mode. updateRecord keeps its imageFileName when no new photo was
     * picked.
     */
    private GrowthRecordResponse mRecord = null;

    /**
     * Only the button text changes here; nowHour and nowMinute keep their values. saveCheck reads
     * the text, so the text is what gets saved. Example: 9 and 5 become "09:05".
     */
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            btnTime.setText(Utils.fill(String.valueOf(hourOfDay), 2) + ":" + Utils.fill(String.valueOf(minute), 2));
        }

    };

    /**
     * The month arrives 0-based, so 1 is added and both parts are zero-padded. Month 0 and day 7
     * give ".01.07". Unlike datePicker, this leaves nowYear, nowMonth and nowDay unchanged, and
     * the text changes only when compareDate accepts the date.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            if(compareDate(year, month, dayOfMonth)) {
                btnDate.setText(year + "." + Utils.fill(month+1, 2) + "." + Utils.fill(dayOfMonth,2));
            }
        }
    };

    @Override
    protected void init() {
        super.init();
        topLeftBackTitle("");
        btnDate = findViewById(R.id.btnDate);
        btnTime = findViewById(R.id.btnTime);
        txtBabyNickname = findViewById(R.id.txtBabyNickname);
        txtCycle = findViewById(R.id.txtBabyCycle);

        txtWeight = findViewById(R.id.txt_weight);
        txWeightUnit = findViewById(R.id.txt_weight_unit);

        txtHeight = findViewById(R.id.txt_height);
        txHeightUnit= findViewById(R.id.txt_height_unit);


        editMemo = findViewById(R.id.edit_memo);


        btnSave = findViewById(R.id.btn_save);
        btnSave.setVisibility(View.VISIBLE);

        btnPhoto = findViewById(R.id.btn_photo);
        // Hands the photo button to the photoButton field inherited from PhotoSelectActivity.
        photoButton = btnPhoto;


        // Must follow the findViewById calls, because it writes the text of btnDate and btnTime.
        nowtimeSetting();


        // The dialog is seeded from today's calendar date, not from the now* fields, so in edit
        // mode it opens on today rather than on the record's date.
        btnDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar currentDate = Calendar.getInstance();

                new DatePickerDialog(GrowthActivity.this, dateListener
                        , currentDate.get(Calendar.YEAR)
                        , currentDate.get(Calendar.MONTH)
                        , currentDate.get(Calendar.DAY_OF_MONTH)
                ).show();
            }
        });

        // The dialog shows a 12-hour clock, but timeListener receives hourOfDay in 24-hour form.
        // That keeps the button text in the "HH:mm" shape that createRecord and updateRecord
        // parse.
        btnTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar currentTime = Calendar.getInstance();

                new TimePickerDialog(GrowthActivity.this, timeListener
                        , currentTime.get(Calendar.HOUR_OF_DAY)
                        , currentTime.get(Calendar.MINUTE)
                        , false
                ).show();
            }
        });

        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPhoto(btnPhoto);
            }
        });
    }

    private void listener() {
        btnSave.setOnClickListener(this);
    }

    /**
     * Only runs the edit-mode setup when an id extra is present. It then locks the drawer, hides
     * the top menu and starts the asynchronous fetch, whose result dataSetting writes into views
     * that init has already bound.
     */
    private void getData() {
        if(getIntent() != null) {
            recordId = getIntent().getStringExtra("bundle_record_id_key");
            if (recordId != null) {
                setDrawerLayoutLock();
                btnTopMenuGone();
                sendInfoOfBabyGrow(recordId);
            }
        }
    }

    /**
     * Dispatches by view id. listener() registers this activity for btn_save, whose click goes to
     * saveCheck.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save: saveCheck(); break;
            case R.id.tx_time: timePicker(); break;
            case R.id.tx_date: datePicker(); break;
            case R.id.btn_top_history: startActivity(GrowthListActivity.class, null); break;
            case R.id.btn_top_chart: startActivity(GrowthViewActivity.class, null); break;
        }
    }


    /**
     * Pads each value below 10 with a leading zero, so 9 hours and 5 minutes become "09:05" and
     * month 3 becomes "03". The padded text is what saveCheck later parses.
     */
    private void nowtimeSetting() {

        Calendar cal = Calendar.getInstance();
        nowHour = cal.get(Calendar.HOUR_OF_DAY);
        nowMinute = cal.get(Calendar.MINUTE);
        nowYear = cal.get(Calendar.YEAR);
        nowMonth = cal.get(Calendar.MONTH) + 1;
        nowDay = cal.get(Calendar.DAY_OF_MONTH);

        btnTime.setText(String.format("%s:%s", "" + (nowHour > 9 ? "" + nowHour : "0" + nowHour), "" + (nowMinute > 9 ? "" + nowMinute : "0" + nowMinute)));
        btnDate.setText(String.format("%s.%s.%s", nowYear, "" + (nowMonth > 9 ? "" + nowMonth : "0" + nowMonth), "" + (nowDay > 9 ? "" + nowDay : "0" + nowDay)));
    }


    /**
     * The dialog opens at the stored date, with nowMonth - 1 converting back to the 0-based month
     * it expects. The now* fields are updated before compareDate runs, so a rejected date still
     * becomes the dialog's next starting point while the button keeps its old text.
     */
    private void datePicker(){
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                getContext(), new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                nowYear = year;
                nowMonth = month+1;
                nowDay = day;
                String txt = String.format("%s.%s.%s", ((year) > 9 ? year : "0" + year) , (((month+1) > 9) ? (month+1) : ("0"+(month+1))) , ((day > 9) ? day : "0" + day)  );

                if(compareDate(year, month, day))
                    btnDate.setText(txt);
            }
        }, nowYear, nowMonth - 1, nowDay);

        datePickerDialog.show();

    }

    /**
     * Uses a 24-hour dialog seeded from nowHour and nowMinute. It stores the choice back into
     * those fields and writes zero-padded "HH:mm", so 7 and 3 give "07:03".
     */
    private void timePicker() {


        TimePickerDialog timePickerDialog = new TimePickerDialog(
                getContext(), new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                nowHour = hour;
                nowMinute = minute;
                String txt = String.format("%s:%s", ((hour) > 9 ? hour : "0" + hour) , (((minute) > 9) ? (minute) : ("0"+(minute)))  );

                btnTime.setText(txt);
            }
        }, nowHour, nowMinute, true);

        timePickerDialog.show();

    }

    /**
     * Returns without a request when no current baby is stored. Errors show a toast only when the
     * server message is non-empty, and success passes response.data to dataSetting.
     */
    private void sendInfoOfBabyGrow(String growthRecordId) {
        final SharedPrefUtil.BabyInfo baby = SharedPrefUtil.getCurrentBabyInfo(this);
        if(baby == null)
            return;

        new APIManager(this).getGrowthRecord(baby.babyId, growthRecordId, new APIManager.ApiCallback<BaseResponse<GrowthRecordResponse>>() {
            @Override
            public void onError(String code, String message) {
                if(!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }

            @Override
            public void onSucceed(BaseResponse<GrowthRecordResponse> response) {

                dataSetting(response.data);

            }
        });
    }



    /**
     * Fills the form from a fetched record and restores the now* fields so the pickers reopen at
     * the record's values.
     */
    private void dataSetting (GrowthRecordResponse growth) {
        topLeftBackTitle("");

        mRecord = growth;

        String note = growth.note;

        // Formatting with fixed Joda patterns guarantees the split below yields three date parts
        // and two time parts. "MM" parses to a 1-based month, which matches how nowMonth is
        // stored.
        String recordDate = growth.datetime.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
        String recordTime = growth.datetime.toString(DateTimeFormat.forPattern("HH:mm"));

        String[] timeParts = recordTime.split(":");
        String[] dateParts = recordDate.split("-");
        if(dateParts.length >= 3){
            nowYear = Integer.parseInt(dateParts[0]);
            nowMonth = Integer.parseInt(dateParts[1]);
            nowDay = Integer.parseInt(dateParts[2]);
        }
        if(timeParts.length >= 2){
            nowHour = Integer.parseInt(timeParts[0]);
            nowMinute = Integer.parseInt(timeParts[1]);
        }


        // Converts to the "yyyy.MM.dd" button form because saveCheck converts the button text back
        // from that exact pattern. The "HH:mm" time is already 5 characters, so substring keeps it
        // whole.
        btnDate.setText(Utils.toDateString(recordDate, "yyyy-MM-dd", "yyyy.MM.dd"));
        btnTime.setText(recordTime.substring(0, 5));

        txtWeight.setText(String.valueOf(growth.weight));
        txtHeight.setText(String.valueOf(growth.height));
        editMemo.setText(note);



        // The labels follow the current unit flags, which onResume sets from the user's
        // preferences.
        txWeightUnit.setText(weightTypeKG ? getString(R.string.kg) :  getString(R.string.pound));
        txHeightUnit.setText(heightTypeCm ? getString(R.string.cm) : getString(R.string.ft));

        if(recordId != null) {
            btnTopMenuGone();
            topLeftBackTitle("");
        } else {
            btnTopMenuGone();
            topLeftBackTitle("");
        }

        // A photo the user has already picked (photoFile set) is left in place. Otherwise, in edit
        // mode, the stored file name is looked up in the local "growth" folder and drawn as the
        // button background, falling back to the placeholder and "select photo" text when no file
        // is found.
        if(photoFile == null) {
            if (recordId != null) {

                File file = LocalFileUtil.getReadFile(this, "growth", growth.imageFileName);
                if (file != null) {
                    Drawable d = Drawable.createFromPath(file.getAbsolutePath());
                    btnPhoto.setBackground(d);
                    btnPhoto.setText("");
                } else {
                    btnPhoto.setBackgroundResource(R.drawable.btn_image);
                    btnPhoto.setText(R.string.photo_select);
                }

            } else {
                btnPhoto.setBackgroundResource(R.drawable.btn_image);
                btnPhoto.setText(R.string.photo_select);
            }
        }
    }

    /**
     * The order matters: views are bound in init before listener attaches the save handler and
     * before getData can write fetched values into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_growth);
        init();

        listener();
        getData();
    }


    /**
     * Unit preferences are re-read on every resume, so a unit change made on another screen shows
     * up when the user returns. weightType keeps the numeric id of the weight unit.
     */
    @Override
    protected void onResume() {
        super.onResume();

        weightArr.clear();
        heightArr.clear();

        SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(this);

        weightTypeKG = userInfo.weightUnit.equals(Types.WeightUnit.UNIT_KG);
        heightTypeCm = userInfo.heightUnit.equals(Types.HeightUnit.UNIT_CM);
        weightType = userInfo.weightUnit.id;

        txWeightUnit.setText(weightTypeKG ? getString(R.string.kg) :  getString(R.string.pound));
        txHeightUnit.setText(heightTypeCm ? getString(R.string.cm) : getString(R.string.ft));


        topCenterTitleString(R.string.growth);

    }



    /**
     * The screen name depends on the recordId field set in getData: "GRW005" in edit mode and
     * "GRW001" otherwise. The extra read from the intent here is not stored.
     */
    @Override
    protected String getScreenName() {

        if(getIntent() != null) {
            getIntent().getStringExtra("bundle_record_id_key");
            if (recordId != null)
                return "GRW005";
        }

        return "GRW001";
    }

    /**
     * result, weightValue and heightValue are written only by the OK handler in showDialog.
     */
    private String result = "";

    private String weightValue = "";
    private String heightValue = "";


    /**
     * Wraps the given NumberPicker in a vertical container inside an AlertDialog titled weight or
     * height. Cancel does nothing. OK copies the selected list entry into the matching field.
     */
    private void showDialog(NumberPicker np, final int type) {

        //type 1: weight
        //type 2: height

        String title = getString(R.string.weight);

        if(type == 2)
            title = getString(R.string.height);

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(np);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(container)
                .setNegativeButton(getString(R.string.popup_btn_esc),null)
                .setPositiveButton(getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(type == 1) {
                            // Takes the list entry at the picker index and cuts a fixed-length
                            // unit suffix off the end: 2 characters, or 5 when the unit is not kg.
                            // weightValue is the index halved with integer division, so index 7
                            // gives "3".
                            result = weightArr.get(np.getValue());

                            weightValue = String.valueOf(np.getValue()/2);
                            txtWeight.setText(result.substring(0,result.length()-2));
                            if(!weightTypeKG) txtWeight.setText(result.substring(0,result.length()-5));

                            Log.d("txtWeight/result", np.getValue()+"/"+result.toString());
                        } else if(type == 2) {
                            result = heightArr.get(np.getValue());
                            heightValue = String.valueOf(np.getValue()/2);
                            txtHeight.setText(result.substring(0,result.length()-2));

                            Log.d("txtWeight/result", np.getValue()+"/"+result.toString());
                        }
                        Log.d("click","clickage"+which);

                    }
                })
                .show();
    }

    /**
     * Collects the form as text, converting the date button from "yyyy.MM.dd" to "yyyy-MM-dd". It
     * stops with a toast when both weight and height are empty, so a record may carry just one of
     * them.
     */
    private void saveCheck() {

        weight = txtWeight.getText().toString();
        height = txtHeight.getText().toString();
        memo = editMemo.getText().toString();
        date = Utils.toDateString(btnDate.getText().toString(), "yyyy.MM.dd", "yyyy-MM-dd");
        time = btnTime.getText().toString();


        if(Utils.isNull(weight) && Utils.isNull(height)) {
            Toast.makeText(getContext(), getString(R.string.error_height_weight_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(this);

        try {
            // Allowed weight is 0 to 30 in kg and 0 to 66 in any other unit, with both ends
            // inclusive. For example, 31 in kg shows the range toast. Text that Float.parseFloat
            // rejects, such as "abc", throws and lands in the catch, which shows the
            // invalid-weight toast.
            if(!Utils.isNull(weight)) {
                float weightFloat = Float.parseFloat(weight);
                float weightMax = 30.0f;
                if(!userInfo.weightUnit.equals(Types.WeightUnit.UNIT_KG)) {
                    weightMax = 66.0f;
                }

                if(weightFloat < 0.0f || weightFloat > weightMax) {
                    Toast.makeText(getContext(), String.format(Locale.US, getString(R.string.error_weight_range), 0.0f, weightMax), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.error_wieght_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Allowed height is 10 to 140 in cm and 0.3 to 4.6 in any other unit. The unit is read
            // again from preferences here instead of from heightTypeCm, and unparsable text shows
            // the invalid-height toast.
            if(!Utils.isNull(height)) {
                float heightFloat = Float.parseFloat(height);
                float heightMin = 10.0f;
                float heightMax = 140.0f;
                if(!userInfo.heightUnit.equals(Types.HeightUnit.UNIT_CM)) {
                    heightMin = 0.3f;
                    heightMax = 4.6f;
                }

                if(heightFloat < heightMin || heightFloat > heightMax) {
                    Toast.makeText(getContext(), String.format(Locale.US, getString(R.string.error_height_range), heightMin, heightMax), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), getString(R.string.error_height_invalid), Toast.LENGTH_SHORT).show();
            return;
        }


        if(recordId == null){
            createRecord();
        } else {
            updateRecord(recordId);
        }
    }

    /**
     * Returns without sending anything when no current baby is stored. The record time comes from
     * joining the date and time text and parsing it as "yyyy-MM-dd HH:mm", which throws if either
     * text strays from that shape. createdDatetimeOnDevice records the moment of saving.
     */
    private void createRecord() {
       SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(this);
       SharedPrefUtil.BabyInfo baby = SharedPrefUtil.getCurrentBabyInfo(this);
       if(baby == null)
        return;

        GrowthRecordRequest.Create createParam = new GrowthRecordRequest.Create();
        createParam.createdDatetimeOnDevice = DateTime.now();
        createParam.datetime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").parseDateTime(date + " " + time);
        createParam.height = height;
        createParam.heightUnit = userInfo.heightUnit.id;
        createParam.weight = weight;
        createParam.weightUnit = userInfo.weightUnit.id;
        createParam.note = memo;

        // The picked photo is copied into local storage before the confirmation dialog appears, so
        // cancelling still leaves the copied file behind.
        String filename = updatePhoto();
        if(filename != null) {
            createParam.imageFileName = filename;
        }

        final CommonDialog dialog = new CommonDialog(this);
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        // OK sends the request and dismisses the dialog right away without waiting for the reply.
        // Success always sets result 1000 and finishes, while failure only shows a toast and the
        // form stays open.
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                new APIManager(GrowthActivity.this).createGrowthRecord(baby.babyId, createParam, new APIManager.ApiCallback<BaseResponse>() {
                    @Override
                    public void onError(String code, String message) {
                        if(!StringUtils.isEmpty(message)) {
                            ToastUtils.showShort(message);
                        }
                    }

                    @Override
                    public void onSucceed(BaseResponse response) {
                        if(recordId != null) {
                            setResult(1000);
                            finish();
                        } else {
                            setResult(1000);
                            finish();
                        }
                    }
                });

                dialog.dismiss();
            }
        });
        dialog.showDialog("", getString(R.string.save_content), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
    }

    /**
     * Copies the selected photo into the local "growth" folder and returns the name LocalFileUtil
     * reports. It returns null when no photo was picked, which callers take to mean "keep what is
     * there".
     */
    private String updatePhoto() {
        if(photoFile != null) {
            String filename = LocalFileUtil.saveFile(this, "growth", photoFile);
            Log.d("GrowthFile", "newFilename:" + filename);
            return filename;
        }
        return null;
    }

    /**
     * Builds an update from the fields saveCheck filled, with the same date parsing and unit ids
     * as createRecord. It returns without sending when no current baby is stored.
     */
    private void updateRecord(String id) {
        SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(this);
        SharedPrefUtil.BabyInfo baby = SharedPrefUtil.getCurrentBabyInfo(this);
        if(baby == null)
            return;

        GrowthRecordRequest.Update updateParam = new GrowthRecordRequest.Update();
        updateParam.datetime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").parseDateTime(date + " " + time);
        updateParam.height = height;
        updateParam.heightUnit = userInfo.heightUnit.id;
        updateParam.weight = weight;
        updateParam.weightUnit = userInfo.weightUnit.id;
        updateParam.note = memo;

        // The existing image name is copied first, so an edit without a new photo keeps the old
        // image. If the earlier fetch failed, mRecord is null and the name stays unset unless a
        // new photo is saved.
        if(mRecord != null) {
            updateParam.imageFileName = mRecord.imageFileName;
        }

        String filename = updatePhoto();
        if(filename != null) {
            updateParam.imageFileName = filename;
        }

        final CommonDialog dialog = new CommonDialog(this);
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        // Same confirmation flow as createRecord: the request goes out on OK, the dialog closes
        // immediately, and success finishes with result 1000.
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                new APIManager(GrowthActivity.this).updateGrowthRecord(baby.babyId, id, updateParam, new APIManager.ApiCallback<BaseResponse>() {
                    @Override
                    public void onError(String code, String message) {
                        if(!StringUtils.isEmpty(message)) {
                            ToastUtils.showShort(message);
                        }
                    }

                    @Override
                    public void onSucceed(BaseResponse response) {
                        if(recordId != null) {
                            setResult(1000);
                            finish();
                        } else {
                            setResult(1000);
                            finish();
                        }
                    }
                });

                dialog.dismiss();
            }
        });
        dialog.showDialog("", getString(R.string.save_content), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
    }
}
