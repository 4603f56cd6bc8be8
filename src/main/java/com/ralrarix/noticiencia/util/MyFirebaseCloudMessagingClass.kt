/*
 * Turns Firebase Cloud Messaging data messages into article notifications. onMessageReceived reads
 * eight string keys from the data map, splits the tags value into a list, joins that list into a
 * header with setTagsTitle and wraps all the fields in an Articulo. sendNotification then builds a
 * deep link to the reading screen carrying that Articulo and tries to download the article image
 * to use as a big picture. It posts a group summary and the article notification under one shared
 * group key. getBitmapFromDrawable is not called on this path.
 */
package com.ralrarix.noticiencia.util

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import androidx.navigation.NavDeepLinkBuilder
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ralrarix.noticiencia.R
import com.ralrarix.noticiencia.data.Articulo
import timber.log.Timber
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class MyFirebaseCloudMessagingClass : FirebaseMessagingService() {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val data = remoteMessage.data
        var docId: String? = null
        var titulo: String? = null
        var resumen: String? = null
        var primerParrafo: String? = null
        var link: String? = null
        var tags: String? = null
        var imgLink: String? = null
        var proveedor: String? = null

        if (data.isNotEmpty()){
            docId = remoteMessage.data["doc_id"]
            titulo = remoteMessage.data["titulo"]
            resumen = remoteMessage.data["resumen"]
            primerParrafo = remoteMessage.data["primer_parrafo"]
            link = remoteMessage.data["link"]
            tags = remoteMessage.data["tags"]
            imgLink = remoteMessage.data["img_link"]
            proveedor = remoteMessage.data["proveedor"]
        }

        // An empty data map, or one missing or blank key, drops the message without a
        // notification.
        if (!docId.isNullOrBlank() && !titulo.isNullOrBlank() && !resumen.isNullOrBlank() && !primerParrafo.isNullOrBlank() &&
            !link.isNullOrBlank() && !tags.isNullOrBlank() && !imgLink.isNullOrBlank() && !proveedor.isNullOrBlank()){

            // Splits on commas, then strips brackets, quotes and spaces from each piece, so
            // "['fisica', 'espacio']" becomes "fisica" and "espacio"; split always yields at least
            // one element, even for a value with no commas.
            val tagsList = tags.split(",").map{
                it.trim('[', ']', '\'', ' ', '"')
            }.toMutableList()
            // The joined tags become the notification's title, and the article title becomes its
            // content text.
            val tagsTitle = setTagsTitle(tagsList)

            val articulo = Articulo(
                documentId = docId,
                titulo = titulo,
                resumen = resumen,
                primer_parrafo = primerParrafo,
                link = link,
                tags = tagsList,
                img = imgLink,
                proveedor = proveedor
            )
            sendNotification(tagsTitle, titulo, resumen, articulo, "com.ralrarix.noticiencia.TARGET_NOTIFICATION")


        }

    }

    /**
     * Joins tags with " · " between neighbours, so ["fisica", "espacio"] gives "fisica · espacio"
     * and a single tag gives just that tag; a null list throws NullPointerException at the !!.
     */
    private fun setTagsTitle(tags: MutableList<String>?): String {
        Timber.w("setTags tags: $tags")
        val tagsTitle = StringBuilder()
        val length = tags!!.toList().size
        for ((index, item) in tags.toList().withIndex()) {
            Timber.w("setTags item: $item")
            tagsTitle.append(item)
            // Skips the separator after the last item so the header has no trailing dot.
            if (index != length - 1) {
                tagsTitle.append(" · ")
            }
        }
        return tagsTitle.toString()
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(tagsTitle: String, messageTitle: String, messageBody: String, articulo: Articulo, clickAction: String) {

        // Create an Intent for the activity you want to start
        val context = applicationContext
        val intent = Intent(clickAction)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("articulo", articulo)
        // Becomes the article notification's id in notify below; a different value posts a new
        // notification instead of replacing the one holding the same id.
        val requestID = SystemClock.currentThreadTimeMillis().toInt()

        // Create the PendingIntent
        val pendingIntent = NavDeepLinkBuilder(context)
            .setGraph(R.navigation.nav_graph)
            .setDestination(R.id.readFragment)
            .setArguments(
                bundleOf(
                    "articulo" to articulo
                )
            )
            .createPendingIntent()

        // The big-text style set here is what shows if the image download below fails.
        val notificationArticulo = NotificationCompat
            .Builder(this, getString(R.string.canal_articulos_id))
            .setSmallIcon(R.drawable.ic_stat_logo_notificaciones)
            .setContentTitle(tagsTitle)
            .setContentText(messageTitle)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setGroup("com.ralrarix.ARTICLES")
            .setGroupSummary(false)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // Runs the HTTP download on the calling thread, so the notification is posted only after
        // the download finishes or throws.
        try {
            val connection = URL(articulo.img).openConnection() as HttpURLConnection

            // Connect the http url connection
            connection.doInput = true
            connection.connect()

            // Get the input stream from http url connection
            val inputStream = connection.inputStream

            // Decode the bitmap from the input stream, then close it and the connection
            val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            connection.disconnect()
            // Replaces the big-text style, so a notification with a downloaded image shows the
            // picture instead of the expanded summary text.
            notificationArticulo.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Shares the article group key and is flagged as the summary, so the system can bundle
        // successive article notifications under it.
        val summaryNotification = NotificationCompat
            .Builder(this, getString(R.string.canal_articulos_id))
            .setSmallIcon(R.drawable.ic_stat_logo_notificaciones)
            .setAutoCancel(true)
            .setGroup("com.ralrarix.ARTICLES")
            .setGroupSummary(true)

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).apply{
            // The summary always uses id 0, so each message updates the same summary instead of
            // adding another one.
            notify(0, summaryNotification.build())
            notify(requestID, notificationArticulo.build())
        }

    }

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap; createBitmap rejects a
     * width or height of zero or less, so a drawable that reports no intrinsic size cannot be
     * converted.
     */
    fun getBitmapFromDrawable(drawable: Drawable): Bitmap {
        val bmp = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bmp)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bmp
    }
}
