// Stand-in replacing ML Kit's on-device language identification (com.google.mlkit:language-id,
// whose model is not served): getClient() hands out a LanguageIdentifier that identifies the
// language with com.optimaize.languagedetector:language-detector.
package com.google.mlkit.nl.languageid;

public class LanguageIdentification {
    private LanguageIdentification() {
    }

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier();
    }
}
