/*
 * Hosts the app's main, navigation-based screen and keeps a premium flag in line with Google Play
 * Billing. On create it shows a progress bar, registers the article notification channel and fills
 * in preference defaults. It then restores the premium flag from the activity's private
 * preferences into Globals.premiumUser and starts background jobs for billing setup, ad
 * initialization and topic subscription sync. New purchases arrive in the billing listener and go
 * through handlePurchase, while purchaseVerification checks the flag again on every resume and
 * after each successful billing connection, writing both the preferences and Globals. The options
 * menu leads to settings, the store page and the purchase flow.
 */
package com.ralrarix.noticiencia

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.core.widget.ContentLoadingProgressBar
import androidx.navigation.ActivityNavigator
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.google.android.gms.ads.MobileAds
import com.ralrarix.noticiencia.ui.SettingsActivity
import com.ralrarix.noticiencia.util.FirebaseTopicsSubscriptionManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class MainActivity: AppCompatActivity() {

    /**
     * Holds the "premium_user" preference read in onCreate; after that, the rest of the class
     * reads and writes Globals.premiumUser instead.
     */
    private var premiumUser: Boolean = false

    /**
     * Assigned only inside setupBillingClient, which runs on a background coroutine, so
     * purchaseVerification checks isInitialized before touching it.
     */
    private lateinit var billingClient: BillingClient
    // List of all available products listed on google play console
    private val skuList = listOf("premium_upgrade")

    /**
     * Created in onCreate, and its scope is cancelled in onDestroy, so its background work is
     * bound to this activity's lifetime.
     */
    private lateinit var firebaseMessageSyncer: FirebaseTopicsSubscriptionManager

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        Timber.i("timeChecking: onCreate MainAct first")
        setContentView(R.layout.main_activity)

        /** Show progress bar */
        val progressBar = findViewById<ContentLoadingProgressBar>(R.id.mainActivityProgressBar).apply {
            visibility = View.VISIBLE
        }

        // Channels must exist before notifications posted to them can appear on API 26 and later;
        // registering the same id again does not create a duplicate, so running this on every
        // launch is harmless.
        createNotificationChannels()

        // Check if internet is available
        CoroutineScope(Dispatchers.IO).launch { checkActiveInternetConnection() }

        // Sets default values for all preferences variable based on preferences layout
        PreferenceManager.setDefaultValues(this, R.xml.preferences, true)
        // With readAgain set to true the XML defaults are read every time, but a value the user
        // has already saved is never overwritten; both files are loaded so that the topic screen's
        // keys also have values.
        PreferenceManager.setDefaultValues(this, R.xml.topic_preferences, true)

        // Reads the cached flag, which is false on first run, so the ads decision below can be
        // made before billing connects; getPreferences uses one file per activity, the same one
        // written by handlePurchase and purchaseVerification.
        premiumUser = getPreferences(Context.MODE_PRIVATE)?.getBoolean("premium_user", false)!!
        Globals.premiumUser = premiumUser

        // Setup billing, verify purchases, initialize ads if purchase status is free
        CoroutineScope(Dispatchers.IO).launch { setupBillingClient() }
        // Decided from the cached flag only, because the billing coroutine started just above runs
        // concurrently with this line.
        if (!Globals.premiumUser) {
            CoroutineScope(Dispatchers.IO).launch {
                MobileAds.initialize(applicationContext)
            }
        }

        firebaseMessageSyncer = FirebaseTopicsSubscriptionManager(this)
        // checkLastUpdated(10) runs on the main thread, and its result is passed as the argument
        // of the background sync.
        val isOfflineSubscriptions = firebaseMessageSyncer.checkLastUpdated(10)
        CoroutineScope(Dispatchers.IO).launch{
            firebaseMessageSyncer.syncSubscriptionsToTopics(isOfflineSubscriptions)
        }
    }

    override fun onResume() {
        super.onResume()
        // Checks purchases again whenever the activity returns to the foreground, for example
        // after the Play purchase dialog or the store page closes.
        purchaseVerification()
    }

    override fun onDestroy() {
        // Cancels the subscription manager's scope before teardown so its coroutines do not keep
        // running after the activity is gone.
        firebaseMessageSyncer.scope.cancel()
        super.onDestroy()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is handed to the NavController of the nav_host_fragment container.
        return findNavController(R.id.nav_host_fragment).navigateUp()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each handler returns true to mark the item as consumed; unknown ids fall through to the
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_settings -> openSettings()
        R.id.action_rate -> rateUs()
        R.id.remove_ads -> onRemoveAdsClicked()
        else -> super.onOptionsItemSelected(item)
    }

    fun openSettings() : Boolean {
        // Wraps an explicit Intent for SettingsActivity in an ActivityNavigator destination; a
        // second navigator instance can launch it because the destination carries its own intent.
        val destination = ActivityNavigator(this).createDestination()
            .setIntent(Intent(this@MainActivity , SettingsActivity::class.java))
        ActivityNavigator(this).navigate(destination, null, null, null)
        return true
    }

    private fun createNotificationChannels() {

        // NotificationChannel exists only from API 26; on older versions nothing is registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.canal_articulos_titulo)
            val descriptionText = getString(R.string.canal_articulos_descripcion)
            val channelId = getString(R.string.canal_articulos_id)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // The id comes from a string resource, so a notification reaches this channel only
            // when it uses the same resource value; IMPORTANCE_DEFAULT makes a sound but does not
            // pop up over other apps.
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = descriptionText
            // Badges are turned off so that article notifications do not put a dot on the launcher
            // icon.
            channel.setShowBadge(false)
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * When the billing client is connected, this asks Play for details of the skuList products and
     * opens the purchase UI for the first match; when it is not, it shows a toast and rebuilds the
     * client in the background.
     */
    fun onRemoveAdsClicked(): Boolean {

        if (billingClient.isReady) {

            Timber.w("ready!")
            // SkuDetailsParams: List of all our products listed on google play that match the SKU list
            val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()

            // Here we are asynchronously communicating with the google play billing servers to receive all products with the provided params
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetails ->

                Timber.w("querySkuDetailsAsync result: ${billingResult.debugMessage}, code: ${billingResult.responseCode}")
                // When skuDetails is null, nothing is shown to the user; only the response code is
                // logged.
                if (skuDetails != null) {

                    Timber.w("skudetails not null, size: ${skuDetails.size}")
                    if (skuDetails.isNotEmpty()) { // Whether list of products is not empty (ie. our list of products has matches)
                        Timber.w("skudetails not empty, launching billingflow")
                        // With the single-item skuList, the first entry of a non-empty list is
                        // premium_upgrade.
                        launchBillingFlow(skuDetails)
                    } else {
                        Timber.w("querySkuDetails list empty: ${skuDetails.isEmpty()}")
                        makeToast("Servicio no disponible actualmente.")
                    }
                }
            }

        } else {

            Timber.w("not ready, retrying")
            makeToast("Servicio no disponible actualmente.")
            // Rebuilds and reconnects the client asynchronously, so a later tap can find it ready.
            CoroutineScope(Dispatchers.IO).launch { setupBillingClient() }
            if (billingClient.isReady) onRemoveAdsClicked()
        }

        return true
    }

    /**
     * Logs the current INAPP purchases, then opens the app's Play Store listing, found by package
     * name.
     */
    fun rateUs(): Boolean {

        val result = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
        Timber.w(result.purchasesList.toString())

        // Code below takes the user to the play store app
        val uri: Uri = Uri.parse("market://details?id=" + this.getPackageName())
        val goToMarket = Intent("android.intent.action.VIEW", uri)
        // NO_HISTORY keeps the store page out of the back stack once the user leaves it;
        // NEW_DOCUMENT together with MULTIPLE_TASK opens the page as its own task rather than
        // inside this app's task.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        )

        // Takes user to our app on the play store, catches exception and opens our app in a browser if device has no play store
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // Fallback for when no app handles the market scheme: the same listing is opened over
            // http, typically in a browser.
            startActivity(
                Intent(
                    "android.intent.action.VIEW",
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())
                )
            )
        }
        return true
    }

    /**
     * Only the first SkuDetails is used, so callers must pass a non-empty list, as
     * onRemoveAdsClicked does; the outcome of the flow reaches the listener set in
     * setupBillingClient and is not returned here.
     */
    private fun launchBillingFlow(skuDetailsList: List<SkuDetails>) {

        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetailsList[0])
            .build()
        billingClient.launchBillingFlow(this, params)
    }

    // This function is only called when user has made a purchase (see PurchaseUpdatedListener)
    // Purchase is stored in parameter purchase
    suspend fun handlePurchase(purchase: Purchase) {

        // If purchase state is unspecified
        if (purchase.purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) return

        // If purchase pending
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // here you can confirm to the user that they've started the pending
            // purchase, and to complete it, they should follow instructions that
            // are given to them. You can also choose to remind the user in the
            // future to complete the purchase if you detect that it is still
            // pending.

            runOnUiThread {
                makeToast("Tu compra se está procesando, puede demorar algunos minutos...")
            }

            return
        }
        // Only purchases in the PURCHASED state that have not yet been acknowledged reach the
        // acknowledgement call below.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (purchase.isAcknowledged) return

            // Acknowledge purchase and grant entitlement to the user.
            val responseCode: Int
            val debugMessage: String

            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
            // The billing-ktx suspend extension acknowledgePurchase is awaited on the IO
            // dispatcher, and its BillingResult becomes ack.
            val ack = withContext(Dispatchers.IO) {
                val acknowledgePurchaseResult =
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                acknowledgePurchaseResult
            }

            responseCode = ack.responseCode
            debugMessage = ack.debugMessage

            // Only an OK acknowledgement grants premium: first in Globals, then in the stored flag
            // that onCreate reads on the next launch; any other code leaves both unchanged.
            if (responseCode == BillingClient.BillingResponseCode.OK) {

                Globals.premiumUser = true
                // Set boolean in shared prefs
                getPreferences(Context.MODE_PRIVATE)?.edit {
                    // The core-ktx edit without commit = true applies the change asynchronously,
                    // unlike the committed writes in purchaseVerification.
                    this.putBoolean("premium_user", true)
                }

                Timber.w("handlePurchase code: $responseCode" + "message: $debugMessage")
                return
            }
        }
    }

    // Creates the billing client and connects it to the billing service.
    suspend fun setupBillingClient() {

        // Initialise billing client with a purchase listener
        billingClient = BillingClient.newBuilder(this)
            .setListener { billingResult: BillingResult?, list: List<Purchase?>? -> // PURCHASE LISTENER
                when (billingResult!!.responseCode) { // Evaluating product purchase returned by listener
                    // Each purchase is handled in its own GlobalScope coroutine so the listener
                    // returns at once; these jobs are not tied to the activity's lifecycle.
                    BillingResponseCode.OK -> { // Purchases are returned in the `list` as a list of purchases objects
                        list?.forEach { purchase ->
                        GlobalScope.launch(Dispatchers.IO) {
                            handlePurchase(purchase!!)
                        }
                    }

                    }

                    BillingResponseCode.USER_CANCELED -> {
                        makeToast("Operación cancelada por usuario.")
                    }

                    // Play returns this code when the one-time product was bought before; the
                    // stored flag is corrected by purchaseVerification, not here.
                    BillingResponseCode.ITEM_ALREADY_OWNED -> {
                        makeToast("Usted ya es usuario premium! :)")
                    }

                    else -> makeToast("Algo salió mal, intente nuevamente.")

                }// when


            }// purchase listener
            .enablePendingPurchases()
            .build()

        // Connect the billing client to the billing service
        withContext(Dispatchers.IO) {
            // startConnection returns at once; the outcome arrives later through the listener
            // below.
            billingClient.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingResponseCode.OK) { // When billing handler is setup we verify if the user purchased anything here
                        Timber.w("BILLING | startConnection | RESULT OK")
                        // Purchases can be queried only on a connected client, so this is the
                        // first point at which the cached flag is compared with Play.
                        purchaseVerification()

                    } else {
                        Timber.w("Billing setup failed. RESULT: ${billingResult.debugMessage}, Code: ${billingResult.responseCode}")
                    }
                }

                override fun onBillingServiceDisconnected() { // If billing service is disconnected, we start the connection again
                    Timber.w("BILLING | onBillingServiceDisconnected | DISCONNECTED")
                    // Reconnects with the same listener, so every successful reconnect also runs
                    // purchaseVerification again.
                    billingClient.startConnection(this)
                }

            })
        }
    }

    /**
     * Brings the premium flag in line with the INAPP purchases the Play client knows about. The
     * list starts empty, so a client that is not ready is handled the same way as one with no
     * purchases. An acknowledged premium_upgrade sets the flag to true, any unacknowledged
     * purchase sets it to false, and an acknowledged purchase of another product changes nothing.
     * With no purchases at all, a true flag is reset to false. Writes use commit = true, so they
     * reach disk before the call returns.
     */
    fun purchaseVerification() {

        var purchases: List<Purchase> = mutableListOf()

        if (::billingClient.isInitialized && billingClient.isReady) {
            Timber.w("purchaseVerification Verifying purchases")
            val purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            purchases = purchasesResult.purchasesList
            Timber.w("purchaseVerification: found ${purchases.size} purchases")
        } else {
            Timber.w("purchaseVerification billingclient not ready")
        }

        // If user has purchases
        if (purchases.isNotEmpty()) {
            Timber.w("purchaseVerification Purchases not empty, verifying")
            purchases.forEach { purchase ->
                Timber.w("purchase made: $purchase")
                // Purchases are handled in list order and each match overwrites the flag; for
                // example, [premium_upgrade acknowledged, another item unacknowledged] ends with
                // the flag set to false.
                if (purchase.sku == "premium_upgrade" && purchase.isAcknowledged) {
                    val prefs: SharedPreferences? = getPreferences(Context.MODE_PRIVATE)
                    prefs?.edit(commit = true) {
                        this.putBoolean("premium_user", true)
                    }
                    Globals.premiumUser = true
                } else if (!purchase.isAcknowledged) {
                    val prefs: SharedPreferences? =
                        getPreferences(Context.MODE_PRIVATE)
                    prefs?.edit(commit = true) {
                        this.putBoolean("premium_user", false)
                    }

                    Globals.premiumUser = false
                }
            }
        } else { // If user has not purchased anything
            if (Globals.premiumUser) {
                val prefs: SharedPreferences? =
                    getPreferences(Context.MODE_PRIVATE)
                prefs?.edit(commit = true) {
                    this.putBoolean("premium_user", false)
                }
                Globals.premiumUser = false
            }
        }
    }

    fun makeToast (txt: String) {
        // Must be called on a thread with a Looper, which is why handlePurchase wraps its call in
        // runOnUiThread.
        Toast.makeText(this, txt, Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns true only when a request to a public web host answers with HTTP 200 within the
     * timeouts; any IOException, including DNS failures and timeouts, gives false.
     */
    suspend fun checkActiveInternetConnection(): Boolean {

        return CoroutineScope(Dispatchers.IO).async {

            val connection = URL("https://www.google.com").openConnection() as HttpURLConnection
            connection.setRequestProperty("User-Agent", "Test")
            // "Connection: close" keeps the connection from being reused or pooled after
            // disconnect.
            connection.setRequestProperty("Connection", "close")
            // 1500 ms each for connecting and reading, so the check gives up after about 3 seconds
            // at worst.
            connection.connectTimeout = 1500
            connection.readTimeout = 1500
            Timber.w("checkActiveInternetConnection main func: run on ${Thread.currentThread()}")
            try {
                connection.connect()
                Timber.w("checkActiveInternetConnection: yes connection")
                // responseCode is read inside the try block, so an IOException raised while
                // reading the response also ends in the catch block and gives false.
                return@async connection.responseCode == 200
            } catch (e: IOException) {
                Timber.w("checkActiveInternetConnection: no connection")
                Timber.w("checkActiveInternetConnection Error: $e")
                return@async false
            } finally {
                // Runs on every path, so the connection is released whether the check succeeds or
                // fails.
                connection.disconnect()
            }
        }.await()
    }
}
