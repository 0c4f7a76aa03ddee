package app.pdf;

import androidx.recyclerview.widget.RecyclerView;

import b.v.e.n;

import com.garsano.reader_scanner.MainActivity;

import java.util.Collections;

/**
 * Reorders the file list by dragging. Every move also sets orderChanged on MainActivity.
 */
public class MainItemMoveCallback extends n.d_2 {
    public interface MainMovableAdapter {
    }

    public final MainMovableAdapter adapter;

    public MainItemMoveCallback(MainMovableAdapter adapter) {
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
        // Adjacent swaps shift every item between the two positions by one. Moving 0 to 3 turns
        // A,B,C,D into B,C,D,A, where a single swap would give D,B,C,A.
        int fromPosition = source.e();
        int toPosition = target.e();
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
        // The adapter is notified after the list is reordered, and orderChanged is then set for
        // every move, even one back to the starting order.
        fileAdapter.a.c(fromPosition, toPosition);
        fileAdapter.a.b();
        ((MainActivity) fileAdapter.context).orderChanged = true;
        return true;
    }

    @Override
    public void m(RecyclerView.b0 viewHolder, int direction) {
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.b0 viewHolder) {
        super.a(recyclerView, viewHolder);
        if (viewHolder instanceof PdfFileAdapter.PdfItemHolder) {
            PdfFileAdapter.PdfItemHolder myViewHolder = (PdfFileAdapter.PdfItemHolder) viewHolder;
            myViewHolder.a.setBackgroundColor(-1);
        }
    }

    @Override
    public void l(RecyclerView.b0 viewHolder, int actionState) {
        // State 0 leaves the holder alone, and any other state recolors its view.
        if (actionState != 0) {
            if (viewHolder instanceof PdfFileAdapter.PdfItemHolder) {
                PdfFileAdapter.PdfItemHolder myViewHolder = (PdfFileAdapter.PdfItemHolder) viewHolder;
                myViewHolder.a.setBackgroundColor(-7829368);
            }
        }
    }
}
