package internal.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.zaldenia.sdk.SPGameSdk;

import java.util.HashMap;
import java.util.Map;

public class SPGameSdkLogic {
    /**
     * Sends the saved push token for the logged-in user. Without a user or a token nothing is
     * sent; login sends it again.
     */
    public void updatePushToken(Context context) {
        TokenLogic tokenLogic = SPGameSdk.GAME_SDK.getTokenLogic();
        String token = tokenLogic.getPushToken(context);
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(tokenLogic.getUid(context))) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("push_token", token);
        HttpRequest.post("push_token", params, null, SPGameSdk.GAME_SDK, "push_token");
    }
}
