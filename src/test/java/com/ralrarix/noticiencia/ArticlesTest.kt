/*
 * Robolectric tests of the article list, covering order, provider names, images, summary lengths,
 * ad rows for free and premium users, the paging limit and its footer, swipe refresh, offline
 * states and opening the reading screen. Each test writes its articles with writeArticles before
 * startMain, because the activity reads that folder when it starts. The row helper scrolls the
 * RecyclerView until a position has a view holder, and title and adPositions then read the bound
 * views and the view types.
 */
package com.ralrarix.noticiencia

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.ralrarix.noticiencia.data.Articulo
import com.ralrarix.noticiencia.ui.articles.ArticlesFragmentDirections
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

class ArticlesTest : AppTest() {
    /**
     * Scrolls toward the position and waits until a holder is bound there. The scroll target is
     * clamped to the last item, so a position that paging has not yet loaded keeps the loop
     * waiting instead of scrolling out of range. idleUntil fails after 10 s if the position never
     * appears.
     */
    private fun row(activity: MainActivity, position: Int): View {
        val list = list(activity)
        Host.idleUntil {
            list.scrollToPosition(minOf(position, list.adapter!!.itemCount - 1))
            list.findViewHolderForAdapterPosition(position) != null
        }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun title(row: View) = row.findViewById<TextView>(R.id.tituloTextView)!!.text.toString()

    /**
     * View type 1 marks ad rows. This returns every adapter index with that type, for example [5,
     * 22, 44] for fifty articles.
     */
    private fun adPositions(activity: MainActivity) = list(activity).adapter!!.let { adapter ->
        (0 until adapter.itemCount).filter { adapter.getItemViewType(it) == 1 }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun listShowsArticlesNewestFirstWithProvidersAndImages() {
        // Writes a real 4x4 PNG so that one article has an image file that can actually be loaded.
        val picture = File(folder.root, "foto.png")
        picture.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Articles 0, 1 and 2 get a blank string, a one-character string and the real file URL,
        // and articles 3 to 7 get no img key at all. Only the file URL leads to a visible image,
        // at row 2.
        val images = listOf(" ", "a", "file://${picture.path}")
        writeArticles(8) { i, doc ->
            if (i in images.indices) doc.put("img", images[i]) else doc.remove("img")
            // Article i gets " muy largo" repeated i*3 times, so later titles wrap onto more
            // lines. substringBefore(" muy") recovers the base title for comparison.
            doc.put("titulo", "Artículo $i" + " muy largo".repeat(i * 3))
        }
        val activity = startMain()
        assertEquals(View.GONE, activity.findViewById<ContentLoadingProgressBar>(R.id.mainActivityProgressBar)!!.visibility)
        val rows = (0..3).map { row(activity, it) }
        assertEquals(listOf("Artículo 0", "Artículo 1", "Artículo 2", "Artículo 3"), rows.map { title(it).substringBefore(" muy") })
        // Providers cycle elpais, abc, nature, and the rows show their display names rather than
        // the stored keys.
        assertEquals(listOf("El País", "ABC.es", "nature"),
            rows.take(3).map { it.findViewById<TextView>(R.id.proveedorTextView)!!.text.toString() })
        // Image visibility can settle after binding, so the test waits for the last row before
        // reading all four.
        Host.idleUntil { rows[3].findViewById<ImageView>(R.id.imageView)!!.visibility == View.GONE }
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE),
            rows.map { it.findViewById<ImageView>(R.id.imageView)!!.visibility })
        // Rebound once laid out, rows with 1-, 2- and 3-line titles get 5, 4 and 3 summary lines.
        val adapter = list(activity).adapter!!
        // The holders are already laid out, so rebinding them lets the title's measured line count
        // decide maxLines. Title and summary lines add up to six in each case: 1+5, 2+4 and 3+3.
        assertEquals(listOf(5, 4, 3), (0..2).map { p ->
            val holder = list(activity).findViewHolderForAdapterPosition(p)!!
            adapter.onBindViewHolder(holder, p)
            holder.itemView.findViewById<TextView>(R.id.subtituloTextView)!!.maxLines
        })
    }

    @Test
    fun freeUsersGetAdRowsAtFiveAndEveryTwentySecondPosition() {
        writeArticles(50)
        val activity = startMain()
        // Three ad rows come before position 45, so it shows article 45 − 3 = 42.
        assertEquals("Artículo 42", title(row(activity, 45)))
        // Ads sit at 5 and then at the multiples of 22. Each later article is shifted by the
        // number of ads before it: position 6 holds article 5, position 23 holds article 21 and
        // position 52 holds article 49.
        assertEquals(listOf(5, 22, 44), adPositions(activity))
        assertEquals(View.VISIBLE, row(activity, 22).visibility)
        assertEquals("Artículo 5", title(row(activity, 6)))
        assertEquals("Artículo 21", title(row(activity, 23)))
        assertEquals("Artículo 49", title(row(activity, 52)))

        // Setting the flag and also holding an acknowledged purchase keeps the user premium
        // through the purchase check that runs on resume. The ad-free list then maps position 20
        // straight to article 20.
        Globals.premiumUser = true
        BillingClient.heldPurchases.add(Purchase("premium_upgrade", "t", Purchase.PurchaseState.PURCHASED, true))
        val premium = startMain()
        assertEquals("Artículo 20", title(row(premium, 20)))
        assertEquals(emptyList<Int>(), adPositions(premium))
    }

