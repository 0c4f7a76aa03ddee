// Stand-in replacing ML Kit's on-device LanguageIdentifier (its model is not served): it really
// identifies the language by handing on to com.optimaize.languagedetector:language-detector and
// answers through a play-services Task, with "und" when the language can't be told.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LanguageIdentifier {
    /** The code ML Kit answers when it can't tell the language. */
    private static final String UNDETERMINED_LANGUAGE_TAG = "und";

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "language-id");
        thread.setDaemon(true);
        return thread;
    });
    private static LanguageDetector detector;
    private static TextObjectFactory textObjectFactory;

    LanguageIdentifier() {
    }

    /** Identifies the language of text off the calling thread; the Task gives a BCP-47 code. */
    public Task<String> identifyLanguage(final String text) {
        if (text == null) {
            throw new NullPointerException("Text can not be null");
        }
        final TaskCompletionSource<String> source = new TaskCompletionSource<>();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Optional<LdLocale> locale = detector().detect(textObjectFactory.forText(text));
                    source.setResult(locale.isPresent() ? locale.get().getLanguage() : UNDETERMINED_LANGUAGE_TAG);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        });
        return source.getTask();
    }

    private static synchronized LanguageDetector detector() throws java.io.IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
            textObjectFactory = CommonTextObjectFactories.forDetectingShortCleanText();
        }
        return detector;
    }
}
