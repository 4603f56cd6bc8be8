/*
 * Shows the view model's paged article list in a recycler view with swipe-to-refresh, and switches
 * between that list and a no-internet frame. onViewCreated calls initAdapter, which wires the
 * adapter, the list observer, the refresh listener and an adapter observer that hides the
 * activity's progress bar, then starts a connectivity check. Checks run on the IO scope made in
 * onCreateView at setup, on each resume and on each refresh; an offline result posts a delayed
 * decision on a main-looper handler. onDestroyView cancels that scope and the pending handler
 * callbacks.
 */
package com.ralrarix.noticiencia.ui.articles

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrarix.noticiencia.Globals
import com.ralrarix.noticiencia.MainActivity
import com.ralrarix.noticiencia.R
import com.ralrarix.noticiencia.adapter.ListItemAdapter
import com.ralrarix.noticiencia.data.Articulo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

class ArticlesFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var articlesAdapter: ListItemAdapter
    private lateinit var articlesLayoutManager: PreCachingLayoutManager
    private lateinit var observer: Observer<PagedList<Articulo>>

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var viewModel: ArticlesViewModel
    private lateinit var scope: CoroutineScope
    /**
     * Bound to the main looper so the delayed offline callback runs on the UI thread and can be
     * cleared in onDestroyView.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.articles_fragment, container, false)
        // Scoping the view model to this fragment keeps its article list across view recreation.
        viewModel = ViewModelProvider(this).get(ArticlesViewModel::class.java)
        // Each new view gets a fresh IO scope, since onDestroyView cancels the previous one.
        scope = CoroutineScope(Dispatchers.IO)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.i("timeChecking: articlesfrag onviewCreated pre initAdapter")
        initAdapter()
        Timber.i("timeChecking: articlesfrag onviewCreated post initAdapter")
    }

    /**
     * Each call builds a new adapter and layout manager, so a refresh feeds the list into a fresh
     * adapter.
     */
    fun initAdapter() {
        articlesAdapter = ListItemAdapter(this)
        articlesLayoutManager = PreCachingLayoutManager(activity as Context)
        recyclerView = requireView().findViewById(R.id.mainRecyclerView)
        recyclerView.adapter = articlesAdapter
        recyclerView.layoutManager = articlesLayoutManager
        val itemDecorator = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        // A refresh runs this again on the same list, which keeps its first divider.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(itemDecorator)

        // Passes every PagedList the view model emits to the adapter.
        observer = Observer { pagedList -> articlesAdapter.submitList(pagedList) }

        // Observing with viewLifecycleOwner stops delivery once this view is destroyed.
        viewModel.articlesList.observe(viewLifecycleOwner, observer)

        swipeRefreshLayout = requireView().findViewById(R.id.swipe_container)
        swipeRefreshLayout.setOnRefreshListener {
            // The view model refreshes first, then the size limit is reset to a new Globals
            // instance's original size, and only then is the adapter rebuilt.
            viewModel.refresh()
            Globals.maxListSize = Globals().originalListSize
            initAdapter()
            scope.launch {
                checkInternetConnection()
            }
            // Cleared at once, so the spinner stops before the launched connectivity check
            // finishes.
            swipeRefreshLayout.isRefreshing = false
        }

        // Hides the activity's progress bar once items arrive
        val adapterObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                Timber.w("AdapterDataObserver: onItemRangeInserted - positionStart: $positionStart itemCount: $itemCount")
                // A zero-count insertion leaves the progress bar as it is.
                if(itemCount > 0) {
                    requireActivity().findViewById<ContentLoadingProgressBar>(
                        R.id.mainActivityProgressBar
                    ).visibility = View.GONE
                }
                super.onItemRangeInserted(positionStart, itemCount)
            }
        }

        // Each adapter made by initAdapter gets its own observer.
        articlesAdapter.registerAdapterDataObserver(adapterObserver)

        //Check internet connection and show alert accordingly
        scope.launch {
            checkInternetConnection()
        }
    }

    /**
     * Adds a further observer on the same list and asks the view model for more items.
     */
    fun loadMore() {

        val observer = Observer<PagedList<Articulo>> { pagedList ->
            articlesAdapter.submitList(pagedList)
        }
        viewModel.articlesList.observe(viewLifecycleOwner, observer)
        viewModel.loadMoreItems()
    }

    override fun onResume() {
        (activity as AppCompatActivity?)!!.supportActionBar!!.show()
        requireActivity().title = "Principal"

        // An empty adapter on resume shows the progress bar again, and the adapter observer hides
        // it when items arrive; recyclerView is already set because onViewCreated runs before
        // onResume.
        if (recyclerView.adapter != null && recyclerView.adapter!!.itemCount == 0) {

            requireActivity().findViewById<ContentLoadingProgressBar>(R.id.mainActivityProgressBar).visibility =
                    View.VISIBLE
        }
        scope.launch {
            checkInternetConnection()
        }

        Timber.w("OnResume Called")
        super.onResume()
    }

    override fun onDestroyView() {
        // This cancels connectivity checks still running on this view's scope, and the offline
        // callback still waiting, as both touch the view.
        scope.cancel()
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * True only when an adapter is attached and holds at least one item.
     */
    fun areItemsLoaded(): Boolean {
        return if (recyclerView.adapter != null) {
            recyclerView.adapter!!.itemCount != 0
        } else {
            false
        }
    }

    // Without a connection, shows the cached items after a short delay, or the no-internet frame if there are none
    suspend fun checkInternetConnection() {
        // Runs the activity's check on the IO dispatcher and suspends until it yields a result.
        val hasInternet = CoroutineScope(Dispatchers.IO).async {
            (requireActivity() as MainActivity).checkActiveInternetConnection()
        }.await()

        if (!hasInternet) {
            // After 1200 ms the bar is hidden; for example, offline with 20 cached items shows the
            // list plus a toast, while offline with 0 items shows the no-internet frame.
            handler.postDelayed(
                    {
                        requireActivity().findViewById<ContentLoadingProgressBar>(
                                R.id.mainActivityProgressBar
                        ).visibility = View.GONE
                        if (areItemsLoaded()) {
                            showRecyclerView(true)
                            requireActivity().runOnUiThread {
                                makeToast("Parece no haber conexión a internet, mostrando caché...")
                            }
                        } else {
                            showRecyclerView(false)
                        }
                    },
                    1200
            )
        } else {
            // When online, the list is shown right away with no delay.
            showRecyclerView(true)
        }
    }

    /**
     * Each branch shows one of the list and the no-internet frame and hides the other, posted to
     * the UI thread because callers may be on an IO coroutine.
     */
    fun showRecyclerView(shouldShowRecyclerView: Boolean) {
        if (shouldShowRecyclerView) {
            requireActivity().runOnUiThread {
                requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.no_internet_frame).visibility = View.GONE
            }
        } else {
            requireActivity().runOnUiThread {
                requireView().findViewById<RecyclerView>(R.id.mainRecyclerView).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.no_internet_frame).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Shows a short toast with this fragment's context, which requireContext demands be attached.
     */
    fun makeToast(txt: String) {
        Toast.makeText(requireContext(), txt, Toast.LENGTH_SHORT).show()
    }
}
