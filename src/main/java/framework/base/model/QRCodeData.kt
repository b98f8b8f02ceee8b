package framework.base.model

import java.io.Serializable

/**
 * The QR scans with their notes, stored as JSON under the preference key "qr_note". An entry with
 * an empty id has not been saved yet.
 */
class QRCodeData {
    data class QRCodeList(
        val items: MutableList<QRCodeEntry> = mutableListOf())

    data class QRCodeEntry(
        val scanResult: String = "",
        val note: String = "",
        val date: String = "",
        val id: String = ""
    ) : Serializable
}
