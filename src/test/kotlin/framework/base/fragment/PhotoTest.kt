/*
 * Exercises the photo screens under Robolectric through the main activity's tabs, directly built
 * activities and the Backend stub. rows reads a list by binding every adapter position into a
 * fresh view holder, while tap clicks rows that are laid out. takePicture plays the camera app: it
 * writes a JPEG where the capture intent points, then answers the request. The viewer tests swipe
 * with synthetic touch sequences from fling and read the caption and bitmap to see which picture
 * is shown. Several tests first rewrite the serialized app config or preferences, and Backend
 * failures are set before the action that should meet them.
 */
package framework.base.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import framework.base.DetailActivity
import framework.base.MainActivity
import framework.base.PhotoStreamDetailsActivity
import framework.base.R
import framework.base.TestSupport.answerPermissions
import framework.base.TestSupport.context
import framework.base.TestSupport.follow
import framework.base.TestSupport.idleUntil
import framework.base.TestSupport.leaveBeforeAnswer
import framework.base.TestSupport.prefs
import framework.base.TestSupport.setUp
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
import framework.base.model.MyPhotoData
import framework.base.rest.Model
import framework.base.util.Authorization
import framework.base.util.TouchImageView
import framework.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** Photos: the stream list (all, by year), a stream's pictures, the upload from the camera, the image viewer. */
@RunWith(RobolectricTestRunner::class)
class PhotoTest {

    @Before
    fun before() {
        setUp()
    }

