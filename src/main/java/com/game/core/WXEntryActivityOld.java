/*
 * Receives WeChat SDK callbacks as an Activity. onCreate, and onNewIntent when the activity is
 * reused, pass the intent to an IWXAPI registered with GameHelper.WX_APPID, which then calls onReq
 * or onResp on this object. Both callbacks log the event and close the activity.
 */
package com.game.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivityOld extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		api = WXAPIFactory.createWXAPI(this, GameHelper.WX_APPID, false);
    	api.registerApp(GameHelper.WX_APPID);
    	
    	try {
    		// An exception while the SDK reads the launch intent is only printed, so onCreate
    		// still completes; no callback then runs, and the activity stays open because nothing
    		// reaches finish().
    		api.handleIntent(getIntent(), this);
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent() in step with the callback now handled; api
		// was already built in onCreate.
		setIntent(intent);
	    api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		 Log.d("gamecore", "=========== wx_OnReq ==" + req.getType());
		 finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("gamecore", "=========== wx_OnResp ==" + "type:" + resp.getType()+", errCode:"+resp.errCode);
		// Only share responses report to wxShareBack: any errCode other than ERR_OK sends 1,
		// ERR_OK sends 0.
		if( resp.getType()==ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
			if(resp.errCode != BaseResp.ErrCode.ERR_OK) {
				GameHelper.callLuaFunction("wxShareBack", 1, "分享失败");
			}else{
				GameHelper.callLuaFunction("wxShareBack", 0, "分享成功");
			}
		}
        finish();
	}

}
