package com.gallatia.app;

import android.content.Context;

import java.util.List;
import java.util.function.BooleanSupplier;

// PLACEHOLDER: to be written
final class DiscoveryCatalog {
    static final class Snapshot {
        final List<Catalog.Item> items; final boolean family;
        Snapshot(List<Catalog.Item> items, String source, long time, boolean family) { this.items = items; this.family = family; }
        boolean fresh() { return false; }
        boolean usable(long maxAgeMs) { return false; }
    }
    static Snapshot cached(Context context, Catalog catalog, Catalog.Account account, String type) { return null; }
    static List<Catalog.Item> load(Context context, Catalog catalog, Catalog.Account account, String type,
            List<Catalog.Category> categories, BooleanSupplier current, boolean forced) throws Exception { return null; }
}
