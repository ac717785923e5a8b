/*
 * Converts catalog accounts to and from JSON for transfer between devices. snapshot exports every
 * account except "M3U DOSYA" ones, together with a count of the skipped accounts. parse validates
 * an incoming array strictly and throws on the first bad entry, so an import is either accepted
 * whole or rejected. merge validates the remote list with parse, then overlays the selected local
 * accounts on it, matching them by identity.
 */
package com.gallatia.app;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RemoteAccounts {
    static boolean portable(Catalog.Account account) {
        return !account.kind.equals("M3U DOSYA");
    }

    static JSONObject snapshot(Catalog catalog) throws JSONException {
        JSONArray accounts = new JSONArray(); int local = 0;
        for (Catalog.Account account : catalog.accounts) {
            if (portable(account)) accounts.put(account.json()); else local++;
        }
        // local_count tells the receiver how many accounts were left out because they are not
        // portable.
        return new JSONObject().put("version", 1).put("accounts", accounts).put("local_count", local);
    }

    static List<Catalog.Account> parse(JSONArray array) throws Exception {
        // Every rejection throws, and the list built so far is discarded with it.
        if (array.length() > 50) throw new IllegalArgumentException("En fazla 50 hesap aktarılabilir.");
        List<Catalog.Account> result = new ArrayList<>(); Set<String> seen = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            String kind = field(entry, "kind", 20), name = field(entry, "name", 100);
            // The server is normalised by LoginInput.address for every kind, before the
            // kind-specific checks.
            String server = LoginInput.address(field(entry, "server", 2048));
            String user = field(entry, "user", 256), pass = field(entry, "password", 1024), mac = field(entry, "mac", 17);
            if (kind.equals("XTREAM")) {
                // LoginInput.xtream returns server, user and password in that order; mac is
                // cleared because it is not part of this kind.
                String[] x = LoginInput.xtream(server, user, pass); server = x[0]; user = x[1]; pass = x[2]; mac = "";
                if (user.isEmpty() || pass.isEmpty()) throw new IllegalArgumentException("Kullanıcı adı ve şifre gerekli.");
            } else if (kind.equals("M3U URL")) { user = ""; pass = ""; mac = ""; }
            else if (kind.equals("STALKER")) {
                // Six colon-separated hex pairs, in any letter case; upper-casing afterwards makes
                // identity comparisons ignore case.
                if (!mac.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) throw new IllegalArgumentException("MAC adresi geçersiz.");
                mac = mac.toUpperCase(Locale.US); user = ""; pass = "";
            } else throw new IllegalArgumentException("Giriş türü desteklenmiyor.");
            // A blank name falls back to the host part of the server URI.
            Catalog.Account account = new Catalog.Account(name.trim().isEmpty() ? URI.create(server).getHost() : name, kind, server, user, pass, mac);
            // Identity leaves out name and password, so two entries for the same login under
            // different names count as duplicates.
            if (!seen.add(identity(account))) throw new IllegalArgumentException("Aynı hesap iki kez eklenemez.");
            result.add(account);
        }
        return result;
    }

    static String identity(Catalog.Account a) {
        return a.kind + "\n" + a.server + "\n" + a.user + "\n" + a.mac;
    }

    static JSONArray merge(JSONArray remote, List<Catalog.Account> selected) throws Exception {
        // Invalid remote data makes merge throw too; a selected account replaces a remote one with
        // the same identity in place and keeps its position, otherwise it is appended.
        List<Catalog.Account> result = parse(remote);
        for (Catalog.Account incoming : selected) {
            int replace = -1;
            for (int i = 0; i < result.size(); i++) if (identity(result.get(i)).equals(identity(incoming))) { replace = i; break; }
            if (replace < 0) result.add(incoming); else result.set(replace, incoming);
        }
        JSONArray out = new JSONArray();
        for (Catalog.Account account : result) out.put(account.json());
        return out;
    }

    private static String field(JSONObject object, String name, int max) throws JSONException {
        // An absent key gives an empty string, while any non-string value, including an explicit
        // JSON null, is rejected along with strings longer than max.
        Object value = object.opt(name);
        if (value == null) return "";
        if (!(value instanceof String) || ((String) value).length() > max) throw new IllegalArgumentException("Hesap alanı geçersiz.");
        return (String) value;
    }
}
