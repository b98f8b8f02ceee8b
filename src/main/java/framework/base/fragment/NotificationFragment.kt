/*
 * Fetches the user's notifications from the server and shows them in a vertical list. While
 * loading, on failure or when nothing arrives, a child fragment in a holder frame takes the list's
 * place. onViewCreated sizes an optional header image, sets up the list and starts the first load.
 * loadNotifications shows the loading fragment, requests the data with the stored key, realm and
 * language, and on the main thread picks one of three outcomes. The fragment also implements
 * FragmentInteractionListener itself, and any call to its fragmentInteraction restarts the load.
 */
package framework.base.fragment

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.adapter.NotificationAdapter
import framework.base.constant.Constant
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.util.Authorization
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class NotificationFragment : Fragment(), View.OnClickListener, FragmentInteractionListener {

    /**
     * Built lazily on the first load.
     */
    val apiService: ApiService by lazy { ApiService.createApiService() }
    /**
     * Holds the current request; each load replaces it, and onDestroyView disposes whichever one
     * is held.
     */
    var disposable: Disposable? = null
    private var mListener: FragmentInteractionListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    /**
     * Maps approve to Constant.NEXT and decline to Constant.CANCEL by comparing the clicked view's
     * id; a null view or any other id does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            requireView().findViewById<Button>(R.id.buttonApprove).id -> {
                onButtonPressed(Constant.NEXT)
            }
            requireView().findViewById<Button>(R.id.buttonDecline).id -> {
                onButtonPressed(Constant.CANCEL)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //****** HEADER SETUP *********************************************
        val identifierHeader = resources.getIdentifier("header_pushnotifications", "drawable", requireContext().getPackageName())
        // getIdentifier returns 0 when the app has no drawable of that name; the header image then
        // keeps its layout setting.
        if (identifierHeader != 0) {
            requireView().findViewById<ImageView>(R.id.imageViewHeader).visibility = View.VISIBLE
            val headerImage = ResourcesCompat.getDrawable(resources, identifierHeader, null)

            // Posting defers the sizing until the view has been laid out, so width holds its
            // measured value instead of 0.
            requireView().findViewById<ImageView>(R.id.imageViewHeader).post(java.lang.Runnable {
                val width = requireView().findViewById<ImageView>(R.id.imageViewHeader).width
                // Keeps the drawable's aspect ratio: a 1080 px wide view showing an 800×400 image
                // gets a height of 1080 × 0.5 = 540.
                val height = width.toFloat() * (headerImage!!.intrinsicHeight.toFloat() / headerImage!!.intrinsicWidth.toFloat())
                val params = LinearLayout.LayoutParams(width, height.toInt())
                requireView().findViewById<ImageView>(R.id.imageViewHeader).layoutParams = params
                requireView().findViewById<ImageView>(R.id.imageViewHeader).setImageDrawable(headerImage)
            })
        }

        //****** NAVBAR COLOR SETUP ***************************************
        //****** RECY VIEW SETUP ******************************************
        val recyclerViewNotification = requireView().findViewById<RecyclerView>(R.id.recyclerViewNotification)
        recyclerViewNotification.setLayoutManager(LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false))

        loadNotifications()
    }

    fun loadNotifications() {
        showLoadingView()
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Language defaults to "de-DE" and realm to an empty string when not stored; the
        // authorization key is asserted non-null.
        val lang = prefs.getString("language", "de-DE")
        val realm = prefs.getString("realm", "")
        disposable = apiService.getNotifications(Authorization(requireContext()).getKey()!!, realm!!, lang!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result: List<Model.NotificationItem> ->
                    if (result.size < 1) {
                        showLoadingNoContentView()
                    } else {
                        showContentView()

                        //****** RECY VIEW INIT *******************************************
                        val adapter = NotificationAdapter(result, { })
                        requireView().findViewById<RecyclerView>(R.id.recyclerViewNotification).adapter = adapter
                    }
                },
                { _ ->
                    showLoadingErrorView()
                })
    }

    //****** LOADING *************************************************************
    private fun showLoadingView() {
        // commit schedules the swap asynchronously on the main thread and throws if the fragment's
        // state was already saved.
        val transaction = childFragmentManager.beginTransaction()
        // Each call replaces the child fragment that was in the holder.
        transaction.replace(R.id.frameLayoutHolder, LoadingFragment.newInstance())
        transaction.commit()
    }

    private fun showLoadingErrorView() {
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.frameLayoutHolder, LoadingErrorFragment.newInstance(Constant.NOTIFICATION))
        transaction.commit()
    }

    private fun showLoadingNoContentView() {
        val transaction = childFragmentManager.beginTransaction()
        // The no-content case reuses the error fragment, told apart by
        // Constant.NOTIFICATION_CONTENT and the false flag.
        transaction.replace(R.id.frameLayoutHolder, LoadingErrorFragment.newInstance(Constant.NOTIFICATION_CONTENT, false))
        transaction.commit()
    }

    private fun showContentView() {
        // Hiding the holder uncovers the list; the three loading functions only swap the child
        // fragment and leave this visibility as it is.
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.GONE
    }

    fun onButtonPressed(action: Int) {
        // Does nothing once onDetach has cleared the listener.
        mListener?.fragmentInteraction(action, javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement FragmentInteractionListener; any other context makes attaching
        // fail with a RuntimeException.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        // Disposing keeps the result callbacks, which use requireView and childFragmentManager,
        // from running after the view is gone.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Ignores both arguments: any interaction reported to this fragment reloads the notifications.
     */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        loadNotifications()
    }

    /**
     * Theme changes reported here are ignored.
     */
    override fun appThemeChanger(theme: String) {}

    companion object {
        /**
         * Takes no arguments; every input is read from shared preferences when a load starts.
         */
        fun newInstance() =
            NotificationFragment()
    }
}
