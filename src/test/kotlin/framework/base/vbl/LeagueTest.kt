/*
 * Drives the league screens of the app chosen by @AppId against a stub Backend that can be told to
 * fail a given path. Screens are reached in three ways: openView on MainActivity, clicks that
 * start a DetailActivity (read back with nextStartedActivity or live through follow), or building
 * a DetailActivity directly with "data" and "fragment" extras. Asynchronous loads are awaited with
 * waitFor on a visible state, and leaveBeforeAnswer covers leaving a screen while its request is
 * still pending. The vote flag persists in prefs, which links the voting screen to the status
 * screen.
 */
package framework.base.vbl

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import framework.base.AppId
import framework.base.AppIdRunner
import framework.base.DetailActivity
import framework.base.MainActivity
import framework.base.R
import framework.base.TestSupport.context
import framework.base.TestSupport.follow
import framework.base.TestSupport.leaveBeforeAnswer
import framework.base.TestSupport.prefs
import framework.base.TestSupport.setUp
import framework.base.TestSupport.shown
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
import framework.base.fragment.LoadingErrorFragment
import framework.base.fragment.WebViewFragment
import framework.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The league screens, run as the VBLSUPERCUP app: competitors, team roster, MVP status and voting. */
@RunWith(AppIdRunner::class)
@AppId("com.example.vblsupercup")
class LeagueTest {

    @Before
    fun before() = setUp()

