package framework.base.constant

/**
 * The application ids of the white-label apps built from this framework. Screens compare them
 * with cleanPackageName(packageName), which drops a ".debug" suffix.
 */
class App {

    companion object {
        val TAKEAWAY = "com.example.takeaway"
        val TAKEAWAYSUMMER = "com.example.takeawaysummer"
        val ALLGAEUCLASSICS = "com.example.allgaeuclassics"
        val ALLIANZGS_POTSDAM = "com.example.allianzgspotsdam"
        val ESB_EVENTS = "com.example.esbevents"
        val KNOW_HOW_BOERSE = "com.example.knowhowboerse"
        val LG_CONVENTION = "com.example.lgconvention"
        val HORIZONT = "com.example.horizont"
        val LNVTV = "com.example.lnvtv"
        val BELGIANVOLLEYLEAGUE = "com.example.belgianvolleyleague"
        val NVAUSA = "com.example.nvausa"
        val DVVPOKAL = "com.example.dvvpokal"
        val VBLSUPERCUP = "com.example.vblsupercup"
    }
}
