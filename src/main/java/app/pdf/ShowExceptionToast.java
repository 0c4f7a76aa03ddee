/*
 * Shows the message of the stored exception in a short custom toast, using toast_layout with white
 * text. It inflates views and creates a Toast, so it has to run on the UI thread, typically posted
 * there by code that caught the exception elsewhere.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.R;

public class ShowExceptionToast implements Runnable {
    public final MainActivity activity;
    public final Exception exception;
    public ShowExceptionToast(MainActivity activity, Exception exception) {
        this.activity = activity;
        this.exception = exception;
    }

    public void run() {
        // getMessage can be null; TextView.setText treats null as empty text, so the toast then
        // shows no words.
        String message = exception.getMessage();
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = layout.findViewById(R.id.txtsms);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        layout.setPadding(5,5,5,1);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
}
