/*
 * Shows one chat channel and lets the user post into it. onViewCreated reads the channel id from
 * the arguments, sets up the list and the send button, then calls loadMessages. loadMessages
 * fetches the messages on an io thread and builds a new adapter on the main thread. sendMessage
 * posts the trimmed text, then on success clears the field and reloads the whole list. Every
 * subscription goes into one CompositeDisposable that onDestroyView clears, so results that arrive
 * after the view is gone are dropped.
 */
package framework.chat

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import framework.base.R
import framework.base.rest.ApiService
import framework.base.rest.Model
import framework.base.util.Authorization
import framework.helper.toast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

/**
 * The chat of the channel in the extra "channelId" ("OWNID/OTHERID", as UserFragment builds it):
 * its messages (getChat), own ones at the right, and a field to send one (sendMessage), after
 * which the messages are loaded again.
 */
class ChatFragment : Fragment() {

    /**
     * Created on first use, which is the first loadMessages call in onViewCreated.
     */
    val apiService: ApiService by lazy { ApiService.create() }
    private val disposables = CompositeDisposable()
    /**
     * Holds "OWN/OTHER", for example "AB/CD", which gives the own id "AB" and the other id "CD".
     * Without a slash, substringBefore and substringAfter both return the whole id. Stays "" until
     * onViewCreated runs.
     */
    private var mChannelId = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chat, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mChannelId = arguments?.getString("channelId") ?: ""
        requireView().findViewById<RecyclerView>(R.id.recyclerViewChat).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<Button>(R.id.buttonSend).setOnClickListener { sendMessage() }

        // Runs after the layout manager is set, because a RecyclerView lays out nothing without
        // one.
        loadMessages()
    }

    private fun loadMessages() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing "realm" preference is sent as "".
        disposables.add(apiService.getChat(Authorization(requireContext()).key,
            prefs.getString("realm", ""), mChannelId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ messages ->
                showInfo(if (messages.isEmpty()) getString(R.string.no_messages) else null)
                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerViewChat)
                // A fresh adapter replaces the old one on every load. The own id passed to it is
                // the part before the slash.
                recyclerView.adapter = MessageAdapter(messages, mChannelId.substringBefore("/"))
                // Scrolls to the newest message, for example position 11 of 12. The guard avoids
                // position -1 when the list is empty.
                if (messages.isNotEmpty()) recyclerView.scrollToPosition(messages.size - 1)
            }, {
                // A previously set adapter stays in place, so old messages remain visible under
                // the error text.
                showInfo(getString(R.string.error_loading_content))
            }))
    }

    /**
     * Sends the typed text from the own id to the other id of the channel; an empty text sends
     * nothing.
     */
    private fun sendMessage() {
        val editText = requireView().findViewById<EditText>(R.id.editTextMessage)
        val text = editText.text.toString().trim()
        // Text made only of whitespace trims to "" and sends nothing.
        if (text.isEmpty()) return

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The sender is the part before the slash and the recipient the part after it. The body is
        // the JSON string {"message": text}. A null key is sent as "".
        disposables.add(apiService.sendMessage(Authorization(requireContext()).key ?: "",
            prefs.getString("realm", "")!!, mChannelId.substringBefore("/"),
            mChannelId.substringAfter("/"), JSONObject().put("message", text).toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The field is cleared only on success, so a failed send keeps the text for
                // another try.
                editText.setText("")
                loadMessages()
            }, {
                toast(requireContext(), getString(R.string.error_sending_data))
            }))
    }

    /**
     * A null text hides the info view; any other text shows it.
     */
    private fun showInfo(text: String?) {
        requireView().findViewById<TextView>(R.id.textViewInfo).apply {
            visibility = if (text == null) View.GONE else View.VISIBLE
            this.text = text
        }
    }

    override fun onDestroyView() {
        // clear() disposes the running calls but keeps the container usable, so a recreated view
        // can add new calls in the next onViewCreated.
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Message rows: the text and its time, own messages (sender equal to ownId, ignoring case) at
     * the right.
     */
    private class MessageAdapter(private val items: List<Model.Message>, private val ownId: String) :
        RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

        /**
         * The row layout's root must be a LinearLayout, because onBindViewHolder casts it to one.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))

        override fun getItemCount() = items.size

        /**
         * Rows are recycled, so the gravity is set in both branches. A row first bound as own must
         * not keep END when it is reused for someone else's message.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.itemView.findViewById<TextView>(R.id.textViewMessage).text = item.message
            holder.itemView.findViewById<TextView>(R.id.textViewDate).text = item.created
            (holder.itemView as LinearLayout).gravity =
                if (item.senderId.equals(ownId, true)) Gravity.END else Gravity.START
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
