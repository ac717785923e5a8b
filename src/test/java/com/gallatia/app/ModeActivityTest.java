/*
 * Checks the two ways into ModeActivity: a first start with no stored mode, and a change from
 * settings for a result. Each started intent is taken from the shadow and used to build the next
 * activity by hand. The choice is read back from the mode key in the zeus preferences.
 */
package com.gallatia.app;

import static com.gallatia.app.TestSupport.click;
import static com.gallatia.app.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ModeActivityTest {
    /**
     * Null while no mode has been stored.
     */
    private static String mode() {
        return context().getSharedPreferences("zeus", Context.MODE_PRIVATE).getString("mode", null);
    }

    /**
     * Main sends to the sign-in form, and the form sends to the mode choice. Choosing TV stores
     * tv, reopens the form in setup mode and closes the choice.
     */
    @Test public void firstStartGoesFromTheModeChoiceToTheSignInForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        Intent choice = shadowOf(form).getNextStartedActivity();
        assertEquals(ModeActivity.class.getName(), choice.getComponent().getClassName());
        ModeActivity mode = Robolectric.buildActivity(ModeActivity.class, choice).setup().get();
        click(mode.getWindow().getDecorView(), "Android TV / Box");
        assertEquals("tv", mode());
        Intent next = shadowOf(mode).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("setup", false));
        assertTrue(mode.isFinishing());
    }

    @Test public void fromSettingsTheChoiceIsStoredAndReturned() {
        // A stored mode makes this a later change rather than a first start.
        context().getSharedPreferences("zeus", Context.MODE_PRIVATE).edit().putString("mode", "tv").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.getWindow().getDecorView(), "Kullanım modu");
        // Settings starts the choice for a result, so the captured request holds the intent to
        // build it from.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        ModeActivity mode = Robolectric.buildActivity(ModeActivity.class, request.intent).setup().get();
        click(mode.getWindow().getDecorView(), "Telefon / Tablet");
        assertEquals("touch", mode());
        // From settings the choice returns RESULT_OK and closes, instead of opening the sign-in
        // form.
        assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
        assertTrue(mode.isFinishing());
    }
}
