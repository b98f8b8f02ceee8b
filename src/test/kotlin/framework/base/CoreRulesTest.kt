/*
 * Calls the core helpers the way the screens do, against the app's shipped assets under
 * Robolectric. ConfigChain is loaded from a named config and walked with getMap, getArray and
 * typed getters. VersionChecker, cleanPackageName, replaceUrl, PseudoMarkDown, date parsing,
 * Payload and Authorization storage, and the AppConfigModel JSON parse and Parcel round trip each
 * get their own test. All tests share the application context.
 */
package framework.base

import android.graphics.Color
import android.graphics.Typeface
import android.os.Parcel
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import com.google.api.client.json.gson.GsonFactory
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.util.Authorization
import framework.helper.DateHelper
import framework.helper.PseudoMarkDown
import framework.helper.VersionChecker
import framework.helper.cleanPackageName
import framework.helper.getTimeDifference
import framework.helper.model.appconfig.AppConfigModel
import framework.helper.parseStringToDate
import framework.helper.replaceUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/** The rules of the core parts every screen rests on, called as the screens call them. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun configChainWalksTheShippedConfigs() {
        // Every read here begins with reset() before stepping down with getMap and getArray.
        val config = ConfigChain(context).load(ConfigChain.APPCONFIG)
        assertEquals("demo", config.reset().getString("realm").mString)
        // Config values come back as strings: the position is "1", not a number.
        assertEquals("1", config.reset().getMap("Advertisements").getArray("StreamsList").getArrayItem(0).getString("StreamPosition").mString)
        // A step past the end, or to a missing key, leaves every read below it at its default.
        assertEquals("", config.reset().getMap("Advertisements").getArray("StreamsList").getArrayItem(5).getString("StreamPosition").mString)
        // The second argument is the default: here false gives way to the shipped value, a missing
        // map keeps the default true, and Facebook's shipped value beats the default true.
        assertTrue(config.reset().getMap("Ratings").getBoolean("Enabled", false).mBoolean)
        assertTrue(config.reset().getMap("Missing").getBoolean("Enabled", true).mBoolean)
        assertFalse(config.reset().getMap("Facebook").getBoolean("Enabled", true).mBoolean)

        val theme = ConfigChain(context).load(ConfigChain.APPTHEME)
        assertEquals(Color.rgb(0x15, 0x65, 0xC0), theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.DEFAULT).getColor(AppTheme.HIGHLIGHTCOLOR))
        assertEquals(-1, theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.DEFAULT).getColor("UnsetColor"))
        // An empty value is no colour either.
        assertEquals(-1, theme.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.CONTENTHUB).getColor("BackgroundImage"))
        // "" is the app theme; a theme name loads its own file.
        assertEquals(Color.rgb(0xFA, 0xFA, 0xFA), ConfigChain(context).load("").getMap(AppTheme.COMPONENTS).getMap(AppTheme.DEFAULT).getColor(AppTheme.BACKGROUNDCOLOR))
        val dark = ConfigChain(context).load("apptheme_dark").getMap(AppTheme.COMPONENTS).getMap(AppTheme.CONTENTHUB)
        assertEquals(Color.rgb(0x26, 0x32, 0x38), dark.getColor(AppTheme.BACKGROUNDCOLOR))
        // The theme's background image resolves to a drawable.
        assertTrue(dark.getDrawable(AppTheme.BACKGROUNDIMAGE).mDrawable != null)
    }

    @Test
    fun versionCheckPackageNameAndUrlRules() {
        // The running app is 1.0 (the manifest's versionName); StartFragment passes current, required.
        VersionChecker("2.0", "1.0.1").init().let { assertTrue(it.isDeprecated); assertTrue(it.isOutdated) }
        // Current 1.1 is above the running 1.0, so the app is outdated; required 0.9 is below it,
        // so it is not deprecated.
        VersionChecker("1.1", "0.9").init().let { assertFalse(it.isDeprecated); assertTrue(it.isOutdated) }
        // 1.0.0 compares equal to 1.0, so neither flag is set.
        VersionChecker("1.0.0", "1.0").init().let { assertFalse(it.isDeprecated); assertFalse(it.isOutdated) }

        // Only a trailing ".debug" segment is dropped; "debugger" stays, and the function and
        // extension forms agree.
        assertEquals("com.example.app", cleanPackageName("com.example.app.debug"))
        assertEquals("com.example.debugger", "com.example.debugger".cleanPackageName())

        // The shipped RemoteContent urls write {realm} in lower case.
        assertEquals(Constant.BASE_DOWNLOAD + "demo/content/home.json", replaceUrl("demo", "{DownloadBase}{realm}/content/home.json"))
        // A url without placeholders passes through unchanged.
        assertEquals("https://x.example/a.png", replaceUrl("demo", "https://x.example/a.png"))
    }

    @Test
    fun pseudoMarkDownStylesHeadlineBoldItalicAndLinks() {
        val highlight = ConfigChain(context).load(ConfigChain.APPTHEME).reset()
                .getMap(AppTheme.COMPONENTS).getMap(AppTheme.DEFAULT).getColor(AppTheme.HIGHLIGHTCOLOR)
        val view = TextView(context)
        // The source holds a backslash followed by n, not a newline; the styler turns that pair
        // into a line break.
        PseudoMarkDown.style_psudomarkdown_TextView("# Titel\\nEin **fetter** und *schräger* [Link](https://x.example/)", view, highlight, context)
        val text = view.text as Spanned
        // The markers, the link's url and its brackets are gone from the text; only the words
        // remain.
        assertEquals("Titel\nEin fetter und schräger Link", text.toString())
        fun styled(word: String, style: Int) = text.getSpans(0, text.length, StyleSpan::class.java)
                .any { it.style == style && text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == word }
        assertTrue(styled("Titel", Typeface.BOLD))
        assertTrue(styled("fetter", Typeface.BOLD))
        assertTrue(styled("schräger", Typeface.ITALIC))
        // Only one colour span overlaps the headline's five characters, and it carries the
        // highlight colour.
        assertEquals(highlight, text.getSpans(0, 5, ForegroundColorSpan::class.java).single().foregroundColor)
        // A single LinkSpan keeps the url and covers the word Link.
        val link = text.getSpans(0, text.length, PseudoMarkDown.LinkSpan::class.java).single()
        assertEquals("https://x.example/", link.url)
        assertEquals("Link", text.substring(text.getSpanStart(link), text.getSpanEnd(link)))
        // Unset highlight (-1) leaves the headline in the text colour.
        PseudoMarkDown.style_psudomarkdown_TextView("# Titel", view, -1, context)
        assertEquals(0, (view.text as Spanned).getSpans(0, 5, ForegroundColorSpan::class.java).size)
    }

    @Test
    fun datesParseInLocalTime() {
        // Surrounding spaces are ignored, and the fields read back in the default zone match.
        // MONTH 1 is February because Calendar months start at 0.
        val date = parseStringToDate(" 2031-02-03T04:05:06 ")!!
        val calendar = Calendar.getInstance().apply { time = date }
        assertEquals(listOf(2031, 1, 3, 4, 5, 6), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
                Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND).map { calendar.get(it) })
        // A different format, or an empty string, gives null instead of throwing.
        assertNull(parseStringToDate("03.02.2031"))
        assertNull(DateHelper.getDateFromString("yyyy-MM-dd'T'HH:mm:ss", ""))
        // StartFragment's countdown shows only for a positive difference.
        val inOneHour = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(System.currentTimeMillis() + 3_600_000)
        // The formatted time drops milliseconds, and some time passes before the call, hence a
        // ten-second window below the full 3,600,000 ms.
        assertTrue(getTimeDifference(inOneHour) in 3_590_000..3_600_000)
        assertTrue(getTimeDifference("2000-01-01T00:00:00") < 0)
        // Text that is no date gives 0, which is not positive, so no countdown would show.
        assertEquals(0, getTimeDifference("bald"))
    }

    @Test
    fun helloPayloadAndAuthorizationAreStoredForLaterReads() {
        // Entries are split at commas and at "="; spaces around keys and values are trimmed, and
        // "ohne", which has no "=", reads back as empty.
        Payload(context).storeValues("realm=demo, CountdownText = Noch,ohne")
        val config = Config(context, Config.STORAGE).load()
        assertEquals("demo", config.getString("realm"))
        assertEquals("Noch", config.getString("CountdownText"))
        assertEquals("", config.getString("ohne"))

        // generate returns the Basic header value and stores it; a new Authorization reads the
        // same key back.
        val key = Authorization(context).generate("A1", "D1")
        assertEquals("Basic QTE6RDE=", key)
        assertEquals(key, Authorization(context).key)
    }

    @Test
    fun appConfigModelIsParsedByItsKeysAndSurvivesAParcel() {
        val json = context.assets.open("appconfig.json").bufferedReader().use { it.readText() }
        // The JSON parser fills AppConfigModel by the @Key names of its nested classes.
        val model = GsonFactory.getDefaultInstance().createJsonParser(json).parseAndClose(AppConfigModel::class.java)
        assertEquals("demo", model.realm)
        assertEquals(listOf("StartFragment", "TermsFragment", "PermissionFragment"), model.startUp.sequences)
        assertEquals("Kamera", model.mainViewTabBar.configurations[2].iconText)
        assertEquals("{DownloadBase}{realm}/content/info.json", model.remoteContent.single { it.key == "info_content" }.url)
        assertEquals("Rechtliches", model.sideMenu.views.single { it.viewType == "Legal" }.title)

        val parcel = Parcel.obtain()
        parcel.writeParcelable(model, 0)
        val bytes = parcel.marshall()
        // Writing leaves the position at the end; it must go back to 0 before reading.
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<AppConfigModel>(AppConfigModel::class.java.classLoader)!!
        // marshall() already copied the bytes, so the parcel can be recycled.
        parcel.recycle()
        // Written again, the copy gives the same bytes: every field read back where it was written.
        val again = Parcel.obtain()
        again.writeParcelable(copy, 0)
        // If a class read two of its strings in the other order, the copy would write them swapped
        // and the bytes would differ, unless the two values were equal.
        assertTrue(bytes.contentEquals(again.marshall()))
        again.recycle()
        assertEquals("Kamera", copy.mainViewTabBar.configurations[2].iconText)
        assertEquals("demo", copy.realm)
    }
}
