package framework.stubs

import framework.base.constant.Constant
import framework.base.rest.ApiService
import framework.base.vbl.ApiSrv
import framework.base.vbl.ConstantVbl
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

// TEMPORARY probe of the stand-in through the app's own services; deleted after the check.
@RunWith(RobolectricTestRunner::class)
class BackendProbeTest {
    @Test
    fun probe() {
        val base = Backend.start(); Backend.reset(); Backend.pointApp(base)
        assertEquals(base, Constant.BASE_URI)
        val api = ApiService.create()
        val reg = api.register("{\"realm\":\"demo\"}").blockingFirst()
        val auth = "Basic " + java.util.Base64.getEncoder().encodeToString("${reg.appId}:${reg.deviceId}".toByteArray())
        val hello = api.hello(auth, "{\"realm\":\"demo\"}").blockingFirst()
        println("hello=$hello")
        assertEquals("realm=demo", hello.payload)
        val login = ApiService.createLoginService().loginUser(auth, "demo", "{\"Realm\":\"demo\",\"LoginName\":\"anna\",\"Password\":\"anna-pass\"}").blockingFirst()
        println("login=$login"); assertEquals("U100", login.userId); assertEquals(1, login.contactAllowed)
        assertTrue(runCatching { ApiService.createLoginService().loginUser(auth, "demo", "{\"LoginName\":\"anna\",\"Password\":\"x\"}").blockingFirst() }.isFailure)
        val streams = api.getPhotoStream(auth, "{\"realm\":\"demo\"}").blockingFirst()
        println("streams=$streams"); assertEquals(3, streams.allAvailableStreams.size)
        val rc = ApiService.createDownloadService().remoteContent("demo", "content", "home.json").blockingFirst()
        println("rc=${rc.items.map { it.label + ":" + it.contentType + ":" + it.url }}"); assertEquals(3, rc.items.size)
        val info = ApiService.createCustomService().remoteContentCustom("{DownloadBase}demo/content/info.json".replace("{DownloadBase}", Constant.BASE_DOWNLOAD)).blockingFirst()
        assertEquals(6, info.items.size)
        println("notifications=" + api.getNotifications(auth, "demo", "de-DE").blockingFirst())
        println("cars=" + ApiService.createApiService().getLocations(auth, "demo").blockingFirst())
        println("users=" + api.getUserList(auth, "demo").blockingFirst().map { it.userId + it.avatarUrl })
        println("chats=" + api.getChatList(auth, "demo", "U100").blockingFirst())
        println("chat=" + api.getChat(auth, "demo", "U100/U200").blockingFirst().size)
        println("send=" + api.sendMessage(auth, "demo", "U100", "U200", "{\"message\":\"Hi\"}").blockingFirst())
        println("tags=" + api.getTags(auth, "demo", "U100").blockingFirst())
        println("addTag=" + api.addTag(auth, "demo", "U100", "offering", "{\"name\":\"Musik\"}").blockingFirst().string())
        println("delTag=" + api.deleteTag(auth, "demo", "U100", "offering", "{\"name\":\"Musik\"}").blockingFirst().string())
        println("match=" + api.getMatchmakingList(auth, "demo", "U200").blockingFirst().map { it.userId })
        println("prop=" + api.sendProperty(auth, "demo", "U100", "property1", "{\"property1\":\"x\"}").blockingFirst())
        println("loc=" + api.sendLocation(auth, "demo", "U100", "{\"lat\":\"1.5\",\"lon\":\"2.5\"}").blockingFirst())
        println("avatar=" + api.sendAvatar(auth, "demo", "U100", RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOf(1, 2, 3))).blockingFirst())
        println("votings=" + api.getVoting(auth, "demo", "de").blockingFirst())
        println("vote=" + api.sendVoting(auth, "V1", "demo", "{\"answer\":\"a\"}").blockingFirst().string())
        println("note=" + api.sendNote("demo", "{\"id\":\"\",\"user\":\"anna\",\"scan\":\"s\",\"notes\":\"n\"}").blockingFirst().string())
        val v3 = ApiService.create(Constant.BASE_API_V3)
        assertEquals(0, v3.getAnmeldung(auth, "{\"email\":\"a@b.de\",\"event\":\"E1\"}").blockingFirst().size)
        v3.addAnmeldung(auth, "{\"vorname\":\"A\",\"nachname\":\"B\",\"email\":\"a@b.de\",\"anzPersonen\":\"2\",\"event\":\"E1\",\"firma\":\"f\"}").blockingFirst()
        val a = v3.getAnmeldung(auth, "{\"email\":\"a@b.de\",\"event\":\"E1\"}").blockingFirst()
        println("anmeldung=$a"); assertEquals("2", a[0].anzPersonen)
        val srv = ApiSrv.create(ConstantVbl.URL)
        val team = srv.createApiService().teamData(ConstantVbl.URL + ConstantVbl.TEAM_ONE).blockingFirst()
        println("team=$team"); assertEquals(2, team.players.size)
        val mvp = srv.createDownloadService().mvpVotingData("demo", "mvp.txt", "1").blockingFirst()
        println("mvp=$mvp"); assertEquals(2, mvp.female.choices.size)
        println("mvpvote=" + srv.createApiService().sendMvP("demo", "female", "P11").blockingFirst().string())
        println("mvpOther=" + ApiService.createDownloadService().mvpVotingData("other", "mvp.txt", "1").blockingFirst().male.winner)
        val vimeo = api.getVimeoData("Bearer vimeo-demo-token", "https://api.vimeo.com/videos/1001").blockingFirst()
        println("vimeo=$vimeo"); assertEquals("hls", vimeo.files[1].quality)
        val movies = api.getOTTMovieList(base + "demo/ott/movies.json").blockingFirst(); assertEquals(3, movies.size)
        api.checkTicketValid("https://www.first-league.example/api/api-ticketcheck.php?u=U100&v=M2").blockingFirst()
        assertTrue(runCatching { api.checkTicketValid("https://www.first-league.example/api/api-ticketcheck.php?u=U200&v=M2").blockingFirst() }.isFailure)
        println("rss=" + ApiService.createRss(base).rssTest(base + "demo/feeds/rss.xml").blockingFirst())
        println("insta=" + api.instagramFeedMueckeMotorsport(base + "demo/feeds/instagram.json").blockingFirst())
        val up = ApiService.create(Constant.BASE_URI).imageInitUpload(auth, "{}").blockingFirst()
        val ups = ApiService.createImageUploadApiService()
        ups.imageThumbUpload(up.thumbnail, RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOf(1, 2))).blockingFirst()
        ups.imageFullUpload(up.picture, RequestBody.create(MediaType.parse("image/jpeg"), byteArrayOf(1, 2, 3))).blockingFirst()
        ApiService.create(Constant.BASE_URI).imageCommitUpload(auth, "{\"streamid\":\"S3\",\"picture\":\"${up.picture}\",\"thumbnail\":\"${up.thumbnail}\",\"rating\":\"4\",\"UserComment\":\"c\"}").blockingFirst()
        val s3 = api.getPhotoStreamDetails(auth, "S3", "demo", "de").blockingFirst()
        println("s3=$s3"); assertEquals("1", s3.imagesTotal)
        val c = URL("https://apps.mediaservice.example//demo/docs/programm.pdf").openConnection() as HttpURLConnection
        assertEquals(200, c.responseCode); assertEquals("application/pdf", c.contentType)
        Backend.fail("client/hello", 503)
        assertTrue(runCatching { api.hello(auth, "{}").blockingFirst() }.isFailure)
        println("requests=" + Backend.requests().size)
    }
}
