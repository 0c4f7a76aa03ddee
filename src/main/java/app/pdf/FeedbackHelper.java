/*
 * Wraps an Activity to offer feedback actions. showRateDialog shows the rate_dialog layout with
 * three buttons: one only closes it, one opens the store page and one starts an email draft. Each
 * button dismisses the dialog before acting. sendEmail and openPlayStore can also be called on
 * their own.
 */
package app.pdf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.garsano.reader_scanner.R;

public class FeedbackHelper {
    public final Activity activity;
    public FeedbackHelper(Activity activity) {
        this.activity = activity;
    }

    public final void sendEmail(String[] recipients, String subject) {
        // ACTION_SENDTO with a bare "mailto:" URI limits the handlers to email apps; recipients
        // and subject travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The chooser uses the subject as its title. If no app can handle it, the failure is only
        // logged.
        Intent chooser = Intent.createChooser(intent, subject);
        try {
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            Log.e("UploadActivity=", ex.getMessage());
        }
    }

    public final void openPlayStore() {
        try {
            // Resolved by whatever app handles the https store link. If none exists, a long toast
            // is shown instead of a crash.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=com.example.reader_scanner"));
            activity.startActivity(rateIntent);

        } catch (ActivityNotFoundException ex) {

            Toast.makeText(activity," unable to find market app", Toast.LENGTH_LONG).show();
        }
    }

    public void showRateDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.rate_dialog);
        Button noThanksButton = dialog.findViewById(R.id.btnothank);
        // Declining only closes the dialog; nothing else runs.
        noThanksButton.setOnClickListener(view -> dialog.dismiss());

        Button okButton = dialog.findViewById(R.id.btok);
        okButton.setOnClickListener(view -> {
            dialog.dismiss();
            openPlayStore();
        });

        Button dislikeButton = dialog.findViewById(R.id.btdislike);
        dislikeButton.setOnClickListener(view -> {
            dialog.dismiss();
            // The dislike path opens an email draft to the feedback address, using the sugtext
            // string as the subject.
            sendEmail(new String[] {"feedback@mail.example"}, activity.getResources().getString(R.string.sugtext));
        });

        dialog.show();
    }
}
