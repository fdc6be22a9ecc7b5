/*
 * Adds a fixed bottom gap to each RecyclerView row except the last, through getItemOffsets, which
 * the list asks again for each row whenever it lays rows out. setCollapsed switches every gap off
 * or back on, and the change shows the next time the list lays out its rows.
 */
package views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given height in pixels below every row but the last. Collapsed lists (only
 * group headers showing) get no gaps, so the headers sit together.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpaceHeight;
    private boolean collapsed;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this.verticalSpaceHeight = verticalSpaceHeight;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION covers a view that no longer has an adapter position. With 5 items,
        // positions 0 to 3 get the gap and position 4 does not.
        if (!collapsed && position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = verticalSpaceHeight;
        }
    }
}