    /** Opens a view type of the main view (as its tab bar or side menu does) once the start is done. */
    private inline fun <reified T : Fragment> open(main: MainActivity, viewType: String): T {
        // Captured before openView so the wait can tell the new fragment from one of the same type
        // already shown, as when Mvp is opened a second time.
        val before = shown(main)
        main.openView(viewType, "", viewType)
        // Requiring view != null means the fragment's view exists, so requireView in the caller
        // does not throw.
        waitFor(viewType) { shown(main) is T && shown(main) !== before && shown(main)!!.view != null }
        return shown(main) as T
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Reads one text per adapter position. This requires every row to be laid out, since a
     * position without a view holder makes !! throw.
     */
    private fun rows(view: View, id: Int, texts: Int): List<String> {
        val list = view.findViewById<RecyclerView>(id)
        return (0 until list.adapter!!.itemCount).map { text(list.findViewHolderForAdapterPosition(it)!!.itemView, texts) }
    }

    /**
     * Builds the voting screen straight from a gender constant, so a test can open it without
     * passing through the status screen.
     */
    private fun voting(gender: String) = Robolectric.buildActivity(DetailActivity::class.java, Intent(context, DetailActivity::class.java)
            .putExtra("data", gender).putExtra("fragment", MvpVotingFragment::class.java)).setup().get()

    private fun votingRows(activity: DetailActivity): List<String> {
        // The adapter may still be null while the choices load, and ?: 0 keeps the wait going
        // instead of throwing.
        waitFor("choices") { (activity.findViewById<RecyclerView>(R.id.recyclerViewMvp).adapter?.itemCount ?: 0) > 0 }
        return rows(activity.window.decorView, R.id.recyclerViewMvp, R.id.textViewTitle)
    }

    @Test
    fun competitorsShowTheFourTeamsAndOpenTheirDetails() {
        val main = startMain()
        val view = open<CompetitorFragment>(main, "Competitors").requireView()
        val tiles = listOf(R.id.kaderViewTeamOne, R.id.kaderViewTeamTwo, R.id.kaderViewTeamThree, R.id.kaderViewTeamFour)
        assertEquals(listOf("Dresdner SC", "SSC Palmberg Schwerin", "BERLIN RECYCLING Volleys", "United Volleys Frankfurt"),
                tiles.map { text(view.findViewById(it), R.id.textViewTeam) })
        // The click starts a DetailActivity for the third team. nextStartedActivity returns its
        // intent without running it, so only the extras are checked.
        view.findViewById<View>(R.id.kaderViewTeamThree).performClick()
        val team = shadowOf(main).nextStartedActivity
        assertEquals(ConstantVbl.TEAM_THREE, team.getStringExtra("data"))
        assertEquals(TeamFragment::class.java, team.getSerializableExtra("fragment"))
        view.findViewById<View>(R.id.imageViewHeader).performClick()
        val banner = shadowOf(main).nextStartedActivity
        // The header image opens a WebViewFragment with the competitor header URL from
        // ConstantVbl.
        assertEquals(ConstantVbl().getCompetitorHeaderUrl(), banner.getStringExtra("data"))
        assertEquals(WebViewFragment::class.java, banner.getSerializableExtra("fragment"))
    }

    @Test
    fun teamTileShowsTheRosterOrTheErrorView() {
        val main = startMain()
        val competitors = open<CompetitorFragment>(main, "Competitors").requireView()
        competitors.findViewById<View>(R.id.kaderViewTeamThree).performClick()
        // follow yields the started DetailActivity as a live activity, so its roster actually
        // loads and can be read.
        val team = follow(main, DetailActivity::class.java)
        waitFor("roster") { team.findViewById<View>(R.id.frameLayoutHolder).visibility == View.GONE }
        assertEquals(listOf("Jonas Engel", "Tim Fuchs"), rows(team.window.decorView, R.id.recyclerViewTeam, R.id.textViewTitle))

        // A server error leaves the error view over the screen.
        Backend.fail(ConstantVbl.TEAM_ONE)
        // The failure is already set when this click starts the team screen, so its first request
        // fails.
        competitors.findViewById<View>(R.id.kaderViewTeamOne).performClick()
        val failed = follow(main, DetailActivity::class.java)
        // The shown fragment is captured at once, so the wait checks its own child fragment
        // manager for the error fragment in frameLayoutHolder.
        val fragment = shown(failed)!!
        waitFor("error view") { fragment.childFragmentManager.findFragmentById(R.id.frameLayoutHolder) is LoadingErrorFragment }
        assertEquals(View.VISIBLE, failed.findViewById<View>(R.id.frameLayoutHolder).visibility)
        // Opens TEAM_ONE once more inside leaveBeforeAnswer, covering a team screen that goes away
        // while its request is outstanding.
        leaveBeforeAnswer(ConstantVbl.TEAM_ONE) { competitors.findViewById<View>(R.id.kaderViewTeamOne).performClick(); follow(main, DetailActivity::class.java) }
    }

    @Test
    fun mvpStatusPromptsForEachGenderAndOpensTheVote() {
        val main = startMain()
        val view = open<MvpFragment>(main, "Mvp").requireView()
        // The status arrives asynchronously, so the test waits on the female prompt and then reads
        // the male prompt directly.
        waitFor("prompt") { text(view, R.id.textViewFemaleInfo) == "Jetzt abstimmen für die beste Spielerin." }
        assertEquals("Jetzt abstimmen für den besten Spieler.", text(view, R.id.textViewMaleInfo))
        view.findViewById<View>(R.id.constraintLayoutFemaleInfo).performClick()
        val vote = shadowOf(main).nextStartedActivity
        assertEquals(ConstantVbl.FEMALE, vote.getStringExtra("data"))
        assertEquals(MvpVotingFragment::class.java, vote.getSerializableExtra("fragment"))
    }

    @Test
    fun mvpVoteIsSentThenLocked() {
        val main = startMain()
        // The test waits until the female prompt is clickable, which shows the status has loaded
        // before the prompt is tapped.
        open<MvpFragment>(main, "Mvp").requireView().let { view ->
            waitFor("prompt") { view.findViewById<View>(R.id.constraintLayoutFemaleInfo).isClickable }
            view.findViewById<View>(R.id.constraintLayoutFemaleInfo).performClick()
        }
        val vote = follow(main, DetailActivity::class.java)
        // votingRows waits for the choices before reading them, and lists the players of the
        // competing teams.
        assertEquals(listOf("Lena Albers", "Nora Dietz"), votingRows(vote))
        val list = vote.findViewById<RecyclerView>(R.id.recyclerViewMvp)
        // Each info line shows the player's number in parentheses, followed by the position.
        assertEquals(listOf("(4) Zuspiel", "(9) Diagonal"), rows(vote.window.decorView, R.id.recyclerViewMvp, R.id.textViewInfo))
        assertEquals("SSC Palmberg Schwerin", text(list.findViewHolderForAdapterPosition(1)!!.itemView, R.id.textViewTeam))
        // Tapping the second row selects that player, and the send button then posts the vote. The
        // screen finishes only once the vote succeeds.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        vote.findViewById<Button>(R.id.buttonSendMvp).performClick()
        waitFor("voted") { vote.isFinishing }
        // FEMALE_VOTED_2018 is the stored flag that locks this gender's vote afterwards.
        assertTrue(prefs.getBoolean(ConstantVbl.FEMALE_VOTED_2018, false))
        assertEquals("Mvp wurde gewählt", ShadowToast.getTextOfLatestToast())

        // Once voted, the screen keeps its send button locked and the status says so.
        val again = voting(ConstantVbl.FEMALE).findViewById<Button>(R.id.buttonSendMvp)
        // The freshly built screen reads the stored flag, so its send button starts disabled and
        // relabelled.
        assertFalse(again.isEnabled)
        assertEquals("bereits gewählt", again.text.toString())
        val view = open<MvpFragment>(main, "Mvp").requireView()
        // Only the female status switches to the voted text. The male prompt stays, since the flag
        // is kept per gender.
        waitFor("voted status") { text(view, R.id.textViewFemaleInfo).startsWith("Du hast bereits") }
        assertEquals("Jetzt abstimmen für den besten Spieler.", text(view, R.id.textViewMaleInfo))
    }

    @Test
    fun mvpStatusShowsWinnersNotStartedAndErrors() {
        val main = startMain()
        // Realm "other" has winners and no choices.
        prefs.edit().putString("realm", "other").apply()
        val mvp = open<MvpFragment>(main, "Mvp")
        val view = mvp.requireView()
        // The female winner card turning visible shows the winner case was taken. That case also
        // hides the vote prompt and the info text.
        waitFor("winners") { view.findViewById<View>(R.id.constraintLayoutFemale).visibility == View.VISIBLE }
        assertEquals("Sara Claus (7)", text(view, R.id.textViewPlayerNameFemale))
        assertEquals("Tim Fuchs (12)", text(view, R.id.textViewPlayerNameMale))
        assertEquals(View.GONE, view.findViewById<View>(R.id.constraintLayoutFemaleInfo).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.textViewInfo).visibility)

        // Calling showContent directly with an empty Mvp model shows the not-started texts for
        // both genders and the info line, without any request.
        mvp.showContent(VblModel.Mvp())
        assertEquals("Die Abstimmung der Frauen beginnt mit dem Spiel.", text(view, R.id.textViewFemaleInfo))
        assertEquals("Die Abstimmung der Männer beginnt mit dem Spiel.", text(view, R.id.textViewMaleInfo))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.textViewInfo).visibility)

        // With mvp.txt failing, the next opening of the Mvp view puts a LoadingErrorFragment in
        // its holder.
        Backend.fail("mvp.txt")
        val failed = open<MvpFragment>(main, "Mvp")
        waitFor("error view") { failed.childFragmentManager.findFragmentById(R.id.frameLayoutHolder) is LoadingErrorFragment }
        // Opens Mvp once more and leaves before mvp.txt is answered.
        leaveBeforeAnswer("mvp.txt") { main.also { it.openView("Mvp", "", "Mvp") } }
    }

    @Test
    fun votingNeedsAChoiceAndStaysOpenOnErrors() {
        // A team that fails to load leaves its players out, each other choice listed once.
        prefs.edit().putString("realm", "demo").apply()
        Backend.fail(ConstantVbl.TEAM_ONE)
        val vote = voting(ConstantVbl.FEMALE)
        assertEquals(listOf("Nora Dietz"), votingRows(vote))
        // The reset clears the team failure, so the send and the later team loads are not affected
        // by it.
        Backend.reset()

        val button = vote.findViewById<Button>(R.id.buttonSendMvp)
        // Sending with nothing selected opens a dialog titled "keine Auswahl" and leaves the
        // button enabled.
        button.performClick()
        assertEquals("keine Auswahl", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textViewTitle).text.toString())
        assertTrue(button.isEnabled)

        // The vote post now fails. The wait ends when the button is enabled again, and the screen
        // stays open with no flag stored.
        Backend.fail("mvpvote")
        vote.findViewById<RecyclerView>(R.id.recyclerViewMvp).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        button.performClick()
        waitFor("error") { button.isEnabled }
        assertFalse(vote.isFinishing)
        assertFalse(prefs.getBoolean(ConstantVbl.FEMALE_VOTED_2018, false))
        // The error toast includes the status code of the failed post.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("500"))

        // No team loads: one more round, then the voting shows no choice.
        Backend.reset()
        val teams = listOf(ConstantVbl.TEAM_ONE, ConstantVbl.TEAM_TWO, ConstantVbl.TEAM_THREE, ConstantVbl.TEAM_FOUR)
        teams.forEach { Backend.fail(it) }
        val none = voting(ConstantVbl.MALE)
        waitFor("no choices") { none.findViewById<RecyclerView>(R.id.recyclerViewMvp).adapter?.itemCount == 0 }
        // With all four teams failing, each team path is requested in the first round and in one
        // more round, giving 4 × 2 = 8 requests that name a team.
        assertEquals(8, Backend.requests().count { request -> teams.any { it in request } })
        Backend.reset()
        // Last, a voting screen is left while mvp.txt is still pending.
        leaveBeforeAnswer("mvp.txt") { voting(ConstantVbl.FEMALE) }
    }
}
