/*
 * Shows a vertical list of photo streams fetched from a server, themed from the app theme config
 * and with an optional advertisement entry. onViewCreated reads the config, sets up the list and
 * pull-to-refresh, and calls loadFotoStream. loadFotoStream builds a JSON request from stored
 * preferences and a serialized map file, calls the API on an IO thread, caches the reply in shared
 * preferences and hands it to showStream. showStream filters the streams, inserts the ad and
 * either sets the adapter or shows an error. Loading and error states are child fragments swapped
 * into frameLayoutHolder, which covers the list until showContentView hides it.
 */
package framework.base.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson

import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.PhotoStreamDetailsActivity
import framework.base.R
import framework.base.adapter.FotoStreamAdapter
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.setBackgroundImage
import framework.base.util.Authorization
import framework.helper.Attributes
import framework.helper.getCleanImageName

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.ObjectInputStream

import org.json.JSONArray
import org.json.JSONObject

class PhotoStreamFragment : Fragment(), View.OnClickListener, FragmentInteractionListener {

    private var mListener: FragmentInteractionListener? = null
    private lateinit var mAppConfig: ConfigChain
    /**
     * Set in showStream to the first entry of the StreamsList advertisement array; lateinit, so
     * reading it before a stream has arrived throws.
     */
    lateinit var mMap: Map<String, Any>
    private lateinit var mAttributes: Attributes


    /**
     * Created on first access, which is the first loadFotoStream call.
     */
    val apiService: ApiService by lazy { ApiService.create() }
    /**
     * Holds the request in flight so a refresh or onDestroyView can cancel it.
     */
    var disposable: Disposable? = null


    companion object {
        fun newInstance():PhotoStreamFragment{
            return PhotoStreamFragment()
        }
    }

