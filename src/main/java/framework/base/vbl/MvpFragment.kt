/*
 * Shows the MVP vote for a match in two parallel categories, female and male, each as a voting
 * prompt, a notice or the announced winner. loadContent picks a voting file from the app package
 * and downloads the data on an IO thread. Meanwhile a loading or error child fragment sits in a
 * holder frame, and showContent renders the result on the main thread before the holder is hidden.
 * applyTheme runs in onViewCreated and sets the highlight colour that showContent later reads, and
 * onResume reloads every time the fragment returns to the foreground. The download subscription is
 * kept so onDestroyView can dispose it.
 */
package framework.base.vbl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.App
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.fragment.LoadingErrorFragment
import framework.base.fragment.LoadingFragment
import framework.base.fragment.WebViewFragment
import framework.base.rest.ApiService
import framework.base.rest.ApiService.Companion.createApiService
import framework.base.rest.ApiService.Companion.createDownloadService
import framework.base.setBackgroundColor
import framework.base.setBackgroundImage
import framework.base.util.CustomException
import framework.helper.cleanPackageName

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Besides handling its own view, it acts as a FragmentInteractionListener and forwards button
 * actions to the host activity's listener.
 */
class MvpFragment : Fragment(), View.OnClickListener, FragmentInteractionListener {
    private var type: Int = 0
    /**
     * Highlight colour read by applyTheme and applied to every status and winner text in
     * showContent; it stays 0 until applyTheme has run.
     */
    private var mTextColor: Int = 0
    /**
     * Host activity's listener, set in onAttach and cleared in onDetach.
     */
    private var mListener: FragmentInteractionListener? = null
    /**
     * Subscription from the most recent loadContent call; onDestroyView disposes it.
     */
    var disposable: Disposable? = null
    private val teamsList: MutableList<VblModel.Team> = mutableListOf()
    private val playerVotingList: MutableList<VblModel.PlayerVoting> = mutableListOf()

    /**
     * Both arguments are ignored, so any interaction call reloads the whole content.
     */
    override fun fragmentInteraction(action: Int, javaClass: Class<*>) {
        loadContent()
    }

    /**
     * Created on first access; loadContent requests the voting data through this service.
     */
    val downloadService: ApiService by lazy {
        createDownloadService()
    }

    val apiService: ApiService by lazy {
        createApiService()
    }

    override fun appThemeChanger(theme: String) {

    }

    override fun onClick(view: View?) {

    }

