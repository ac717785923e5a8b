/*
 * Builds identity keys for catalog items and compares items by type plus id, falling back to URL
 * when an id is missing.
 */
package com.gallatia.app;

import java.util.List;

final class ItemIdentity {
    static String key(Catalog.Item item) {
        if (item == null) return "";
        return item.type + ":" + (!item.id.isEmpty() ? "id:" + item.id : "url:" + item.url);
    }

    static boolean same(Catalog.Item first, Catalog.Item second) {
        if (first == null || second == null || !first.type.equals(second.type)) return false;
        // Ids decide only when both items have one; otherwise both URLs must be equal and
        // non-empty.
        if (!first.id.isEmpty() && !second.id.isEmpty()) return first.id.equals(second.id);
        return !first.url.isEmpty() && first.url.equals(second.url);
    }

    static int indexOf(List<Catalog.Item> items, Catalog.Item target) {
        for (int i = 0; i < items.size(); i++) if (same(items.get(i), target)) return i;
        return -1;
    }
}
