/*
 * Shows the service terms from a remote page with Disagree and Agree buttons. Agreeing records
 * acceptance in preferences, lets StatService collect data, and closes this screen. Disagreeing,
 * or pressing Back, finishes this activity and those below it in the task that share its affinity.
 */
package com.beldanix.app.swtch.activity.etc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.baidu.mobstat.StatService;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.WebViewBaseActivity;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

public class TermsActivity extends WebViewBaseActivity {

    private Button btnCancel;
    private Button btnAgree;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is cleared including disk files, so the page is fetched fresh. webView must
        // already exist once super.onCreate returns.
        webView.clearCache(true);
        origin = "http://www.babyapp.example/service/app_introduction/info_2.aspx";
        initialURL = "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back acts like Disagree, so leaving without agreeing closes the affinity stack
                // instead of returning to the previous screen.
                return btnCancel.callOnClick();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void setView() {
        setContentView(R.layout.activity_terms);

        btnCancel = findViewById(R.id.btn_disagree);
        btnAgree = findViewById(R.id.btn_agree);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAffinity();
            }
        });

        btnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "is_agreed" flag in the "pigeon_app" store is written before StatService is
                // authorized and the screen closes.
                SharedPrefUtil.setBoolean(
                        TermsActivity.this,
                        "pigeon_app",
                        "is_agreed",
                        true);
                StatService.setAuthorizedState(TermsActivity.this, true);
                finish();
            }
        });
    }
}
