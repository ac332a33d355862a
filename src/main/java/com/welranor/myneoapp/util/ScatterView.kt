package com.welranor.myneoapp.util

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import java.util.Random

/**
 * Scatters small tinted images (ScatterEntry: a colour and a drawable or bitmap) from a point
 * outwards and lets them settle around it.
 */
class ScatterView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val random = Random()
    private var haphazardize = false

    fun clearViews() {
        for (i in 0 until childCount) getChildAt(i).animate().cancel()
        removeAllViews()
    }

    /**
     * Adds count images of size dp each, taking the entries in turn. They stay hidden until start.
     */
    fun addImages(context: Context, count: Int, size: Int, entries: Array<ScatterEntry>) {
        if (entries.isEmpty()) return
        val px = AppUtil.dpToPx(size.toFloat()).toInt()
        for (i in 0 until count) {
            val entry = entries[i % entries.size]
            val imageView = ImageView(context)
            if (entry.bitmap != null) imageView.setImageBitmap(entry.bitmap)
            else imageView.setImageResource(entry.imgRes)
            imageView.setColorFilter(entry.color, PorterDuff.Mode.SRC_IN)
            imageView.alpha = 0f
            addView(imageView, LayoutParams(px, px))
        }
    }

    /**
     * With true, each image gets a random direction, distance and delay; with false they are
     * spread evenly on one circle and start together.
     */
    fun setHaphazardize(value: Boolean) {
        haphazardize = value
    }

    /**
     * Moves every image from (x, y) (in this view's coordinates) out to its place around that
     * point within duration ms, after up to maxDelay ms. Its distance from the point is half the
     * smaller side of this view plus minDistance to maxDistance percent of that.
     */
    fun start(x: Int, y: Int, duration: Long, maxDelay: Long, minDistance: Int, maxDistance: Int) {
        val count = childCount
        val radius = Math.min(width, height) / 2f
        for (i in 0 until count) {
            val view = getChildAt(i)
            val half = view.layoutParams.width / 2f
            val angle: Double
            val percent: Int
            val delay: Long
            if (haphazardize) {
                angle = random.nextDouble() * 2 * Math.PI
                percent = minDistance + random.nextInt(maxDistance - minDistance + 1)
                delay = if (maxDelay > 0) (random.nextDouble() * maxDelay).toLong() else 0
            } else {
                angle = 2 * Math.PI * i / count
                percent = maxDistance
                delay = maxDelay
            }
            val distance = radius * (100 + percent) / 100f
            view.animate().cancel()
            view.translationX = x - half
            view.translationY = y - half
            view.alpha = 0f
            view.animate()
                    .translationX((x - half + distance * Math.cos(angle)).toFloat())
                    .translationY((y - half + distance * Math.sin(angle)).toFloat())
                    .alpha(1f)
                    .setStartDelay(delay)
                    .setDuration(duration)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
        }
    }
}
