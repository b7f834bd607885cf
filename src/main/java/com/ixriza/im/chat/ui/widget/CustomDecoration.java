/*
 * Reserves a gap after each item in getItemOffsets and paints the divider into that gap in onDraw,
 * which runs before the items themselves are drawn; both ask hasDivider, so the reserved space and
 * the drawing agree.
 */
package com.ixriza.im.chat.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A divider drawable under each row (or right of each column), starting leftInset px in; that
 * inset is painted in insetColor. With skipLast the last row has none.
 */
public class CustomDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final Drawable divider;
    private final int leftInset;
    private final Paint insetPaint = new Paint();
    private final boolean skipLast;

    public CustomDecoration(Context context, int orientation, int dividerRes, int leftInset, int insetColorRes, boolean skipLast) {
        this.orientation = orientation;
        this.divider = ContextCompat.getDrawable(context, dividerRes);
        this.leftInset = leftInset;
        this.insetPaint.setColor(ContextCompat.getColor(context, insetColorRes));
        this.skipLast = skipLast;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        // With skipLast only the adapter's final position is left out: with 5 items, position 4
        // fails 4 < 4. A child with no adapter position (-1) passes and gets a divider.
        return !skipLast || parent.getChildAdapterPosition(child) < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == RecyclerView.VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) {
                continue;
            }
            if (orientation == RecyclerView.VERTICAL) {
                int top = child.getBottom();
                int bottom = top + divider.getIntrinsicHeight();
                // Vertical dividers start leftInset px past the left padding; that strip is filled
                // with insetPaint and the drawable spans from there to the right padding, e.g.
                // padding 0, inset 48, width 1080 gives strip 0-48 and divider 48-1080.
                canvas.drawRect(parent.getPaddingLeft(), top, parent.getPaddingLeft() + leftInset, bottom, insetPaint);
                divider.setBounds(parent.getPaddingLeft() + leftInset, top, parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                int left = child.getRight();
                // Horizontal dividers sit just right of the child, at the child's own height; no
                // inset strip is painted in this orientation.
                divider.setBounds(left, child.getTop(), left + divider.getIntrinsicWidth(), child.getBottom());
            }
            divider.draw(canvas);
        }
    }
}
