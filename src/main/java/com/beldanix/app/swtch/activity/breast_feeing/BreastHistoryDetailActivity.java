/*
 * Shows one breast-feeding record of the current baby, fetched from the server by the id passed in
 * the launching Intent, and offers delete and edit. onCreate sets up views and listeners before
 * getData reads the id and starts the fetch, whose success fills the views through dataSetting.
 * Delete asks for confirmation, calls the server and closes on success. Edit opens
 * BreastFeedingActivity and refetches when that screen returns result 1000. Every exit goes
 * through finish, which sets result 1000, so the list screen that started this one reloads.
 */
package com.beldanix.app.swtch.activity.breast_feeing;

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
import com.beldanix.app.swtch.data.net.model.BreastFeedingResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;

import org.joda.time.format.DateTimeFormat;

public class BreastHistoryDetailActivity extends BaseActivity {
    private static final String TAG = BreastHistoryDetailActivity.class.getSimpleName();

    private ImageButton btnTopDelete = null;

    private TextView txDateTime = null;
    private TextView txMemo = null;

    private TextView txLeftTime = null;
    private TextView txRightTime = null;

    private Button btnModified = null;

    private Button btnDate = null;
    private Button btnTime = null;

    /**
     * Id of the shown record, read in getData and reused for refetch, delete and edit.
     */
    private String recordId = null;

    private Types.QuantityUnit volumeType = null;

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Activity
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1000 from the edit screen means the record may have changed, so it is fetched
        // again by the same id.
        if (requestCode == 1000
                && resultCode == 1000) {
            sendInforOfBoard(recordId);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breast_history_detail);

        setDrawerLayoutLock();
        init();
        listener();
        // getData comes last so the views that dataSetting writes into already exist.
        getData();
    }

    @Override
    public void finish() {
        // Set on every exit, including the back button, so the caller always receives 1000 and
        // refreshes.
        setResult(1000);
        super.finish();
    }


    private void getData() {
        Intent intent = getIntent();
        // The Intent must carry a Bundle under bundle_key; without it getBundleExtra returns null
        // and the next line throws. A missing record id gives null, which is passed on to the
        // request as is.
        Bundle bundle = intent.getBundleExtra("bundle_key");
        recordId = bundle.getString("bundle_record_id_key", null);

        sendInforOfBoard(recordId);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Override Function
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void init() {
        super.init();

        // The delete button comes from the base class header, and listener depends on this
        // assignment.
        btnTopDelete = topBtnDelete();

        btnDate = findViewById(R.id.btnDate);
        btnTime = findViewById(R.id.btnTime);
        txLeftTime = findViewById(R.id.tx_left_time);
        txRightTime = findViewById(R.id.tx_right_time);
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
                bundle.putString("bundle_record_id_key", recordId);
                Intent goIntent = new Intent(BreastHistoryDetailActivity.this.getContext(), BreastFeedingActivity.class);
                // Uses the same bundle layout as the list does for the record id, plus
                // bundle_no_key set to 1 for BreastFeedingActivity to read.
                goIntent.putExtra("bundle_no_key", 1);
                goIntent.putExtra("bundle_key", bundle);
                startActivityForResult(goIntent, 1000);
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Popup
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void deletePopup() {
        String title = getString(R.string.delete);
        String msg = getString(R.string.delete_content);
        String ok = getString(R.string.popup_btn_ok);
        String esc = getString(R.string.popup_btn_esc);

        CommonDialog dialog = new CommonDialog(getContext());
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                // The dialog closes right away; the deletion itself completes later in the request
                // callback.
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
        dialog.showDialog(title, msg, esc, ok);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Action
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void dataSetting(BreastFeedingResponse.Get record) {
        // The header title shows the record's date and time joined by a space, in the same
        // yyyy.MM.dd and HH:mm forms used on the two buttons.
        topLeftBackTitle(record.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd"))
                + " "
                + record.datetime.toString(DateTimeFormat.forPattern("HH:mm")));

        btnDate.setText(record.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd")));
        btnTime.setText(record.datetime.toString(DateTimeFormat.forPattern("HH:mm")));
        // Durations come as text and go through Integer.parseInt, so null or non-numeric text
        // throws here.
        txLeftTime.setText(UnitUtils.durationString(Integer.parseInt( record.durationSecLeft) ));
        txRightTime.setText(UnitUtils.durationString(Integer.parseInt( record.durationSecRight) ));
        txMemo.setText(record.note);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// API
    /////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void sendDeleteBoard(String id) {

        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);

        // Without a current baby the delete request is skipped without notice and the screen stays
        // open.
        if (babyInfo == null) return;

        APIManager apiManager = new APIManager(this);
        apiManager.deleteBreastFeeding(babyInfo.babyId, id, new APIManager.ApiCallback<BaseResponse>() {
            @Override
            public void onError(String errCode, String errMsg) {
                // The server message is shown as it is, with no empty check.
                Toast.makeText(BreastHistoryDetailActivity.this, errMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSucceed(BaseResponse value) {
                // finish also sets 1000, so the list reloads and the deleted row disappears.
                setResult(1000);
                finish();
                Toast.makeText(BreastHistoryDetailActivity.this, getString(R.string.removed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendInforOfBoard(String id) {
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);

        // No current baby means no fetch, which leaves the views empty.
        if (babyInfo == null) {
            return;
        }

        APIManager apiManager = new APIManager(this);
        apiManager.getBreastFeeding(babyInfo.babyId,id, new APIManager.ApiCallback<BaseResponse<BreastFeedingResponse.Get>>() {
            @Override
            public void onError(String errCode, String errMsg) {
                // Only non-empty messages are shown as a toast, and the views keep their previous
                // contents.
                if (!StringUtils.isEmpty(errMsg)) ToastUtils.showShort(errMsg);
            }

            @Override
            public void onSucceed(BaseResponse<BreastFeedingResponse.Get> value) {
                dataSetting(value.data);
            }
        });

    }

}
