/*
 * Shows the seerror string in a short custom toast from toast_layout, with white text and 5,5,5,1
 * padding. The output matches ShowErrorToast. It uses the activity's inflater and creates a Toast,
 * so it has to run on the UI thread.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.R;

public class ShowNUpSecurityErrorToast implements Runnable {
    public final MainActivity activity;
    public ShowNUpSecurityErrorToast(MainActivity activity) {
        this.activity = activity;
    }

    public void run() {
        String message = activity.getString(R.string.seerror);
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
