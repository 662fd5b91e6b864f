/*
 * Drives the SDK end to end through the game activity against a local SdkServer. Each test checks
 * three things: what reaches the game's UnitySendMessage output, what the server records at each
 * endpoint, and what Android starts or shows. Most tests begin with loggedIn, which returns only
 * after the login message, so the uid, token and uuid are already stored when later calls read
 * them. Tests that change server settings put pay type 2 and logging back, or rebuild the server
 * on the same port, before they end.
 */
package com.zaldenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.RemoteMessage;
import com.norronia.stk.AppTestBase;
import com.norronia.stk.HmlDkmMainActivity;
import com.zaldenia.sdk.common.util.IntentTool;
import com.zaldenia.sdk.model.pointsmall.PointsMallActivity;
import com.zaldenia.sdk.model.pointsmall.PointsMallProtActivity;
import com.zaldenia.sdk.model.update.UpdateDownloadActivity;
import com.zaldenia.sdk.model.user.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import sdkserver.SdkServer;

public class SPGameSdkTest extends AppTestBase {
    /**
     * Returns only once RecLoginMsg has been printed, so the caller can read the stored uid, token
     * and uuid right away.
     */
    private HmlDkmMainActivity loggedIn() throws InterruptedException {
        HmlDkmMainActivity game = startGame();
        game.loginSTK();
        awaitOutput("RecLoginMsg");
        return game;
    }

    /**
     * Maps each request the server recorded at its event endpoint to that request's event_name
     * parameter, keeping the order server.received gives.
     */
    private List<String> eventNames() {
        return server.received("event").stream().map(p -> p.get("event_name")).collect(Collectors.toList());
    }

    @Test
    public void initKeepsPayTypeAndLogSwitchAndRunsOnce() throws Exception {
        // Pay type 3 and logging off are set before the game starts, so the init has to pick them
        // up from the server.
        server.setPayType(3);
        server.setLog(false);
        HmlDkmMainActivity game = startGame();
        // This is a second init after startGame; the count below must still find one RecInitMsg,
        // so repeating the init must not report again.
        game.initSTK();
        game.PUYment("{\"productId\":\"gem1\",\"price\":1}");
        // The server's pay type travels as the IntentTool.strType extra of the screen that PUYment
        // starts; 0 would mean the extra is absent.
        assertEquals(3, shadowOf(game).getNextStartedActivity().getIntExtra(IntentTool.strType, 0));
        assertFalse(SPGameEvent.SPEVENT.isLog);
        // The piece count minus one gives the matches: "a RecInitMsg b" splits into two pieces,
        // which is one match.
        assertEquals(1, printed().split("RecInitMsg").length - 1);
        // Puts pay type 2 and logging back for later tests.
        server.setPayType(2);
        server.setLog(true);
    }

