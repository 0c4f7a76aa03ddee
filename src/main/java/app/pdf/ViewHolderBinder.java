package app.pdf;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Implementations receive one holder at a time to fill in.
 */
public interface ViewHolderBinder {
    void bindHolder(RecyclerView.ViewHolder holder);
}
