/*
 * Receives results from the WeChat app, which starts this activity, and passes login and share
 * outcomes to WeChat. It finishes after handling each request or response.
 */
package com.game.feixing.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.game.feixing.wechat.WeChat;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "", false);
		// handleIntent parses the incoming intent and calls onReq or onResp on this activity.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	} 

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e("onResp", "" + resp.errCode);
		if (resp instanceof SendAuth.Resp) {         // 这里判断是否是登录（授权）回调
			SendAuth.Resp newResp = (SendAuth.Resp) resp;
			if (newResp.errCode == BaseResp.ErrCode.ERR_OK) {              // 成功

				String code = newResp.code;
				Log.e("wxEntry", "code received");
				WeChat.setCode(code);
				WeChat.wxLoginCallback(0);
			} else if (newResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {   // 取消
				Log.e("savedInstaceState", "发送取消 ERR_USER_CANCEL");
				WeChat.wxLoginCallback(BaseResp.ErrCode.ERR_USER_CANCEL);
			}else if (newResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {    // 拒绝
				Log.e("savedInstaceState", "发送被拒绝 ERR_AUTH_DENIED");
				WeChat.wxLoginCallback(-1);
			}
		} else if (resp instanceof SendMessageToWX.Resp) {
			SendMessageToWX.Resp messageResp = (SendMessageToWX.Resp) resp;
			if (messageResp.errCode == BaseResp.ErrCode.ERR_OK) {
				Log.println(Log.INFO, "sendMessageResp", "微信分享成功");
				WeChat.onWXShareCallback(0);
			}
		}
		// Finishing here closes the activity after every response, whether or not a callback was
		// made.
		finish();
	}
}