    @Test
    public void initWithoutServerFails() throws Exception {
        // With the server stopped, building the activity must print the init failure text and no
        // RecInitMsg.
        server.stop();
        HmlDkmMainActivity game;
        try {
            game = Robolectric.buildActivity(HmlDkmMainActivity.class).setup().get();
            awaitOutput("初始化失败");
            assertFalse(printed().contains("RecInitMsg"));
        } finally {
            server = new SdkServer(port, null);
            server.start();
        }
        // A later initSTK must then succeed, so a failed init can be retried.
        game.initSTK();
        awaitOutput("RecInitMsg");
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // Replaces the server with one that reports version 2.0.0, so startGame leads straight to
        // UpdateDownloadActivity.
        server.stop();
        server = new SdkServer(port, "2.0.0");
        server.start();
        Intent update = shadowOf(startGame()).getNextStartedActivity();
        assertEquals(UpdateDownloadActivity.class.getName(), update.getComponent().getClassName());
        UpdateDownloadActivity screen = Robolectric.buildActivity(UpdateDownloadActivity.class, update).setup().get();
        // The installer intent follows the download, so the test waits for it instead of reading
        // it at once.
        await("installer started", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent installer = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content://com.shenml.twgp.fileprovider/external/download.apk", installer.getData().toString());
        // The progress bar must stand at 100 by the time the installer is started.
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.sp_prog_download)).getProgress());
        screen.findViewById(R.id.sp_btn_update_cancel).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginIsRetriedAndLogoutForgetsTheUser() throws Exception {
        // The server fails the first two logins, so the SDK must retry until it succeeds, printing
        // the login failure text exactly twice.
        server.setLoginFailures(2);
        HmlDkmMainActivity game = loggedIn();
        assertEquals(2, printed().split("登录失败").length - 1);
        String uuid = SPGameSdk.GAME_SDK.getTokenLogic().getUuid(game);
        String token = SPGameSdk.GAME_SDK.getTokenLogic().getAccessToken(game);
        // user_id carries the stored uuid and token carries the stored access token.
        awaitOutput("RecLoginMsg, user_id=" + uuid + "&token=" + token + ")");
        game.logoutSTK();
        awaitOutput("RecLoginOut, true");
        // After logout the stored uid reads back as an empty string, not null.
        assertEquals("", SPGameSdk.GAME_SDK.getTokenLogic().getUid(game));
    }

    @Test
    public void roleTypesAreSwappedAndTheRoleIsReportedAgain() throws Exception {
        HmlDkmMainActivity game = loggedIn();
        game.uploadRoleMsg(1, "r1", "Hero", 5, "s1", "S1", "0");
        game.uploadRoleMsg(3, "r1", "Hero", 6, "s1", "S1", "0");
        game.uploadRoleMsg(2, "r1", "Hero", 7, "s1", "S1", "0");
        game.reportRoleData();
        // Three uploads and one resend yield only three records: the first, from type 1, goes out
        // as type 2; the second has type 1; the resend repeats the last record field for field.
        await("roles sent", () -> server.received("role").size() == 3);
        List<Map<String, String>> roles = server.received("role");
        assertEquals("2", roles.get(0).get("type"));
        assertEquals("5", roles.get(0).get("role_level"));
        assertEquals("1", roles.get(1).get("type"));
        assertEquals(roles.get(1), roles.get(2));
    }

    @Test
    public void customerServiceOpensTheUsersPage() throws Exception {
        HmlDkmMainActivity game = loggedIn();
        // The service center must be available once logged in; the page it opens carries the uid.
        assertTrue(game.hasCustomersericeCenter());
        game.openCustomerserviceCenter();
        Intent intent = shadowOf(game).getNextStartedActivity();
        UserActivity page = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
        // The WebView is the first child of the content view, and its last loaded URL must be
        // /user?uid= on the local server.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost:" + port + "/user?uid=" + SPGameSdk.GAME_SDK.getTokenLogic().getUid(game),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void momentsReachTheirEventsAndOtherNumbersNothing() throws Exception {
        HmlDkmMainActivity game = loggedIn();
        // Turned on before the moments are sent; the test later waits for a sendTrackingWithEvent
        // line.
        AppsFlyerLib.getInstance().setDebugLog(true);
        game.uploadRoleMsg(1, "r1", "Hero", 5, "s1", "S1", "0");
        // Moments 0 to 8 are sent, but exactly seven events are awaited: moments 1 to 7 map in
        // order to the names below, and 0 and 8 send nothing.
        for (int moment = 0; moment <= 8; moment++) {
            game.reportMoment(moment, "v" + moment);
        }
        await("events sent", () -> server.received("event").size() == 7);
        // toMap throws on a repeated key, so each of the seven event names must arrive only once.
        Map<String, String> values = server.received("event").stream().collect(Collectors.toMap(p -> p.get("event_name"), p -> p.get("event_value")));
        List<String> names = List.of("af_level_achieved", "af_tutorial_completion", "af_achievement_unlocked", "af_subscribe",
                "af_createrole", "af_first", "af_dailycheck");
        for (int moment = 1; moment <= 7; moment++) {
            // For example, moment 3 gives names.get(2), and af_achievement_unlocked's value must
            // contain "v3".
            assertTrue(values.get(names.get(moment - 1)).contains("\"v" + moment + "\""));
        }
        // The level event's value must match exactly: the moment's value as af_level, then the
        // uploaded role id, the uuid and the user name, in that key order.
        assertEquals("{\"af_level\":\"v1\",\"af_role_id\":\"r1\",\"af_uuid\":\"" + SPGameSdk.GAME_SDK.getTokenLogic().getUuid(game)
                + "\",\"af_userName\":\"" + SPGameSdk.GAME_SDK.getTokenLogic().getUserName(game) + "\"}",
                values.get("af_level_achieved"));
        awaitOutput("sendTrackingWithEvent: af_dailycheck");
    }

    @Test
    public void purchaseEventNeedsARoleAndEveryField() throws Exception {
        HmlDkmMainActivity game = loggedIn();
        // Clears the role by reflection, so the first reportPUY runs with no role and must send
        // nothing; only one event arrives in the end.
        ReflectionHelpers.setField(SPGameSdk.GAME_SDK, "roleInfo", null);
        // Single-quoted JSON; each replace below blanks out one field.
        String puy = "{'revenueValue':'1.99','af_order_id':'A1','contentType':'gem','contentId':'g1','currencyValue':'USD'}";
        game.reportPUY(puy);
        game.uploadRoleMsg(1, "r1", "Hero", 5, "s1", "S1", "0");
        game.reportPUY(puy.replace("'gem'", "''"));
        // An empty contentType is rejected with a toast instead of being sent; an empty
        // revenueValue is rejected in the same way below.
        assertEquals("商品内容不能为空", ShadowToast.getTextOfLatestToast());
        game.reportPUY(puy.replace("'1.99'", "''"));
        assertEquals("价格不能为空", ShadowToast.getTextOfLatestToast());
        game.reportPUY(puy);
        // Only the last, complete call reaches the server, as af_purchase, with contentType sent
        // as af_content_type.
        await("purchase sent", () -> server.received("event").size() == 1);
        assertEquals(List.of("af_purchase"), eventNames());
        assertTrue(server.received("event").get(0).get("event_value").contains("\"af_content_type\":\"gem\""));
    }

    @Test
    public void pushTokenIsSentAndMessagesAreStoredAndShown() throws Exception {
        HmlDkmMainActivity game = loggedIn();
        // The messaging service is built directly; onNewToken must post the token with the
        // logged-in uid to push_token.
        GameFirebaseMessagingService service = Robolectric.buildService(GameFirebaseMessagingService.class).create().get();
        service.onNewToken("tok1");
        await("token sent", () -> server.received("push_token").size() == 1);
        assertEquals(SPGameSdk.GAME_SDK.getTokenLogic().getUid(game), server.received("push_token").get(0).get("uid"));
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each openType maps to the activity its notification opens; an unknown type opens the
        // game.
        String[][] opens = {{"user", UserActivity.class.getName()}, {"commissionport", PointsMallProtActivity.class.getName()},
                {"commission", PointsMallActivity.class.getName()}, {"other", HmlDkmMainActivity.class.getName()}};
        for (String[] open : opens) {
            Bundle message = new Bundle();
            message.putString("gcm.n.e", "1");
            // gcm.n.title and gcm.n.body give the RemoteMessage its notification title and body.
            message.putString("gcm.n.title", "Title");
            message.putString("gcm.n.body", "Body " + open[0]);
            message.putString("openType", open[0]);
            service.onMessageReceived(new RemoteMessage(message));
            // Every message is shown under notification id 1000, so each one replaces the one
            // before.
            Notification shown = shadowOf(manager).getNotification(1000);
            assertEquals("Body " + open[0], shown.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(open[1], shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
            // The content intent must be an immutable PendingIntent.
            assertTrue(shadowOf(shown.contentIntent).isImmutable());
        }
        Bundle dataOnly = new Bundle();
        dataOnly.putString("openType", "user");
        // A message with only data is neither stored nor shown: the table keeps the four earlier
        // rows, and notification 1000 still shows "Body other".
        service.onMessageReceived(new RemoteMessage(dataOnly));
        try (Cursor rows = SPGameSdk.GAME_SDK.getDb().getReadableDatabase().rawQuery("SELECT title, body, app_id FROM message_push", null)) {
            assertEquals(4, rows.getCount());
            rows.moveToLast();
            // The last row comes from openType other, with app_id 1.
            assertEquals("Title|Body other|1", rows.getString(0) + "|" + rows.getString(1) + "|" + rows.getString(2));
        }
        assertEquals("Body other", shadowOf(manager).getNotification(1000).extras.getString(Notification.EXTRA_TEXT));
    }
}
