package framework.base

/**
 * Shows a video's page (extra `data`, the URL) in the screen named by the extra `fragment`, as
 * DetailActivity builds it.
 */
class YoutubeActivity : DetailActivity()
