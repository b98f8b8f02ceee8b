/*
 * Runs the team screen under AppIdRunner with the app id from @AppId, which makes the roster come
 * from the league API. A DetailActivity is built directly with TEAM_TWO, an "info" extra and
 * TeamFragment. The test then checks the white root background, the info text as the header row at
 * position 0 and the two player rows after it.
 */
package framework.base.vbl

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import framework.base.AppId
import framework.base.AppIdRunner
import framework.base.DetailActivity
import framework.base.R
import framework.base.TestSupport.context
import framework.base.TestSupport.setUp
import framework.base.TestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Run as the LNVTV app, the team screen takes its roster from the league's own API. */
@RunWith(AppIdRunner::class)
@AppId("com.example.lnvtv")
class LeagueApiTest {

    @Test
    fun teamComesFromTheLeagueApiWithItsInfoFirst() {
        setUp()
        val team = Robolectric.buildActivity(DetailActivity::class.java, Intent(context, DetailActivity::class.java)
                .putExtra("data", ConstantVbl.TEAM_TWO).putExtra("info", "Kader 2020").putExtra("fragment", TeamFragment::class.java)).setup().get()
        // The holder is hidden once the roster has arrived, so waiting on it keeps the row checks
        // from reading an empty list.
        waitFor("roster") { team.findViewById<View>(R.id.frameLayoutHolder).visibility == View.GONE }
        assertEquals(Color.WHITE, (team.findViewById<View>(R.id.constraintLayoutRoot).background as ColorDrawable).color)
        val list = team.findViewById<RecyclerView>(R.id.recyclerViewTeam)
        assertEquals("Kader 2020", (list.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text.toString())
        assertEquals(listOf("Sara Claus", "Nora Dietz"), (1..2).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.textViewTitle).text.toString()
        })
    }
}
