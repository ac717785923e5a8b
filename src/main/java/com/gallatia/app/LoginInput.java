package com.gallatia.app;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Reads the addresses and links that a user types or pastes into the sign-in form. */
public final class LoginInput {
    private LoginInput() {}

    /** The address as typed, trimmed, with http:// added when no scheme is given. */
    public static String address(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) throw new IllegalArgumentException("Sunucu adresini gir.");
        if (!value.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) value = "http://" + value;
        URI uri;
        try { uri = URI.create(value); } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Adres geçerli değil.");
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https"))
            throw new IllegalArgumentException("HTTP veya HTTPS adresi kullanın.");
        if (uri.getHost() == null || uri.getHost().isEmpty())
            throw new IllegalArgumentException("Adreste sunucu adı yok.");
        return value;
    }

    /**
     * {server, user, password}. A get.php or player_api.php link carrying username and password
     * gives them and the server without the file and the query.
     */
    public static String[] xtream(String url, String user, String password) {
        String server = address(url);
        URI uri = URI.create(server);
        String linkUser = null, linkPassword = null;
        if (uri.getRawQuery() != null) for (String pair : uri.getRawQuery().split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            String key = pair.substring(0, equals), value = URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            if (key.equals("username")) linkUser = value;
            else if (key.equals("password")) linkPassword = value;
        }
        if (linkUser == null || linkPassword == null) return new String[] {server, user.trim(), password};
        String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("/[^/]*\\.php$", "");
        return new String[] {uri.getScheme() + "://" + uri.getRawAuthority() + path, linkUser, linkPassword};
    }
}
