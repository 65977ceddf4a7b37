/*
 * Feeds RemoteMessage bundles to MyAppFirebaseMessagingService and inspects what the
 * NotificationManager shows. The notification's title and text come from the nTitle and nBody data
 * keys, whether or not the message has a notification part. A message without nBody shows nothing.
 */
package bd.gov.a2i.barta

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import bd.gov.a2i.barta.ui.MainActivity
import com.google.firebase.messaging.RemoteMessage
import com.velrinex.fpm.fcm.MyAppFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppScreens() {
    /**
     * A getter, so the manager is fetched on each access.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    /** Hands the service a push message as the host does: data keys, with or without a notification part. */
    private fun deliver(vararg data: Pair<String, String>, notification: Boolean = true) {
        val message = Bundle().apply {
            putString("from", "1234567890")
            // The notification-part keys are added only when notification is true.
            if (notification) {
                putString("gcm.n.e", "1")
                putString("gcm.n.title", "Barta")
                putString("gcm.n.body", "You have a new message")
            }
            data.forEach { (key, value) -> putString(key, value) }
        }
        // Each call sets up a new service instance and passes the bundle as a RemoteMessage.
        Robolectric.setupService(MyAppFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(message))
    }

    @Test
    fun dataTitleAndBodyShowANotificationThatOpensMain() {
        deliver("nTitle" to "New barta", "nBody" to "Flood report")
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("New barta", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Flood report", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Looking up the channel by the notification's channel id must find it, so the channel
        // exists before posting.
        assertEquals(notifications.getNotificationChannel(shown.channelId).id, shown.channelId)
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun dataOnlyMessageShowsANotification() {
        deliver("nTitle" to "New query", "nBody" to "Crop survey", notification = false)
        assertEquals("New query", shadowOf(notifications).allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun messageWithoutBodyShowsNothing() {
        // nBody is missing, so nothing is shown.
        deliver("nTitle" to "New barta")
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }
}
