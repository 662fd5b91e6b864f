/*
 * Reports in-game events to AppsFlyer and, when isLog is set, also through the SDK's
 * SPGameEventLogic. Each af* method names one event and passes its argument to one of two
 * commitEventData overloads. These add the role id and user uuid taken from SPGameSdk.GAME_SDK
 * before tracking. afPurchase builds its own map and refuses to run without role data. The enum's
 * single constant is the shared instance, and its SPGameEventLogic is created on first use with
 * the enum as the view for request callbacks.
 */
package com.zaldenia.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import internal.sdk.core.SPGameEventLogic;
import internal.sdk.core.common.utils.LogUtil;

import com.appsflyer.AppsFlyerLib;
import com.zaldenia.sdk.bean.RoleInfo;
import com.zaldenia.sdk.common.mvp.view.IView;

import java.util.HashMap;
import java.util.Map;

/**
 * 游戏内行为事件上报
 *
 */
public enum SPGameEvent implements IView {
    /**
     * The only constant, so its fields are shared by every caller.
     */
    SPEVENT;
    public SPGameEventLogic spGameEventLogic;
    /**
     * Off by default; when true each event is also passed to reportEvent with the role's server
     * and role fields.
     */
    public boolean isLog = false;

    public void setLog(boolean log) {
        isLog = log;
    }

