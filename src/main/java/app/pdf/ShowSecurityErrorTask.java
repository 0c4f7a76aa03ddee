package app.pdf;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.reader_scanner.R;

/**
 * Shows the seerror string in the shared toast layout when the viewer can't be opened or sharing
 * is refused. Run it on the main thread, since a Toast needs a Looper.
 */
public class ShowSecurityErrorTask implements Runnable {
    public final PdfFileAdapter adapter;
    public ShowSecurityErrorTask(PdfFileAdapter adapter) {
        this.adapter = adapter;
    }

    public void run() {
        Context context = adapter.context;
        String message = context.getString(R.string.seerror);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = layout.findViewById(R.id.txtsms);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        layout.setPadding(5,5,5,1);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
