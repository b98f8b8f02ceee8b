/*
 * Edits or creates one scanned-code note. The entry passed in the arguments fills two text fields,
 * and Save builds a new entry and posts it to the server. Only a successful response writes the
 * entry into the JSON list kept in default shared preferences. Whether the screen edits or creates
 * is decided once in onViewCreated from the entry's id; that choice then sets the new entry's id
 * and decides whether saveNote replaces or appends. Closing is reported to the hosting activity
 * through the listener set in onAttach.
 */
package framework.base.fragment

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import framework.base.DetailActivity
import framework.base.FragmentInteractionListener
import framework.base.R
import framework.base.dialog.DecisionDialog
import framework.base.model.QRCodeData
import framework.base.rest.ApiService
import framework.helper.toast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

class NoteFragment : Fragment(), View.OnClickListener {

    /**
     * Created on first use, so the service is only built once a save is attempted.
     */
    val apiService: ApiService by lazy { ApiService.createApiService() }
    /**
     * Holds the pending upload so onDestroyView can cancel it; each save overwrites the reference.
     */
    var disposable: Disposable? = null
    private var mListener: FragmentInteractionListener? = null

    /**
     * Entry received in the arguments; in edit mode saveNote finds it in the stored list by
     * equality.
     */
    private var mData: QRCodeData.QRCodeEntry? = null
    /**
     * True when the received entry has a non-empty id, e.g. id "abc" gives true, while a null or
     * empty id gives false.
     */
    private var mEdit: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_note, container, false)
    }

    /**
     * The buttons get their own lambdas in onViewCreated, so this override takes no action.
     */
    override fun onClick(view: View?) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast requires a "data" argument holding an entry, as supplied through newInstance.
        mData = arguments?.getSerializable("data") as QRCodeData.QRCodeEntry
        mEdit = (mData?.id?.length ?: 0 > 0)
        requireView().findViewById<EditText>(R.id.editTextContent).setText(mData?.scanResult, TextView.BufferType.EDITABLE)
        requireView().findViewById<EditText>(R.id.editTextNote).setText(mData?.note, TextView.BufferType.EDITABLE)

        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            // Only the RIGHT result ends the screen; any other choice leaves it open with the
            // typed text intact.
            DecisionDialog(requireContext(), { if (it == DecisionDialog.RIGHT) onButtonPressed(DetailActivity.FINISH) })
                .generate()
                .setTitle("Achtung")
                .setMessage("Die eingebenen Daten werden nicht gespeichert!")
                .setButtonLeftName("Abbrechen")
                .setButtonRightName("Verwerfen")
                .show()
        }

        requireView().findViewById<Button>(R.id.buttonSave).setOnClickListener {
            val content = requireView().findViewById<EditText>(R.id.editTextContent).text.toString()
            val note = requireView().findViewById<EditText>(R.id.editTextNote).text.toString()
            val date = System.currentTimeMillis().toString()

            // A fresh entry is built on every save, with the current time in milliseconds as its
            // date string; it keeps the edited entry's id, and a new note takes its date as id.
            val entry = QRCodeData.QRCodeEntry(content, note, date, if (mEdit) mData!!.id else date)
            uploadNote(entry)
        }
    }

    fun uploadNote(item: QRCodeData.QRCodeEntry) {
        // Username and realm both fall back to an empty string when they were never stored.
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val user = prefs.getString("username", "")
        val realm = prefs.getString("realm", "")

        // Only id, user, scan text and note are sent; the entry's date stays local.
        val json = JSONObject()
        json.put("id", item.id)
        json.put("user", user)
        json.put("scan", item.scanResult)
        json.put("notes", item.note)

        // The note is stored locally only after the server accepts it; on error the failure is
        // shown and the screen stays open.
        disposable = apiService.sendNote(realm!!, json.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    saveNote(item)
                    onButtonPressed(DetailActivity.FINISH)
                },
                { e ->
                    e.printStackTrace()
                    toast(requireContext(), getString(R.string.error_sending_data))
                }
            )
    }

    /**
     * Reads the stored list, or starts an empty one when the key is absent or empty, then replaces
     * or appends the entry and writes the whole list back as JSON.
     */
    private fun saveNote(item: QRCodeData.QRCodeEntry) {
        var arr: QRCodeData.QRCodeList = QRCodeData.QRCodeList(mutableListOf())

        val json = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("qr_note", "")
        if (json!!.length > 0) {
            arr = Gson().fromJson<QRCodeData.QRCodeList>(json, QRCodeData.QRCodeList::class.java)
        }

        if (mEdit) {
            // indexOf compares by equality with the original entry, so edit mode needs that entry
            // to be present unchanged in the stored list.
            arr.items[arr.items!!.indexOf(mData)] = item;
        } else {
            arr.items!!.add(item)
        }

        val updatedJson = Gson().toJson(arr)
        // apply writes asynchronously, so the method goes on before the data reaches disk.
        PreferenceManager.getDefaultSharedPreferences(requireContext())
            .edit()
            .putString("qr_note", updatedJson)
            .apply()

        onButtonPressed(DetailActivity.FINISH)
    }

    fun onButtonPressed(action: Int) {
        mListener?.fragmentInteraction(action, javaClass)
    }

    /**
     * The host must implement FragmentInteractionListener; any other context makes attaching fail
     * with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is FragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(requireContext().toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDestroyView() {
        // Disposing keeps the upload callbacks, which call requireContext and the listener, from
        // running after the view is gone.
        disposable?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    companion object {
        /**
         * The bundle must hold the entry under "data" for onViewCreated to succeed.
         */
        fun newInstance(bundle: Bundle) =
            NoteFragment().apply {
                arguments = bundle
            }
    }
}
