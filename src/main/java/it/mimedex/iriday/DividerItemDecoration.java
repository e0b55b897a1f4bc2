package it.mimedex.iriday;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws dividers between the items of a grid.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The divider
     */
    private Drawable divider;

    /**
     * Number of columns
     */
    private int spanCount;

    /**
     * Horizontal inset at left and right sides
     */
    private int horizontalInset;

    /**
     * Vertical inset at top and bottom
     */
    private int verticalInset;


    /**
     * The divider drawable comes from the theme's listDivider attribute.
     */
    private final static int[] ATTRS = {
        android.R.attr.listDivider
    };

    /**
     * Constructor of the class
     *
     * @param context   the context
     * @param spanCount number of columns
     */
    public DividerItemDecoration(Context context, int spanCount) {
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();

        this.spanCount = spanCount;

        loadInsets(context);
    }

    /**
     * Load the insets from dimension definitions
     *
     * @param context the context
     */
    private void loadInsets(Context context) {
        horizontalInset = context.getResources().getDimensionPixelOffset(R.dimen.horizontalInset);
        verticalInset = context.getResources().getDimensionPixelOffset(R.dimen.verticalInset);
    }

    /**
     * Draws the dividers in empty spaces.
     *
     * @param c      the canvas
     * @param parent the RecyclerView
     * @param state  the current state
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        // i is advanced in the column check below, so that check sees the 1-based position.
        for (int i = 0; i < childCount; ) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params =
                (RecyclerView.LayoutParams)child.getLayoutParams();

            int left = child.getLeft() + horizontalInset;
            int right = child.getRight() - horizontalInset;
            // Skipped when the insets leave no width, e.g. a 20 px child with 12 px inset on each
            // side.
            if (left < right) {
                // The horizontal line sits just under the child's bottom margin, as tall as the
                // divider's intrinsic height.
                final int bottom = child.getBottom() + params.bottomMargin;
                final int top = bottom + divider.getIntrinsicHeight();
                divider.setBounds(left, bottom, right, top);
                divider.draw(c);
            }

            // Don't draw vertical lines at right side.
            if (++i % spanCount == 0) {
                // The last item of each row gets no vertical line, e.g. with spanCount 3 items 3,
                // 6 and 9; children are assumed to be in row order.
                continue;
            }

            int top = child.getTop() + verticalInset;
            int bottom = child.getBottom() - verticalInset;
            if (top < bottom) {
                // The vertical line starts at the child's right margin and is as wide as the
                // divider's intrinsic width.
                final int left2 = child.getRight() + params.rightMargin;
                final int right2 = left2 + divider.getIntrinsicWidth();
                divider.setBounds(left2, top, right2, bottom);
                divider.draw(c);
            }
        }
    }

}
