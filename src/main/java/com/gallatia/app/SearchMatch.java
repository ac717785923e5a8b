package com.gallatia.app;

import java.text.Normalizer;
import java.util.Locale;

/** The form in which titles and queries are compared. */
public final class SearchMatch {
    private SearchMatch() {}

    /**
     * Lower case without accents, İ, I, ı and i alike; anything but letters and digits becomes
     * single spaces, trimmed.
     */
    public static String normalize(String value) {
        if (value == null) return "";
        String plain = Normalizer.normalize(value.replace('ı', 'i').replace('İ', 'i'), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }
}
