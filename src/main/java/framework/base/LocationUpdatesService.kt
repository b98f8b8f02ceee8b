package framework.base

import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager

/**
 * Sends the device's location to the server (ApiMaps.sendLocation) on every update that the
 * LocationManager delivers, from the start with ACTION_SPEED_FAST until the service is stopped.
 */
class LocationUpdatesService : Service(), LocationListener {

    private var mLocationManager: LocationManager? = null
    private var mApiMaps: ApiMaps? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent?.action == ACTION_SPEED_FAST && mLocationManager == null) {
            mApiMaps = ApiMaps(this) { _, _ -> }
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    FAST_INTERVAL_MS, 0f, this)
                mLocationManager = locationManager
            } catch (e: SecurityException) {
                // without the location permission there is nothing to send
                e.printStackTrace()
                stopSelf()
            } // end try
        } // end if

        return START_STICKY

    } // end fun

    override fun onLocationChanged(location: Location) {

        val userId = PreferenceManager.getDefaultSharedPreferences(this).getString("user_id", "")!!
        mApiMaps?.sendLocation(userId, location.latitude, location.longitude)

    } // end fun

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    override fun onDestroy() {

        mLocationManager?.removeUpdates(this)
        mApiMaps?.destroy()
        super.onDestroy()

    } // end fun

    companion object {

        const val ACTION_SPEED_FAST = "framework.base.LocationUpdatesService.ACTION_SPEED_FAST"
        private const val FAST_INTERVAL_MS = 10000L

    } // end companion

} // end class
