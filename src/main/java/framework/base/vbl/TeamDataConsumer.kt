/*
 * Receives a loaded team from an Rx stream and fills the fragment's view with it. accept loads the
 * team image and logo and installs a new RosterAdapter built from the fragment's teamInfo and the
 * team's players. It then calls showContentView. RosterAdapter puts an optional info row before
 * the player rows, so every player index is shifted by infoRows.
 */
package framework.base.vbl

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import framework.base.R

import io.reactivex.functions.Consumer

/**
 * Shows a loaded team in TeamFragment: the team image as header, the logo, the team info (when
 * set) and a row per player (photo, name, "(jersey) position"), then the content.
 */
class TeamDataConsumer(private val fragment: TeamFragment) : Consumer<VblModel.Team> {

    override fun accept(team: VblModel.Team) {
        // A team arriving when the fragment has no view is dropped.
        val view = fragment.view ?: return
        loadInto(team.teamImage, view.findViewById(R.id.imageViewTeam))
        loadInto(team.teamLogo, view.findViewById(R.id.imageViewTeamLogo))
        view.findViewById<RecyclerView>(R.id.recyclerViewTeam).adapter =
            RosterAdapter(fragment.teamInfo, team.players)
        fragment.showContentView()
    }

    private class RosterAdapter(private val info: String, private val players: List<VblModel.Player>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Example: info "x" and three players give four rows, and position 2 shows players[1].
         */
        private val infoRows = if (info.isEmpty()) 0 else 1

        override fun getItemCount() = infoRows + players.size

        override fun getItemViewType(position: Int) = if (position < infoRows) TYPE_INFO else TYPE_PLAYER

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // The info row is a plain TextView built in code with 24 px padding; player rows
            // inflate item_vbl_player.
            val view = if (viewType == TYPE_INFO) TextView(parent.context).apply { setPadding(24, 24, 24, 24) }
            else LayoutInflater.from(parent.context).inflate(R.layout.item_vbl_player, parent, false)
            // A plain holder suffices because rows find their views by id at bind time.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (position < infoRows) {
                (holder.itemView as TextView).text = info
                return
            }
            val player = players[position - infoRows]
            holder.itemView.findViewById<TextView>(R.id.textViewTitle).text = player.name
            holder.itemView.findViewById<TextView>(R.id.textViewInfo).text =
                "(" + player.jerseyNumber + ") " + player.position
            loadInto(player.photo, holder.itemView.findViewById(R.id.imageViewPlayer))
        }
    }

    companion object {
        private const val TYPE_INFO = 0
        private const val TYPE_PLAYER = 1

        // An empty address shows the nothumbs drawable (Picasso throws on an empty path).
        private fun loadInto(url: String, imageView: ImageView) {
            if (url.isEmpty()) imageView.setImageResource(R.drawable.nothumbs)
            else Picasso.get().load(url).error(R.drawable.nothumbs).into(imageView)
        }
    }
}
