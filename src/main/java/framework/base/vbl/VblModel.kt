package framework.base.vbl

/**
 * The league JSON types: team rosters (teamData) and the MVP voting file (mvpVotingData). Every
 * property has a default, so a missing key keeps it.
 */
object VblModel {

    data class Team(
            val name: String = "",
            val teamImage: String = "",
            val teamLogo: String = "",
            val players: List<Player> = listOf()
    )

    data class Player(
            val id: String = "",
            val name: String = "",
            val jerseyNumber: String = "",
            val position: String = "",
            val photo: String = ""
    )

    /** A voting choice with the team it plays for; selected marks the picked row. */
    data class PlayerVoting(val player: Player, val team: Team) {
        var selected = false
    }

    data class Mvp(val female: MvpData = MvpData(), val male: MvpData = MvpData())

    data class MvpData(val choices: List<Player> = listOf(), val winner: Winner = Winner())

    data class Winner(val player: Player = Player(), val team: Team = Team())
}
