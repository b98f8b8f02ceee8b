package framework.base

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.util.Authorization
import framework.helper.Attributes
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.EOFException

/**
 * Runs the chat-list request and passes the result to listener with code 200 on the main thread.
 * Call destroy when the owner goes away.
 */
class ApiChat(val context: Context, val listener: (code: Int, data: MutableList<Model.Chat>) -> Unit) {

    private var mAttributes: Attributes? = null
    var disposable: Disposable? = null
    val apiService: ApiService by lazy {
        ApiService.createApiService()
    }

    fun generate(): ApiChat = this

    fun loadContent(): ApiChat {

        val shared = PreferenceManager.getDefaultSharedPreferences(context)

        // The key is asserted non-null, so a missing key throws before any request starts. Realm
        // and user id fall back to empty strings.
        val key = Authorization(context).key
        disposable = apiService.getChatList(
            key!!,
            realm = shared.getString("realm", ""),
            userId = shared.getString("user_id", "")
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    listener.invoke(200, result)
                },
                { error ->
                    Log.d("error", error.toString())
                    if (error is EOFException) {
                    }
                }
            )
        // Returns this for call chaining.
        return this
    }

    fun destroy() {
        disposable?.dispose()
    }


}