    companion object {
        /**
         * Takes no arguments; everything shown is loaded from the network and preferences.
         */
        fun newInstance() = MvpFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mvp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The header drawable is looked up by name at runtime, so that name must exist among this
        // package's drawables for the non-null assertion below to hold.
        val resourceName = ConstantVbl().getMvpHeaderName()
        val resourceId = resources.getIdentifier(resourceName, "drawable", requireContext().packageName)

        val drawable = ResourcesCompat.getDrawable(resources, resourceId, null)
        setBackgroundImage(requireView().findViewById(R.id.imageViewHeader), drawable!!)

        // Must run after the view exists, and before onResume's loadContent renders text, so
        // mTextColor is already set.
        applyTheme()

        requireView().findViewById<ImageView>(R.id.imageViewHeader).setOnClickListener {
            // The URL is read when the header is clicked, and an empty URL leaves the header
            // without any action.
            if (ConstantVbl().getMvpHeaderUrl(requireContext()).isNotEmpty()) {
                startActivity(
                    Intent(context, DetailActivity::class.java)
                        .putExtra("data", ConstantVbl().getMvpHeaderUrl(requireContext()))
                        .putExtra("fragment", WebViewFragment::class.java)
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Reloading on every resume refreshes the voted flags, for example after the user returns
        // from the voting screen.
        loadContent()
    }

    fun applyTheme() {
        val chain = ConfigChain(requireContext()).load(ConfigChain.APPTHEME)

        // Each lookup path starts with reset() on the same chain object.
        mTextColor = chain
            .reset()
            .getMap(AppTheme.COMPONENTS)
            .getMap(AppTheme.DEFAULT)
            .getColor(AppTheme.HIGHLIGHTCOLOR)

        // With no background image configured, only the content-hub colour is set; otherwise the
        // same colour is set and the "background" drawable is drawn over it.
        if (chain.reset().getMap(AppTheme.THEME_ASSETS)
                .getString(AppTheme.VIEWSBACKGROUNDIMAGE).mString.length == 0
        ) {
            setBackgroundColor(requireView().findViewById(R.id.constraintLayoutRoot), chain
                .reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.CONTENTHUB)
                .getColor(AppTheme.BACKGROUNDCOLOR))
        } else {
            setBackgroundColor(requireView().findViewById(R.id.constraintLayoutRoot), chain
                .reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.CONTENTHUB)
                .getColor(AppTheme.BACKGROUNDCOLOR))

            val resourceName = "background"
            val resourceId = resources.getIdentifier(resourceName, "drawable", requireContext().packageName)

            val drawable = ResourcesCompat.getDrawable(resources, resourceId, null)

            // The "background" drawable must exist in this package, as the non-null assertion
            // requires it.
            setBackgroundImage(requireView().findViewById(R.id.imageViewBackground), drawable!!)
        }
    }

    /**
     * Each call replaces the holder's view and shows the holder again, which showContentView
     * hides.
     */
    private fun showLoadingView() {
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.VISIBLE
        val transaction = childFragmentManager.beginTransaction()

        // replace keeps a single child in the holder, whichever view was there before.
        transaction.replace(R.id.frameLayoutHolder, LoadingFragment.newInstance())
        transaction.commit()
    }

    /**
     * The error view replaces the loading view in the same holder. The holder stays visible, so
     * the error covers the content.
     */
    private fun showLoadingErrorView(type: Int) {
        val transaction = childFragmentManager.beginTransaction()

        transaction.replace(R.id.frameLayoutHolder, LoadingErrorFragment.newInstance(type))
        transaction.commit()
    }

    /**
     * Only hides the holder; the last child fragment stays inside it, invisible.
     */
    private fun showContentView() {
        requireView().findViewById<FrameLayout>(R.id.frameLayoutHolder).visibility = View.GONE
    }

    fun loadContent() {
        var file = ""

        // Example: if the cleaned package name equals App.DVVPOKAL, the DVV file is used; any
        // package other than the two listed leaves file empty.
        when (cleanPackageName(requireContext().packageName)) {
            App.DVVPOKAL -> {
                file = ConstantVbl.FILE_DVV
            }
            App.VBLSUPERCUP -> {
                file = ConstantVbl.FILE_VBL
            }
        }

        if (file.isEmpty()) {
            // Thrown before any request is made; because onResume calls this, the fragment cannot
            // show in any other app.
            throw CustomException("voting file not set")
        }

        showLoadingView()

        // Falls back to an empty realm if none has been stored, and the value is passed on
        // unchanged.
        val realm = PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "")

        // The current time in milliseconds is sent as a string, so each request differs in that
        // argument.
        disposable = downloadService
            .mvpVotingData(realm, file, System.currentTimeMillis().toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Views are filled in first, and only then is the loading holder hidden, so the
                // user never sees half-filled views.
                showContent(it)
                showContentView()
            }, {
                // Any failure shows the error fragment; the holder stays visible, so the error
                // covers the content.
                showLoadingErrorView(Constant.ERROR)
            })
    }

    /**
     * Every call first resets both categories to a non-clickable info panel with the winner panel
     * hidden, so nothing from an earlier render carries over.
     */
    fun showContent(mvpData: VblModel.Mvp) {

        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFemaleInfo).isClickable = false
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutMaleInfo).isClickable = false

        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFemaleInfo).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFemale).visibility = View.GONE

        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutMaleInfo).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutMale).visibility = View.GONE

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Both flags default to false, so a user with no stored flags counts as not having voted.
        val votedFemale = prefs.getBoolean(ConstantVbl.FEMALE_VOTED_2018, false)
        val votedMale = prefs.getBoolean(ConstantVbl.MALE_VOTED_2018, false)

        requireView().findViewById<TextView>(R.id.textViewInfo).text = "Deine Stimme zählt! Wähle hier den Most Valuable Player (MVP) des Spiels! Die Wahl ist ab Beginn des 2. Satzes an dieser Stelle möglich."

        // Only the VBLSUPERCUP app toggles the general text: it stays visible while neither winner
        // has a name and is hidden once either does; other apps keep the layout's default
        // visibility.
        if (cleanPackageName(requireContext().packageName) == App.VBLSUPERCUP) {
            if (mvpData.female.winner.player.name.isEmpty() && mvpData.male.winner.player.name.isEmpty()) {
                requireView().findViewById<TextView>(R.id.textViewInfo).visibility = View.VISIBLE
            }
            else {
                requireView().findViewById<TextView>(R.id.textViewInfo).visibility = View.GONE
            }
        }

        // Four cases: choices present and not voted gives a clickable vote prompt; choices present
        // and voted gives a notice; no choices and no winner name gives a waiting notice; no
        // choices with a named winner shows the winner panel. Choices take priority over a winner.
        if (mvpData.female.choices.isNotEmpty()) {
            if (!votedFemale) {
                requireView().findViewById<TextView>(R.id.textViewFemaleInfo).text = "Jetzt abstimmen für die beste Spielerin."
                requireView().findViewById<TextView>(R.id.textViewFemaleInfo).setTextColor(mTextColor)

                requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFemaleInfo).isClickable = true
                // Opens the voting screen for the female category; the panel is only clickable in
                // this case.
                requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFemaleInfo).setOnClickListener {
                    startActivity(
                        Intent(context, DetailActivity::class.java)
                            .putExtra("data", ConstantVbl.FEMALE)
                            .putExtra("fragment", MvpVotingFragment::class.java)
                    )
                }
            }
            else {
                requireView().findViewById<TextView>(R.id.textViewFemaleInfo).text = "Du hast bereits an dem Voting teilgenommen. Der MVP wird bei der Siegerehrung bekannt gegeben."
                requireView().findViewById<TextView>(R.id.textViewFemaleInfo).setTextColor(mTextColor)
            }
        }
        else {
            if (mvpData.female.winner.player.name.isEmpty()) {
                requireView().findViewById<TextView>(R.id.textViewFemaleInfo).text = "Die Abstimmung der Frauen beginnt mit dem Spiel."
                requireView().findViewById<TextView>(R.id.textViewFemaleInfo).setTextColor(mTextColor)
            }
            else {
                requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFemaleInfo).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutFemale).visibility = View.VISIBLE

                // The photo and logo load only when their URLs are non-empty; otherwise the image
                // views keep what they showed before.
                if (mvpData.female.winner.player.photo.isNotEmpty()) {
                    Picasso.get().load(mvpData.female.winner.player.photo).into(requireView().findViewById<ImageView>(R.id.imageViewPlayerFemale))
                }

                if (mvpData.female.winner.team.teamLogo.isNotEmpty()) {
                    Picasso.get().load(mvpData.female.winner.team.teamLogo).into(requireView().findViewById<ImageView>(R.id.imageViewTeamLogoFemale))
                }

                // Example: name "Anna" with jersey number 7 renders as "Anna (7)".
                requireView().findViewById<TextView>(R.id.textViewPlayerNameFemale).text = mvpData.female.winner.player.name + " (" + mvpData.female.winner.player.jerseyNumber + ")"
                requireView().findViewById<TextView>(R.id.textViewPlayerNameFemale).setTextColor(mTextColor)
            }
        }

        // Follows the same four cases as the female block, using the male views and
        // ConstantVbl.MALE.
        if (mvpData.male.choices.isNotEmpty()) {
            if (!votedMale) {
                requireView().findViewById<TextView>(R.id.textViewMaleInfo).text = "Jetzt abstimmen für den besten Spieler."
                requireView().findViewById<TextView>(R.id.textViewMaleInfo).setTextColor(mTextColor)

                requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutMaleInfo).isClickable = true
                requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutMaleInfo).setOnClickListener {
                    startActivity(
                        Intent(context, DetailActivity::class.java)
                            .putExtra("data", ConstantVbl.MALE)
                            .putExtra("fragment", MvpVotingFragment::class.java)
                    )
                }
            }
            else {
                requireView().findViewById<TextView>(R.id.textViewMaleInfo).text = "Du hast bereits an dem Voting teilgenommen. Der MVP wird bei der Siegerehrung bekannt gegeben."
                requireView().findViewById<TextView>(R.id.textViewMaleInfo).setTextColor(mTextColor)
            }
        }
        else {
            if (mvpData.male.winner.player.name.isEmpty()) {
                requireView().findViewById<TextView>(R.id.textViewMaleInfo).text = "Die Abstimmung der Männer beginnt mit dem Spiel."
                requireView().findViewById<TextView>(R.id.textViewMaleInfo).setTextColor(mTextColor)
            }
            else {
                requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutMaleInfo).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutMale).visibility = View.VISIBLE

                if (mvpData.male.winner.player.photo.isNotEmpty()) {
                    Picasso.get().load(mvpData.male.winner.player.photo).into(requireView().findViewById<ImageView>(R.id.imageViewPlayerMale))
                }

                if (mvpData.male.winner.team.teamLogo.isNotEmpty()) {
                    Picasso.get().load(mvpData.male.winner.team.teamLogo).into(requireView().findViewById<ImageView>(R.id.imageViewTeamLogoMale))
                }

                requireView().findViewById<TextView>(R.id.textViewPlayerNameMale).text = mvpData.male.winner.player.name + " (" + mvpData.male.winner.player.jerseyNumber + ")"
                requireView().findViewById<TextView>(R.id.textViewPlayerNameMale).setTextColor(mTextColor)
            }
        }
    }

    /**
     * Forwards the action together with this fragment's class, and does nothing while no listener
     * is attached.
     */
    fun onButtonPressed(action: Int) {
        if (mListener != null) {
            mListener!!.fragmentInteraction(action, javaClass)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener; any other host throws as soon as the fragment
        // attaches.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        // Disposing before the view goes away stops a late result from calling requireView, which
        // would throw once the view is destroyed.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Once cleared, onButtonPressed becomes a no-op until the fragment attaches again.
        mListener = null
    }
}
