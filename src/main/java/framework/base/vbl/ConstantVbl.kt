/*
 * Holds fixed values for the team and MVP screens: banner drawable names and link targets as
 * member functions, and server, file and team data in the companion object. CompetitorFragment
 * pairs the id, drawable, display name and info that share a suffix (ONE to FOUR), so one team's
 * entries must stay aligned across the four groups. The team fields are var and global, so any
 * code can reassign them and later reads see the change.
 */
package framework.base.vbl

import android.content.Context
import framework.base.R
import framework.base.constant.App
import framework.helper.cleanPackageName

class ConstantVbl {

    fun getMvpHeaderName(): String = "mvp_header"

    /**
     * Picks the link by the cleaned package name: only DVVPOKAL gets a URL, while VBLSUPERCUP and
     * every other app get an empty string.
     */
    fun getMvpHeaderUrl(context: Context): String {
        val appName = context.packageName.cleanPackageName()
        when (appName) {
            App.DVVPOKAL -> {
                return "http://apps.sportsapp.example/sportsfan-dvvpokal/adredirect-comdirect-2019.php"
            }
            App.VBLSUPERCUP -> {
                return ""
            }
            else -> return ""
        }
    }

    /**
     * Returns a drawable name that is resolved at run time rather than an R id, so renaming the
     * resource breaks the lookup without a compile error.
     */
    fun getCompetitorHeaderName(): String = "banner1000x350"
    fun getCompetitorHeaderUrl(): String = "http://apps.sportsapp.example/sportsfan-vblsupercup/adredirect.php"

    companion object {
        val MALE: String = "male"
        val FEMALE: String = "female"
        val URL: String = "https://apihub.sams-server.de:9080/YOUR_API_KEY/get/"
        val FILE_DVV: String = "mvp.txt"
        val FILE_VBL: String = "mvp.txt"

        var TEAM_ONE: String = "ef21e41d-fbac-42ea-b44a-b1b6352c68a6"
        var TEAM_TWO: String = "875f3dcb-36d5-4222-98fa-7a10346302f4"
        var TEAM_THREE: String = "9b472935-dc4d-49e9-89e0-264d33466d36"
        var TEAM_FOUR: String = "7b24089f-14b0-4fa6-a80f-57ca3e3128eb"

        var TEAM_IMAGE_ONE: Int = R.drawable.dresden
        var TEAM_IMAGE_TWO: Int = R.drawable.palmbergschwerin
        var TEAM_IMAGE_THREE: Int = R.drawable.berlin
        var TEAM_IMAGE_FOUR: Int = R.drawable.frankfurt

        var TEAM_NAME_ONE: String = "Dresdner SC"
        var TEAM_NAME_TWO: String = "SSC Palmberg Schwerin"
        var TEAM_NAME_THREE: String = "BERLIN RECYCLING Volleys"
        var TEAM_NAME_FOUR: String = "United Volleys Frankfurt"

        /**
         * Empty by default and passed unchanged as the "info" extra when a team tile is tapped.
         */
        var TEAM_INFO_ONE: String = ""
        var TEAM_INFO_TWO: String = ""
        var TEAM_INFO_THREE: String = ""
        var TEAM_INFO_FOUR: String = ""

        var FEMALE_VOTED_2018: String = "comdirect_2020femaleVoted"
        var MALE_VOTED_2018: String = "comdirect_2020maleVoted"
    }

}
