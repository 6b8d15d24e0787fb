package com.lansabex.ttpod;

import java.io.InputStream;
import java.util.Vector;

import unnamed.Gb2312Reader;
import unnamed.LineReader;

/**
 * The labels of the user interface. A language file holds one label a line, line n being
 * labels[n]; its byte order mark tells its encoding (no mark is read as GB2312).
 */
public final class LanguageLoader {

    private static final String DEFAULT_LANGUAGE = "resource://lang/eng.lng";

    /**
     * Filled with the built-in language on first use, so the labels are there before the stored
     * language is known.
     */
    public static String[] labels = read(DEFAULT_LANGUAGE);

    private LanguageLoader() {
    }

    /**
     * Loads a language file (the built-in one for null) and stores its path as the chosen
     * language.
     *
     * @return true when the file was read
     */
    public static boolean loadLanguage(String path) {
        if (path == null) {
            path = DEFAULT_LANGUAGE;
        }
        String[] read = read(path);
        if (read == null) {
            return false;
        }
        // labels is replaced only after the whole file was read, so a failed load keeps the
        // previous labels and the stored path.
        labels = read;
        // The path is kept in memory even when saving it fails, and the result is still true.
        ConfigStore.languagePath = path;
        try {
            ConfigStore.openStore();
            ConfigStore.saveLanguagePath();
            ConfigStore.closeStore();
        } catch (Exception e) {
        }
        return true;
    }

    private static String[] read(String path) {
        InputStream is = SkinLoader.openStream(path);
        if (is == null) {
            return null;
        }
        Vector lines = new Vector();
        LineReader reader = new LineReader(new Gb2312Reader(is));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.addElement(line);
            }
        } catch (Exception e) {
            // A read error discards the lines already read, so a half-read file is never used.
            return null;
        } finally {
            reader.close();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
