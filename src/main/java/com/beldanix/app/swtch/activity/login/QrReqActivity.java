/*
 * Asks for two text inputs and, once both are filled, launches an external barcode scanner for a
 * result. The button runs editCheck, which calls qrReq only when neither field is empty. qrReq
 * sends the scan intent with request code QR_REQUEST, and onActivityResult reads the SCAN_RESULT
 * extra when the scan returns RESULT_OK.
 */
package com.beldanix.app.swtch.activity.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.utils.Utils;

public class QrReqActivity extends BaseActivity implements View.OnClickListener{
    private static final String TAG = QrReqActivity.class.getSimpleName();
    private EditText editId = null;
    private EditText editPw = null;
    private Button btnQrReq = null;
    /**
     * The request code that ties the scan launch to its branch in onActivityResult.
     */
    private static final int QR_REQUEST = 0;

    @Override
    protected void init() {
        super.init();

        topCenterTitle(R.drawable.logo,null);
        topLeftBackTitle("");

        editId = findViewById(R.id.edit_id);
        editPw = findViewById(R.id.edit_email);
        btnQrReq = findViewById(R.id.btn_qr_req);

    }
    private void listener() {
        btnQrReq.setOnClickListener(this);
    }

    private void editCheck() {
        String getEmail = editId.getText().toString();
        String getPassword = editPw.getText().toString();
        // Both emptiness failures show the same email_input message, and no scanner is launched.
        if(!Utils.isNull(getEmail)) {
            if (!Utils.isNull(getPassword)) {
                qrReq();
            } else {
                Toast.makeText(getContext(),getString(R.string.email_input),Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(),getString(R.string.email_input),Toast.LENGTH_SHORT).show();
        }


    }
    private void qrReq(){
        // Implicit intent for any installed app that handles this action. With none installed,
        // startActivityForResult throws ActivityNotFoundException, which ends in a message.
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "ALL");
        try {
            startActivityForResult(intent, QR_REQUEST);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No QR code scanner is installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 바코드/QR코드 분석 결과
            case QR_REQUEST:
                // A cancelled scan gives a resultCode other than RESULT_OK, so nothing is read and
                // data is used only inside this branch.
                if (resultCode == RESULT_OK) {
                    // SCAN_RESULT is the extra under which the scanner returns its decoded text.
                    System.out.println("data.getStringExtra(Intents.Scan.RESULT)) : " + data.getStringExtra("SCAN_RESULT"));

                    String getEmail = editId.getText().toString();
                    String getPassword = editPw.getText().toString();


                }
                break;
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_qr_req:
                editCheck();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_req);

        setDrawerLayoutLock();

        init();
        listener();
    }
}