    /**
     * 角色成就
     */
    public void afAchievementUnlocked(String af_description) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }
        // Sent as a one-entry map, to which commitEventData adds the role and user fields.
        commitEventData("af_achievement_unlocked", "af_description", af_description);
    }

    /**
     * 完成注册
     */
    public void afCompleteRegistration(String af_registration_method) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }
        commitEventData("af_complete_registration", "af_registration_method", af_registration_method);
    }

    /**
     * 创建角色
     */
    public void afCreaterole(String af_content_id) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }
        commitEventData("af_createrole", "af_content_id", af_content_id);
    }

    /**
     * 签到
     */
    public void afDailycheck(String af_content_id) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }
        commitEventData("af_dailycheck", "af_content_id", af_content_id);
    }

    /**
     * 首次付费
     */
    public void afFirstpay(String level) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_level", level);
        // Goes through the map overload under the name af_first, so it gets af_role_id and af_uuid
        // but no af_userName, and no customer user id is set.
        commitEventData("af_first", eventValue);
    }

    /**
     * 达到等级
     */
    public void afLevelAchieved(String level) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }
        commitEventData("af_level_achieved", "af_level", level);
    }

    /**
     * 游戏内事件记录登录
     */
    public void afLogin(String af_content_id) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }
        commitEventData("af_login", "af_content_id", af_content_id);
    }

    /**
     * 游戏内支付事件
     *
     * @param context             上下文对象
     * @param price               价格{金额}
     * @param order_id            订单id
     * @param productContentType 商品类型
     * @param productId           商品ID
     * @param currency            货币类型
     */
    public void afPurchase(Context context, final String price, final String order_id, final String productContentType, final String productId, final String currency) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }

        // The commitEventData overloads fall back to an empty RoleInfo, but a purchase with no
        // role is logged and dropped here.
        if (SPGameSdk.GAME_SDK.getRoleInfo() == null) {
            LogUtil.printLog("commitEventData=请先初始化角色数据");
            return;
        }

        // Checked in the order price, order id, currency, product id, content type; the first
        // empty one shows a toast and returns before anything is tracked.
        if (TextUtils.isEmpty(price)) {
            Toast.makeText(context, "价格不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(order_id)) {
            Toast.makeText(context, "订单id不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(currency)) {
            Toast.makeText(context, "货币类型不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(productId)) {
            Toast.makeText(context, "商品id不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(productContentType)) {
            Toast.makeText(context, "商品内容不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> eventValue = new HashMap<>();
        // Revenue is sent as the caller's string, not parsed to a number.
        eventValue.put("af_revenue", price);
        eventValue.put("af_content_type", productContentType);
        eventValue.put("af_content_id", productId);
        eventValue.put("af_currency", currency);
        eventValue.put("af_order_id", order_id);

        eventValue.put("af_role_id", SPGameSdk.GAME_SDK.getRoleInfo().getRole_id());

        eventValue.put("af_userName", SPGameSdk.GAME_SDK.getTokenLogic().getUserName(SPGameSdk.GAME_SDK.getApplication().getApplicationContext()));// 用户名
        eventValue.put("af_uuid", SPGameSdk.GAME_SDK.getTokenLogic().getUuid(SPGameSdk.GAME_SDK.getApplication().getApplicationContext()));

        // The customer user id is userId and uuid joined by an underscore, so 42 and abc give
        // 42_abc; it is set before trackEvent.
        AppsFlyerLib.getInstance().setCustomerUserId(SPGameSdk.GAME_SDK.getTokenLogic().getUserId(SPGameSdk.GAME_SDK.getApplication().getApplicationContext()) + "_" + SPGameSdk.GAME_SDK.getTokenLogic().getUuid(SPGameSdk.GAME_SDK.getApplication().getApplicationContext()));
        AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValue);
        if (isLog) {
            getSpGameEventLogic().reportEvent("af_purchase",
                    eventValue,
                    SPGameSdk.GAME_SDK.getRoleInfo().getServer_id(),
                    SPGameSdk.GAME_SDK.getRoleInfo().getServer_name(),
                    SPGameSdk.GAME_SDK.getRoleInfo().getRole_name(),
                    SPGameSdk.GAME_SDK.getRoleInfo().getRole_level(),
                    SPGameSdk.GAME_SDK.getRoleInfo().getRole_id());
        }
    }

    /**
     * 订阅
     */
    public void afSubscribe(String level) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_level", level);

        commitEventData("af_subscribe", eventValue);
    }

    /**
     * 完成指导
     */
    public void afTutorialCompletion(String af_content_id) {
        if (isLog) {
            //日志上报
            //可根据需求添加
        }
        commitEventData("af_tutorial_completion", "af_content_id", af_content_id);
    }


    /**
     * Builds a one-entry map, adds role id, user name and uuid, sets the customer user id and
     * tracks it. With no role recorded a new empty RoleInfo is used, so the event is still sent.
     */
    public void commitEventData(String eventName, String key, String valueData) {

        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put(key, valueData);
        RoleInfo roleInfo = SPGameSdk.GAME_SDK.getRoleInfo();
        if (roleInfo == null) {
            roleInfo = new RoleInfo();
        }
        if (roleInfo != null) {
            eventValue.put("af_role_id", roleInfo.getRole_id());
            eventValue.put("af_userName", SPGameSdk.GAME_SDK.getTokenLogic().getUserName(SPGameSdk.GAME_SDK.getApplication().getApplicationContext()));// 用户名
            eventValue.put("af_uuid", SPGameSdk.GAME_SDK.getTokenLogic().getUuid(SPGameSdk.GAME_SDK.getApplication().getApplicationContext()));

            AppsFlyerLib.getInstance().setCustomerUserId(SPGameSdk.GAME_SDK.getTokenLogic().getUserId(SPGameSdk.GAME_SDK.getApplication().getApplicationContext()) + "_" + SPGameSdk.GAME_SDK.getTokenLogic().getUuid(SPGameSdk.GAME_SDK.getApplication().getApplicationContext()));
            AppsFlyerLib.getInstance().trackEvent(SPGameSdk.GAME_SDK.getApplication().getApplicationContext(), eventName, eventValue);
        } else {
            LogUtil.printLog("commitEventData=请先初始化角色数据");
        }

        if (isLog) {
            getSpGameEventLogic().reportEvent(eventName,
                    eventValue,
                    roleInfo.getServer_id(),
                    roleInfo.getServer_name(),
                    roleInfo.getRole_name(),
                    roleInfo.getRole_level(),
                    roleInfo.getRole_id());
        }
    }

    /**
     * Writes af_role_id and af_uuid into the caller's own map; unlike the single-key overload it
     * adds no af_userName and sets no customer user id.
     */
    public void commitEventData(String eventName, Map<String, Object> eventValue) {
        RoleInfo roleInfo = SPGameSdk.GAME_SDK.getRoleInfo();
        if (roleInfo == null) {
            roleInfo = new RoleInfo();
        }
        if (roleInfo != null) {
            eventValue.put("af_role_id", roleInfo.getRole_id());
            eventValue.put("af_uuid", SPGameSdk.GAME_SDK.getTokenLogic().getUuid(SPGameSdk.GAME_SDK.getApplication().getApplicationContext()));
            AppsFlyerLib.getInstance().trackEvent(SPGameSdk.GAME_SDK.getApplication().getApplicationContext(), eventName, eventValue);
        } else {
            LogUtil.printLog("commitEventData=请先初始化角色数据");
        }

        if (isLog) {
            getSpGameEventLogic().reportEvent(eventName,
                    eventValue,
                    roleInfo.getServer_id(),
                    roleInfo.getServer_name(),
                    roleInfo.getRole_name(),
                    roleInfo.getRole_level(),
                    roleInfo.getRole_id());
        }
    }

    /**
     * Built on first reportEvent, with this enum as the view that receives its callbacks.
     */
    public SPGameEventLogic getSpGameEventLogic() {
        if (spGameEventLogic == null) {
            spGameEventLogic = new SPGameEventLogic(this);
        }
        return spGameEventLogic;
    }

    /**
     * Among the view callbacks only onSuccessData acts; completion, failure and dialog dismissal
     * are ignored.
     */
    @Override
    public void onCompleted(String data) {
    }

    @Override
    public void failData(int code, String msg, String requestName) {
    }

    @Override
    public void onSuccessData(int code, String msg, Object data, String requestName) {
        // Only codes other than 200 are logged, as the message mapped by CodeType.
        if (code != 200) {
            LogUtil.printMessage(CodeType.COMMON_TYPE.getCodeType(code));
        }
    }

    @Override
    public void dismissDialog() {
    }
}
