/*
 * A LinearLayoutManager, vertical by default, that asks RecyclerView to lay out extra space beyond
 * the visible area so rows are prepared before they scroll into view. The amount is
 * extraLayoutSpace when it is above zero and 600 pixels otherwise.
 */
package com.ralrarix.noticiencia.ui.articles

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PreCachingLayoutManager(context: Context) :
    LinearLayoutManager(context) {
    private var context: Context? = null

    private val DEFAULT_EXTRA_LAYOUT_SPACE = 600
    /**
     * -1 means unset, and any value of zero or below falls back to the default.
     */
    private var extraLayoutSpace = -1


    fun PreCachingLayoutManager(context: Context) {
        this.context = context
    }

    fun PreCachingLayoutManager(context: Context, extraLayoutSpace: Int) {
        this.context = context
        this.extraLayoutSpace = extraLayoutSpace
    }

    fun PreCachingLayoutManager(
        context: Context,
        orientation: Int,
        reverseLayout: Boolean
    ) {
        this.context = context
    }

    /**
     * Set the size of extra layout space.
     * @param extraLayoutSpace Size of the extra layout space in pixel.
     */
    fun setExtraLayoutSpace(extraLayoutSpace: Int) {
        this.extraLayoutSpace = extraLayoutSpace
    }

    override fun getExtraLayoutSpace(state: RecyclerView.State): Int {
        // After setExtraLayoutSpace(0) the result is 600, and after setExtraLayoutSpace(1200) it
        // is 1200.
        return if (extraLayoutSpace > 0) {
            extraLayoutSpace
        } else DEFAULT_EXTRA_LAYOUT_SPACE
    }


}
