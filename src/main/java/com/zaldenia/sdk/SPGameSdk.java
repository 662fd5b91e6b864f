/*
 * Holds the SDK's shared state. Init, login and role calls each post a request, and its last
 * argument names the answer. The answer returns to onSuccessData or failData under that name,
 * which picks the listener to call. Listeners, the pay param and the role stay in fields between
 * calls, so each listener must be set before its answer arrives. A success answer with any code
 * but 200 goes down the failure path.
 */
package com.zaldenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.JsonObject;
import com.zaldenia.sdk.bean.PurchasingParam;
import com.zaldenia.sdk.bean.RoleInfo;
import com.zaldenia.sdk.common.manager.ConfigManager;
import com.zaldenia.sdk.common.mvp.view.IView;
import com.zaldenia.sdk.common.util.IntentTool;
import com.zaldenia.sdk.model.fb.FBTools;
import com.zaldenia.sdk.model.fb.RoleBean;
import com.zaldenia.sdk.model.listener.ILoginListener;
import com.zaldenia.sdk.model.listener.IPurchasingListener;
import com.zaldenia.sdk.model.listener.IRoleInfo;
import com.zaldenia.sdk.model.listener.ISPGameListener;
import com.zaldenia.sdk.model.purchasing.PurchasingActivity;
import com.zaldenia.sdk.model.update.UpdateDownloadActivity;
import com.zaldenia.sdk.model.user.UserActivity;

import game.sdk.core.common.util.BeanMapUtil;
import internal.sdk.core.HttpRequest;
import internal.sdk.core.PurchasingLogic;
import internal.sdk.core.SPGameSdkLogic;
import internal.sdk.core.TokenLogic;
import internal.sdk.core.common.db.SdkDatabase;
import internal.sdk.core.common.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's entry point. Server answers come back through the IView methods, routed by request
 * name.
 */
public enum SPGameSdk implements IView {
    GAME_SDK;
    /**
     * The game's current activity.
     */
    public Activity activity;
    private Application application;
    private int appIcon;
    /**
     * Set from the init answer's pay_type; until then it is 0, and that is what purchasing passes.
     */
    private int payType;
    private ISPGameListener ispGameListener;
    private ILoginListener iLoginListener;
    private IPurchasingListener iPurchasingListener;
    private IRoleInfo iRoleInfo;
    private PurchasingParam payParam;
    private RoleInfo roleInfo;
    private SdkDatabase db;
    private final TokenLogic tokenLogic = new TokenLogic();
    private final SPGameSdkLogic spGameSdkLogic = new SPGameSdkLogic();
    private final PurchasingLogic purchasingLogic = new PurchasingLogic();

    /**
     * Must run first, because application is set here and ConfigManager, CodeType and getDb read
     * it.
     */
    public void init(Activity activity, int appIcon, ISPGameListener listener) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.appIcon = appIcon;
        this.ispGameListener = listener;
        // The first getSdkParam call reads the manifest now that application is set.
        AppsFlyerLib.getInstance().init(ConfigManager.CONFIG_MANAGER.getSdkParam().getmAfDevKey(), null, application);
        AppsFlyerLib.getInstance().startTracking(application);
        Map<String, Object> params = new HashMap<>();
        try {
            params.put("version", application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.printLog(e.toString());
        }
        HttpRequest.post("init", params, JsonObject.class, this, "init");
    }

    /**
     * Each call replaces the listener, so only the latest caller hears the answer.
     */
    public void login(Activity activity, ILoginListener listener) {
        this.iLoginListener = listener;
        Map<String, Object> params = new HashMap<>();
        params.put("device_id", tokenLogic.getDeviceId(activity));
        HttpRequest.post("login", params, JsonObject.class, this, "login");
    }

    public void logOut(Activity activity) {
        tokenLogic.clearUser(activity);
        if (iLoginListener != null) {
            iLoginListener.logOut();
        }
    }

    public void purchasing(Activity activity, PurchasingParam param, IPurchasingListener listener) {
        this.payParam = param;
        this.iPurchasingListener = listener;
        // Only opens PurchasingActivity with the pay type; param and listener are kept for the
        // getters.
        activity.startActivity(new Intent(activity, PurchasingActivity.class).putExtra(IntentTool.strType, payType));
    }

    public void setRoleInfo(RoleInfo roleInfo) {
        this.roleInfo = roleInfo;
        // The answer name "role" matches no case in either handler, so no listener hears it; a
        // failure is only logged.
        HttpRequest.post("role", BeanMapUtil.toMap(roleInfo), null, this, "role");
    }

