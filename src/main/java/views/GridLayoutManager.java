/*
 * Fixes the column count once, from the screen width, when the manager is built, and asks the
 * adapter how wide each cell is at each position.
 */
package views;

import android.content.Context;
import android.util.DisplayMetrics;

import base.BaseAdapter;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Grid for the adapter's rows: one column for every 360dp of screen width (one on a phone, more on
 * a tablet). Headers always take the whole row; other items take as many columns as they ask for.
 */
public class GridLayoutManager extends androidx.recyclerview.widget.GridLayoutManager {

    private static final int COLUMN_WIDTH_DP = 360;

    public GridLayoutManager(Context context, final BaseAdapter adapter) {
        super(context, columnCount(context));
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                AbstractFlexibleItem item = adapter.getItem(position);
                if (item == null || adapter.isHeader(item)) {
                    // A position with no item also takes the full row.
                    return getSpanCount();
                }
                // Capped at the span count because a larger span makes the layout throw.
                return Math.min(getSpanCount(), item.getSpanSize(getSpanCount(), position));
            }
        });
    }

    private static int columnCount(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080px screen at density 3 gives 1080 / 1080 = 1 column, and 2560px at density 2 gives
        // 3.55, cut to 3; a screen narrower than 360dp would give 0, raised to 1.
        return Math.max(1, (int) (metrics.widthPixels / (COLUMN_WIDTH_DP * metrics.density)));
    }
}
