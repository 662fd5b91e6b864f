package com.zaldenia.sdk.model.pointsmall;

import com.zaldenia.sdk.model.user.UserActivity;

/**
 * The points mall's commission page on the SDK server, for the logged-in user.
 */
public class PointsMallProtActivity extends UserActivity {
    @Override
    protected String page() {
        return "points_mall_port";
    }
}