    /**
     * Sends the kept role again; the answer goes to the callback.
     */
    public void reportRoleData(IRoleInfo callback) {
        // The callback is stored before the null check, so a later failure under "reportRoleData"
        // can still reach it.
        this.iRoleInfo = callback;
        if (roleInfo == null) {
            callback.roleinfoFailResult();
            return;
        }
        HttpRequest.post("role", BeanMapUtil.toMap(roleInfo), null, this, "reportRoleData");
    }

    public void openUser(Activity activity) {
        activity.startActivity(new Intent(activity, UserActivity.class));
    }

    /**
     * Asks for the activity list of the role the game uploaded.
     */
    public void openFacebookActivity(Activity activity) {
        if (roleInfo == null) {
            LogUtil.printLog("openFacebookActivity: no role yet");
            return;
        }
        // Copies server_id, role_id and role_name from the kept role for the activity-list
        // request.
        RoleBean roleBean = new RoleBean();
        roleBean.setRole_id(roleInfo.getRole_id());
        roleBean.setServer_id(roleInfo.getServer_id());
        roleBean.setRole_name(roleInfo.getRole_name());
        FBTools.FB_TOOLS.setRoleBean(roleBean);
        FBTools.FB_TOOLS.getActivityList(roleInfo.getServer_id(), activity);
    }

    public void onResume(Activity activity) {
        // The lifecycle hooks only record the activity, so later screens, such as the update
        // screen, start from the foreground one.
        this.activity = activity;
    }

    public void onRestart(Activity activity) {
        this.activity = activity;
    }

    public void onConfigurationChanged(Activity activity) {
        this.activity = activity;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCompleted(String data) {
    }

    @Override
    public void failData(int code, String msg, String requestName) {
        LogUtil.printLog(requestName + " failed: " + msg);
        // Only init, login and reportRoleData reach a listener; other names are logged only.
        switch (requestName) {
            case "init":
                ispGameListener.failInit();
                break;
            case "login":
                iLoginListener.loginFail();
                break;
            case "reportRoleData":
                iRoleInfo.roleinfoFailResult();
                break;
        }
    }

    @Override
    public void onSuccessData(int code, String msg, Object data, String requestName) {
        // A non-200 code logs the mapped message and reuses failData, so listeners see a single
        // failure path.
        if (code != 200) {
            LogUtil.printMessage(requestName + ": " + CodeType.COMMON_TYPE.getCodeType(code));
            failData(code, msg, requestName);
            return;
        }
        switch (requestName) {
            case "init":
                JsonObject init = (JsonObject) data;
                // Values are read straight from the JSON; gson's get returns null for a missing
                // key, and the next call on it throws.
                payType = init.get("pay_type").getAsInt();
                SPGameEvent.SPEVENT.setLog(init.get("is_log").getAsInt() == 1);
                String link = init.get("download_link").getAsString();
                // A non-empty download_link opens the update screen before successInit is
                // reported.
                if (!TextUtils.isEmpty(link)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("download_link", link);
                    activity.startActivity(new Intent(activity, UpdateDownloadActivity.class).putExtra("bundle", bundle));
                }
                ispGameListener.successInit();
                break;
            case "login":
                JsonObject user = (JsonObject) data;
                // The user is saved before the push token is updated, and the listener then gets
                // uuid and access_token.
                tokenLogic.saveUser(application, user);
                spGameSdkLogic.updatePushToken(application);
                iLoginListener.loginSuccess(user.get("uuid").getAsString(), user.get("access_token").getAsString());
                break;
            case "reportRoleData":
                iRoleInfo.roleInfoSuccessResult();
                break;
        }
    }

    @Override
    public void dismissDialog() {
    }

    public RoleInfo getRoleInfo() {
        return roleInfo;
    }

    public TokenLogic getTokenLogic() {
        return tokenLogic;
    }

    public SPGameSdkLogic getSpGameSdkLogic() {
        return spGameSdkLogic;
    }

    public PurchasingLogic getPurchasingLogic() {
        return purchasingLogic;
    }

    public SdkDatabase getDb() {
        // Opened on the first call using application, so init must have run.
        if (db == null) {
            db = new SdkDatabase(application);
        }
        return db;
    }

    public int getAppIcon() {
        return appIcon;
    }

    public Application getApplication() {
        return application;
    }

    public IPurchasingListener getiPurchasingListener() {
        return iPurchasingListener;
    }

    public PurchasingParam getPayParam() {
        return payParam;
    }
}
