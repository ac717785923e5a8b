package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.field;
import static com.gallatia.app.TestSupport.context;
import static com.gallatia.app.TestSupport.server;
import static com.gallatia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStoreStandIn;
import stubs.ProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;

    @Before public void openForm() {
        AndroidKeyStoreStandIn.install();
        // commit stores the mode synchronously before the form is built.
        context().getSharedPreferences("zeus", Context.MODE_PRIVATE).edit().putString("mode", "touch").commit();
        login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("setup", true)).setup().get();
    }

    private View root() { return login.getWindow().getDecorView(); }

    /** Presses "Giriş yap" and waits until the check has answered. */
    private void submit() {
        click(root(), "Giriş yap");
        // Ends on success, when the form finishes, or on refusal, when the "Bağlanılıyor…" text is
        // gone.
        waitFor("the account check", () -> login.isFinishing() || TestSupport.find(root(), "Bağlanılıyor…") == null);
    }

    private Catalog.Account signedIn() {
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        // In setup, a successful login continues to MainActivity.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return new Catalog(context()).active();
    }

    @Test public void xtreamLinkFillsTheFieldsAndSignsIn() throws Exception {
        EditText url = field(root(), "https://sunucu:port"), user = field(root(), "Kullanıcı adı");
        // Pasting a full link and then moving focus to the user field splits the link into server,
        // user and password.
        url.requestFocus();
        url.setText(server().url() + "/get.php?username=demo&password=secret&type=m3u_plus");
        user.requestFocus();
        assertEquals(server().url(), url.getText().toString());
        assertEquals("demo", user.getText().toString());
        assertEquals("secret", field(root(), "Şifre").getText().toString());
        submit();
        Catalog.Account account = signedIn();
        assertEquals("XTREAM", account.kind);
        assertEquals(server().url(), account.server);
        // Stored encrypted: the password is not readable in the preferences.
        assertFalse(context().getSharedPreferences("vault", Context.MODE_PRIVATE).getString("accounts", "").contains("secret"));
    }

    @Test public void refusedLoginAndEmptyServerShowTheirMessages() throws Exception {
        EditText url = field(root(), "https://sunucu:port");
        // An empty server field shows its error at once, without any request.
        click(root(), "Giriş yap");
        assertEquals("Sunucu adresini gir.", url.getError().toString());
        url.setText(server().url());
        field(root(), "Kullanıcı adı").setText("demo");
        // A wrong password is refused: the form stays open, shows the message, and no account
        // becomes active.
        field(root(), "Şifre").setText("wrong");
        submit();
        assertFalse(login.isFinishing());
        assertNotNull(TestSupport.find(root(), "Giriş reddedildi. Bilgileri kontrol edin."));
        assertNull(new Catalog(context()).active());
    }

    @Test public void m3uLinkSignsIn() throws Exception {
        click(root(), "M3U URL ile giriş");
        field(root(), "https://…/get.php?…").setText(server().url() + "/get.php?username=demo&password=secret&type=m3u_plus");
        submit();
        assertEquals("M3U URL", signedIn().kind);
    }

    @Test public void m3uFileFromTheDeviceSignsIn() throws Exception {
        click(root(), "Dosya ile giriş");
        click(root(), "Dosya seç ve bağlan");
        // The file button opens the document picker. The test answers with a content URI whose
        // stream it registered beforehand.
        Intent picker = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri picked = Uri.parse("content://documents/liste.m3u");
        String list = "#EXTM3U\n#EXTINF:-1 group-title=\"Ulusal\",TRT 1 HD\n" + server().url() + "/live/demo/secret/101.ts\n";
        shadowOf(login.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(list.getBytes(StandardCharsets.UTF_8)));
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("the list check", login::isFinishing);
        Catalog.Account account = signedIn();
        assertEquals("M3U DOSYA", account.kind);
        // The stored server is a file: URI, not the content URI that was picked.
        assertTrue(account.server.startsWith("file:"));
    }

    @Test public void stalkerPortalRefusesAMalformedMacAndSignsInWithTheKnownOne() throws Exception {
        click(root(), "Stalker ile giriş");
        field(root(), "https://…/c/").setText(server().url() + "/c/");
        EditText mac = field(root(), "00:1A:79:00:00:00");
        // Five groups instead of six are refused on the field itself.
        mac.setText("00:1A:79:12:34");
        click(root(), "Giriş yap");
        assertEquals("MAC adresini AA:BB:CC:DD:EE:FF biçiminde gir.", mac.getError().toString());
        mac.setText(ProviderStandIn.MAC);
        submit();
        Catalog.Account account = signedIn();
        assertEquals("STALKER", account.kind);
        assertEquals(ProviderStandIn.MAC, account.mac);
    }
}
