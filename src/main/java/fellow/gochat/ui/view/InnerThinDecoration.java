/*
 * Reserves and paints a thin divider below each list row whose entry in the group list is not
 * flagged last, using the same list the adapter shows.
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
 * Draws a thin thick_gray line under each row of a menu group except the group's last row.
 */
public class InnerThinDecoration extends RecyclerView.ItemDecoration {
    private final List<? extends IGroupMenu> list;
    private final int height;
    private final Paint paint = new Paint();

    public InnerThinDecoration(Context context, List<? extends IGroupMenu> list) {
        this.list = list;
        // Half a dp in pixels, at least one: density 1.5 gives 0.75, which is cast to 0 and raised
        // to 1; density 3 gives 1.
        this.height = Math.max(1, (int) (0.5f * context.getResources().getDisplayMetrics().density));
        paint.setColor(ContextCompat.getColor(context, R.color.thick_gray));
    }

    private boolean hasLine(View view, RecyclerView parent) {
        int pos = parent.getChildAdapterPosition(view);
        // A position of -1 (a view being removed) or one past the list gets no line.
        return pos >= 0 && pos < list.size() && !list.get(pos).isLast();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The bottom offset makes room for the line so it is drawn between rows, not over the next
        // one.
        outRect.set(0, 0, 0, hasLine(view, parent) ? height : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasLine(child, parent)) {
                c.drawRect(parent.getPaddingLeft(), child.getBottom(),
                        parent.getWidth() - parent.getPaddingRight(), child.getBottom() + height, paint);
            }
        }
    }
}
