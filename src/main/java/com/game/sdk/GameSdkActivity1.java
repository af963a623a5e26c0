/*
 * Hosts the Cocos2d-x game and connects it to the H365 and TapDB SDKs through static methods that
 * script code calls. onCreate stores the activity in the static thisActivity, starts TapDB with
 * the app's version name, then checks storage permission. h365_init builds the H365 SDK in three
 * cases: the permission is already granted, it is granted in onRequestPermissionsResult, or the
 * device is below Android 6.0. Every static h365_* and tapdb_* method reaches its SDK through
 * thisActivity, so none may run before onCreate, and the h365_* ones may not run before h365_init.
 * Results of login, validate, logout and pay return to Lua through callLuaFunction, which posts a
 * JSON object to the GL thread and then releases the Lua callback.
 */
package com.game.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.game.core.GameActivity;
import com.game.core.GameHelper;
import com.tds.tapdb.sdk.TapDB;

import games.h365.sdk.H365SDK;
import games.h365.sdk.H365SDKParameterData;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.payment.PaymentData;
import games.h365.sdk.payment.PaymentItem;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most members are static so script code can call them without an instance; they reach instance
 * state such as sdkH365 and the dialogs through thisActivity.
 */
public class GameSdkActivity1  extends GameActivity {

    /* 跳转到应用设置页时使用的请求码 */
    private static final int NOT_NOTICE = 2;
    /**
     * Static, so onDestroy cancels and clears it to keep a timer from outliving the activity.
     */
    private static CountDownTimer mShutDownTimer;
    private final int mRequestCode = 100;//权限请求码
    /**
     * Request code for the system all-files-access screen; onRequestPermissionsResult accepts it
     * as well as mRequestCode.
     */
    private final int REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION = 101;

    /**
     * The whole array is requested, not only the entries found missing in mPermissionList.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    String[] permissions_10 = {Manifest.permission.MANAGE_EXTERNAL_STORAGE};
    /**
     * Rebuilt on each requestPermissions call; only its size decides whether to ask.
     */
    List<String> mPermissionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		
		// Must come before tapdb_init and getVersionName, which both read the static thisActivity.
		thisActivity = this;

		// TapDB receives the versionName, or an empty string if the package lookup fails.
		tapdb_init("euohxy8aexyl0q83", getVersionName());
    	
