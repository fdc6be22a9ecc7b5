/*
 * getItemOffsets reserves room under every row but the last, and onDraw paints the line into that
 * room, so both must skip the same rows.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import tools.WRTools;

/**
 * Draws a one-dp line in the border colour between the rows of a vertical list.
 */
public class RecyclerViewLineDivider extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int lineHeight;

    public RecyclerViewLineDivider(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.border));
        paint.setStyle(Paint.Style.FILL);
        // At least one pixel, so the line never rounds away on a low-density screen.
        lineHeight = Math.max(1, WRTools.convertDpToPixel(1));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = lineHeight;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The line spans the list's width inside its padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            // The same skip as in getItemOffsets: no line under the last item or under a view with
            // no adapter position.
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            // The line starts below the child's bottom margin, in the space that getItemOffsets
            // left.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + lineHeight, paint);
        }
    }
}
