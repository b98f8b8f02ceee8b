/*
 * Turns a photo at a path passed in its arguments into a 400 by 400 thumbnail and a JPEG at most
 * 2000 pixels on its longer side, both written to private app folders. Depending on preferences,
 * it may also record the photo in a shared-preferences list and copy it into the public camera
 * folder. It then runs a four-step network chain with callbacks on the main thread: an init
 * request returns two upload URLs, the thumbnail is sent, then the full image, then a commit
 * request repeats the metadata with those URLs. Each step starts the next only from its success
 * callback, so a failure shows a toast and ends the chain; on success the host listener receives
 * Constant.NEXT.
 */
package framework.base.fragment

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.media.ThumbnailUtils
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.gson.Gson

import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.constant.Constant
import framework.base.model.MyPhotoData
import framework.base.rest.ApiService
import framework.base.util.Authorization
import framework.base.util.modifyOrientation
import framework.helper.appVersion
import framework.helper.getDeviceId
import framework.helper.getLocale
import framework.helper.systemVersion
import framework.helper.toast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * Must be created through newInstance so the path argument exists, and its host must implement
 * FragmentInteractionListener or attaching throws.
 */
class CameraUploadFragment : Fragment(), View.OnClickListener {


    /**
     * Absolute path of the captured photo, read from the "path" argument; every generate and save
     * method builds a File from it, so it must be set before generateImages runs.
     */
    private var mCurrentPhotoPath: String? = null
    /**
     * Points at the source photo briefly, then at the compressed copy in images_full;
     * imageFullUpload sends whatever it holds, so generateFullsize must finish first.
     */
    private lateinit var mFileUploadFull: File
    /**
     * Compressed thumbnail in images_thumb, sent by imageThumbUpload; reading it before
     * generateThumbnail assigns it throws UninitializedPropertyAccessException.
     */
    private lateinit var mFileUploadThumbNail: File
    /**
     * Map deserialized from the private file map_any.txt; both request builders read only its
     * "realm" entry, which must be a String.
     */
    private lateinit var mMap: Map<String, Any>
    /**
     * Upload targets from the init response: the two uploads send to them and the commit request
     * echoes them back.
     */
    private lateinit var mImageInitUploadUrlPicture: String
    private lateinit var mImageInitUploadUrlThumbnail: String
    /**
     * Holds only the latest request of the chain, since each step overwrites it when it
     * subscribes.
     */
    var disposable: Disposable? = null
    private var mListener: FragmentInteractionListener? = null
    /**
     * Created on first use: one client for the JSON init and commit calls against
     * Constant.BASE_URI, a separate one for the raw image uploads to the returned URLs.
     */
    val apiService: ApiService by lazy { ApiService.create(Constant.BASE_URI) }
    val imageUploadApiService: ApiService by lazy { ApiService.createImageUploadApiService() }

