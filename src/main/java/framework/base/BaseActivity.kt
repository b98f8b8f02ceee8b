package framework.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import framework.base.constant.AppTheme

/**
 * The hosts' common frame: the window's action bar, coloured by the theme that is current
 * (Components.NavigationBar of "apptheme" at start, of a tab's own theme later). The action bar
 * belongs to the window decor, so the content always lies below it.
 */
abstract class BaseActivity : AppCompatActivity(), FragmentInteractionListener {

    var toolBarColor: Int = Color.BLACK
    private var mTitleColor: Int = Color.WHITE

    // Java name differs from the property's getter; Kotlin callers use both forms.
    @JvmName("toolBarColorOf")
    fun getToolBarColor(): Int = toolBarColor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        toolBarColor = ResourcesCompat.getColor(resources, R.color.colorPrimary, null)
        appThemeChanger(ConfigChain.APPTHEME)
    }

    /**
     * Applies the NavigationBar colours of the named theme; a theme without them ("" or unknown)
     * keeps the current ones.
     */
    override fun appThemeChanger(theme: String) {
        val chain = ConfigChain(this).load(theme)
        val background = chain.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.NAVIGATIONBAR).getColor(AppTheme.BACKGROUNDCOLOR)
        val text = chain.reset().getMap(AppTheme.COMPONENTS).getMap(AppTheme.NAVIGATIONBAR).getColor(AppTheme.TEXTCOLOR)
        if (background != -1) toolBarColor = background
        if (text != -1) mTitleColor = text
        supportActionBar?.setBackgroundDrawable(ColorDrawable(toolBarColor))
        window.statusBarColor = toolBarColor
        setBarTitle(supportActionBar?.title ?: title)
    }

    fun setBarTitle(text: CharSequence) {
        supportActionBar?.title = SpannableString(text).apply { setSpan(ForegroundColorSpan(mTitleColor), 0, length, 0) }
    }

    /** Shows a screen in the host's frame, frameLayoutContent of each activity layout. */
    fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.frameLayoutContent, fragment).commit()
    }

    /** Hands an interaction of a child (a retry, ...) to the screen that shows it. */
    fun forwardToShown(action: Int, javaClass: Class<*>) {
        val shown = supportFragmentManager.findFragmentById(R.id.frameLayoutContent)
        if (shown is FragmentInteractionListener && shown.javaClass != javaClass) shown.fragmentInteraction(action, javaClass)
    }
}
