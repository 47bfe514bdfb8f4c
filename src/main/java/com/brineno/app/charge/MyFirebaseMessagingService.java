/*
 * Receives push messages and acts only on those with a non-empty data map: it queues a background
 * job, then posts a notification that opens NewsActivity with the message's title, content and a
 * formatted current date. When the need_saving value is exactly "1", it also inserts that news
 * item as a row into table "news" through G.database. A message that carries only a notification
 * payload is just logged. The job is scheduled before the notification is built. A failed insert
 * is only logged, and the notification already shown stays.
 */
package com.brineno.app.charge;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brineno.app.charge.activity.NewsActivity;
import com.brineno.app.charge.network.DateFormatter;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.aftabcharge.app.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // These four log lines run for every message, even one with no data. A missing key prints
        // as null.
        Log.i("LOG","From: " + remoteMessage.getFrom());
        Log.i("LOG","title: " + remoteMessage.getData().get("title"));
        Log.i("LOG","content: " + remoteMessage.getData().get("content"));
        Log.i("LOG","saving: " + remoteMessage.getData().get("need_saving"));

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.i("LOG","Message data payload: " + remoteMessage.getData());
            // The job is queued before the notification, so a later failure in showNotification
            // does not stop the job.
            scheduleJob();
            showNotification(remoteMessage);
            Log.i("LOG", "schedule job");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i("LOG","Message Notification Body");
        }
    }

    /**
     * Queues MyJobService on the Google Play driver under a fixed tag. The builder sets no trigger
     * and no constraints.
     */
    private void scheduleJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build());
    }

    private void showNotification(RemoteMessage remoteMessage) {
        // Concatenating with "" turns a missing key into the text "null". So a message without
        // need_saving is never saved, and a message without a title shows "null".
        String title = "" + remoteMessage.getData().get("title");
        String content = "" + remoteMessage.getData().get("content");
        String needSaving = "" + remoteMessage.getData().get("need_saving");

        DateFormatter dataFormatter = new DateFormatter();
        // The date is computed once, so the notification extras and the saved row carry the same
        // value.
        String date = "" + dataFormatter.format(G.currentDate());


        Intent intent = new Intent(this, NewsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("date", date);

        // Request code 0 with FLAG_UPDATE_CURRENT makes each new message overwrite the extras of
        // the single pending intent, and FLAG_ONE_SHOT lets it fire only once. Notify id 0 below
        // likewise replaces the previous notification, so only the latest message stays visible.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Title and text are read again from the data map with the same "" concatenation, so they
        // match the extras passed to NewsActivity.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("" + remoteMessage.getData().get("title"))
                .setContentText("" + remoteMessage.getData().get("content"))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification is posted before the database insert, so it appears even when saving
        // fails.
        notificationManager.notify(0, notificationBuilder.build());

        ContentValues contentValues = new ContentValues();
        contentValues.put("title",title );
        contentValues.put("content",content );
        contentValues.put("date", date);
        // The row is stored already marked "1" in is_read.
        contentValues.put("is_read", "1");

        if (needSaving.equals("1")) {
            //save new notification in database
            try {
                G.database.insert("news", null, contentValues);
            } catch (Exception e) {
                Log.i("LOG", "exception on receive message in saving news: ", e);
            }
        }

    }
}
