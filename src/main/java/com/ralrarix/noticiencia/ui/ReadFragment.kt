/*
 * Shows one Articulo passed in the fragment arguments: its image, title, summary, first paragraph,
 * joined tags, a banner ad and a link that opens the full article in a Custom Tab. onCreate reads
 * the argument, and onResume hides the activity's support action bar because the layout has its
 * own toolbar. onViewCreated fills the views, sends the toolbar menu items to MainActivity and
 * slides the toolbar away while the user scrolls down. It also binds to Chrome's Custom Tabs
 * service to pre-load the link, and onDestroyView unbinds that connection.
 */
package com.ralrarix.noticiencia.ui

import android.content.ComponentName
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.ralrarix.noticiencia.Globals
import com.ralrarix.noticiencia.MainActivity
import com.ralrarix.noticiencia.R
import com.ralrarix.noticiencia.data.Articulo
import com.squareup.picasso.Picasso
import timber.log.Timber

class ReadFragment : Fragment() {

    /**
     * Stays null when no arguments were given, and then onViewCreated leaves every view unfilled.
     */
    private var articulo: Articulo? = null
    /**
     * Set only when binding to the Custom Tabs service succeeds, so onDestroyView unbinds only a
     * connection that really exists.
     */
    private var connection: CustomTabsServiceConnection? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
        arguments?.let {
            // The cast throws if the "articulo" entry is missing or is not an Articulo.
            articulo = it["articulo"] as Articulo
        }
    }

    override fun onResume() {
        val appCompatActivity = activity as AppCompatActivity?
        appCompatActivity!!.supportActionBar!!.hide()

        super.onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.read_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        //settings up toolbar
        requireView().findViewById<Toolbar>(R.id.myToolbar).inflateMenu(R.menu.main_menu)

        requireView().findViewById<Toolbar>(R.id.myToolbar).overflowIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_overflow_contrast, null)
        requireView().findViewById<Toolbar>(R.id.myToolbar).setNavigationIcon(R.drawable.ic_back_arrow_contrast)

        requireView().findViewById<Toolbar>(R.id.myToolbar).setNavigationOnClickListener {
            // Back navigation is handled by the activity that holds the nav host fragment, so it
            // follows the activity's normal back behaviour.
            fragmentManager!!.findFragmentById(R.id.nav_host_fragment)!!.requireActivity().onBackPressed()
        }

        // Known menu items return whatever the MainActivity handler returns, and any other item
        // returns true, which marks it as handled.
        requireView().findViewById<Toolbar>(R.id.myToolbar).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_rate -> {
                    return@setOnMenuItemClickListener (activity as MainActivity).rateUs()
                }
                R.id.action_settings -> {
                    return@setOnMenuItemClickListener (activity as MainActivity).openSettings()
                }
                R.id.remove_ads -> {
                    return@setOnMenuItemClickListener (activity as MainActivity).onRemoveAdsClicked()
                }
                else -> {
                    return@setOnMenuItemClickListener true
                }
            }
        }

        // Each downward scroll event moves the toolbar up by another 200 pixels, so two events
        // leave it at -400. Scrolling up, or an event with no vertical change, animates it back to
        // 0.
        requireView().findViewById<NestedScrollView>(R.id.readFragmentScrollView).setOnScrollChangeListener(View.OnScrollChangeListener { scrollView, scrollX, scrollY, oldScrollX, oldScrollY ->

            if (scrollY > oldScrollY) {
                requireView().findViewById<Toolbar>(R.id.myToolbar).animate().translationYBy(-200f)
            } else {
                requireView().findViewById<Toolbar>(R.id.myToolbar).animate().translationY(0f)
            }
        })

        if (articulo != null) {
            // A blank image string is turned into null before it is handed to Picasso.
            Picasso.get().load(articulo!!.img?.ifBlank { null })
                .into(requireView().findViewById<ImageView>(R.id.readImageView))

            requireView().findViewById<TextView>(R.id.readTituloTextView).text = articulo!!.titulo
            requireView().findViewById<TextView>(R.id.readSubtituloTextView).text =
                articulo!!.resumen
            requireView().findViewById<TextView>(R.id.readPrimerParrafoTextView).text =
                articulo!!.primer_parrafo

            requireView().findViewById<TextView>(R.id.tagsTextView).text = setTags(articulo!!.tags)

            // Premium users never send an ad request, and the banner is removed from the layout
            // with GONE.
            if (!Globals.premiumUser) {
                val adView = requireView().findViewById<AdView>(R.id.bannerAdViewReadFragment)
                this.loadAd(adView)
            } else {
                val adView = requireView().findViewById<AdView>(R.id.bannerAdViewReadFragment)
                adView.visibility = View.GONE
            }

            var fuenteProveedor = articulo!!.proveedor

            // Only the keys "abc" and "elpais" get display names, and any other provider value is
            // shown as it is. For example, "elpais" produces the text "Leer artículo completo en
            // El País".
            when (articulo!!.proveedor) {
                "abc" -> {
                    fuenteProveedor = "ABC.es"
                }
                "elpais" -> {
                    fuenteProveedor = "El País"
                }
                else -> {
                    fuenteProveedor = articulo!!.proveedor
                }
            }

            // Hides the activity-wide progress bar once the article's views are filled.
            requireActivity().findViewById<ContentLoadingProgressBar>(R.id.mainActivityProgressBar).visibility =
                View.GONE

            requireView().findViewById<TextView>(R.id.readLeerMas).text =
                "Leer artículo completo en " + fuenteProveedor

            requireView().findViewById<TextView>(R.id.readLeerMas).setOnClickListener {
                openPage(articulo!!.link)
            }

            // When Chrome connects, the fragment opens a session and calls mayLaunchUrl with the
            // article link so the page can start loading early. The Boolean result is only logged.
            val connection = object : CustomTabsServiceConnection() {
                override fun onCustomTabsServiceConnected(
                    name: ComponentName, client: CustomTabsClient
                ) {
                    val session = client.newSession(null)
                    Timber.i("${session?.mayLaunchUrl(Uri.parse(articulo!!.link), null, null)}")
                    Timber.i("connected to custom tabs")
                }

                override fun onServiceDisconnected(name: ComponentName) {}
            }


            // Binds only to Chrome's package. Without it, no pre-load happens, but openPage still
            // opens the link. A bound connection is kept for onDestroyView, which unbinds it.
            if (CustomTabsClient.bindCustomTabsService(
                requireContext(), "com.android.chrome", connection
            )) this.connection = connection

            super.onViewCreated(view, savedInstanceState)
        }
    }


    override fun onDestroyView() {
        // The connection is unbound before it is cleared, so a later call finds null and does
        // nothing.
        connection?.let { requireContext().unbindService(it) }
        connection = null
        super.onDestroyView()
    }

    /**
     * Joins the tags with "   ·   " between items and no separator at the ends. For example,
     * ["a","b","c"] becomes "a   ·   b   ·   c", and an empty list gives "". A null list throws at
     * the !!.
     */
    private fun setTags(tags: List<String>?): String {

        var tagsResult = ""

        Timber.w("setTags tags: $tags")

        val iterator = tags!!.toList().iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()

            Timber.w("setTags item: $item")

            tagsResult += item

            if (iterator.hasNext()) {
                tagsResult += "   ·   "
            }
        }

        return tagsResult
    }

    /**
     * The banner is made visible only when onAdLoaded fires, so a request that fails never changes
     * its visibility.
     */
    private fun loadAd(adView: AdView) {

        adView.adListener = (object : AdListener() {
            override fun onAdLoaded() {
                adView.visibility = View.VISIBLE
                super.onAdLoaded()
            }
        })

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }


    /**
     * Builds a Custom Tab with the app's primary colour on the toolbar, the back-arrow bitmap as
     * the close button and slide animations for entering and leaving. It then launches the link
     * parsed as a Uri.
     */
    fun openPage(link: String) {

        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(
            ContextCompat.getColor(
                requireContext(), R.color.colorPrimary
            )
        )
        val backButton = BitmapFactory.decodeResource(resources, R.drawable.ic_back_arrow)
        builder.setCloseButtonIcon(backButton)
        builder.setStartAnimations(requireContext(), R.anim.slide_in_right, R.anim.slide_out_left)
        builder.setExitAnimations(requireContext(), R.anim.slide_out_right, R.anim.slide_in_left)

        val customTabsIntent = builder.build()

        customTabsIntent.launchUrl(requireContext(), Uri.parse(link))
    }

}
