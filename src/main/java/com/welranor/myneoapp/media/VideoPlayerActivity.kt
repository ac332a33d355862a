/*
 * Plays one video from the path extra with ExoPlayer and switches between a 200dp portrait player
 * and a fullscreen landscape one. A player exists only from onStart or onResume until onPause.
 * releasePlayer stores the position, window index and play state, and initVideo builds a new
 * player seeded with them, so playback resumes where it stopped. The fullscreen flag records the
 * current mode for onResume, the fullscreen button and the back press.
 */
package com.welranor.myneoapp.media

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.welranor.myneoapp.R
import com.welranor.myneoapp.util.MessageToast
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import kotlinx.android.synthetic.main.activity_video_player.*

class VideoPlayerActivity : AppCompatActivity() {

    private var player: SimpleExoPlayer? = null
    // These three persist across player instances: releasePlayer writes them and initVideo reads
    // them.
    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition: Long = 0
    private var url: String = ""

    private var messageToast: MessageToast? = null
    private var fullscreen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initMandatory()
        initListener()
    }

    override fun onStart() {
        super.onStart()
        initVideo()
    }

    override fun onResume() {
        super.onResume()
        // Reapplies the immersive flags and landscape layout when the activity returns while in
        // fullscreen.
        if (fullscreen) {
            fullScreenLayout()
        }
        // Runs after onStart's call. The null check keeps a single player, but the steps after
        // that check run again.
        initVideo()
    }

    override fun onPause() {
        super.onPause()
        releasePlayer()
    }

    fun initMandatory() {
        setContentView(R.layout.activity_video_player)
        messageToast = MessageToast(this)
        if (intent.hasExtra("path")) url = intent.getStringExtra("path")!!
    }

    fun initListener() {
        buttonClose.setOnClickListener { finish() }
    }

    override fun onBackPressed() {
        // In fullscreen, back only returns to the portrait layout; a second press leaves the
        // activity.
        if (fullscreen) {
            portraitLayout()
        } else {
            super.onBackPressed()
        }
    }

    private fun initVideo() {
        // Only a freshly built player receives the saved state. seekTo before prepare sets where
        // playback starts.
        if (player == null) {
            player = SimpleExoPlayer.Builder(this, DefaultRenderersFactory(this)).build()
            player?.playWhenReady = playWhenReady
            player?.seekTo(currentWindow, playbackPosition)
            videoView.player = player
        }
        player?.addListener(object: Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // Keeps the screen on only while playback is wanted and the player is buffering or
                // ready. Pausing, idle or the end clears the flag.
                if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playWhenReady) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        })

        findViewById<ImageButton>(R.id.exo_fullscreen).setOnClickListener {
            if (fullscreen) {
                portraitLayout()
            } else {
                fullScreenLayout()
            }
        }

        if (intent.hasExtra("title")) textView.text = intent.getStringExtra("title")

        val uri = Uri.parse(url)
        val mediaSource = buildMediaSource(uri)
        // Both flags false keep the position given by seekTo instead of restarting from zero.
        player?.prepare(mediaSource, false, false)
    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        // The string is passed as the user agent for network requests.
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(this, "exoplayer-codelab")
        return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)
    }

    private fun releasePlayer() {
        if (player != null) {
            // Saved before release so the next initVideo can seek back to the same point.
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentWindowIndex
            playWhenReady = player!!.playWhenReady
            player!!.release()
            player = null
        }
    }

    private fun fullScreenLayout() {
        // Immersive sticky hides the status and navigation bars; a swipe shows them only briefly.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        supportActionBar?.hide()

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        val params: ViewGroup.LayoutParams = videoView.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        params.height =  ViewGroup.LayoutParams.MATCH_PARENT
        videoView.layoutParams = params

        fullscreen = true
        videoView.hideController()
    }

    private fun portraitLayout() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        supportActionBar?.show()

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // Player height is 200dp in portrait mode
        val params: ViewGroup.LayoutParams = videoView.layoutParams
        params.width = ViewGroup.LayoutParams.MATCH_PARENT
        // Converts 200dp to pixels: at density 1.5 this is 300 px, and toInt drops any fraction.
        params.height = (200 * applicationContext.resources.displayMetrics.density).toInt()
        videoView.layoutParams = params

        fullscreen = false
        // Both layout switches end by hiding the playback controls over the resized view.
        videoView.hideController()
    }



}
