/*
 * Shows one bottle-feeding record fetched by its ID and lets the user edit or delete it. onCreate
 * binds the views, attaches listeners, then reads the record ID from the launching intent and
 * requests that record for the current baby; the response fills in date, time, amount, feeding
 * type, duration and memo. Editing opens BottleFeedingActivity with request code 1000 and
 * refetches when it returns result 1000. Deleting asks for confirmation, calls the delete API and
 * closes the screen. finish() always reports result 1000, so the caller can reload after any exit.
 */
package com.beldanix.app.swtch.activity.bottle_feeding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.BottleFeedingResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;

import org.joda.time.format.DateTimeFormat;

public class BottleHistoryDetailActivity extends BaseActivity {
    private static final String TAG = BottleHistoryDetailActivity.class.getSimpleName();


    private ImageButton btnTopDelete = null;

    private TextView txDateTime = null;
    private TextView txtTime = null;
    private TextView txMemo = null;
    private TextView txtTotalAmount = null;
    private TextView txtFeedingType = null;
    private Button btnModified = null;
    private Button btnDate = null;
    private Button btnTime = null;

    /**
     * Set once by getData and read by both the edit and the delete actions; it is null if the
     * inner bundle lacks the key.
     */
    private String recordId = null;

    /**
     * Read from stored user info in init; the amount shown on screen is formatted with the unit
     * carried by each response instead.
     */
    private Types.QuantityUnit volumeType = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottle_history_detail);
        setDrawerLayoutLock();
        // Views must be bound before listener() attaches handlers to them, and getData runs last
        // because its response callback writes into those views.
        init();
        listener();
        getData();
    }

    @Override
    protected void init() {
        super.init();

        btnTopDelete = topBtnDelete();

        btnDate = findViewById(R.id.btnDate);
        btnTime = findViewById(R.id.btnTime);

        txtTotalAmount = findViewById(R.id.txtTotalAmount);
        txtFeedingType = findViewById(R.id.txtFeedingType);
        txtTime = findViewById(R.id.txtTime);
        txMemo = findViewById(R.id.tx_memo);
        btnModified = findViewById(R.id.btn_modified);
        volumeType = SharedPrefUtil.getUserInfo(getContext()).quantityUnit;
    }

    private void listener() {
        btnTopDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePopup();
            }
        });
        btnModified.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The record ID travels inside a nested Bundle under "bundle_key", the same shape
                // getData reads when this screen is opened.
                bundle.putString("bundle_record_id_key", recordId);
                Intent intent = new Intent(getContext(), BottleFeedingActivity.class);
                intent.putExtra("bundle_no_key", 1);
                intent.putExtra("bundle_key", bundle);
                // Request code 1000 is matched in onActivityResult to trigger a reload.
                startActivityForResult(intent, 1000);
            }
        });
    }

    @Override
    public void finish() {
        // Back presses, the delete flow and every other exit all return 1000 through this
        // override.
        setResult(1000);
        super.finish();
    }

    private void deletePopup() {
        final String title = getString(R.string.delete);
        final String content = getString(R.string.delete_content);
        final String okBtn = getString(R.string.popup_btn_ok);
        final String escBtn = getString(R.string.popup_btn_esc);

        final CommonDialog dialog = new CommonDialog(getContext());
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                // The delete request is sent and the dialog is dismissed at once, without waiting
                // for the server's answer.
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
        dialog.showDialog(title, content, escBtn, okBtn);
    }

    private void getData() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("bundle_key");
        // The caller must supply the "bundle_key" Bundle; if that extra is absent, getBundleExtra
        // yields null and this call fails.
        recordId = bundle.getString("bundle_record_id_key", null);

        sendInforOfBoard(recordId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            // Only a 1000 result from the edit screen refetches; any other result leaves the shown
            // values as they are.
            if (resultCode == 1000) {
                sendInforOfBoard(recordId);
            }
        }
    }

    private void sendInforOfBoard(String recordId) {
        SharedPrefUtil.BabyInfo currentBabyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        // With no current baby selected, no request is made and the views keep whatever they
        // showed.
        if (currentBabyInfo == null) return;
        String babyId = currentBabyInfo.babyId;

        APIManager apiManager = new APIManager(this);
        apiManager.getBottleFeeding(babyId, recordId, new APIManager.ApiCallback<BaseResponse<BottleFeedingResponse.Get>>() {
            @Override
            public void onError(String code, String message) {
                // On failure a toast appears only when the server sent a message; the screen is
                // not changed.
                if (!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }

            @Override
            public void onSucceed(BaseResponse<BottleFeedingResponse.Get> value) {
                dataSetting(value.data);
            }
        });
    }

    private void dataSetting(BottleFeedingResponse.Get value) {
        // The title joins the record's date as yyyy.MM.dd and its time as HH:mm with one space
        // between them.
        String title = value.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd")) + " "
                + value.datetime.toString(DateTimeFormat.forPattern("HH:mm"));
        topLeftBackTitle(title);

        btnDate.setText(value.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd")));
        btnTime.setText(value.datetime.toString(DateTimeFormat.forPattern("HH:mm")));

        Types.QuantityUnit quantityUnit = Types.QuantityUnit.valueOf(value.quantityUnit);
        // The amount is only written when the response's unit resolves to a QuantityUnit;
        // otherwise the previous text stays.
        if (quantityUnit != null) {
            String total = quantityUnit.formatValue(value.quantityValue());
            txtTotalAmount.setText(total);
        }
        String feedingType;
        // Any feeding type other than the breast or milk constants is shown as mixed milk.
        if (value.feedingType.equals(BottleFeedingResponse.FEEDING_TYPE_BREAST)) {
            feedingType = getString(R.string.breast_milk);
        } else if (value.feedingType.equals(BottleFeedingResponse.FEEDING_TYPE_MILK)) {
            feedingType = getString(R.string.powdered_milk);
        } else {
            feedingType = getString(R.string.mixed_milk);
        }
        txtFeedingType.setText(feedingType);

        // Duration is optional, so txtTime keeps its previous text when the record has none.
        if (value.durationSec != null) {
            txtTime.setText(UnitUtils.durationString(value.durationSec));
        }

        txMemo.setText(value.note);
    }

    private void sendDeleteBoard(String recordId) {
        SharedPrefUtil.BabyInfo currentBabyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        if (currentBabyInfo == null) return;
        String babyId = currentBabyInfo.babyId;

        APIManager apiManager = new APIManager(this);
        apiManager.deleteBottleFeeding(babyId, recordId, new APIManager.ApiCallback<BaseResponse>() {
            @Override
            public void onError(String code, String message) {
                if (!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }

            @Override
            public void onSucceed(BaseResponse value) {
                // The result is set and the activity finished before the toast, which is still
                // shown through this activity's context.
                setResult(1000);
                finish();
                Toast.makeText(BottleHistoryDetailActivity.this, getString(R.string.removed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
