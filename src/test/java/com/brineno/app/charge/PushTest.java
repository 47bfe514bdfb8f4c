/*
 * Checks the push path through the Firebase services built by Robolectric. A data message must
 * start MyJobService, post a notification whose tap opens NewsActivity with the content, and store
 * the news in G.database. A token refresh must reach ChargeServer. Before each test, storage and
 * the database are opened with the write permission already granted.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.brineno.app.charge.activity.NewsActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ChargeServer;

/** Push: a delivered data message and a refreshed registration token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Started once for the class; the token test reads the last token it received.
     */
    @BeforeClass
    public static void server() {
        ChargeServer.start();
    }

    @Before
    public void storage() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before initStorage and openDatabase run.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        G.initStorage(app);
        G.openDatabase();
    }

    @Test
    public void deliveredMessagePostsNotificationAndStoresNews() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> data = new HashMap<>();
        data.put("title", "push-title");
        data.put("content", "push-content");
        // With need_saving set to "1", the message is expected to be written to the news table,
        // which the query below checks.
        data.put("need_saving", "1");

        // A fresh service instance for each message; onMessageReceived is called directly, as on
        // delivery.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/news", data));

        assertEquals(MyJobService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("push-title", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent gives the Intent the notification's PendingIntent was built from.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("push-content", opens.getStringExtra("content"));
        // Looked up by title; try-with-resources closes the cursor.
        try (Cursor row = G.database.rawQuery("SELECT content FROM news WHERE title = ?", new String[] {"push-title"})) {
            row.moveToFirst();
            assertEquals("push-content", row.getString(0));
        }

        // a second message before the first was opened: its notification opens the second news
        data.put("content", "second-content");
        // Only the content changes, so the check below requires the notification's PendingIntent
        // to carry the second message's extras rather than the first's.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/news", data));
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("second-content", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("content"));
    }

    @Test
    public void tokenRefreshSendsTokenToService() throws Exception {
        // The token goes to ChargeServer asynchronously, so the test polls below.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        // Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 seconds,
        // stopping as soon as ChargeServer has recorded this token.
        for (int i = 0; i < 200 && !token.equals(ChargeServer.start().lastFcmToken()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Asserted again after the loop so that a timeout fails and shows both tokens.
        assertEquals(token, ChargeServer.start().lastFcmToken());
    }
}
