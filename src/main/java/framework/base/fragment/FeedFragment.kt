package framework.base.fragment

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.adapter.FeedAdapter
import framework.base.rest.Model
import framework.helper.replaceUrl

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.IOException

/**
 * A list screen of one RemoteContentItem ("data", empty for the lists of the app's own API):
 * LoadingFragment while its entries load, then the rows, or LoadingErrorFragment of errorType
 * when they are empty (no retry) or fail (retry, which reaches fragmentInteraction and loads
 * again).
 */
abstract class FeedFragment<T> : Fragment(), FragmentInteractionListener {

    protected lateinit var mData: Model.RemoteContentItem
    var disposable: Disposable? = null

    /** The Constant type that LoadingErrorFragment shows. */
    abstract val errorType: Int

    abstract fun load(): Observable<List<T>>

    abstract fun entry(item: T): FeedAdapter.Entry

    abstract fun onItemClick(item: T, imageTapped: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mData = arguments?.getSerializable("data") as? Model.RemoteContentItem ?: Model.RemoteContentItem()
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewFeed)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))
        loadFeed()
    }

    fun loadFeed() {
        showInHolder(LoadingFragment.newInstance())
        disposable = load()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { items ->
                    if (items.isEmpty()) {
                        showInHolder(LoadingErrorFragment.newInstance(errorType, false))
                    } else {
                        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.GONE
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewFeed).adapter =
                            FeedAdapter(items, ::entry, ::onItemClick)
                    }
                },
                { showInHolder(LoadingErrorFragment.newInstance(errorType)) }
            )
    }

    /**
     * The item's url, its placeholders filled, read as JSON into type: for feeds that ApiService
     * has no call for.
     */
    protected fun <R> getJson(type: Class<R>): Observable<R> {
        val realm = PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "")!!
        return Observable.fromCallable {
            // A url that is no address fails here, on the error path.
            val request = Request.Builder().url(replaceUrl(realm, mData.url)).build()
            OkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for ${request.url()}")
                Gson().fromJson(response.body()!!.charStream(), type)
            }
        }
    }

    private fun showInHolder(fragment: Fragment) {
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.VISIBLE
        childFragmentManager.beginTransaction().replace(R.id.frameLayoutHolder, fragment).commit()
    }

    /**
     * Opens ImageFragment in DetailActivity on the image given as the JSON of type's model.
     */
    fun openImage(type: Int, json: String, position: Int = 0) {
        val bundle = Bundle()
        bundle.putInt("type", type)
        bundle.putString("data", json)
        bundle.putInt("position", position)
        startActivity(
            Intent(context, DetailActivity::class.java)
                .putExtra("bundle", bundle)
                .putExtra("data", "")
                .putExtra("fragment", ImageFragment::class.java)
        )
    }

    /** The retry of LoadingErrorFragment. */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        loadFeed()
    }

    override fun appThemeChanger(theme: String) {}

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }
}
