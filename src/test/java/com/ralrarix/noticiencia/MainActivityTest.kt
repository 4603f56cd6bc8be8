/*
 * Tests MainActivity's startup (action bar, progress bar, notification channel, default topic
 * preference, topic sync, ads and billing) and its purchase handling. billingReady reads the
 * private billingClient field by reflection until the client reports ready, and storedPremium
 * reads the premium_user flag from the activity's own preferences. Purchases are placed in
 * BillingClient.heldPurchases before the call that queries them, and runBlocking drives the
 * suspend function handlePurchase.
 */
package com.ralrarix.noticiencia

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.widget.ContentLoadingProgressBar
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.MobileAds
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.ralrarix.noticiencia.ui.SettingsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private fun billingReady(activity: MainActivity) = Host.idleUntil {
        // The field is looked up on every pass because the client may still be null right after
        // creation.
        val field = MainActivity::class.java.getDeclaredField("billingClient").apply { isAccessible = true }
        (field.get(activity) as BillingClient?)?.isReady == true
    }

    private fun storedPremium(activity: MainActivity) =
        activity.getPreferences(Context.MODE_PRIVATE).getBoolean("premium_user", false)

    @Test
    fun startOpensTheListAndSetsUpTheApp() {
        // With no articles, the progress bar stays visible.
        writeArticles(0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals(View.VISIBLE, activity.findViewById<ContentLoadingProgressBar>(R.id.mainActivityProgressBar)!!.visibility)
        assertEquals(R.id.articlesFragment, nav(activity).currentDestination!!.id)
        val channels = app.getSystemService(NotificationManager::class.java)
        assertTrue(channels.getNotificationChannel(activity.getString(R.string.canal_articulos_id)) != null)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        assertTrue(prefs.getBoolean("notas_mas_leidas", false))
        // Both the sync flag and ads initialization finish asynchronously, so the test waits for
        // them.
        Host.idleUntil { prefs.getBoolean("isPrefSynced", false) && MobileAds.initialized }
        // By default only the most-read topic is subscribed.
        Host.idleUntil { Firebase.messaging.subscribedTopics == setOf("notas_mas_leidas") }
        billingReady(activity)
    }

    @Test
    fun startReadsTheStoredPremiumFlagAndForcesAnOldSync() {
        // Activity.getPreferences uses the activity's local class name as the file name. Writing
        // to "MainActivity" therefore seeds the same file that storedPremium reads.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("premium_user", true).commit()
        BillingClient.heldPurchases.add(Purchase("premium_upgrade", "token", Purchase.PurchaseState.PURCHASED, true))
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Eleven days is past the ten-day threshold, so startup forces a full topic sync. That
        // sync subscribes to quimica and stores a newer timestamp.
        val elevenDaysAgo = System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000
        prefs.edit().putBoolean("isPrefSynced", true).putLong("lastSyncedTopics", elevenDaysAgo)
            .putBoolean("quimica", true).commit()
        val activity = startMain()
        assertTrue(Globals.premiumUser)
        // A premium user never triggers ads initialization.
        assertFalse(MobileAds.initialized)
        Host.idleUntil { "quimica" in Firebase.messaging.subscribedTopics }
        Host.idleUntil { prefs.getLong("lastSyncedTopics", 0) > elevenDaysAgo }
        assertTrue(storedPremium(activity))
    }

    @Test
    fun menuOpensSettingsAndRatesInTheStoreOrItsWebPage() {
        val activity = startMain()
        billingReady(activity)
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        // Rating first opens the market: URI. By default Robolectric starts intents even when
        // nothing handles them.
        assertEquals("market://details?id=com.ralrarix.noticiencia", shadowOf(app).nextStartedActivity.dataString)

        val web = Uri.parse("http://play.google.com/store/apps/details?id=com.ralrarix.noticiencia")
        installAppFor(Intent.ACTION_VIEW, "http")
        // Once an http handler is installed and activities are checked, the market: URI has no
        // handler, so rating falls back to the web page.
        shadowOf(app).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.action_rate)
        assertEquals(web, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun removeAdsReachesTheBillingFlowAndEndsUnpaid() {
        val activity = startMain()
        billingReady(activity)
        shadowOf(activity).clickMenuItem(R.id.remove_ads)
        // The billing flow ends without a purchase, which shows the error toast and leaves the
        // user free.
        assertEquals("Algo salió mal, intente nuevamente.", ShadowToast.getTextOfLatestToast())
        assertFalse(Globals.premiumUser)
    }

    @Test
    fun handlePurchaseActsOnEachPurchaseState() {
        val activity = startMain()
        billingReady(activity)
        val pending = Purchase("premium_upgrade", "p", Purchase.PurchaseState.PENDING, false)
        // A pending purchase only shows the processing toast.
        runBlocking { activity.handlePurchase(pending) }
        assertEquals("Tu compra se está procesando, puede demorar algunos minutos...", ShadowToast.getTextOfLatestToast())

        // An unspecified state and a purchase that is already acknowledged both leave the runtime
        // flag and the stored flag off.
        for (untouched in listOf(
            Purchase("premium_upgrade", "u", Purchase.PurchaseState.UNSPECIFIED_STATE, false),
            Purchase("premium_upgrade", "a", Purchase.PurchaseState.PURCHASED, true))) {
            BillingClient.heldPurchases.add(untouched)
            runBlocking { activity.handlePurchase(untouched) }
            assertFalse(Globals.premiumUser || storedPremium(activity))
        }

        val bought = Purchase("premium_upgrade", "b", Purchase.PurchaseState.PURCHASED, false)
        BillingClient.heldPurchases.add(bought)
        // Only a PURCHASED, unacknowledged purchase is acknowledged and grants premium in both
        // places.
        runBlocking { activity.handlePurchase(bought) }
        assertTrue(bought.isAcknowledged)
        assertTrue(Globals.premiumUser && storedPremium(activity))
    }

    @Test
    fun verificationOnResumeFollowsTheStoresPurchases() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        billingReady(activity)
        val purchase = Purchase("premium_upgrade", "t", Purchase.PurchaseState.PURCHASED, true)
        BillingClient.heldPurchases.add(purchase)
        // Pausing and resuming reruns verification. An acknowledged purchase grants premium.
        controller.pause().resume()
        assertTrue(Globals.premiumUser && storedPremium(activity))

        // Replacing the held purchase with an unacknowledged one makes the next resume revoke
        // premium.
        BillingClient.heldPurchases[0] = Purchase("premium_upgrade", "t", Purchase.PurchaseState.PURCHASED, false)
        controller.pause().resume()
        assertFalse(Globals.premiumUser || storedPremium(activity))

        // With no purchases held, resume clears premium even though both flags were set
        // beforehand.
        BillingClient.heldPurchases.clear()
        Globals.premiumUser = true
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("premium_user", true).commit()
        controller.pause().resume()
        assertFalse(Globals.premiumUser || storedPremium(activity))
    }
}
