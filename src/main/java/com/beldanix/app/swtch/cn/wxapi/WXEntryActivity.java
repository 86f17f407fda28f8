/*
 * Receives the results that the WeChat SDK delivers to this activity and turns a successful
 * authorization into an app login. onCreate registers the app ID and passes the launching intent
 * to handleIntent, which calls back onReq or onResp. An OK auth response sends its code, with the
 * stored device ID, through APIManager.login. Login success, user cancel, denial and other WeChat
 * errors all start IntroActivity and clear the task with finishAffinity. A failed login instead
 * shows any server message and finishes only this activity.
 */
package com.beldanix.app.swtch.cn.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.cn.R;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.AccessTokenResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.LoginRequest;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Set in onCreate; the SDK callbacks below only run after handleIntent, so it is never read
     * before assignment.
     */
    private IWXAPI api;

    private void sendLogin(String wxCode) {
        APIManager apiManager = new APIManager(this);

        // login 요청
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.code = wxCode;
        loginRequest.deviceId = SharedPrefUtil.getDeviceId(this);

        // The callback runs after the request completes, so this activity must stay alive until
        // then; both branches end it.
        apiManager.login(loginRequest, new APIManager.ApiCallback<BaseResponse<AccessTokenResponse>>() {
            @Override
            public void onSucceed(BaseResponse<AccessTokenResponse> resp) {
                Intent intent = new Intent(WXEntryActivity.this, IntroActivity.class);
                startActivity(intent);
                // Started before finishAffinity so that IntroActivity remains when this activity
                // and those below it in the task are closed.
                finishAffinity();
            }

            @Override
            public void onError(String errorCode, String message) {
                // An empty or null message closes the screen with no toast.
                if(!StringUtils.isEmpty(message)) ToastUtils.showShort(message);
                finish();
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blank);

        // The true argument asks the SDK to check the app signature; registerApp's result is only
        // logged, and handleIntent runs either way.
        api = WXAPIFactory.createWXAPI(this, Settings.WECHAT_APP_ID, true);
        boolean registered = api.registerApp(Settings.WECHAT_APP_ID);
        Log.d("WECHAT", "registerApp:" + registered);

        // Dispatches the WeChat result carried by the launching intent to onReq or onResp on this
        // handler.
        api.handleIntent(getIntent(), this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back closes the whole task rather than returning to whatever started this screen.
            case KeyEvent.KEYCODE_BACK:
                finishAffinity();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Log.d("WECHAT", "onReq:" + req.getType());
        // Requests coming from WeChat are only logged; both branches do nothing.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                break;
            default:
                break;
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("WECHAT", "onResp:" + resp.errCode);
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // OK responses that are not auth results take no action, and the activity is left
                // open.
                if (resp instanceof SendAuth.Resp) {
                    SendAuth.Resp responseAuth = (SendAuth.Resp) resp;
                    Log.d("WECHAT", "onResp(SendAuth)");
                    sendLogin(responseAuth.code);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                startActivity(new Intent(this, IntroActivity.class));
                finishAffinity();
                break;
            default:
                // Unknown error codes show WeChat's error string before falling back to the intro
                // screen, the same path as cancel and denial.
                Toast.makeText(this, resp.errStr, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, IntroActivity.class));
                finishAffinity();
                break;
        }
    }
}
