/*
 * Inflates every file in src/main/res/layout once, each into its own FrameLayout under AppTheme,
 * then checks two tables against the inflated trees. lookups gives, per layout, the ids the code
 * finds and the class each must be; parents gives views whose parent must be of a named class. Ids
 * become resource ints through reflection on R.id, and class checks walk each view's superclass
 * chain, so subclasses such as AppCompat widgets pass. Any layout that fails to inflate fails the
 * test, even one absent from both tables.
 */
package framework.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Every layout of the app inflates in the app's theme, and holds each id the code looks up in it,
 * of the type the code casts it to: the id's prefix names the type ("textViewTitle" a TextView,
 * "switchContactAllowed" an android.widget.Switch) unless ":Type" gives it. PARENTS are the views whose LayoutParams the code replaces.
 */
@RunWith(RobolectricTestRunner::class)
class CoreLayoutsTest {

    /**
     * Values are space-separated entries. With no colon, the id must start, ignoring case, with
     * the simple name of a class in the view's chain ("textViewTitle" passes for an
     * AppCompatTextView, since TextView is its superclass). With ":Type", some class in the chain
     * must have exactly that simple name.
     */
    private val lookups = mapOf(
            "activity_detail" to "frameLayoutContent",
            "activity_main" to "frameLayoutContent tabLayoutMain",
            "activity_video_full_screen" to "videoView",
            "dialog_check_in_event" to "buttonBottom buttonLeft buttonRight editTextFirst:EditTextWithClear editTextSecond:EditTextWithClear editTextThird:EditTextWithClear spinner:AppCompatSpinner textViewTitle",
            "dialog_decision" to "buttonLeft buttonRight textViewMessage textViewTitle",
            "dialog_input" to "buttonLeft buttonRight editTextInput:EditTextWithClear textViewTitle",
            "fragment_camera_comment" to "buttonCommentCancel buttonCommentNext constraintLayoutWeather editTextComment ratingBar recyclerViewSocial textViewRatingTitle",
            "fragment_camera_location" to "buttonLocationCancel buttonLocationNext editTextSearch linearLayoutNewStream recyclerViewLocation textViewLocationTitle",
            "fragment_camera_upload" to "progress:ProgressBar",
            "fragment_chat" to "buttonSend editTextMessage recyclerViewChat textViewInfo",
            "fragment_competitor" to "constraintLayoutBackground imageViewBackground imageViewHeader kaderViewTeamFour kaderViewTeamOne kaderViewTeamThree kaderViewTeamTwo",
            "fragment_feed" to "frameLayoutHolder recyclerViewFeed",
            "fragment_holder" to "frameLayoutHolder",
            "fragment_image" to "cardViewComment imageButtonDownload imageButtonShare imageViewImage:TouchImageView progressBarImage ratingbar:CustomRatingBar textViewComment textViewDate textViewUser",
            "fragment_loading" to "constraintLayoutRoot progressBar",
            "fragment_loading_error" to "buttonLoadingError constraintLayoutRoot textViewLoadingError",
            "fragment_login" to "buttonLogin editTextPassword editTextUserName progressBarLogin textViewLoginError textViewLoginTitle",
            "fragment_mapsview" to "buttonApprove buttonDecline mapView swipeRefreshLayout",
            "fragment_mvp" to "constraintLayoutFemale constraintLayoutFemaleInfo constraintLayoutMale constraintLayoutMaleInfo constraintLayoutRoot frameLayoutHolder imageViewBackground imageViewHeader imageViewPlayerFemale imageViewPlayerMale imageViewTeamLogoFemale imageViewTeamLogoMale textViewFemaleInfo textViewInfo textViewMaleInfo textViewPlayerNameFemale textViewPlayerNameMale",
            "fragment_mvp_voting" to "buttonSendMvp constraintLayoutRoot imageViewBackground imageViewHeader progressBarLaoder recyclerViewMvp textViewInfo",
            "fragment_note" to "buttonCancel buttonSave editTextContent editTextNote",
            "fragment_notification" to "buttonApprove buttonDecline frameLayoutHolder imageViewHeader recyclerViewNotification",
            "fragment_ottc" to "buttonApprove buttonDecline linearLayoutBackground recyclerViewOttc textViewInfo",
            "fragment_pdf_viewer" to "pdfView",
            "fragment_photo_stream" to "constraintLayoutRoot frameLayoutHolder imageViewBackground recyclerViewPhotoStream swipeRefreshLayout",
            "fragment_reminder" to "buttonApprove buttonDecline recyclerViewReminder textViewNoReminder",
            "fragment_settings" to "frameLayoutRoot imageViewBackground imageViewDataProtection imageViewImprint imageViewLogin imageViewTermsOfUse linearLayoutAppVersion linearLayoutDataProtection linearLayoutImprint linearLayoutLaw linearLayoutLogin linearLayoutStorage linearLayoutTermsOfUse switchNotification switchPhotoApp switchPhotoGallery textViewDataProtection textViewGeneral textViewImprint textViewInfo textViewLaw textViewLogin textViewLoginName textViewStorageUse textViewStorageUseTitle textViewTermsOfUse textViewVersionNumber textViewVersionNumberTitle",
            "fragment_start" to "imageViewBackground linearLayoutCountdown linearLayoutError:CoordinatorLayout progressBar textViewCountDown textViewCountDownInfo",
            "fragment_tab" to "frameLayoutHolder frameLayoutRoot imageViewBackground tabLayout viewPager",
            "fragment_tab_legal" to "frameLayoutHolder tabLayout tabLayoutHolder:LinearLayout viewPager",
            "fragment_tab_photostream" to "frameLayoutHolder tabLayout tabLayoutHolder:LinearLayout viewPager",
            "fragment_table" to "buttonApprove buttonDecline imageViewTableHead recyclerViewTable textViewInfo",
            "fragment_tag" to "recyclerViewTags textViewInfo",
            "fragment_team" to "constraintLayoutRoot frameLayoutHolder imageViewBackground imageViewTeam imageViewTeamLogo recyclerViewTeam",
            "fragment_terms" to "buttonApprove buttonDecline linearLayoutBottomButtons textViewContent textViewTitle toolbar",
            "fragment_terms_view" to "imageViewBackground relativeLayoutRoot textViewContent",
            "fragment_text" to "buttonBottom buttonBottom1 buttonBottom2 flexboxLayout imageViewBackground imageViewTextHead relativeLayoutRoot scrollView textViewText",
            "fragment_webview" to "frameLayoutHolder imageViewWebHead webView",
            "item_feed" to "imageViewFeed textViewDate textViewText textViewTitle",
            "item_list" to "textViewDate textViewText textViewTitle",
            "item_location" to "checkBoxLocation textViewLocationName",
            "item_message" to "textViewDate textViewMessage",
            "item_photo_stream" to "imageViewStreamThumbnail ratingBarStream textViewStreamCount textViewStreamName",
            "item_photo_stream_ad" to "imageViewAd",
            "item_reminder" to "textViewDate textViewTitle",
            "item_table" to "imageViewCell linearLayoutCellText textViewText textViewTitle",
            "item_tag" to "textViewTag",
            "item_vbl_player" to "imageViewPlayer textViewInfo textViewTitle",
            "item_vbl_voting" to "constraintLayoutRoot imageViewPlayer textViewInfo textViewTeam textViewTitle",
            "kader_view" to "imageViewTeam textViewTeam",
            "user_fragment" to "buttonChatStart buttonEditPropertyOne buttonEditPropertyTwo buttonEditTagsOffering buttonEditTagsSeekingFor buttonFavoritesAdd buttonMatchmakingAccept buttonMatchmakingDeny imageViewFavorite imageViewUser materialCardViewFavorite recyclerViewTagsOffering recyclerViewTagsSeekingFor switchContactAllowed textViewEditAvatar textViewOffering textViewPropertyOne textViewPropertyTwo textViewSeekingFor textViewUserName")

