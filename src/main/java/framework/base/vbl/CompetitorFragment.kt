/*
 * Shows a competitor screen with a tappable header banner, a themed background and four team
 * tiles, each of which opens a detail screen. All setup happens in onViewCreated. It reads the
 * header name and URL, plus each team's id, image, name and info, from ConstantVbl, and reads
 * colors from the theme loaded through ConfigChain. The banner and the tiles all launch
 * DetailActivity with a "data" extra and a "fragment" extra naming the fragment class to host;
 * tiles also add "info" through showTeamDetails. Team values are read once each time the view is
 * created, so later changes to ConstantVbl's fields appear only after the view is rebuilt.
 */
package framework.base.vbl

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import framework.base.ConfigChain
import framework.base.DetailActivity
import framework.base.R
import framework.base.constant.AppTheme
import framework.base.fragment.WebViewFragment
import framework.base.setBackgroundColor
import framework.base.setBackgroundImage

class CompetitorFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments and sets no Bundle; everything the fragment shows comes from
         * ConstantVbl and the theme.
         */
        fun newInstance(): CompetitorFragment {
            return CompetitorFragment()
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_competitor, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {


        val headerName = ConstantVbl().getCompetitorHeaderName()
        // The header drawable is found by name at run time, and getIdentifier returns 0 when no
        // drawable has that name, so the name from getCompetitorHeaderName must match a drawable
        // in the app.
        val header = resources.getIdentifier(headerName, "drawable", requireContext().packageName)
        val headerDrawable = ResourcesCompat.getDrawable(resources, header, null)

        requireView().findViewById<ImageView>(R.id.imageViewHeader).setImageDrawable(headerDrawable)
        requireView().findViewById<ImageView>(R.id.imageViewHeader).setOnClickListener {
            // The URL is read when the banner is tapped, not when the view is built.
            val headerUrl = ConstantVbl().getCompetitorHeaderUrl()

            val i = Intent(context, DetailActivity::class.java).apply {
                putExtra("data", headerUrl)
                // The class object is stored as a Serializable extra, next to the URL under
                // "data".
                putExtra("fragment", WebViewFragment::class.java)
            }

            startActivity(i)
        }

        val theme = ConfigChain(requireContext()).load("apptheme".lowercase())
        // Each lookup starts with reset() and then follows its own chain of map keys down to one
        // value.
        val backgroundColor = theme
                .reset()
                .getMap(AppTheme.COMPONENTS)
                .getMap(AppTheme.CONTENTHUB)
                .getColor(AppTheme.BACKGROUNDCOLOR)
        val backgroundImage = theme
                .reset()
                .getMap(AppTheme.THEME_ASSETS)
                .getString(AppTheme.VIEWSBACKGROUNDIMAGE)
                .mString


        setBackgroundColor(requireView().findViewById(R.id.constraintLayoutBackground), backgroundColor)
        // Only whether the theme string is empty matters: any non-empty value shows the drawable
        // named "background", which must exist or the !! throws.
        if (backgroundImage.length > 0) {
            val background = resources.getIdentifier("background", "drawable", requireContext().packageName)
            setBackgroundImage(requireView().findViewById(R.id.imageViewBackground), ResourcesCompat.getDrawable(resources, background, null)!!)
        }



        // Team 1
        run {
            // All four KaderViews contain a child with the same id imageViewTeam, so the search
            // starts inside this tile; searching from the root view would return the first tile's
            // image every time.
            val imageView = requireView().findViewById<KaderView>(R.id.kaderViewTeamOne).findViewById<ImageView>(R.id.imageViewTeam)
            // fit() waits until the ImageView has been measured and then scales the resource to
            // its size.
            Picasso.get().load(ConstantVbl.TEAM_IMAGE_ONE).fit().into(imageView)
            requireView().findViewById<KaderView>(R.id.kaderViewTeamOne).setOnClickListener {
                showTeamDetails(ConstantVbl.TEAM_ONE, ConstantVbl.TEAM_INFO_ONE)
            }
            // Replaces any text set through the kaderText attribute in the layout.
            requireView().findViewById<KaderView>(R.id.kaderViewTeamOne).setText(ConstantVbl.TEAM_NAME_ONE)
        }


        // Team 2
        run {
            val imageView = requireView().findViewById<KaderView>(R.id.kaderViewTeamTwo).findViewById<ImageView>(R.id.imageViewTeam)
            Picasso.get().load(ConstantVbl.TEAM_IMAGE_TWO).fit().into(imageView)
            requireView().findViewById<KaderView>(R.id.kaderViewTeamTwo).setOnClickListener {
                showTeamDetails(ConstantVbl.TEAM_TWO, ConstantVbl.TEAM_INFO_TWO)
            }
            requireView().findViewById<KaderView>(R.id.kaderViewTeamTwo).setText(ConstantVbl.TEAM_NAME_TWO)
        }


        // Team 3
        run {
            val imageView = requireView().findViewById<KaderView>(R.id.kaderViewTeamThree).findViewById<ImageView>(R.id.imageViewTeam)
            Picasso.get().load(ConstantVbl.TEAM_IMAGE_THREE).fit().into(imageView)
            requireView().findViewById<KaderView>(R.id.kaderViewTeamThree).setOnClickListener {
                showTeamDetails(ConstantVbl.TEAM_THREE, ConstantVbl.TEAM_INFO_THREE)
            }
            requireView().findViewById<KaderView>(R.id.kaderViewTeamThree).setText(ConstantVbl.TEAM_NAME_THREE)
        }

        // Team 4
        run {
            val imageView = requireView().findViewById<KaderView>(R.id.kaderViewTeamFour).findViewById<ImageView>(R.id.imageViewTeam)
            Picasso.get().load(ConstantVbl.TEAM_IMAGE_FOUR).fit().into(imageView)
            requireView().findViewById<KaderView>(R.id.kaderViewTeamFour).setOnClickListener {
                showTeamDetails(ConstantVbl.TEAM_FOUR, ConstantVbl.TEAM_INFO_FOUR)
            }
            requireView().findViewById<KaderView>(R.id.kaderViewTeamFour).setText(ConstantVbl.TEAM_NAME_FOUR)
        }

    }


    /**
     * Opens DetailActivity hosting TeamFragment, passing the team id as "data" and the info text
     * as "info"; all four info strings start empty in ConstantVbl.
     */
    private fun showTeamDetails(id: String, info: String) {
        try {
            val i = Intent(context, DetailActivity::class.java).apply {
                putExtra("data", id)
                putExtra("info", info)
                putExtra("fragment", TeamFragment::class.java)
            }

            startActivity(i)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }


}
