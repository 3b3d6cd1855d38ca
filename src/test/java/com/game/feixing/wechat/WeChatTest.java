/*
 * Tests drive the game's WeChat helper from the JS side and check both directions of traffic with
 * the WeChat app. Outgoing calls such as login, share and pay are read back from the intents
 * started toward com.tencent.mm and rebuilt into SDK request objects. Incoming results are packed
 * as SDK responses into intents for the two entry Activities. What reaches JS is read from the
 * bridge log, and user messages are read from the latest toast. Each test relies on startGame
 * having run first.
 */
package com.game.feixing.wechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.game.feixing.AppActivity;
import com.game.feixing.wxapi.WXEntryActivity;
import com.game.feixing.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Plays the WeChat app against the game: installs a package com.tencent.mm, reads the requests
 * that the SDK starts and delivers responses to the entry Activities.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatTest {
    /**
     * Pay arguments as JS would pass them. paySendsThePayRequest expects prepayid, package and
     * sign to land in the request. payJsonWithAKeyMissingSendsNothing renames the sign key to
     * break it.
     */
    private static final String PAY_JSON = "{\"appid\":\"wx1\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\","
            + "\"noncestr\":\"n1\",\"package\":\"Sign=WXPay\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}";
    private Application app;

    /**
     * Building AppActivity runs the game's startup, which produces the registration broadcast
     * checked below. Clearing started activities afterwards means getNextStartedActivity returns
     * only intents caused by the test itself.
     */
    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Until this runs, the package manager has no com.tencent.mm, which is the state the no-WeChat
     * test depends on; the meta-data entry gives the package the pay entry class name.
     */
    private void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Pops the next started activity, so calling it twice reads two different requests. With
     * nothing started the intent is null and the assertion line throws, so tests expecting no
     * request call assertNull directly instead.
     */
    private Bundle nextRequest() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent.getExtras();
    }

    /**
     * Serialises the response into extras the way the WeChat app would send them, then fully sets
     * up the entry Activity so that it handles the intent while being created.
     */
    private void deliver(Class<? extends Activity> entry, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The content, the sdk version value and the package name each go into their own extra and
        // also into the call that builds the checksum extra, so each must be changed in both
        // places together.
        String content = "weixin://sendresp";
        Intent intent = new Intent(app, entry).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", 638058496)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum",
                        com.tencent.mm.opensdk.channel.a.a.a(content, 638058496, "com.tencent.mm"));
        Robolectric.buildActivity(entry, intent).setup();
    }

    /**
     * Messages logged by the bridge under its tag, in logging order; each entry is one script that
     * JS would receive.
     */
    private static List<String> jsCalls() {
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
                .map(log -> log.msg).collect(Collectors.toList());
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, because the toast may not exist yet when
     * the call returns; returns null if none appears.
     */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Writes a blank PNG of the given size to a fixed file name, replacing any earlier one, and
     * returns its path for the share calls.
     */
    private String writeImage(int width, int height) throws Exception {
        File file = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void startRegistersTheAppWithWeChat() {
        assertEquals(AppActivity.WECHAT_APP_ID, WeChat.getWeChatAppId());
        // Takes the first broadcast sent since the application started, which is expected to be
        // the registration made during startGame.
        Intent register = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
        assertTrue(register.getStringExtra("_mmessage_content").contains(AppActivity.WECHAT_APP_ID));
    }

    @Test
    public void loginSendsAnAuthRequest() {
        installWeChat();
        WeChat.wxLogin();
        SendAuth.Req req = new SendAuth.Req(nextRequest());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("wechatgame", req.state);
    }

    @Test
    public void withoutWeChatNothingIsSentAndAToastSaysSo() throws Exception {
        // WeChat is not installed here, so both the login and pay calls must start no activity.
        WeChat.wxLogin();
        assertEquals("未安装微信", awaitToast());
        WeChat.wechatPay(PAY_JSON);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginResultsReachJs() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "code-1";
        deliver(WXEntryActivity.class, resp);
        assertEquals("code-1", WeChat.getCode());
        assertEquals("微信授权成功", ShadowToast.getTextOfLatestToast());

        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        deliver(WXEntryActivity.class, resp);
        assertEquals("微信授权取消", ShadowToast.getTextOfLatestToast());

        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        deliver(WXEntryActivity.class, resp);
        assertEquals("微信授权失败", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("wxLoginCallback(0)", "wxLoginCallback(-2)", "wxLoginCallback(-1)"), jsCalls());
    }

    @Test
    public void textShareSendsTheText() {
        installWeChat();
        // The scene argument "1" is expected to map to the timeline scene.
        WeChat.wxTextShare("hello", "1");
        SendMessageToWX.Req req = new SendMessageToWX.Req(nextRequest());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
    }

    @Test
    public void imageShareSendsTheImageWithAThumbnail() throws Exception {
        installWeChat();
        // A 200 by 100 source must arrive at full size, while its thumbnail comes out 80 by 80.
        String path = writeImage(200, 100);
        WeChat.wxImageShare(path, "0");
        SendMessageToWX.Req req = new SendMessageToWX.Req(nextRequest());
        Bitmap image = BitmapFactory.decodeByteArray(((WXImageObject) req.message.mediaObject).imageData, 0,
                ((WXImageObject) req.message.mediaObject).imageData.length);
        Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
        assertArrayEquals(new int[] {200, 100, 80, 80},
                new int[] {image.getWidth(), image.getHeight(), thumb.getWidth(), thumb.getHeight()});
    }

    @Test
    public void aMissingImageIsReportedToJsAndNothingIsSent() {
        installWeChat();
        WeChat.wxImageShare("/no/such.png", "0");
        // Each missing file is reported with its own path, and the expected strings carry every
        // slash escaped as a backslash followed by a slash.
        WeChat.wxWebPageShare("/no/thumb.png", "t", "https://example.com", "Title", "Text", "0");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(List.of("wxShareCallback(-1,\"\\/no\\/such.png\")", "wxShareCallback(-1,\"\\/no\\/thumb.png\")"),
                jsCalls());
    }

    @Test
    public void webPageShareSendsThePageWithTheFileAsThumbnail() throws Exception {
        installWeChat();
        // The 60 by 60 file serves as the page thumbnail, and the assertion checks that its width
        // of 60 is kept.
        WeChat.wxWebPageShare(writeImage(60, 60), "t", "https://example.com/game", "Title", "Text", "0");
        SendMessageToWX.Req req = new SendMessageToWX.Req(nextRequest());
        assertEquals("https://example.com/game", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("Title", req.message.title);
        assertEquals("Text", req.message.description);
        assertEquals(60, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
    }

    @Test
    public void aSuccessfulShareReachesJs() {
        // A default response has error code 0, which reaches JS as a share callback with that
        // single argument.
        deliver(WXEntryActivity.class, new SendMessageToWX.Resp());
        assertEquals(List.of("wxShareCallback(0)"), jsCalls());
    }

    @Test
    public void paySendsThePayRequest() {
        installWeChat();
        WeChat.wechatPay(PAY_JSON);
        PayReq req = new PayReq();
        req.fromBundle(nextRequest());
        assertEquals("pre1", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("s1", req.sign);
    }

    @Test
    public void payJsonWithAKeyMissingSendsNothing() {
        installWeChat();
        WeChat.wechatPay(PAY_JSON.replace("\"sign\"", "\"sig\""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void payResultReachesJs() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        deliver(WXPayEntryActivity.class, resp);
        // A cancelled payment is expected to reach JS as loginCallback with -2, under that name as
        // it stands.
        assertEquals(List.of("loginCallback(-2)"), jsCalls());
    }
}
