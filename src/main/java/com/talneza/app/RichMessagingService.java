/*
 * Shows data-only FCM messages flagged tt_rich=1 as local notifications, on top of the base push
 * service. onMessageReceived hands each message to the base class first and then calls
 * showRichNotification for qualifying ones. That method makes sure the alert channel exists, posts
 * the notification with two action buttons, and counts active group members to decide on a
 * summary. Every tap target comes from buildContentIntent, which reopens MainActivity with the
 * path and notification id as extras. localizedLabel supplies the button and summary texts.
 */
package com.talneza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

/**
 * Extends the push-notifications plugin's FCM service so data-only messages
 * flagged with tt_rich=1 are shown as local notifications with action buttons
 * and a group summary.
 */
public class RichMessagingService extends MessagingService {

    /**
     * The channel is created only when it is missing and is otherwise left untouched, so changing
     * these settings here does not alter a channel already created on a device.
     */
    private void ensureAlertChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && nm.getNotificationChannel("talneza_alerts") == null) {
            NotificationChannel ch = new NotificationChannel(
                "talneza_alerts", "TalneZa", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Parcel and warehouse alerts");
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * reqCode must differ for each target because PendingIntents are matched on request code and
     * intent but not extras, and FLAG_UPDATE_CURRENT would overwrite an earlier match's extras.
     */
    private PendingIntent buildContentIntent(Map<String, String> data, String path, int reqCode) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String nid = data.get("notification_id");
        // Falls back to the request code as text, so this extra is set even when notification_id
        // is absent.
        intent.putExtra("google.message_id", nid != null ? nid : String.valueOf(reqCode));
        intent.putExtra("notification_id", nid);
        intent.putExtra("type", data.get("type"));
        intent.putExtra("link_to", path);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(this, reqCode, intent, flags);
    }

    private void showRichNotification(Map<String, String> data) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureAlertChannel(nm);

        String title = data.get("title") != null ? data.get("title") : "TalneZa";
        String body = data.get("body") != null ? data.get("body") : "";
        String link = data.get("link_to");
        // Only app-relative paths are accepted; anything else opens the notifications page.
        if (link == null || !link.startsWith("/")) {
            link = "/notifications";
        }
        String nid = data.get("notification_id");
        // Hashing the id makes a repeated notification_id replace the earlier notification, and
        // without one the truncated clock gives a mostly fresh id. The buttons use notifId + 1 and
        // + 2 as request codes so that their intents stay separate.
        int notifId = nid != null ? nid.hashCode() : (int) System.currentTimeMillis();
        boolean high = "high".equals(data.get("priority"));

        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(this, "talneza_alerts")
                .setSmallIcon(AlertResources.smallIconResId)
                .setColor(0xFF2563EB)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setGroup("talneza_group")
                .setContentIntent(buildContentIntent(data, link, notifId))
                .addAction(0, localizedLabel("view"), buildContentIntent(data, link, notifId + 1))
                .addAction(0, localizedLabel("all"), buildContentIntent(data, "/notifications", notifId + 2));
        // High priority adds the custom vibration pattern and keeps the sound-only defaults;
        // otherwise DEFAULT_ALL replaces the earlier DEFAULT_SOUND. From Android 8 on, the channel
        // settings govern sound and vibration instead.
        if (high) {
            builder.setVibrate(new long[]{0, 400, 200, 400, 200, 600});
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        nm.notify(notifId, builder.build());

        // With two or more grouped notifications showing, post a group summary.
        int richCount = 0;
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            // 29041 is the summary's own id, so it is skipped and only the child notifications are
            // counted.
            if (sbn.getId() == 29041) continue;
            if ("talneza_group".equals(sbn.getNotification().getGroup())) richCount++;
        }
        if (richCount >= 2) {
            // For example, three active children on an English device give "3 new updates".
            String label = richCount + " " + localizedLabel("sum");
            NotificationCompat.Builder summary =
                new NotificationCompat.Builder(this, "talneza_alerts")
                    .setSmallIcon(AlertResources.smallIconResId)
                    .setColor(0xFF2563EB)
                    .setContentTitle("TalneZa")
                    .setContentText(label)
                    .setStyle(new NotificationCompat.InboxStyle().setSummaryText(label))
                    .setGroup("talneza_group")
                    .setGroupSummary(true)
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_CHILDREN)
                    .setAutoCancel(true)
                    .setContentIntent(buildContentIntent(data, "/notifications", 29041));
            // Posting under the fixed id updates a single summary instead of adding another one.
            nm.notify(29041, summary.build());
        }
    }

    /**
     * Localized notification text by device language: "view" and "all" are the
     * action button labels, any other key gives the summary suffix.
     */
    private static String localizedLabel(String key) {
        // Any language other than ar, zh, ru or fr falls back to the English text.
        String lang = Locale.getDefault().getLanguage();
        boolean ar = lang.equals("ar");
        boolean zh = lang.equals("zh");
        boolean ru = lang.equals("ru");
        boolean fr = lang.equals("fr");
        switch (key) {
            case "view":
                return ar ? "عرض"
                    : zh ? "查看"
                    : ru ? "Открыть"
                    : fr ? "Voir"
                    : "View";
            // Java does not care where default sits among the cases, so every key other than view
            // and all, such as sum, reaches this branch.
            default:
                return ar ? "تحديثات جديدة"
                    : zh ? "条新通知"
                    : ru ? "новых уведомлений"
                    : fr ? "nouvelles alertes"
                    : "new updates";
            case "all":
                return ar ? "كل الإشعارات"
                    : zh ? "全部通知"
                    : ru ? "Все уведомления"
                    : fr ? "Toutes"
                    : "All alerts";
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        // A message that carries a notification payload skips this path even when tt_rich is 1.
        Map<String, String> data = message.getData();
        // Only data-only messages flagged as rich are rendered here.
        if (message.getNotification() == null && "1".equals(data.get("tt_rich"))) {
            try {
                // Any exception from building or posting is swallowed, so onMessageReceived still
                // returns normally after the base handling.
                showRichNotification(data);
            } catch (Exception e) {
                // never let rich rendering break delivery
            }
        }
    }
}
