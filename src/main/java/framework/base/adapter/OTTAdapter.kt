package framework.base.adapter

import framework.base.rest.Model

/**
 * The movies of the video catalogue: title, date, poster and description. A tap hands the movie
 * to the listener.
 */
class OTTAdapter(items: List<Model.OTTMovie>, listener: (Model.OTTMovie) -> Unit) :
        FeedAdapter<Model.OTTMovie>(
                items,
                { FeedAdapter.Entry(it.title, it.date, it.description, it.image) },
                { movie, _ -> listener(movie) }
        )
