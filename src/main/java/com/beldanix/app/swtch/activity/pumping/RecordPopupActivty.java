/*
 * Shows a two-button confirmation dialog for starting a recording, using the shared dialog layout
 * filled with record-specific texts. onCreate builds the views, attaches this activity as the
 * click listener, then stores the caller's nested bundle in a field. OK hands that same bundle on
 * to RecordActivity and closes the popup. Close or cancel reads the bundle's "connect" flag: when
 * it is true the app returns to PumpingActivity with the back stack cleared, otherwise the popup
 * just finishes.
 */
package com.beldanix.app.swtch.activity.pumping;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.GAActivity;

public class RecordPopupActivty extends GAActivity implements View.OnClickListener {
    private static final String TAG = RecordPopupActivty.class.getSimpleName();
    private TextView txTitle = null;
    private TextView txContent = null;
    private ImageButton btnClose = null;
    private Button btnEsc = null;
    private Button btnOk = null;
    private ImageView imgLine = null;
    /**
     * Nested bundle passed by the caller; it is forwarded unchanged to RecordActivity and read for
     * the "connect" flag when the dialog is dismissed.
     */
    private Bundle bundle = null;
    /**
     * Reads the bundle stored under "bundle_key", not the top-level extras, so the field stays
     * null when the caller did not nest one under that key.
     */
    private void getData(){
        Intent intent = getIntent();
        bundle = intent.getBundleExtra("bundle_key");
    }

    /**
     * Uses the generic dialog ids from dialog_common_layout and replaces their texts with the
     * record title, message and button labels.
     */
    private void init() {
        txTitle = findViewById(R.id.tx_title);
        btnClose = findViewById(R.id.btn_close);
        txContent = findViewById(R.id.content);
        btnEsc = findViewById(R.id.btn_esc);
        btnOk = findViewById(R.id.btn_ok);
        imgLine = findViewById(R.id.btn_line);
        txTitle.setText(getString(R.string.record));
        txContent.setText(getString(R.string.record_content));
        btnEsc.setText(getString(R.string.button_cancel));
        btnOk.setText(getString(R.string.popup_btn_ok));
    }


    private void listener() {
        btnClose.setOnClickListener(this);
        btnEsc.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }
    @Override
    public void clearMoveActivity(Class classObj) {
        // Starts the given activity with the clear-top and clear-task flags and then finishes this
        // popup.
        Intent intent = new Intent(RecordPopupActivty.this, classObj);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_ok:
                // The bundle received in getData goes to RecordActivity unchanged, so the
                // recording screen sees the same extras as this popup.
                Intent intent = RecordActivity.createIntent(this,bundle);
                startActivity(intent);
                finish();
                break;
            case  R.id.btn_close:
            case R.id.btn_esc:
                Log.d("닫기",bundle.getBoolean("connect")+"입니다");
                // A true "connect" value sends the user back to PumpingActivity; false or a
                // missing key only closes the dialog.
                if(bundle.getBoolean("connect")){
                    clearMoveActivity(PumpingActivity.class);
                }else{
                    finish();
                }
                finish();
                break;
            default:
                finish();
                break;
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_layout);
        Intent intent = getIntent();
        // This local variable holds all top-level extras and is used only for the log line; the
        // bundle field is filled later by getData.
        Bundle bundle = (intent != null)
                ? intent.getExtras()
                : null;

        Log.d("RecordPopupActivity", String.format("onCreate with bundle: %s", bundle != null
                ? bundle.toString() : "null"));
        // Views must be looked up in init before listener attaches handlers to them; getData runs
        // last, but clicks are handled only after onCreate returns.
        init();
        listener();
        getData();
    }
}
