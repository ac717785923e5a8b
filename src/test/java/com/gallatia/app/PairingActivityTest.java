/*
 * Runs the pairing screen against the test server, with the web page's side played through plain
 * HTTP calls to /web paths. The screen shows a code after the PairApi.SITE text and, once the web
 * side joins with that code, a fingerprint after the security label. The tests then post an
 * account list and check what the device keeps or refuses. The screen polls every 2 s, so poll
 * moves the main looper's clock on while waiting. Before each test, the pairing_test_url
 * preference points the screen at the test server.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.context;
import static com.gallatia.app.TestSupport.find;
import static com.gallatia.app.TestSupport.server;
import static com.gallatia.app.TestSupport.texts;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PairingActivityTest {
    /**
     * Base address of the test server, used both by the screen and by the web side's calls.
     */
    private String url;

    @Before public void pairingService() throws Exception {
        url = server().url();
        // commit writes synchronously, so the address is stored before any activity reads it.
        context().getSharedPreferences("zeus", Context.MODE_PRIVATE).edit().putString("pairing_test_url", url).commit();
    }

    @Test public void pairsWithTheWebPageAndTakesItsList() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "touch");
        // The form is opened in setup mode, as after a first start.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(context(), LoginActivity.class).putExtra("setup", true)).setup().get();
        click(login.getWindow().getDecorView(), "Hızlı giriş · TV koduyla bağlan");
        // Pairing is started for a result, so the same request is answered later with
        // receiveResult.
        Intent request = shadowOf(login).getNextStartedActivityForResult().intent;
        ActivityController<PairingActivity> first = Robolectric.buildActivity(PairingActivity.class, request).setup();
        String code = shown(first.get(), PairApi.SITE);
        // Joins as the web page with the shown code; null would mean a reply other than 200.
        assertNotNull(http("POST", url + "/web/join", new JSONObject().put("code", code).toString()));
        String fingerprint = shown(first.get(), "Güvenlik kodu");
        // Rebuilt from its saved state alone, the screen keeps the code and the channel.
        Bundle saved = new Bundle();
        // The first screen is destroyed after saving, then rebuilt from the same intent with only
        // the saved bundle; the same code and fingerprint must come back.
        first.saveInstanceState(saved).pause().stop().destroy();
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class, request).setup(saved).get();
        assertEquals(code, shown(pairing, PairApi.SITE));
        assertEquals(fingerprint, shown(pairing, "Güvenlik kodu"));

        String[] snapshot = new String[1];
        // The GET yields null until the reply is 200, so polling repeats until the device's
        // snapshot is available.
        poll("the snapshot on the web page", () -> (snapshot[0] = http("GET", url + "/web/snapshot?code=" + code, null)) != null);
        JSONObject web = new JSONObject(snapshot[0]);
        assertEquals(fingerprint, web.getString("fingerprint"));
        // The snapshot lists the device's accounts; the first holds the user demo from the
        // signed-in Xtream account.
        assertEquals("demo", web.getJSONObject("snapshot").getJSONArray("accounts").getJSONObject(0).getString("user"));
        JSONObject list = new JSONObject().put("kind", "M3U URL").put("name", "Liste")
                .put("server", url + "/get.php?username=demo&password=secret&type=m3u_plus");
        // The posted list holds only an M3U account, so the device's Xtream account is the one it
        // lacks.
        assertNotNull(http("POST", url + "/web/accounts?code=" + code, new JSONObject().put("accounts", new JSONArray().put(list)).toString()));
        // The device's account that the list lacks is offered, and kept when ticked.
        poll("the choice of accounts to keep", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Ticks the first offered account, the device's own, before confirming.
        shadowOf(choice).clickOnItem(0);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The list's account comes first and the kept device account second. Passing RESULT_OK
        // back to the form makes it open the home.
        assertTrue(pairing.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pairing).getResultCode());
        List<Catalog.Account> accounts = new Catalog(context()).accounts;
        assertEquals("Liste", accounts.get(0).name);
        assertEquals("Demo", accounts.get(1).name);
        shadowOf(login).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * With no signed-in account there is nothing to keep. The STALKER entry's MAC is refused, so
     * the whole list is rejected with that reason.
     */
    @Test public void refusesAListWithAnInvalidEntry() throws Exception {
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        String code = shown(pairing, PairApi.SITE);
        assertNotNull(http("POST", url + "/web/join", new JSONObject().put("code", code).toString()));
        shown(pairing, "Güvenlik kodu");
        JSONObject box = new JSONObject().put("kind", "STALKER").put("name", "Kutu").put("server", url + "/c/").put("mac", "00:1A:79");
        assertNotNull(http("POST", url + "/web/accounts?code=" + code, new JSONObject().put("accounts", new JSONArray().put(box)).toString()));
        View root = pairing.getWindow().getDecorView();
        poll("the refusal", () -> find(root, "MAC adresi geçersiz.") != null);
        // Retrying shows a code again, and no account has been stored.
        click(root, "Yeniden dene");
        assertNotNull(shown(pairing, PairApi.SITE));
        assertTrue(new Catalog(context()).accounts.isEmpty());
    }

    /**
     * Fifty listed accounts plus the ticked device account make fifty-one, past the limit of
     * fifty. The import is refused with its reason, and the device keeps only its one account.
     */
    @Test public void refusesWithItsReasonAListThatTheKeptAccountWouldTakePastFifty() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "touch");
        PairingActivity pairing = Robolectric.buildActivity(PairingActivity.class).setup().get();
        String code = shown(pairing, PairApi.SITE);
        assertNotNull(http("POST", url + "/web/join", new JSONObject().put("code", code).toString()));
        shown(pairing, "Güvenlik kodu");
        JSONArray fifty = new JSONArray();
        // Names and the list parameter differ per entry, so the fifty accounts are distinct.
        for (int i = 0; i < 50; i++) fifty.put(new JSONObject().put("kind", "M3U URL").put("name", "Liste " + i)
                .put("server", url + "/get.php?username=demo&password=secret&list=" + i));
        assertNotNull(http("POST", url + "/web/accounts?code=" + code, new JSONObject().put("accounts", fifty).toString()));
        poll("the choice of accounts to keep", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choice).clickOnItem(0);
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(find(pairing.getWindow().getDecorView(), "En fazla 50 hesap aktarılabilir."));
        assertEquals(1, new Catalog(context()).accounts.size());
    }

    /** The text that follows the one containing label, once the polling has shown it. */
    private static String shown(Activity activity, String label) {
        // The one-element array lets the polling lambda hand its result back.
        String[] found = new String[1];
        poll(label, () -> {
            List<String> t = texts(activity.getWindow().getDecorView());
            // The label only has to be contained in a text; when several texts match, the last
            // match's successor wins.
            for (int i = 0; i + 1 < t.size(); i++) if (t.get(i).contains(label)) found[0] = t.get(i + 1);
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits while moving the clock on, so the screen's 2 s polling runs. */
    private static void poll(String what, BooleanSupplier condition) {
        // Each check first idles the main looper for two seconds of clock time.
        TestSupport.waitFor(what, () -> { ShadowLooper.idleMainLooper(2, SECONDS); return condition.getAsBoolean(); });
    }

    /** The reply's body, or null when it is not 200. */
    private static String http(String method, String address, String body) {
        // Any failure, such as a bad address or a broken connection, becomes an AssertionError
        // carrying the address.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                // Output is enabled before the stream is opened, and the body is sent as UTF-8
                // JSON.
                connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            // Replies other than 200 return null without their body being read.
            if (connection.getResponseCode() != 200) return null;
            try (InputStream in = connection.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        } catch (Exception e) { throw new AssertionError(address, e); }
    }
}
