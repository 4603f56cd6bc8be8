/*
 * Creates a new ArticlesDataSource whenever paging asks for one and posts that latest instance to
 * a LiveData, so others can observe the current source.
 */
package com.ralrarix.noticiencia.data

import androidx.lifecycle.MutableLiveData
import androidx.paging.DataSource

import com.google.firebase.Timestamp

class ArticlesDataSourceFactory : DataSource.Factory<Timestamp, Articulo>() {

    private val articlesDataSourceLiveData = MutableLiveData<ArticlesDataSource>()


    override fun create(): DataSource<Timestamp, Articulo> {
        val dataSource = ArticlesDataSource()
        articlesDataSourceLiveData.postValue(dataSource)
        return dataSource
    }

}
