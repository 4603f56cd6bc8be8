/*
 * Shared test base. AppTest resets the app's global state before every test, writes the article
 * collection as JSON into a per-test folder and points the system property firestore.data at it.
 * Host.prepare registers Picasso's provider and, unless a test asks for the Custom Tabs service,
 * makes that action unbindable. idleUntil and idleFor drive the paused main looper in 50 ms steps
 * while background threads run in real time. Tests call writeArticles before startMain, and then
 * use list, nav and installAppFor to inspect the started activity.
 */
package com.ralrarix.noticiencia

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.MobileAds
import com.squareup.picasso.PicassoProvider
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part that Robolectric leaves undone, and waiting for the app's threads. */
object Host {
    /**
     * Called from freshApp before each test. chrome = true leaves the Custom Tabs action bindable
     * so ChromeTest can supply its own service.
     */
    fun prepare(chrome: Boolean = false) {
        // Robolectric creates manifest providers only on first ContentResolver use.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.ralrarix.noticiencia.com.squareup.picasso")
        // Without Chrome: Robolectric would bind any intent, with a null ComponentName.
        if (!chrome) shadowOf(RuntimeEnvironment.getApplication())
            .declareActionUnbindable("android.support.customtabs.action.CustomTabsService")
    }

    /** Runs the main looper, 50 ms of its clock at a time, while the IO coroutines deliver (10 s at most). */
    fun idleUntil(done: () -> Boolean) {
        // The deadline is measured in wall-clock time, because the looper clock advances by 50 ms
        // on every pass regardless of real time.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs every main-looper task that falls due within the next 50 ms of Robolectric's
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The real sleep gives background threads time to post their results to the main
            // looper before the next step.
            Thread.sleep(10)
        }
    }

    fun idleFor(ms: Long) {
        // SystemClock follows Robolectric's looper clock, so idleFor(1300) takes about 26 steps of
        // 50 ms.
        val until = SystemClock.uptimeMillis() + ms
        idleUntil { SystemClock.uptimeMillis() >= until }
    }
}

/** Each test starts as a free user, with a data folder of its own for the Firestore replacement. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val folder = TemporaryFolder()
    val app get() = RuntimeEnvironment.getApplication()
    open val chrome = false

    @Before
    fun freshApp() {
        Globals.premiumUser = false
        Globals.maxListSize = 65
        BillingClient.heldPurchases.clear()
        MobileAds.initialized = false
        Host.prepare(chrome)
        writeArticles(8)
    }

    /** Article i is "Artículo i", newest first, from providers elpais, abc and nature in turn. */
    fun writeArticles(count: Int, edit: (Int, JSONObject) -> Unit = { _, _ -> }) {
        // Documents are keyed doc0, doc1 and so on. fecha drops by 60 per index, so article 0 is
        // newest; for example, article 2 has 1_700_000_000 − 120.
        val docs = JSONObject()
        for (i in 0 until count) {
            // edit runs after the defaults are set, so it can override or remove any key.
            docs.put("doc$i", JSONObject().put("titulo", "Artículo $i").put("resumen", "Resumen $i")
                .put("primer_parrafo", "Párrafo $i").put("link", "https://news.example/$i")
                .put("tags", JSONArray(listOf("fisica", "astro"))).put("img", "")
                .put("proveedor", listOf("elpais", "abc", "nature")[i % 3]).put("fecha", 1_700_000_000L - i * 60)
                .also { edit(i, it) })
        }
        File(folder.root, "articulos.json").writeText(docs.toString())
        // The property is set on every call, so the latest file and folder are what the app reads.
        System.setProperty("firestore.data", folder.root.path)
    }

    /** Starts the app as the launcher does; with rows expected, waits for them, then for the offline check. */
    fun startMain(intent: Intent? = null, rows: Boolean = true): MainActivity {
        // setup() runs create, start and resume before returning.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Waits for the first list children, then waits 1300 ms so the 1.2 s offline-check
        // callback has already run.
        if (rows) Host.idleUntil { list(activity).childCount > 0 }
        Host.idleFor(1300)
        return activity
    }

    fun list(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.mainRecyclerView)!!

    fun nav(activity: MainActivity): NavController = Navigation.findNavController(activity, R.id.nav_host_fragment)

    /** Installs an app whose activity answers this action (on URIs of this scheme). */
    fun installAppFor(action: String, scheme: String?) {
        val component = ComponentName("other.app", "Other")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // The DEFAULT category lets implicit startActivity calls resolve to the registered
        // component. With no scheme, the filter matches only intents without a data URI, such as
        // ACTION_SEND.
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            scheme?.let { addDataScheme(it) }
        })
    }
}
