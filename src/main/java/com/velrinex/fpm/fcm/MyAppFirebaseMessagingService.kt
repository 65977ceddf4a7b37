/*
 * Receives Firebase Cloud Messaging messages and turns the title and body in their data payload
 * into a system notification that opens MainActivity. onMessageReceived logs the message, then
 * passes the data title and body to the companion's showNotification. showNotification builds the
 * notification, creates its channel on Android O and later, and posts it.
 */
package com.velrinex.fpm.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat

import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.ui.MainActivity

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import timber.log.Timber

class MyAppFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Only the data map decides what is shown; the notification payload's title and body are just
     * logged.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Timber.e("Notification Message Title: " + remoteMessage.notification?.title
                + "\nNotification Message Body: " + remoteMessage.notification?.body)

        val notificationTitle = remoteMessage.data["nTitle"]
        val notificationBody = remoteMessage.data["nBody"]
        Timber.e("From: " + remoteMessage.from!!)
        Timber.e("Notification Data Title: " + remoteMessage.data["nTitle"] + "\nNotification Data Body: " + remoteMessage.data["nBody"])

        // Both data values must be non-null and non-empty, so a message with nTitle "A" and no
        // nBody shows nothing.
        if (!notificationTitle.isNullOrEmpty()) {
            if (!notificationBody.isNullOrEmpty()) {
                showNotification(this, notificationTitle, notificationBody)
            }
        }
    }

    companion object {

        /**
         * On Android O and later, this ID must match the channel created below or the notification
         * is not displayed.
         */
        private var CHANNEL_ID = "ACIFPM"
        private val TAG = "FCM Service"

        fun showNotification(context: Context, title: String, body: String) {
            val intent = Intent(context, MainActivity::class.java)
            // A fixed ID makes each new notification replace the one still showing instead of
            // stacking.
            val notificationID = 0
            // If MainActivity is already in the task, the activities above it are cleared and it
            // is brought to the front.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // FLAG_ONE_SHOT lets this PendingIntent fire only once.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


            // Notification channels exist only from Android O, and creating a channel whose ID
            // already exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(CHANNEL_ID,
                        "ACI Channel",
                        NotificationManager.IMPORTANCE_HIGH)
                notificationManager.createNotificationChannel(channel)
            }

            notificationManager.notify(notificationID, notificationBuilder.build())
        }
    }
}
