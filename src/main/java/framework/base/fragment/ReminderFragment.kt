/*
 * Shows saved reminders, read as JSON under "reminder" in the default shared preferences. The list
 * is reloaded in every onResume, so changes made elsewhere appear when the screen returns. Entries
 * are sorted by id, and past ones are disabled or dropped according to a setting from a serialized
 * map in the internal file "map_any.txt". The two buttons forward NEXT or CANCEL to the host
 * listener stored in onAttach.
 */
package framework.base.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.adapter.ReminderAdapter
import framework.base.constant.AppTheme
import framework.base.constant.Constant
import framework.base.model.ReminderData

import java.io.ObjectInputStream
import java.util.ArrayList

class ReminderFragment : Fragment(), View.OnClickListener {

    private var mListener: FragmentInteractionListener? = null

    override fun onClick(v: View?) {

        // A null view gives a null id, which matches no branch.
        when (v?.id) {

            view!!.findViewById<Button>(R.id.buttonApprove).id -> {
                onButtonPressed(Constant.NEXT)
            }

            view!!.findViewById<Button>(R.id.buttonDecline).id -> {
                onButtonPressed(Constant.CANCEL)
            }

        } // end when

    } // end fun

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_reminder, container, false)

    } // end fun

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        // Registers this fragment as the handler for both buttons, so their presses reach onClick.
        view.findViewById<Button>(R.id.buttonApprove).setOnClickListener(this)
        view.findViewById<Button>(R.id.buttonDecline).setOnClickListener(this)

    } // end fun

    override fun onResume() {

        super.onResume()

        var data = ReminderData.ReminderList(ArrayList())
        val reminderNote = PreferenceManager.getDefaultSharedPreferences(
            context).getString("reminder", "")!!
        if (reminderNote.isNotEmpty()) {
            val gson = Gson()
            data = gson.fromJson(reminderNote, ReminderData.ReminderList::class.java)
        } // end if

///////////////////////////////////////////////////////////////////
        if (data.items.size > 1) {
            val comparator = compareBy<ReminderData.ReminderEntry> { selector(it) }
            data.items.sortWith(comparator)
        } // end if

        // The internal file must exist and hold a serialized Map whose "RemindersList" entry is a
        // map with a String under "PastRemindersVisibility"; otherwise this method throws.
        val fis = requireContext().openFileInput("map_any.txt")
        val ois = ObjectInputStream(fis)
        val map = ois.readObject() as Map<String, Any>
        ois.close()

        val rm = map["RemindersList"] as Map<String, Any>
        val pastRemindersVisibility = rm["PastRemindersVisibility"] as String

        // A list iterator is used so entries can be removed during the loop; withIndex wraps this
        // same iterator, so remove() drops the entry just visited.
        val iterator = data.items.listIterator()

        for (item in iterator.withIndex()) {

            // An entry is past when its UTC millisecond timestamp is earlier than now. "disabled"
            // only flags it, "hide" removes it, and any other value leaves it unchanged.
            if (item.value.timeStampUTCInMs < System.currentTimeMillis()) {
                when (pastRemindersVisibility) {
                    "disabled" -> {
                        item.value.disabled = true
                    }
                    "hide" -> {
                        iterator.remove()
                    }
                } // end when
            } // end if

        } // end for


///////////////////////////////////////////////////////////////////

        val context = requireContext()
        // Only the list headline colour is passed to the adapter.
        val color = ConfigChain(context).load(ConfigChain.APPTHEME).reset()
            .getMap(AppTheme.COMPONENTS)
            .getMap(AppTheme.CONTENTHUB)
            .getMap(AppTheme.LIST)
            .getColor(AppTheme.HEADLINECOLOR)

        view!!.findViewById<RecyclerView>(R.id.recyclerViewReminder).layoutManager = LinearLayoutManager(context,
            RecyclerView.VERTICAL, false)

        // Checked after filtering, so a list whose reminders were all hidden also shows the
        // no-reminder message.
        if (data.items.isEmpty()) {
            view!!.findViewById<TextView>(R.id.textViewNoReminder).visibility = View.VISIBLE
        } else {
            view!!.findViewById<TextView>(R.id.textViewNoReminder).visibility = View.GONE
        } // end if

        // Passes the fragment as the string "RemoteContent" rather than a class, along with the
        // entry's keyToOpen as "payload" and its url.
        view!!.findViewById<RecyclerView>(R.id.recyclerViewReminder).adapter = ReminderAdapter(data.items, color) { item ->

            startActivity(Intent(this@ReminderFragment.context, DetailActivity::class.java)
                .putExtra("payload", item.keyToOpen)
                .putExtra("url", item.url)
                .putExtra("data", "")
                .putExtra("fragment", "RemoteContent"))

        } // end setOnItemClickListener

    } // end fun

    /**
     * Gives the sort key used in onResume, the entry's id.
     */
    fun selector(item: ReminderData.ReminderEntry): String? {

        return item.id

    } // end fun

    /**
     * Sends the action and this fragment's class to the host, and does nothing while detached.
     */
    fun onButtonPressed(action: Int) {

        if (mListener != null) {
            mListener!!.fragmentInteraction(action, javaClass)
        } // end if

    } // end fun

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // The host activity must implement FragmentInteractionListener; any other host makes
        // attaching throw.
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() +
                " must implement OnFragmentInteractionListener")
        } // end if

    } // end fun

    override fun onDetach() {

        super.onDetach()

        mListener = null

    } // end fun

    companion object {

        @Suppress("unused")
        fun newInstance(): ReminderFragment {

            return ReminderFragment()

        } // end fun

    } // end companion

} // end class
