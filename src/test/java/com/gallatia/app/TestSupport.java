package com.gallatia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStandIn;
import stubs.ProviderStandIn;

/** Shared by the tests: the stand-in provider, a signed-in account, waiting and finding views. */
final class TestSupport {
    private static ProviderStandIn server;

    private TestSupport() {}

    static synchronized ProviderStandIn server() throws Exception {
        if (server == null) server = ProviderStandIn.start(0);
        return server;
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    static Catalog.Account xtream() throws Exception {
        return new Catalog.Account("Demo", "XTREAM", server().url(), ProviderStandIn.USER, ProviderStandIn.PASSWORD, "");
    }

    /** Stores the account as the active one, as a finished sign-in does, in the given mode. */
    static Catalog signIn(Catalog.Account account, String mode) throws Exception {
        AndroidKeyStoreStandIn.install();
        context().getSharedPreferences("zeus", Context.MODE_PRIVATE).edit().putString("mode", mode).commit();
        Catalog catalog = new Catalog(context());
        catalog.saveAccount(account);
        return catalog;
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads work. The looper's
     * clock moves on with real time, so delayed messages (playback, polling) run too.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        fail("Timed out waiting for " + what);
    }

    /** Every text and content description under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        else if (view.getContentDescription() != null) out.add(view.getContentDescription().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first visible view whose text or content description is the given one, or null. */
    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The text field with that hint, or null. */
    static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view with that text, or its nearest clickable parent, failing when there is none. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) fail("No view \"" + text + "\" in " + texts(root));
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
