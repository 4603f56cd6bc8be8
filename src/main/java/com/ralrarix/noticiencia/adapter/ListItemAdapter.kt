/*
 * Feeds a paged list of articles into a RecyclerView, mixing in banner ad rows and a load-more
 * footer. getItemViewType decides what kind each slot is, and getItemCount adds the ad slots to
 * the article count. onBindViewHolder maps a slot back to an article index through
 * getPositionToRetrieve. A footer click raises Globals.maxListSize and asks the fragment to load
 * more, and each new list makes every row bind again.
 */
package com.ralrarix.noticiencia.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import androidx.paging.PagedList
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ralrarix.noticiencia.Globals
import com.ralrarix.noticiencia.R
import com.ralrarix.noticiencia.data.Articulo
import com.ralrarix.noticiencia.ui.articles.ArticlesFragment
import timber.log.Timber

class ListItemAdapter(
    private val fragment: ArticlesFragment
) :
    PagedListAdapter<Articulo, RecyclerView.ViewHolder>(ArticlesDiffCallback) {


    enum class VIEW_TYPES(val value: Int) {
        articuloItemType(0),
        adViewType(1),
        footerViewType(2)
    }

    /**
     * Spacing of ad slots after the first one at 5. getItemCount divides by 21 because each run of
     * 22 slots holds 21 articles and one ad.
     */
    private val showAdEvery = 22

    /**
     * The slot at maxListSize - 1 is the footer. Premium users get articles only. Otherwise ads go
     * at position 5 and at multiples of 22 above 4 (22, 44, 66…).
     */
    override fun getItemViewType(position: Int): Int {

        // Checked before the ad rules, so the footer slot wins for premium users too.
        if (position == Globals.maxListSize - 1) {
            return VIEW_TYPES.footerViewType.value
        }

        // The else branch returns early, so isAdSlot is only reached for the premium and ad cases.
        val isAdSlot = when {
            Globals.premiumUser -> false
            position == 5 -> true
            // position > 4 excludes slot 0, which is a multiple of 22, so the first row stays an
            // article.
            position % showAdEvery == 0 && position > 4 -> true
            else -> return VIEW_TYPES.articuloItemType.value
        }

        return when {
            isAdSlot -> {
                VIEW_TYPES.adViewType.value
            }

            else -> {
                VIEW_TYPES.articuloItemType.value
            }

        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // Any view type other than 0 or 1 builds the footer.
        when (viewType) {
            VIEW_TYPES.articuloItemType.value -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.article_item_layout, parent, false)

                holder = ArticleViewHolder(view)
            }
            VIEW_TYPES.adViewType.value -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.ad_layout, parent, false)
                holder = AdViewHolder(view)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.footer_layout, parent, false)
                holder = FooterViewHolder(view)
            }
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        // Turns a slot into an article index. For example, slot 23 skips the ads at 5 and 22 and
        // reads article 21.
        val realPosition = getPositionToRetrieve(position)
        when {
            viewType == VIEW_TYPES.articuloItemType.value -> {
                val newHolder = holder as ArticleViewHolder
                // A PagedListAdapter can return null here for a placeholder, and
                // ArticleViewHolder.bind then only hides the image.
                val art = getItem(realPosition)

                newHolder.bind(art, realPosition)
                newHolder.mView.setOnClickListener {
                    // The article captured at bind time is passed to the read screen under the key
                    // articulo.
                    val b = bundleOf("articulo" to art)
                    it.findNavController()
                        .navigate(R.id.actionArticlesToReadFragment, b)
                }
            }
            viewType == VIEW_TYPES.adViewType.value -> {
                val newHolder = holder as AdViewHolder
                newHolder.bind()
            }
            viewType == VIEW_TYPES.footerViewType.value -> {

                val newHolder = holder as FooterViewHolder

                newHolder.bind()
                newHolder.mView.setOnClickListener {
                    // Each click adds 65 to the cap, moving the footer from slot 64 to 129, then
                    // 194.
                    Globals.maxListSize += Globals().originalListSize
                    fragment.loadMore()
                    Timber.w("button clicked!, new size: ${Globals.maxListSize}")


                }

            }
        }

    }

    /**
     * The ad slots are added to the loaded articles, so the last ones still get a position: 6
     * articles take 7 slots, 21 take 23 and 22 take 24.
     */
    override fun getItemCount(): Int {
        val articles = super.getItemCount()
        return if (Globals.premiumUser || articles <= 5) articles
        else articles + 1 + articles / (showAdEvery - 1)
    }

    /**
     * A new list is announced at article positions, which the ad slots shift, and it can hold
     * fewer ads than the old one, so every row is bound again.
     */
    override fun onCurrentListChanged(previousList: PagedList<Articulo>?, currentList: PagedList<Articulo>?) {
        notifyDataSetChanged()
    }

    /**
     * Subtracts the ad slots at or before the position: none up to slot 5, then position / 22 + 1,
     * which counts the ad at 5 plus one per multiple of 22. For example, 45 becomes 45 - 3 = 42.
     * Premium users get the position unchanged.
     */
    private fun getPositionToRetrieve(position: Int): Int {

        var adIncrement = 0
        if (position > 5) adIncrement = position / showAdEvery + 1
        return position - if (Globals.premiumUser) 0 else adIncrement


    }

    companion object {
        val ArticlesDiffCallback = object : DiffUtil.ItemCallback<Articulo>() {
            override fun areItemsTheSame(oldItem: Articulo, newItem: Articulo): Boolean {

                // Articles with equal titles count as the same item, so the diff treats them as
                // one entry.
                return oldItem.titulo == newItem.titulo
            }

            override fun areContentsTheSame(oldItem: Articulo, newItem: Articulo): Boolean {
                // Uses Articulo's own equals to decide whether a matched row must be redrawn.
                return oldItem == newItem
            }
        }
    }
}