        //动态申请权限
        requestPermissions();
    }

    /**
     * Android 6.0 (API 23) is the first release with runtime permission checks.
     */
    public boolean getSdkVersionSix() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * True from Android 11 (API 30), the level that has Environment.isExternalStorageManager.
     */
    public boolean getSdkVersionEleven() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    /**
     * Decides whether the H365 SDK can start now or permission must be asked first. onCreate calls
     * it, and onActivityResult calls it again on return from the app settings page, so each call
     * starts from a cleared list.
     */
    private void requestPermissions() {
	        /*
         * 判断是否为6.0以上版本，如果是，需要动态添加权限
	         */
        if (getSdkVersionSix()) {
            mPermissionList.clear();//清空没有通过的权限

            //逐个判断是否还有未通过的权限
            for (int i = 0; i < permissions.length; i++) {

                if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    mPermissionList.add(permissions[i]);
                }
            }
            if (mPermissionList.size() > 0)//有权限没有通过，需要申请
            {
                // The user's answer arrives in onRequestPermissionsResult with mRequestCode, and
                // h365_init runs there in that case.
                ActivityCompat.requestPermissions(this, permissions, mRequestCode);
            } else {
                //说明权限都已经通过，可以做你想做的事情去
                h365_init();
            }
        } else if (getSdkVersionEleven()) {
            // Opens the system screen for all-files access, which reports back under
            // REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION.
            if (!Environment.isExternalStorageManager()) {
                //判断是否为android 11 及以上的版本
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                }
            }
        } else {
            // Below 6.0 the permission was granted at install.
            h365_init();
        }
    }

    /**
     * Handles the answer to a permission request. Each granted entry initialises the H365 SDK.
     * Each denied entry shows a prompt. If the system will no longer show the request, the prompt
     * sends the user to the app's settings page under NOT_NOTICE; otherwise its button asks for
     * the permission again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == mRequestCode || requestCode == REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION) {
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//选择了“始终允许”
                    //说明权限都已经通过，可以做你想做的事情去
                    h365_init();
                } else {
                    //权限请求失败，但是却不再弹出权限请求框，只能提示用户手动开启
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {

                        // The prompt is kept in mDialog so its own button handler can dismiss it;
                        // each denial replaces the field with a new dialog.
                        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

                        /*这里是一个自定义的提示框，可以根据应用进行diy*/
                        builder.setTitle("permission")
                                .setMessage("Nhấp để cho phép sử dụng ứng dụng của chúng tôi")
                                .setPositiveButton("cho phép", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        if (mDialog != null && mDialog.isShowing()) {
                                            mDialog.dismiss();
                                        }

                                        //引导用户至设置页手动授权
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package URI names this app, so the settings screen
                                        // opens this app's own details page.
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        // The result arrives in onActivityResult, which re-runs
                                        // requestPermissions to see whether the user granted it
                                        // there.
                                        startActivityForResult(intent, NOT_NOTICE);
                                    }
                                });

                        //注意：下面这一行不能漏掉，否则你会发现你的提示框不能弹出
                        mDialog = builder.create();

                        // Taps outside the prompt do not close it.
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();

                    } else {

                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

                        /*这里是一个自定义的提示框，可以根据应用进行diy*/
                        builder.setTitle("permission")
                                .setMessage("Nhấp để cho phép sử dụng ứng dụng của chúng tôi")
                                .setPositiveButton("cho phép", new DialogInterface.OnClickListener() {
                                    @SuppressLint("NewApi")
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        if (alertDialog != null && alertDialog.isShowing()) {
                                            alertDialog.dismiss();
                                        }

                                        //申请权限，这一行不能漏掉，否则你会发现你重新点击一次又没有弹出框了，也很郁闷
                                        if (getSdkVersionSix()) {
                                            // thisActivity is used because inside the anonymous
                                            // listener this refers to the listener. The answer
                                            // comes back into this method under mRequestCode.
                                            ActivityCompat.requestPermissions(thisActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mRequestCode);
                                        } else if (getSdkVersionEleven()) {
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                            startActivityForResult(intent, REQUEST_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                        }
                                    }
                                });

                        //注意：下面这一行不能漏掉，否则你会发现你的提示框不能弹出
                        alertDialog = builder.create();

                        alertDialog.setCanceledOnTouchOutside(false);
                        alertDialog.show();
                    }
                }
            }

        }
        // Every result, matched or not, is forwarded so the base class sees it too.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
	private AlertDialog alertDialog;
	
	private AlertDialog mDialog;
