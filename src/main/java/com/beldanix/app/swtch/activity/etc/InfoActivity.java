/*
 * Builds the app information screen. It has a record-number line that opens a fixed web address in
 * a browser, a licence line that moves to LicenceInfoActivity, and a line showing the installed
 * version name and code.
 */
package com.beldanix.app.swtch.activity.etc;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;

import java.util.Locale;

public class InfoActivity extends BaseActivity {

    private final static String TAG = InfoActivity.class.getSimpleName();
    private TextView txtVersion;
    private TextView txtLicenceInfo;
    private TextView txtIcpCaseNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);
        init();
    }

    @Override
    protected void init() {
        super.init();

        topLeftBackTitle(getString(R.string.app_info));

        txtVersion = findViewById(R.id.txt_version);
        txtLicenceInfo = findViewById(R.id.txt_licence);
        txtIcpCaseNumber = findViewById(R.id.txt_icp_case_number);

        // The record line is made visible here whatever the layout sets.
        txtIcpCaseNumber.setVisibility(View.VISIBLE);
        txtIcpCaseNumber.setOnClickListener(v -> {
            Uri uri = Uri.parse("https://beian.miit.gov.cn/");
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
        });

        // open licence information screen
        txtLicenceInfo.setOnClickListener(view -> {
            moveActivity(LicenceInfoActivity.class);
        });

        // App version
        try {
            // Reads this package's own info. The text has the form "ver. <name> (<code>)", and
            // Locale.US keeps the code's digits in ASCII. If the lookup fails, the stack trace is
            // printed and the version view keeps its layout text.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            txtVersion.setText(String.format(Locale.US, "ver. %s (%d)", versionName, versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
