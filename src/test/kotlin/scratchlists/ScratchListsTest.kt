package scratchlists

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.clustering.ClusterManager
import framework.base.CustomClusterRenderer
import framework.base.rest.Model
import framework.helper.NotificationUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScratchListsTest {
    @Test fun maps() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val mv = MapView(a)
        a.setContentView(mv)
        mv.onCreate(null)
        var map: GoogleMap? = null
        mv.getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        val m = map!!
        val cm = ClusterManager<Model.Car>(a, m)
        val r = CustomClusterRenderer(a, m, cm); r.minClusterSize = 1; cm.renderer = r
        var clicked = 0
        cm.setOnClusterClickListener { c -> clicked = c.size; val b = LatLngBounds.Builder(); c.items.forEach { b.include(it.position) }; m.animateCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 64), 2000, null); true }
        m.setOnMarkerClickListener(cm)
        cm.addItems(listOf(Model.Car("U1", "Anna", "A", 52.5, 13.4), Model.Car("U2", "Ben", "B", 48.1, 11.6)))
        cm.cluster()
        val list = mv.getChildAt(0) as LinearLayout
        println("markers: " + (0 until list.childCount).map { (list.getChildAt(it) as TextView).text })
        list.getChildAt(0).performClick()
        println("clicked $clicked camera ${m.cameraPosition}")
        cm.cluster()
        println("markers: " + (0 until list.childCount).map { (list.getChildAt(it) as TextView).text })
    }

    @Test fun notif() {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        NotificationUtils().setNotification(System.currentTimeMillis() + 1000, 3, a, "Text", "Title")
        val am = a.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarm = shadowOf(am).nextScheduledAlarm!!
        println("alarm at ${alarm.triggerAtTime}")
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        println("posted: " + shadowOf(nm).allNotifications.map { shadowOf(it).contentTitle })
        NotificationUtils().removeNotification(3, a)
        println("after remove: " + shadowOf(am).scheduledAlarms.size + " " + shadowOf(nm).allNotifications.size)
    }
}
