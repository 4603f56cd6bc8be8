/*
 * Exposes a paged LiveData list of Articulo built from ArticlesDataSourceFactory. Pages hold 10
 * items, the initial load hint is 5, and placeholders are enabled. Both refresh and loadMoreItems
 * clear the shared hasLoadedMax flag and invalidate the current data source so paging loads again.
 */
package com.ralrarix.noticiencia.ui.articles

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import com.ralrarix.noticiencia.data.ArticlesDataSourceFactory
import com.ralrarix.noticiencia.data.Articulo
import timber.log.Timber

class ArticlesViewModel : ViewModel() {

    companion object {
        /**
         * Because the flag lives in the companion object, every instance of this view model shares
         * it.
         */
        var hasLoadedMax: Boolean = false
    }

    private val pageSize = 10
    private var articlesDataSourceFactory = ArticlesDataSourceFactory()

    var articlesList: LiveData<PagedList<Articulo>>

    private val config: PagedList.Config = PagedList.Config.Builder()
        .setPageSize(pageSize)
        .setInitialLoadSizeHint(pageSize/2)
        .setEnablePlaceholders(true)
        .build()

    init {
        Timber.w("timeChecking: viewModel pre LivePagedBuilder")
        articlesList = LivePagedListBuilder(articlesDataSourceFactory, config).build()
        Timber.w("timeChecking: viewModel post LivePagedBuilder")
    }

    fun refresh() {
        hasLoadedMax = false
        this.articlesList.value?.dataSource?.invalidate()
        // This assigns a new LiveData object, so anything observing must read articlesList again
        // to follow the rebuilt list.
        articlesList = LivePagedListBuilder(articlesDataSourceFactory, config).build()
    }

    fun loadMoreItems(){
        hasLoadedMax = false
        this.articlesList.value?.dataSource?.invalidate()
    }
}
