/*
 * Shows one image in a zoomable view, chosen by an integer "type" argument and a JSON "data"
 * argument that Gson parses into a model for that source, from which an image string is taken. The
 * STORAGE type decodes a file from the app-private "images_full" directory at once. Other types
 * wait for a post on the image view, then either load a valid URL through GlideImageLoader and
 * fill a caption card for that type, or fall back to the private directory. Share writes the shown
 * bitmap to the cache and sends it through a FileProvider, and download saves it to public
 * Pictures. Swipes and button actions go to the host activity, which onAttach stores as the
 * FragmentInteractionListener and onDetach clears.
 */
package framework.base.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.twitter.sdk.android.core.models.MediaEntity
import framework.base.ConfigChain
import framework.base.FragmentInteractionListener
import framework.base.GlideImageLoader
import framework.base.R
import framework.base.constant.Constant
import framework.base.rest.FacebookModel
import framework.base.rest.InstagramModel
import framework.base.rest.Model
import framework.base.util.TouchImageView
import framework.base.view.ratingbar.CustomRatingBar
import framework.helper.OnSwipeTouchListener
import framework.helper.atLeastMarshmallow
import framework.helper.convertToReadableTime
import framework.helper.setViewGone
import framework.helper.toast
import framework.helper.toastLong
import java.io.File
import java.io.FileOutputStream

/**
 * Full-screen viewer page; the host must implement FragmentInteractionListener or onAttach throws.
 */
class ImageFragment : Fragment(), View.OnClickListener {

    /**
     * Set in onAttach and cleared in onDetach, so calls made through ?. after detaching are
     * silently dropped.
     */
    private var mListener: FragmentInteractionListener? = null
    /**
     * Loaded in onViewCreated before any branch reads it; the IMAGEDETAIL branch calls reset()
     * before each nested lookup.
     */
    private lateinit var mAppConfig: ConfigChain
    /**
     * Filled from the "stream_type" argument only on the IMAGEDETAIL path; elsewhere it stays
     * empty.
     */
    private var mStreamType: String = ""
    /**
     * Read only on the IMAGEDETAIL path, where it shows or hides both the download and the share
     * button; other types leave the buttons as the layout defines them.
     */
    private var mCanShare: Boolean = false
    /**
     * This lateinit field and the two Instagram ones below are assigned only on their own type's
     * branch, so reading one under another type throws UninitializedPropertyAccessException.
     */
    private lateinit var mItemImageDetail: Model.ServerStreamMedia
    private lateinit var mItemInstagram: InstagramModel.MediaEdge
    private lateinit var mItemInstagramOld: Model.Instagram
    private var mItemInstagramOldCarousel: Model.CarouselMedia? = null

