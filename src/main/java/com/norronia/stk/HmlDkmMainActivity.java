/*
 * Hosts the Unity player as an Android activity and links the game to the SPGameSdk and FBTools
 * singletons for init, login, payment, role and event reporting, sharing and rewards. It also
 * answers device queries such as battery, clipboard, notch and country code. Requests come in as
 * public method calls with plain arguments, and results come back later in listener callbacks.
 * Those callbacks pass strings to the Unity object through callUnityFun, packing several fields
 * into name=value&... form with RequestParams. onCreate lays a splash image over the Unity view
 * until hideSplash removes it, starts SDK init, and registers a battery receiver that keeps
 * batteryLevel current until onDestroy unregisters it. Lifecycle, permission and activity-result
 * callbacks are forwarded to the SDK and the helper managers.
 */
package com.norronia.stk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norronia.manager.PhotoManager;
import com.norronia.manager.ScreenAdaptationManager;
import com.norronia.utils.NotchScreenTool;
import com.norronia.utils.PermissionUtil;
import com.shenml.twgp.R;
import com.zaldenia.sdk.SPGameEvent;
import com.zaldenia.sdk.SPGameSdk;
import com.zaldenia.sdk.bean.PurchasingParam;
import com.zaldenia.sdk.bean.RoleInfo;
import com.zaldenia.sdk.common.util.SystemUtil;
import com.zaldenia.sdk.model.fb.ActivityBean;
import com.zaldenia.sdk.model.fb.FBTools;
import com.zaldenia.sdk.model.fb.IFBReslut;
import com.zaldenia.sdk.model.fb.RoleBean;
import com.zaldenia.sdk.model.listener.ILoginListener;
import com.zaldenia.sdk.model.listener.IPurchasingListener;
import com.zaldenia.sdk.model.listener.IRoleInfo;
import com.zaldenia.sdk.model.listener.ISPGameListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HmlDkmMainActivity extends UnityPlayerActivity {
    private final String TAG = "HmlDkmMainActivity";
    /**
     * Name of the Unity GameObject that receives every callUnityFun message; the Unity scene needs
     * an object with exactly this name.
     */
    private final String unityObject = "STKGameObject";
    /**
     * isInitSuccess is set only by the successInit callback. isIniting is true from the init
     * request until success or failure. Together they stop initSTK from starting a second init.
     */
    private boolean isInitSuccess = false;
    private boolean isIniting = false;
    private String userId = "";
    private Bundle _savedInstanceState;
    private ImageView bgView = null;
    private int partner_id = -999;

    public static ClipboardManager clipboard;
    /**
     * Battery charge as a fraction from 0 to 1, updated by batteryChangedReceiver; it reads 1.0
     * until the first broadcast arrives.
     */
    private float batteryLevel = 1.0f;

    /**
     * Every log line goes under TAG with a fixed prefix, then the name and the message separated
     * by a space.
     */
    private void printMsg(String msgName, String msg) {
        Log.d(TAG, "[java sdk msg] " + msgName + " " + msg);
    }

    /**
     * Sends value as the single string argument to the method named function on the Unity object;
     * every result in this class reaches Unity through here.
     */
    private void callUnityFun(String function, String value) {
        UnityPlayer.UnitySendMessage(unityObject, function, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature and fullscreen flags are set before super.onCreate, because
        // requestWindowFeature has to run before the window content is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        try
        {
            bgView = new ImageView(this);
            // The splash drawable is looked up by name at run time instead of through a generated
            // R field.
            String rootName = "img_splashscreen_0";
            int identifier = getResources().getIdentifier(rootName, "drawable", getPackageName());
            bgView.setImageResource(identifier);
            bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            printMsg("createSplash","true");
            WindowManager wm = this.getWindowManager();
            DisplayMetrics metrics = new DisplayMetrics();
            // Real metrics include the system bar area, so the splash covers the whole physical
            // screen on top of the Unity view.
            wm.getDefaultDisplay().getRealMetrics(metrics);
            mUnityPlayer.addView(bgView, metrics.widthPixels, metrics.heightPixels);
        }
        catch (Exception e)
        {
            // A splash failure is only logged, so storage setup, SDK init and receiver
            // registration below still run.
            e.printStackTrace();
        }
        // Runs storage setup, then SDK init through doOnCreate, then battery registration; the
        // receiver registered here is unregistered in onDestroy.
        PermissionUtil.InitStorage(this);
        doOnCreate(savedInstanceState);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
        // right after registration.
        registerReceiver(batteryChangedReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * The single permission that CheckNecessaryPermission hands to PermissionUtil.
     */
    private String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    public boolean CheckNecessaryPermission()
    {
        return PermissionUtil.CheckPermisson(permissions, this);
    }

    public void hideSplash(){
        // Returns at once when the splash is already gone or was never created.
        if(null == bgView)
        {
            return;
        }
        printMsg("hideSplash","true");
        // Removal is posted to the main looper, so the view change happens on the UI thread
        // whatever thread calls this. bgView is checked again inside because two calls can queue
        // two posts before either runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(bgView !=null)
                        mUnityPlayer.removeView(bgView);
                    bgView = null;
                }
            }
        );
    }

    public void ScreenAdaptation()
    {
        ScreenAdaptationManager.StartScreenAdapation(this);
    }

    private boolean notchChecked = false;
    private boolean isNotch = false;
    /**
     * The notch result is cached after the first full check. If the OS version does not support
     * the check, notchChecked stays false and the version test runs again on every call.
     */
    public boolean IsScerrnAdaptation()
    {
        if(true == notchChecked)
        {
            return isNotch;
        }
        else
        {
            notchChecked = NotchScreenTool.isNotchSupportVersion();
            if(false == notchChecked)
            {
                return false;
            }

            isNotch = NotchScreenTool.isNotch(this);
            notchChecked = true;
            return isNotch;
        }
    }

    /**
     * Keeps the saved state and starts SDK init; onCreate calls it after the splash is added.
     */
    protected void doOnCreate(Bundle savedInstanceState) {
        _savedInstanceState = savedInstanceState;
        initSTK();
    }

    /**
     * Each lifecycle override calls super first and then forwards the event to SPGameSdk.GAME_SDK;
     * onRestart also notifies FBTools.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SPGameSdk.GAME_SDK.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SPGameSdk.GAME_SDK.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SPGameSdk.GAME_SDK.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SPGameSdk.GAME_SDK.onRestart(this);
        FBTools.FB_TOOLS.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SPGameSdk.GAME_SDK.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SPGameSdk.GAME_SDK.onDestroy();
        unregisterReceiver(batteryChangedReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PhotoManager.GetInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.StorageRightsTip(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to the SDK and to FBTools, while PhotoManager sees it only
        // when isPhoto accepts the request code.
        SPGameSdk.GAME_SDK.onActivityResult(requestCode, resultCode, data);
        FBTools.FB_TOOLS.onActivityResult(requestCode,resultCode,data);
        if(PhotoManager.GetInstance().isPhoto(requestCode))
        {
            PhotoManager.GetInstance().DealWithPhotoResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SPGameSdk.GAME_SDK.onConfigurationChanged(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed for both down and up events, and only the up event calls
        // onBackPressed, so one press sends Unity one message.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        printMsg("onBackPressed", "");
        // super is not called, so the activity stays open. Unity receives onBackPressed with
        // "true", and the exit dialog appears only when isBackPressed is called.
        callUnityFun("onBackPressed", "true");
    }

    public void isBackPressed() {
        printMsg("isBackPressed", "");
        // The positive button ends the process through exitGame; the negative button only
        // dismisses the dialog.
        AlertDialog.Builder exitDialog = new AlertDialog.Builder(HmlDkmMainActivity.this);
        exitDialog.setTitle("退出遊戲");
        exitDialog.setMessage("您確定要退出遊戲麼?");
        exitDialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitGame();
            }
        });
        exitDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        exitDialog.show();
    }

    public void exitGame() {
        printMsg("exitGame!", "");
        // finish closes the activity, then the process itself is ended, so no Unity or SDK state
        // stays in memory.
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * 初始化方法
     */
    public void initSTK() {
        // A second call is ignored while an init is under way.
        if (isIniting) return;
        printMsg("initSDK start init", "");
        // A repeat call after a successful init only logs and makes no SDK call.
        if (isInitSuccess) {
            printMsg("SDK already initialization ! don't try again", "true");
        } else {
            isIniting = true;
            // The launcher icon is passed to the SDK and the outcome arrives in the listener
            // below. failInit clears isIniting without retrying, so a later initSTK call can try
            // again.
            SPGameSdk.GAME_SDK.init(this, R.mipmap.ic_launcher, new ISPGameListener() {
                @Override
                public void successInit() {
                    isInitSuccess = true;
                    isIniting = false;
                    RequestParams params = new RequestParams();
                    String gameId = "0";
                    String sdkPartnerid = "0";
                    params.addParameter("game_id", gameId);
                    params.addParameter("partner_id", sdkPartnerid);
                    // The values above are fixed, so Unity always receives
                    // "game_id=0&partner_id=0".
                    callUnityFun("RecInitMsg", params.toString());
                }

                @Override
                public void failInit() {
                    isIniting = false;
                    printMsg("初始化失败,try again!", "false");
                }

                @Override
                public void paySuccess() {

                }

                @Override
                public void payFail() {

                }
            });
        }
    }

    /**
     * 登陆方法
     */
    public void loginSTK() {
        printMsg("请求登录... 等等返回", "");
        // Results arrive through this listener; on success uuid and token go to Unity as
        // "user_id=<uuid>&token=<token>".
        SPGameSdk.GAME_SDK.login(HmlDkmMainActivity.this, new ILoginListener() {
            @Override
            public void loginSuccess(String uuid, String token) {
                printMsg("登录成功: uuid " + uuid, "true");
                RequestParams params = new RequestParams();
                params.addParameter("user_id", uuid);
                params.addParameter("token", token);
                callUnityFun("RecLoginMsg", params.toString());
            }

            @Override
            public void loginFail() {
                printMsg("登录失败", "false");
                // Login is retried after 1 ms on a Timer thread. It repeats until a login
                // succeeds, and each failure or close starts a new timer, which ends after its run.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        loginSTK();
                    }
                }, 1);
            }

            @Override
            public void loginClose() {
                // Closing retries exactly as a failure does, so login is requested again until it
                // succeeds.
                printMsg("登录关闭", "false");
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        loginSTK();
                    }
                }, 1);
            }

            @Override
            public void logOut() {
                printMsg("注销成功", "true");
                callUnityFun("RecLoginOut", "true");
            }
        });

    }

    /**
     * 注销方法
     */
    public void logoutSTK() {
        SPGameSdk.GAME_SDK.logOut(this);
    }

    /**
     * 请求支付方法
     */
    public void PUYment(String puyPayParams) throws JSONException {
        printMsg("请求购买", puyPayParams);
        // Malformed JSON throws JSONException to the caller before any SDK call. Missing keys give
        // "" from optString, 0 from optInt and NaN from optDouble.
        JSONObject jsonObject = new JSONObject(puyPayParams);

        String orderId = jsonObject.optString("orderId"); // 游戏订单号
        String productId = jsonObject.optString("productId"); // 商品ID
        String productName = jsonObject.optString("productName"); // 商品名称
        jsonObject.optString("productDesc"); // 商品描述
        String serverId = jsonObject.optString("serverId"); // 服务器ID
        String serverName = jsonObject.optString("serverName"); // 服务器名称
        String roleId = jsonObject.optString("roleId"); // 角色ID
        String roleName = jsonObject.optString("roleName"); // 角色名称
        int roleLv = jsonObject.optInt("roleLv"); // 角色等级
        double price = jsonObject.optDouble("price"); // 金额
        String exStr = jsonObject.optString("exStr"); // 自定义参数

        PurchasingParam pp = new PurchasingParam();
        // The amount is the double as rendered by String.valueOf: a price of 30 becomes "30.0",
        // 0.99 stays "0.99", and a missing price becomes "NaN".
        pp.setAmount(String.valueOf(price)); // 金额
        pp.setGame_order_id(orderId); // 游戏订单号
        pp.setGame_role_id(roleId); // 游戏角色ID
        pp.setGame_role_name(roleName); // 游戏角色 名称
        pp.setGame_role_level(String.valueOf(roleLv)); // 游戏角色 等级
        pp.setGoods_id(productId); // 商品ID
        pp.setGoods_name(productName); // 商品名称
        pp.setServer_id(serverId); // 服务器ID
        pp.setServer_name(serverName);// 服务器名称
        pp.setExtension(exStr); // 自定义参数
        // Unity gets RecPUYResult "1" on success and "3" on failure; the makeUp callbacks only
        // log.
        SPGameSdk.GAME_SDK.purchasing(HmlDkmMainActivity.this, pp, new IPurchasingListener() {
            @Override
            public void success() {
                printMsg("支付成功", "true");
                callUnityFun("RecPUYResult", "1");
            }

            @Override
            public void fail() {
                printMsg("支付失败", "true");
                callUnityFun("RecPUYResult", "3");
            }

            @Override
            public void makeUpsuccess() {
                printMsg("补单成功", "true");
            }

            @Override
            public void makeUpFail() {
                printMsg("补单失败", "true");
            }
        });
    }

    /**
     * 上传角色数据
     */
    public void uploadRoleMsg(int type, String roleId, String roleName, int roleLevel, String serverId, String serverName, String balance) {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServer_id(serverId);
        roleInfo.setServer_name(serverName);
        roleInfo.setRole_level(String.valueOf(roleLevel));
        roleInfo.setRole_name(roleName);
        roleInfo.setRole_id(roleId);
        // The game's type codes are swapped for the SDK: creation (1) is sent as SDK type 2, and
        // entering the game (2) as SDK type 1. Any other type sends nothing.
        if (type == 1) { // 创建角色
            printMsg("上传创建角色", "true");
            roleInfo.setType(2);
            SPGameSdk.GAME_SDK.setRoleInfo(roleInfo);
        } else if (type == 2) { // 角色进入游戏
            printMsg("上传角色进入游戏", "true");
            roleInfo.setType(1);
            SPGameSdk.GAME_SDK.setRoleInfo(roleInfo);
        }

    }

    /**
     * Always true, so callers can treat the service center as present.
     */
    public boolean hasCustomersericeCenter() {
        return true;
    }

    /**
     * 打开客服系统
     */
    public void openCustomerserviceCenter() {
        SPGameSdk.GAME_SDK.openUser(HmlDkmMainActivity.this);
    }

    /**
     * 打开FB活动
     */
    public void openFacebookActivity(){
        printMsg("openFacebookActivity","true");
        SPGameSdk.GAME_SDK.openFacebookActivity(this);
    }

    /**
     * FB设置活动参数
     */
    public void bindingFBReslut(String roleId,String serverId,String roleName){
        // Each result goes to Unity as "success" or "fail" on RecFaceBookShare, RecFaceBookLike,
        // RecFaceBookInvite or RecFaceBookGetAward.
        IFBReslut ifbReslut = new IFBReslut() {
            @Override
            public void reslutFacebookShareSuccess() {
                printMsg("分享成功","true");
                callUnityFun("RecFaceBookShare","success");
            }

            @Override
            public void reslutFacebookShareFail() {
                callUnityFun("RecFaceBookShare","fail");
                printMsg("分享失败","true");
            }

            @Override
            public void reslutFacebookLikeSuccess() {
                callUnityFun("RecFaceBookLike","success");
                printMsg("点赞成功","true");
            }

            @Override
            public void reslutFacebookLikeFail() {
                callUnityFun("RecFaceBookLike","fail");
                printMsg("点赞失败","false");
            }

            @Override
            public void reslutFacebookInviteFail() {
                callUnityFun("RecFaceBookInvite","fail");
                printMsg("邀请失败","false");
            }

            @Override
            public void reslutActivityList(List<ActivityBean> activityList) {
                // Each activity becomes one RequestParams string, and entries are joined with "|".
                // Two activities give "id=1&activity_title=...|id=2&...", and an empty list sends
                // an empty string.
                String strList = "";
                for (int i = 0; i < activityList.size(); i++) {
                    ActivityBean activityBean = activityList.get(i);
                    RequestParams params = new RequestParams();
                    params.addParameter("id", String.valueOf(activityBean.getId()));
                    params.addParameter("activity_title", activityBean.getActivity_title());
                    params.addParameter("activity_content", activityBean.getActivity_content());
                    params.addParameter("type", String.valueOf(activityBean.getType()));
                    params.addParameter("img_url", activityBean.getImg_url());
                    params.addParameter("share_url", activityBean.getShare_url());
                    params.addParameter("invitedStr", activityBean.getInvitedStr());
                    params.addParameter("status", String.valueOf(activityBean.getStatus()));
                    params.addParameter("fb_link", activityBean.getFb_link());
                    if (strList.length() > 0) {
                        strList = strList + "|" + params.toString();
                    } else {
                        strList = params.toString();
                    }
                }
                printMsg("收到活动列表", strList);
                callUnityFun("RecActivityList", strList);
            }

            @Override
            public void reslutAwardSuccess() {
                printMsg("领取奖励成功","true");
                callUnityFun("RecFaceBookGetAward","success");
            }

            @Override
            public void reslutAwardFail() {
                printMsg("领取奖励失败","false");
                callUnityFun("RecFaceBookGetAward","fail");
            }
        };
        // Role and listener are set on FBTools before the list is requested, so the listener is in
        // place first. This request always uses server id "0", while getActivityList takes the
        // server id from its caller.
        RoleBean roleBean = new RoleBean();
        roleBean.setRole_id(roleId);
        roleBean.setServer_id(serverId);
        roleBean.setRole_name(roleName);
        FBTools.FB_TOOLS.setRoleBean(roleBean);
        FBTools.FB_TOOLS.setIfbReslut(ifbReslut);
        FBTools.FB_TOOLS.getActivityList("0",this);
    }

    /**
     * 获取fb活动列表
     */
    public void getActivityList(String serverId){
        printMsg("getActivityList","true");
        FBTools.FB_TOOLS.getActivityList(serverId,this);
    }

    /**
     * 分享
     */
    public void shareContent(String contentUrl, int id) {
        FBTools.FB_TOOLS.shareContent(contentUrl, this, id);
    }

    /**
     * 点赞
     */
    public void openLike(String linkUrl, String contentUrl, int id){
        FBTools.FB_TOOLS.openLike(this,linkUrl,contentUrl,id);
    }

    /**
     * 邀请
     */
    public void openInvitableFriends(String InvitedData, int id){
        FBTools.FB_TOOLS.openInvitableFriends(this,InvitedData,id);
    }

    /**
     * 打开主页
     */
    public void openHome(String homeUrl, String contentUrl){
        FBTools.FB_TOOLS.openHome(this,homeUrl,contentUrl);
    }

    /**
     * 领取奖励
     */
    public void getAward(int id){
        FBTools.FB_TOOLS.getAward(id,this);
    }

    /**
     * 角色数据上报
     */
    public void reportRoleData(){
        printMsg("reportRoleData ","true");
        // Both result callbacks are empty, so nothing about this report reaches Unity.
        SPGameSdk.GAME_SDK.reportRoleData(new IRoleInfo() {
            @Override
            public void roleInfoSuccessResult() {

            }

            @Override
            public void roleinfoFailResult() {

            }
        });
    }

    /**
    * 事件SDK提交接口
    */
    public void reportMoment(int momentType, String valuesJson){
        printMsg("reportMoment "+momentType,valuesJson);
        // Types 1 to 7 each pick one SPGameEvent call that gets the same JSON string; any other
        // value is only logged.
        switch (momentType){
            // 提交通关数据
            case 1:
                SPGameEvent.SPEVENT.afLevelAchieved(valuesJson);
                break;
            // 提交新手引导数据
            case 2:
                SPGameEvent.SPEVENT.afTutorialCompletion(valuesJson);
                break;
            // 提交游戏成就数据
            case 3:
                SPGameEvent.SPEVENT.afAchievementUnlocked(valuesJson);
                break;
            // 提交订阅事件
            case 4:
                SPGameEvent.SPEVENT.afSubscribe(valuesJson);
                break;
            // 提交创建角色数据
            case 5:
                SPGameEvent.SPEVENT.afCreaterole(valuesJson);
                break;
            // 提交首次充值数据
            case 6:
                SPGameEvent.SPEVENT.afFirstpay(valuesJson);
                break;
            // 打卡事件
            case 7:
                SPGameEvent.SPEVENT.afDailycheck(valuesJson);
                break;
        }
    }

    /**
    * 提交PUY数据
    */
    public void reportPUY(String puyData) throws JSONException {
        printMsg("追踪收入上传 ",puyData);
        // Fields are read with optString, so a missing key is passed on as "". Malformed JSON
        // throws JSONException before anything is sent.
        JSONObject jsonObject = new JSONObject(puyData);
        String revenueValue = jsonObject.optString("revenueValue"); // 收入数额，例 “19.99”
        String af_order_id = jsonObject.optString("af_order_id"); // 自定义订单id，例 “A21345”
        String contentType = jsonObject.optString("contentType"); // 内容的类型，例 “cloth”
        String contentId = jsonObject.optString("contentId"); // 内容的id，例 “B67819”
        String currencyValue = jsonObject.optString("currencyValue"); // 货币代码，例 “USD”
        SPGameEvent.SPEVENT.afPurchase(this, revenueValue, af_order_id, contentType, contentId, currencyValue);
    }


    /**
    * 获取渠道ID
    */
    public void getChannelIds(){
        // Every value is fixed, so Unity always receives
        // "GameId=0&GamePkg=0&STKPartnerid=0&ServiceFlag=1001".
        String gameId = "0";
        String gamePkg = "0";
        String sdkPartnerid = "0";
        String serviceFlag= "1001";
        printMsg("gameId: " + gameId + " gamePkg: " + gamePkg + " sdkPartnerid: " + sdkPartnerid + " serviceFlag: " + serviceFlag, "");

        RequestParams params = new RequestParams();
        params.addParameter("GameId",gameId);
        params.addParameter("GamePkg",gamePkg);
        params.addParameter("STKPartnerid",sdkPartnerid);
        params.addParameter("ServiceFlag",serviceFlag);
        callUnityFun("RecChannelIds", params.toString());
    }

    public String GetCountryCode()
    {
        return SystemUtil.getCountryZipCode(HmlDkmMainActivity.this);
    }

    //截屏
    public void gameCapturer(){
        // The capture always goes to capturer.png in the app's private files directory, replacing
        // any earlier one.
        File mFile = this.getFilesDir();
        String path = mFile.getPath()+ File.separator+"capturer.png";
        Log.d("HMLMainActivity", "gameCapturer begin : "+path);
        View view = getWindow().getDecorView();
        // The decor view is drawn into its drawing cache, which is copied into a new bitmap before
        // writing.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        if(bitmap != null){
            try{
                File file = new File(path);
                FileOutputStream fos = new FileOutputStream(file);
                // PNG is lossless, so the quality value 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100 , fos);
                fos.flush();
                fos.close();
                printMsg("gameCapturer finsh : "+path,"");
            }catch(Exception e){
                // Write errors are only logged, and the caller gets no signal of failure.
                printMsg("gameCapturer : "+e.toString(),"");
            }
        }
    }

    public void copyTextToClipboard(String text) throws Exception {
        if (Looper.myLooper() == null) {
            //非主线程中没有相关的Looper,需要自己调用Looper.prepare()
            Looper.prepare();
        }
        // The manager is kept in the static field that getTextFromClipboard relies on; until this
        // method has run once, reads return "null".
        clipboard = (ClipboardManager)this.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData plainClip = ClipData.newPlainText("data", text);
        clipboard.setPrimaryClip(plainClip);
    }

    public String getTextFromClipboard(){
        // Returns the text "null", not a null reference, when nothing readable is available.
        if (clipboard == null) {
            return "null";
        }

        if (clipboard.hasPrimaryClip()) {
            ClipDescription description = clipboard.getPrimaryClipDescription();

            boolean hasPlainText = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
            if (hasPlainText) {
                ClipData clipData = clipboard.getPrimaryClip();
                // Only the first item of a plain-text clip is read.
                ClipData.Item item = clipData.getItemAt(0);
                return item.getText().toString();
            }
        }
        return "null";
    }

    public float GetSurplusBatteryLevel(){
        // Returns the last computed fraction; for example, level 45 on scale 100 gives 0.45.
        return batteryLevel;
    }

    //电池监听
    private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Level and scale are read with 0 as default and divided as floats, so the result
                // is a fraction of the scale, not a percentage.
                int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                batteryLevel = (float)current/total;
            }
        }
    };
}
