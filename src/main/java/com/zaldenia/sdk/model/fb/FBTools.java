package com.zaldenia.sdk.model.fb;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zaldenia.sdk.common.mvp.view.IView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import game.sdk.core.common.util.LogUtil;
import internal.sdk.core.HttpRequest;

/**
 * Facebook activities of a role: the list, share / like / invite / home through intents to the
 * Facebook app (or the browser), and the server calls fb_list, fb_done and fb_award. The request
 * name routes each answer to its IFBReslut callback.
 */
public enum FBTools implements IView {
    FB_TOOLS;

    /** Request code of the share intent (PhotoManager uses 1-4 and 123-125, PermissionUtil 99990). */
    private static final int SHARE_REQUEST_CODE = 6401;
    private static final String FB_PACKAGE = "com.facebook.katana";
    private static final String SHARER = "https://www.facebook.com/sharer/sharer.php?u=";
    private static final String REQ_LIST = "fb_list";
    private static final String REQ_SHARE = "fb_done_share";
    private static final String REQ_LIKE = "fb_done_like";
    private static final String REQ_AWARD = "fb_award";
    private static final String REQ_INVITE = "fb_invite";

    private RoleBean roleBean;
    private IFBReslut ifbReslut;
    private int shareId;
    // id of the like page the player was sent to, -1 when none is pending
    private int likeId = -1;

    public void setRoleBean(RoleBean roleBean) {
        this.roleBean = roleBean;
    }

    public void setIfbReslut(IFBReslut ifbReslut) {
        this.ifbReslut = ifbReslut;
    }

    public void getActivityList(String serverId, Activity activity) {
        HttpRequest.post("fb_list", params(serverId), new TypeToken<List<ActivityBean>>() {}.getType(), this, REQ_LIST);
    }

    public void shareContent(String contentUrl, Activity activity, int id) {
        shareId = id;
        Intent intent;
        if (hasFacebook(activity)) {
            intent = send(contentUrl);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SHARER + Uri.encode(contentUrl)));
        }
        if (!start(activity, intent, SHARE_REQUEST_CODE)) answer(REQ_SHARE, false, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SHARE_REQUEST_CODE) return;
        if (resultCode == Activity.RESULT_OK) {
            postId("fb_done", shareId, REQ_SHARE);
        } else {
            answer(REQ_SHARE, false, null);
        }
    }

    public void openLike(Activity activity, String linkUrl, String contentUrl, int id) {
        if (start(activity, view(activity, linkUrl), -1)) {
            likeId = id;
        } else {
            answer(REQ_LIKE, false, null);
        }
    }

    /**
     * The player came back to the game: a pending like counts as done.
     */
    public void onRestart() {
        if (likeId < 0) return;
        int id = likeId;
        likeId = -1;
        postId("fb_done", id, REQ_LIKE);
    }

    public void openInvitableFriends(Activity activity, String data, int id) {
        if (!hasFacebook(activity) || !start(activity, send(data), -1)) answer(REQ_INVITE, false, null);
    }

    public void openHome(Activity activity, String homeUrl, String contentUrl) {
        start(activity, view(activity, homeUrl), -1);
    }

    public void getAward(int id, Activity activity) {
        postId("fb_award", id, REQ_AWARD);
    }

    /** fb_done / fb_award for the kept role on its own server. */
    private void postId(String path, int id, String requestName) {
        Map<String, String> params = params(roleBean == null ? "" : roleBean.getServer_id());
        params.put("id", String.valueOf(id));
        HttpRequest.post(path, params, JsonElement.class, this, requestName);
    }

    private Map<String, String> params(String serverId) {
        Map<String, String> params = new HashMap<>();
        params.put("server_id", serverId);
        params.put("role_id", roleBean == null ? "" : roleBean.getRole_id());
        return params;
    }

    private static boolean hasFacebook(Context context) {
        try {
            context.getPackageManager().getPackageInfo(FB_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text).setPackage(FB_PACKAGE);
    }

    /** ACTION_VIEW on the url, in the Facebook app when it is installed. */
    private static Intent view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (hasFacebook(context)) intent.setPackage(FB_PACKAGE);
        return intent;
    }

    /** Starts the intent (requestCode -1: no result wanted); false when nothing can handle it. */
    private static boolean start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onCompleted(String data) {
    }

    @Override
    public void failData(int code, String msg, String requestName) {
        LogUtil.log("FBTools " + requestName + " failed: " + msg);
        answer(requestName, false, null);
    }

    @Override
    public void onSuccessData(int code, String msg, Object data, String requestName) {
        if (code != 200) LogUtil.log("FBTools " + requestName + " answered " + code + ": " + msg);
        answer(requestName, code == 200, data);
    }

    @Override
    public void dismissDialog() {
    }

    /** Every callback to the game goes through here; before bindingFBReslut hands one in, it is only logged. */
    @SuppressWarnings("unchecked")
    private void answer(String requestName, boolean ok, Object data) {
        if (ifbReslut == null) {
            LogUtil.log("FBTools " + requestName + " has no IFBReslut to answer");
            return;
        }
        switch (requestName) {
            case REQ_LIST:
                // an error is only logged
                if (ok) ifbReslut.reslutActivityList((List<ActivityBean>) data);
                break;
            case REQ_SHARE:
                if (ok) ifbReslut.reslutFacebookShareSuccess(); else ifbReslut.reslutFacebookShareFail();
                break;
            case REQ_LIKE:
                if (ok) ifbReslut.reslutFacebookLikeSuccess(); else ifbReslut.reslutFacebookLikeFail();
                break;
            case REQ_AWARD:
                if (ok) ifbReslut.reslutAwardSuccess(); else ifbReslut.reslutAwardFail();
                break;
            case REQ_INVITE:
                ifbReslut.reslutFacebookInviteFail();
                break;
        }
    }
}