    private val TAG = "CameraUpload"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_camera_upload, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Draws the spinner in the primary colour, with SRC_ATOP keeping the drawable's own shape.
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progress)
        progressBar.indeterminateDrawable.setColorFilter(
            ResourcesCompat.getColor(resources, R.color.colorPrimary, null),
            PorterDuff.Mode.SRC_ATOP
        )

        // Throws when the fragment was not built by newInstance, because arguments is null then; a
        // missing "path" leaves the path null, and the later File constructors throw.
        mCurrentPhotoPath = arguments!!.getString("path")
        generateImages()


    }

    /**
     * Order matters: both files must exist before imageInitUpload, whose chain later reads the two
     * lateinit file fields. The saves work from the original photo at mCurrentPhotoPath, not from
     * the compressed copies.
     */
    private fun generateImages() {
        generateThumbnail()
        generateFullsize()


        val settings = PreferenceManager.getDefaultSharedPreferences(
            requireContext()
        )

        // Storing in the app list is on unless turned off; copying to the gallery is off unless
        // turned on.
        if (settings.getBoolean("image_save_app", true)) {
            saveInternalApp()

        }
        if (settings.getBoolean("image_save_gallery", false)) {
            saveGallery()
        }

        imageInitUpload()


    }

    private fun generateFullsize() {
        val file = File(mCurrentPhotoPath)
        mFileUploadFull = file
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        // Decodes the original, passes it through modifyOrientation with the same path, then
        // limits the longer side to 2000 pixels.
        val bitmapModified = scaleFull(bitmap.modifyOrientation(mCurrentPhotoPath!!), 2000)

        // getDir creates the folder if needed, so the mkdirs branch is a second attempt that only
        // logs on failure.
        val directory = requireContext().getDir("images_full", Context.MODE_PRIVATE)

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.e("ImageSaver", "Error creating directory $directory");
            }
        }

        // Uses the original's file name, so a later photo with the same name replaces this copy;
        // FileOutputStream truncates any existing content.
        val myPath = File(directory, file.name)
        myPath.createNewFile()

        val stream = ByteArrayOutputStream()
        // The JPEG at quality 80 is built in memory first and written in one go; use closes the
        // stream even if write throws.
        bitmapModified.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        val byteArray = stream.toByteArray()
        FileOutputStream(myPath).use { fos ->
            fos.write(byteArray)
            fos.flush()
        }
        mFileUploadFull = myPath

    }

    /**
     * Appends one metadata entry for this photo to the JSON list stored under "photo_list".
     * Nothing checks for an existing entry with the same file name, so a repeat adds another
     * entry.
     */
    private fun saveInternalApp() {
        val file = File(mCurrentPhotoPath)

        val sharedPref =
            PreferenceManager.getDefaultSharedPreferences(context)

        // The fallback is another read of the same key, so when the key is absent the inner
        // literal default applies, for example "0" for the rating. The !! holds because a non-null
        // default is passed.
        val nameImage = sharedPref.getString(
            "image_comment",
            sharedPref.getString("image_comment", "")
        )!!

        // Creation time in milliseconds since the epoch, stored as a decimal string.
        val dateCreated = System.currentTimeMillis().toString()
        val imageRating = sharedPref.getString(
            "image_rating",
            sharedPref.getString("image_rating", "0")
        )!!
        val lat = sharedPref.getString(
            "latitude",
            sharedPref.getString("latitude", "0.0")
        )!!
        val lon = sharedPref.getString(
            "longitude",
            sharedPref.getString("longitude", "0.0")
        )!!
        val imageStreamId = sharedPref.getString(
            "image_stream_id",
            sharedPref.getString("image_stream_id", "")
        )!!
        val userId = sharedPref.getString("user_id", "LocationName")!!

        val nameFile = file.name

        val photo = MyPhotoData.MyPhoto(
            nameImage, dateCreated, imageRating, lat, lon, imageStreamId,
            userId, nameFile
        )

        var items: MutableList<MyPhotoData.MyPhoto> = mutableListOf<MyPhotoData.MyPhoto>()
        var myPhotoList: MyPhotoData.MyPhotoList = MyPhotoData.MyPhotoList(items)

        // An empty string means no list was saved yet, and the fresh empty list is used. Otherwise
        // Gson rebuilds the whole list, the entry is added, and the full list is written back with
        // apply, which stores asynchronously.
        val listString = sharedPref.getString("photo_list", "")!!

        if (listString.length>0) {
            myPhotoList = Gson().fromJson(listString, MyPhotoData.MyPhotoList::class.java)
        }
        myPhotoList.items.add(photo)
        val listJson = Gson().toJson(myPhotoList)
        sharedPref.edit().putString("photo_list", listJson).apply();

    }

    /**
     * Copies the unmodified original into the public DCIM/Camera folder and registers it with the
     * media store. Each step catches its own exception, so a failure only logs and the upload
     * still goes on.
     */
    private fun saveGallery() {

        var imageGalleryFile: File? = null
        try {
            imageGalleryFile = createImageFileForGalerie()
            Log.i(TAG, "Leeres ImageFile erstellt für Galerie speichern. Pfad: " + imageGalleryFile.absolutePath)
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }

        val file = File(mCurrentPhotoPath)

        // Kopiere Foto
        try {
            // Skipped when the empty target file could not be created.
            if (imageGalleryFile != null){
                copyFile(file, imageGalleryFile)
                Log.i(TAG, "File Kopiert!")

            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
            // A failed copy is not registered as a picture.
            imageGalleryFile?.delete()
            imageGalleryFile = null
        }

        if (imageGalleryFile != null) {
            val values = ContentValues(4)
            val currentDateTime = System.currentTimeMillis()
            values.put(MediaStore.Images.Media.TITLE, imageGalleryFile.name)
            // DATE_ADDED is in seconds, so the milliseconds are divided by 1000; for example,
            // 12,345,678 ms becomes 12,345.
            values.put(MediaStore.Images.Media.DATE_ADDED, (currentDateTime / 1000).toInt())
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // From Android 10 on the media store takes the folder; it refuses a file path.
            if (android.os.Build.VERSION.SDK_INT >= 29) values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera") else values.put(MediaStore.MediaColumns.DATA, imageGalleryFile.absolutePath)
            // insert returns the new entry's content URI, or null if the resolver rejects it, and
            // that URI is what the scan broadcast carries.
            val bmpUri = requireContext().contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values
            )
            val mediaScanIntent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
            mediaScanIntent.data = bmpUri
            requireContext().sendBroadcast(mediaScanIntent)
            Log.i(TAG, "File der Galerie bekannt gemacht")
        }

    }

    /**
     * The name is the date as yyyyMMdd, a T and the time as HHmmss. createTempFile adds random
     * digits between that prefix and .jpeg, so two photos in the same second get distinct files.
     * The folder is created when missing.
     */
    @Throws(IOException::class)
    private fun createImageFileForGalerie(): File {

        val dateTime = SimpleDateFormat("HHmmss").format(Date())
        val imageFileName = SimpleDateFormat("yyyyMMdd")
            .format(Date()) + "T" + dateTime
        val storageDir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                .toString() + "/Camera/"
        )
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpeg", /* suffix */
            storageDir      /* directory */
        )


    }

    /**
     * A null source returns without touching the destination. The source channel is opened before
     * try, so a missing source throws before any destination is opened; the finally closes
     * whichever channels were opened. transferFrom copies source.size() bytes from position 0 into
     * a destination that FileOutputStream has emptied.
     */
    @Throws(IOException::class)
    fun copyFile(sourceFile: File?, destFile: File) {
        if (sourceFile == null) {
            return
        }
        val source: FileChannel? = FileInputStream(sourceFile).channel
        var destination: FileChannel? = null
        try {
            destination = FileOutputStream(destFile).channel
            if (destination != null && source != null) {
                destination.transferFrom(source, 0, source.size())
            }
        } finally {
            source?.close()
            destination?.close()
        }
    }


    /**
     * Builds a 400 by 400 thumbnail from its own decode of the original and writes it as JPEG 80
     * under the same file name in images_thumb. It runs before generateFullsize, which decodes the
     * original again.
     */
    fun generateThumbnail() {
        val file = File(mCurrentPhotoPath)
        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        val bitmapModified = scaleThumbNail(bitmap.modifyOrientation(mCurrentPhotoPath!!), 400)

        val directory = requireContext().getDir("images_thumb", Context.MODE_PRIVATE)

        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Log.e("ImageSaver", "Error creating directory $directory");
            }
        }

        val myPath = File(directory, file.name)
        myPath.createNewFile()

        val stream = ByteArrayOutputStream()
        bitmapModified.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        val byteArray = stream.toByteArray()
        FileOutputStream(myPath).use { fos ->
            fos.write(byteArray)
            fos.flush()
        }
        mFileUploadThumbNail = myPath

    }

    /**
     * First step of the upload: it reads the serialized map for the realm and sends device and
     * photo metadata with the authorization key. The response must carry the picture and thumbnail
     * URLs.
     */
    fun imageInitUpload() {
        var fileIn = requireContext().openFileInput("map_any.txt")
        val inputStreamIn = ObjectInputStream(fileIn)
        // Unchecked cast: the file must hold a serialized Map with a String under "realm", or the
        // cast of the realm throws.
        mMap = inputStreamIn.readObject() as Map<String, Any>
        inputStreamIn.close()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val key = Authorization(requireContext()).key

        val requestBodyData = JSONObject()
        requestBodyData.put("os", systemVersion)
        requestBodyData.put("appVersion", appVersion)
        requestBodyData.put("lon", sharedPref.getString("longitude", "0.0"))
        requestBodyData.put("lat", sharedPref.getString("latitude", "0.0"))
        requestBodyData.put("locale", getLocale(requireContext()))
        requestBodyData.put("deviceid", getDeviceId(requireContext()))
        val realm = mMap["realm"] as String
        requestBodyData.put("realm", realm)

        requestBodyData.put("streamname", "LocationName")
        requestBodyData.put("streamid", sharedPref.getString("image_stream_id", ""))
        requestBodyData.put("FacebookUpload", "")
        requestBodyData.put("rating", sharedPref.getString("image_rating", "0"))
        requestBodyData.put("UserComment", "UserComment")
        requestBodyData.put("type", "jpg")
        // Fixed strings here; only the commit request carries the URLs returned by this call.
        requestBodyData.put("picture", "fullsize")
        requestBodyData.put("thumbnail", "thumb")

        val requestBody = requestBodyData.toString()

        // The request runs on the IO scheduler and both callbacks run on the main thread, where
        // requireContext and the next step are used.
        disposable = apiService.imageInitUpload(
            key!!,
            requestBody
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                // Both URLs are stored before the next step starts, because the commit request
                // reads them later.
                mImageInitUploadUrlPicture = it.picture
                mImageInitUploadUrlThumbnail = it.thumbnail
                imageThumbUpload()
            }, Consumer { t: Throwable ->
                if (t.message != null) {
                    toast(requireContext(), t.message!!)
                }
            })

    }

    /**
     * Second step: sends the thumbnail file as image/jpeg to the thumbnail URL from the init
     * response, then starts the full upload.
     */
    fun imageThumbUpload() {
        val mediaType = MediaType.parse("image/jpeg")
        val fileBody = RequestBody.create(mediaType, mFileUploadThumbNail)
        disposable = imageUploadApiService.imageThumbUpload(
            mImageInitUploadUrlThumbnail,
            fileBody
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                imageFullUpload()
            }, Consumer { t: Throwable ->
                if (t.message != null) {
                    toast(requireContext(), t.message!!)
                }
            })

    }

    /**
     * Third step, same shape: the compressed full image goes to the picture URL, and only success
     * leads to the commit.
     */
    fun imageFullUpload() {
        val mediaType = MediaType.parse("image/jpeg")
        val fileBody = RequestBody.create(mediaType, mFileUploadFull)
        disposable = imageUploadApiService.imageFullUpload(
            mImageInitUploadUrlPicture,
            fileBody
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                imageCommitUpload()
            }, Consumer { t: Throwable ->
                if (t.message != null) {
                    toast(requireContext(), t.message!!)
                }
            })

    }

    /**
     * Last step: it rereads the map and repeats the init metadata, but with the stored comment and
     * the two upload URLs. Success tells the host to move on with Constant.NEXT.
     */
    @Throws(IOException::class, ClassNotFoundException::class, JSONException::class)
    fun imageCommitUpload() {
        var fileIn = requireContext().openFileInput("map_any.txt")
        val inputStreamIn = ObjectInputStream(fileIn)
        mMap = inputStreamIn.readObject() as Map<String, Any>
        inputStreamIn.close()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val key = Authorization(requireContext()).key

        val requestBodyData = JSONObject()
        requestBodyData.put("os", systemVersion)
        requestBodyData.put("appVersion", appVersion)
        requestBodyData.put("lon", sharedPref.getString("longitude", "0.0"))
        requestBodyData.put("lat", sharedPref.getString("latitude", "0.0"))
        requestBodyData.put("locale", getLocale(requireContext()))
        requestBodyData.put("deviceid", getDeviceId(requireContext()))
        val realm = mMap["realm"] as String
        requestBodyData.put("realm", realm)

        requestBodyData.put("streamname", "LocationName")
        requestBodyData.put("streamid", sharedPref.getString("image_stream_id", ""))
        requestBodyData.put("FacebookUpload", "")
        requestBodyData.put("rating", sharedPref.getString("image_rating", "0"))
        requestBodyData.put("UserComment", sharedPref.getString("image_comment",""))
        requestBodyData.put("type", "jpg")
        requestBodyData.put("picture", mImageInitUploadUrlPicture)
        requestBodyData.put("thumbnail", mImageInitUploadUrlThumbnail)

        val requestBody = requestBodyData.toString()

        disposable = apiService.imageCommitUpload(
            key!!,
            requestBody
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                onButtonPressed(Constant.NEXT)
            }, Consumer { t: Throwable ->
                if (t.message != null) {
                    toast(requireContext(), t.message!!)
                }
            })

    }


    /**
     * Reports the action together with this fragment's class to the host; after onDetach the
     * listener is null and the call does nothing.
     */
    fun onButtonPressed(action: Int) {
        if (mListener != null) {
            mListener!!.fragmentInteraction(action, javaClass)
        }
    }

    override fun onClick(v: View) {

    }

    /**
     * Binds the host as the listener, and a host that does not implement
     * FragmentInteractionListener makes attaching throw.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        // The step of the upload still running.
        disposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Clearing the listener keeps late callbacks from reaching a detached host.
     */
    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    /**
     * Center-crops and scales to exactly resizeImage by resizeImage, and OPTIONS_RECYCLE_INPUT
     * lets it free the input bitmap. On any exception the input is returned as it is.
     */
    private fun scaleThumbNail(bitmap: Bitmap, resizeImage: Int): Bitmap {
        try {
            return ThumbnailUtils.extractThumbnail(
                bitmap,
                resizeImage,
                resizeImage,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return bitmap
        }
    }

    /**
     * Returns the bitmap unchanged only when both sides are under the limit; otherwise the longer
     * side becomes exactly resizeImage and the other keeps the aspect ratio. For 4000x3000 with
     * 2000, longerSide is 4000, scaleFactor 2.0, the result 2000x1500.
     */
    private fun scaleFull(bitmap: Bitmap, resizeImage: Int): Bitmap {

        val width = bitmap.width
        val height = bitmap.height
        // An image exactly at the limit, such as 2000x1500, is not returned early but is scaled
        // with a factor of 1.0 to the same size.
        if (width < resizeImage && height < resizeImage) {
            return bitmap
        }


        var longerSide = width

        if (height > width) {
            longerSide = height
        }

        val scaleFactor = longerSide.toFloat() / resizeImage


        // toInt truncates: 4000x2999 with 2000 gives factor 2.0 and height 1499.5, stored as 1499.
        val scaledImageHeight = (height / scaleFactor).toInt()

        val scaledImageWidth = (width / scaleFactor).toInt()

        return Bitmap.createScaledBitmap(
            bitmap, scaledImageWidth, scaledImageHeight,
            true
        )
    }

    companion object {

        /**
         * Puts the path under "path", the key onViewCreated reads back.
         */
        fun newInstance(mCurrentPhotoPath: String): CameraUploadFragment{
            val args = Bundle()
            args.putString("path", mCurrentPhotoPath)
            val fragment = CameraUploadFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
