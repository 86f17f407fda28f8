/*
 * Shows one growth record fetched by id and lets the user delete it or open the edit screen.
 * onCreate runs init, listener and getData in that order. getData reads the record id passed by
 * GrowthListActivity and sends the request, and dataSetting fills the views from the response.
 * Editing comes back through onActivityResult with code 1000 and fetches the record again.
 * Deleting asks for confirmation, calls the server and closes the screen, and finish always
 * reports result 1000 so the list screen reloads.
 */
package com.beldanix.app.swtch.activity.growth;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.beldanix.app.swtch.data.net.model.GrowthRecordResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Utils;

import java.io.File;

import org.joda.time.format.DateTimeFormat;

public class GrowthListDetailActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG = GrowthListDetailActivity.class
            .getSimpleName();
    private Button btnDate = null;
    private Button btnTime = null;
    private TextView txDate = null;
    private TextView txTime = null;
    private TextView txWeight = null;
    private TextView txHeight = null;
    private TextView txMemo = null;
    private TextView txWeightUnit = null;
    private TextView txHeightUnit = null;
    private Button btnModified = null;
    private ImageButton btnTopDelete = null;
    private ImageView imgPhoto = null;

    /**
     * Id of the shown record, set once by getData and reused for fetching, editing and deleting;
     * it stays null when none was passed, and then nothing is loaded.
     */
    private String recordId = null;

    private boolean weightTypeKG = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_list_detail);
        setDrawerLayoutLock();
        init();
        listener();
        getData();
    }

    /**
     * Puts the picked time on btnTime as hour and minute joined by ":", each passed through
     * Utils.fill with 2.
     */
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            btnTime.setText(Utils.fill(String.valueOf(hourOfDay), 2) + ":"+ Utils.fill(String.valueOf(minute), 2));
        }
    };
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // DatePicker months start at 0, so month + 1 gives the calendar month.
            btnDate.setText(year + "." + Utils.fill(month + 1, 2) + "." + Utils.fill(dayOfMonth, 2));
        }
    };

    @Override
    protected void init() {
        super.init();
        // The button topBtnDelete returns is the one listener registers for the delete click.
        btnTopDelete = topBtnDelete();

        txDate = findViewById(R.id.tx_date);
        txTime = findViewById(R.id.tx_time);
        txWeight = findViewById(R.id.tx_weight);
        txWeightUnit = findViewById(R.id.tx_weight_unit);
        txHeight = findViewById(R.id.tx_height);
        txHeightUnit = findViewById(R.id.tx_height_unit);
        txMemo = findViewById(R.id.tx_memo);
        btnModified = findViewById(R.id.btn_modified);

        btnDate = findViewById(R.id.btnDate);
        btnTime = findViewById(R.id.btnTime);

        SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(getContext());
        weightTypeKG = (Types.WeightUnit.UNIT_KG.equals(userInfo.weightUnit));

        imgPhoto = findViewById(R.id.img_photo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 1000 for the edit request sent in onClick fetches the record again, so
        // the edits show.
        if ( requestCode == 1000
                && resultCode == 1000) {
            sendInfoOfBabyGrow(recordId);
        }
    }

    private void listener() {
        btnTopDelete.setOnClickListener(this);
        btnModified.setOnClickListener(this);
    }

    private void getData() {
        Bundle bundle = getIntent().getBundleExtra("bundle_key");
        // The id sits inside the "bundle_key" bundle, packed that way by the row click in
        // GrowthListActivity.
        recordId = bundle.getString("bundle_record_id_key", null);
        if (null != recordId) {
            sendInfoOfBabyGrow(recordId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_top_delete:
                deleteCheckPopup();
                break;
            case R.id.btn_modified:
                // The edit screen gets recordId as a plain extra rather than inside a nested
                // bundle.
                Intent moveIntent = new Intent(this, GrowthActivity.class);
                moveIntent.putExtra("bundle_record_id_key", recordId);
                // 수정 모드로 진입을 알리기 위해
                startActivityForResult(moveIntent, 1000);
                break;
        }
    }

    /**
     * Fetches the record by id for the current baby and shows it. Without a current baby no
     * request is made, and errors only show a toast.
     */
    private void sendInfoOfBabyGrow(String id) {
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        if (null == babyInfo) {
            return;
        }

        APIManager manager = new APIManager(this);

        manager.getGrowthRecord(babyInfo.babyId, id,
                new APIManager.ApiCallback<BaseResponse<GrowthRecordResponse>>() {
                    @Override
                    public void onError(String errorKey, String errorMessage) {
                        if (!StringUtils.isEmpty(errorMessage))
                            ToastUtils.showShort(errorMessage);
                    }

                    @Override
                    public void onSucceed(BaseResponse<GrowthRecordResponse> response) {
                        dataSetting(response.data);
                    }
                });
    }

    private void dataSetting(GrowthRecordResponse record) {
        Log.d(TAG, "dataId:" + record.id);

        // The title joins the date and time parts, as in "yyyy.MM.dd HH:mm"; the same two parts
        // also fill the date and time buttons.
        topLeftBackTitle(record.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd"))
                + " " + record.datetime.toString(DateTimeFormat.forPattern("HH:mm")));
        btnDate.setText(record.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd")));
        btnTime.setText(record.datetime.toString(DateTimeFormat.forPattern("HH:mm")));

        // Weight and its label are shown only when a unit is set. If valueOf finds no type for the
        // unit's int, the label keeps its previous text.
        if (record.weightUnit != null) {
            txWeight.setText(String.valueOf(record.weight));
            Types.WeightUnit weightUnit = Types.WeightUnit.valueOf(record.weightUnit.intValue());
            if (null != weightUnit)
                txWeightUnit.setText(weightUnit.unit);
        } else {
            txWeight.setText("");
            txWeightUnit.setText("");
        }
        // The same rule applies to height.
        if (record.heightUnit != null) {
            txHeight.setText(String.valueOf(record.height));
            Types.HeightUnit heightUnit = Types.HeightUnit.valueOf(record.heightUnit.intValue());
            if (null != heightUnit)
                txHeightUnit.setText(heightUnit.unit);
        } else {
            txHeight.setText("");
            txHeightUnit.setText("");
        }

        txMemo.setText(record.note);

        // 사진 미리보기
        File imageFile = LocalFileUtil.getReadFile(GrowthListDetailActivity.this, "growth", record.imageFileName);
        // With a file the photo is shown; without one the view gets the default button image as
        // background and is hidden.
        if (null != imageFile) {
            Drawable d = Drawable.createFromPath(imageFile.getAbsolutePath());
            imgPhoto.setImageDrawable(d);
            imgPhoto.setVisibility(View.VISIBLE);
        } else {
            imgPhoto.setBackgroundResource(R.drawable.btn_image);
            imgPhoto.setVisibility(View.GONE);
        }
    }

    /**
     * Only OK sends the delete, and both buttons dismiss the dialog. showDialog receives the
     * cancel label before the OK label.
     */
    private void deleteCheckPopup() {
        final String titleStr = getString(R.string.delete);
        final String contentStr = getString(R.string.delete_content);
        final String btnOKStr = getString(R.string.popup_btn_ok);
        final String btnCancelStr = getString(R.string.popup_btn_esc);

        final CommonDialog dialog = new CommonDialog(getContext());
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                sendDeleteBabyGrow(recordId);
                dialog.dismiss();
            }
        });
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        dialog.showDialog(titleStr, contentStr, btnCancelStr, btnOKStr);
    }

    /**
     * Deletes the record on the server. On success the screen closes with result 1000 and shows a
     * toast; on an error it shows the message and stays open.
     */
    private void sendDeleteBabyGrow(String id) {
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        if (null == babyInfo) {
            return;
        }

        APIManager manager = new APIManager(this);
        manager.deleteGrowthRecord(babyInfo.babyId, id, new APIManager.ApiCallback<BaseResponse>() {
            @Override
            public void onError(String errorKey, String errorMessage) {
                if (!StringUtils.isEmpty(errorMessage))
                    ToastUtils.showShort(errorMessage);
            }

            @Override
            public void onSucceed(BaseResponse response) {
                // finish also sets 1000, so this call gives the same result.
                setResult(1000);
                finish();
                Toast.makeText(GrowthListDetailActivity.this, GrowthListDetailActivity.this.getString(R.string.removed), Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void finish() {
        // Every close, back included, reports 1000, which makes GrowthListActivity reload its list
        // from the first row.
        setResult(1000);
        super.finish();
    }
}
