/*
 * Checks the two map screens and the location service under Robolectric by reading markers and
 * camera state from the GoogleMap that mapOf obtains. The address map is either opened from the
 * side menu or built directly by addressMap from a location extra. The user map needs a logged-in
 * user whose group enables tracking. Leaving that map is expected to start LocationUpdatesService;
 * the test then creates the service itself, feeds it a simulated location, and checks the backend
 * requests and the next map.
 */
package framework.base.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import framework.base.DetailActivity
import framework.base.LocationUpdatesService
import framework.base.R
import framework.base.TestSupport.context
import framework.base.TestSupport.idleUntil
import framework.base.TestSupport.openMenu
import framework.base.TestSupport.prefs
import framework.base.TestSupport.setUp
import framework.base.TestSupport.startMain
import framework.base.TestSupport.waitFor
import framework.stubs.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The map of an address (MapViewFragment), the live map of users (MapViewByLocationFragment) and LocationUpdatesService. */
@RunWith(RobolectricTestRunner::class)
class MapsTest {

    @Before
    fun before() = setUp()

    /**
     * getMapAsync hands the map to a callback, so it is captured in a local and polled until set;
     * after the wait the !! cannot fail.
     */
    private fun mapOf(activity: Activity): GoogleMap {
        var map: GoogleMap? = null
        activity.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        waitFor("map") { map != null }
        return map!!
    }

    /**
     * Opens MapViewFragment in its own DetailActivity with only the location extra and returns its
     * map.
     */
    private fun addressMap(location: String) = mapOf(Robolectric.buildActivity(DetailActivity::class.java, Intent(context, DetailActivity::class.java)
            .putExtra("location", location).putExtra("fragment", MapViewFragment::class.java)).setup().get())

    /**
     * Collects every TextView below view, depth first. An empty result means the MapView has no
     * rendered children left, which the tests take as the map having been destroyed.
     */
    private fun texts(view: View): List<TextView> = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else listOfNotNull(view as? TextView)

    @Test
    fun anAddressIsGeocodedMarkedAndCentred() {
        val main = startMain()
        openMenu(main, "Veranstaltungsort")
        val map = mapOf(main)
        // The marker is placed after an asynchronous lookup, so it is awaited before single checks
        // there is exactly one.
        waitFor("marker") { map.markers.isNotEmpty() }
        val marker = map.markers.single()
        assertEquals("Sommerfest", marker.title)
        assertTrue(marker.isInfoWindowShown)
        // The camera is centred on the looked-up point at zoom 12.
        assertEquals(CameraPosition(LatLng(52.5163, 13.3777), 12f), map.cameraPosition)
        // Left, the screen's map is destroyed with it.
        val mapView = main.findViewById<MapView>(R.id.mapView)
        openMenu(main, "Erinnerungen")
        assertTrue(texts(mapView).isEmpty())
    }

    @Test
    fun anUnknownAddressLeavesTheMapEmptyAndASingleLineIsBothTitleAndAddress() {
        // The doubled backslash leaves a literal backslash and n in the extra, not a line break.
        val unknown = addressMap("Nirgendwo\\nGibt es nicht 9")
        // The condition never holds, so a late marker would still appear before the check.
        idleUntil(10) { false }
        assertTrue(unknown.markers.isEmpty())
        // With no result the camera stays at zoom 2.
        assertEquals(2f, unknown.cameraPosition.zoom)

        val single = addressMap("Marktplatz 1, Berlin")
        waitFor("marker") { single.markers.isNotEmpty() }
        // Without a separator, the whole text becomes the marker title.
        assertEquals("Marktplatz 1, Berlin", single.markers.single().title)
    }

    @Test
    fun usersAreClusteredAndFittedAndATrackedUserSendsTheOwnLocation() {
        // Stored credentials let startMain log in; the returned user group must contain
        // TRACKING:significant before the map is opened.
        prefs.edit().putString("user_id", "U100").putString("username", "anna").putString("password", "anna-pass").apply()
        val main = startMain()
        waitFor("login") { prefs.getString("user_group", "")!!.contains("TRACKING:significant") }
        openMenu(main, "Karte")
        val map = mapOf(main)
        waitFor("users") { map.markers.isNotEmpty() }
        // The two users merge into one cluster whose title gives their count and names.
        assertEquals(listOf("2: Anna Berg, Ben Czech"), map.markers.map { it.title })
        // The camera fits both users; a tap on their cluster brings it back there.
        val fitted = map.cameraPosition
        // The fitted centre lies between the users at 52.51 and 13.425, compared within 1e-9.
        assertEquals(52.51, fitted.target.latitude, 1e-9)
        assertEquals(13.425, fitted.target.longitude, 1e-9)
        assertTrue(fitted.zoom > 10f)
        // Moves the camera away to 0,0 at zoom 2, so a return to the fitted position can only come
        // from the cluster tap.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(LatLng(0.0, 0.0), 2f)))
        texts(main.findViewById(R.id.mapView)).single { it.text == "2: Anna Berg, Ben Czech" }.performClick()
        assertEquals(fitted, map.cameraPosition)

        // Leaving the map destroys it and starts the location service; each location it gets goes to the backend.
        val mapView = main.findViewById<MapView>(R.id.mapView)
        openMenu(main, "Erinnerungen")
        assertTrue(texts(mapView).isEmpty())
        // Leaving the map started the service with the fast-speed action. The permission is
        // granted before the service is created from that same intent with start id 1.
        val start = shadowOf(context).nextStartedService
        assertEquals(LocationUpdatesService.ACTION_SPEED_FAST, start.action)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildService(LocationUpdatesService::class.java, start).create().startCommand(0, 1)
        shadowOf(context.getSystemService(LocationManager::class.java))
                .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.53; longitude = 13.41 })
        waitFor("location sent") { Backend.requests().contains("POST /demo/user/U100/location") }
        openMenu(main, "Karte")
        val again = mapOf(main)
        waitFor("users again") { again.markers.isNotEmpty() }
        // The reloaded map shows one marker at the simulated point 52.53, 13.41.
        assertEquals(LatLng(52.53, 13.41), again.markers.single().position)
    }

    @Test
    fun aServerErrorLeavesTheMapEmptyAndAnUntrackedUserStartsNoService() {
        val main = startMain()
        // The user request fails from the start, so no markers arrive and the refresh indicator
        // must end up off.
        Backend.fail("/demo/user")
        openMenu(main, "Karte")
        val map = mapOf(main)
        waitFor("request") { Backend.requests().contains("GET /demo/user") }
        idleUntil(10) { false }
        assertTrue(map.markers.isEmpty())
        assertFalse(main.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing)
        openMenu(main, "Erinnerungen")
        // No login is stored in this test, so leaving the map starts no service.
        assertNull(shadowOf(context).nextStartedService)
    }
}
