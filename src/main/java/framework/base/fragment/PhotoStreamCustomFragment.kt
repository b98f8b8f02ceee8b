/*
 * Shows a list of photo streams from a Model.PhotoStream, either one passed in the arguments or
 * one downloaded by loadFotoStream. onViewCreated loads the app config and theme, applies list
 * colours, the background and the rating flag, then shows any passed-in stream. showStream drops
 * empty streams, inserts a configured advertisement entry and hands the list to FotoStreamAdapter,
 * whose clicks open detail activities. Loading and error states are child fragments added into
 * frameLayoutHolder, and showContentView hides that holder. mAppConfig and mAttributes are set in
 * onViewCreated, so showStream must not run before it.
 */
package framework.base.fragment

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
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
import java.io.IOException
import java.io.ObjectInputStream
import kotlinx.android.synthetic.main.fragment_photo_stream.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 * Use the [PhotoStreamCustomFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PhotoStreamCustomFragment : Fragment(), View.OnClickListener, FragmentInteractionListener
	{
	private var mListener: FragmentInteractionListener? = null
	// Set in showStream to the first entry of the Advertisements StreamsList config, and also
	// assigned to mAppConfig.mMap.
	lateinit var mMap: Map<String, Any>
	private lateinit var mAppConfig: ConfigChain
	private lateinit var mAttributes: Attributes
	// Created on first use, which here is the first loadFotoStream call.
	val apiService: ApiService by lazy { ApiService.create() }
	// Holds the subscription of the most recent download.
	var disposable: Disposable? = null

	companion object
		{
		fun newInstance(fotoStream: Model.PhotoStream) =
			PhotoStreamCustomFragment().apply {
				// onViewCreated reads the stream back from the arguments under the same
				// "fotoStream" key.
				arguments = Bundle().apply { putSerializable("fotoStream", fotoStream) }
				}
		}

	override fun fragmentInteraction(action: Int, javaClass: Class<*>)
		{
		}
	
	override fun onClick(view: View?) {
        when (view!!.id) {
			}
        }

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
		{
		return inflater.inflate(R.layout.fragment_photo_stream, container, false) }

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

        // Pull-to-refresh is switched off, and the show methods below only reset its indicator.
        swipeRefreshLayout.isRefreshing = false
        swipeRefreshLayout.isEnabled = false

		// fs may be null or of another type, and only a Model.PhotoStream is shown.
		val fs = arguments?.get("fotoStream")
		
		mAppConfig = ConfigChain(requireContext()).load(ConfigChain.APPCONFIG)

        val itemDecorator = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)

        val drawable: Drawable = ContextCompat.getDrawable(requireContext(), R.drawable.divider)!!
        itemDecorator.setDrawable(drawable)

		recyclerViewPhotoStream.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        recyclerViewPhotoStream.addItemDecoration(itemDecorator)

	    val appTheme = ConfigChain(requireContext()).load(ConfigChain.APPTHEME)

		// Each of the three lookups calls reset() first on the same appTheme object. Each walks
		// Components and StreamsList, and the two text colours then go on into Cell.
		val headlineColor: Int = appTheme.reset()
			.getMap(AppTheme.COMPONENTS)
			.getMap(AppTheme.STREAMSLIST)
			.getMap(AppTheme.CELL)
			.getColor(AppTheme.HEADLINECOLOR)

		val textColor: Int = appTheme.reset()
			.getMap(AppTheme.COMPONENTS)
			.getMap(AppTheme.STREAMSLIST)
			.getMap(AppTheme.CELL)
			.getColor(AppTheme.TEXTCOLOR)

		val backgroundColor: Int = appTheme.reset()
			.getMap(AppTheme.COMPONENTS)
			.getMap(AppTheme.STREAMSLIST)
			.getColor(AppTheme.BACKGROUNDCOLOR)

		mAttributes = Attributes()
            
		mAttributes.setTitleColor(headlineColor)
		mAttributes.setTextColor(textColor)

		constraintLayoutRoot.setBackgroundColor(backgroundColor)

		// An empty background image setting keeps the plain colour. Otherwise the drawable is
		// looked up by the fixed name "background" in the app package, not by the configured
		// value.
		if (appTheme.reset().getMap(AppTheme.THEME_ASSETS).getString(AppTheme.VIEWSBACKGROUNDIMAGE).mString.isEmpty())
			{ constraintLayoutRoot.setBackgroundColor(backgroundColor) }
		else
			{
            val resID: Int = resources.getIdentifier("background", "drawable", requireContext().packageName)
			imageViewBackground.setBackgroundImage(ResourcesCompat.getDrawable(resources, resID, null)!!)
			}

		// Enabled defaults to true, so ratings are hidden only when the config sets it to false.
		if (!mAppConfig.getMap("Ratings").getBoolean("Enabled", true).mBoolean) mAttributes.setShowRating(false)

		if (fs is Model.PhotoStream) showStream(fs)
		}

	override fun onResume()
		{
		super.onResume()
		}

	@Throws(IOException::class, ClassNotFoundException::class, JSONException::class)
	fun loadFotoStream()
		{
		showLoadingView()
	
		val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
		// The file must hold a serialized Map whose "Camera" entry is a map with a String
		// UploadSearchRadius; otherwise the cast throws.
		val input = ObjectInputStream(requireContext().openFileInput("map_any.txt"))
		@Suppress("UNCHECKED_CAST") val map_any = input.readObject() as Map<String, Any>
		input.close()
	
		val key: String? = Authorization(requireContext()).key
		val jsonObject = JSONObject()
        jsonObject.put("favorites", JSONArray())
        jsonObject.put("friends", JSONArray())
		// Defaults are used when nothing is stored: "0.0" for each coordinate and "de-DE" for the
		// locale.
		jsonObject.put("lat", preferences.getString("latitude", "0.0"))
		jsonObject.put("lon", preferences.getString("longitude", "0.0"))
		jsonObject.put("locale", preferences.getString("language", "de-DE"))
		@Suppress("UNCHECKED_CAST") val map = map_any.get("Camera") as Map<String, Any>
		jsonObject.put("radius", map.get("UploadSearchRadius") as String)
		jsonObject.put("realm", map_any["realm"])
	
		val json = jsonObject.toString()

		// The request runs on the io scheduler, and its result is handled on the main thread,
		// where the views are touched.
		disposable = apiService.getPhotoStream(key!!, json)
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe (
				{
                it ->

                val gson = com.google.gson.Gson()
                // The response is turned back into JSON with Gson and cached together with its
                // download time, then displayed.
                val jsonString = gson.toJson(it)

                // save photostream content as string
                preferences.edit().putString("fotostream_content", jsonString).apply()

                // save time of the last photostream download
                preferences.edit().putLong("fotostream_timestamp", System.currentTimeMillis()).apply()

				showStream(it) },
			{
				// Any failure shows the ERROR view without a retry button.
				showLoadingErrorView(Constant.ERROR, false)
				}
			)
		}

    private fun showStream(fotoStreamTemp: Model.PhotoStream)
		{
        // Only streams with a positive imagesTotal are kept, so one with zero images is dropped.
        val fotoStream: MutableList<Model.ServerStream> = arrayListOf()
        
        // remove empty streams
        fotoStreamTemp.allAvailableStreams.forEach { serverStream ->
            if (serverStream.imagesTotal.toInt() > 0)
                fotoStream.add(serverStream)
        }
		
		// After this assignment, the getString calls below read from that advertisement entry
		// rather than from the config root.
		mMap = mAppConfig.reset().getMap("Advertisements").getArray("StreamsList").getArrayItem(0).mMap
		mAppConfig.mMap = mMap

		val position: String = mAppConfig.getString("StreamPosition").mString
		var mediaImageName = ""
		var tapTargetURL = ""

		// insert the advertisement at its configured position, or first if there are no streams
		if (position.isNotEmpty())
            {
			try
				{
                mediaImageName = mAppConfig.getString("MediaImageName").mString
                tapTargetURL = mAppConfig.getString("TapTargetUrl").mString
                val index: Int = position.toInt()

                // With StreamPosition 2 and five streams, the ad becomes the third entry, and with
                // no streams it becomes the only entry. A non-numeric position or one above the
                // list size throws inside the try, is logged, and no ad is added.
                fotoStream.add(if (fotoStream.isEmpty()) 0 else index, Model.ServerStream("AD", getCleanImageName(mediaImageName), tapTargetURL))
                }
			catch (e: Exception) { Log.d("photostream ad ", e.message!!) }
            }
		
		// The list is empty only when every stream was dropped and no ad was inserted, which shows
		// the PHOTOSTREAM error view.
		if (fotoStream!!.isEmpty())
			showLoadingErrorView(Constant.PHOTOSTREAM, false)
		else
			{
			showContentView()

			recyclerViewPhotoStream.adapter = FotoStreamAdapter(fotoStream, mAttributes) {
				// An AD entry opens the WebViewFragment through DetailActivity with its
				// streamInfo, and it does nothing when streamInfo is empty. Any other entry opens
				// PhotoStreamDetailsActivity with the whole stream.
				if (it.streamType == "AD")
					{
					if (it.streamInfo.isNotEmpty())
						startActivity(Intent(context, DetailActivity::class.java).putExtra("data", it.streamInfo).putExtra("fragment", WebViewFragment::class.java))
					}
				else
					startActivity(Intent(context, PhotoStreamDetailsActivity::class.java).putExtra("data", it))
				}
			}
		}

	private fun showLoadingView() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        val fragment: Fragment = LoadingFragment.newInstance()
        // add() stacks a new fragment on each call instead of replacing the previous one.
        fragmentTransaction.add(R.id.frameLayoutHolder, fragment)
        fragmentTransaction.commit()
    }

	private fun showLoadingErrorView(type: Int, showButton: Boolean) {
        swipeRefreshLayout.isRefreshing = false

        val fragmentTransaction = childFragmentManager.beginTransaction()
        val fragment: Fragment = LoadingErrorFragment.newInstance(type, showButton)
        fragmentTransaction.add(R.id.frameLayoutHolder, fragment)
        fragmentTransaction.commit()
    }

	private fun showContentView() {
        swipeRefreshLayout.isRefreshing = false
        // Hiding the holder covers the loading and error fragments without removing them.
        frameLayoutHolder.visibility = View.GONE
    }
	
	fun onButtonPressed(action: Int) { mListener?.fragmentInteraction(action, javaClass) }

    override fun onAttach(context: Context) 
		{
		super.onAttach(context)
        // The host activity must implement FragmentInteractionListener, or attaching fails with a
        // RuntimeException.
        if (context is FragmentInteractionListener) mListener = context
		else throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener") }

    override fun onDetach() 
		{
		super.onDetach()
        mListener = null }

	override fun appThemeChanger(theme: String)
		{
		}

	fun applyTheme()
		{
		}
	}
