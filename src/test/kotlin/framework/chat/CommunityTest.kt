package framework.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import framework.base.ApiChat
import framework.base.DetailActivity
import framework.base.MainActivity
import framework.base.R
import framework.base.TestSupport.context
import framework.base.TestSupport.follow
import framework.base.TestSupport.idleUntil
import framework.base.TestSupport.prefs
import framework.base.TestSupport.setUp
import framework.base.TestSupport.shown
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
import framework.base.rest.ApiService
import framework.base.rest.Model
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
import java.io.Serializable

/** Community: the own profile and other users', tags, chat and matchmaking, logged in as Anna (U100) or Ben (U200). */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {

    @Before
    fun before() = setUp()

    /** Starts the app with a stored login, which the start sequence logs in. */
    private fun startAs(name: String): MainActivity {
        prefs.edit().putString("user_id", if (name == "anna") "U100" else "U200").putString("username", name)
                .putString("password", "$name-pass").putString("realm", "demo").apply()
        return startMain().also { waitFor("login") { prefs.getString("first_name", "") != "" } }
    }

    /** Anna's own profile, from the side menu. */
    private fun ownProfile(): MainActivity {
        val main = startAs("anna")
        shadowOf(main).clickMenuItem(main.mConfig.sideMenu.views.indexOfFirst { it.viewType == "User" })
        waitFor("profile") { (shown(main) as? UserFragment)?.view != null }
        return main
    }

    private fun users() = ApiService.create().getUserList(Authorization(context).key, "demo").blockingFirst().associateBy { it.userId }

    /** A profile screen of [user], opened with the extras a user list sends. */
    private fun profileOf(fragment: Class<*>, user: Serializable) = detail(Intent().putExtra("fragment", fragment)
            .putExtra("bundle", Bundle().apply { putSerializable("user", user) }))

    private fun detail(extras: Intent) = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(context, DetailActivity::class.java).putExtras(extras)).setup().get().also { idleUntil(10) { false } }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun rows(activity: Activity, list: Int): List<View> = activity.findViewById<RecyclerView>(list).let { rv ->
        (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The tags of a list, each marked "*" when selected. */
    private fun tags(activity: Activity, list: Int) = rows(activity, list).map { it.findViewById<TextView>(R.id.textViewTag) }
            .map { it.text.toString() + if (it.isSelected) "*" else "" }.toSet()

    private fun tap(activity: Activity, tag: String) = rows(activity, R.id.recyclerViewTags)
            .first { it.findViewById<TextView>(R.id.textViewTag).text == tag }.performClick()

    private fun edit(activity: Activity, button: Int, text: String, save: Boolean) {
        activity.findViewById<View>(button).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editTextInput).setText(text)
        dialog.findViewById<View>(if (save) R.id.buttonRight else R.id.buttonLeft).performClick()
    }

    /** Taps the avatar and answers the picker with a picture made here. */
    private fun pickAvatar(activity: Activity) {
        activity.findViewById<View>(R.id.imageViewUser).performClick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picture = File(context.cacheDir, "picked.png")
        picture.outputStream().use { Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
    }

    @Test
    fun ownProfileEditsAPropertyTheContactSwitchAndTheAvatar() {
        val main = ownProfile()
        assertEquals("Anna Berg", text(main, R.id.textViewUserName))
        assertEquals(setOf("Fotografie", "Catering"), tags(main, R.id.recyclerViewTagsOffering))
        edit(main, R.id.buttonEditPropertyOne, "Nordkurve", save = true)
        waitFor("property") { text(main, R.id.textViewPropertyOne) == "Nordkurve" }
        main.findViewById<Switch>(R.id.switchContactAllowed).performClick()
        waitFor("contact") { !prefs.getBoolean("contact_allowed", true) }
        pickAvatar(main)
        waitFor("avatar") { prefs.getString("user_avatar_url", "")!!.endsWith("/demo/user/U100/avatar") }
        assertTrue(File(context.getDir("avatar", 0), "avatar").length() > 0)
        assertEquals("Nordkurve", prefs.getString("property_one", ""))
        val anna = users().getValue("U100")
        assertEquals(listOf("Nordkurve", "0", prefs.getString("user_avatar_url", "")),
                listOf(anna.property1, anna.contactAllowed.toString(), anna.avatarUrl))
    }

    @Test
    fun cancelSavesNothingAndFailedSendsKeepTheOldValues() {
        val main = ownProfile()
        edit(main, R.id.buttonEditPropertyOne, "Nordkurve", save = false)
        Backend.fail("/property2")
        Backend.fail("/contactable")
        Backend.fail("/avatar")
        edit(main, R.id.buttonEditPropertyTwo, "", save = true)
        waitFor("property error") { ShadowToast.shownToastCount() == 1 }
        assertEquals(context.getString(R.string.error_sending_data), ShadowToast.getTextOfLatestToast())
        val switch = main.findViewById<Switch>(R.id.switchContactAllowed)
        switch.performClick()
        waitFor("switch error") { ShadowToast.shownToastCount() == 2 }
        pickAvatar(main)
        waitFor("upload error") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_sending_photo) }

        assertEquals(listOf("Vereinsheim", "Vorstand"), listOf(text(main, R.id.textViewPropertyOne), text(main, R.id.textViewPropertyTwo)))
        assertEquals(listOf("Vereinsheim", "Vorstand"), listOf(prefs.getString("property_one", ""), prefs.getString("property_two", "")))
        // The switch is put back without sending again.
        assertTrue(switch.isChecked && prefs.getBoolean("contact_allowed", false))
        assertEquals(listOf("POST /demo/user/U100/property2", "POST /demo/user/U100/contactable", "POST /demo/user/U100/avatar"),
                Backend.requests().filter { it.startsWith("POST /demo/user/") })
        assertTrue(prefs.getString("user_avatar_url", "")!!.endsWith("player.png"))
    }

    @Test
    fun otherUsersProfileTogglesTheFavourite() {
        startAs("anna")
        val profile = profileOf(UserFragment::class.java, users().getValue("U200"))
        assertEquals(listOf("Ben Czech", "Nordtribüne", "Ordner"),
                listOf(R.id.textViewUserName, R.id.textViewPropertyOne, R.id.textViewPropertyTwo).map { text(profile, it) })
        assertEquals(setOf("Transport"), tags(profile, R.id.recyclerViewTagsOffering))
        // Ben allows no contact, and another's profile is not editable.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.buttonChatStart, R.id.buttonEditPropertyOne).map { profile.findViewById<View>(it).visibility })
        val favourite = profile.findViewById<Button>(R.id.buttonFavoritesAdd)
        favourite.performClick()
        assertEquals(setOf("u200"), prefs.getStringSet("user_favorites", null))
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.materialCardViewFavorite).visibility)
        assertEquals(context.getString(R.string.favorites_remove), favourite.text.toString())
        favourite.performClick()
        assertEquals(emptySet<String>(), prefs.getStringSet("user_favorites", null))
        assertEquals(View.GONE, profile.findViewById<View>(R.id.materialCardViewFavorite).visibility)
    }

    @Test
    fun tagsAreSuggestedAddedAndRemoved() {
        val main = ownProfile()
        main.findViewById<View>(R.id.buttonEditTagsOffering).performClick()
        val screen = follow(main, DetailActivity::class.java)
        waitFor("suggestions") { tags(screen, R.id.recyclerViewTags).size == 3 }
        assertEquals(setOf("Fotografie*", "Catering*", "Transport"), tags(screen, R.id.recyclerViewTags))
        tap(screen, "Transport")
        waitFor("added") { prefs.getStringSet("set_tags_offering", null)!!.size == 3 }
        tap(screen, "Catering")
        waitFor("removed") { prefs.getStringSet("set_tags_offering", null) == setOf("Fotografie", "Transport") }
        assertEquals(setOf("Fotografie*", "Catering", "Transport*"), tags(screen, R.id.recyclerViewTags))
        assertEquals("Fotografie,Transport", users().getValue("U100").tagsOffering)
    }

    @Test
    fun seekingForTagsKeepTheirOwnSetAndErrorsChangeNothing() {
        val main = ownProfile()
        main.findViewById<View>(R.id.buttonEditTagsSeekingFor).performClick()
        val screen = follow(main, DetailActivity::class.java)
        waitFor("suggestions") { tags(screen, R.id.recyclerViewTags).size == 3 }
        assertEquals(setOf("Transport*", "Fotografie", "Catering"), tags(screen, R.id.recyclerViewTags))
        Backend.fail("/tags/seekingfor")
        tap(screen, "Fotografie")
        waitFor("error") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_sending_data) }
        assertEquals(setOf("Transport"), prefs.getStringSet("set_tags_seeking_for", null))
        assertEquals(setOf("Fotografie", "Catering"), prefs.getStringSet("set_tags_offering", null))

        Backend.fail("/suggestions")
        main.findViewById<View>(R.id.buttonEditTagsSeekingFor).performClick()
        val failed = follow(main, DetailActivity::class.java)
        waitFor("load error") { text(failed, R.id.textViewInfo) == context.getString(R.string.error_loading_content) }
    }

    @Test
    fun chatStartsFromAProfileShowsTheMessagesAndSendsOne() {
        startAs("ben")
        val profile = profileOf(UserFragment::class.java, users().getValue("U100"))
        profile.findViewById<View>(R.id.buttonChatStart).performClick()
        val chat = follow(profile, DetailActivity::class.java)
        assertEquals("U200/U100", chat.intent.getStringExtra("channelId"))
        waitFor("messages") { rows(chat, R.id.recyclerViewChat).size == 2 }
        val messages = rows(chat, R.id.recyclerViewChat)
        assertEquals(listOf("Hallo Ben, kommst du mit?", "Ja, bis gleich!"), messages.map { it.findViewById<TextView>(R.id.textViewMessage).text.toString() })
        // Own messages stand at the right.
        assertEquals(listOf(Gravity.LEFT, Gravity.RIGHT), messages.map { (it as LinearLayout).gravity and Gravity.HORIZONTAL_GRAVITY_MASK })
        chat.findViewById<EditText>(R.id.editTextMessage).setText("Bin unterwegs")
        chat.findViewById<View>(R.id.buttonSend).performClick()
        waitFor("sent") { rows(chat, R.id.recyclerViewChat).size == 3 }
        assertEquals("", text(chat, R.id.editTextMessage))

        // The chat list has the channel with its last message.
        var result: Pair<Int, List<Model.Chat>>? = null
        ApiChat(context) { code, list -> result = code to list }.loadContent()
        waitFor("chat list") { result != null }
        assertEquals(200 to listOf(Model.Chat("U100/U200", "U100", "Bin unterwegs")), result)
    }

    @Test
    fun chatWithoutMessagesOrOnErrors() {
        startAs("anna")
        val chat = { channel: String -> detail(Intent().putExtra("channelId", channel).putExtra("data", "").putExtra("fragment", ChatFragment::class.java)) }
        val empty = chat("U100/U300")
        waitFor("empty") { text(empty, R.id.textViewInfo) == context.getString(R.string.no_messages) }
        // No text sends nothing; a receiver the server does not know is an error.
        empty.findViewById<View>(R.id.buttonSend).performClick()
        empty.findViewById<EditText>(R.id.editTextMessage).setText("Hallo")
        empty.findViewById<View>(R.id.buttonSend).performClick()
        waitFor("send error") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.error_sending_data) }
        assertEquals(listOf("POST /demo/chat/U100/U300"), Backend.requests().filter { it.startsWith("POST /demo/chat") })
        assertEquals("Hallo", text(empty, R.id.editTextMessage))

        Backend.fail("/chat/")
        val failed = chat("U100/U200")
        waitFor("load error") { text(failed, R.id.textViewInfo) == context.getString(R.string.error_loading_content) }
    }

    @Test
    fun matchmakingShowsTheMatchAndAcceptsOrDenies() {
        startAs("anna")
        val match = ApiService.create().getMatchmakingList(Authorization(context).key, "demo", "U100").blockingFirst().single()
        val accept = profileOf(MatchmakingFragment::class.java, match)
        assertEquals("Ben Czech", text(accept, R.id.textViewUserName))
        // Ben's tags that Anna has too are marked.
        assertEquals(setOf("Catering*"), tags(accept, R.id.recyclerViewTagsSeekingFor))
        assertEquals(setOf("Transport*"), tags(accept, R.id.recyclerViewTagsOffering))
        accept.findViewById<View>(R.id.buttonMatchmakingAccept).performClick()
        assertTrue(accept.isFinishing)
        assertEquals(setOf("U200"), prefs.getStringSet("matchmaking_accepted", null))

        val deny = profileOf(MatchmakingFragment::class.java, match)
        deny.findViewById<View>(R.id.buttonMatchmakingDeny).performClick()
        assertTrue(deny.isFinishing)
        assertEquals(setOf("U200"), prefs.getStringSet("matchmaking_denied", null))
    }
}
