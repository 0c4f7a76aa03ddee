package app.pdf;

import androidx.recyclerview.widget.RecyclerView;

import b.v.e.n;

import java.util.Collections;

/**
 * Reorders pages by dragging. Unlike the file list, no order flag is set afterwards.
 */
public class PdfItemMoveCallback extends n.d_2 {
    public interface PdfMovableAdapter {
    }

    public final PdfMovableAdapter adapter;

    public PdfItemMoveCallback(PdfMovableAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int e(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        // drag in all four directions, no swipe
        return 3342387;
    }

    @Override
    public boolean i() {
        return false;
    }

    @Override
    public boolean h() {
        return false;
    }

    @Override
    public boolean k(RecyclerView recyclerView, RecyclerView.b0 source, RecyclerView.b0 target) {
        // Adjacent swaps shift every item between the two positions by one. Moving 3 to 0 turns
        // A,B,C,D into D,A,B,C, not D,B,C,A.
        int fromPosition = source.e();
        int toPosition = target.e();
        PageOrganizerAdapter pageAdapter = (PageOrganizerAdapter) adapter;
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(pageAdapter.items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(pageAdapter.items, i, i - 1);
            }
        }
        // Notified only after items already holds the new order.
        pageAdapter.a.c(fromPosition, toPosition);
        pageAdapter.a.b();
        return true;
    }

    @Override
    public void m(RecyclerView.b0 viewHolder, int direction) {
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        super.a(recyclerView, viewHolder);
        if (viewHolder instanceof PageOrganizerAdapter.PdfViewHolder) {
            PageOrganizerAdapter.PdfViewHolder myViewHolder = (PageOrganizerAdapter.PdfViewHolder) viewHolder;
            myViewHolder.a.setBackgroundColor(-1);
        }
    }

    @Override
    public void l(RecyclerView.b0 viewHolder, int actionState) {
        // State 0 leaves the holder alone, and any other state recolors its view.
        if (actionState != 0) {
            if (viewHolder instanceof PageOrganizerAdapter.PdfViewHolder) {
                PageOrganizerAdapter.PdfViewHolder myViewHolder = (PageOrganizerAdapter.PdfViewHolder) viewHolder;
                myViewHolder.a.setBackgroundColor(-7829368);
            }
        }
    }
}
