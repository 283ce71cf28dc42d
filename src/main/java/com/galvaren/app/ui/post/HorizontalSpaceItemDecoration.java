package com.galvaren.app.ui.post;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even gaps for a horizontal row: every item gets the spacing on its right and only the first one
 * also on its left, so both row edges match the gaps between items.
 */
public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int px;

    public HorizontalSpaceItemDecoration(int px) {
        this.px = px;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        outRect.left = pos == 0 ? px : 0;
        outRect.right = px;
    }
}
