/*
 * Shows a team's detail screen: onViewCreated sizes the header images and sets the background for
 * the host app, which it finds from the cleaned package name. It then reads the team id and info
 * strings from the arguments, sets up a vertical list and calls loadContent. loadContent picks a
 * base address for the app, appends the team id, adds a loading fragment to the holder frame and
 * subscribes to apiService.teamData. Results go to TeamDataConsumer with this fragment, and errors
 * add a retry error fragment. The disposable field is shared by loadContent and onDestroyView, so
 * only the latest request stays subscribed. The host must implement FragmentInteractionListener,
 * and any interaction sent back here reloads the data.
 */
package framework.base.vbl

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.App
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.fragment.LoadingErrorFragment
import framework.base.fragment.LoadingFragment
import framework.base.rest.ApiService
import framework.base.rest.ApiService.Companion.createApiService
import framework.base.setBackgroundColor as setThemeBackgroundColor
import framework.base.setBackgroundImage
import framework.helper.cleanPackageName
import framework.helper.dpToPx

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class TeamFragment : Fragment(), FragmentInteractionListener {

    /**
     * Set in onAttach from the host context and cleared in onDetach, so onButtonPressed reaches
     * the host only while the fragment is attached and does nothing otherwise.
     */
    private var mListener: FragmentInteractionListener? = null

    /**
     * Holds the subscription of the latest teamData request; loadContent disposes it before
     * starting another, and onDestroyView disposes it so no result arrives after the views are
     * gone.
     */
    var disposable: Disposable? = null
    /**
     * Built in loadContent from a base chosen by app with teamId appended.
     */
    private var url = ""
    /**
     * Created on first access, which is the first loadContent call.
     */
    val apiService: ApiService by lazy {
        createApiService()
    }
    /**
     * Taken from the "data" argument and appended to the request address.
     */
    private var teamId = ""
    /**
     * Taken from the "info" argument; internal so other code in this package can read it.
     */
    internal var teamInfo = ""

    override fun appThemeChanger(theme: String) {
        TODO("not implemented")
    }

    /**
     * Whatever action or class is passed, the team data is requested again.
     */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        loadContent()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_team, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Header size and background depend on which app the shared code runs in
        if (requireContext().packageName.cleanPackageName() == App.LNVTV
                || requireContext().packageName.cleanPackageName() == App.BELGIANVOLLEYLEAGUE
                || requireContext().packageName.cleanPackageName() == App.NVAUSA) {
            // These three apps share a compact header: 100dp high with no padding, the logo 90dp
            // from the top and a white root.
            requireView().findViewById<ImageView>(R.id.imageViewTeam).layoutParams.let {
                // The cast requires the image's parent to be a ConstraintLayout; any other parent
                // throws ClassCastException here.
                val params = it as ConstraintLayout.LayoutParams
                params.height = dpToPx(100)
                // Assigning layoutParams again requests a new layout, so the changed height takes
                // effect.
                requireView().findViewById<ImageView>(R.id.imageViewTeam).layoutParams = params
                requireView().findViewById<ImageView>(R.id.imageViewTeam).setPadding(dpToPx(0), dpToPx(0), dpToPx(0), dpToPx(0))
            }

            requireView().findViewById<ImageView>(R.id.imageViewTeamLogo).layoutParams.let {
                val params = it as ConstraintLayout.LayoutParams
                params.topMargin = dpToPx(90)
                requireView().findViewById<ImageView>(R.id.imageViewTeamLogo).layoutParams = params
            }
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutRoot).setBackgroundColor(Color.WHITE)
        } else if (requireContext().packageName.cleanPackageName() == App.DVVPOKAL) {
            // A taller 200dp header with 8dp padding, the logo moved down to 160dp and a fixed
            // background color.
            requireView().findViewById<ImageView>(R.id.imageViewTeam).layoutParams.let {
                val params = it as ConstraintLayout.LayoutParams
                params.height = dpToPx(200)
                requireView().findViewById<ImageView>(R.id.imageViewTeam).layoutParams = params
                requireView().findViewById<ImageView>(R.id.imageViewTeam).setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            }
            requireView().findViewById<ImageView>(R.id.imageViewTeamLogo).layoutParams.let {
                val params = it as ConstraintLayout.LayoutParams
                params.topMargin = dpToPx(160)
                requireView().findViewById<ImageView>(R.id.imageViewTeamLogo).layoutParams = params
            }
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutRoot).setBackgroundColor(Color.parseColor("#90cdc1"))
        } else if (requireContext().packageName.cleanPackageName() == App.VBLSUPERCUP) {
            // Same sizes as the previous branch, but the colors come from the app theme config
            // instead of fixed values.
            requireView().findViewById<ImageView>(R.id.imageViewTeam).layoutParams.let {
                val params = it as ConstraintLayout.LayoutParams
                params.height = dpToPx(200)
                requireView().findViewById<ImageView>(R.id.imageViewTeam).layoutParams = params
                requireView().findViewById<ImageView>(R.id.imageViewTeam).setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            }
            requireView().findViewById<ImageView>(R.id.imageViewTeamLogo).layoutParams.let {
                val params = it as ConstraintLayout.LayoutParams
                params.topMargin = dpToPx(160)
                requireView().findViewById<ImageView>(R.id.imageViewTeamLogo).layoutParams = params
            }

            // The config is walked twice, each time after reset(): once through components and
            // content hub to the background color, and once through theme assets to the background
            // image setting.
            val configChain = ConfigChain(requireContext()).load("apptheme".toLowerCase())
            val colormap = configChain.reset()
                    .getMap(AppTheme.COMPONENTS)
                    .getMap(AppTheme.CONTENTHUB)
            val colorBackground = colormap.getColor(AppTheme.BACKGROUNDCOLOR)
            val backgroundImage = configChain.reset()
                    .getMap(AppTheme.THEME_ASSETS)
                    .getString(AppTheme.VIEWSBACKGROUNDIMAGE).mString
            requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutRoot).setThemeBackgroundColor(colorBackground)
            // Only whether the image setting is non-empty matters: its text is not used, and the
            // drawable named "background" in this app's package is shown instead.
            if (backgroundImage.length > 0) {
                val resID = resources.getIdentifier("background", "drawable", requireContext().getPackageName())
                requireView().findViewById<ImageView>(R.id.imageViewBackground).setBackgroundImage(ResourcesCompat.getDrawable(resources, resID, null)!!)
            }
        }

        // Both arguments are required: a missing bundle or key makes !! throw NullPointerException
        // here.
        teamId = arguments?.getString("data")!!
        teamInfo = arguments?.getString("info")!!

        requireView().findViewById<RecyclerView>(R.id.recyclerViewTeam).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Runs only after teamId is set, because loadContent appends it to the address.
        loadContent()
    }

    fun loadContent() {
        // The app groups match the header branches above: the three compact-header apps share one
        // base, and DVVPOKAL and VBLSUPERCUP share another.
        if (requireContext().packageName.cleanPackageName() == App.LNVTV
                || requireContext().packageName.cleanPackageName() == App.BELGIANVOLLEYLEAGUE
                || requireContext().packageName.cleanPackageName() == App.NVAUSA) {
            url = "http://league-api.example/api/api-teamdetails.php?teamid="
        } else if (requireContext().packageName.cleanPackageName() == App.DVVPOKAL
                || requireContext().packageName.cleanPackageName() == App.VBLSUPERCUP) {
            url = "https://apihub.sams-server.de:9080/YOUR_API_KEY/get/"
        }

        // For example, teamId "42" on one of the first three apps gives the base ending in
        // "teamid=" followed by 42.
        url += teamId

        // The loading fragment is added to the holder before the request starts.
        showLoadingView()

        // The request runs on the io scheduler and results arrive on the main thread, so both
        // consumers can touch views. Each call replaces the stored subscription and the request
        // still running.
        disposable?.dispose()
        disposable = apiService.teamData(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        TeamDataConsumer(this),
                        Consumer<Throwable> {
                            // Any error from the request or its mapping ends here and adds the
                            // error fragment with type Constant.RETRY.
                            showLoadingErrorView(Constant.RETRY)
                        })
    }

    private fun showLoadingView() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        // add, not replace, so each call stacks another fragment in the holder.
        fragmentTransaction.add(R.id.frameLayoutHolder, LoadingFragment.newInstance())
        fragmentTransaction.commit()
    }

    private fun showLoadingErrorView(type: Int) {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        // Also added on top of whatever the holder already contains.
        fragmentTransaction.add(R.id.frameLayoutHolder, LoadingErrorFragment.newInstance(type))
        fragmentTransaction.commit()
    }

    internal fun showContentView() {
        // Hiding the holder hides every loading or error fragment stacked in it at once.
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.GONE
    }

    fun onButtonPressed(action: Int) {
        // Passes this fragment's class so the listener can tell which fragment sent the action.
        mListener?.fragmentInteraction(action, javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener is rejected with a RuntimeException when the
        // fragment attaches.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        // Disposed before the view is torn down, so a late response or error does not reach views
        // that no longer exist.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    companion object {

        /**
         * The bundle must hold the "data" and "info" strings, or onViewCreated throws.
         */
        fun newInstance(bundle: Bundle): TeamFragment {
            val fragment = TeamFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
