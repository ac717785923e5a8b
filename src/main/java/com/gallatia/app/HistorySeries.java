/*
 * Groups history entries by series. `title` uses the series title if there is one, otherwise
 * strips a trailing episode marker, for example "Dizi - S01E05" becomes "Dizi". `same` compares
 * series ids when both are known, and falls back to comparing titles case-insensitively.
 */
package com.gallatia.app;

import java.util.ArrayList;
import java.util.List;

/** Collapses episode-level history entries into one entry per series. */
final class HistorySeries {
    static String title(Catalog.Item item) {
        if (!item.seriesTitle.isEmpty()) return item.seriesTitle;
        if (item.type.equals("series")) return item.title;
        String stripped = item.title
                .replaceFirst("(?iu)\\s*(?:[·|–—-]\\s*)?(?:S\\d+\\s*(?:E|B)\\d+|\\d+\\.?\\s*Sezon\\s*\\d+\\.?\\s*Bölüm|Sezon\\s*\\d+\\s*Bölüm\\s*\\d+).*$", "")
                .trim();
        return stripped.isEmpty() ? item.title : stripped;
    }

    static boolean same(Catalog.Item first, Catalog.Item second) {
        // Entries that Library.historyType does not treat as series are never merged.
        if (!Library.historyType(first, "series") || !Library.historyType(second, "series")) return false;
        String firstId = first.type.equals("series") ? first.id : first.seriesId;
        String secondId = second.type.equals("series") ? second.id : second.seriesId;
        if (!firstId.isEmpty() && !secondId.isEmpty()) return firstId.equals(secondId);
        return !title(first).isEmpty() && title(first).equalsIgnoreCase(title(second));
    }

    /**
     * Keeps the first entry of each series in input order. Each item is compared with every kept
     * entry, so time grows quadratically.
     */
    static List<Catalog.Item> unique(List<Catalog.Item> history) {
        List<Catalog.Item> result = new ArrayList<>();
        for (Catalog.Item item : history) {
            boolean duplicate = false;
            for (Catalog.Item saved : result) if (same(saved, item)) { duplicate = true; break; }
            if (!duplicate) result.add(item);
        }
        return result;
    }
}
