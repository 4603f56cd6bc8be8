/*
 * Tests the reading screen: its fields, the toolbar that hides on scroll, the banner that depends
 * on premium status, and the "Leer más" link that opens in a Custom Tab. read navigates by action
 * id with the article under the "articulo" argument and waits 100 ms for the fragment. The Chrome
 * class is a CustomTabsService that records the links it is asked to preload, and ChromeTest binds
 * it as the Custom Tabs provider to check that the screen preloads the link and unbinds when left.
 */
package com.ralrarix.noticiencia

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.NestedScrollView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.ralrarix.noticiencia.data.Articulo
import com.ralrarix.noticiencia.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReadTest : AppTest() {
    private val articulo = Articulo(documentId = "d1", titulo = "Título", resumen = "Resumen",
        primer_parrafo = "Primer párrafo.\n".repeat(100), link = "https://news.example/d1",
        tags = mutableListOf("fisica", "astro", "quimica"), img = "", proveedor = "elpais")

    private fun read(activity: MainActivity): MainActivity {
        nav(activity).navigate(R.id.actionArticlesToReadFragment, bundleOf("articulo" to articulo))
        Host.idleFor(100)
        return activity
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun readingScreenShowsTheArticleAndItsToolbar() {
        val activity = read(startMain())
        assertEquals("Título", text(activity, R.id.readTituloTextView))
        assertEquals("Resumen", text(activity, R.id.readSubtituloTextView))
        assertEquals(articulo.primer_parrafo, text(activity, R.id.readPrimerParrafoTextView))
        // Tags are joined with three spaces on each side of a middle dot.
        assertEquals("fisica   ·   astro   ·   quimica", text(activity, R.id.tagsTextView))
        assertEquals("Leer artículo completo en El País", text(activity, R.id.readLeerMas))
        // The reading screen hides the action bar, and it shows again after returning to the list.
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.GONE, activity.findViewById<ContentLoadingProgressBar>(R.id.mainActivityProgressBar)!!.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<AdView>(R.id.bannerAdViewReadFragment)!!.visibility)

        val toolbar = activity.findViewById<Toolbar>(R.id.myToolbar)!!
        val scroll = activity.findViewById<NestedScrollView>(R.id.readFragmentScrollView)!!
        // After a 300 px scroll and 1 s for the animation, the toolbar sits at −200. Scrolling
        // back to the top returns it to 0.
        scroll.scrollTo(0, 300)
        Host.idleFor(1000)
        assertEquals(-200f, toolbar.translationY)
        scroll.scrollTo(0, 0)
        Host.idleFor(1000)
        assertEquals(0f, toolbar.translationY)

        toolbar.menu.performIdentifierAction(R.id.action_settings, 0)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The last toolbar child is the button that returns to the list. checkedPerformClick fails
        // if that view is not visible and enabled.
        shadowOf(toolbar.getChildAt(toolbar.childCount - 1)).checkedPerformClick()
        Host.idleFor(1300)
        assertEquals(R.id.articlesFragment, nav(activity).currentDestination!!.id)
        assertEquals(true, activity.supportActionBar!!.isShowing)
    }

    @Test
    fun premiumUsersGetNoBanner() {
        Globals.premiumUser = true
        BillingClient.heldPurchases.add(Purchase("premium_upgrade", "t", Purchase.PurchaseState.PURCHASED, true))
        val activity = read(startMain())
        assertEquals(View.GONE, activity.findViewById<AdView>(R.id.bannerAdViewReadFragment)!!.visibility)
    }

    @Test
    fun leerMasOpensTheLinkInACustomTab() {
        val activity = read(startMain())
        activity.findViewById<TextView>(R.id.readLeerMas)!!.performClick()
        // The Custom Tab is read back together with its options bundle, which must be present.
        val started = shadowOf(app).nextStartedActivityForResult
        val tab = started.intent
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals(Uri.parse(articulo.link), tab.data)
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        assertNotNull(tab.getParcelableExtra(CustomTabsIntent.EXTRA_CLOSE_BUTTON_ICON))
        assertNotNull(tab.getBundleExtra(CustomTabsIntent.EXTRA_EXIT_ANIMATION_BUNDLE))
        assertNotNull(started.options)
    }
}

/** Chrome's Custom Tabs service, as a device that has it answers; it notes the links asked for. */
class Chrome : CustomTabsService() {
    /**
     * Every URL passed to mayLaunchUrl, in call order.
     */
    val preloaded = mutableListOf<Uri>()
    override fun warmup(flags: Long) = true
    override fun newSession(sessionToken: CustomTabsSessionToken) = true
    override fun mayLaunchUrl(token: CustomTabsSessionToken, url: Uri?, extras: Bundle?, others: List<Bundle>?) =
        preloaded.add(url!!)
    override fun extraCommand(commandName: String, args: Bundle?): Bundle? = null
    override fun updateVisuals(token: CustomTabsSessionToken, bundle: Bundle?) = false
    override fun requestPostMessageChannel(token: CustomTabsSessionToken, origin: Uri) = false
    override fun postMessage(token: CustomTabsSessionToken, message: String, extras: Bundle?) = 0
    override fun validateRelationship(token: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
    override fun receiveFile(token: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
}

/** A device with Chrome's Custom Tabs service. */
class ChromeTest : AppTest() {
    /**
     * Leaves the Custom Tabs action bindable during prepare.
     */
    override val chrome = true

    @Test
    fun readingScreenAsksChromeToPreloadTheLink() {
        val service = Chrome()
        // Any bind request under this component receives the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.android.chrome", "CustomTabs"), service.onBind(Intent()))
        val activity = startMain()
        nav(activity).navigate(R.id.actionArticlesToReadFragment, bundleOf("articulo" to Articulo(link = "https://news.example/1")))
        Host.idleFor(100)
        // Opening the reading screen asked for exactly one preload, of the article's link.
        assertEquals(listOf(Uri.parse("https://news.example/1")), service.preloaded)
        activity.onBackPressed()
        Host.idleFor(1300)
        // Going back leaves no bound connection, so the screen unbinds the service when it is
        // left.
        assertEquals(emptyList<Any>(), shadowOf(app).boundServiceConnections)
    }
}