    /**
     * Each line is a layout, an id and a parent class name, separated by single spaces. The
     * parent's class chain must hold that exact simple name, with no prefix rule. For example,
     * linearLayoutError is a CoordinatorLayout by lookups, but its parent must be a LinearLayout.
     */
    private val parents = listOf(
            "fragment_start linearLayoutCountdown LinearLayout", "fragment_start linearLayoutError LinearLayout",
            "fragment_team imageViewTeam ConstraintLayout", "fragment_team imageViewTeamLogo ConstraintLayout",
            "fragment_notification imageViewHeader LinearLayout", "fragment_table imageViewTableHead ConstraintLayout",
            "item_table textViewTitle LinearLayout")

    @Test
    fun everyLayoutInflatesWithTheViewsTheCodeLooksUp() {
        // The application supplies the resources and package name that getIdentifier needs.
        val app = RuntimeEnvironment.getApplication()
        // Wrapping the application in AppTheme lets the layouts' theme attributes resolve against
        // the app theme.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.AppTheme))
        // The path is relative, so the test must run with the module directory as its working
        // directory; list() returns null, and the !! throws, if the directory is not found.
        val layouts = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()
        // Every table key must name an existing layout file, so a renamed layout fails here,
        // before getValue would throw.
        assertTrue(layouts.containsAll(lookups.keys))
        val roots = layouts.associateWith { name ->
            val root = FrameLayout(inflater.context)
            // attachToRoot true adds the layout's root under the FrameLayout, which also lets
            // layouts with a <merge> root inflate; the wrapper is kept so that find can search
            // from it.
            inflater.inflate(app.resources.getIdentifier(name, "layout", app.packageName), root, true)
            root
        }
        // getField throws if R.id has no field of that name; an id missing from this layout
        // becomes an AssertionError naming both the layout and the id.
        fun find(layout: String, id: String): View = roots.getValue(layout)
                .findViewById(R.id::class.java.getField(id).getInt(null)) ?: throw AssertionError("$layout has no $id")
        // Walks from the view's own class up to, but excluding, View, so View itself never
        // matches; for a LinearLayout, the names tested are LinearLayout and ViewGroup.
        fun isA(view: View, name: (String) -> Boolean) = generateSequence<Class<*>>(view.javaClass) { it.superclass }
                .takeWhile { it != View::class.java }.any { name(it.simpleName) }
        // Stops at the first failing entry, so only that one is reported.
        for ((layout, ids) in lookups) for (entry in ids.split(" ")) {
            // With no colon, the whole entry is the id and type is empty, which selects the prefix
            // rule.
            val id = entry.substringBefore(":")
            val type = entry.substringAfter(":", "")
            val view = find(layout, id)
            // On failure, the message names the entry and the view's actual class.
            assertTrue("$layout: $entry is a ${view.javaClass.simpleName}", isA(view) { if (type.isEmpty()) id.startsWith(it, true) else it == type })
        }
        for (line in parents) {
            // Only three parts are used; a line with fewer throws before any assert.
            val (layout, id, type) = line.split(" ")
            // The cast assumes the parent is a view group; for a layout's root, the parent is the
            // FrameLayout wrapper.
            val parent = find(layout, id).parent as ViewGroup
            assertTrue("$line: parent is a ${parent.javaClass.simpleName}", isA(parent) { it == type })
        }
    }
}
