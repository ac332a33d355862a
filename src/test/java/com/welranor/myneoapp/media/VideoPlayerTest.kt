/*
 * Follows a video from the media screen's video tab into the player. TestBackend.playUntilReady
 * builds the player from the captured intent and waits until it is ready. The test then checks
 * that the ExoPlayer media item plays the "path" extra and walks the fullscreen toggle. The first
 * back press only leaves fullscreen; the second finishes the activity.
 */
package com.welranor.myneoapp.media

import android.content.pm.ActivityInfo
import android.view.ViewGroup
import android.widget.TabHost
import com.google.android.exoplayer2.ui.PlayerView
import com.welranor.myneoapp.R
import com.welranor.myneoapp.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest : MediaTestBase() {

    @Test
    fun aVideosPathPlaysAndFullScreenTogglesUntilBackReturns() {
        val media = openMedia("ENG,")
        media.findViewById<TabHost>(R.id.tabHost).currentTab = 1
        // After switching to tab 1 the video list needs its own layout before its rows exist.
        media.layOut()
        firstItem(media.findViewById(R.id.recyclerViewVideoRoot), R.id.recyclerViewVideoChild).performClick()
        val open = nextStarted(media)
        assertTrue(open.getStringExtra("path")!!.endsWith("/files/intro-video.mp4"))

        val player = TestBackend.playUntilReady(open)
        val videoView = player.findViewById<PlayerView>(R.id.videoView)
        assertEquals(open.getStringExtra("path"), videoView.player!!.currentMediaItem!!.playbackProperties!!.uri.toString())

        player.findViewById<android.view.View>(R.id.exo_fullscreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.requestedOrientation)
        // Fullscreen forces landscape and stretches the player to the full parent height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, videoView.layoutParams.height)

        player.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.requestedOrientation)
        // Leaving fullscreen restores a 200 dp height converted to pixels, for example 400 px at
        // density 2.0.
        assertEquals((200 * player.resources.displayMetrics.density).toInt(), videoView.layoutParams.height)
        assertFalse(player.isFinishing)
        player.onBackPressed()
        assertTrue(player.isFinishing)
    }
}
