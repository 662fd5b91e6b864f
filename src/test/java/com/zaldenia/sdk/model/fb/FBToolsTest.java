/*
 * Checks the Facebook activity flow that the game reaches through FBTools: binding a role, listing
 * its activities, sharing, liking, inviting, opening the home page and claiming awards. Each
 * outcome reaches the game as a Rec message. The game helper logs in, uploads and binds a role,
 * and waits for the first activity list before clearing the output, so every later wait sees only
 * messages from that test's own calls. Whether the Facebook app is present is simulated by
 * installing its package in Robolectric's package manager.
 */
package com.zaldenia.sdk.model.fb;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.norronia.stk.AppTestBase;
import com.norronia.stk.HmlDkmMainActivity;

import org.junit.Test;

public class FBToolsTest extends AppTestBase {
    private static final String FB = "com.facebook.katana";

    /** The game logged in, its role uploaded (and on the server), the FB callbacks bound. */
    private HmlDkmMainActivity game(String role) throws Exception {
        HmlDkmMainActivity a = startGame();
        a.loginSTK();
        awaitOutput("RecLoginMsg");
        // Uploads the role with level 10 on server 1; binding the same role id then lists its
        // activities.
        a.uploadRoleMsg(2, role, "Hero", 10, "1", "S1", "0");
        a.bindingFBReslut(role, "1", "Hero");
        awaitOutput("RecActivityList, id=1&activity_title=Share&activity_content=Share on Facebook&type=1&img_url=&share_url=");
        // Drops the bind's list from the output so later waits cannot match it.
        output.reset();
        return a;
    }

    private void installFacebook(Activity a) {
        PackageInfo info = new PackageInfo();
        info.packageName = FB;
        // Until this runs, the SDK finds no Facebook app installed.
        shadowOf(a.getPackageManager()).installPackage(info);
    }

    private Intent started(Activity a) {
        // Pops the next started intent, so each call returns a newer one, or null when none is
        // left.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void bindingSendsTheRolesActivitiesAndNoneAsEmpty() throws Exception {
        HmlDkmMainActivity a = game("r1");
        a.getActivityList("1");
        // Before any share, activity 1 shows status 0 and a fb_link; entries are joined by |, so
        // activity 2 follows.
        awaitOutput("&status=0&fb_link=http://localhost:");
        awaitOutput("|id=2&activity_title=Like&");
        a.getActivityList("9");
        // An unknown id gives an empty list: the message ends right after the comma.
        awaitOutput("RecActivityList, )");
    }

    @Test
    public void shareReportsItsResult() throws Exception {
        HmlDkmMainActivity a = game("r2");
        installFacebook(a);
        a.shareContent("http://game/share", 1);
        Intent share = started(a);
        // With Facebook installed, the share intent targets its package and carries the URL as
        // EXTRA_TEXT.
        assertEquals(FB, share.getPackage());
        assertEquals("http://game/share", share.getStringExtra(Intent.EXTRA_TEXT));
        // RESULT_OK on the share must count as success; the later RESULT_CANCELED must report
        // fail.
        shadowOf(a).receiveResult(share, Activity.RESULT_OK, null);
        awaitOutput("RecFaceBookShare, success");
        a.getActivityList("1");
        awaitOutput("id=1&activity_title=Share&activity_content=Share on Facebook&type=1&img_url=&share_url=http://localhost:");
        // After a share, activity 1 shows status 1 and its share_url is filled in.
        awaitOutput("&invitedStr=&status=1&fb_link=");
        a.shareContent("http://game/share", 1);
        shadowOf(a).receiveResult(started(a), Activity.RESULT_CANCELED, null);
        awaitOutput("RecFaceBookShare, fail");
    }

    @Test
    public void likeCountsWhenThePlayerComesBack() throws Exception {
        HmlDkmMainActivity a = game("r3");
        a.openLike("http://fb/like", "http://game", 2);
        // The like URL is opened as the intent's data; the like counts only when the activity is
        // restarted afterwards.
        assertEquals("http://fb/like", started(a).getDataString());
        getInstrumentation().callActivityOnRestart(a);
        awaitOutput("RecFaceBookLike, success");
        a.getAward(2);
        awaitOutput("RecFaceBookGetAward, success");
        // Robolectric then refuses intents that no activity handles, so the second openLike fails.
        shadowOf(a.getApplication()).checkActivities(true);
        a.openLike("http://fb/like", "http://game", 2);
        awaitOutput("RecFaceBookLike, fail");
    }

    @Test
    public void inviteGoesToTheFacebookApp() throws Exception {
        HmlDkmMainActivity a = game("r4");
        a.openInvitableFriends("Join me", 3);
        // Without the Facebook app, invite fails at once; once the app is installed, the text goes
        // to its package as EXTRA_TEXT.
        awaitOutput("RecFaceBookInvite, fail");
        installFacebook(a);
        a.openInvitableFriends("Join me", 3);
        Intent invite = started(a);
        assertEquals(FB, invite.getPackage());
        assertEquals("Join me", invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void callsBeforeBindingAreOnlyLogged() throws Exception {
        // With no callback set, award and share outcomes only log a "has no IFBReslut" line
        // instead of answering the game.
        FBTools.FB_TOOLS.setIfbReslut(null);
        HmlDkmMainActivity a = startGame();
        a.getAward(1);
        awaitOutput("fb_award has no IFBReslut");
        a.shareContent("http://game/share", 1);
        shadowOf(a).receiveResult(started(a), Activity.RESULT_CANCELED, null);
        awaitOutput("fb_done_share has no IFBReslut");
    }

    @Test
    public void homeOpensInTheAppElseTheBrowser() throws Exception {
        HmlDkmMainActivity a = startGame();
        a.openHome("http://fb/home", "http://game");
        Intent browser = started(a);
        assertEquals("http://fb/home", browser.getDataString());
        // Without the app, the home URL opens with no package, so Android picks the browser; once
        // the app is installed, the intent names Facebook.
        assertNull(browser.getPackage());
        installFacebook(a);
        a.openHome("http://fb/home", "http://game");
        assertEquals(FB, started(a).getPackage());
    }

    @Test
    public void awardOnlyOnceAndOnlyWhenDone() throws Exception {
        HmlDkmMainActivity a = game("r6");
        a.getAward(1);
        // Before a share, the award fails; after the share it succeeds once, the status becomes 2,
        // and a second claim fails.
        awaitOutput("RecFaceBookGetAward, fail");
        a.shareContent("http://game/share", 1);
        shadowOf(a).receiveResult(started(a), Activity.RESULT_OK, null);
        awaitOutput("RecFaceBookShare, success");
        a.getAward(1);
        awaitOutput("RecFaceBookGetAward, success");
        a.getActivityList("1");
        awaitOutput("&invitedStr=&status=2&");
        // Clears the output so the last wait cannot match the fail printed at the start.
        output.reset();
        a.getAward(1);
        awaitOutput("RecFaceBookGetAward, fail");
    }

    @Test
    public void openFacebookActivityListsTheUploadedRole() throws Exception {
        HmlDkmMainActivity a = game("r7");
        a.bindingFBReslut("other", "1", "Other");
        // Binding a role that was never uploaded gives an empty list; openFacebookActivity then
        // lists r7's activities again.
        awaitOutput("RecActivityList, )");
        a.openFacebookActivity();
        awaitOutput("RecActivityList, id=1&");
    }
}
