/*
 * Keeps a private copy of the items with their normalized titles at the same positions. find scans
 * them in order, so matches keep catalog order.
 */
package com.gallatia.app;

import java.util.ArrayList;
import java.util.List;

final class SearchIndex {
    private final List<Catalog.Item> items;
    private final List<String> titles = new ArrayList<>();

    SearchIndex(List<Catalog.Item> source) {
        // titles.get(i) always belongs to items.get(i), and the copy keeps that pairing even if
        // the caller later changes its list.
        items = new ArrayList<>(source);
        for (Catalog.Item item : items) titles.add(SearchMatch.normalize(item.title));
    }

    // An item matches when its normalized title contains every query word.
    List<Catalog.Item> find(String query) {
        String normalized = SearchMatch.normalize(query);
        List<Catalog.Item> matches = new ArrayList<>();
        // An empty query matches nothing rather than everything.
        if (normalized.isEmpty()) return matches;
        String[] words = normalized.split("\\s+");
        for (int index = 0; index < items.size(); index++) {
            boolean all = true;
            // Words are substring tests in any order, so "ar" matches inside any word of the
            // title.
            for (String word : words) if (!titles.get(index).contains(word)) { all = false; break; }
            if (all) matches.add(items.get(index));
        }
        return matches;
    }
}
