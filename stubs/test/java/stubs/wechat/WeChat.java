// Stand-in for the WeChat app as a sign-in service: WeChat answers an app's SendAuth.Req by
// starting the app's <package>.wxapi.WXEntryActivity with its answer (a BaseResp such as
// SendAuth.Resp) in the intent, marked as coming from WeChat the way the WeChat SDK's
// handleIntent checks it (token key, sender package, SDK version and their checksum).
package stubs.wechat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class WeChat {
    private static final String PACKAGE = "com.tencent.mm";

    private WeChat() {}

    /** The intent WeChat sends to the app's WXEntryActivity with {@code resp}. */
    public static Intent answer(Context app, String appId, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=" + appId;
        Intent intent = new Intent().setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXEntryActivity");
        intent.putExtras(extras);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", Build.SDK_INT);
        intent.putExtra("_mmessage_appPackage", PACKAGE);
        // the SDK's own checksum of content, version and sender, as WeChat signs its messages
        intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, PACKAGE));
        return intent;
    }
}
