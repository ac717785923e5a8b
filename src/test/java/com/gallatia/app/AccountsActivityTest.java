/*
 * Walks account management end to end in one test. It signs in two accounts and opens
 * AccountsActivity with the intent that SettingsActivity started for a result. It then uses,
 * edits, deletes and signs out, checking the stored Catalog after each step. Each fresh
 * AccountsActivity is built from the same manage.intent, since the earlier one finishes after use.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.field;
import static com.gallatia.app.TestSupport.context;
import static com.gallatia.app.TestSupport.find;
import static com.gallatia.app.TestSupport.server;
import static com.gallatia.app.TestSupport.texts;
import static com.gallatia.app.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountsActivityTest {
    /** The card of the named account. */
    private static View card(View root, String name) { return (View) find(root, name).getParent(); }

    @Test public void accountsAreUsedEditedDeletedAndSignedOutOf() throws Exception {
        TestSupport.signIn(TestSupport.xtream(), "touch");
        // A second account, of kind M3U URL, pointing at the test server, so two cards are listed.
        TestSupport.signIn(new Catalog.Account("Liste", "M3U URL", server().url() + "/get.php?username=demo&password=secret&type=m3u_plus", "", "", ""), "touch");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.getWindow().getDecorView(), "Hesap yönetimi");
        ShadowActivity.IntentForResult manage = shadowOf(settings).getNextStartedActivityForResult();
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, manage.intent).setup().get();
        View root = accounts.getWindow().getDecorView();
        // "Kullan" makes Demo the active account and closes the screen at once.
        click(card(root, "Demo"), "Kullan");
        assertTrue(accounts.isFinishing());
        assertEquals("Demo", new Catalog(context()).active().name);

        // A new screen is built because the previous one finished.
        accounts = Robolectric.buildActivity(AccountsActivity.class, manage.intent).setup().get();
        root = accounts.getWindow().getDecorView();
        click(card(root, "Liste"), "Düzenle");
        Intent edit = shadowOf(accounts).getNextStartedActivityForResult().intent;
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, edit).setup().get();
        field(form.getWindow().getDecorView(), "Profil adı (isteğe bağlı)").setText("Liste TV");
        click(form.getWindow().getDecorView(), "Değişiklikleri kaydet");
        // Saving happens asynchronously, so the test waits until the form closes.
        waitFor("the edited account", form::isFinishing);
        // Hands the edit result back so the accounts screen redraws with the new name, shown as
        // active.
        shadowOf(accounts).receiveResult(edit, Activity.RESULT_OK, null);
        assertTrue(texts(root).contains("Liste TV  •  Etkin"));

        click(card(root, "Demo"), "Sil");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(root).contains("Demo"));
        // Only the edited "Liste TV" account is left.
        assertEquals(1, new Catalog(context()).accounts.size());

        // Signing out clears the active account and closes the screen. Settings receives RESULT_OK
        // and closes too.
        click(root, "Çıkış yap");
        assertTrue(accounts.isFinishing());
        assertNull(new Catalog(context()).active());
        shadowOf(settings).receiveResult(manage.intent, Activity.RESULT_OK, null);
        assertTrue(settings.isFinishing());
    }
}
