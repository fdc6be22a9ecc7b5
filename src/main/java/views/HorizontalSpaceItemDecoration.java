/*
 * Only adds spacing; nothing is drawn.
 */
package views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given width in pixels to the right of every item but the last, for
 * horizontal lists.
 */
public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpaceWidth;

    public HorizontalSpaceItemDecoration(int horizontalSpaceWidth) {
        this.horizontalSpaceWidth = horizontalSpaceWidth;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views with no adapter position, such as ones being removed, get no gap; the last item
        // stays flush with the end of the list.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.right = horizontalSpaceWidth;
        }
    }
}
