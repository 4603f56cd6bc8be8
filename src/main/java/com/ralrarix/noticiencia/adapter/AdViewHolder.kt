/*
 * Wraps one banner ad row. bind installs a listener that shows the banner once an ad loads and
 * hides it if loading fails, then sends a new request. Each bind starts a fresh load, so a
 * recycled holder loads again.
 */
package com.ralrarix.noticiencia.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.ralrarix.noticiencia.R
import timber.log.Timber

class AdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val adView: AdView = itemView.findViewById(R.id.bannerAdViewMain)


    fun bind(){

        // The listener is set before loadAd so that the result of this request reaches it.
        adView.adListener = object : AdListener(){
            override fun onAdLoaded() {
                Timber.w("adloaded")
                adView.visibility = View.VISIBLE

                super.onAdLoaded()
            }

            override fun onAdFailedToLoad(error: LoadAdError?) {
                Timber.w("adloaded failed: cause: ${error?.cause} info: ${error?.responseInfo} code: ${error?.code}")
                // GONE collapses the row, so a failed ad takes up no space between articles.
                adView.visibility = View.GONE
                super.onAdFailedToLoad(error)
            }


        }

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }
}
