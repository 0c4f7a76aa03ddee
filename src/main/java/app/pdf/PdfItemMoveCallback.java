/*
 * Lets the user drag pages of a PageOrganizerAdapter into a new order. onMove shifts the dragged
 * item through the adapter's items list one swap at a time and reports the move. onSelectedChanged
 * greys the row being dragged, and clearView turns it white again and rebinds every row.
 * Long-press dragging and swiping are both off, so a drag begins only through an explicit
 * ItemTouchHelper.startDrag call.
 */
package app.pdf;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import java.util.Collections;

public class PdfItemMoveCallback extends ItemTouchHelper.Callback {
    public interface PageMovableAdapter {
    }

    /**
     * Must be a PageOrganizerAdapter, because onMove casts it; the interface itself declares no
     * methods.
     */
    public final PageMovableAdapter adapter;

    public PdfItemMoveCallback(PageMovableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag in all four directions, no swipe
        return 3342387;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        PageOrganizerAdapter pageAdapter = (PageOrganizerAdapter) adapter;
        // Adjacent swaps move one item and shift the ones between it and the target by one: moving
        // from 1 to 3 on A,B,C,D gives A,C,B,D, then A,C,D,B.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(pageAdapter.items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(pageAdapter.items, i, i - 1);
            }
        }
        // Notifying after the list is changed keeps the data and the displayed rows in the same
        // order while the row animates to its new slot.
        pageAdapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The rows are rebound once the drop ends, so each row's menu gets its new position. The
        // drop can end inside a layout pass, so the refresh is posted.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
        if (viewHolder instanceof PageOrganizerAdapter.PdfViewHolder) {
            PageOrganizerAdapter.PdfViewHolder pageHolder = (PageOrganizerAdapter.PdfViewHolder) viewHolder;
            pageHolder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Only the start of a drag or swipe greys the row; the return to idle after a drop is
        // handled by clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof PageOrganizerAdapter.PdfViewHolder) {
                PageOrganizerAdapter.PdfViewHolder pageHolder = (PageOrganizerAdapter.PdfViewHolder) viewHolder;
                pageHolder.itemView.setBackgroundColor(Color.GRAY);
            }
        }
    }
}
