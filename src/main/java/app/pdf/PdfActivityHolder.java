package app.pdf;

import app.scan.callback.ImageSource;

import com.garsano.reader_scanner.PdfViewActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets a PdfViewActivity be passed where an ImageSource is expected. Once the document is first
 * rendered, the annotations in the file are read into the activity's lists by AnnotationLoader.
 */
public class PdfActivityHolder implements ImageSource {
    public final PdfViewActivity activity;

    public PdfActivityHolder(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInitiallyRendered(int pageCount) {
        // A reload (horizontal swipe, page annotations removed) reads the file again, so what was
        // read from it before goes first; items drawn or typed since opening stay.
        activity.boxAnnots.clear();
        activity.textMarkups.clear();
        activity.stampAnnots.clear();
        activity.inkSigns.clear();
        activity.callouts.clear();
        for (InkAnnotation stroke : activity.freeHandStrokes) {
            if (!stroke.editable)
                activity.freeHandStrokes.remove(stroke);
        }
        for (FreeTextItem text : activity.freeTexts) {
            if (!text.isNew)
                activity.freeTexts.remove(text);
        }
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new AnnotationLoader(this));
        executor.shutdown();
    }
}
