package framework.helper

import android.app.ActivityThread
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.util.Patterns
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import androidx.core.os.ConfigurationCompat
import framework.base.constant.Constant
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

//region app and device

/** The versionName of the running app, from its manifest. */
val appVersion: String
    get() {
        val app = ActivityThread.currentApplication()
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }

/** The Android release, e.g. "14". */
val systemVersion: String
    get() = Build.VERSION.RELEASE

/** The device's language tag, e.g. "de-DE". */
fun getLocale(context: Context): String {
    return ConfigurationCompat.getLocales(context.resources.configuration)[0].toLanguageTag()
}

fun getDeviceId(context: Context): String {
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}

/** The application id without the ".debug" suffix of debug builds. */
fun cleanPackageName(packageName: String): String {
    return packageName.removeSuffix(".debug")
}

@JvmName("cleanPackageNameOf")
fun String.cleanPackageName(): String = cleanPackageName(this)

fun atLeastMarshmallow(): Boolean {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
}

//endregion

//region toasts

fun toast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

@JvmName("toastOf")
fun Context.toast(message: String) = toast(this, message)

fun toastLong(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

@JvmName("toastLongOf")
fun Context.toastLong(message: String) = toastLong(this, message)

//endregion

//region sizes and bars

fun dpToPx(dp: Int): Int {
    return (dp * Resources.getSystem().displayMetrics.density).toInt()
}

@JvmName("dpToPxOf")
fun Int.dpToPx(): Int = dpToPx(this)

/** The height of a view as wide as the screen that shows an image of width x height. */
fun calculateViewHeight(context: Context, width: Int, height: Int): Int {
    if (width <= 0) return 0
    return context.resources.displayMetrics.widthPixels * height / width
}

fun getStatusBarHeight(context: Context): Int {
    return androidDimension(context, "status_bar_height")
}

fun getSystemNavigationBarHeight(context: Context): Int {
    return androidDimension(context, "navigation_bar_height")
}

/** True when the device has on-screen navigation (no hardware menu and back keys). */
fun hasSystemNavigationBar(context: Context): Boolean {
    val id = context.resources.getIdentifier("config_showNavigationBar", "bool", "android")
    if (id > 0) return context.resources.getBoolean(id)
    return !ViewConfiguration.get(context).hasPermanentMenuKey() && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
}

/** The navigation bar lies below the content only in portrait. */
fun shouldAddNavigationBarPadding(context: Context): Boolean {
    return hasSystemNavigationBar(context) &&
            context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}

private fun androidDimension(context: Context, name: String): Int {
    val id = context.resources.getIdentifier(name, "dimen", "android")
    return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
}

fun hideKeyboard(context: Context, view: View) {
    val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow(view.windowToken, 0)
}

fun View.setViewGone() {
    visibility = View.GONE
}

//endregion

//region resources and urls

/** The value of the field called name in a resource class (R.raw::class.java, ...); -1 if none. */
fun getResId(name: String, c: Class<*>): Int {
    return try {
        c.getDeclaredField(name).getInt(null)
    } catch (e: Exception) {
        -1
    }
}

/** A file name as a resource name: "Ads/Banner-One.PNG" gives "banner_one". */
fun getCleanImageName(imageName: String): String {
    return imageName.substringAfterLast("/").substringBeforeLast(".").toLowerCase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_]"), "_")
}

/** Shows the drawable of the given name; an unknown name leaves the view as it is. */
fun setImageByIdentifier(context: Context?, name: String, imageView: ImageView) {
    if (context == null) return
    val id = context.resources.getIdentifier(name, "drawable", context.packageName)
    if (id != 0) imageView.setImageResource(id)
}

/** Fills the placeholders {DownloadBase} (Constant.BASE_DOWNLOAD) and {Realm}, ignoring case. */
fun replaceUrl(realm: String, url: String): String {
    return url.replace("{DownloadBase}", Constant.BASE_DOWNLOAD, true).replace("{Realm}", realm, true)
}

fun isValidEmail(email: String): Boolean {
    return email.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

//endregion

//region dates

/** "yyyy-MM-dd'T'HH:mm:ss" in local time; null when the text does not match. */
fun parseStringToDate(date: String): Date? {
    return DateHelper.getDateFromString("yyyy-MM-dd'T'HH:mm:ss", date.trim())
}

/** Milliseconds from now until the given date ("yyyy-MM-dd'T'HH:mm:ss"); 0 when unparsable. */
fun getTimeDifference(time: String): Long {
    val date = parseStringToDate(time) ?: return 0
    return date.time - System.currentTimeMillis()
}

/**
 * A UTC time stamp ("yyyy-MM-dd'T'HH:mm:ss", with or without fractions and "Z") as the device's
 * local date and time; the text itself when it cannot be read.
 */
fun convertToReadableTime(context: Context, utc: String): String {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return try {
        val date = format.parse(utc.take(19)) ?: return utc
        android.text.format.DateFormat.getDateFormat(context).format(date) + " " +
                android.text.format.DateFormat.getTimeFormat(context).format(date)
    } catch (e: ParseException) {
        utc
    }
}

//endregion
