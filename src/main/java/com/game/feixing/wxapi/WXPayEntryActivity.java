package com.game.feixing.wxapi;

import com.game.feixing.wechat.WeChat;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

/**
 * Activity the WeChat app launches to deliver pay results; otherwise it works as WXEntryActivity.
 */
public class WXPayEntryActivity extends WXEntryActivity {

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof PayResp) {
			// The pay result is passed on first. super.onResp still handles every response, pay
			// ones included.
			WeChat.wxPayCallback(resp.errCode);
		}
		super.onResp(resp);
	}
}
