/*
 * Delivers data-only push messages to RichMessagingService the way Android starts it, then checks
 * the notification tray. It covers title, text, channel, the two actions and the link each opens,
 * the group summary once two are shown, which messages are left alone, and labels in the device
 * language. Notifications are found by the hash of the message's notification_id. Each
 * PendingIntent is checked through the intent Robolectric saved for it.
 */
package com.talneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.StatusBarNotification;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RichMessagingServiceTest {
    private final NotificationManager nm =
        (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    /** A data-only push message flagged rich, as it reaches the device. */
    private static Intent rich(String id, String link) {
        // A rich message carries a message id, tt_rich set to "1", its own notification_id, and
        // the title, body and link the service shows.
        return new Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("from", "884422").putExtra("google.message_id", "0:" + id)
            .putExtra("tt_rich", "1").putExtra("notification_id", id)
            .putExtra("title", "Parcel " + id).putExtra("body", "Arrived at the warehouse").putExtra("link_to", link);
    }

    /** Starts the service that the manifest names for the message, as Android does. */
    private static void deliver(Intent message) {
        // Resolving the message within the app's package first makes the test fail if the manifest
        // does not route this action to RichMessagingService; then one start command runs on a
        // created service.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager()
            .queryIntentServices(new Intent(message).setPackage("com.talneza.app"), 0);
        assertEquals(RichMessagingService.class.getName(), services.get(0).serviceInfo.name);
        Robolectric.buildService(RichMessagingService.class, message).create().startCommand(0, 1);
    }

    private Notification shown(String id) {
        // Notifications are posted under notification_id's hashCode, so "n1" is looked up by
        // "n1".hashCode().
        return shown(id.hashCode());
    }

    private Notification shown(int id) {
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getId() == id) return sbn.getNotification();
        }
        // A missing id fails the test by name instead of with a null later.
        throw new AssertionError("not shown: " + id);
    }

    private static Intent opens(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent();
    }

    @Test
    public void richMessageIsShownWithActionsThatOpenItsLink() {
        deliver(rich("n1", "/parcels/7"));
        Notification n = shown("n1");
        assertEquals("talneza_alerts", n.getChannelId());
        assertEquals("Parcel n1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Arrived at the warehouse", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Arrived at the warehouse", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("View", n.actions[0].title);
        assertEquals("All alerts", n.actions[1].title);
        Intent open = opens(n.contentIntent);
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/parcels/7", open.getStringExtra("link_to"));
        assertEquals("/parcels/7", opens(n.actions[0].actionIntent).getStringExtra("link_to"));
        assertEquals("/notifications", opens(n.actions[1].actionIntent).getStringExtra("link_to"));
        // A single message gets no summary: only its own notification is active.
        assertEquals(1, nm.getActiveNotifications().length);
    }

    @Test
    public void linkOutsideTheAppOpensNotifications() {
        // A full https link to another site is not opened; the tap falls back to the in-app
        // /notifications page.
        deliver(rich("n2", "https://example.com/phish"));
        assertEquals("/notifications", opens(shown("n2").contentIntent).getStringExtra("link_to"));
    }

    @Test
    public void secondMessageAddsAGroupSummary() {
        deliver(rich("n1", "/a"));
        deliver(rich("n2", "/b"));
        // The summary is looked up by a fixed id of its own, apart from the hashed message ids.
        Notification summary = shown(29041);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("talneza_group", summary.getGroup());
        assertEquals("2 new updates", summary.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageWithANotificationPartOrNotRichIsNotShownHere() {
        // A message with a gcm.notification part, or with tt_rich of "0", must produce no
        // notification from this service.
        deliver(rich("n1", "/a").putExtra("gcm.notification.title", "Parcel"));
        deliver(rich("n2", "/b").putExtra("tt_rich", "0"));
        assertEquals(0, nm.getActiveNotifications().length);
    }

    @Test
    public void labelsFollowTheDeviceLanguage() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            deliver(rich("n1", "/a"));
            deliver(rich("n2", "/b"));
            Locale.setDefault(Locale.forLanguageTag("ar"));
            deliver(rich("n3", "/c"));
        } finally {
            Locale.setDefault(before);
        }
        // Each notification keeps the labels of the locale in force when it was posted: n1 and n2
        // in French, n3 in Arabic.
        assertEquals("Voir", shown("n1").actions[0].title);
        assertEquals("Toutes", shown("n2").actions[1].title);
        assertEquals("عرض", shown("n3").actions[0].title);
        assertEquals("كل الإشعارات", shown("n3").actions[1].title);
    }
}
