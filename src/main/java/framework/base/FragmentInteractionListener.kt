package framework.base

/**
 * Implemented by every host (activity or parent fragment) of a screen. A screen reports its
 * button codes (Constant.NEXT, CANCEL, RETRY, ...) with its own class, and asks the host to
 * switch the theme of the surrounding frame by theme name ("apptheme" or a content's theme).
 */
interface FragmentInteractionListener {

    fun fragmentInteraction(action: Int, javaClass: Class<*>)

    fun appThemeChanger(theme: String)
}
