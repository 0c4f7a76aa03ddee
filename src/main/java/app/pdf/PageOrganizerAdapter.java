package app.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garsano.reader_scanner.R;

import java.util.ArrayList;

/**
 * Grid adapter over the page thumbnails, numbered by their page in the source file, also accepting
 * item moves through PageMovableAdapter. items is the organizer's own page list, so a move or a
 * delete here is what gets exported.
 */
public class PageOrganizerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PdfItemMoveCallback.PageMovableAdapter {

    public final DragStarter dragStarter;
    public ArrayList<ThumbnailEntry> items;
    public Context context;

    public PageOrganizerAdapter(Context context, ArrayList<ThumbnailEntry> items, DragStarter dragStarter, GridLayoutManager layoutManager) {

        this.dragStarter = dragStarter;
        this.items = items;
        this.context = context;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View cell = layoutInflater.inflate(R.layout.page_item, parent, false);
        return new PdfViewHolder(cell);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PdfViewHolder pageHolder = (PdfViewHolder) holder;

        ThumbnailEntry entry = items.get(position);

        pageHolder.thumbnail.setImageBitmap(entry.bitmap);
        // The name is the 1-based page number in the source file.
        pageHolder.pageText.setText(entry.name);

        // The listener captures position at bind time; the grid is rebound after each drag.
        pageHolder.menuButton.setOnClickListener(new PageMenuClickListener(this, position));

        // A long press hands the holder to the dragStarter, which starts dragging it.
        pageHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dragStarter.startDrag(pageHolder);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        return count;
    }

    /**
     * Looks up the cell's views once, when the holder is created.
     */
    public class PdfViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView pageText;
        public ImageButton menuButton;

        public PdfViewHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.pageThumb);
            this.pageText = itemView.findViewById(R.id.pageNumber);
            this.menuButton = itemView.findViewById(R.id.pageMenu);
        }
    }

}
