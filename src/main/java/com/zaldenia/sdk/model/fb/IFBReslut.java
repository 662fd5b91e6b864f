/*
 * FBTools calls at most one of these per request: invites only report failure, and a failed list
 * load reports nothing.
 */
package com.zaldenia.sdk.model.fb;

import java.util.List;

/**
 * Answers of FBTools to the game.
 */
public interface IFBReslut {
    void reslutFacebookShareSuccess();

    void reslutFacebookShareFail();

    void reslutFacebookLikeSuccess();

    void reslutFacebookLikeFail();

    void reslutFacebookInviteFail();

    void reslutActivityList(List<ActivityBean> activityList);

    void reslutAwardSuccess();

    void reslutAwardFail();
}