//子线程调用UI显示方法
    private static GameSdkActivity1 thisActivity;

    // 目前使用h365主流通
    public static void h365_init(String merchantId, String serviceId, String env){
        // Builds the SDK from explicit ids. Like the no-argument form it replaces sdkH365, so the
        // later calls use whichever instance was built last.
        Log.d(TAG, "do h365_init");

        thisActivity.sdkH365 =  new H365SDK(
                thisActivity,
                merchantId,
                serviceId,
                env
        );
    }

    /**
     * Builds the SDK with fixed parameters and shows a toast when done. It can run more than once,
     * for example once per granted permission, and each run replaces sdkH365.
     */
    public static void h365_init(){
        Log.d(TAG, "do h365_init");
        H365SDKParameterData requestData = new H365SDKParameterData(
                "FastAction",
                "NES",
                "production",
                "zh-CN",
                false
        );
        thisActivity.sdkH365 =  new H365SDK(
                thisActivity,
                requestData
        );

        // show_toast posts to the UI thread, so this works from any thread.
        show_toast("Khởi tạo hoàn tất");
    }

    /**
     * Starts SDK login. callbackId is a Lua function handle that callLuaFunction releases after
     * use. Success reports code 1 with the SDK message; failure reports 0 with the error.
     */
    public static void h365_login(final int callbackId){
        // 使用h365 sdk登录
        thisActivity.sdkH365.login(new LoginCallback() {
            @Override
            public void onSuccess(String msg, boolean isExisted) {
                // 登录成功
                show_toast("Đăng nhập thành công");

                callLuaFunction(callbackId, 1, msg, "");
            }

            @Override
            public void onFailure(final String error) {
                // 登录失败
                show_toast("Đăng nhập không thành công");

                callLuaFunction(callbackId, 0, error, "");
            };
        });
    }

    /**
     * Checks a login token with the SDK. An empty exception string counts as success and sends the
     * result's status code as ext. Any other exception, including null because "".equals(null) is
     * false, sends code 0 with the exception as ext.
     */
    public static void h365_validate(final int callbackId, String token){

        // 使用h365 sdk验证
        thisActivity.sdkH365.validate(token,  new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                // 验证结果：无异常即成功
                if ("".equals(result.exception)){
                    callLuaFunction(callbackId, 1, result.data, String.valueOf(result.statusCode));
                }else{
                    callLuaFunction(callbackId, 0, result.data, result.exception);
                }

            }
        });
    }

    /**
     * Logout reports code 1 with empty strings on success, or 0 with the error message on failure.
     */
    public static void h365_logout(final int callbackId){

        Log.d("mydebug","h365 logout: ");

        // 使用h365 sdk登出
        thisActivity.sdkH365.logout(new LogoutCallback() {
            @Override
            public void onSuccess() {
                // 登出成功
                callLuaFunction(callbackId,1,"","");
            }
            @Override
            public void onFailure(String errmsg){
                callLuaFunction(callbackId,0,errmsg,"");
            }
        });
    }

    /**
     * Parses the JSON order sent from Lua, checks it, then asks the SDK to create the payment
     * using token. Lua is answered in one of three places: bad input, an SDK reply whose code is
     * not 1, or success. On success, the reply's data string is decoded again for the payment id
     * and URL, which go to h365_openPaymentUrl.
     */
    public static void h365_pay(final int callbackId, final String paydata){

        // These defaults are the markers the check below rejects: empty strings and zero price or
        // quantity.
        String item_id = "";
        String name = "";
        double price = 0;
        int count = 0;
        String callback_url = "";
        String content = "";
        String orderid = "";
        String token = "";

        // Keys are read in order, so a missing or mistyped key stops parsing there and leaves
        // later fields at their defaults. For example, without "quantity" the price is set but
        // count stays 0, as do order_id, callback_url, message and token, so the call is rejected.
        try {
            JSONObject data = new JSONObject(paydata);
            item_id = data.getString("item_id");
            name = data.getString("item_name");
            price = data.getDouble("price");
            count = data.getInt("quantity");
            orderid = data.getString("order_id");
            callback_url = data.getString("callback_url");
            content = data.getString("message");
            token = data.getString("token");
        } catch (JSONException e) {
            Log.d("mydebug", "h365_pay: exception occurred: " + e.getMessage());
        }

        // Only the required fields are checked, while name and content may stay empty. This path
        // answers the Lua callback with code 0.
        if (item_id.isEmpty() || price <=0 || count<=0 || orderid.isEmpty() || callback_url.isEmpty() || token.isEmpty()){
            Log.d("mydebug","h365_pay: wrong data info");
            callLuaFunction(callbackId, 0, "wrong data info", "");
            return;
        }

        // The empty strings fill PaymentItem and PaymentData arguments that the order JSON does
        // not carry.
        PaymentItem paymentItem = new PaymentItem(item_id, name, price, count, "", content);

        PaymentData paymentData = new PaymentData(
                orderid, callback_url, "", paymentItem
        );

        // 使用h365 sdk支付
        thisActivity.sdkH365.pay(paymentData,  token,  new HttpCallback() {
            @Override
            public void onCallback(HttpResult result) {
                // -100 remains if the reply is not valid JSON or lacks "code", so such replies
                // take the failure branch.
                int retCode = -100;
                String retMessage = "";
                String retData = "";
                try {
                    // 預留支付
                    JSONObject jsonObject = new JSONObject(result.data);
                    //  獲取返回碼
                    retCode = jsonObject.getInt("code");
                    //  獲取返回訊息
                    retMessage = jsonObject.getString("message");
                    //  獲取返回資料
                    retData = jsonObject.getString("data");
                } catch (JSONException e) {
                    Log.d(TAG, "onCallback: parse pay failed result json failed! msg = " + e.getMessage());
                }

                // Any code but 1 is reported with that code as ext; a reply with code 0 becomes
                // code 0, msg = its message, ext = "0".
                if(retCode!=1)
                {
                    show_toast("错误代码："+ retCode + " ，错误消息：" + retMessage);
                    callLuaFunction(callbackId, 0, retMessage, String.valueOf(retCode));
                    return;
                }
                // 內購
                callLuaFunction(callbackId, 1, "","");

                // 支付訂單號和url
                String paymentId = "";
                String transactionUrl = "";
                // Lua has already been told of success and its callback released, so a failure
                // from here on is only logged.
                try {
                    // 解碼 從返回資料獲取支付訂單號和url並打開購買頁面
                    JSONObject obj = new JSONObject(retData);
                    paymentId = obj.getString("paymentId");
                    transactionUrl = obj.getString("transactionUrl");
                } catch (JSONException e) {
                    // 解碼錯誤
                    Log.d("mydebug","sdkH365 pay callback decode payment callback object error: " + e.getMessage());

                }

                // Both values are needed to open the page; if either is missing, nothing further
                // happens.
                if (paymentId.isEmpty() || transactionUrl.isEmpty()) {
                    Log.d("mydebug","sdkH365 payment callback empty");
                    return;
                }
                // 打開購買頁面
                h365_openPaymentUrl(transactionUrl, paymentId);
            }
        });
    }

    /**
     * Hands the transaction URL and payment id from the pay reply to the SDK.
     */
    public static void h365_openPaymentUrl(String paymentUrl, String paymentId){

        Log.d("mydebug","h365 open payment url: ");

        thisActivity.sdkH365.openPaymentURL(paymentUrl, paymentId);
    }


    /**
     * Reads sdkH365, so h365_init must have run first; the same holds for the other analytics
     * events below.
     */
    public static void h365_on_register(){

        Log.d("mydebug","h365 on register: ");

        // 发送使用h365的注册事件
        thisActivity.sdkH365.getDataAnalystManager().completedRegistrationEvent();
    }

    public static void h365_on_login(){

        Log.d("mydebug","h365 on login: ");

        // 使用h365 sdk发送登陆事件
        thisActivity.sdkH365.getDataAnalystManager().loginEvent();
    }

    /**
     * Level and score are passed to the SDK's level event unchanged.
     */
    public static void h365_on_levelup(int level, int score){

        Log.d("mydebug","h365 on levelup: ");

        // 使用h365 sdk发送关卡事件
        thisActivity.sdkH365.getDataAnalystManager().levelAchievedEvent(level,score);
    }

    /**
     * Posts the toast to the UI thread of the Cocos2dx activity, so SDK callbacks and the GL
     * thread can call it. message is final so the Runnable can capture it.
     */
    public static void show_toast(final String message){

        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Cocos2dxHelper.getActivity(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void console_debug(String message){

        Log.d("console_debug", message);
    }

    /**
     * Uses the static thisActivity as context, so onCreate must set it first. The empty string and
     * null fill the remaining arguments.
     */
    public static void tapdb_init(String id, String ver){

        // for init sdk
        TapDB.init(thisActivity, id, "", ver, null);
    }

    public static void tapdb_set_user(String uid){

        Log.d("mydebug","tapdb_set_user: "+ uid);
        // for set user
        TapDB.setUser(uid);
    }

    public static void tapdb_set_name(String name){

        Log.d("mydebug","tapdb_set_name: "+ name);
        // for set role name
        TapDB.setName(name);
    }

    public static void tapdb_set_level(int level){

        Log.d("mydebug","tapdb_set_level: "+ level);
        // for set role level
        TapDB.setLevel(level);
    }

    public static void tapdb_set_server(String server){

        Log.d("mydebug","tapdb_set_server: "+ server);
        // for set role server
        TapDB.setServer(server);
    }

    /**
     * price is a long, so a fractional amount must be converted by the caller before this is
     * called.
     */
    public static void tapdb_on_charge(String orderID, String itemID, long price, String currency, String pay_type){

        Log.d("mydebug","tapdb_on_charge: "+ orderID + " " + itemID + " " + price + " " + currency + " " + pay_type);
        // for update role charge
        TapDB.onCharge(orderID, itemID, price, currency, pay_type);
    }

    public static void tapdb_clear_user(){

        Log.d("mydebug","tapdb_clear_user: ");
        // for clear user
        TapDB.clearUser();
    }

	/**
	 * On press of the back key, asks Lua to show its exit dialog instead of closing the activity;
	 * returning true stops the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			//判断是否点击的是回退键
			if(keyCode == KeyEvent.KEYCODE_BACK){
				systemExit();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Catches back while the event is dispatched, before onKeyDown. Only the first press counts,
	 * so holding the key down does not raise repeated exit prompts.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		Log.i("sygame","dispatchKeyEvent-----" + keyCode);
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
			&& event.getAction() == KeyEvent.ACTION_DOWN
			&& event.getRepeatCount() == 0) {
			systemExit();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		if (mShutDownTimer != null) {
			mShutDownTimer.cancel();
			mShutDownTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * The base class handles back first, and then the Lua exit prompt is raised as well.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		systemExit();
	}

	/**
	 * Sends "sdkBackGamePopExitDialog" to Lua with 0 and a text argument; what happens next is
	 * decided on the Lua side.
	 */
	private void systemExit()
	{
		GameHelper.callLuaFunction("sdkBackGamePopExitDialog", 0, "退出游戏");
	}

	/**
	 * Delegates each script-initiated call to GameHelper.callFunc and returns its string result
	 * unchanged.
	 */
	@Override
	public String callFunc(String funName,String funFrom,int intParam,float floatParam,final String strParam){
		Log.i("wang ==> Java ","callFunc-----" + funName);
		return GameHelper.callFunc(funName,funFrom,intParam,floatParam,strParam);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the app's settings page: checks the permission again and inits once granted.
		if (requestCode == NOT_NOTICE) {
			requestPermissions();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    private Dialog dialog = null;

    // --------------- H365SDK ------------- //
    private H365SDK sdkH365 = null;


    /**
     * Reads versionName from this app's package info. It returns an empty string instead of
     * throwing when the package manager is null or the lookup fails.
     */
    protected static String getVersionName(){
        PackageManager pm = thisActivity.getPackageManager();

        if (pm !=null){
            try {
                PackageInfo pi = pm.getPackageInfo(thisActivity.getPackageName(), 0);

                return pi.versionName;
            }catch (PackageManager.NameNotFoundException ex){
                Log.d(TAG, "getVersionName: package manager name not found exception");
            }
        }

        return "";
    }

    /**
     * Builds a JSON object with code, msg and ext and passes it to the Lua function on the GL
     * thread, where Lua runs, whatever thread calls this. For example, code 1, msg "ok" and ext
     * "200" give {"code":1,"msg":"ok","ext":"200"}. A null msg or ext leaves that key out.
     */
    protected static void callLuaFunction(final int luaFuncId, final int code, final String msg, final String ext){
        thisActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                JSONObject dataObject = new JSONObject();
                try {
                    dataObject.put("code", code);
                    dataObject.put("msg", msg);
                    dataObject.put("ext", ext);
                } catch (JSONException jsonException) {
                    Log.d(TAG, "json exception");
                }
                String dataJsonStr = dataObject.toString();
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncId, dataJsonStr);
                // The handle is released right after the call, so each luaFuncId can answer only
                // once.
                Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFuncId);
            }
        });
    }
}
