// Stand-in for the device's geocoding service, registered for every Robolectric run
// (robolectric.properties `shadows=`): not the device's geocoder. Robolectric's own does not
// answer the call form the app uses. It knows the places of stubs/backend/data/places.json
// (a name to its latitude and longitude) and no other.
package framework.stubs

import android.location.Address
import android.location.Geocoder
import com.google.gson.JsonParser
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@Implements(Geocoder::class)
class PlacesGeocoder {

    /** The place of that name, or an empty list for an unknown name. */
    @Implementation
    fun getFromLocationName(name: String, maxResults: Int): List<Address> {
        val place = places[name]?.asJsonObject ?: return emptyList()
        return listOf(Address(Locale.getDefault()).apply {
            latitude = place["lat"].asDouble
            longitude = place["lon"].asDouble
        }).take(maxResults)
    }

    companion object {
        private val places by lazy {
            JsonParser.parseString(PlacesGeocoder::class.java.getResource("/backend/places.json")!!.readText()).asJsonObject
        }
    }
}
