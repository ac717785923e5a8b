/*
 * Keeps the user's streaming provider accounts, stored encrypted in shared preferences under an
 * Android Keystore AES-GCM key, and loads live, movie and series listings for the active account
 * from Xtream player APIs, Stalker portals or M3U playlists read over HTTP(S) or from app files.
 * Network and file work runs on the shared four-thread IO pool, and results come back through
 * callbacks that carry either a value or a user-facing message. The selected index and a
 * signed-out flag live in the "zeus" preferences, and select, invalidate and signOut clear the
 * item cache, the category cache and the home snapshots so later loads refetch. Category lists are
 * fetched before item lists, because Xtream items take their category names from the category
 * cache. Home recommendations are snapshots tied to a revision counter, the account and the family
 * filter, and a load whose inputs changed while it ran drops its result.
 */
package com.gallatia.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Catalog {
    /**
     * Pool of four threads for every network, file and callback dispatch here, so most callbacks
     * run on these threads. Early exits, such as having no active account, call back on the
     * caller's thread instead.
     */
    public static final ExecutorService IO = Executors.newFixedThreadPool(4);

    /**
     * On success error is null; on failure error holds a message and value is a fallback, which is
     * null, an empty list or the unchanged item depending on the method.
     */
    public interface Result<T> { void accept(T value, String error); }

    /**
     * complete is false for stale snapshot items shown while a reload runs, and true for the final
     * result of a load.
     */
    public interface HomeResult { void accept(List<Item> items, String error, boolean complete); }

    public static class Account {
        /**
         * kind picks the loader: "XTREAM", "STALKER", "M3U DOSYA" for an app file, and anything
         * else is read as an M3U URL. mac is sent as the Stalker cookie.
         */
        public String name, kind, server, user, password, mac;

        public Account(String name, String kind, String server, String user, String password, String mac) {
            this.name = name; this.kind = kind; this.server = server.replaceAll("/+$", ""); this.user = user; this.password = password; this.mac = mac;
        }

        JSONObject json() throws JSONException {
            return new JSONObject().put("name", name).put("kind", kind).put("server", server)
                    .put("user", user).put("password", password).put("mac", mac);
        }

        /**
         * optString turns missing keys into empty strings, so a partial record still builds an
         * Account.
         */
        static Account from(JSONObject j) {
            return new Account(j.optString("name"), j.optString("kind"), j.optString("server"),
                    j.optString("user"), j.optString("password"), j.optString("mac"));
        }
    }

    public static class Item {
        /**
         * Every field defaults to a non-null value; id starts as the URL, and the loaders
         * overwrite it with the provider's id where they have one.
         */
        public String id = "", title = "", poster = "", url = "", category = "", type = "live";
        public String rating = "", plot = "", backdrop = "", genre = "", duration = "";
        public String cast = "", director = "", year = "", originalTitle = "", ext = "mp4";
        /**
         * Stays 0 when the provider gives no TMDB id.
         */
        public long tmdbId;

        public Item(String title, String url, String type) {
            this.title = title; this.url = url; this.type = type; id = url;
        }
    }

    public static class Category {
        /**
         * count is mutable: loadCategory overwrites it with the number of items actually loaded,
         * and Xtream categories start at -1 when the server sends no stream_count.
         */
        public final String id, name; public int count;

        public Category(String id, String name, int count) {
            this.id = id; this.name = name; this.count = count;
        }
    }

    public final List<Account> accounts = new ArrayList<>();
    private final Context context;
    /**
     * Index as last selected through this instance; accountsUnchanged compares it with the stored
     * one.
     */
    private int selectedAccount;
    /**
     * Access-ordered LinkedHashMap capped at six entries, so adding a seventh evicts the list
     * least recently read or written. It is synchronized because pool threads put entries while
     * other threads read them. Keys are full lists per account and type, plus Xtream lists per
     * category.
     */
    private final Map<String, List<Item>> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, List<Item>>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, List<Item>> eldest) {
                    return size() > 6;
                }
            });
    /**
     * Unfiltered category lists per account and type, with no eviction; categories fills it and
     * xtream reads it to turn category ids into names.
     */
    private final Map<String, List<Category>> categoryCache = new ConcurrentHashMap<>();
    /**
     * Stalker handshake token, which get sends as a Bearer header; an empty value makes the next
     * stalker load perform the handshake first.
     */
    private String portalToken = "";
    /** Stored (encrypted) accounts value as last read or written by this instance. */
    private String loadedAccounts = "";

    /**
     * A false result means either the stored selection or the stored encrypted accounts string
     * differs from what this instance last read or wrote.
     */
    public boolean accountsUnchanged() {
        return selectedAccount == context.getSharedPreferences("zeus", Context.MODE_PRIVATE)
                .getInt("account", 0)
                && loadedAccounts.equals(context.getSharedPreferences("vault", Context.MODE_PRIVATE)
                .getString("accounts", ""));
    }

    public Catalog(Context c) {
        // Accounts are read before the index; a decryption or parse failure leaves the list empty.
        context = c; readAccounts();
        selectedAccount = c.getSharedPreferences("zeus", Context.MODE_PRIVATE).getInt("account", 0);
    }

    public Account active() {
        // Returns null when there are no accounts or the user signed out. The stored index is
        // clamped, e.g. index 5 with 3 accounts gives accounts[2] and a negative index gives
        // accounts[0].
        if (accounts.isEmpty()
                || context.getSharedPreferences("zeus", Context.MODE_PRIVATE).getBoolean("signed_out", false))
            return null;
        int index = context.getSharedPreferences("zeus", Context.MODE_PRIVATE).getInt("account", 0);
        return accounts.get(Math.min(Math.max(0, index), accounts.size() - 1));
    }

    public void select(int i) {
        selectedAccount = i;
        context.getSharedPreferences("zeus", Context.MODE_PRIVATE).edit()
                .putInt("account", i).putBoolean("signed_out", false).apply();
        // Every cached list and the portal token belong to the previous account. Bumping
        // discoveryRevision makes home loads already running discard their results.
        cache.clear(); categoryCache.clear(); portalToken = "";
        discoveryRevision++; homeCache.clear(); forceDiscovery.clear(); homeLive = null;
    }

    /**
     * Fetches the AES key stored under alias zeus.accounts from the Android Keystore, first
     * generating a GCM encrypt/decrypt key without padding if the alias is absent. Only a handle
     * is returned; the key material stays in the keystore.
     */
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if (!ks.containsAlias("zeus.accounts")) {
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder("zeus.accounts",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            g.generateKey();
        }
        return (SecretKey) ks.getKey("zeus.accounts", null);
    }

    /**
     * The stored value is a JSON object holding a base64 iv and base64 data. loadedAccounts is set
     * before decrypting, so it records the raw stored string even when decryption fails. Every
     * exception is swallowed: a failure in decryption leaves the list empty, and a bad entry stops
     * the loop after the accounts added so far.
     */
    private void readAccounts() {
        try {
            String t = context.getSharedPreferences("vault", Context.MODE_PRIVATE).getString("accounts", "");
            loadedAccounts = t;
            if (t.isEmpty()) return;
            JSONObject o = new JSONObject(t);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag matches the default GCM tag writeSecure produces; a wrong key or
            // altered data makes doFinal throw.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(o.getString("iv"), Base64.NO_WRAP)));
            JSONArray a = new JSONArray(new String(c.doFinal(Base64.decode(o.getString("data"), Base64.NO_WRAP)),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) accounts.add(Account.from(a.getJSONObject(i)));
        } catch (Exception ignored) {}
    }

    /**
     * Decrypts any vault entry the same way readAccounts does. It returns an empty string both for
     * a missing entry and for any failure, so callers cannot tell the two apart.
     */
    public String readSecure(String name) {
        try {
            String t = context.getSharedPreferences("vault", Context.MODE_PRIVATE).getString(name, "");
            if (t.isEmpty()) return "";
            JSONObject o = new JSONObject(t);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(o.getString("iv"), Base64.NO_WRAP)));
            return new String(c.doFinal(Base64.decode(o.getString("data"), Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }

    public void writeSecure(String name, String value) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates a fresh random IV on each write; getIV reads it
        // back to be stored beside the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
        String o = new JSONObject().put("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                .put("data", Base64.encodeToString(encrypted, Base64.NO_WRAP)).toString();
        // commit writes synchronously and reports success, so a failed write throws here and
        // commitAccounts can read the new value straight back.
        if (!context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit()
                .putString(name, o).commit()) throw new IOException("Kaydedilemedi");
    }

    /**
     * The new list is written before the in-memory list is replaced, so a failed write throws and
     * leaves accounts and the selection unchanged. select then clears the signed-out flag and
     * every cache.
     */
    private void commitAccounts(List<Account> next, int selected) throws Exception {
        JSONArray a = new JSONArray();
        for (Account n : next) a.put(n.json());
        writeSecure("accounts", a.toString());
        // Read back from preferences so loadedAccounts equals the stored string exactly and
        // accountsUnchanged stays true for this instance.
        loadedAccounts = context.getSharedPreferences("vault", Context.MODE_PRIVATE).getString("accounts", "");
        accounts.clear(); accounts.addAll(next); select(selected);
    }

    public void saveAccount(Account a) throws Exception {
        // An existing account with the same kind, server, user and mac is replaced in place, even
        // if name or password differ; otherwise the account is appended. In both cases the saved
        // account becomes selected.
        for (int i = 0; i < accounts.size(); i++) {
            Account old = accounts.get(i);
            if (old.kind.equals(a.kind) && old.server.equals(a.server)
                    && old.user.equals(a.user) && old.mac.equals(a.mac)) {
                updateAccount(i, a);
                return;
            }
        }
        List<Account> next = new ArrayList<>(accounts); next.add(a);
        commitAccounts(next, next.size() - 1);
    }

    /** Replaces the portable accounts with the remote list. Local-only accounts
     *  survive; the previously active account stays selected if still present. */
    public void replaceRemoteAccounts(JSONArray remote) throws Exception {
        // Remote accounts come first, followed by each current account for which
        // RemoteAccounts.portable is false, in its existing order.
        List<Account> next = RemoteAccounts.parse(remote);
        // Captured before the list is rebuilt, because active() indexes into the current list.
        Account active = active();
        for (Account current : accounts)
            if (!RemoteAccounts.portable(current)) next.add(current);
        int selected = 0;
        // Selection defaults to index 0. The loop has no break, so if several entries share the
        // active identity, the last one is chosen.
        if (active != null) for (int i = 0; i < next.size(); i++)
            if (RemoteAccounts.identity(active).equals(RemoteAccounts.identity(next.get(i)))) {
                selected = i;
            }
        commitAccounts(next, selected);
    }

    public void updateAccount(int index, Account a) throws Exception {
        // set keeps the position, so the index stays valid for selection; an out-of-range index
        // throws before anything is written.
        List<Account> next = new ArrayList<>(accounts); next.set(index, a);
        commitAccounts(next, index);
    }

    public void removeAccount(int index) throws Exception {
        // Keeps the same account selected where possible. Example: with selection 3, removing
        // index 1 gives 2. Removing the selected index leaves the number unchanged, so it points
        // at the next account or is clamped to the new last one. With no accounts left the clamp
        // gives 0.
        int previous = context.getSharedPreferences("zeus", Context.MODE_PRIVATE).getInt("account", 0);
        List<Account> next = new ArrayList<>(accounts); next.remove(index);
        if (index < previous) previous--;
        commitAccounts(next, Math.max(0, Math.min(previous, next.size() - 1)));
    }

    /** Marks the user as signed out and drops cached data; stored accounts are kept. */
    public void signOut() {
        // apply updates the in-memory preferences at once, so active() returns null straight away
        // even before the write reaches disk.
        context.getSharedPreferences("zeus", Context.MODE_PRIVATE).edit()
                .putBoolean("signed_out", true).apply();
        invalidate();
    }

    public String scope() {
        Account a = active();
        // Short hex tag built from String.hashCode of kind|server|user|mac, or "none" when no
        // account is active. Name and password do not affect it, and distinct accounts can share a
        // tag.
        return a == null ? "none" : Integer.toHexString((a.kind + "|" + a.server + "|" + a.user + "|" + a.mac).hashCode());
    }

    static String enc(String v) {
        // Encodes as UTF-8 form encoding, e.g. "a b&c" becomes "a+b%26c"; the exception branch
        // returns an empty string.
        try { return URLEncoder.encode(v, "UTF-8"); } catch (Exception e) { return ""; }
    }

    /**
     * Reads a whole text resource and decodes it as UTF-8. For an M3U DOSYA account the URL is a
     * file: URI, which must lie inside the app's files directory. Otherwise it must be an http or
     * https URL, and portal accounts add the cookie and token headers. Files are capped at 40 MiB
     * and downloads at 80 MiB.
     */
    String get(String url, Account account) throws Exception {
        if (account != null && account.kind.equals("M3U DOSYA")) {
            // new URI throws on malformed text, and File(URI) requires an absolute, hierarchical
            // file: URI.
            File file = new File(new URI(url));
            // Canonical paths resolve ".." and symbolic links before the comparison, and
            // Path.startsWith compares whole path components, so "files/../x" fails the check.
            if (!file.getCanonicalFile().toPath()
                    .startsWith(context.getFilesDir().getCanonicalFile().toPath()))
                throw new IOException("Liste dosyasına erişilemiyor");
            try (InputStream in = new FileInputStream(file);
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] data = new byte[8192]; int read;
                while ((read = in.read(data)) != -1) {
                    buffer.write(data, 0, read);
                    // Checked after each 8 KiB chunk, so reading stops once the buffer passes
                    // 41,943,040 bytes instead of after the whole file.
                    if (buffer.size() > 40 * 1024 * 1024) throw new IOException("Liste çok büyük");
                }
                return buffer.toString("UTF-8");
            }
        }
        URL endpoint = new URL(url);
        String scheme = endpoint.getProtocol();
        // Rejects every other scheme, such as file or ftp, for accounts that are not M3U DOSYA.
        if (!scheme.equals("http") && !scheme.equals("https"))
            throw new IOException("HTTP veya HTTPS adresi kullanın");
        HttpURLConnection c = (HttpURLConnection) endpoint.openConnection();
        // 15 s to connect and 30 s between reads; a timeout raises SocketTimeoutException, which
        // safeError maps to its timeout message.
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "GallaTia/0.1 (Android)");
        if (account != null && account.kind.equals("STALKER")) {
            // The portal identifies the device by the mac cookie; timezone carries
            // "Europe/Istanbul" URL-encoded.
            c.setRequestProperty("Cookie",
                    "mac=" + account.mac + "; stb_lang=en; timezone=Europe%2FIstanbul");
            if (!portalToken.isEmpty())
                c.setRequestProperty("Authorization", "Bearer " + portalToken);
        }
        try {
            int code = c.getResponseCode();
            // Any non-2xx code throws with the code in the message, and safeError passes messages
            // with this prefix through unchanged.
            if (code < 200 || code >= 300) throw new IOException("Sunucu yanıtı: " + code);
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] b = new byte[16384]; int n;
                while ((n = in.read(b)) != -1) {
                    out.write(b, 0, n);
                    if (out.size() > 80 * 1024 * 1024) throw new IOException("Liste çok büyük");
                }
                return out.toString("UTF-8");
            }
        } finally { c.disconnect(); }
    }

    /**
     * Builds the Xtream player_api.php URL with encoded credentials. An empty action gives the
     * plain account-info call that validate uses. action itself is appended without encoding.
     */
    String api(Account a, String action) {
        return a.server + "/player_api.php?username=" + enc(a.user)
                + "&password=" + enc(a.password) + (action.isEmpty() ? "" : "&action=" + action);
    }

    private String portal(Account a, String query) {
        String loader = a.server.endsWith(".php") ? a.server : a.server.replaceAll("/c$", "") + "/server/load.php";
        return loader + "?" + query + "&JsHttpRequest=1-xml";
    }

    private JSONObject portalObject(Account a, String query) throws Exception {
        // Portal replies wrap the payload in a "js" object; if it is missing, getJSONObject throws
        // JSONException.
        return new JSONObject(get(portal(a, query), a)).getJSONObject("js");
    }

    /**
     * Checks an account without saving or selecting it. Xtream must report auth 1 and an Active
     * status, with a missing status counting as Active. A Stalker handshake must return a token.
     * Any other kind must serve text containing #EXTM3U.
     */
    public void validate(Account a, Result<String> callback) {
        IO.execute(() -> {
            try {
                if (a.kind.equals("XTREAM")) {
                    JSONObject userInfo = new JSONObject(get(api(a, ""), a)).optJSONObject("user_info");
                    if (userInfo == null || userInfo.optInt("auth", 0) != 1) throw new IOException("Giriş reddedildi. Bilgileri kontrol edin.");
                    String status = userInfo.optString("status", "Active");
                    if (!status.equalsIgnoreCase("Active")) throw new IOException("Hesap etkin değil: " + status);
                    callback.accept("Bağlantı kuruldu", null);
                } else if (a.kind.equals("STALKER")) {
                    // The token goes into portalToken, so get sends it on later portal requests
                    // until select clears it or another handshake replaces it.
                    portalToken = portalObject(a, "type=stb&action=handshake&token=").getString("token");
                    callback.accept("Portal bağlantısı kuruldu", null);
                } else {
                    // For M3U DOSYA the server field is a file: URI, which get reads from app
                    // storage.
                    String list = get(a.server, a);
                    if (!list.contains("#EXTM3U")) throw new IOException("Geçerli bir M3U listesi değil");
                    callback.accept("Listeye erişildi", null);
                }
            } catch (Exception e) { callback.accept(null, safeError(e)); }
        });
    }

    /**
     * Loads every item of a type once per account and type, then serves it from the LRU cache. A
     * cache hit is still delivered on the pool; with no active account the empty result comes back
     * synchronously.
     */
    private void loadFlat(String type, Result<List<Item>> callback) {
        Account a = active();
        if (a == null) { callback.accept(Collections.emptyList(), null); return; }
        String key = a.name + "|" + a.server + "|" + a.user + "|" + type;
        // The entry can be evicted between containsKey and get, so a null list is delivered as
        // empty.
        if (cache.containsKey(key)) {
            List<Item> cached = cache.get(key);
            IO.execute(() -> callback.accept(cached == null ? Collections.emptyList() : cached, null));
            return;
        }
        IO.execute(() -> {
            try {
                // Only successes are cached, so after a failure the next call fetches again.
                List<Item> loaded = fetchFlat(a, type);
                cache.put(key, loaded); callback.accept(loaded, null);
            } catch (Exception e) { callback.accept(Collections.emptyList(), safeError(e)); }
        });
    }

    /** Every item of the type from the account's provider, fetched on the calling thread. */
    List<Item> fetchFlat(Account a, String type) throws Exception {
        // Xtream passes an empty category id to get every category; Stalker supports only live;
        // M3U downloads the playlist and keeps entries whose URL kind matches the type.
        return a.kind.equals("XTREAM") ? xtream(a, type, "")
                : a.kind.equals("STALKER") ? stalker(a, type) : parseM3u(get(a.server, a), type);
    }

    /**
     * Same shape as the loadFlat key, so the per-category keys built by loadCategory extend it
     * within the same item cache.
     */
    private String categoryKey(Account a, String type) {
        return a.name + "|" + a.server + "|" + a.user + "|" + type;
    }

    /** Title-based parental screen for category names. When enabled,
     *  known adult groups are removed. */
    private List<Category> visibleCategories(List<Category> source) {
        // Names are lowercased with Locale.ROOT to avoid locale-specific case rules such as the
        // Turkish dotless i, then matched as substrings, e.g. "Adult Movies" and "XXX 18+" are
        // removed. The cached list keeps every category, so the setting applies without a refetch.
        boolean familyFilter = context.getSharedPreferences("zeus", Context.MODE_PRIVATE)
                .getBoolean("adult_filter", false);
        if (!familyFilter) return source;
        List<Category> filtered = new ArrayList<>();
        for (Category category : source)
            if (!category.name.toLowerCase(Locale.ROOT)
                    .matches(".*(xxx|adult|18\\+|porno|yetişkin|erotik).*"))
                filtered.add(category);
        return filtered;
    }

    /** Fetches category lists; for Xtream accounts without downloading the items themselves. */
    public void categories(String type, Result<List<Category>> callback) {
        // Lists are cached unfiltered and filtered on each delivery; accounts that are not Xtream
        // derive their categories from the full item list.
        Account a = active();
        if (a == null) { callback.accept(Collections.emptyList(), null); return; }
        String key = categoryKey(a, type);
        List<Category> cached = categoryCache.get(key);
        if (cached != null) {
            IO.execute(() -> callback.accept(visibleCategories(cached), null));
            return;
        }
        if (!a.kind.equals("XTREAM")) {
            loadFlat(type, (items, error) -> {
                if (error != null) { callback.accept(Collections.emptyList(), error); return; }
                // Categories keep the order in which each group first appears, and count is the
                // number of items in it, e.g. groups News, Sport, News give News(2) and Sport(1).
                // id and name are both the group name, which loadCategory matches.
                LinkedHashMap<String, Category> byName = new LinkedHashMap<>();
                for (Item item : items) {
                    Category category = byName.get(item.category);
                    if (category == null) {
                        category = new Category(item.category, item.category, 0);
                        byName.put(item.category, category);
                    }
                    category.count++;
                }
                List<Category> result = new ArrayList<>(byName.values());
                categoryCache.put(key, result); callback.accept(visibleCategories(result), null);
            });
            return;
        }
        IO.execute(() -> {
            try {
                // Xtream calls movies "vod", so movie categories come from get_vod_categories
                // while live and series pass through unchanged.
                String streamType = type.equals("movie") ? "vod" : type;
                JSONArray source = new JSONArray(get(api(a, "get_" + streamType + "_categories"), a));
                List<Category> result = new ArrayList<>();
                for (int i = 0; i < source.length(); i++) {
                    JSONObject object = source.getJSONObject(i);
                    result.add(new Category(object.optString("category_id"),
                            object.optString("category_name"), object.optInt("stream_count", -1)));
                }
                categoryCache.put(key, result); callback.accept(visibleCategories(result), null);
            } catch (Exception e) { callback.accept(Collections.emptyList(), safeError(e)); }
        });
    }

    /**
     * Delivers only the first visible category's items, not every item; an empty category list
     * gives an empty result with a null error.
     */
    public void load(String type, Result<List<Item>> callback) {
        categories(type, (categories, error) -> {
            if (error != null || categories.isEmpty()) { callback.accept(Collections.emptyList(), error); return; }
            loadCategory(type, categories.get(0), callback);
        });
    }

    /**
     * For accounts that are not Xtream, the cached full list is filtered by category name. Xtream
     * fetches the single category and caches it under the category id.
     */
    public void loadCategory(String type, Category category, Result<List<Item>> callback) {
        Account a = active();
        if (a == null) { callback.accept(Collections.emptyList(), null); return; }
        if (!a.kind.equals("XTREAM")) {
            loadFlat(type, (items, error) -> {
                List<Item> filtered = new ArrayList<>();
                for (Item item : items) if (item.category.equals(category.name)) filtered.add(item);
                callback.accept(filtered, error);
            });
            return;
        }
        String key = categoryKey(a, type) + "|category:" + category.id;
        List<Item> cached = cache.get(key);
        if (cached != null) { IO.execute(() -> callback.accept(cached, null)); return; }
        IO.execute(() -> {
            try {
                List<Item> loaded = xtream(a, type, category.id);
                // Replaces the server's stream_count with the real count, changing the Category
                // object shared with categoryCache.
                category.count = loaded.size(); cache.put(key, loaded);
                callback.accept(loaded, null);
            } catch (Exception e) { callback.accept(Collections.emptyList(), safeError(e)); }
        });
    }

    /**
     * Every item of the type for the active account, with its category name, without the items
     * of categories that the family filter hides. Categories load first, so Xtream items get
     * their names.
     */
    public void loadSearchCatalog(String type, Result<List<Item>> callback) {
        categories(type, (categories, error) -> {
            if (error != null) { callback.accept(Collections.emptyList(), error); return; }
            Account a = active();
            // hidden becomes every cached category name minus the visible ones, which is exactly
            // what the family filter removed; with the filter off it ends up empty.
            Set<String> hidden = new java.util.HashSet<>();
            // This runs after categories has filled categoryCache, so the unfiltered list is
            // normally present here.
            List<Category> all = a == null ? null : categoryCache.get(categoryKey(a, type));
            if (all != null) for (Category category : all) hidden.add(category.name);
            for (Category category : categories) hidden.remove(category.name);
            // Xtream items already carry names because categories loaded first; items whose
            // category id is not in the list are named Diğer and kept.
            loadFlat(type, (items, loadError) -> {
                List<Item> visible = new ArrayList<>();
                for (Item item : items) if (!hidden.contains(item.category)) visible.add(item);
                callback.accept(visible, loadError);
            });
        });
    }

    /**
     * Drops every cached list and snapshot and forces the next movie and series home loads past
     * fresh snapshots; accounts and the portal token are untouched.
     */
    public void invalidate() {
        discoveryRevision++; forceDiscovery.add("movie"); forceDiscovery.add("series");
        homeCache.clear(); homeLive = null;
        categoryCache.clear(); cache.clear();
    }

    public void popular(String type, Result<List<Item>> callback) {
        // Ignores the interim stale delivery and passes on only the final result.
        homePopular(type, (items, error, complete) -> {
            if (complete) callback.accept(items, error);
        });
    }

    /** In-memory discovery snapshots for the home screen, per content type. */
    private final Map<String, DiscoveryCatalog.Snapshot> homeCache = new ConcurrentHashMap<>();
    /**
     * Types whose next homePopular must bypass a fresh snapshot; invalidate adds them, and only a
     * successful reload removes them.
     */
    private final Set<String> forceDiscovery = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because pool threads write it while peekHomeLive may read it from any thread.
     */
    private volatile DiscoveryCatalog.Snapshot homeLive;
    /**
     * Incremented by select and invalidate; loads capture it at the start and discard their result
     * if it has changed.
     */
    private volatile int discoveryRevision;

    boolean familyFilter() {
        return context.getSharedPreferences("zeus", Context.MODE_PRIVATE)
                .getBoolean("adult_filter", false);
    }

    /**
     * Synchronous check for the home screen. It returns the snapshot items only when no refresh is
     * forced, the snapshot was made under the current family setting and fresh() holds; otherwise
     * it returns null.
     */
    public List<Item> peekPopular(String type) {
        DiscoveryCatalog.Snapshot snapshot = homeCache.get(type);
        return !forceDiscovery.contains(type) && snapshot != null
                && snapshot.family == familyFilter() && snapshot.fresh()
                ? snapshot.items : null;
    }

    public List<Item> peekHomeLive() {
        DiscoveryCatalog.Snapshot live = homeLive;
        // Same test as peekPopular, without a forced-refresh flag.
        return live != null && live.family == familyFilter() && live.fresh() ? live.items : null;
    }

    /** Loads the first live category for the home screen and keeps it as a snapshot
     *  while account, revision and family filter are unchanged. */
    public void homeLive(Result<List<Item>> callback) {
        List<Item> cached = peekHomeLive();
        if (cached != null) { IO.execute(() -> callback.accept(cached, null)); return; }
        Account account = active();
        // Revision, account and filter are captured first, so a result that arrives after any of
        // them changed is still delivered to the callback but not stored.
        int revision = discoveryRevision;
        boolean family = familyFilter();
        load("live", (items, error) -> {
            if (error == null && revision == discoveryRevision && active() == account
                    && family == familyFilter()) homeLive = new DiscoveryCatalog.Snapshot(
                    items, "", System.currentTimeMillis(), family);
            callback.accept(items, error);
        });
    }

    /** Stale-while-revalidate loader. A saved snapshot is shown first;
     *  only a missing, old or forced snapshot is reloaded from the server. */
    public void homePopular(String type, HomeResult callback) {
        Account account = active();
        // With no account, an empty final result is delivered on the pool.
        if (account == null) { IO.execute(() -> callback.accept(Collections.emptyList(), null, true)); return; }
        int revision = discoveryRevision;
        boolean family = familyFilter();
        boolean forced = forceDiscovery.contains(type);
        // True only while nothing this load depends on has changed. Each stage checks it and, when
        // it is false, stops without calling back.
        BooleanSupplier current = () -> revision == discoveryRevision
                && active() == account && family == familyFilter();
        IO.execute(() -> {
            if (!current.getAsBoolean()) return;
            DiscoveryCatalog.Snapshot cached = homeCache.get(type);
            // The in-memory snapshot is replaced by DiscoveryCatalog.cached when it is missing,
            // was made under the other family setting, or is not usable within 48 hours
            // (172,800,000 ms).
            if (cached == null || cached.family != family || !cached.usable(48 * 60L * 60L * 1000L))
                cached = DiscoveryCatalog.cached(context, this, account, type);
            // A fresh snapshot ends the load when no refresh is forced: complete is true and no
            // network call is made.
            if (cached != null && !forced && cached.fresh()) {
                homeCache.put(type, cached);
                if (current.getAsBoolean()) callback.accept(cached.items, null, true);
                return;
            }
            // Otherwise non-empty stale items are shown first with complete false, and the reload
            // below delivers the final list.
            if (cached != null && !cached.items.isEmpty() && current.getAsBoolean())
                callback.accept(cached.items, null, false);
            DiscoveryCatalog.Snapshot fallback = cached;
            // The categories callback can run on any thread, so the blocking discovery load is
            // posted back to IO.
            categories(type, (categories, error) -> IO.execute(() -> {
                if (!current.getAsBoolean()) return;
                try {
                    if (error != null) throw new IOException(error);
                    List<Item> loaded = DiscoveryCatalog.load(context, this, account,
                            type, categories, current, forced);
                    if (!current.getAsBoolean()) return;
                    DiscoveryCatalog.Snapshot snapshot =
                            DiscoveryCatalog.cached(context, this, account, type);
                    // The stored snapshot is re-read after loading, and forceDiscovery is cleared
                    // only on success, so a failed forced reload is forced again next time.
                    if (snapshot != null) homeCache.put(type, snapshot);
                    forceDiscovery.remove(type);
                    callback.accept(loaded, null, true);
                } catch (Exception e) {
                    // On failure the stale items, or an empty list, are delivered as complete
                    // along with a retry message.
                    if (current.getAsBoolean()) callback.accept(fallback == null
                            ? Collections.emptyList() : fallback.items,
                            "Öneriler yüklenemedi. Yenile düğmesiyle tekrar deneyebilirsin.", true);
                }
            }));
        });
    }

    /**
     * Maps an exception to a Turkish message for the user. Timeouts, unknown hosts and malformed
     * JSON get fixed texts. Messages this class throws that start with the listed prefixes pass
     * through. Anything else gets a generic connection text.
     */
    private static String safeError(Exception e) {
        if (e instanceof SocketTimeoutException)
            return "Sunucu zaman aşımına uğradı. Yeniden deneyin.";
        if (e instanceof UnknownHostException)
            return "Sunucu bulunamadı. Adresi ve bağlantıyı kontrol edin.";
        if (e instanceof JSONException)
            return "Sunucu beklenen biçimde yanıt vermedi.";
        String message = e.getMessage();
        if (message != null && (message.startsWith("Sunucu yanıtı")
                || message.startsWith("Giriş reddedildi") || message.startsWith("Hesap etkin")
                || message.startsWith("Bu portal")))
            return message;
        return "Bağlantı kurulamadı. Adres, hesap ve ağ bağlantısını kontrol edin.";
    }

    /**
     * Fetches one Xtream stream list, or every category when categoryId is empty, and maps each
     * JSON row to an Item. Names come from categoryCache, so rows fetched before categories were
     * cached, or with unknown ids, get Diğer.
     */
    private List<Item> xtream(Account a, String type, String categoryId) throws Exception {
        String streamType = type.equals("movie") ? "vod" : type;
        // Series use get_series; live and movie become get_live_streams and get_vod_streams.
        String action = type.equals("series") ? "get_series" : "get_" + streamType + "_streams";
        Map<String, String> names = new LinkedHashMap<>();
        List<Category> cats = categoryCache.get(categoryKey(a, type));
        if (cats != null) for (Category c : cats) names.put(c.id, c.name);
        JSONArray arr = new JSONArray(get(api(a, action)
                + (categoryId.isEmpty() ? "" : "&category_id=" + enc(categoryId)), a));
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            Item x = new Item(j.optString("name"), "", type);
            // Series rows are keyed by series_id and get no URL here; episodes builds playable
            // URLs later.
            x.id = j.optString(type.equals("series") ? "series_id" : "stream_id");
            x.poster = j.optString(type.equals("series") ? "cover" : "stream_icon");
            x.category = names.getOrDefault(j.optString("category_id"), "Diğer");
            x.rating = j.optString("rating");
            // Xtream list rows already contain poster/rating/plot/cast metadata.
            x.plot = j.optString("plot"); x.genre = j.optString("genre");
            x.cast = j.optString("cast"); x.director = j.optString("director");
            JSONArray backdrop = j.optJSONArray("backdrop_path");
            if (backdrop != null) x.backdrop = backdrop.optString(0);
            // Each fallback tries a second key: year falls back to releaseDate, tmdbId to tmdb and
            // originalTitle to original_name.
            x.year = j.optString("year", j.optString("releaseDate"));
            x.tmdbId = j.optLong("tmdb_id", j.optLong("tmdb"));
            x.originalTitle = j.optString("original_title", j.optString("original_name"));
            x.ext = j.optString("container_extension", "mp4");
            // Credentials are encoded into the path. Live uses .ts and movies use the container
            // extension, e.g. server/movie/u/p/42.mkv.
            if (!type.equals("series")) x.url = a.server + "/" + (type.equals("movie") ? "movie" : "live")
                    + "/" + enc(a.user) + "/" + enc(a.password) + "/" + x.id + "."
                    + (type.equals("live") ? "ts" : x.ext);
            out.add(x);
        }
        return out;
    }

    private List<Item> stalker(Account a, String type) throws Exception {
        // Other types throw a message that safeError passes through because it starts with "Bu
        // portal".
        if (!type.equals("live")) throw new IOException("Bu portal için ilk sürümde canlı TV destekleniyor.");
        // The handshake runs lazily, only while no token is held.
        if (portalToken.isEmpty()) portalToken = portalObject(a, "type=stb&action=handshake&token=").getString("token");
        JSONArray arr = new JSONObject(get(portal(a, "type=itv&action=get_all_channels"), a))
                .getJSONObject("js").getJSONArray("data");
        List<Item> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject j = arr.getJSONObject(i);
            Item x = new Item(j.optString("name"), j.optString("cmd"), "live");
            x.id = j.optString("id"); x.poster = j.optString("logo");
            // The genre id, not a name, becomes the category; a missing key gives Canlı TV.
            x.category = j.optString("tv_genre_id", "Canlı TV"); out.add(x);
        }
        return out;
    }

    /**
     * For Stalker accounts, asks the portal for a playable link to the channel's cmd and returns a
     * copy carrying it. Every other account gets the same item back synchronously.
     */
    public void resolve(Item item, Result<Item> callback) {
        Account a = active();
        if (a == null || !a.kind.equals("STALKER")) { callback.accept(item, null); return; }
        IO.execute(() -> {
            try {
                JSONObject j = portalObject(a, "type=itv&action=create_link&cmd=" + enc(item.url)
                        + "&series=&forced_storage=undefined&disable_ad=0&download=0");
                Item x = new Item(item.title, j.getString("cmd").replaceFirst("^(ffmpeg|auto)\\s+", ""), item.type);
                x.id = item.id; x.poster = item.poster; callback.accept(x, null);
            } catch (Exception e) { callback.accept(null, safeError(e)); }
        });
    }

    /**
     * Fills detail fields into the given item in place from get_series_info or get_vod_info.
     * Missing keys keep the current values, except duration, which becomes empty. On failure the
     * item still comes back, with an error.
     */
    public void info(Item item, Result<Item> callback) {
        Account a = active();
        if (a == null || !a.kind.equals("XTREAM")) { callback.accept(item, null); return; }
        IO.execute(() -> {
            try {
                String action = item.type.equals("series") ? "get_series_info" : "get_vod_info";
                String key = item.type.equals("series") ? "series_id" : "vod_id";
                JSONObject response = new JSONObject(get(api(a, action) + "&" + key + "=" + enc(item.id), a));
                JSONObject info = response.optJSONObject("info");
                if (info != null) {
                    item.plot = info.optString("plot", item.plot);
                    item.genre = info.optString("genre", item.genre);
                    item.cast = info.optString("cast", item.cast);
                    item.director = info.optString("director", item.director);
                    item.duration = info.optString("duration", "");
                    // Prefers releasedate, then releaseDate, then the year already taken from the
                    // list row.
                    item.year = info.optString("releasedate", info.optString("releaseDate", item.year));
                    JSONArray backdrop = info.optJSONArray("backdrop_path");
                    if (backdrop != null) item.backdrop = backdrop.optString(0, item.backdrop);
                }
                callback.accept(item, null);
            } catch (Exception e) { callback.accept(item, safeError(e)); }
        });
    }

    /**
     * Lists every episode of an Xtream series across all seasons in numeric season order, each
     * with a direct series playback URL.
     */
    public void episodes(Item series, Result<List<Item>> callback) {
        Account a = active();
        if (a == null || !a.kind.equals("XTREAM")) {
            callback.accept(Collections.emptyList(), "Dizi bölümleri Xtream hesabıyla kullanılabilir."); return;
        }
        IO.execute(() -> {
            try {
                JSONObject episodes = new JSONObject(get(api(a, "get_series_info")
                        + "&series_id=" + enc(series.id), a)).getJSONObject("episodes");
                List<String> seasons = new ArrayList<>();
                episodes.keys().forEachRemaining(seasons::add);
                // Seasons sort numerically so "10" follows "2"; non-numeric keys count as 0 and
                // sort ahead of season 1.
                seasons.sort(Comparator.comparingInt(s -> { try { return Integer.parseInt(s); } catch (Exception e) { return 0; } }));
                List<Item> out = new ArrayList<>();
                for (String season : seasons) {
                    JSONArray list = episodes.getJSONArray(season);
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject j = list.getJSONObject(i);
                        String id = j.optString("id"), ext = j.optString("container_extension", "mp4");
                        // A missing title falls back to the series title plus season and position,
                        // e.g. "Show · S2 B3" for the third entry of season 2.
                        Item x = new Item(j.optString("title", series.title + " · S" + season + " B" + (i + 1)),
                                a.server + "/series/" + enc(a.user) + "/" + enc(a.password)
                                        + "/" + id + "." + ext, "episode");
                        x.id = id; x.category = "Sezon " + season; x.poster = series.poster; out.add(x);
                    }
                }
                callback.accept(out, null);
            } catch (Exception e) { callback.accept(Collections.emptyList(), safeError(e)); }
        });
    }

    /**
     * Each #EXTINF line sets title, logo and group for the next http(s) line, and that line
     * becomes an item only if its kind matches type. URLs ending in .mp4, .mkv or .avi, optionally
     * followed by a query, count as movie and everything else as live, so "series" always returns
     * an empty list.
     */
    public static List<Item> parseM3u(String text, String type) {
        // Group starts as Canlı TV for URLs that come before any #EXTINF.
        List<Item> out = new ArrayList<>(); String title = "", logo = "", group = "Canlı TV";
        for (String sourceLine : text.split("\r?\n")) {
            String line = sourceLine.trim();
            if (line.startsWith("#EXTINF:")) {
                // The title begins after the first comma outside double quotes, so a comma inside
                // an attribute such as group-title="A, B" is skipped.
                boolean quoted = false; int comma = -1;
                for (int i = 0; i < line.length(); i++) {
                    if (line.charAt(i) == '"') quoted = !quoted;
                    else if (line.charAt(i) == ',' && !quoted) { comma = i; break; }
                }
                title = comma >= 0 ? line.substring(comma + 1) : "Yayın";
                // group carries over to later entries; an #EXTINF without group-title sets it to
                // empty, which becomes Diğer.
                logo = attribute(line, "tvg-logo"); group = attribute(line, "group-title");
            } else if (!line.isEmpty() && !line.startsWith("#")
                    && (line.startsWith("http://") || line.startsWith("https://"))) {
                String kind = line.matches("(?i).*\\.(mp4|mkv|avi)(\\?.*)?$") ? "movie" : "live";
                if (type.equals(kind)) {
                    Item x = new Item(title.isEmpty() ? "Yayın" : title, line, kind);
                    x.poster = logo; x.category = group.isEmpty() ? "Diğer" : group; out.add(x);
                }
                // Title and logo reset after each URL, so a URL without its own #EXTINF is named
                // Yayın; group is kept.
                title = ""; logo = "";
            }
        }
        return out;
    }

    /**
     * Returns the first quoted value of key="..." in the line, or an empty string; key is inserted
     * into the regex as given.
     */
    private static String attribute(String line, String key) {
        Matcher m = Pattern.compile(key + "=\"([^\"]*)\"").matcher(line);
        return m.find() ? m.group(1) : "";
    }
}
