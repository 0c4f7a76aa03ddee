package app.pdf;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implementations start dragging the given holder on a long press.
 */
public interface DragStarter {
    void startDrag(RecyclerView.ViewHolder holder);
}
