/*
 * Tests the topic subscription manager and the push messaging service. checkLastUpdated compares
 * the stored sync time with a number of whole days. syncSubscriptionsToTopics sends every topic
 * only when forced or when the topics are not marked synced. A refused subscribe or unsubscribe
 * clears isPrefSynced. receive builds the service with Robolectric, delivers one RemoteMessage
 * built from a string map, and returns every notification posted so far.
 */
package com.ralrarix.noticiencia

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.messaging.ktx.messaging
import com.ralrarix.noticiencia.util.FirebaseTopicsSubscriptionManager
import com.ralrarix.noticiencia.util.MyFirebaseCloudMessagingClass
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagingTest : AppTest() {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun lastUpdatedIsOldOnlyPastTheWholeDays() {
        val manager = FirebaseTopicsSubscriptionManager(app)
        // With no stored time, the topics do not count as old. At 10.5 days they still do not, and
        // they only count as old past 11 whole days.
        assertFalse(manager.checkLastUpdated(10))
        prefs.edit().putLong("lastSyncedTopics", System.currentTimeMillis() - 10 * day - day / 2).commit()
        assertFalse(manager.checkLastUpdated(10))
        prefs.edit().putLong("lastSyncedTopics", System.currentTimeMillis() - 11 * day - 1000).commit()
        assertTrue(manager.checkLastUpdated(10))
    }

    @Test
    fun syncSendsEveryTopicOnlyWhenForcedOrUnsynced() {
        val manager = FirebaseTopicsSubscriptionManager(app)
        // fisica is unsubscribed first, so a non-forced sync with isPrefSynced true must send
        // nothing and leave it out.
        Firebase.messaging.unsubscribeFromTopic("fisica")
        prefs.edit().putBoolean("isPrefSynced", true).putBoolean("fisica", true).commit()
        manager.syncSubscriptionsToTopics(false)
        Host.idleFor(300)
        assertFalse("fisica" in Firebase.messaging.subscribedTopics)

        // A forced sync subscribes the switched-on topics, which here is exactly fisica, and
        // stores a timestamp.
        manager.syncSubscriptionsToTopics(true)
        Host.idleUntil { prefs.getLong("lastSyncedTopics", 0) > 0 }
        assertEquals(setOf("fisica"), Firebase.messaging.subscribedTopics)
        assertTrue(prefs.getBoolean("isPrefSynced", false))
    }

    @Test
    fun aRefusedSubscribeOrUnsubscribeMarksTopicsUnsynced() {
        val manager = FirebaseTopicsSubscriptionManager(app)
        prefs.edit().putBoolean("isPrefSynced", true).commit()
        // A name with spaces and an empty name are both refused. The flag is reset in between so
        // the second wait proves that the unsubscribe failure also clears it.
        manager.subscribeToTopic("tema no válido")
        Host.idleUntil { !prefs.getBoolean("isPrefSynced", true) }
        prefs.edit().putBoolean("isPrefSynced", true).commit()
        manager.unsubscribeFromTopic("")
        Host.idleUntil { !prefs.getBoolean("isPrefSynced", true) }
    }

    /**
     * tags arrive as one string holding a bracketed list, and the notification title shows them
     * joined as "fisica · astro".
     */
    private val data = mapOf("doc_id" to "d9", "titulo" to "Título push", "resumen" to "Resumen push",
        "primer_parrafo" to "Párrafo push", "link" to "https://news.example/9", "tags" to "['fisica', 'astro']",
        "img_link" to "https://img.example/9.jpg", "proveedor" to "abc")

    private fun receive(message: Map<String, String>): List<Notification> {
        val service = Robolectric.buildService(MyFirebaseCloudMessagingClass::class.java).create().get()
        service.onMessageReceived(RemoteMessage(message))
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    }

    @Test
    fun pushMessagePostsAGroupedNotificationThatOpensTheArticle() {
        val notifications = receive(data)
        assertEquals(2, notifications.size)
        // partition splits off the group summary by its flag, and single() requires exactly one
        // notification on each side.
        val (summary, article) = notifications.partition { it.flags and Notification.FLAG_GROUP_SUMMARY != 0 }.let { it.first.single() to it.second.single() }
        // The summary is posted with id 0.
        assertEquals(summary, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0))
        assertEquals("com.ralrarix.ARTICLES", article.group)
        assertEquals(summary.group, article.group)
        assertEquals("canal_articulos", article.channelId)
        assertEquals("fisica · astro", article.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Título push", article.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Resumen push", article.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())

        // The content intent is taken from the PendingIntent's saved intents and used to start the
        // activity, which opens the reading screen directly.
        val activity = startMain(shadowOf(article.contentIntent).savedIntents.last(), rows = false)
        assertEquals(R.id.readFragment, nav(activity).currentDestination!!.id)
        assertEquals("Título push", activity.findViewById<TextView>(R.id.readTituloTextView)!!.text.toString())
        assertEquals("Párrafo push", activity.findViewById<TextView>(R.id.readPrimerParrafoTextView)!!.text.toString())
    }

    @Test
    fun aLoadedImageBecomesTheBigPicture() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 picks any free port, and the server serves the PNG bytes.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/foto.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val article = receive(data + ("img_link" to "http://127.0.0.1:${server.address.port}/foto.png"))
                .single { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }
            // Only an image that actually loads turns the notification into a BigPictureStyle.
            assertEquals(Notification.BigPictureStyle::class.java.name, article.extras.getString(Notification.EXTRA_TEMPLATE))
        } finally {
            // The server is stopped in finally so a failed assertion does not leave the port open.
            server.stop(0)
        }
    }

    @Test
    fun aMessageWithAMissingOrBlankKeyPostsNothing() {
        // A missing link or a blank tags value posts nothing, not even the group summary.
        assertEquals(0, receive(data - "link").size)
        assertEquals(0, receive(data + ("tags" to " ")).size)
    }
}
