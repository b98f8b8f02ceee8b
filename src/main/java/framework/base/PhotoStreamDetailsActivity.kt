/*
 * The screen starts with a loading fragment and asks the server for the stream's media on an io
 * thread. Back on the main thread, it swaps in either an error screen or the first picture. After
 * that, fragmentInteraction is where every shown fragment reports back: a retry from the error
 * screen reloads, a swipe moves one picture along the list, and any other image action closes the
 * screen. The request's Disposable is kept so that onDestroy can cancel it.
 */
package framework.base

import android.os.Bundle
import android.preference.PreferenceManager
import com.google.gson.Gson
import framework.base.constant.Constant
import framework.base.fragment.ImageFragment
import framework.base.fragment.LoadingErrorFragment
import framework.base.fragment.LoadingFragment
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.util.Authorization
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The pictures of one stream (extra `data`, a Model.ServerStream), fetched with
 * getPhotoStreamDetails; each shows in an ImageFragment of type IMAGEDETAIL, side swipes page.
 */
class PhotoStreamDetailsActivity : BaseActivity() {

    private lateinit var mStream: Model.ServerStream
    private var mMedia: List<Model.ServerStreamMedia> = listOf()
    /**
     * Index into mMedia of the picture on screen; only showMedia sets it, so it is always a valid
     * index once a picture shows.
     */
    private var mPosition = 0
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The cast is to a non-null type, so a missing extra throws here rather than later.
        mStream = intent.getSerializableExtra("data") as Model.ServerStream
        setBarTitle(mStream.streamName)
        loadMedia()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Disposing stops a late answer from showing fragments in a destroyed activity.
        disposable?.dispose()
        super.onDestroy()
    }

    private fun loadMedia() {
        show(LoadingFragment.newInstance())
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The realm defaults to empty and the language to "de-DE" when the settings hold none; the
        // key comes from Authorization.
        disposable = ApiService.create().getPhotoStreamDetails(Authorization(this).key, mStream.streamId,
                prefs.getString("realm", ""), prefs.getString("language", "de-DE"))!!
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mMedia = it!!.media
                    // An empty answer is treated as an error (with false as the second argument),
                    // so showMedia(0) never indexes an empty list.
                    if (mMedia.isEmpty()) show(LoadingErrorFragment.newInstance(Constant.PHOTOSTREAM, false)) else showMedia(0)
                }, {
                    show(LoadingErrorFragment.newInstance(Constant.PHOTOSTREAM))
                })
    }

    private fun showMedia(position: Int) {
        mPosition = position
        val args = Bundle()
        args.putInt("type", ImageFragment.IMAGEDETAIL)
        // The fragment gets the media item as a JSON string plus the stream's type, not the object
        // itself.
        args.putString("data", Gson().toJson(mMedia[position]))
        args.putString("stream_type", mStream.streamType)
        show(ImageFragment.newInstance(args))
    }

    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        if (javaClass == LoadingErrorFragment::class.java && action == Constant.RETRY) return loadMedia()
        if (javaClass != ImageFragment::class.java) return
        // At position 2, SWIPE_LEFT gives 3 and SWIPE_RIGHT gives 1; any other action from an
        // ImageFragment finishes the activity.
        val next = if (action == ImageFragment.SWIPE_LEFT) mPosition + 1 else if (action == ImageFragment.SWIPE_RIGHT) mPosition - 1 else return finish()
        // Swipes past either end are ignored: with 5 pictures at index 4, SWIPE_LEFT gives 5,
        // which is outside 0..4, so the picture stays.
        if (next in mMedia.indices) showMedia(next)
    }
}
