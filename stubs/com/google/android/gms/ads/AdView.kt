/*
 * Stand-in for the Google Mobile Ads SDK (AdMob), an ad service that is not rebuilt here: every
 * load succeeds at once, and an AdView shows a plain placeholder banner.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    var initialized = false

    @JvmStatic
    fun initialize(context: Context) {
        initialized = true
    }
}

class AdView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    var adListener: AdListener? = null

    init {
        text = "Anuncio"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(255, 224, 130))
        setTextColor(Color.rgb(62, 39, 35))
    }

    fun loadAd(adRequest: AdRequest) {
        // This runs inside loadAd itself, so a listener set after the call hears nothing, while
        // the real SDK reports later on the main thread.
        adListener?.onAdLoaded()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(error: LoadAdError?) {}
}

class LoadAdError(val code: Int, val cause: LoadAdError?, val responseInfo: String?)
