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
import retrofit2.HttpException
import java.io.EOFException

/**
 * Runs the chat-list request and passes the result to listener with code 200 on the main thread,
 * or an error's code with an empty list. Call destroy when the owner goes away.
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
                    // An empty answer is an empty list; any other error is handed on with its
                    // HTTP code (0 without an answer) and an empty list.
                    if (error is EOFException) {
                        listener.invoke(200, ArrayList())
                    } else {
                        listener.invoke((error as? HttpException)?.code() ?: 0, ArrayList())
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
