// Stand-in for androidx.core's notification builder under the library's shortened names, as the
// app calls it: e_2 builds on android.app.Notification.Builder, c_2 is its big-text style and f_2
// its inbox style.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class k_2 {
    /** A notification style; z hands it to the builder. */
    public abstract static class Style {
        abstract Notification.Style platformStyle();
    }

    /** Big-text style; h sets the big text. */
    public static class c_2 extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public c_2 h(CharSequence text) {
            style.bigText(text);
            return this;
        }

        @Override Notification.Style platformStyle() {
            return style;
        }
    }

    /** Inbox style; h sets the summary text. */
    public static class f_2 extends Style {
        private final Notification.InboxStyle style = new Notification.InboxStyle();

        public f_2 h(CharSequence text) {
            style.setSummaryText(text);
            return this;
        }

        @Override Notification.Style platformStyle() {
            return style;
        }
    }

    /** Notification builder. */
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        public e_2 x(int icon) { builder.setSmallIcon(icon); return this; }
        /** Colour. */
        public e_2 h(int argb) { builder.setColor(argb); return this; }
        /** Title. */
        public e_2 k(CharSequence title) { builder.setContentTitle(title); return this; }
        /** Text. */
        public e_2 j(CharSequence text) { builder.setContentText(text); return this; }
        /** Style. */
        public e_2 z(Style style) { builder.setStyle(style.platformStyle()); return this; }
        /** Auto-cancel. */
        public e_2 e(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }
        /** Priority. */
        public e_2 v(int priority) { builder.setPriority(priority); return this; }
        /** Visibility. */
        public e_2 C(int visibility) { builder.setVisibility(visibility); return this; }
        /** Category. */
        public e_2 f(String category) { builder.setCategory(category); return this; }
        /** Defaults. */
        public e_2 l(int defaults) { builder.setDefaults(defaults); return this; }
        /** Group. */
        public e_2 o(String group) { builder.setGroup(group); return this; }
        /** Content intent. */
        public e_2 i(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        /** Action. */
        public e_2 a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(new Notification.Action.Builder(icon, title, intent).build());
            return this;
        }
        /** Vibration pattern. */
        public e_2 B(long[] pattern) { builder.setVibrate(pattern); return this; }
        /** Group summary. */
        public e_2 q(boolean summary) { builder.setGroupSummary(summary); return this; }
        /** Group alert behaviour. */
        public e_2 p(int behaviour) { builder.setGroupAlertBehavior(behaviour); return this; }
        /** Build. */
        public Notification b() { return builder.build(); }
    }
}
