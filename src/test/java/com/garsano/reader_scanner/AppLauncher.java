/*
 * Runs the app under Robolectric at a 360x640 dp xhdpi screen and writes a PNG of each screen it
 * shows. main passes an optional PDF path through the app.pdf system property into the single
 * test, start, which JUnitCore runs in the same JVM. start launches MainActivity, optionally with
 * a VIEW intent for that PDF. If MainActivity asks for PdfViewActivity, start builds that activity
 * by hand, presses Back, and feeds its result back to MainActivity, since Robolectric does not run
 * started activities itself. shot numbers the files in order.
 */
package com.garsano.reader_scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app under Robolectric from its launcher, MainActivity, and saves a PNG of each screen it
 * shows into target/screenshots. Given a PDF file, hands it to MainActivity as a VIEW intent, the way
 * another app would; MainActivity opens it in the viewer, and Back returns the document to the list.
 * Run: mvn -q test-compile exec:exec@app [-Dapp.args=/path/to/file.pdf]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    public static void main(String[] args) {
        // An empty argument is treated like none, so the launcher opens the plain list screen.
        if (args.length > 0 && !args[0].isEmpty()) {
            System.setProperty("app.pdf", new File(args[0]).getAbsolutePath());
        }
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when start passed, which lets a build tool see failures.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Counts screenshots, giving file names such as 1-MainActivity.png, 2-PdfViewActivity.png,
     * 3-MainActivity.png.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // The user allows storage access when the app asks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String pdf = System.getProperty("app.pdf");
        if (pdf != null) {
            // Another app shares a document as a content: Uri that reports its type, read-granted.
            File shared = new File(RuntimeEnvironment.getApplication().getCacheDir(), new File(pdf).getName());
            // The file is copied into the app's cache directory so the FileProvider with this
            // authority can serve it as a content Uri.
            Files.copy(new File(pdf).toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                    "com.garsano.reader_scanner", shared), "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestSupport.settle();
        shot(main.get());
        // Null when MainActivity started nothing for result; the class check then also skips any
        // other activity.
        ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null
                && next.intent.getComponent().getClassName().equals(PdfViewActivity.class.getName())) {
            ActivityController<PdfViewActivity> viewer =
                    Robolectric.buildActivity(PdfViewActivity.class, next.intent).setup();
            TestSupport.settle();
            shot(viewer.get());
            viewer.get().onBackPressed();
            TestSupport.settle();
            ShadowActivity shadow = shadowOf(viewer.get());
            // Delivers the viewer's result code and intent to MainActivity, as the system would
            // after Back.
            shadowOf(main.get()).receiveResult(next.intent, shadow.getResultCode(), shadow.getResultIntent());
            TestSupport.settle();
            shot(main.get());
            viewer.pause().stop().destroy();
        }
        main.pause().stop().destroy();
    }

    private void shot(Activity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, so it needs the setup and settle calls before it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        File file = new File(dir, (++shots) + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
