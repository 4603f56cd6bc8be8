/*
 * Pages articles from the Firestore "articulos" collection for the Paging library, newest first by
 * "fecha", with each article's timestamp as its key. loadInitial and loadAfter launch on an IO
 * coroutine scope. They call getItems to build and await a query, turn the snapshot into Articulo
 * objects, and add the count to itemsLoaded before handing the page to the callback. Once
 * itemsLoaded reaches Globals.maxListSize, loadAfter returns an empty page, which ends paging.
 * loadBefore does nothing.
 */
package com.ralrarix.noticiencia.data

import androidx.paging.ItemKeyedDataSource

import com.google.firebase.Timestamp
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.ralrarix.noticiencia.Globals

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

import timber.log.Timber

class ArticlesDataSource: ItemKeyedDataSource<Timestamp, Articulo>() {
    private val db = Firebase.firestore

    /**
     * Loads run here, so callbacks are invoked from a background thread rather than from the
     * caller's.
     */
    private val mScope = CoroutineScope(Dispatchers.IO)
    private var mQuery = db.collection("articulos").orderBy("fecha", Query.Direction.DESCENDING)
    /**
     * Running total for this instance only; every source the factory creates starts again at zero.
     */
    private var itemsLoaded = 0

    override fun getKey(item: Articulo): Timestamp {
        // A stored null "fecha" is keyed as Timestamp(0,0), the epoch, which sorts after every
        // real date in this descending order.
        return item.fecha ?: Timestamp(0,0)
    }

    override fun loadInitial(params: LoadInitialParams<Timestamp>, callback: LoadInitialCallback<Articulo>) {
        mScope.launch {
            val snapshot = getItems(null, params.requestedLoadSize.toLong())
            val items = articlesFromSnapshot(snapshot).toList()
            itemsLoaded += items.size
            callback.onResult(items)
            Timber.w("Loadinitial: loaded ${items.size} items")
        }
    }

    override fun loadBefore(params: LoadParams<Timestamp>, callback: LoadCallback<Articulo>) {
        // do nothing
    }

    override fun loadAfter(params: LoadParams<Timestamp>, callback: LoadCallback<Articulo>) {
        Timber.w("loadAfter called")
        Timber.w("items loaded so far: $itemsLoaded")
        // The cap is checked before a page is fetched, so the total can pass it: with a cap of 50,
        // 40 loaded and a page of 20, the total becomes 60.
        if(itemsLoaded >= Globals.maxListSize) {
            callback.onResult(emptyList())
            Timber.w("max loaded called")
        }else {
            mScope.launch {
                val snapshot = getItems(params.key, params.requestedLoadSize.toLong())
                val items  = articlesFromSnapshot(snapshot).toList()
                itemsLoaded += items.size
                callback.onResult(items)
                Timber.w("(loadafter) loaded ${items.size} items")
            }
        }
    }

    /**
     * A null key fetches the first page; otherwise the query starts strictly after that timestamp.
     * Either way mQuery is replaced on each call.
     */
    suspend fun getItems(key: Timestamp?, limit: Long): QuerySnapshot? {
        Timber.w("getItems called")
        // Newest first; continue after the given date when paging
        mQuery = if (key != null)
            db.collection("articulos").orderBy("fecha", Query.Direction.DESCENDING).startAfter(key).limit(limit)
        else
            db.collection("articulos").orderBy("fecha", Query.Direction.DESCENDING).limit(limit)
        // A failed query gives null, so the page comes back empty instead of never.
        return withContext(Dispatchers.IO) {
            // runCatching turns a failed await into null; the failure listener only logs it.
            runCatching {
                mQuery.get()
                    .addOnSuccessListener { }
                    .addOnFailureListener { Timber.w("Query failed, error $it") }
                    .await()
            }.getOrNull()
        }
    }

    /**
     * A null snapshot yields an empty list; toObject fills each Articulo through its PropertyName
     * and DocumentId annotations.
     */
    private fun articlesFromSnapshot(snapshot: QuerySnapshot?): List<Articulo> {
        val articles = mutableListOf<Articulo>()
        snapshot?.forEach { article ->
            val item = article.toObject(Articulo::class.java)
            articles.add(item)
        }
        return articles
    }
}
