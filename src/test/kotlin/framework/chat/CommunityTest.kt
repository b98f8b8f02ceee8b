/*
 * Exercises the community features against the stub Backend. These cover the own profile with its
 * properties, contact switch, avatar and tags, other users' profiles with favourites, chat
 * channels and matchmaking. Each test logs in through startAs, which stores credentials in prefs
 * so the app's start sequence signs in; a filled first_name marks that login as done. Screens are
 * reached from the side menu or through clicks that start a DetailActivity, picked up with follow.
 * Results are checked in the views, in the prefs the app writes, and in the server state read back
 * through users(). Failures are injected per path with Backend.fail and cleared with
 * Backend.reset.
 */
package framework.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import framework.base.DetailActivity
import framework.base.MainActivity
import framework.base.R
import framework.base.TestSupport.context
import framework.base.TestSupport.follow
import framework.base.TestSupport.leaveBeforeAnswer
import framework.base.TestSupport.openMenu
import framework.base.TestSupport.prefs
import framework.base.TestSupport.setUp
import framework.base.TestSupport.shown
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
import framework.base.fragment.FeedFragment
import framework.base.fragment.LoadingErrorFragment
import framework.base.rest.ApiService
import framework.base.util.Authorization
import framework.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Community: the own profile and other users', tags, chat and matchmaking, logged in as Anna (U100) or Ben (U200). */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {

    @Before
    fun before() = setUp()

    /** Starts the app with a stored login, which the start sequence logs in. */
    private fun startAs(name: String): MainActivity {
        // "anna" maps to U100 and any other name to U200. The password is derived from the name,
        // and the realm is fixed to demo, which scopes the user list and the request paths.
        prefs.edit().putString("user_id", if (name == "anna") "U100" else "U200").putString("username", name)
                .putString("password", "$name-pass").putString("realm", "demo").apply()
        // first_name is empty until login completes, so the wait ends only after the start
        // sequence has signed in.
        return startMain().also { waitFor("login") { prefs.getString("first_name", "") != "" } }
    }

    /** Anna's own profile, from the side menu. */
    private fun ownProfile(): MainActivity {
        val main = startAs("anna")
        // The menu index is looked up in the configuration, so the click follows wherever the User
        // view sits in the side menu.
        shadowOf(main).clickMenuItem(main.mConfig.sideMenu.views.indexOfFirst { it.viewType == "User" })
        // as? yields null while another fragment is still shown, which keeps the wait going.
        waitFor("profile") { (shown(main) as? UserFragment)?.view != null }
        return main
    }

    /**
     * Reads the realm's users straight from the API with the stored key, indexed by userId. This
     * checks what the server holds rather than what a screen shows.
     */
    private fun users() = ApiService.create().getUserList(Authorization(context).key, "demo").blockingFirst().associateBy { it.userId }

    /** The rows of the side menu's list [title], once loaded. */
    private fun listRows(main: MainActivity, title: String): List<View> {
        openMenu(main, title)
        // At least one laid-out row counts as loaded, so a list that loads empty never satisfies
        // this wait.
        waitFor(title) { ((shown(main) as? FeedFragment<*>)?.view?.findViewById<RecyclerView>(R.id.recyclerViewFeed)?.childCount ?: 0) > 0 }
        return rows(main, R.id.recyclerViewFeed)
    }

    /** The message of the list's error view, and whether it offers a retry. */
    private fun listError(main: MainActivity) = (shown(main) as? FeedFragment<*>)?.childFragmentManager?.fragments
            ?.firstOrNull { it is LoadingErrorFragment }?.view?.let { text(it, R.id.textViewLoadingError) to it.findViewById<View>(R.id.buttonLoadingError).isShown }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Requires every row to be laid out, since !! throws for a position without a view holder.
     */
    private fun rows(activity: Activity, list: Int): List<View> = activity.findViewById<RecyclerView>(list).let { rv ->
        (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The tags of a list, each marked "*" when selected. */
    private fun tags(activity: Activity, list: Int) = rows(activity, list).map { it.findViewById<TextView>(R.id.textViewTag) }
            .map { it.text.toString() + if (it.isSelected) "*" else "" }.toSet()

    /**
     * Clicks the first tag row whose text equals tag, and throws if none matches.
     */
    private fun tap(activity: Activity, tag: String) = rows(activity, R.id.recyclerViewTags)
            .first { it.findViewById<TextView>(R.id.textViewTag).text == tag }.performClick()

    /**
     * Opens the edit dialog behind button, types text, and then confirms with the right button or
     * cancels with the left. The latest dialog is the one just opened.
     */
    private fun edit(activity: Activity, button: Int, text: String, save: Boolean) {
        activity.findViewById<View>(button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editTextInput).setText(text)
        dialog.findViewById<View>(if (save) R.id.buttonRight else R.id.buttonLeft).performClick()
    }

    /** Taps the avatar and answers the picker with a picture made here. */
    private fun pickAvatar(activity: Activity) {
        // The avatar tap starts a chooser for a result, and its EXTRA_INTENT is the ACTION_PICK
        // intent checked below.
        activity.findViewById<View>(R.id.imageViewUser).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picture = File(context.cacheDir, "picked.png")
        // A 600 × 300 PNG written to the cache directory serves as the picked image. It is
        // returned as a file Uri through receiveResult, as if the picker had answered.
        picture.outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
    }

    @Test
    fun ownProfileEditsAPropertyTheContactSwitchAndTheAvatar() {
        val main = ownProfile()
        assertEquals("Anna Berg", text(main, R.id.textViewUserName))
        assertEquals(setOf("Fotografie", "Catering"), tags(main, R.id.recyclerViewTagsOffering))
        // The new label is awaited because saving completes asynchronously.
        edit(main, R.id.buttonEditPropertyOne, "Nordkurve", save = true)
        waitFor("property") { text(main, R.id.textViewPropertyOne) == "Nordkurve" }
        main.findViewById<Switch>(R.id.switchContactAllowed).performClick()
        // The default true means a missing value still counts as not yet switched off.
        waitFor("contact") { !prefs.getBoolean("contact_allowed", true) }
        pickAvatar(main)
        // Once the upload completes, the stored avatar URL ends with this user's avatar path, and
        // a non-empty file named avatar exists in the app's avatar directory.
        waitFor("avatar") { prefs.getString("user_avatar_url", "")!!.endsWith("/demo/user/U100/avatar") }
        assertTrue(File(context.getDir("avatar", 0), "avatar").length() > 0)
        assertEquals("Nordkurve", prefs.getString("property_one", ""))
        val anna = users().getValue("U100")
        // The server now holds the new first property, contactAllowed as 0 after the switch, and
        // the same avatar URL as prefs.
        assertEquals(listOf("Nordkurve", "0", prefs.getString("user_avatar_url", "")),
                listOf(anna.property1, anna.contactAllowed.toString(), anna.avatarUrl))
        // Last, a second-property edit is left before its answer arrives.
        leaveBeforeAnswer("/property2") { main.also { edit(it, R.id.buttonEditPropertyTwo, "Tribüne", save = true) } }
    }

    @Test
    fun cancelSavesNothingAndFailedSendsKeepTheOldValues() {
        val main = ownProfile()
        // Cancelling with the left button saves nothing, so the first property keeps its value.
        edit(main, R.id.buttonEditPropertyOne, "Nordkurve", save = false)
        Backend.fail("/property2")
        Backend.fail("/contactable")
        Backend.fail("/avatar")
        // Even an empty value is sent. Since property2 fails, the first toast is the sending
        // error.
        edit(main, R.id.buttonEditPropertyTwo, "", save = true)
        waitFor("property error") { ShadowToast.shownToastCount() == 1 }
        assertEquals(context.getString(R.string.error_sending_data), ShadowToast.getTextOfLatestToast())
        val switch = main.findViewById<Switch>(R.id.switchContactAllowed)
        switch.performClick()
        // A count of 2 tells the switch's error toast apart from the first one.
        waitFor("switch error") { ShadowToast.shownToastCount() == 2 }
        pickAvatar(main)
        waitFor("upload error") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_sending_photo) }

        // After the cancel and the three failed sends, both properties still show their earlier
        // values on screen and in prefs.
        assertEquals(listOf("Vereinsheim", "Vorstand"), listOf(text(main, R.id.textViewPropertyOne), text(main, R.id.textViewPropertyTwo)))
        assertEquals(listOf("Vereinsheim", "Vorstand"), listOf(prefs.getString("property_one", ""), prefs.getString("property_two", "")))
        // The switch is put back without sending again.
        assertTrue(switch.isChecked && prefs.getBoolean("contact_allowed", false))
        // Exactly these three POSTs appear, in this order: the cancelled edit sent nothing and no
        // failed send was repeated.
        assertEquals(listOf("POST /demo/user/U100/property2", "POST /demo/user/U100/contactable", "POST /demo/user/U100/avatar"),
                Backend.requests().filter { it.startsWith("POST /demo/user/") })
        // The failed upload leaves the earlier avatar URL, which ends in player.png.
        assertTrue(prefs.getString("user_avatar_url", "")!!.endsWith("player.png"))
    }

    @Test
    fun usersListOpensAnotherUsersProfileThatTogglesTheFavourite() {
        val main = startAs("anna")
        // The realm's other users: neither Anna nor Otto of another realm.
        val users = listRows(main, "Nutzer")
        assertEquals(listOf("Ben Czech"), users.map { text(it, R.id.textViewTitle) })
        users.single().performClick()
        val profile = follow(main, DetailActivity::class.java)
        // The other user's profile shows their name and both properties as plain text.
        assertEquals(listOf("Ben Czech", "Nordtribüne", "Ordner"),
                listOf(R.id.textViewUserName, R.id.textViewPropertyOne, R.id.textViewPropertyTwo).map { text(profile, it) })
        assertEquals(setOf("Transport"), tags(profile, R.id.recyclerViewTagsOffering))
        // Ben allows no contact, and another's profile is not editable.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.buttonChatStart, R.id.buttonEditPropertyOne).map { profile.findViewById<View>(it).visibility })
        val favourite = profile.findViewById<Button>(R.id.buttonFavoritesAdd)
        favourite.performClick()
        // The favourite is stored in prefs as the user id in lower case.
        assertEquals(setOf("u200"), prefs.getStringSet("user_favorites", null))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.materialCardViewFavorite).visibility)
        assertEquals(context.getString(R.string.favorites_remove), favourite.text.toString())
        favourite.performClick()
        // A second click removes the id and leaves an empty set, not a missing one. The favourite
        // card is hidden again.
        assertEquals(emptySet<String>(), prefs.getStringSet("user_favorites", null))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.materialCardViewFavorite).visibility)
    }

    @Test
    fun tagsAreSuggestedAddedAndRemoved() {
        val main = ownProfile()
        main.findViewById<View>(R.id.buttonEditTagsOffering).performClick()
        val screen = follow(main, DetailActivity::class.java)
        // Three suggestions arrive: the two offering tags already held, marked selected, and one
        // more.
        waitFor("suggestions") { tags(screen, R.id.recyclerViewTags).size == 3 }
        assertEquals(setOf("Fotografie*", "Catering*", "Transport"), tags(screen, R.id.recyclerViewTags))
        tap(screen, "Transport")
        // Tapping an unselected tag adds it, so the stored set grows to three.
        waitFor("added") { prefs.getStringSet("set_tags_offering", null)!!.size == 3 }
        tap(screen, "Catering")
        waitFor("removed") { prefs.getStringSet("set_tags_offering", null) == setOf("Fotografie", "Transport") }
        assertEquals(setOf("Fotografie*", "Catering", "Transport*"), tags(screen, R.id.recyclerViewTags))
        // The server holds the offering tags as one comma-separated string.
        assertEquals("Fotografie,Transport", users().getValue("U100").tagsOffering)
    }

    @Test
    fun seekingForTagsKeepTheirOwnSetAndErrorsChangeNothing() {
        val main = ownProfile()
        main.findViewById<View>(R.id.buttonEditTagsSeekingFor).performClick()
        val screen = follow(main, DetailActivity::class.java)
        waitFor("suggestions") { tags(screen, R.id.recyclerViewTags).size == 3 }
        // The seeking-for screen marks its own set, here only Transport, and not the offering
        // tags.
        assertEquals(setOf("Transport*", "Fotografie", "Catering"), tags(screen, R.id.recyclerViewTags))
        Backend.fail("/tags/seekingfor")
        tap(screen, "Fotografie")
        waitFor("error") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_sending_data) }
        // After the failed add, neither set has changed: seeking-for still holds only Transport,
        // and the offering set is untouched.
        assertEquals(setOf("Transport"), prefs.getStringSet("set_tags_seeking_for", null))
        assertEquals(setOf("Fotografie", "Catering"), prefs.getStringSet("set_tags_offering", null))

        // With suggestions failing, the screen opens but shows the loading error in its info text.
        Backend.fail("/suggestions")
        main.findViewById<View>(R.id.buttonEditTagsSeekingFor).performClick()
        val failed = follow(main, DetailActivity::class.java)
        waitFor("load error") { text(failed, R.id.textViewInfo) == context.getString(R.string.error_loading_content) }
    }

    @Test
    fun chatStartsFromAProfileShowsTheMessagesSendsOneAndIsListed() {
        val main = startAs("ben")
        // Logged in as U200. The chat button is clicked on U100's profile, so it is shown there.
        listRows(main, "Nutzer").single { text(it, R.id.textViewTitle) == "Anna Berg" }.performClick()
        val profile = follow(main, DetailActivity::class.java)
        profile.findViewById<View>(R.id.buttonChatStart).performClick()
        val chat = follow(profile, DetailActivity::class.java)
        // The channel id is the logged-in user's id, a slash, then the other user's id; the later
        // test posts to /chat/U100/U300 in the same order.
        assertEquals("U200/U100", chat.intent.getStringExtra("channelId"))
        waitFor("messages") { rows(chat, R.id.recyclerViewChat).size == 2 }
        val messages = rows(chat, R.id.recyclerViewChat)
        assertEquals(listOf("Hallo Ben, kommst du mit?", "Ja, bis gleich!"), messages.map { text(it, R.id.textViewMessage) })
        // Own messages stand at the right.
        assertEquals(listOf(Gravity.LEFT, Gravity.RIGHT), messages.map { (it as LinearLayout).gravity and Gravity.HORIZONTAL_GRAVITY_MASK })
        chat.findViewById<EditText>(R.id.editTextMessage).setText("Bin unterwegs")
        chat.findViewById<View>(R.id.buttonSend).performClick()
        // The sent message joins the list as a third row, and the input is then cleared.
        waitFor("sent") { rows(chat, R.id.recyclerViewChat).size == 3 }
        assertEquals("", text(chat, R.id.editTextMessage))

        // The chats list has the channel with its last message, and opens it as Ben's.
        val chats = listRows(main, "Chats")
        // The chats list shows the other user's id as the title and the newest message as the
        // text.
        assertEquals(listOf("U100" to "Bin unterwegs"), chats.map { text(it, R.id.textViewTitle) to text(it, R.id.textViewText) })
        chats.single().performClick()
        val again = follow(main, DetailActivity::class.java)
        // Opened from the list, the channel id keeps the same order, so it is the same channel
        // with all three messages.
        assertEquals("U200/U100", again.intent.getStringExtra("channelId"))
        waitFor("messages again") { rows(again, R.id.recyclerViewChat).size == 3 }
    }

    @Test
    fun chatWithoutMessagesOrOnErrors() {
        val main = startAs("anna")
        // A failed chats list offers a retry, which loads it.
        Backend.fail("/list/updates")
        // With /list/updates failing, opening Chats shows the no-chats message together with a
        // shown retry button.
        openMenu(main, "Chats")
        waitFor("list error") { listError(main) == (context.getString(R.string.error_no_chats) to true) }
        Backend.reset()
        // Retry after the reset loads two channel rows.
        main.findViewById<View>(R.id.buttonLoadingError).performClick()
        waitFor("list") { main.findViewById<RecyclerView>(R.id.recyclerViewFeed).childCount == 2 }
        val chat = { other: String ->
            rows(main, R.id.recyclerViewFeed).single { text(it, R.id.textViewTitle) == other }.performClick()
            follow(main, DetailActivity::class.java)
        }
        // The U300 channel has no messages, so the info text shows the no-messages string.
        val empty = chat("U300")
        waitFor("empty") { text(empty, R.id.textViewInfo) == context.getString(R.string.no_messages) }
        // No text sends nothing; a receiver the server does not know is an error.
        empty.findViewById<View>(R.id.buttonSend).performClick()
        empty.findViewById<EditText>(R.id.editTextMessage).setText("Hallo")
        empty.findViewById<View>(R.id.buttonSend).performClick()
        waitFor("send error") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_sending_data) }
        // Only the second click posted; the click with empty text made no request.
        assertEquals(listOf("POST /demo/chat/U100/U300"), Backend.requests().filter { it.startsWith("POST /demo/chat") })
        // The text stays in the input after the failed send.
        assertEquals("Hallo", text(empty, R.id.editTextMessage))

        // Failing this channel's path makes its screen show the loading error in the info text.
        Backend.fail("/chat/U100/U200")
        val failed = chat("U200")
        waitFor("load error") { text(failed, R.id.textViewInfo) == context.getString(R.string.error_loading_content) }
    }

    @Test
    fun matchesListOpensTheMatchToAcceptOrDeny() {
        val main = startAs("anna")
        // Opens the single match row and follows it to its DetailActivity. The second call shows
        // the same user again after accepting.
        val match = { listRows(main, "Matches").single().performClick(); follow(main, DetailActivity::class.java) }
        val accept = match()
        assertEquals("Ben Czech", text(accept, R.id.textViewUserName))
        // Ben's tags that Anna has too are marked.
        assertEquals(setOf("Catering*"), tags(accept, R.id.recyclerViewTagsSeekingFor))
        assertEquals(setOf("Transport*"), tags(accept, R.id.recyclerViewTagsOffering))
        // Accepting closes the screen and stores U200 in matchmaking_accepted.
        accept.findViewById<View>(R.id.buttonMatchmakingAccept).performClick()
        assertTrue(accept.isFinishing)
        assertEquals(setOf("U200"), prefs.getStringSet("matchmaking_accepted", null))

        // A change of mind moves Ben from one set to the other.
        val deny = match()
        deny.findViewById<View>(R.id.buttonMatchmakingDeny).performClick()
        assertTrue(deny.isFinishing)
        assertEquals(listOf(setOf("U200"), emptySet()), listOf("matchmaking_denied", "matchmaking_accepted").map { prefs.getStringSet(it, null) })
        // Opened without a user, the screen shows no one.
        val nobody = Robolectric.buildActivity(DetailActivity::class.java, Intent(context, DetailActivity::class.java)
                .putExtra("data", "").putExtra("fragment", MatchmakingFragment::class.java)).setup().get()
        // With an empty data extra, the accept button is hidden.
        assertEquals(View.GONE, nobody.findViewById<View>(R.id.buttonMatchmakingAccept).visibility)
    }
}