    /**
     * Selects the first tab whose text matches; first throws if no tab has it.
     */
    private fun tab(main: MainActivity, text: String) = main.findViewById<TabLayout>(R.id.tabLayoutMain).let { tabs ->
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == text }.select()
    }

    /** Each row of a list as the texts it shows ("" for the ad row). */
    @Suppress("UNCHECKED_CAST")
    private fun rows(list: RecyclerView): List<String> {
        // Rows are created and bound directly through the adapter instead of read from the
        // laid-out list, so positions outside the visible area are included.
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { i ->
            val row = adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
            // Only the ids a row has are joined with spaces: a stream row with Sommerfest 2020 and
            // 2 Fotos reads Sommerfest 2020 2 Fotos, and a location row reads its name alone.
            listOf(R.id.textViewStreamName, R.id.textViewStreamCount, R.id.textViewLocationName)
                    .mapNotNull { row.findViewById<TextView>(it)?.text }.joinToString(" ")
        }
    }

    private fun streams(view: View) = view.findViewById<RecyclerView>(R.id.recyclerViewPhotoStream)

    private fun photos(main: MainActivity): RecyclerView {
        tab(main, "Fotos")
        // Returns once the list has an adapter or an error text is visible, so the error test can
        // use it too.
        waitFor("stream list") { streams(main.window.decorView)?.adapter != null || errorText(main.window.decorView) != null }
        return streams(main.window.decorView)
    }

    /**
     * Null when the error view is missing or hidden, so callers can wait for it to become
     * non-null.
     */
    private fun errorText(view: View) = view.findViewById<TextView>(R.id.textViewLoadingError)?.takeIf { it.isShown }?.text?.toString()

    private fun tap(list: RecyclerView, position: Int) {
        // Lets pending work settle first; the row must then have a laid-out view holder, or the !!
        // throws.
        idleUntil(5) { false }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Takes a picture from the camera tab; the camera app writes it to the file behind EXTRA_OUTPUT. */
    private fun takePicture(main: MainActivity): DetailActivity {
        tab(main, "Kamera")
        // The camera tab must start an image capture for a result.
        val camera = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val uri = camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the picture to camera/ plus the uri's last path segment under filesDir, where
        // this test expects EXTRA_OUTPUT to point. 3000 by 2250 is a 4:3 image larger than the
        // sizes checked after upload.
        File(context.filesDir, "camera/${uri.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(3000, 2250, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Answered with null data, as a camera app that wrote to EXTRA_OUTPUT would.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null)
        return follow(main, DetailActivity::class.java)
    }

    private fun fling(view: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // Sends down, move and up events 20 ms apart, starting at 200,200 and moving half, then
        // all, of dx and dy; with dx -300 the x values are 200, 50 and -100, a leftward swipe.
        listOf(0f, 0.5f, 1f).forEachIndexed { i, f ->
            val action = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)[i]
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, 200 + dx * f, 200 + dy * f, 0))
        }
        idleUntil(5) { false }
    }

    private fun details(stream: Model.ServerStream): PhotoStreamDetailsActivity {
        // Authorization is generated before the activity is created from the stream in the data
        // extra.
        Authorization(context).generate("A1", "D1")
        return Robolectric.buildActivity(PhotoStreamDetailsActivity::class.java,
                Intent(context, PhotoStreamDetailsActivity::class.java).putExtra("data", stream)).setup().get()
    }

    private fun image(activity: Activity) = activity.findViewById<TouchImageView>(R.id.imageViewImage)

    private fun comment(activity: Activity) = activity.findViewById<TextView>(R.id.textViewComment)?.text?.toString()

    @Test
    fun streamListShowsStreamsWithPicturesAndTheAdAndOpensAStream() {
        val main = startMain()
        val list = photos(main)
        // Neuer Stream 2020 has no pictures, Andere App 2020 is another realm's; the ad is at StreamPosition 1.
        assertEquals(listOf("Sommerfest 2020 2 Fotos", "", "Fanblock 2019 1 Fotos"), rows(list))
        // The stored stream content keeps three streams, more than the two stream rows listed.
        assertEquals(3, Gson().fromJson(prefs.getString("fotostream_content", ""), Model.PhotoStream::class.java).allAvailableStreams.size)
        // Row 1 is the ad; it opens the web page in a DetailActivity instead of a stream.
        tap(list, 1)
        val ad = shadowOf(main).nextStartedActivity
        assertEquals("https://www.example.com/" to WebViewFragment::class.java, ad.getStringExtra("data") to ad.getSerializableExtra("fragment"))
        tap(list, 0)
        val stream = follow(main, PhotoStreamDetailsActivity::class.java)
        waitFor("first picture") { comment(stream) == "Bühne am Abend" && image(stream).drawable is BitmapDrawable }
    }

    @Test
    fun cameraPictureIsRatedCommentedUploadedToThePickedStreamAndThenListed() {
        val main = startMain()
        // A user id is set so the saved photo records U100.
        prefs.edit().putString("user_id", "U100").apply()
        val list = photos(main)
        val flow = takePicture(main)
        flow.findViewById<EditText>(R.id.editTextComment).setText("Mein Bild")
        flow.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        flow.findViewById<View>(R.id.buttonCommentNext).performClick()
        idleUntil(5) { false }
        // The stream pick offers the cached streams that are not OFFICIAL; the search filters them.
        val locations = flow.findViewById<RecyclerView>(R.id.recyclerViewLocation)
        assertEquals(listOf("Fanblock 2019", "Neuer Stream 2020"), rows(locations))
        // The search ignores case: NEU still matches Neuer Stream 2020, and clearing it brings
        // both rows back.
        flow.findViewById<EditText>(R.id.editTextSearch).setText("NEU")
        assertEquals(listOf("Neuer Stream 2020"), rows(locations))
        flow.findViewById<EditText>(R.id.editTextSearch).setText("")
        assertEquals(listOf("Fanblock 2019", "Neuer Stream 2020"), rows(locations))
        flow.findViewById<EditText>(R.id.editTextSearch).setText("NEU")
        // With NEU in the search, row 0 is Neuer Stream 2020, which the saved photo records as
        // stream S3.
        tap(locations, 0)
        flow.findViewById<View>(R.id.buttonLocationNext).performClick()
        waitFor("upload") { flow.isFinishing }

        // 36-character runs of hex digits and dashes are replaced by ID, so the four upload steps
        // compare the same whatever id was generated.
        val uploads = Backend.requests().filter { "moments" in it }.map { it.replace(Regex("[0-9a-f-]{36}"), "ID") }
        assertEquals(listOf("POST /moments/prepare", "PUT /moments/upload/ID_thumb.jpg", "PUT /moments/upload/ID.jpg", "POST /moments/commit"), uploads)
        // The file name from the flow's data extra names both the thumbnail and the full picture
        // in their app directories.
        val name = File(flow.intent.getStringExtra("data")!!).name
        val thumb = BitmapFactory.decodeFile(File(context.getDir("images_thumb", 0), name).path)
        val full = BitmapFactory.decodeFile(File(context.getDir("images_full", 0), name).path)
        // The 3000 by 2250 capture ends as a 400 by 400 thumbnail and a 2000 by 1500 full picture,
        // keeping 4:3.
        assertEquals(listOf(400, 400, 2000, 1500), listOf(thumb.width, thumb.height, full.width, full.height))
        val saved = Gson().fromJson(prefs.getString("photo_list", ""), MyPhotoData.MyPhotoList::class.java).items.single()
        assertEquals(listOf("Mein Bild", "4", "S3", "U100", name), listOf(saved.nameImage, saved.imageRating, saved.imageStreamId, saved.userId, saved.nameFile))

        // Pulled to refresh, the list now holds the stream with the new picture.
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // setRefreshing does not call the listener, so the registered OnRefreshListener is read
        // from SwipeRefreshLayout's private mListener field and called directly; this line depends
        // on that field name in the library.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        pull.onRefresh()
        // The three earlier rows stay first, so the new stream is expected at index 3.
        waitFor("refreshed list") { rows(list).getOrNull(3) == "Neuer Stream 2020 1 Fotos" }
        // Scrolls so row 3 is laid out and tap finds its view holder.
        list.scrollToPosition(3)
        tap(list, 3)
        val stream = follow(main, PhotoStreamDetailsActivity::class.java)
        waitFor("uploaded picture") { comment(stream) == "Mein Bild" && image(stream).drawable is BitmapDrawable }
        // A refresh that fails shows its error over the list.
        Backend.fail("client/alldata")
        pull.onRefresh()
        waitFor("refresh error") { errorText(main.window.decorView) == context.getString(R.string.error_loading_content) }
    }

    @Test
    fun viewerSharesDownloadsAndSwipesThroughAStream() {
        // Opened directly for stream S1 with its count of 2; the first picture must load before
        // the buttons are used.
        val stream = details(Model.ServerStream("S1", "Sommerfest 2020", "OFFICIAL", "2"))
        waitFor("picture") { image(stream)?.drawable is BitmapDrawable && comment(stream) == "Bühne am Abend" }
        stream.findViewById<View>(R.id.imageButtonShare).performClick()
        // Share starts a chooser whose wrapped intent carries a FileProvider content uri for the
        // shared image.
        val chooser = shadowOf(stream).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://${context.packageName}.fileprovider/shared_images/image.png", chooser.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        stream.findViewById<View>(R.id.imageButtonDownload).performClick()
        // The download needs a granted permission. The picture then goes under Pictures, in a
        // folder named after the app, with a name built from the picture's timestamp.
        answerPermissions(stream, true)
        val pictures = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name))
        assertTrue(File(pictures, "Image-2020-07-04T18:30:00Z.jpg").length() > 0)

        // A leftward swipe moves on to the second picture.
        fling(image(stream), -300f, 0f)
        waitFor("second picture") { comment(stream) == "Feuerwerk" }
        // A zoomed picture keeps its swipes, and up or down do not close a stream's picture.
        image(stream).setZoom(2f)
        fling(image(stream), 300f, 0f)
        fling(image(stream), 0f, 300f)
        assertEquals("Feuerwerk", comment(stream))
        assertFalse(stream.isFinishing)
        // Back at zoom 1, a rightward swipe returns to the first picture.
        image(stream).setZoom(1f)
        fling(image(stream), 300f, 0f)
        assertEquals("Bühne am Abend", comment(stream))
    }

    @Test
    fun serverErrorsShowTheErrorViewAndRetryLoadsTheYears() {
        val main = startMain()
        Backend.fail("client/alldata")
        photos(main)
        // With all-data failing, the stream tab shows the loading error text.
        assertEquals(context.getString(R.string.error_loading_content), errorText(main.window.decorView))

        // The by-year view is opened directly under the title Jahre and also shows the error
        // first.
        main.openView("StreamsListByYear", "", "Jahre")
        idleUntil(5) { false }
        waitFor("error view") { errorText(main.window.decorView) != null }
        Backend.reset()
        // After the reset, the retry button loads the years.
        main.findViewById<View>(R.id.buttonLoadingError).performClick()
        val pager = main.findViewById<ViewPager>(R.id.viewPager)
        waitFor("years") { pager.adapter != null }
        // Four year pages, newest first.
        assertEquals(listOf("2020", "2019", "2018", "2017"), (0 until 4).map { pager.adapter!!.getPageTitle(it) })
        // Selects page i, takes its fragment from instantiateItem, which returns the one already
        // created for that position, and reads its stream rows.
        fun page(i: Int): List<String> {
            pager.currentItem = i
            idleUntil(5) { false }
            return rows(streams((pager.adapter!!.instantiateItem(pager, i) as Fragment).requireView()))
        }
        // Each year page ends with the ad row; 2017 has only that.
        assertEquals(listOf("Sommerfest 2020 2 Fotos", ""), page(0))
        assertEquals(listOf("Fanblock 2019 1 Fotos", ""), page(1))
        assertEquals(listOf(""), page(3))

        // The details of S2 fail first and load after the retry.
        Backend.fail("streams/S2")
        val stream = details(Model.ServerStream("S2", "Fanblock 2019", "USER", "1"))
        waitFor("error view") { errorText(stream.window.decorView) != null }
        Backend.reset()
        stream.findViewById<View>(R.id.buttonLoadingError).performClick()
        waitFor("picture") { comment(stream) == "Auswärtsspiel" }
        // Foreign moments may not be shared (StreamsDetails.Viewer.CanShareForeignMoments false).
        assertEquals(View.GONE, stream.findViewById<View>(R.id.imageButtonShare).visibility)

        // Either list left while it loads.
        Backend.reset()
        // Both list views are opened while the all-data request is still pending.
        leaveBeforeAnswer("client/alldata") { main.also { it.openView("StreamsList", "", "Fotos") } }
        leaveBeforeAnswer("client/alldata") { main.also { it.openView("StreamsListByYear", "", "Jahre") } }
    }

    @Test
    fun emptyStreamListLeavesNoStreamToPickAndTheCommitIsRefused() {
        val main = startMain()
        // A realm with no streams; pictures go to the gallery and not to the app's list.
        @Suppress("UNCHECKED_CAST")
        val map = ObjectInputStream(context.openFileInput("map_any.txt")).use { it.readObject() as Map<String, Any> }
        // The map is copied into a new HashMap with realm set to leer and written back; mode 0 is
        // MODE_PRIVATE.
        ObjectOutputStream(context.openFileOutput("map_any.txt", 0)).use { it.writeObject(HashMap(map + ("realm" to "leer"))) }
        // Pictures are to be kept in the gallery and not in the app.
        prefs.edit().putBoolean("image_save_app", false).putBoolean("image_save_gallery", true).apply()
        // The empty realm lists only the ad row.
        assertEquals(listOf(""), rows(photos(main)))

        val flow = takePicture(main)
        // Before any stream list is stored there is no stream to pick either.
        prefs.edit().remove("fotostream_content").apply()
        flow.findViewById<View>(R.id.buttonCommentNext).performClick()
        idleUntil(5) { false }
        assertEquals(0, flow.findViewById<RecyclerView>(R.id.recyclerViewLocation).adapter!!.itemCount)
        flow.findViewById<View>(R.id.buttonLocationNext).performClick()
        // The commit is still sent and refused, as a toast containing 404 shows; the flow stays
        // open and no photo_list is stored.
        waitFor("refused commit") { ShadowToast.getTextOfLatestToast()?.contains("404") == true }
        assertTrue(Backend.requests().contains("POST /moments/commit"))
        assertFalse(flow.isFinishing)
        assertEquals(null, prefs.getString("photo_list", null))
        // The picture was still saved once to DCIM/Camera, and a media scan of it was broadcast.
        assertEquals(1, File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").listFiles()!!.size)
        assertNotNull(shadowOf(context).broadcastIntents.firstOrNull { it.action == "android.intent.action.MEDIA_SCANNER_SCAN_FILE" }?.data)

        // Left while the upload is prepared.
        val left = takePicture(main)
        left.findViewById<View>(R.id.buttonCommentNext).performClick()
        idleUntil(5) { false }
        leaveBeforeAnswer("moments/prepare") { left.also { it.findViewById<View>(R.id.buttonLocationNext).performClick() } }
    }

    @Test
    fun viewerShowsCarouselCaptionsAndStoredPictures() {
        // The Backend's base address builds image URLs the stub can serve.
        val base = Backend.start()
        val carousel = Model.Instagram("", "Zwei Bilder", listOf("photo1", "photo2").map {
            Model.CarouselMedia(Model.CarouselImages(Model.CarouselImage("${base}demo/images/$it.jpg")))
        })
        // Opens ImageFragment with type, data and position 0 in a bundle extra, then idles so the
        // picture can load.
        fun open(type: Int, data: String) = Robolectric.buildActivity(DetailActivity::class.java, Intent(context, DetailActivity::class.java)
                .putExtra("bundle", Bundle().apply { putInt("type", type); putString("data", data); putInt("position", 0) })
                .putExtra("data", "").putExtra("fragment", ImageFragment::class.java)).setup().get().also { idleUntil(5) { false } }
        // The carousel's caption becomes the comment, and the date is hidden.
        val viewer = open(ImageFragment.INSTAGRAM_OLD_CAROUSEL, Gson().toJson(carousel))
        assertEquals("Zwei Bilder", comment(viewer))
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.textViewDate).visibility)
        // Two leftward swipes over two images end at position 1, read from the last
        // ImageFragment's arguments; a downward swipe then closes the viewer, unlike a stream's
        // picture.
        fling(image(viewer), -300f, 0f)
        fling(image(viewer), -300f, 0f)
        assertEquals(1, viewer.supportFragmentManager.fragments.filterIsInstance<ImageFragment>().last().requireArguments().getInt("position"))
        fling(image(viewer), 0f, 300f)
        assertTrue(viewer.isFinishing)

        // A 30 by 20 picture in images_full is shown from storage by its file name, without a
        // comment card.
        File(context.getDir("images_full", 0), "own.jpg").outputStream().use {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        val stored = open(ImageFragment.STORAGE, Gson().toJson(Model.Image("own.jpg")))
        assertEquals(30, (image(stored).drawable as BitmapDrawable).bitmap.width)
        assertEquals(View.GONE, stored.findViewById<View>(R.id.cardViewComment).visibility)

        // The placeholders are filled and the rest of the address keeps its letter case.
        prefs.edit().putString("realm", "demo").apply()
        open(ImageFragment.IMAGE, """{"url":"{DownloadBase}{Realm}/images/Photo1.jpg"}""")
        waitFor("picture request") { Backend.requests().contains("GET /demo/images/Photo1.jpg") }
        // An Instagram post without a caption shows its picture with an empty comment.
        val post = open(ImageFragment.INSTAGRAM, """{"node":{"display_url":"${base}demo/images/photo1.jpg","edge_media_to_caption":{"edges":[]}}}""")
        assertTrue(post.findViewById<View>(R.id.cardViewComment).isShown && comment(post) == "")
    }
}