    override fun onClick(view: View?) {
        when (view!!.id) {

        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Share encodes whatever drawable is shown at that moment as a PNG at quality 100 into
        // cacheDir/images/image.png, overwriting the last shared image. Any failure, such as no
        // bitmap having loaded yet, is printed and the tap does nothing.
        requireView().findViewById<ImageButton>(R.id.imageButtonShare).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val d = requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.drawable as BitmapDrawable?
                    val bitmap = d!!.bitmap
                    val imagesPath = File(requireContext().cacheDir, "images")
                    imagesPath.mkdirs()
                    val filePath = "$imagesPath/image.png"
                    val stream = FileOutputStream(filePath)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    stream.close()
                    // Rebuilds the same path that was just written; the authority packageName +
                    // ".fileprovider" has to match a declared provider that exposes this cache
                    // folder, or getUriForFile throws and the catch swallows it.
                    val newFile = File(File(requireContext().cacheDir, "images"),"image.png")
                    val contentUri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", newFile)
                    if (contentUri != null) {
                        val share = Intent()
                        share.action = Intent.ACTION_SEND
                        share!!.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) // temp permission for receiving app to read this file
                        // The MIME type comes from the content resolver for the provider URI, so
                        // receiving apps see it as an image.
                        share!!.setDataAndType(contentUri, requireContext().contentResolver!!.getType(contentUri))
                        share!!.putExtra(Intent.EXTRA_STREAM, contentUri)
                        startActivity(Intent.createChooser(share, "Choose an app"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })



        // On Marshmallow and later the save is deferred to onRequestPermissionsResult; on older
        // versions the install-time permission lets it save straight away.
        requireView().findViewById<ImageButton>(R.id.imageButtonDownload)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (atLeastMarshmallow()) {
                    // the image is saved once the storage permission is granted
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 11)
                } else {
                    val d =  requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.drawable as BitmapDrawable?
                    val bitmap = d!!.bitmap
                    saveImage(bitmap);
                }
            }

        })

        val context: Context = requireContext()
        mAppConfig = ConfigChain(context).load(ConfigChain.APPCONFIG)
        // With no arguments, type is null, matches no branch below, and image stays "", so nothing
        // is displayed.
        var type: Int?
        type = arguments?.getInt("type", 0)
        var image: String? = ""
        // STORAGE and IMAGE parse the same Model.Image and take its url; they only differ in how
        // that string is used further down.
        if (type == STORAGE) {
            image = Gson().fromJson(arguments!!.getString("data"), Model.Image::class.java).url
        } else if (type == IMAGE) {
            image = Gson().fromJson(arguments!!.getString("data"), Model.Image::class.java).url
        } else if (type == IMAGEDETAIL) {
            mItemImageDetail = Gson().fromJson(arguments!!.getString("data"), Model.ServerStreamMedia::class.java)
            mStreamType = arguments!!.getString("stream_type")!!
            image = mItemImageDetail.URL
            // Compared case-insensitively: "official" selects CanShareOfficialMoments, any other
            // value, for example "foreign", selects CanShareForeignMoments; both default to false
            // when missing.
            mCanShare = if (mStreamType.toLowerCase() == "OFFICIAL".toLowerCase()) {
                mAppConfig.reset().getMap("StreamsDetails").getMap("Viewer").getBoolean("CanShareOfficialMoments", false).mBoolean
            } else {
                mAppConfig.reset().getMap("StreamsDetails").getMap("Viewer").getBoolean("CanShareForeignMoments", false).mBoolean
            }
        } else if (type == FACEBOOK) {
            val item = Gson().fromJson(arguments!!.getString("data"), FacebookModel.FacebookItemAttachement::class.java)
            image = item!!.media.image.src
        } else if (type == TWITTER) {
            val item = Gson().fromJson(arguments!!.getString("data"), MediaEntity::class.java)
            image = item!!.mediaUrlHttps
        } else if (type == INSTAGRAM) {
            mItemInstagram = Gson().fromJson(arguments!!.getString("data"), InstagramModel.MediaEdge::class.java)
            image = mItemInstagram!!.node.display_url
        } else if (type == INSTAGRAM_OLD) {
            mItemInstagramOld = Gson().fromJson(arguments!!.getString("data"), Model.Instagram::class.java)
            image = mItemInstagramOld.imageUrl
        } else if (type == INSTAGRAM_OLD_CAROUSEL) {
            mItemInstagramOld = Gson().fromJson(arguments!!.getString("data"), Model.Instagram::class.java)
            // The "position" argument indexes carousel_media directly, so an out-of-range position
            // throws here.
            image = mItemInstagramOld.carousel_media[arguments!!.getInt("position")].images!!.standard_resolution!!.url
        }

        val element = image
        // STORAGE treats the string as a file name inside the private images_full directory and
        // loads it synchronously, without Glide.
        if (type == STORAGE) {
            if (!element.isNullOrEmpty()) {
                requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.visibility = View.VISIBLE
                val dirImages: File = requireContext().getDir("images_full", Context.MODE_PRIVATE)
                val f = File(dirImages, element)
                val bmp = BitmapFactory.decodeFile(f.path)

                // A missing or undecodable file gives a null bitmap, and the nothumbs drawable is
                // shown instead.
                if (bmp != null) {
                    requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.setImageBitmap(bmp)
                } else {
                    requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.setImageResource(R.drawable.nothumbs)
                }
                // Resets any zoom so the new bitmap starts at its fitted size.
                requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.setZoom(1f)
                requireView().findViewById<CardView>(R.id.cardViewComment)!!.visibility = View.GONE
            }
        } else {
            // Everything below runs later from the view's message queue, so element and type are
            // captured and the view must still exist when it runs.
            requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.post {
                if (!element.isNullOrEmpty()) {
                    requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.visibility = View.VISIBLE
                    // Taps on the image are routed to the fragment's own onClick.
                    requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.setOnClickListener { onClick(it) }
                    var image: String = element
                    val hasPlaceholders = element!!.contains("{DownloadBase}", true) && element.contains("{Realm}", true)
                    // The placeholders, in any letter case, are swapped only when both
                    // {DownloadBase} and {Realm} appear; the rest of the URL keeps its case. The
                    // realm comes from the default shared preferences and falls back to "" when unset.
                    if (hasPlaceholders) {
                        // resolve the download base and realm placeholders
                        image = image.replace("{DownloadBase}", Constant.BASE_DOWNLOAD, true).replace("{Realm}", PreferenceManager.getDefaultSharedPreferences(context).getString("realm", "")!!, true)
                    }
                    // Example: "{downloadbase}/m/{Realm}/a.jpg" with realm "x" becomes
                    // Constant.BASE_DOWNLOAD + "/m/x/a.jpg" before this check; a string that is
                    // still not a valid URL is handled as a local file name.
                    if (URLUtil.isValidUrl(image)) {
                        val mRequestOptions = RequestOptions()
                                .fitCenter()
                                .priority(Priority.HIGH)
                                .placeholder(R.drawable.transparent)

                        // The loader gets the progress bar as well as the image view, so the
                        // progress bar is handled together with the Glide load.
                        GlideImageLoader(requireView().findViewById<TouchImageView>(R.id.imageViewImage), requireView().findViewById<ProgressBar>(R.id.progressBarImage)).load(image!!, mRequestOptions)
                        if (type == INSTAGRAM) {
                            requireView().findViewById<CardView>(R.id.cardViewComment)!!.visibility = View.VISIBLE
                            // Shows only the first caption edge; a post without a caption shows none.
                            requireView().findViewById<TextView>(R.id.textViewComment)!!.text = mItemInstagram!!.node.edge_media_to_caption.edges.firstOrNull()?.node?.text
                        } else if (type == INSTAGRAM_OLD || type == INSTAGRAM_OLD_CAROUSEL) {
                            // Older Instagram items show only the caption; date, rating and user
                            // are hidden.
                            requireView().findViewById<CardView>(R.id.cardViewComment)!!.visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.textViewComment)!!.text = mItemInstagramOld.captionText
                            requireView().findViewById<TextView>(R.id.textViewDate)!!.setViewGone()
                            requireView().findViewById<CustomRatingBar>(R.id.ratingbar)!!.setViewGone()
                            requireView().findViewById<TextView>(R.id.textViewUser)!!.setViewGone()
                        } else if (type == IMAGEDETAIL) {
                            // Ratings default to enabled when the config has no entry; when
                            // disabled, INVISIBLE keeps the bar's space in the layout.
                            if (mAppConfig.getMap("Ratings").getBoolean("Enabled", true).mBoolean) {
                                requireView().findViewById<CustomRatingBar>(R.id.ratingbar)!!.visibility = View.VISIBLE
                                requireView().findViewById<CustomRatingBar>(R.id.ratingbar)!!.setStar(mItemImageDetail.rating.toFloat())
                            } else {
                                requireView().findViewById<CustomRatingBar>(R.id.ratingbar)!!.visibility = View.INVISIBLE
                            }
                            if (mCanShare) {
                                requireView().findViewById<ImageButton>(R.id.imageButtonDownload)!!.visibility = View.VISIBLE
                                requireView().findViewById<ImageButton>(R.id.imageButtonShare)!!.visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<ImageButton>(R.id.imageButtonDownload)!!.visibility = View.GONE
                                requireView().findViewById<ImageButton>(R.id.imageButtonShare)!!.visibility = View.GONE
                            }
                            requireView().findViewById<CardView>(R.id.cardViewComment)!!.visibility = View.VISIBLE
                            // createdUtc is formatted through convertToReadableTime; the same
                            // value also names the file that saveImage writes.
                            requireView().findViewById<TextView>(R.id.textViewDate)!!.text = convertToReadableTime(requireContext(), mItemImageDetail.createdUtc)
                            requireView().findViewById<TextView>(R.id.textViewComment)!!.text = mItemImageDetail.userComment
                            requireView().findViewById<TextView>(R.id.textViewUser)!!.setViewGone()
                        } else {
                            // IMAGE, FACEBOOK and TWITTER show no caption card.
                            requireView().findViewById<CardView>(R.id.cardViewComment)!!.visibility = View.GONE
                        }
                    } else {
                        // Same local-file fallback as STORAGE, used when the resolved string is
                        // not a URL.
                        val dirImages: File = requireContext().getDir("images_full", Context.MODE_PRIVATE)
                        val f = File(dirImages, element)
                        val bmp = BitmapFactory.decodeFile(f.path)
                        if (bmp != null) {
                            requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.setImageBitmap(bmp)
                        } else {
                            requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.setImageResource(R.drawable.nothumbs)
                        }
                        requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.setZoom(1f)
                    }
                }
            }
        }
        // Swipes are ignored while zoomed so that panning a zoomed image does not trigger them;
        // left and right are forwarded for every type, while up and down are never forwarded for
        // IMAGEDETAIL.
        requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.setOnTouchListener(object : OnSwipeTouchListener(context) {
            override fun onSwipeTop() {
                if (!requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.isZoomed && type != IMAGEDETAIL) mListener?.fragmentInteraction(FINISH_UP,ImageFragment::class.java!!)
            }
            override fun onSwipeRight() {
                if (!requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.isZoomed) mListener?.fragmentInteraction(SWIPE_RIGHT,ImageFragment::class.java!!)
            }
            override fun onSwipeLeft() {
                if (!requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.isZoomed) mListener?.fragmentInteraction(SWIPE_LEFT,ImageFragment::class.java!!)
            }
            override fun onSwipeBottom() {
                if (!requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.isZoomed && type != IMAGEDETAIL) mListener?.fragmentInteraction(FINISH_DOWN,ImageFragment::class.java!!)
            }
        })
    }

    fun downloadImage() {
    }

    /**
     * Writes to public Pictures/<app_name>/Image-<createdUtc>.jpg as a JPEG at quality 90; it
     * reads mItemImageDetail, which is only assigned on the IMAGEDETAIL path. An existing file
     * with that name is deleted first, so saving the same moment twice replaces it. use closes the
     * stream even when compress throws, and either outcome is reported with a toast.
     */
    fun saveImage(finalBitmap: Bitmap) {
        val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
        val myDir = File(root + "/" + requireContext().getString(R.string.app_name))
        myDir.mkdirs()
        val file = File(myDir, "Image-" + mItemImageDetail!!.createdUtc + ".jpg")
        if (file.exists())
            file.delete()
        try {
            FileOutputStream(file).use { out ->
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                out.flush()
            }
            toast(requireContext(), "Bild gespeichert")
        } catch (e: Exception) {
            e.printStackTrace()
            toast(requireContext(), "Bild konnte nicht gespeichert werden")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any denied entry, or none (an interrupted request), stops the save.
        if (grantResults.isEmpty() || grantResults.contains(PackageManager.PERMISSION_DENIED)) {
            toastLong(requireContext(), """Zugriff auf externen Speicher wurde nicht gewährt.""")
        } else {
            toastLong(requireContext(), """Zugriff auf externen Speicher wurde gewährt.""")
            // The bitmap is read again from the image view at grant time, so it is whatever is
            // shown when the permission dialog closes.
            val d =  requireView().findViewById<TouchImageView>(R.id.imageViewImage)!!.drawable as BitmapDrawable?
            val bitmap = d!!.bitmap
            saveImage(bitmap);

        }
    }

    /**
     * Sends the action together with this fragment's class, so the host can tell which page type
     * sent it; does nothing while detached.
     */
    fun onButtonPressed(action: Int) {
        if (mListener != null) {
            mListener!!.fragmentInteraction(action, javaClass)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            // Fails fast at attach time, so later code can expect a listener while the fragment is
            // attached.
            throw RuntimeException(context!!.toString() + " must implement CustomFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference keeps the fragment from holding the detached activity.
        mListener = null
    }

    /**
     * Codes 1 to 8 are values of the "type" argument, and 1 to 4 are actions sent to the listener;
     * the two sets overlap in number and are told apart only by where they are used.
     */
    companion object {
        val IMAGE = 1
        val IMAGEDETAIL = 2
        val FACEBOOK = 3
        val TWITTER = 4
        val INSTAGRAM = 5
        val STORAGE = 6
        val INSTAGRAM_OLD = 7
        val INSTAGRAM_OLD_CAROUSEL = 8
        val FINISH_DOWN = 1
        val FINISH_UP = 2
        val SWIPE_LEFT = 3
        val SWIPE_RIGHT = 4

        /**
         * The bundle needs "type" and "data", plus "stream_type" for IMAGEDETAIL and "position"
         * for INSTAGRAM_OLD_CAROUSEL.
         */
        fun newInstance(data: Bundle) =
                ImageFragment().apply {
                    arguments = data
                }
    }
}
