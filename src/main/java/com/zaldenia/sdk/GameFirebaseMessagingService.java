/*
 * Handles Firebase Cloud Messaging callbacks. A new token goes to AppsFlyer and the SDK. A message
 * with a notification payload is saved to the local message table and then shown as a system
 * notification, and its openType data field chooses the activity that the notification opens.
 * Messages without a notification payload are neither stored nor shown.
 */
package com.zaldenia.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import internal.sdk.core.common.db.entity.MessagePushEntity;
import internal.sdk.core.common.utils.TimeUtil;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zaldenia.sdk.common.manager.ConfigManager;
import com.zaldenia.sdk.model.pointsmall.PointsMallActivity;
import com.zaldenia.sdk.model.pointsmall.PointsMallProtActivity;
import com.zaldenia.sdk.model.user.UserActivity;

import java.util.Map;

public class GameFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        // Used for uninstall tracking in AppsFlyer, then saved through the token logic before
        // updatePushToken, which gets no token argument.
        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), token);
        SPGameSdk.GAME_SDK.getTokenLogic().savePushToken(getApplicationContext(), token);
        SPGameSdk.GAME_SDK.getSpGameSdkLogic().updatePushToken(getApplicationContext());
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Data-only messages stop here.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage);
        }

    }

    private void showNotification(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        Intent intent;
        // TextUtils.equals accepts null, so a missing openType, like any unmatched value, opens
        // the class of SPGameSdk.GAME_SDK.activity, which must be non-null.
        if (TextUtils.equals("user", data.get("openType"))) {
            intent = new Intent(this, UserActivity.class);
        } else if (TextUtils.equals("commissionport", data.get("openType"))) {
            intent = new Intent(this, PointsMallProtActivity.class);
        } else if (TextUtils.equals("commission", data.get("openType"))) {
            intent = new Intent(this, PointsMallActivity.class);
        } else {
            intent = new Intent(this, SPGameSdk.GAME_SDK.activity.getClass());
        }
        // Every notification uses request code 0, and FLAG_ONE_SHOT lets the intent fire only
        // once. From Android 12 on, a mutability flag is required.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The message is stored with the current time and app id before the notification is built.
        MessagePushEntity messagePushEntity = new MessagePushEntity();
        messagePushEntity.setTitle(remoteMessage.getNotification().getTitle());
        messagePushEntity.setBody(remoteMessage.getNotification().getBody());
        messagePushEntity.setTime(TimeUtil.currentTime());
        messagePushEntity.setAppId(ConfigManager.CONFIG_MANAGER.getSdkParam().getmAppID());
        SPGameSdk.GAME_SDK.getDb().messagePushDao().insert(messagePushEntity);

        String channelId;
        // Uses the sender's channel id when set, else the fixed channel "sdk".
        if (TextUtils.isEmpty(remoteMessage.getNotification().getChannelId())) {
            channelId = "sdk";
        } else {
            channelId = remoteMessage.getNotification().getChannelId();
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(SPGameSdk.GAME_SDK.getAppIcon())
                        .setContentTitle(remoteMessage.getNotification().getTitle())
                        .setContentText(remoteMessage.getNotification().getBody())
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8.0 a channel must exist before posting; it is registered on each message,
        // named after the package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(channelId,
                            getApplicationContext().getPackageName(),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed id 1000 makes each new notification replace the previous one rather than
        // stacking.
        notificationManager.notify(1000, notificationBuilder.build());
    }
}
