/*
 * Fetches car locations and posts this device's coordinates through ApiService, using the key from
 * Authorization and the realm from default shared preferences. getLocations hands results to
 * listener on the main thread with code 200, while sendLocation ignores its answer and only logs
 * errors. Both add their subscriptions to one CompositeDisposable, which destroy clears.
 */
package framework.base

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.util.Authorization
import framework.helper.Attributes
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.EOFException
import org.json.JSONObject

class ApiMaps(val context: Context, val listener: (code: Int, data: MutableList<Model.Car>) -> Unit) {

    private var mAttributes: Attributes? = null
    val disposable = CompositeDisposable()

    /**
     * Built on the first request, not when ApiMaps is constructed.
     */
    val apiService: ApiService by lazy {
        ApiService.createApiService()
    }

    fun generate(): ApiMaps = this

    fun getLocations(): ApiMaps {
        val shared = PreferenceManager.getDefaultSharedPreferences(context)
        // The !! below throws NullPointerException synchronously if Authorization has no key,
        // before any request is made.
        val key = Authorization(context).key
        // Each call's request joins disposable, so destroy cancels every pending one.
        disposable.add(apiService.getLocations(
            key!!,
            shared.getString("realm", "")
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    listener.invoke(200, result)
                },
                { error ->
                    Log.d("error", error.toString())
                    // Only an empty answer reaches listener, as 200 with an empty list; any other
                    // error is just logged and listener is not called.
                    if (error is EOFException) {
                        listener.invoke(200, ArrayList())
                    }
                }
            ))
        return this
    }

    fun sendLocation(userId: String, lat: Double, lon: Double): ApiMaps {
        val shared = PreferenceManager.getDefaultSharedPreferences(context)
        val key = Authorization(context).key
        val json = JSONObject()
        // Coordinates are sent as JSON strings, so lat 52.5 becomes "52.5".
        json.put("lat", "$lat")
        json.put("lon", "$lon")
        disposable.add(apiService.sendLocation(
            authToken = key!!,
            realm = shared.getString("realm", ""),
            userId = userId, paramsJson = json.toString()
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { },
                { error ->
                    Log.d("error", error.toString())
                }
            ))
        return this
    }

    fun destroy() {
        // clear disposes pending requests but leaves the container usable, so a later getLocations
        // or sendLocation still subscribes.
        disposable.clear()
    }

}
