package framework.helper

import android.Manifest
import android.content.Context
import android.os.Build

/**
 * The runtime permissions the app asks for at start: location (maps, uploads), the camera,
 * storage for saved photos below Android 10 and notifications (reminders) from Android 13.
 */
class PermissionHelper(val context: Context) {

    fun getPermissionArrayList(): ArrayList<String> {
        val permissions = arrayListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        return permissions
    }
}
