package framework.base.vbl

import framework.base.rest.ApiService

/**
 * Builds the league screens' services on one base URL: team data by full URL, the voting file
 * (/{REALM}/{FILE}, from the host root) and the vote (mvpvote/..., relative to the base).
 */
class ApiSrv private constructor(private val baseUrl: String) {

    fun createApiService(): ApiService = ApiService.create(baseUrl)

    fun createDownloadService(): ApiService = ApiService.create(baseUrl)

    companion object {
        fun create(url: String): ApiSrv = ApiSrv(url)
    }
}
