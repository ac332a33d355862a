/*
 * Lets the first child be pinch-zoomed between 1x and 3x and dragged while zoomed, using a touch
 * listener on this layout. Each event first updates a mode (NONE, DRAG or ZOOM) from its action,
 * then goes to a ScaleGestureDetector whose onScale callback changes scale and shifts dx/dy around
 * the pinch focus. The listener then clamps the offset and writes scale, translation and a
 * top-left pivot onto the child. Drag offsets carry over between gestures through prevDx/prevDy,
 * which are saved on finger up, and setScalable resets all of this state.
 */
package com.welranor.myneoapp.util

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.ScaleGestureDetector.OnScaleGestureListener
import android.view.View
import android.widget.FrameLayout
import java.lang.Math.signum
import kotlin.math.max
import kotlin.math.min

@Suppress("NAME_SHADOWING")
class ZoomLayout : FrameLayout, OnScaleGestureListener {
    /**
     * Drag is entered only when already zoomed above MIN_ZOOM; a second pointer switches to ZOOM.
     */
    private var mode = Mode.NONE
    private var scale = 1f
    /**
     * Zero means no previous factor is recorded, so onScale skips its sign comparison.
     */
    private var lastScaleFactor = 0f

    // Where the finger first  touches the screen
    private var startX = 0f
    private var startY = 0f

    // How much to translate the canvas
    private var dx = 0f
    private var dy = 0f
    /**
     * Offset left by the last finished gesture, so the next ACTION_DOWN continues from it instead
     * of snapping back.
     */
    private var prevDx = 0f
    private var prevDy = 0f
    /**
     * Returned by the touch listener; true marks each event as consumed by this layout.
     */
    private var scalable = true

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context)
    }

    private fun init(context: Context) {
        // Created once per instance and captured by the listener below, so every touch event
        // reaches it.
        val scaleDetector = ScaleGestureDetector(context, this)
        setOnTouchListener { view, event ->
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    Log.i(TAG, "DOWN")
                    if (scale > MIN_ZOOM) {
                        mode = Mode.DRAG
                        // Storing the touch point minus the old offset makes dx continue from it:
                        // with prevDx -100 and a touch at 300, startX is 400, and moving to 350
                        // gives dx -50.
                        startX = event.x - prevDx
                        startY = event.y - prevDy
                        Log.d(
                            TAG, "motionEventX: " + event.x
                                    + ", motionEventY: " + event.y
                        )
                    }
                }
                MotionEvent.ACTION_MOVE -> if (mode == Mode.DRAG) {
                    dx = event.x - startX
                    dy = event.y - startY
                }
                MotionEvent.ACTION_POINTER_DOWN -> mode = Mode.ZOOM
                // Lifting one of two fingers ends zooming, and dragging resumes only after a fresh
                // ACTION_DOWN.
                MotionEvent.ACTION_POINTER_UP -> mode =
                    Mode.NONE
                MotionEvent.ACTION_UP -> {
                    Log.i(TAG, "UP")
                    mode = Mode.NONE
                    // Saved only here, on the last finger up, so a pinch's focus shift is also
                    // kept for the next drag.
                    prevDx = dx
                    prevDy = dy
                }
            }
            // Runs after the mode switch and before the clamp, so offsets changed in onScale are
            // clamped in the same event.
            scaleDetector.onTouchEvent(event)
            if ((mode == Mode.DRAG && scale >= MIN_ZOOM) || mode == Mode.ZOOM) {
                // Keeps a parent, such as a scrolling container, from taking over the gesture
                // while dragging or zooming.
                parent.requestDisallowInterceptTouchEvent(true)
                val maxDx = child().width * (scale - 1)
                val maxDy = child().height / 2 * (scale - 1)
                // With the top-left pivot, dx stays between -maxDx and 0: width 1000 at scale 2
                // gives maxDx 1000. For dy, height 800 at scale 2 gives maxDy 400 * 1 = 400.
                dx = min(max(dx, -maxDx), 0f)
                dy = min(max(dy, -maxDy), 0f)
                Log.i(
                    TAG,
                    "Width: " + child().width + ", scale: " + scale
                            + ", dx: " + dx
                            + ", maxDx: " + maxDx + " maxDy: $maxDy"
                )
                applyScaleAndTranslation()
            }

            // True for every event while scalable, false for every event when it is turned off.
            scalable
        }
    }

    override fun onScaleBegin(scaleDetector: ScaleGestureDetector): Boolean {
        Log.i(TAG, "onScaleBegin")
        return true
    }

    override fun onScale(scaleDetector: ScaleGestureDetector): Boolean {
        val scaleFactor = scaleDetector.scaleFactor
        Log.i(TAG, "onScale(), scaleFactor = $scaleFactor")
        if (lastScaleFactor != 0f && signum(scaleFactor) !=
            signum(lastScaleFactor)
        ) {
            lastScaleFactor = 0f
        } else {
            val oldScale = scale
            // Example: 2.8 * 1.2 = 3.36 is clamped to 3.0, so the factor actually applied is 3.0 /
            // 2.8, about 1.07.
            scale *= scaleFactor
            scale = max(MIN_ZOOM, min(scale, MAX_ZOOM))
            lastScaleFactor = scaleFactor
            val adjustedScaleFactor = scale / oldScale
            Log.d(TAG, "onScale, adjustedScaleFactor = $adjustedScaleFactor")
            Log.d(TAG, "onScale, BEFORE dx/dy = $dx/$dy")
            val focusX = scaleDetector.focusX
            val focusY = scaleDetector.focusY
            Log.d(TAG, "onScale, focusX/focusy = $focusX/$focusY")
            // Keeps the content point under the pinch focus fixed on screen: with dx 0, focus 200
            // and factor 1.5, dx becomes -100.
            dx += (dx - focusX) * (adjustedScaleFactor - 1)
            dy += (dy - focusY) * (adjustedScaleFactor - 1)
            Log.d(TAG, "onScale, dx/dy = $dx/$dy")
        }
        return true
    }

    override fun onScaleEnd(scaleDetector: ScaleGestureDetector) {
        Log.i(TAG, "onScaleEnd")
    }

    /**
     * Pivot 0 makes scaling grow right and down from the child's top-left corner, which both the
     * clamp and the focus formula assume.
     */
    private fun applyScaleAndTranslation() {
        child().scaleX = scale
        child().scaleY = scale
        child().translationX = dx
        child().translationY = dy
        child().pivotX = 0f
        child().pivotY = 0f
    }

    private fun child(): View {
        // Only the first child is scaled and moved; any other children are left as they are.
        return getChildAt(0)
    }

    fun setScalable(scalable: Boolean) {
        //reset scale and x y
        mode = Mode.NONE
        scale = 1f
        lastScaleFactor = 0f
        startX = 0f
        startY = 0f
        dx = 0f
        dy = 0f
        prevDx = 0f
        prevDy = 0f
        // Applied before the flag is stored, so the child returns to 1x with no offset whether
        // zoom is being enabled or disabled.
        applyScaleAndTranslation()

        this.scalable = scalable
    }

    private enum class Mode {
        NONE, DRAG, ZOOM
    }

    companion object {
        private val TAG: String = ZoomLayout::class.java.simpleName
        // limit zoom levels
        private val MIN_ZOOM: Float = 1.0f
        private val MAX_ZOOM: Float = 3.0f
    }
}
