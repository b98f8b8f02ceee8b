package framework.base.adapter

import framework.base.rest.Model

/**
 * The received push notifications: title, time and message. A tap hands the notification to the
 * listener.
 */
class NotificationAdapter(items: List<Model.NotificationItem>, listener: (Model.NotificationItem) -> Unit) :
        FeedAdapter<Model.NotificationItem>(
                items,
                { FeedAdapter.Entry(it.title, it.created, it.message) },
                { notification, _ -> listener(notification) }
        )