    @Test
    fun footerRaisesTheLimitThatStopsPaging() {
        writeArticles(40)
        // A limit of 10 makes paging stop early, so the footer appears.
        Globals.maxListSize = 10
        val activity = startMain()
        val footer = row(activity, 9)
        // Scrolls past the limit. The 500 ms idle lets any further page load finish before the
        // count is read.
        row(activity, 14)
        Host.idleFor(500)
        assertEquals(15 + 1, list(activity).adapter!!.itemCount) // the ad at 5
        // View type 2 is the footer that is clicked next.
        assertEquals(2, list(activity).adapter!!.getItemViewType(9))
        footer.performClick()
        // The click raises the limit to 75, which is 65 more than the 10 set above, and position
        // 30 then becomes reachable.
        assertEquals(75, Globals.maxListSize)
        row(activity, 30)
    }

    @Test
    fun swipeReloadsTheFirstPageWithANewAdapter() {
        val activity = startMain()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_container)!!
        val oldAdapter = list(activity).adapter
        // The limit is raised to 200 so the refresh can be seen resetting it to 65.
        Globals.maxListSize = 200
        writeArticles(8) { i, doc -> doc.put("titulo", "Nuevo $i") }
        // Reads SwipeRefreshLayout's private listener by reflection, so the app's refresh handler
        // runs without a drag gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Refreshing is set first so the later assertion shows the handler cleared it.
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(65, Globals.maxListSize)
        assertTrue(!swipe.isRefreshing)
        assertNotSame(oldAdapter, list(activity).adapter)
        Host.idleUntil { list(activity).childCount > 0 && title(row(activity, 0)) == "Nuevo 0" }
        // 1300 ms outlasts the offline check's 1.2 s callback, so that callback runs inside this
        // test.
        Host.idleFor(1300)
    }

    @Test
    fun offlineShowsTheCacheWithAToastOrTheNoInternetFrame() {
        // Here the offline check finds no connection. With cached articles present, the list stays
        // visible and a toast explains it.
        val cached = startMain()
        assertEquals("Parece no haber conexión a internet, mostrando caché...", ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, list(cached).visibility)

        writeArticles(0)
        // rows = false because an empty collection never produces list children to wait for.
        val empty = startMain(rows = false)
        assertEquals(View.GONE, list(empty).visibility)
        assertEquals(View.VISIBLE, empty.findViewById<LinearLayout>(R.id.no_internet_frame)!!.visibility)
        assertEquals(View.GONE, empty.findViewById<ContentLoadingProgressBar>(R.id.mainActivityProgressBar)!!.visibility)

        // A failed query (an unreadable collection here) ends paging with no rows, and nothing crashes.
        File(folder.root, "articulos.json").writeText("no es json")
        // Any exception thrown uncaught on any thread during start is collected. The previous
        // handler is restored in finally so later tests keep normal crash handling.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        val failed = try { startMain(rows = false) } finally { Thread.setDefaultUncaughtExceptionHandler(handler) }
        assertEquals(emptyList<Throwable>(), crashes)
        assertEquals(View.VISIBLE, failed.findViewById<LinearLayout>(R.id.no_internet_frame)!!.visibility)
    }

    @Test
    fun tappingARowOrTheDirectionsOpensTheReadingScreen() {
        // Tapped before the offline check's 1.2 s callback, which must not touch the list's view once it is gone
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        row(activity, 1).performClick()
        Host.idleFor(1300)
        assertEquals(R.id.readFragment, nav(activity).currentDestination!!.id)
        assertEquals("Artículo 1", activity.findViewById<TextView>(R.id.readTituloTextView)!!.text.toString())

        // After going back, the test waits past the 1.2 s callback again and then navigates
        // through the generated directions with an Articulo built from only a title.
        activity.onBackPressed()
        Host.idleFor(1300)
        nav(activity).navigate(ArticlesFragmentDirections.actionArticlesToReadFragment(Articulo(titulo = "Directo")))
        Host.idleFor(100)
        assertEquals(R.id.readFragment, nav(activity).currentDestination!!.id)
        assertEquals("Directo", activity.findViewById<TextView>(R.id.readTituloTextView)!!.text.toString())
    }
}
