/*
 * Declares the app's HTTP endpoints as a Retrofit interface and builds instances of it in the
 * companion object. Each method returns an RxJava Observable that sends its request when
 * subscribed. The factories differ in base URL, converters and logging: some read their base from
 * Constant, some take it as a parameter, and two fix their own, so only methods with a full @Url
 * reach a useful address through those two. A nested Moshi adapter turns JSON nulls into empty
 * strings for the instances that register it. Callers pick the factory that matches a method's
 * path style and converters, then call the method and subscribe.
 */
package framework.base.rest

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.Moshi

import framework.base.constant.Constant
import framework.base.rest.rssconverter.RssConverterFactory
import framework.base.rest.rssconverter.RssFeed
import framework.base.vbl.VblModel

import io.reactivex.Observable

import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.HTTP
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface ApiService {
    /**
     * The full address comes from url on each call; a relative url resolves against the instance's
     * base URL.
     */
    @GET
    fun teamData(@Url url: String): Observable<VblModel.Team>

    /**
     * The leading slash makes Retrofit resolve this from the host root, dropping any path in the
     * base URL, unlike the relative paths below; a null random leaves rnd out.
     */
    @GET("/{REALM}/{FILE}")
    fun mvpVotingData(@Path("REALM") realm: String?,
                      @Path("FILE") file: String?,
                      @Query("rnd") random: String?): Observable<VblModel.Mvp>

    @GET
    fun getOTTMovieList(@Url url: String): Observable<List<Model.OTTMovie>>

    @GET
    fun checkTicketValid(@Url url: String): Observable<ResponseBody>

    /**
     * On instances from create(), the scalars converter claims the String body before Moshi, so
     * paramsJson is sent as given rather than re-quoted as a JSON string, and the Content-type
     * declared here replaces the converter's text/plain type.
     */
    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("{REALM}/login")
    fun loginUser(@Header("Authorization") authToken: String?,
                  @Path(value = "REALM") realm: String?,
                  @Body paramsJson: String?): Observable<Model.UserLogin>

    /**
     * Gives the same login result as loginUser, but the caller passes the whole address.
     */
    @Headers("Content-type: application/json", "Accept: application/json")
    @POST
    fun loginUserBelgianVolleyTV(@Url url: String?,
                                 @Header("Authorization") authToken: String?,
                                 @Body paramsJson: String?): Observable<Model.UserLogin>

    /**
     * Pairs with deleteTag: the same realm, user and action placeholders, sent with POST to add.
     */
    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("{REALM}/user/{USERID}/tags/{ACTION}/")
    fun addTag(@Header("Authorization") authToken: String,
               @Path("REALM") realm: String,
               @Path("USERID") userId: String,
               @Path("ACTION") action: String,
               @Body paramsJson: String?): Observable<ResponseBody>

    @HTTP(path = "{REALM}/user/{USERID}/tags/{ACTION}",
            hasBody = true,
            method = "DELETE")
    @Headers("Content-type: application/json", "Accept: application/json")
    fun deleteTag(@Header("Authorization") authToken: String,
                  @Path("REALM") realm: String,
                  @Path("USERID") userId: String,
                  @Path("ACTION") action: String,
                  @Body paramsJson: String?): Observable<ResponseBody>

    /**
     * Path values are matched by placeholder name, not parameter order, so votingId fills
     * {VOTING_ID} even though realm is listed second.
     */
    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("{REALM}/votings/{VOTING_ID}")
    fun sendVoting(@Header("Authorization") authToken: String,
                   @Path("VOTING_ID") votingId: String,
                   @Path("REALM") realm: String,
                   @Body paramsJson: String?):
            Observable<ResponseBody>

    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("{REALM}/content/qrscans-tracking.php")
    fun sendQRCode(@Path("REALM") realm: String,
                   @Body paramsJson: String?):
            Observable<ResponseBody>

    /**
     * Same JSON POST as sendQRCode, but to qrscans-tracking.php directly under the realm, without
     * the content segment.
     */
    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("{REALM}/qrscans-tracking.php")
    fun sendNote(@Path("REALM") realm: String,
                 @Body paramsJson: String?):
            Observable<ResponseBody>

    @GET
    fun instagramFeedMueckeMotorsport(@Url instagramUrl: String?): Observable<Model.InstagramList>

    @Headers("Content-type: application/json",
            "Accept: application/json")
    @POST("moments/commit/")
    fun imageCommitUpload(@Header("Authorization") authToken: String,
                          @Body paramsJson: String?): Observable<ResponseBody>

    /**
     * A null authToken sends no Authorization header at all, not an empty one.
     */
    @GET
    fun getVimeoData(@Header("Authorization") authToken: String?,
                     @Url vimeoUrl: String?): Observable<Model.VimeoData>

    /**
     * Retrofit URL-encodes each path value, so a PATH containing a slash is sent as %2F within one
     * segment rather than adding segments.
     */
    @GET("{REALM}/{PATH}/{FILE}")
    fun remoteContent(@Path("REALM") realm: String?,
                      @Path("PATH") path: String?,
                      @Path("FILE") file: String?): Observable<Model.RemoteContent>

    @GET
    fun remoteContentCustom(@Url url: String?): Observable<Model.RemoteContent>

    /**
     * Same address as remoteContent, decoded into a list-shaped model; remoteContentZipHead asks
     * for that address without a body.
     */
    @GET("{REALM}/{PATH}/{FILE}")
    fun remoteContentZip(@Path("REALM") realm: String?,
                         @Path("PATH") path: String?,
                         @Path("FILE") file: String?): Observable<Model.RemoteContentList>

    /**
     * Retrofit requires Void as the body type of a HEAD call; wrapping it in Response exposes the
     * status code and headers without reading a body.
     */
    @HEAD("{REALM}/{PATH}/{FILE}")
    fun remoteContentZipHead(@Path("REALM") realm: String?,
                             @Path("PATH") path: String?,
                             @Path("FILE") file: String?): Observable<Response<Void>>

    /**
     * The update, add and delete calls share this shape, an Authorization header plus a JSON body,
     * and differ only in HTTP method and path.
     */
    @Headers("Content-type: application/json", "Accept: application/json")
    @PUT("lndwUpdate/")
    fun updateAnmeldung(@Header("Authorization") authToken: String?,
                        @Body paramsJson: String?):
            Observable<ResponseBody>

    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("lndwPost/")
    fun addAnmeldung(@Header("Authorization") authToken: String?,
                     @Body paramsJson: String?):
            Observable<ResponseBody>

    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("lndwDelete/")
    fun deleteAnmeldung(@Header("Authorization") authToken: String?,
                        @Body paramsJson: String?):
            Observable<ResponseBody>

    /**
     * Unlike the three calls above, no Content-type is declared, so the String body keeps the type
     * the scalars converter gives it; the reply is decoded as a JSON array.
     */
    @POST("lndwGET/")
    fun getAnmeldung(@Header("Authorization") authToken: String?,
                     @Body paramsJson: String?):
            Observable<List<Model.Anmeldung>>

    /**
     * With Any as the result, Moshi decodes whatever JSON comes back into maps, lists, strings,
     * numbers or booleans; no Content-type is declared here.
     */
    @POST("{REALM}/user/{USER_ID}/location")
    fun sendLocation(@Header("Authorization") authToken: String,
                     @Path(value = "REALM") realm: String?,
                     @Path(value = "USER_ID") userId: String,
                     @Body paramsJson: String?): Observable<Any>

    /**
     * PROPERTY names the last path segment, so this one method can post to any segment under the
     * user.
     */
    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("{REALM}/user/{USERID}/{PROPERTY}")
    fun sendProperty(@Header("Authorization") authToken: String,
                     @Path(value = "REALM") realm: String?,
                     @Path(value = "USERID") userId: String,
                     @Path(value = "PROPERTY") property: String,
                     @Body paramsJson: String?): Observable<Any>

    @PUT("mvpvote/{REALM}/{GENDER}/{ID}/")
    fun sendMvP(@Path("REALM") realm: String?,
                @Path("GENDER") gender: String,
                @Path("ID") playerId: String): Observable<ResponseBody>

    @Headers("Content-type: application/json", "Accept: application/json")
    @PUT("client/hello/")
    fun hello(@Header("Authorization") authToken: String?,
              @Body paramsJson: String?):
            Observable<Model.HelloApp>

    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("client/register/")
    fun register(@Body paramsJson: String?):
            Observable<Model.RegisterApp>

    @Headers("Content-type: application/json",
            "Accept: application/json")
    @PUT("client/groups/")
    fun updateGroup(@Header("Authorization") authToken: String?,
                    @Body paramsJson: String?):
            Observable<Any>

    /**
     * A null realm or locale leaves that query parameter out.
     */
    @GET("client/notifications/")
    fun getNotifications(@Header("Authorization") authToken: String?,
                         @Query("realm") realm: String?,
                         @Query("locale") locale: String?):
            Observable<List<Model.NotificationItem>>

    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("{REALM}/chat/{SENDER_ID}/{RECEIVER_ID}")
    fun sendMessage(@Header("Authorization") authToken: String,
                    @Path("REALM") realm: String,
                    @Path("SENDER_ID") senderId: String,
                    @Path("RECEIVER_ID") receiverId: String,
                    @Body paramsJson: String?):
            Observable<Any>

    /**
     * The RequestBody is passed through without a converter and sent with the declared
     * Content-Type; the String result is the raw response text from the scalars converter.
     */
    @Headers("Content-Type: image/jpg",
            "Connection: Keep-Alive",
            "x-ms-blob-type: BlockBlob")
    @POST("{REALM}/user/{SENDER_ID}/avatar")
    fun sendAvatar(@Header("Authorization") authToken: String?,
                   @Path("REALM") realm: String?,
                   @Path("SENDER_ID") senderId: String?,
                   @Body paramsJson: RequestBody?):
            Observable<String>

    @GET("{REALM}/chat/{USERID}/list/updates")
    fun getChatList(@Header("Authorization") authToken: String?,
                    @Path("REALM") realm: String?,
                    @Path("USERID") userId: String?):
            Observable<MutableList<Model.Chat>>

    @GET("{REALM}/chat/{CHANNEL_ID}")
    fun getChat(@Header("Authorization") authToken: String?,
                @Path("REALM") realm: String?,
                @Path("CHANNEL_ID") channelId: String?):
            Observable<List<Model.Message>>

    /**
     * getLocations and getUserList hit the same address and differ only in the type the JSON is
     * decoded into.
     */
    @GET("{REALM}/user/")
    fun getLocations(@Header("Authorization") authToken: String?,
                     @Path("REALM") realm: String?):
            Observable<MutableList<Model.Car>>

    @GET("{REALM}/user/")
    fun getUserList(@Header("Authorization") authToken: String?,
                    @Path("REALM") realm: String?):
            Observable<List<Model.User>>

    @GET("{REALM}/user/{USERID}/tags/matching")
    fun getMatchmakingList(@Header("Authorization") authToken: String?,
                           @Path("REALM") realm: String?,
                           @Path("USERID") userId: String?):
            Observable<List<Model.UserLogin>>

    @Headers("Content-type: application/json", "Accept: application/json")
    @PUT("client/alldata/")
    fun getPhotoStream(@Header("Authorization") authToken: String?,
                       @Body paramsJson: String?):
            Observable<Model.PhotoStream>

    @GET("{REALM}/votings")
    @Headers("Content-type: application/json", "Accept: application/json")
    fun getVoting(@Header("Authorization") authToken: String?,
                  @Path("REALM") realm: String?,
                  @Query("locale") locale: String?):
            Observable<List<Model.Voting>>

    @GET("{REALM}/user/{USERID}/tags/suggestions")
    @Headers("Content-type: application/json", "Accept: application/json")
    fun getTags(@Header("Authorization") authToken: String?,
                @Path("REALM") realm: String?,
                @Path("USERID") id: String?):
            Observable<List<Model.Tag>>

    /**
     * The fixed lon and lat query stays in the path, and Retrofit appends realm and locale after
     * it, e.g. STREAMID 5, realm r, locale de gives streams/5?lon=1&lat=1&realm=r&locale=de.
     */
    @GET("streams/{STREAMID}?lon=1&lat=1")
    @Headers("Content-type: application/json", "Accept: application/json")
    fun getPhotoStreamDetails(@Header("Authorization") authToken: String?,
                              @Path("STREAMID") streamId: String?,
                              @Query("realm") realm: String?,
                              @Query("locale") locale: String?):
            Observable<Model.ServerStream>

    /**
     * fetchUrl is sent as an encoded query value, so & and = inside a full address stay within
     * this one parameter.
     */
    @GET("proxy/rss/{REALM}")
    fun rssProxy(@Path("REALM") realm: String?, @Query("fetchUrl") fetchUrl: String?): Observable<RssFeed>

    /**
     * Decoding needs RssConverterFactory, which createRss() supplies without a Moshi converter
     * ahead of it.
     */
    @GET
    fun rssTest(@Url rssUrl: String?): Observable<RssFeed>

    // Reads JSON null values as empty strings.
    object NULL_TO_EMPTY_STRING_ADAPTER {
        // Moshi calls this for every String read through an instance built with this object;
        // nextString also accepts a JSON number and returns its text, e.g. 42 becomes "42", while
        // a boolean or object throws.
        @FromJson
        fun fromJson(reader: JsonReader): String {
            if (reader.peek() != JsonReader.Token.NULL) {
                return reader.nextString()
            }
            // The null must still be consumed so the reader moves past it to the next token.
            reader.nextNull<Any>()
            return ""
        }
    }

    @Headers("Content-type: application/json", "Accept: application/json")
    @PUT("client/token/")
    fun sendFirebaseToken(@Header("Authorization") authToken: String?,
                          @Body paramsJson: String?):
            Observable<ResponseBody>

    @Headers("Content-type: application/json", "Accept: application/json")
    @POST("moments/prepare/")
    fun imageInitUpload(@Header("Authorization") authToken: String,
                        @Body paramsJson: String?): Observable<Model.ImageInitUpload>

    @Headers("Content-Type: image/jpg",
            "Connection: Keep-Alive",
            "x-ms-blob-type: BlockBlob")
    /**
     * imageThumbUpload and imageFullUpload are identical apart from their names: a PUT to a full
     * upload address with the RequestBody sent unchanged.
     */
    @PUT
    fun imageThumbUpload(@Url url: String?, @Body data: RequestBody?): Observable<ResponseBody>

    @Headers("Content-Type: image/jpg",
            "Connection: Keep-Alive",
            "x-ms-blob-type: BlockBlob")
    @PUT
    fun imageFullUpload(@Url url: String?, @Body data: RequestBody?): Observable<ResponseBody>

    /**
     * Each factory builds a new Retrofit and OkHttpClient on every call and caches nothing, so a
     * caller that wants to share connections must keep the instance it gets back.
     */
    companion object {

        // Retrofit rejects a baseUrl whose path doesn't end in "/". This instance has no scalars
        // or RSS converter, a Moshi without the null adapter, and Retrofit's default client with
        // no logging.
        fun remoteContent(baseUrl: String): ApiService {
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(MoshiConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build()
                    .create(ApiService::class.java)
        }

        // The factories below take their base from Constant's vars, read when they are called.
        fun create(): ApiService = create(Constant.BASE_API)

        fun createLoginService(): ApiService = create(Constant.BASE_API)

        // For {REALM}/{PATH}/{FILE} and /{REALM}/{FILE} on the download host.
        fun createDownloadService(): ApiService = create(Constant.BASE_DOWNLOAD)

        // For the @Url methods (remote content from any address).
        fun createCustomService(): ApiService = create(Constant.BASE_API)

        // Delegates on each call, so it reads Constant.BASE_DOWNLOAD again every time.
        fun createDownloadServiceInstance(): ApiService = createDownloadService()

        fun createCustomServiceInstance(): ApiService = createCustomService()

        fun create(baseUrl: String): ApiService {
            // Adapters added here are consulted before Moshi's built-in ones, so every String
            // decoded through this Moshi, including by adapters that look up a String adapter from
            // it, turns a JSON null into "".
            val moshi = Moshi.Builder()
                    .add(NULL_TO_EMPTY_STRING_ADAPTER)
                    .build()

            val logging = HttpLoggingInterceptor()
            // BASIC logs the request and response lines only: no headers (Authorization) and no
            // bodies (logins, user data).
            logging.level = HttpLoggingInterceptor.Level.BASIC
            val httpClient = OkHttpClient.Builder()
                    .addInterceptor(logging)

            // Retrofit asks converter factories in the order they were added, so a String body or
            // String result goes through the scalars converter before Moshi, which would otherwise
            // encode the String as a quoted JSON value.
            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .addConverterFactory(RssConverterFactory.create())
                    .baseUrl(baseUrl)
                    .client(httpClient.build())
                    .build()
                    .create(ApiService::class.java)
        }

        // This instance has no Moshi, so a method whose types need JSON decoding finds no
        // converter, and Retrofit throws when that method is first invoked.
        fun createRss(baseUrl: String): ApiService {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BASIC
            val httpClient = OkHttpClient.Builder()
                    .addInterceptor(logging)

            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(RssConverterFactory.create())
                    .baseUrl(baseUrl)
                    .client(httpClient.build())
                    .build()
                    .create(ApiService::class.java)
        }

        // The fixed base matters only for relative paths; a method with a full @Url, such as
        // rssTest, carries its own address.
        fun createRss(): ApiService {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BASIC
            val httpClient = OkHttpClient.Builder()
                    .addInterceptor(logging)

            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(RssConverterFactory.create())
                    .baseUrl("https://google.com/")
                    .client(httpClient.build())
                    .build()
                    .create(ApiService::class.java)
        }

        // This uses the same converters as create(), with the API base from Constant, so it suits
        // the @Url methods and the relative client/*, {REALM}/user, chat, qrscans and
        // notification paths.
        fun createApiService(): ApiService {
            val moshi = Moshi.Builder()
                    .add(NULL_TO_EMPTY_STRING_ADAPTER)
                    .build()

            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BASIC
            val httpClient = OkHttpClient.Builder()
                    .addInterceptor(logging)

            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create(moshi))
                    .addConverterFactory(RssConverterFactory.create())
                    .client(httpClient.build())
                    .baseUrl(Constant.BASE_API)
                    .build()
                    .create(ApiService::class.java)
        }

        // Suits the @Url PUT uploads: their RequestBody needs no converter and their address is
        // absolute, while the fixed base would only serve relative paths.
        fun createImageUploadApiService(): ApiService {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BASIC
            val httpClient = OkHttpClient.Builder()
                    .addInterceptor(logging)
            return Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(RssConverterFactory.create())
                    .client(httpClient.build())
                    .baseUrl("https://google.com/")
                    .build()
                    .create(ApiService::class.java)
        }
    }
}