    /**
     * Any interaction reloads the stream; action and class are ignored.
     */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        loadFotoStream()
    }

    override fun appThemeChanger(theme: String) {
        TODO("not implemented")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_photo_stream, container, false)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // config
        mAppConfig = ConfigChain(requireContext()).load(ConfigChain.APPCONFIG)

        // recyclerview
        val itemDecoration = DividerItemDecoration(requireContext(), RecyclerView.VERTICAL)
        val divider = ContextCompat.getDrawable(requireContext(), R.drawable.divider)
        itemDecoration.setDrawable(divider!!)
        requireView().findViewById<RecyclerView>(R.id.recyclerViewPhotoStream).apply {
            layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        }
        requireView().findViewById<RecyclerView>(R.id.recyclerViewPhotoStream).addItemDecoration(itemDecoration)

        // swipe to refresh
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            loadFotoStream()
        }

        // load photostream
        loadFotoStream()

        // theme
        val theme = ConfigChain(requireContext()).load(ConfigChain.APPTHEME)
        // Each lookup path begins with reset(); the three differ only in their last steps: cell
        // headline colour, cell text colour and list background.
        val headlineColor = theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.STREAMSLIST).getMap(AppTheme.CELL).getColor(AppTheme.HEADLINECOLOR)
        val textColor = theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.STREAMSLIST).getMap(AppTheme.CELL).getColor(AppTheme.TEXTCOLOR)
        val backgroundColor = theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.STREAMSLIST).getColor(AppTheme.BACKGROUNDCOLOR)


        //set attributes
        mAttributes = Attributes()
        // These attributes reach each list row through the adapter built in showStream.
        mAttributes.setTitleColor(headlineColor)
        mAttributes.setTextColor(textColor)

        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutRoot).setBackgroundColor(backgroundColor)
        val imageName = theme.reset().getMap(AppTheme.THEME_ASSETS).getString(AppTheme.VIEWSBACKGROUNDIMAGE).mString

        // With no image name only the colour is used; otherwise the drawable is looked up by the
        // fixed name "background", not by imageName.
        if (imageName.isEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutRoot).setBackgroundColor(backgroundColor)
        } else {
            val resId = resources.getIdentifier("background", "drawable", requireContext().packageName)
            requireView().findViewById<ImageView>(R.id.imageViewBackground).setBackgroundImage(ResourcesCompat.getDrawable(resources, resId, null)!!)
        }

        // Enabled defaults to true, so ratings are hidden only when the key exists and is false.
        if(!mAppConfig.getMap("Ratings").getBoolean("Enabled",true).mBoolean){
            mAttributes.setShowRating(false)
        }

    }


    override fun onResume() {
        super.onResume()

    }

    /**
     * The loading view goes up before any I/O, so it also covers the list during a
     * pull-to-refresh.
     */
    fun loadFotoStream(){
        showLoadingView()
        // SHARED PREFERENCES
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // MAP
        val fis = requireContext().openFileInput("map_any.txt")
        // The file must hold one serialized Map with a "Camera" map whose "UploadSearchRadius" is
        // a String, plus a "realm" entry; otherwise a cast or I/O exception is thrown before any
        // request is made.
        val ois = ObjectInputStream(fis)
        val map = ois.readObject() as Map<String,Any>
        ois.close()
        // AUTHORIZATION
        val authorization = Authorization(requireContext())
        val authorizationKey = authorization.getKey()

        // request
        val jsonRequest = JSONObject()
        jsonRequest.put("favorites",JSONArray())
        jsonRequest.put("friends",JSONArray())
        // Coordinates are sent as the stored strings, "0.0" when never saved; locale falls back to
        // "de-DE".
        jsonRequest.put("lat",prefs.getString("latitude","0.0"))
        jsonRequest.put("lon",prefs.getString("longitude","0.0"))
        jsonRequest.put("locale",prefs.getString("language","de-DE"))
        val camera = map["Camera"] as Map<String, Any>
        val radius = camera["UploadSearchRadius"] as String
        jsonRequest.put("radius",radius)
        jsonRequest.put("realm",map["realm"])

        val json = jsonRequest.toString()


        // The key must be present or !! throws before any request is made. The result is handled
        // on the main thread because it updates views; a refresh replaces the request still running.
        disposable?.dispose()
        disposable = apiService
                .getPhotoStream(authorizationKey!!,json)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    // save result and time stamp and show stream
                    val jsonResponse = Gson().toJson(result)
                    // The raw reply and the time of saving are stored as two separate edits, each
                    // applied asynchronously.
                    prefs.edit().putString("fotostream_content",jsonResponse).apply()
                    prefs.edit().putLong("fotostream_timestamp",System.currentTimeMillis()).apply()

                    // show
                    showStream(result)
                }, { error ->
                    showLoadingErrorView(Constant.ERROR)
                })

    }

    private fun showStream(fotoStreamTemp: Model.PhotoStream) {

        val fotoStream = ArrayList<Model.ServerStream>()

        // filter streams by total images
        for (serverStream in fotoStreamTemp.allAvailableStreams) {
            // parseInt throws on a non-numeric count and aborts the whole list; a count of "0"
            // drops the stream, "3" keeps it.
            if (Integer.parseInt(serverStream.imagesTotal) > 0) {
                fotoStream.add(serverStream)
            }
        }

        //add adview
        val adConfig: ConfigChain = mAppConfig.reset().getMap("Advertisements").getArray("StreamsList")
        // Replacing mAppConfig's current map makes the following getString calls read the ad
        // entry; the reset() above restores the root before the next showStream.
        mMap = adConfig.getArrayItem(0).mMap
        mAppConfig.mMap = mMap
        val position = mAppConfig.getString("StreamPosition").mString

        if(position.isNotEmpty()){
            try {
                val imageName = mAppConfig.getString("MediaImageName").mString
                val tapTargetURLOrHTML = mAppConfig.getString("TapTargetUrl").mString
                val pos = position.toInt()
                // With StreamPosition "2" and five streams the ad lands at index 2; an empty list
                // forces index 0. A position past the list size or a non-numeric value throws, is
                // caught below, and no ad is added.
                val cleanPos = if(fotoStream.isNotEmpty()){pos}else{0}
                val cleanImageName = getCleanImageName(imageName)
                fotoStream.add(cleanPos, Model.ServerStream("AD", cleanImageName,tapTargetURLOrHTML))
            } catch (e: Exception) {
                Log.d("photostream ad ",e.message!!)
            }
        }

        // A list holding only the ad counts as non-empty and is shown.
        if (fotoStream.isEmpty()) {
            showLoadingErrorView(Constant.PHOTOSTREAM)
        } else {
            showContentView()
            requireView().findViewById<RecyclerView>(R.id.recyclerViewPhotoStream).apply {
                adapter = FotoStreamAdapter(fotoStream, this@PhotoStreamFragment.mAttributes) {
                    // A normal stream opens its details with the stream as extra; an ad opens a
                    // web view only when its tap target is non-empty, otherwise the tap does
                    // nothing.
                    if(it.streamType != "AD"){
                        startActivity(Intent(requireContext(), PhotoStreamDetailsActivity::class.java).putExtra("data", it))
                    }else{
                        if(it.streamInfo.isNotEmpty()){
                            startActivity(Intent(requireContext(), DetailActivity::class.java)
                                    .putExtra("data", it.streamInfo)
                                    .putExtra("fragment", WebViewFragment::class.java))
                        }
                    }
                }
            }
        }
    }

    private fun showLoadingView() {
        // Shown again for a refresh after the list was shown; each view replaces the one before.
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.VISIBLE
        val fragmentManager = childFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.frameLayoutHolder, LoadingFragment.newInstance())
        fragmentTransaction.commit()
    }

    private fun showLoadingErrorView(type: Int) {
        // Stops the refresh spinner; the holder stays visible so the error fragment covers the
        // list.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        val fragmentManager = childFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // The false argument is passed through to LoadingErrorFragment unchanged.
        fragmentTransaction.replace(R.id.frameLayoutHolder, LoadingErrorFragment.newInstance(type,false))
        fragmentTransaction.commit()
    }

    private fun showContentView() {
        // Hiding the holder reveals the list underneath; the loading fragment stays attached but
        // out of sight.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.GONE
    }


    // FRAGMENTINTERACTION
    fun onButtonPressed(action: Int) {
        // Forwards to the host, passing this fragment's class.
        mListener?.fragmentInteraction(action, javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host context must implement FragmentInteractionListener; any other host makes
        // attaching fail with an exception.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        // Cancelling here keeps a late reply from reaching views that no longer exist.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so it is not held after detaching.
        mListener = null
    }

    fun applyTheme(){

    }

}
