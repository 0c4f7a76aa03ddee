package app.pdf;

import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.garsano.reader_scanner.MainActivity;

import java.util.Collections;

/**
 * Reorders the file list by dragging. Every move also sets saveOnStop on MainActivity.
 */
public class MainItemMoveCallback extends ItemTouchHelper.Callback {
    public interface MainMovableAdapter {
    }

    public final MainMovableAdapter adapter;

    public MainItemMoveCallback(MainMovableAdapter adapter) {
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
        // Adjacent swaps shift every item between the two positions by one. Moving 0 to 3 turns
        // A,B,C,D into B,C,D,A, where a single swap would give D,B,C,A.
        int fromPosition = source.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        PdfFileAdapter fileAdapter = (PdfFileAdapter) adapter;
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(fileAdapter.items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(fileAdapter.items, i, i - 1);
            }
        }
        // The adapter is notified after the list is reordered, and saveOnStop is then set for
        // every move, even one back to the starting order.
        fileAdapter.notifyItemMoved(fromPosition, toPosition);
        ((MainActivity) fileAdapter.context).saveOnStop = true;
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
        if (viewHolder instanceof PdfFileAdapter.PdfItemHolder) {
            PdfFileAdapter.PdfItemHolder itemHolder = (PdfFileAdapter.PdfItemHolder) viewHolder;
            itemHolder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // State 0 leaves the holder alone, and any other state recolors its view.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof PdfFileAdapter.PdfItemHolder) {
                PdfFileAdapter.PdfItemHolder itemHolder = (PdfFileAdapter.PdfItemHolder) viewHolder;
                itemHolder.itemView.setBackgroundColor(Color.GRAY);
            }
        }
    }
}
