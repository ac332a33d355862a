/*
 * Keeps a gap under each row in getItemOffsets and paints the divider drawable into that gap in
 * onDraw. Both methods use the same test: a known adapter position below itemCount - 1. For
 * example, with 5 items, rows 0 to 3 get a gap and a line, and row 4 gets neither. The drawable's
 * intrinsic height sets both the gap's height and the line's height.
 */
package com.welranor.myneoapp.certifications

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.welranor.myneoapp.R

/**
 * Draws a thin line between two certificate rows. The last row gets no line below it.
 */
class CustomDivider(context: Context) : RecyclerView.ItemDecoration() {

    /**
     * The !! throws at construction when the drawable cannot be loaded.
     */
    private val divider: Drawable = ContextCompat.getDrawable(context, R.drawable.shape_certificate_divider)!!

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // NO_POSITION is returned for a view the adapter cannot place at the moment; such a view
        // gets no gap.
        val position = parent.getChildAdapterPosition(view)
        // Room for the line is kept under every row except the last one.
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) {
            outRect.set(0, 0, 0, divider.intrinsicHeight)
        } else {
            outRect.setEmpty()
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            // Starting below the bottom margin puts the line inside the gap kept by
            // getItemOffsets, not over the row.
            val top = child.bottom + params.bottomMargin
            divider.setBounds(left, top, right, top + divider.intrinsicHeight)
            divider.draw(c)
        }
    }
}
