/*
 * Turns catalog titles into search-ready titles by stripping release tags (quality, source, score
 * and year labels), and pulls out a four-digit release year. parse works in stages: it drops a
 * leading language prefix, cuts bar-separated segments from the first one that is only tags,
 * removes bracketed groups that are only tags, strips trailing tags, then peels off a trailing
 * year. metadata decides whether a fragment is only tags: LABEL covers a single tag filling the
 * whole fragment, and COMBINED covers several tags with only punctuation left over. query, clean
 * and releaseYear are thin entry points over parse.
 */
package com.gallatia.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MetadataTitle {
    private static final String SOURCE = "(?:ATVP|AMZN|NF|NETFLIX|DSNP|HMAX|DUAL|MULTI|TÜRKÇE DUBLAJ|TURKCE DUBLAJ|DUBLAJ|ALTYAZILI|TR|EN)";
    private static final String QUALITY = "(?:2160p|1080p|720p|480p|4k|uhd|fhd|hd|sd|bluray|blu-ray|web-dl|webrip|h[. ]?26[45]|hevc|x26[45]|hdr10?|dolby vision)";
    /**
     * Matches a rating such as "7.5", "8,25" or "10.0", each optionally followed by "/10", or a
     * whole number 0–10 that must carry "/10", so a bare "8" is not a score.
     */
    private static final String SCORE = "(?:(?:10[.,]0|[0-9][.,][0-9]{1,2})(?:\\s*/\\s*10)?|(?:10|[0-9])\\s*/\\s*10)";
    /**
     * Anchored at both ends, so it matches only when the whole fragment is one tag, e.g. "IMDb:
     * 7.8", "1080p" or "2014".
     */
    private static final Pattern LABEL = Pattern.compile("(?iu)^(?:(?:imdb|tmdb|puan|rating|yıl|yil|year)\\s*[:=★]?\\s*[0-9.,/ ]+|" + QUALITY + "|" + SOURCE + "|" + SCORE + "|(?:19|20)\\d{2})$");
    /**
     * Matches one tag at the very end, after whitespace or a dash, bullet, bar or colon. A bare
     * year is not in this list, so years are left for YEAR_TAIL.
     */
    private static final Pattern TAIL = Pattern.compile("(?iu)(?:\\s+|\\s*[-–—•|:]\\s*)(?:(?:imdb|tmdb|puan|rating)\\s*[:=★]?\\s*[0-9]+(?:[.,][0-9]+)?(?:\\s*/\\s*10)?|" + QUALITY + "|" + SOURCE + "|" + SCORE + ")\\s*$");
    private static final Pattern BRACKET = Pattern.compile("\\([^()]*\\)|\\[[^\\[\\]]*\\]");
    /**
     * Finds a 19xx/20xx run not touching other digits, so "2015-16" gives "2015" while "12015"
     * gives nothing.
     */
    private static final Pattern YEAR_FIELD = Pattern.compile("(?<![0-9])(?:19|20)\\d{2}(?![0-9])");
    private static final Pattern COMBINED = Pattern.compile("(?iu)(?:\\b(?:imdb|tmdb|puan|rating|yıl|yil|year)\\s*[:=★]?\\s*[0-9]+(?:[.,][0-9]+)?(?:\\s*/\\s*10)?|\\b(?:19|20)\\d{2}\\b|\\b" + QUALITY + "\\b|\\b" + SOURCE + "\\b|" + SCORE + ")");
    private static final Pattern YEAR_TAIL = Pattern.compile("^(.*?)((?:\\s*[-–—•|]\\s*)|\\s+)((?:19|20)\\d{2})\\s*$");
    private static final Pattern YEAR = Pattern.compile("^(?:19|20)\\d{2}$");

    /**
     * Uses originalTitle unless it is empty, then falls back to title.
     */
    static String query(Catalog.Item item) {
        String basis = item.originalTitle.isEmpty() ? item.title : item.originalTitle;
        return clean(basis);
    }

    static String clean(String title) { return parse(title).title; }

    /**
     * A year found in item.year wins; otherwise the year parsed from the title's tags is used, or
     * "" if neither has one.
     */
    static String releaseYear(Catalog.Item item) {
        String explicit = year(item.year);
        return explicit.isEmpty() ? parse(item.title).year : explicit;
    }

    static String year(String value) {
        Matcher matcher = YEAR_FIELD.matcher(value);
        return matcher.find() ? matcher.group() : "";
    }

    // True when the text consists only of tags such as quality, source, score or year.
    private static boolean metadata(String value) {
        if (LABEL.matcher(value).matches()) return true;
        String remainder = COMBINED.matcher(value).replaceAll("");
        // Tags must have removed something and left only separators, so "1080p HDR" counts, while
        // plain text or an empty string does not.
        return !remainder.equals(value)
                && remainder.matches("[\\s:;=★/,.\\-–—•]*");
    }

    private static Parsed parse(String raw) {
        Parsed result = new Parsed(raw);
        String text = raw.replace("&amp;", "&").trim();
        // Removes one leading language prefix such as "TR:" so that it is not kept as the first
        // segment.
        text = text.replaceFirst("(?iu)^\\s*(?:TR|EN|TUR|ENG)\\s*[:|]\\s*", "");
        boolean cleaned = false;
        String[] segments = text.split("[|¦]");
        // split drops trailing empty strings, so text made only of bars gives zero segments, and
        // the text is then used as is.
        StringBuilder rebuilt = new StringBuilder(segments.length == 0 ? text : segments[0].trim());
        for (int i = 1; i < segments.length; i++) {
            String segment = segments[i].trim();
            // Plain segments are rejoined with " | ". The first tag-only segment ends the title,
            // and every later segment is dropped, even plain text.
            if (!metadata(segment)) {
                rebuilt.append(" | ").append(segment);
                continue;
            }
            cleaned = true;
            result.year = year(segment);
            // If that segment has no year, the first later tag-only segment that has one supplies
            // it, e.g. "Dune | 4K | 2021" gives "Dune" and "2021".
            for (int j = i + 1; j < segments.length; j++) {
                if (result.year.isEmpty() && metadata(segments[j].trim())) result.year = year(segments[j]);
            }
            break;
        }
        text = rebuilt.toString();
        Matcher bracket = BRACKET.matcher(text);
        StringBuffer safe = new StringBuffer();
        while (bracket.find()) {
            String inside = bracket.group().substring(1, bracket.group().length() - 1).trim();
            if (metadata(inside)) {
                cleaned = true;
                // A bracketed year overwrites any year taken from the segments.
                if (!year(inside).isEmpty()) result.year = year(inside);
                // Tag-only brackets become a space. Other brackets are copied through
                // quoteReplacement, because a "$" or "\" inside them would otherwise be read as a
                // replacement reference.
                bracket.appendReplacement(safe, " ");
            } else {
                bracket.appendReplacement(safe, Matcher.quoteReplacement(bracket.group()));
            }
        }
        bracket.appendTail(safe);
        text = safe.toString().trim();
        // Strip trailing tags one at a time, with a bounded number of passes.
        for (int pass = 0; pass < 12; pass++) {
            Matcher tail = TAIL.matcher(text);
            if (!tail.find()) break;
            // Each pass removes one tag, so "Dune 1080p HEVC" takes two passes to reach "Dune".
            text = text.substring(0, tail.start()).trim();
            cleaned = true;
        }
        Matcher yearTail = YEAR_TAIL.matcher(text);
        // Peels a year only when none was found yet, text remains before it, and a real separator
        // precedes it, so "Dune - 2021" splits but "Blade Runner 2049" stays whole.
        if (result.year.isEmpty() && yearTail.matches() && !yearTail.group(1).trim().isEmpty()
                && !yearTail.group(2).trim().isEmpty()) {
            String before = yearTail.group(1).trim();
            if (!before.matches("(?iu).*\\b(?:of|year|sınıfı|sinifi)$")) {
                result.year = yearTail.group(3);
                text = before;
            }
        }
        // Only after stripping, a dangling separator is removed, e.g. "Dune - (4K)" becomes "Dune
        // -" and then "Dune".
        if (cleaned) text = text.replaceFirst("\\s*[-–—•|:]\\s*$", "");
        text = text.replaceAll("\\s+", " ").trim();
        // If stripping emptied everything, e.g. "[4K]", the raw trimmed title is kept.
        result.title = text.isEmpty() ? raw.trim() : text;
        // Titles longer than 160 characters yield "" from clean and query.
        if (result.title.length() > 160) result.title = "";
        return result;
    }

    private static final class Parsed {
        String title, year = "";
        Parsed(String title) { this.title = title; }
    }
}
