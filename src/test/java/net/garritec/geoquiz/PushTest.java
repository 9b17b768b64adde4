/*
 * Feeds data bundles to the Firebase messaging service as start intents and checks the
 * notifications it posts. A bundle with only a data field posts nothing. Once title and body keys
 * are added, exactly one notification appears, with its title and text taken from them and an
 * immutable tap intent that opens MainActivity.
 */
package net.garritec.geoquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import net.garritec.geoquiz.activity.MainActivity;
import net.garritec.geoquiz.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends GeoQuizTestBase {

    @Test
    public void pushMessageBecomesNotificationThatOpensTheApp() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        Bundle data = new Bundle();
        data.putString("score", "1");
        // Without the gcm.n title and body keys, the notification count stays at 0.
        push(data);
        assertEquals(0, notifications.size());

        data.putString("gcm.n.title", "New season");
        data.putString("gcm.n.body", "Season 5 is open");
        // The bundle is reused, so this second message still carries the score field next to the
        // new keys.
        push(data);

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("New season", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Season 5 is open", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
    }

    /**
     * Builds a fresh service for each message, with the bundle as its intent extras, then runs
     * onCreate and onStartCommand with flags 0 and start id 1.
     */
    private static void push(Bundle data) {
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtras(data)).create().startCommand(0, 1);
    }
}
