package framework.base

import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Properties

/** The application id that a test class runs as, under [AppIdRunner]. */
@Target(AnnotationTarget.CLASS)
annotation class AppId(val value: String)

/**
 * Runs a test class as the app built under another application id (screens branch on it): the
 * build links the resources once more per id into app-ids/<id>/ (build/android.sh), and this
 * runner hands Robolectric that manifest and resource apk instead of the default ones.
 */
class AppIdRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {

    private val id = testClass.getAnnotation(AppId::class.java).value

    override fun getBuildSystemApiProperties() = Properties().apply {
        putAll(super.getBuildSystemApiProperties())
        val dir = File(File(getProperty("android_resource_apk")).parentFile, "app-ids/$id")
        setProperty("android_merged_manifest", File(dir, "AndroidManifest.xml").path)
        setProperty("android_resource_apk", File(dir, "resources.ap_").path)
    }
}
