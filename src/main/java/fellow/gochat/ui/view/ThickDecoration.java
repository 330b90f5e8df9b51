/*
 * Reserves and paints a band above each row flagged first in the group list, including the very
 * top row when it is first.
 */
package fellow.gochat.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fellow.gochat.R;

import java.util.List;

/**
 * Separates menu groups: a thick_gray band of 10dp above the first row of each group.
 */
public class ThickDecoration extends RecyclerView.ItemDecoration {
    private final List<? extends IGroupMenu> list;
    private final int height;
    private final Paint paint = new Paint();

    public ThickDecoration(Context context, List<? extends IGroupMenu> list) {
        this.list = list;
        // 10 dp in pixels, truncated: density 2.625 gives 26.25, so 26.
        this.height = (int) (10 * context.getResources().getDisplayMetrics().density);
        paint.setColor(ContextCompat.getColor(context, R.color.thick_gray));
    }

    private boolean isFirst(View view, RecyclerView parent) {
        int pos = parent.getChildAdapterPosition(view);
        // Positions outside the list, such as -1 for a view being removed, get no band.
        return pos >= 0 && pos < list.size() && list.get(pos).isFirst();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Top offset only, so the band sits in the gap above the row.
        outRect.set(0, isFirst(view, parent) ? height : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isFirst(child, parent)) {
                // Drawn from the reserved gap's top to the child's top, between the parent's
                // horizontal paddings.
                c.drawRect(parent.getPaddingLeft(), child.getTop() - height,
                        parent.getWidth() - parent.getPaddingRight(), child.getTop(), paint);
            }
        }
    }
}
