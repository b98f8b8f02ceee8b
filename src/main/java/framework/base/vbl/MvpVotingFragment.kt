/*
 * Shows a list of MVP candidates for one category and sends the user's vote for one of them.
 * onViewCreated applies the theme, reads the category into mType from the "data" argument and
 * starts loadTeamData. Once all four team requests have finished, loadContent downloads the voting
 * data, and showContent matches its choices to the loaded players and fills the RecyclerView. The
 * send button then passes the selected index to setMvp. teamsList, playerVotingList and
 * mSelectedItem carry state between these steps, and every request is held in disposable until the
 * view is destroyed.
 */
package framework.base.vbl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.App
import framework.base.constant.AppTheme
import framework.base.dialog.DecisionDialog
import framework.base.fragment.WebViewFragment
import framework.base.rest.ApiService
import framework.base.util.CustomException
import framework.base.setBackgroundColor as setThemeBackgroundColor
import framework.base.setBackgroundImage
import framework.base.vbl.VblModel.MvpData
import framework.base.vbl.VblModel.PlayerVoting
import framework.base.vbl.VblModel.Team
import framework.helper.cleanPackageName
import framework.helper.toast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers


/**
 * The host activity must implement FragmentInteractionListener, or onAttach throws.
 */
class MvpVotingFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach and nulled in onDetach, so onButtonPressed does nothing while detached.
     */
    private var mListener: FragmentInteractionListener? = null
    /**
     * Every request still running (the four teams load at once); cleared with the view.
     */
    val disposable = CompositeDisposable()
    /**
     * Base address that loadTeamData puts in front of each team path.
     */
    private var url = ConstantVbl.URL
    /**
     * Defaults to "male" unless the "data" argument replaces it. It picks the data section in
     * loadContent, the preference key and the request parameter in setMvp.
     */
    var mType = "male"
    /**
     * Both services are built lazily on first use: this one only by loadContent, apiService by the
     * team and vote requests.
     */
    val downloadService: ApiService by lazy { ApiSrv.create(ConstantVbl.URL).createDownloadService() }
    val apiService: ApiService by lazy { ApiSrv.create(ConstantVbl.URL).createApiService() }
    /**
     * Filled in the order the team responses arrive, and emptied before a retry round.
     */
    private val teamsList = mutableListOf<Team>()
    /**
     * Backs the adapter. The click handler keeps at most one entry flagged as selected, and
     * mSelectedItem is its index.
     */
    private val playerVotingList = mutableListOf<PlayerVoting>()
    /**
     * -1 means nothing is chosen, which the send button checks before voting.
     */
    private var mSelectedItem: Int = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_mvp_voting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()
        val identifier = resources.getIdentifier("mvp_header2020", "drawable", ctx.packageName)
        val image = requireView().findViewById<ImageView>(R.id.imageViewHeader)
        val drawable = ResourcesCompat.getDrawable(resources, identifier, null)!!
        image.setBackgroundImage(drawable)



        val theme = ConfigChain(ctx).load("apptheme".toLowerCase())
        val backgroundColor = theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.CONTENTHUB).getColor(AppTheme.BACKGROUNDCOLOR)
        // Only whether this themed value is non-empty matters. The image shown is the local
        // "background" drawable.
        val urlBGImageStr = theme.reset().getMap(AppTheme.THEME_ASSETS).getString(AppTheme.VIEWSBACKGROUNDIMAGE).mString

        var layout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutRoot)
        layout.setThemeBackgroundColor(backgroundColor)
        if (urlBGImageStr.length > 0) {
            val bgDraw = resources.getIdentifier("background", "drawable", ctx.packageName)
            val bg = requireView().findViewById<ImageView>(R.id.imageViewBackground)
            val draw = ResourcesCompat.getDrawable(resources, bgDraw, null)!!
            bg.setBackgroundImage(draw)
        }

        val textView = requireView().findViewById<TextView>(R.id.textViewInfo)
        textView.text = "Gib hier Deine Stimme durch das Tippen auf einen der vorgeschlagenen Spieler ab:"

        applyTheme()
        val progressBarLaoder = requireView().findViewById<ProgressBar>(R.id.progressBarLaoder)
        progressBarLaoder.visibility = View.GONE
        // mType must be set before loadTeamData runs and before the voted-flag check below,
        // because both depend on it.
        arguments?.getString("data")?.let {
            mType = it
        }
        val recyclerViewMvp = requireView().findViewById<RecyclerView>(R.id.recyclerViewMvp)
        recyclerViewMvp.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
         // Content appears only after the team requests finish, so the list starts empty.
         loadTeamData()

        var button = requireView().findViewById<Button>(R.id.buttonSendMvp)
        button.setOnClickListener {
            // Without a selection a dialog is shown, worded for the category through
            // playerGenderType.
            if (mSelectedItem < 0) {
                DecisionDialog(requireContext()) { }.generate()
                    .setButtonRightName("OK")
                    .setTitle("keine Auswahl").setMessage("Du musst ${playerGenderType()} auswählen.").show()
                return@setOnClickListener
            }
            var button = requireView().findViewById<Button>(R.id.buttonSendMvp)
            // Disabled so the vote cannot be sent twice while the request runs. setMvp turns it
            // back on if the request fails.
            button.isEnabled = false
            setMvp()
        }

        val header = requireView().findViewById<ImageView>(R.id.imageViewHeader)
        header.setOnClickListener {
            // An empty header URL makes tapping the header do nothing.
            if (ConstantVbl().getMvpHeaderUrl(requireContext()).length > 0)
                startActivity(
                    Intent(context, DetailActivity::class.java).putExtra("data", ConstantVbl().getMvpHeaderUrl(requireContext()))
                .putExtra("fragment", WebViewFragment::class.java))
        }

        var pref = PreferenceManager.getDefaultSharedPreferences(context)
        // Any mType other than FEMALE uses the male key. setMvp sets these flags on success, so a
        // vote already recorded on this device keeps the button disabled.
        if (pref.getBoolean(if (mType == ConstantVbl.FEMALE) ConstantVbl.FEMALE_VOTED_2018 else ConstantVbl.MALE_VOTED_2018, false)) {
            requireView().findViewById<Button>(R.id.buttonSendMvp).isEnabled = false
            requireView().findViewById<Button>(R.id.buttonSendMvp).text = "bereits gewählt"
        }
    }



    fun applyTheme() {
        val ctx = requireContext()
        val theme = ConfigChain(ctx).load(ConfigChain.APPTHEME)

        //Background
        val layout = requireView().findViewById<ConstraintLayout>(R.id.constraintLayoutRoot)
        val backgroundColor = theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.CONTENTHUB).getColor(AppTheme.BACKGROUNDCOLOR)
        layout.setThemeBackgroundColor(backgroundColor)
    }

    /**
     * Any type other than MALE gets the female wording.
     */
    private fun playerGenderType(): String {
        if (mType == ConstantVbl.MALE)
            return "einen Spieler"
        else
            return "eine Spielerin"
    }



    /**
     * Fires the four team requests in parallel, and count counts successes and failures alike, so
     * the next step starts only on the fourth completion. Which branch sees that completion
     * decides the outcome. If team one fails first and the other three succeed, count reaches 4 in
     * the success branch and loadContent runs with three teams and no retry. If the last
     * completion is a failure, a retry round starts, or, on the second round, loadContent runs
     * with whatever arrived.
     */
    private fun loadTeamData(retry: Boolean = true) {
            // Local to each call and captured by its callbacks. They all run on the main thread
            // because of observeOn, so the increments do not race.
            var count = 0
            listOf(ConstantVbl.TEAM_ONE, ConstantVbl.TEAM_TWO, ConstantVbl.TEAM_THREE, ConstantVbl.TEAM_FOUR).forEach { teamURL ->
                    disposable.add(apiService.teamData(url + teamURL)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { result ->
                                teamsList.add(result)
                                count++
                                if (count == 4) {
                                    loadContent()
                                }
                            },
                            { error ->
                                count++
                                if (count == 4) {
                                    // One more round; after that the teams loaded are shown.
                                    if (retry) {
                                        // Emptied so teams from the first round are not added
                                        // twice by the second.
                                        teamsList.clear()
                                        loadTeamData(false)
                                    } else {
                                        loadContent()
                                    }
                                }
                            }))
            }
    }

    /**
     * Chooses the voting file from the cleaned package name and throws CustomException for any
     * other app. It then downloads that file and shows the female or male section depending on
     * mType.
     */
    fun loadContent() {
        val ctx = requireContext()
        val voteFile = when(ctx.packageName.cleanPackageName()) {
            App.DVVPOKAL -> ConstantVbl.FILE_DVV
            App.VBLSUPERCUP -> ConstantVbl.FILE_VBL
            else -> ""
        }
        if (voteFile.isEmpty()) throw CustomException("voting file not set")

        // Falls back to "" when no realm is stored.
        val realm = PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "")
        // The current time is sent along, so every call uses a different value.
        val ts = System.currentTimeMillis()
        disposable.add(downloadService.mvpVotingData(realm, voteFile, ts.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    if (mType == "female") {
                        // If the chosen section is null nothing is shown and no error is reported.
                        result.female?.let {showContent(it)}
                    }
                    else {
                        result.male?.let {showContent(it)}
                    }
                },
                { error -> requireContext().toast(error.message.toString()) }
            ))
    }

    /**
     * Nested loops add one PlayerVoting for every team player whose id equals a choice's id, in
     * the order of the choices. Choices with no matching player are left out.
     */
    fun showContent(mvpData: MvpData) {
        mvpData.choices.forEach { choice ->
            teamsList.forEach { team ->
                team.players.forEach { player ->
                    if (player.id == choice.id) {
                        playerVotingList.add(PlayerVoting(choice, team))
                    }
                }
            }
        }
        mSelectedItem = -1

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewMvp)
        // A tap clears the previously selected row and marks the tapped one, redrawing both, so
        // only one row stays selected. Example: row 2 was selected and row 5 is tapped; row 2 is
        // cleared and redrawn, row 5 is set, and mSelectedItem becomes 5.
        recyclerView.adapter = VotingAdapter(playerVotingList) {_, position ->
            val index = playerVotingList.indexOfFirst { it.selected }
            if (index != -1) {
                playerVotingList[index].selected = false
                val rv = requireView().findViewById<RecyclerView>(R.id.recyclerViewMvp)
                rv.adapter?.notifyItemChanged(index)
            }
            playerVotingList[position].selected = true
            val rv = requireView().findViewById<RecyclerView>(R.id.recyclerViewMvp)
            rv.adapter?.notifyItemChanged(position)

            mSelectedItem = position
            // Reports the selection to the host with action code 99.
            onButtonPressed(99)
        }
    }

    /**
     * Needs mSelectedItem to be a valid index, which the send button's check ensures. It sends the
     * realm, mType and the chosen player's id.
     */
    fun setMvp() {
        requireView().findViewById<ProgressBar>(R.id.progressBarLaoder).visibility = View.VISIBLE
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val realm = pref.getString("realm", "")
        disposable.add(apiService.sendMvP(realm, mType, playerVotingList[mSelectedItem].player.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    if (mType == ConstantVbl.FEMALE) {
                        pref.edit().putBoolean(ConstantVbl.FEMALE_VOTED_2018, true).apply()
                    } else if (mType == ConstantVbl.MALE) {
                        pref.edit().putBoolean(ConstantVbl.MALE_VOTED_2018, true).apply()
                    }
                    requireContext().toast("Mvp wurde gewählt")

                    // Asks the host to finish once the vote succeeds.
                    onButtonPressed(DetailActivity.FINISH)
                },
                { error ->
                    requireView().findViewById<ProgressBar>(R.id.progressBarLaoder).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.buttonSendMvp).isEnabled = true
                    requireContext().toast(error.message.toString())
                }))
    }

    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, javaClass)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    /**
     * Clearing disposes pending requests, so callbacks that call requireView cannot run after the
     * view is gone.
     */
    override fun onDestroyView() {
        disposable.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Clicks are handled by lambdas set in onViewCreated, so this method does nothing.
     */
    override fun onClick(v: View?) {

    }

    companion object {
        /**
         * The bundle becomes the arguments, and its "data" entry selects the category.
         */
        fun newInstance(bundle: Bundle): MvpVotingFragment {
            val fragment = MvpVotingFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
