/*
 * Spaces the cells of a RecyclerView grid with a given column count, leaving the grid's outer
 * edges flush.
 */
package com.netease.mpay.oversea.ui.list;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Space between the cells of a grid of the given columns. */
public class GridSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int columns;
    private final int horizontal;
    private final int vertical;

    public GridSpaceDecoration(int columns, int horizontal, int vertical) {
        this.columns = columns;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Inner edges get half the gap each, so two neighbours add up to the full horizontal gap;
        // with 3 columns and horizontal 10, positions 0, 1 and 2 get left/right of 0/5, 5/5 and
        // 5/0, and every row after the first gets vertical on top.
        outRect.left = position % columns == 0 ? 0 : horizontal / 2;
        outRect.right = position % columns == columns - 1 ? 0 : horizontal / 2;
        outRect.top = position < columns ? 0 : vertical;
    }
}
