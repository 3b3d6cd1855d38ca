/*
 * Static bridge between the Cocos2d-x JavaScript side and the WeChat SDK for login, sharing and
 * payment. init must run first, because every request goes through the IWXAPI it creates and
 * registers. Requests leave through sendReq. Results come back through WXEntryActivity, which
 * calls setCode, wxLoginCallback or onWXShareCallback, and those pass the code to JavaScript
 * through onCall on the GL thread.
 */
package com.game.feixing.wechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.game.feixing.ByteUtil;
import com.game.feixing.ToolUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChat {

	private static String m_sSendAuthState;
	private static Context m_pActivity;
    private static IWXAPI m_pApi;
    
    private static String m_sAppid = "";
    private static String m_sCode;

	
    public static void init(Context app, String appId){
    	Log.e("WeChat", "Init");
        m_pActivity = app;
        m_sAppid = appId;
        m_sSendAuthState = "wechatgame";  
        m_pApi = WXAPIFactory.createWXAPI(app, m_sAppid, false);
        m_pApi.registerApp(m_sAppid);
        Log.e("WeChat Appid",m_sAppid);
    }
    
    /**
     * ToolUtil.joinCall turns the function name and arguments into a script string, and a null
     * result skips the call. The script runs on the GL thread because the JavaScript engine is
     * driven from there, and script errors are only printed.
     */
    private static void onCall(final String funName,final Object ...arguments)
	{
		final String eStr = ToolUtil.joinCall(funName, arguments);
		if (eStr == null) return;
		Cocos2dxActivity curActivity = (Cocos2dxActivity) Cocos2dxActivity.getContext();
		curActivity.runOnGLThread(new Runnable() {
		@Override
        public void run() {
			try
			{
				Cocos2dxJavascriptJavaBridge.evalString(eStr);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}});
	}
    /**
     * Appends the current time in milliseconds to the type, for example "text" followed by the
     * millis. A null type gives the millis alone.
     */
    private static String buildTransaction(final String type) {  
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
    } 
    public static void requestCode(){
    	Log.e("WeChat", "Login start");
    	// Without WeChat installed the toast is shown from a new thread. Looper.prepare is needed
    	// because Toast requires a looper on its thread, and Looper.loop keeps that thread alive
    	// while the toast displays; the looper quits once the toast is gone, ending the thread.
    	if(!m_pApi.isWXAppInstalled()){
    		new Thread(new Runnable(){	
           		@Override
           		public void run() {
           		    Looper.prepare();
           		    Toast.makeText(m_pActivity, "未安装微信", Toast.LENGTH_SHORT).show();
           		    new Handler().postDelayed(Looper.myLooper()::quitSafely, 4000);
           		    Looper.loop();
           		}
           	}).start();
    	}else{	
	         // The reply carries the state set in init and, on success, a code that
	         // WXEntryActivity stores through setCode.
	         final SendAuth.Req req = new SendAuth.Req();  
	         req.scope = "snsapi_userinfo";
	         req.state = m_sSendAuthState;
	         m_pApi.sendReq(req);
        }
	 }
     
    public static String getCode(){
    	return m_sCode;
    }
    public static void setCode(String code){
    	m_sCode = code;
    }
    public static void wxLogin(){    	
    	WeChat.requestCode();
    }
    
    /**
     * The error code is always forwarded to JavaScript first. Toasts are shown only for 0, -1 and
     * -2; any other code is forwarded with no toast.
     */
    public static void wxLoginCallback(final int errCode){
    	onCall("wxLoginCallback", errCode);    	
    	
    	if(errCode == 0){
	   		Toast.makeText(m_pActivity, "微信授权成功", Toast.LENGTH_SHORT).show();
	   	}else if(errCode == -1){
	   		Toast.makeText(m_pActivity, "微信授权失败", Toast.LENGTH_SHORT).show();
	   	}else if(errCode == -2){
	   		Toast.makeText(m_pActivity, "微信授权取消", Toast.LENGTH_SHORT).show();
	   	}
    }
   
    public static void wxTextShare(String text,String scene){   	
    	WXTextObject textObj = new WXTextObject();  
    	
    	textObj.text = text;  
    	       
        WXMediaMessage msg = new WXMediaMessage();  
        msg.mediaObject = textObj;  
        msg.description = text;  
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();  
        req.transaction = buildTransaction("text");
        req.message = msg;  
        // scene arrives as a decimal string from the script side; Integer.parseInt throws
        // NumberFormatException if it is not numeric, and then no request is sent.
        req.scene = Integer.parseInt(scene);  

        m_pApi.sendReq(req);      
    }
  
    public static void wxImageShare(String path,String scene){
    	final File file = new File(path);  
    	// A missing file is reported to JavaScript as wxShareCallback(-1, path), and nothing is
    	// sent.
    	if (!file.exists()) {  
    		Log.e("wxImageShare", path);  
    		onCall("wxShareCallback", -1, path);
    		return;  
    	}  
    		
        final Bitmap  bmp = BitmapFactory.decodeFile(path);  
        
        WXImageObject imgObj = new WXImageObject(bmp);  
        
        WXMediaMessage msg = new WXMediaMessage();  
        msg.mediaObject = imgObj;  
        // The 80x80 thumbnail must be made before the source bitmap is recycled on the next line,
        // because a recycled bitmap cannot be scaled.
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);  
        bmp.recycle();  
        msg.thumbData = ByteUtil.bmpToByteArray(thumbBmp, true);  
      
        SendMessageToWX.Req req = new SendMessageToWX.Req();  
        req.transaction = buildTransaction("img");
        req.message = msg;  
        req.scene = Integer.parseInt(scene);  
 
        m_pApi.sendReq(req);
    }

    /**
     * title1 is not read. The file at thumbPath is used only as the thumbnail, unscaled, so its
     * encoded size must fit the SDK thumbnail limit.
     */
    public static void wxWebPageShare(String thumbPath,String title1,String webpageUrl,String title,String description,String scene){

    	final File file = new File(thumbPath);  
    	// A missing thumbnail file is reported to JavaScript as wxShareCallback(-1, thumbPath),
    	// and nothing is sent.
    	if (!file.exists()) {  
    		onCall("wxShareCallback", -1, thumbPath);
    		return;  
    	}  
    		
    	final Bitmap  bmp = BitmapFactory.decodeFile(thumbPath);
    	
        WXWebpageObject webpage= new WXWebpageObject();
        webpage.webpageUrl=webpageUrl;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        
        msg.title = title;
        msg.description = description;
 
        msg.thumbData = ByteUtil.bmpToByteArray(bmp, true);

        SendMessageToWX.Req req=new SendMessageToWX.Req();   
        req.transaction = buildTransaction("webpage");

        req.message=msg;
        req.scene = Integer.parseInt(scene);
        m_pApi.sendReq(req);
    }
    
    public static void onWXShareCallback(final int errCode){ 
    	onCall("wxShareCallback", errCode);
    }
    
    public static void wechatPay(String str){
    	
    	// When WeChat is installed, str must be a JSON object holding appid, partnerid, prepayid,
    	// noncestr, package, timestamp and sign. If any key is missing or the JSON is invalid, a
    	// JSONException is printed and no payment request is sent.
    	if(!m_pApi.isWXAppInstalled()){
    		new Thread(new Runnable(){	
           		@Override
           		public void run() {
           		    Looper.prepare();
           		    Toast.makeText(m_pActivity, "未安装微信", Toast.LENGTH_SHORT).show();
           		    new Handler().postDelayed(Looper.myLooper()::quitSafely, 4000);
           		    Looper.loop();
           		}
           	}).start();
    	}else{
	    	try {
				JSONObject jsonObjectTemp = new JSONObject(str);
				WeChat.wxPay(jsonObjectTemp.getString("appid"), jsonObjectTemp.getString("partnerid"), jsonObjectTemp.getString("prepayid"), jsonObjectTemp.getString("noncestr"), jsonObjectTemp.getString("package"), jsonObjectTemp.getString("timestamp"), jsonObjectTemp.getString("sign"));
			} catch (JSONException e) {
				e.printStackTrace();
			}  	
        }
    }
    /**
     * Copies the seven signed fields into a PayReq unchanged and sends it. The outcome arrives
     * asynchronously from the WeChat app.
     */
    public static void wxPay(String appId,String partnerId,String prepayId,String nonceStr,String packageValue,String timeStamp,String sign){
    	Log.e("WeChat", 
    			"appId: " + appId + 
    			" partnerId: " + partnerId + 
    			"prepayId: " + prepayId +
    			" nonceStr: " + nonceStr + 
    			" packageValue: " + packageValue +
    			" timeStamp: " + timeStamp +
    			" sign: " + sign
    			); 
    	
    	PayReq payReq = new PayReq();  
        payReq.appId = appId;
        payReq.partnerId = partnerId;
        payReq.prepayId = prepayId;
        payReq.nonceStr = nonceStr;
        payReq.packageValue = packageValue;
        payReq.timeStamp = timeStamp;
        payReq.sign = sign;
        
        m_pApi.sendReq(payReq);   
    }
    
    /**
     * Forwards the payment result to the JavaScript function named loginCallback.
     */
    public static void wxPayCallback(final int errCode){
    	onCall("loginCallback", errCode); 
    }
    
    public static String getWeChatAppId(){
    	return m_sAppid;
    }
}
