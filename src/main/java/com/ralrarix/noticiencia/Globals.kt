/*
 * Holds process-wide state that the list code shares: the step by which the list grows, whether
 * ads are shown, the current list cap, display names for news providers and a list of preference
 * keys. The companion values are mutable statics, read and written directly by the adapter and its
 * view holders.
 */
package com.ralrarix.noticiencia

import android.app.Application

class Globals : Application() {
    /**
     * Step added to maxListSize on each footer click. The adapter reads it from a new Globals
     * instance.
     */
    val originalListSize = 65

    companion object {
        /**
         * When true, no ad slots are placed, and item counts and positions skip the ad offset.
         */
        var premiumUser: Boolean = false
        /**
         * Footer clicks grow this by originalListSize (65, 130, 195…). The slot at maxListSize - 1
         * is the footer that raises it.
         */
        var maxListSize: Int = 65

        /**
         * Maps a provider key to its display name. Keys not listed are shown as given.
         */
        val provs = mapOf("elpais" to "El País", "abc" to "ABC.es")
        val prefKeys = listOf(
            "notas_mas_leidas",
            "antropologia",
            "arqueologia",
            "astronomia",
            "biologia",
            "cambio_climatico",
            "ciencias_naturales",
            "covid_19",
            "fisica",
            "genetica",
            "geologia",
            "historia",
            "matematicas",
            "medicina",
            "medio_ambiente",
            "neurociencia",
            "neurologia",
            "paleontologia",
            "quimica",
            "tecnologia"
        )
    }


}
