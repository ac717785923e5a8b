/*
 * Pairs this device with a web page and takes the account list that page sends. start makes a key
 * pair and asks PairApi "create" for a session and a code. waitPeer then polls "status" every 2 s
 * until a peer key arrives and connects the crypto with it. sendSnapshot posts an encrypted
 * snapshot of this device's accounts, and waitAccounts polls "accounts" every 2 s for the
 * encrypted reply. choose and apply then store the merged list. Each network step runs through
 * work on Catalog.IO and returns a continuation for the UI thread, so the session, code and crypto
 * fields are only assigned there.
 */
package com.gallatia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quick login: shows a code for the web page, then takes the account list it sends. */
public class PairingActivity extends Activity {
    /**
     * The background half of a step. It returns the UI-thread continuation, and any exception it
     * throws is turned by work into the error screen.
     */
    private interface Step { Runnable run() throws Exception; }
    /**
     * Carries the 2 s poll delays; onDestroy clears it, so no poll is posted after the screen is
     * gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Catalog catalog;
    private PairApi api;
    private PairCrypto crypto;
    /**
     * Set together with crypto when "create" answers, and cleared together in start.
     */
    private String session, code;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        catalog = new Catalog(this); api = new PairApi(this);
        if (state != null) {
            session = state.getString("session"); code = state.getString("code");
            // A configuration change hands over the key pair itself; otherwise only a connected
            // channel can be rebuilt, and without either the pairing starts again.
            crypto = (PairCrypto) getLastNonConfigurationInstance();
            try { if (crypto == null && state.getString("channel") != null) crypto = PairCrypto.restoreChannel(state.getString("channel"), state.getString("fingerprint")); }
            catch (Exception ignored) {}
        }
        // There are three cases. Without a session or key pair, pairing starts over. With a key
        // but no fingerprint yet, polling for the peer resumes. With a fingerprint, the snapshot
        // is sent again.
        if (session == null || crypto == null) start();
        else if (crypto.fingerprint() == null) { render("Web sayfasının kodu girmesi bekleniyor…", false); waitPeer(); }
        else sendSnapshot();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("session", session); state.putString("code", code);
        // The channel is exported only once a fingerprint exists. Before that a process restart
        // finds no crypto, and onCreate calls start.
        if (crypto != null && crypto.fingerprint() != null) { state.putString("channel", crypto.exportChannel()); state.putString("fingerprint", crypto.fingerprint()); }
    }

    /**
     * Hands the live key pair across a configuration change; onCreate picks it up with
     * getLastNonConfigurationInstance.
     */
    @Override public Object onRetainNonConfigurationInstance() { return crypto; }

    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); super.onDestroy(); }

    /**
     * Rebuilds the whole screen on every call. A failure hides the code and offers a retry that
     * runs start, a fresh pairing.
     */
    private void render(String status, boolean failed) {
        LinearLayout page = Ui.screen(this, "Hızlı giriş");
        if (code != null && !failed) {
            page.addView(Ui.text(this, "Telefonunda veya bilgisayarında " + PairApi.SITE + " adresini aç ve bu kodu gir:", 14, Ui.MUTED));
            page.addView(Ui.gap(this, 12));
            page.addView(Ui.bold(this, code, 38, Ui.TEAL));
            // code is non-null only while crypto is too, because start clears both before
            // rendering and the continuation sets both together.
            if (crypto.fingerprint() != null) {
                page.addView(Ui.gap(this, 18));
                page.addView(Ui.text(this, "Güvenlik kodu (web sayfasındakiyle aynı olmalı)", 12, Ui.MUTED));
                page.addView(Ui.bold(this, crypto.fingerprint(), 22, Ui.WHITE));
            }
            page.addView(Ui.gap(this, 18));
        }
        page.addView(Ui.text(this, status, 13, failed ? 0xFFFF8C92 : Ui.MUTED));
        if (failed) { page.addView(Ui.gap(this, 14)); page.addView(Ui.button(this, "Yeniden dene", Ui.PURPLE, this::start)); }
    }

    /** Runs the step on Catalog.IO and its follow-up on the UI thread, unless the screen is going. */
    private void work(Step step) {
        Catalog.IO.execute(() -> {
            Runnable next;
            try { next = step.run(); }
            catch (Exception e) {
                // ApiError and IllegalArgumentException show their own message. An IOException
                // shows the unreachable-service text, and anything else shows the generic failure
                // text.
                String message = e instanceof PairApi.ApiError || e instanceof IllegalArgumentException ? e.getMessage()
                        : e instanceof IOException ? "Hızlı giriş hizmetine ulaşılamıyor." : "Hızlı giriş tamamlanamadı.";
                next = () -> render(message, true);
            }
            Runnable result = next;
            // The check runs on the UI thread at run time, because the activity may have finished
            // while the step was on Catalog.IO.
            runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) result.run(); });
        });
    }

    private void start() {
        // Clearing first means a retry never reuses an old session. A save during the wait stores
        // nulls, so a restart begins again.
        session = null; code = null; crypto = null;
        render("Kod alınıyor…", false);
        work(() -> {
            // The key pair is made off the UI thread and reaches the field only in the
            // continuation, together with its session and code.
            PairCrypto fresh = new PairCrypto();
            JSONObject reply = api.call("create", new JSONObject().put("public_key", fresh.publicKey()));
            String newSession = reply.getString("session"), newCode = reply.getString("code");
            return () -> {
                crypto = fresh; session = newSession; code = newCode;
                render("Web sayfasının kodu girmesi bekleniyor…", false); waitPeer();
            };
        });
    }

    private void waitPeer() {
        work(() -> {
            String peer = api.call("status", new JSONObject().put("session", session)).optString("peer_key");
            // optString gives "" when peer_key is absent, which means the web page has not entered
            // the code yet.
            if (peer.isEmpty()) return () -> handler.postDelayed(this::waitPeer, 2000);
            // Connects with the peer key and the code shown on screen; sendSnapshot's render then
            // shows the fingerprint if one is set.
            crypto.connect(peer, code);
            return this::sendSnapshot;
        });
    }

    private void sendSnapshot() {
        render("Güvenlik kodları aynıysa hesap listeni web sayfasından gönder.", false);
        work(() -> {
            // The snapshot is sealed under the label "snapshot", while the reply is opened under
            // "accounts".
            api.call("snapshot", new JSONObject().put("session", session)
                    .put("envelope", PairApi.envelope(crypto, RemoteAccounts.snapshot(catalog), "snapshot")));
            return this::waitAccounts;
        });
    }

    private void waitAccounts() {
        work(() -> {
            JSONObject envelope = api.call("accounts", new JSONObject().put("session", session)).optJSONObject("envelope");
            // A missing envelope means the list has not been sent yet, so the step polls again in
            // 2000 ms.
            if (envelope == null) return () -> handler.postDelayed(this::waitAccounts, 2000);
            JSONArray list = PairApi.open(crypto, envelope, "accounts").getJSONArray("accounts");
            Set<String> listed = new HashSet<>();
            // Identities of every listed account, used to find the local ones the list lacks.
            for (Catalog.Account account : RemoteAccounts.parse(list)) listed.add(RemoteAccounts.identity(account));
            List<Catalog.Account> missing = new ArrayList<>();
            for (Catalog.Account account : catalog.accounts)
                if (RemoteAccounts.portable(account) && !listed.contains(RemoteAccounts.identity(account))) missing.add(account);
            return () -> choose(list, missing);
        });
    }

    /** This device's accounts that the list lacks are kept only when ticked. */
    private void choose(JSONArray list, List<Catalog.Account> missing) {
        // With nothing missing, the list is applied at once and no dialog is shown.
        if (missing.isEmpty()) { apply(list, missing); return; }
        // All ticks start false, so a missing account is dropped unless the user ticks it.
        String[] names = new String[missing.size()]; boolean[] ticked = new boolean[names.length];
        for (int i = 0; i < names.length; i++) names[i] = missing.get(i).name;
        // The dialog can't be cancelled, so the flow always ends through "Uygula".
        new AlertDialog.Builder(this).setTitle("Listede olmayan bu cihazdaki hesaplardan saklanacakları seç")
                .setCancelable(false)
                .setMultiChoiceItems(names, ticked, (dialog, which, on) -> ticked[which] = on)
                .setPositiveButton("Uygula", (dialog, which) -> {
                    List<Catalog.Account> selected = new ArrayList<>();
                    for (int i = 0; i < ticked.length; i++) if (ticked[i]) selected.add(missing.get(i));
                    apply(list, selected);
                }).show();
    }

    private void apply(JSONArray list, List<Catalog.Account> selected) {
        try {
            catalog.replaceRemoteAccounts(RemoteAccounts.merge(list, selected));
            // Records the moment of this replacement under remote_accounts_changed.
            getSharedPreferences("zeus", MODE_PRIVATE).edit().putLong("remote_accounts_changed", System.currentTimeMillis()).apply();
            // RESULT_OK is set only after the save succeeds. On failure the screen stays, and its
            // retry starts a whole new pairing.
            setResult(RESULT_OK); finish();
        } catch (Exception e) { render(e instanceof IllegalArgumentException ? e.getMessage() : "Hesaplar cihazda kaydedilemedi.", true); }
    }
}
