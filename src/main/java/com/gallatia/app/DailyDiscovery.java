/*
 * Gives a stable daily order over a catalogue list. Duplicates by ItemIdentity.key are dropped,
 * keeping the first. The list is then rotated by an offset derived from the day number, so the
 * order is the same all day and changes the next day. `hero` picks poster items from that order,
 * and `row` picks items not already shown.
 */
package com.gallatia.app;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Deterministic daily catalogue rotation. */
final class DailyDiscovery {
    /** Rotating discovery changes once per local day. */
    static long day() { return LocalDate.now().toEpochDay(); }

    static List<Catalog.Item> rotate(List<Catalog.Item> source, long day) {
        List<Catalog.Item> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Catalog.Item item : source) if (seen.add(ItemIdentity.key(item))) items.add(item);
        if (items.isEmpty()) return items;
        // The step is raised until it is coprime with n, so consecutive days visit every offset.
        // Example: n=10 gives step 3 and day 12 gives offset (2·3)%10 = 6. For n=9, step 3 becomes
        // 4.
        int step = Math.max(1, items.size() / 3);
        while (gcd(step, items.size()) != 1) step++;
        // floorMod keeps negative days non-negative. The product is computed in long, so it cannot
        // overflow.
        int offset = (int) ((Math.floorMod(day, (long) items.size()) * step) % items.size());
        Collections.rotate(items, -offset);
        return items;
    }

    private static int gcd(int a, int b) { while (b != 0) { int t = a % b; a = b; b = t; } return a; }

    static List<Catalog.Item> hero(List<Catalog.Item> source, long day) {
        ArrayList<Catalog.Item> out = new ArrayList<>();
        // The limit uses the source size including duplicates; for example, 30 items give at most
        // 8.
        int limit = Math.min(8, Math.max(1, source.size() / 3));
        for (Catalog.Item item : rotate(source, day)) {
            if (!item.poster.isEmpty()) out.add(item);
            if (out.size() == limit) break;
        }
        // When no item has a poster, keep one rotating item.
        if (out.isEmpty() && !source.isEmpty()) out.add(rotate(source, day).get(0));
        return out;
    }

    static List<Catalog.Item> row(List<Catalog.Item> source,
                                   List<Catalog.Item> existing, long day) {
        Set<String> used = new HashSet<>();
        for (Catalog.Item item : existing) used.add(ItemIdentity.key(item));
        List<Catalog.Item> out = new ArrayList<>();
        List<Catalog.Item> rotated = rotate(source, day);
        for (Catalog.Item item : rotated) {
            if (!used.contains(ItemIdentity.key(item))) out.add(item);
            // Stops at 18 items.
            if (out.size() == 18) break;
        }
        // When every item is already used, repeat one rather than return nothing.
        if (out.isEmpty() && !rotated.isEmpty()) out.add(rotated.get(0));
        return out;
    }
}
