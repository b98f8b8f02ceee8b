/*
 * Makes the window full screen and hides the action bar before the layout is set. A
 * MediaController anchored to the VideoView supplies the controls, and playback is asked to start
 * right after the URI is given.
 */
package framework.base

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity

/**
 * Plays the video of the extra `url` full screen, with the player's controls.
 */
class VideoFullScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        supportActionBar?.hide()
        setContentView(R.layout.activity_video_full_screen)
        val videoView = findViewById<VideoView>(R.id.videoView)
        videoView.setMediaController(MediaController(this).apply { setAnchorView(videoView) })
        // The extra is parsed as given; nothing checks that it is a URL.
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("url")))
        videoView.start()
    }
}
