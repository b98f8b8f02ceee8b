package framework.base.vbl

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import framework.base.R

/**
 * Loads the player's photo into the row's imageViewPlayer, the nothumbs drawable when it fails.
 * Posted by VotingAdapter, it runs after the bind; a row no longer bound by then is left alone.
 */
class BindItemsRunnable(private val itemView: View, private val holder: VotingAdapter.ViewHolder,
    private val item: VblModel.PlayerVoting) : Runnable {

    override fun run() {
        if (holder.adapterPosition == RecyclerView.NO_POSITION) return
        Picasso.get()
            .load(item.player.photo)
            .error(R.drawable.nothumbs)
            .into(itemView.findViewById<ImageView>(R.id.imageViewPlayer))
    }
}
