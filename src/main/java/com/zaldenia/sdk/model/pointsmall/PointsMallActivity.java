package com.zaldenia.sdk.model.pointsmall;

import com.zaldenia.sdk.model.user.UserActivity;

/**
 * The points mall's page on the SDK server, for the logged-in user.
 */
public class PointsMallActivity extends UserActivity {
    @Override
    protected String page() {
        return "points_mall";
    }
}
