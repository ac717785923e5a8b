/*
 * Collects IPTV account details for four source kinds, checks them through Catalog.validate, saves
 * them, and then opens MainActivity or returns RESULT_OK. onCreate sends a first run without a
 * stored mode to ModeActivity; otherwise render builds the whole view tree in code and fills it
 * when an account is being edited. render runs again on configuration or mode change, with the
 * typed text copied across. submit checks the input; for the file kind it opens a document picker,
 * and onActivityResult copies the chosen list on Catalog.IO before validating it. The busy flag
 * blocks tab switching and resubmission while a check runs, and editIndex chooses between updating
 * and adding.
 */
package com.gallatia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class LoginActivity extends Activity {
    /**
     * Index order matters: the selected tab index picks the kind string stored in Account.kind,
     * indices 0, 2 and 3 are tested directly throughout, and the tab labels in render must stay in
     * this order.
     */
    private static final String[] KINDS = {"XTREAM", "M3U URL", "M3U DOSYA", "STALKER"};
    private Catalog catalog;
    /**
     * editIndex of -1 means a new account; kind is the selected tab index, 0 to 3.
     */
    private int editIndex = -1, kind;
    /**
     * setup marks the first-run flow, where success starts MainActivity instead of returning a
     * result; busy is true while a check or file copy is running.
     */
    private boolean tv, showingPassword, busy, wideForm, setup;
    /**
     * Reads a fresh Catalog rather than the cached field so accounts stored elsewhere are seen; it
     * acts only during setup.
     */
    void remoteAccountsChanged() {
        if (setup && new Catalog(this).active() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
    private EditText name, url, username, password, mac;
    private TextView status, connect, subtitle, passwordToggle, urlLabel;
    private LinearLayout urlGroup, userGroup, passGroup, macGroup;
    private ScrollView formScroll;
    /**
     * Kept so that on API levels below 30 the previous form's listener can be removed when render
     * runs again.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending reveal before posting a new
     * one.
     */
    private final Runnable revealFocused = this::revealFocusedField;
    /**
     * Every control here is disabled while busy; both lists are cleared and refilled on each
     * render.
     */
    private final List<View> formControls = new ArrayList<>();
    private final List<TextView> tabs = new ArrayList<>();
    private int dp(float v) { return Ui.dp(this, v); }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // With no stored mode this is a first run, so the mode screen opens in setup mode; the
        // return skips render on an activity that is finishing.
        if (!getSharedPreferences("zeus", MODE_PRIVATE).contains("mode")) {
            startActivity(new Intent(this, ModeActivity.class).putExtra("setup", true));
            finish(); return;
        }
        catalog = new Catalog(this);
        editIndex = getIntent().getIntExtra("edit_index", -1);
        setup = getIntent().getBooleanExtra("setup", false);
        // The stored mode decides; the device UI mode type only supplies the default value.
        tv = getSharedPreferences("zeus", MODE_PRIVATE).getString("mode",
            (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) ==
Configuration.UI_MODE_TYPE_TELEVISION ? "tv" : "touch").equals("tv");
        // The keyboard stays hidden on open, and resize mode lets the inset handling below react
        // when it appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (tv) setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        render();
        // The bounds check ignores a stale index; if the stored kind is not in KINDS, indexOf
        // gives -1 and selectKind clamps it to 0.
        if (editIndex >= 0 && editIndex < catalog.accounts.size()) {
            Catalog.Account a = catalog.accounts.get(editIndex);
            name.setText(a.name); url.setText(a.server); username.setText(a.user);
            password.setText(a.password); mac.setText(a.mac);
            selectKind(Arrays.asList(KINDS).indexOf(a.kind));
        }
        // Runs after the edit prefill, so saved values win; only the profile name, MAC and kind
        // are in the bundle, and the other fields keep the prefill or stay empty.
        if (s != null) {
            name.setText(s.getString("profile", ""));
            mac.setText(s.getString("mac", ""));
            selectKind(s.getInt("kind", 0));
        }
    }
    @Override protected void onSaveInstanceState(Bundle s) {
        super.onSaveInstanceState(s);
        s.putString("profile", name.getText().toString());
        s.putString("mac", mac.getText().toString());
        s.putInt("kind", kind);
    }

    /**
     * Builds a new content view each time, so every EditText is a new instance and callers must
     * copy text back themselves. The password mask is reset because the new password field starts
     * masked, and screens at least 720dp wide place the brand column beside the form.
     */
    private void render() {
        formControls.clear(); tabs.clear(); showingPassword = false;
        ScrollView root = new ScrollView(this); formScroll = root;
        root.setBackgroundColor(Ui.BG); root.setFillViewport(true);
        root.setVerticalScrollBarEnabled(false);
        wideForm = getResources().getConfiguration().screenWidthDp >= 720;
        LinearLayout page = wideForm ? Ui.row(this) : Ui.col(this);
        page.setGravity(wideForm ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
        page.setPadding(dp(22), dp(wideForm ? 24 : 16), dp(22), dp(20));
        root.addView(page); setContentView(root);
        LinearLayout side = Ui.col(this); side.setGravity(wideForm ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL);
        page.addView(side, new LinearLayout.LayoutParams(wideForm ? dp(260) :
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView mark = Ui.bold(this, "ZEUS STREAM", 21, Ui.WHITE);
        mark.setLetterSpacing(0.12f); side.addView(mark);
        LinearLayout form = Ui.col(this);
        // Caps the form at 430dp and otherwise leaves the page's 22dp side padding; on a
        // 360dp-wide screen it is 316dp.
        int width = Math.min(dp(430), getResources().getDisplayMetrics().widthPixels - dp(44));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(width,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        if (wideForm) fp.leftMargin = dp(48); else fp.topMargin = dp(18);
        page.addView(form, fp);
        form.addView(Ui.bold(this, editIndex >= 0 ? "Hesabı düzenle" :
            setup ? "IPTV hesabına giriş yap" : "Yeni IPTV hesabı", wideForm ? 22 : 23, Ui.WHITE));
        TextView intro = Ui.text(this, "Sağlayıcının verdiği bilgilerle bağlan.", 13, Ui.MUTED);
        intro.setPadding(0, dp(5), 0, dp(12)); form.addView(intro);
        // Request codes 55 (mode), 56 (saved accounts), 57 (pairing) and 44 (file picker) are told
        // apart in onActivityResult.
        TextView mode = Ui.button(this, tv ? "Android TV / Box  ·  Değiştir" :
            "Telefon / Tablet  ·  Değiştir", Ui.SURFACE,
            () -> startActivityForResult(new Intent(this, ModeActivity.class), 55));
        mode.setTextSize(11); mode.setMinHeight(0);
        form.addView(mode, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));
        form.addView(Ui.gap(this, 12));
        // Code pairing is offered only when adding an account, not when editing one.
        if (editIndex < 0) {
            TextView quick = Ui.button(this, "Hızlı giriş · TV koduyla bağlan", Ui.PURPLE,
                () -> startActivityForResult(new Intent(this, PairingActivity.class), 57));
            form.addView(quick, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            form.addView(Ui.gap(this, 12));
        }
        LinearLayout tabRow = Ui.row(this);
        String[] labels = {"Xtream", "M3U URL", "Dosya", "Stalker"};
        for (int i = 0; i < labels.length; i++) {
            int idx = i; TextView b = Ui.button(this, labels[i], Ui.SURFACE, () -> selectKind(idx));
            b.setTextSize(11); b.setPadding(dp(3), 0, dp(3), 0);
            b.setContentDescription(labels[i] + " ile giriş");
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(36), 1);
            // The i == 3 test assumes exactly four tabs, so the last one has no right margin.
            p.rightMargin = i == 3 ? 0 : dp(5); tabRow.addView(b, p);
            tabs.add(b); formControls.add(b);
        }
        form.addView(tabRow);
        subtitle = Ui.text(this, "", 11, Ui.MUTED);
        subtitle.setPadding(0, dp(8), 0, dp(wideForm ? 10 : 17)); form.addView(subtitle);
        name = input("Profil adı (isteğe bağlı)", false);
        addField(form, "Profil adı", name);
        url = input("https://sunucu:port", false);
        url.setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
        urlGroup = addField(form, "Sunucu adresi", url);
        // The label is child 0 because addField adds it before the field, which lets selectKind
        // rename it per kind.
        urlLabel = (TextView) urlGroup.getChildAt(0);
        username = input("Kullanıcı adı", false);
        userGroup = addField(form, "Kullanıcı adı", username);
        password = input("Şifre", true);
        // Built by hand rather than with addField so the show/hide button can sit beside the
        // field, with the same label size, margins and gap.
        passGroup = Ui.col(this); passGroup.addView(Ui.text(this, "Şifre", 11, Ui.MUTED));
        LinearLayout passRow = Ui.row(this); passRow.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams passParams = new LinearLayout.LayoutParams(0, dp(wideForm ? 36 : 40), 1);
        passParams.topMargin = dp(wideForm ? 4 : 6);
        passRow.addView(password, passParams);
        passwordToggle = Ui.button(this, "Göster", Ui.SURFACE, () -> {
            showingPassword = !showingPassword;
            // A null transformation shows plain text; moving the selection to the end keeps the
            // cursor after the last character.
            password.setTransformationMethod(showingPassword ? null : PasswordTransformationMethod.getInstance());
            password.setSelection(password.length()); passwordToggle.setText(showingPassword ? "Gizle" : "Göster");
        });
        passwordToggle.setTextSize(10); passwordToggle.setPadding(dp(5), 0, dp(5), 0);
        LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(dp(55), dp(wideForm ? 36 : 40));
        toggleParams.setMargins(dp(6), dp(wideForm ? 4 : 6), 0, 0); passRow.addView(passwordToggle, toggleParams);
        formControls.add(passwordToggle); passGroup.addView(passRow); passGroup.addView(Ui.gap(this, wideForm ? 8 : 9));
        form.addView(passGroup);
        mac = input("00:1A:79:00:00:00", false);
        macGroup = addField(form, "Cihaz MAC adresi", mac);
        status = Ui.text(this, "Hesap bilgilerin bu cihazda şifreli saklanır.", 11, Ui.MUTED);
        status.setLineSpacing(dp(3), 1); form.addView(status); form.addView(Ui.gap(this, wideForm ? 10 : 14));
        connect = Ui.button(this, "Giriş yap", Ui.TEAL, this::submit);
        connect.setTextColor(Ui.BG); form.addView(connect, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));
        // The saved-accounts shortcut appears only in setup and only when accounts exist.
        if (setup && !catalog.accounts.isEmpty()) {
            TextView accounts = Ui.button(this, "Kayıtlı hesaplar", Ui.SURFACE,
                () -> startActivityForResult(new Intent(this, AccountsActivity.class), 56));
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
            ap.topMargin = dp(8); form.addView(accounts, ap);
        }
        if (!setup) {
            TextView cancel = Ui.button(this, "Vazgeç", 0, this::finish);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38));
            cp.topMargin = dp(6); form.addView(cancel, cp);
        }
        // Leaving the server field in Xtream mode splits a pasted link into its parts.
        url.setOnFocusChangeListener((v, hasFocus) -> {
            // This listener replaces the one input() set on url, so it schedules the reveal
            // itself.
            if (hasFocus) scheduleFieldReveal();
            if (!hasFocus && kind == 0) autofill();
        });
        // Done on the password or MAC field submits, since each is the last field shown for its
        // kind.
        password.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        mac.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        password.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) { submit(); return true; } return false; });
        mac.setOnEditorActionListener((v, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) { submit(); return true; } return false; });
        // Reapplies the current tab to the new views; busy is false at this point, or selectKind
        // would return early.
        selectKind(kind);
        Ui.transparentStatus(this, root, page);
        applyKeyboardInsets(root, page);
        // On TV the D-pad starts on the selected tab.
        if (tv) tabs.get(kind).requestFocus();
    }

    /**
     * Also called directly after a mode change. The five field values are saved first because
     * render replaces every field, and busy is cleared before render so selectKind is not skipped,
     * then restored with its status text.
     */
    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        String[] values = {name.getText().toString(), url.getText().toString(),
            username.getText().toString(), password.getText().toString(), mac.getText().toString()};
        boolean wasBusy = busy; busy = false; render();
        EditText[] fields = {name, url, username, password, mac};
        for (int i = 0; i < fields.length; i++) fields[i].setText(values[i]);
        if (wasBusy) { setBusy(true); status.setText("Hesabın kontrol ediliyor…"); }
    }

    /**
     * Automatic view state saving is off, so text survives only through the explicit copying in
     * onCreate and onConfigurationChanged; each field joins formControls for disabling.
     */
    private EditText input(String hint, boolean secret) {
        EditText e = new EditText(this); e.setTextColor(Ui.WHITE); e.setHintTextColor(0xFF6E7B84);
        e.setTextSize(13); e.setHint(hint); e.setSingleLine(true);
        e.setInputType((secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) | InputType.TYPE_CLASS_TEXT);
        e.setTypeface(Typeface.DEFAULT);
        e.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        e.setPadding(dp(12), 0, dp(12), 0);
        e.setBackground(Ui.bg(Ui.SURFACE, 0xFF303D45, 1, 8, this));
        e.setSaveEnabled(false);
        e.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) scheduleFieldReveal(); });
        formControls.add(e); return e;
    }

    // Keeps the focused field visible above system bars and the on-screen keyboard.
    private void applyKeyboardInsets(ScrollView root, LinearLayout page) {
        root.setClipToPadding(false);
        // From API 30 the window draws behind system bars. The page's top padding gains the status
        // bar height, and the root's bottom padding is the larger of the bottom bar and keyboard
        // heights, for example 800px when a 48px bar and an 800px keyboard are both shown.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                int keyboard = insets.getInsets(WindowInsets.Type.ime()).bottom;
                page.setPadding(dp(22), dp(wideForm ? 24 : 16) + bars.top, dp(22), dp(20));
                root.setPadding(bars.left, 0, bars.right, Math.max(bars.bottom, keyboard));
                scheduleFieldReveal();
                // Consuming the insets stops them from also being applied to child views.
                return WindowInsets.CONSUMED;
            });
        } else {
            // The previous form's listener sits on the window's observer, so it is removed first.
            if (keyboardListener != null) getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
            // covered is how far the root extends below the visible frame: root at y=0, height
            // 2000, visible bottom 1200 gives 800px of padding. Padding is only reset when it
            // differs, because setting it requests another layout, which fires this listener
            // again.
            keyboardListener = () -> {
                Rect visible = new Rect(); root.getWindowVisibleDisplayFrame(visible);
                int[] location = new int[2]; root.getLocationOnScreen(location);
                int covered = Math.max(0, location[1] + root.getHeight() - visible.bottom);
                if (root.getPaddingBottom() != covered) root.setPadding(0, 0, 0, covered);
                scheduleFieldReveal();
            };
            root.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
        }
        // Asks for insets at once so the new root gets its padding before any keyboard change.
        root.requestApplyInsets();
    }

    /**
     * Focus and inset events that arrive close together collapse into one scroll that runs 100ms
     * after the last of them, once layout has settled.
     */
    private void scheduleFieldReveal() {
        if (formScroll == null) return;
        formScroll.removeCallbacks(revealFocused); formScroll.postDelayed(revealFocused, 100);
    }

    /**
     * Scrolls by the least distance that shows the target inside the scroll view's padded area,
     * with 12dp spare at the top and 16dp at the bottom. Example at 3x density: scrollY 0, height
     * 1000, bottom padding 600 gives a limit of 352, so a field ending at 500 scrolls by 148.
     */
    private void revealFocusedField() {
        if (formScroll == null || isFinishing() || isDestroyed()) return;
        View focused = formScroll.findFocus(); if (focused == null) return;
        // The password field and its toggle reveal the whole group, so the label and button come
        // into view too.
        View target = focused == password || focused == passwordToggle ? passGroup : focused; if (target == null) return;
        Rect rect = new Rect(); target.getDrawingRect(rect); formScroll.offsetDescendantRectToMyCoords(target, rect);
        int top = formScroll.getScrollY() + formScroll.getPaddingTop() + dp(12);
        int bottom = formScroll.getScrollY() + formScroll.getHeight() - formScroll.getPaddingBottom() - dp(16);
        if (rect.bottom > bottom) formScroll.smoothScrollBy(0, rect.bottom - bottom);
        else if (rect.top < top) formScroll.smoothScrollBy(0, rect.top - top);
    }

    /**
     * Returns the group so selectKind can hide the label, field and gap together.
     */
    private LinearLayout addField(LinearLayout parent, String label, EditText field) {
        LinearLayout group = Ui.col(this); group.addView(Ui.text(this, label, 11, Ui.MUTED));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(wideForm ? 36 : 40));
        p.topMargin = dp(wideForm ? 4 : 6); group.addView(field, p); group.addView(Ui.gap(this, wideForm ? 8 : 9));
        parent.addView(group); return group;
    }

    private void selectKind(int i) {
        // Ignored while busy; a negative index, such as an unknown kind from onCreate, becomes 0.
        if (busy) return; kind = Math.max(0, i);
        for (int index = 0; index < tabs.size(); index++) {
            Ui.focus(tabs.get(index), index == kind ? 0xFF163A3D : Ui.SURFACE,
                index == kind ? Ui.TEAL : 0); tabs.get(index).setTextColor(index == kind ? Ui.TEAL : Ui.MUTED);
            tabs.get(index).setSelected(index == kind);
        }
        // Xtream shows username and password, Stalker shows MAC, and the file kind hides the
        // address, since the file comes from the picker.
        userGroup.setVisibility(kind == 0 ? View.VISIBLE : View.GONE); passGroup.setVisibility(kind == 0 ? View.VISIBLE : View.GONE);
        macGroup.setVisibility(kind == 3 ? View.VISIBLE : View.GONE); urlGroup.setVisibility(kind == 2 ? View.GONE : View.VISIBLE);
        urlLabel.setText(kind == 1 ? "M3U liste adresi" : kind == 3 ? "Portal adresi" : "Sunucu adresi");
        url.setHint(kind == 1 ? "https://…/get.php?…" : kind == 3 ? "https://…/c/" : "https://sunucu:port");
        subtitle.setText(kind == 0 ? "Sunucu bilgilerinle veya M3U bağlantınla giriş yap." :
            kind == 1 ? "Sağlayıcının verdiği M3U bağlantısını yapıştır." :
            kind == 2 ? "Cihazındaki .m3u veya .m3u8 listesini seç." :
            "Portal adresini ve sağlayıcıya kayıtlı MAC adresini gir.");
        // Same label rule as setBusy, which restores this text when a check ends.
        connect.setText(kind == 2 ? "Dosya seç ve bağlan" : editIndex >= 0 ? "Değişiklikleri kaydet" : "Giriş yap");
        // Switching tabs clears any earlier error text and colour.
        status.setText("Hesap bilgilerin bu cihazda şifreli saklanır."); status.setTextColor(Ui.MUTED);
    }

    /**
     * Puts the three parts from LoginInput.xtream back into the address, username and password
     * fields; on IllegalArgumentException they are left as typed.
     */
    private void autofill() { try { String[] a = LoginInput.xtream(url.getText().toString(), username.getText().toString(), password.getText().toString()); url.setText(a[0]); username.setText(a[1]); password.setText(a[2]); } catch (IllegalArgumentException ignored) {} }

    private void submit() {
        // Clears old field errors before checking again.
        if (busy) return; for (EditText f : new EditText[] {url, username, password, mac}) f.setError(null);
        // The file kind only opens the picker here; copying and validating continue in
        // onActivityResult.
        if (kind == 2) { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("*/*"); i.addCategory(Intent.CATEGORY_OPENABLE); startActivityForResult(i, 44); return; }
        // LoginInput.address rejects a bad address with a message that is shown on the field.
        String cleanUrl; try { cleanUrl = LoginInput.address(url.getText().toString()); }
        catch (IllegalArgumentException e) { url.setError(e.getMessage()); url.requestFocus(); return; }
        // For Xtream the split runs again and the field text replaces cleanUrl, so the address()
        // result serves only as the check.
        if (kind == 0) { autofill(); cleanUrl = url.getText().toString();
            if (username.length() == 0) { username.setError("Kullanıcı adını gir."); username.requestFocus(); return; }
            if (password.length() == 0) { password.setError("Şifreni gir."); password.requestFocus(); return; }
        }
        // Requires six hex pairs joined by colons, in any case, after trimming:
        // "00:1a:79:AB:CD:EF" passes, while dashes or a missing pair fail.
        if (kind == 3 && !mac.getText().toString().trim().matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) { mac.setError("MAC adresini AA:BB:CC:DD:EE:FF biçiminde gir."); mac.requestFocus(); return; }
        // A blank profile name falls back to the address's host.
        String profile = name.getText().toString().trim(); if (profile.isEmpty()) profile = Uri.parse(cleanUrl).getHost();
        // Every text value but the password is trimmed.
        validate(new Catalog.Account(profile, KINDS[kind], cleanUrl, username.getText().toString().trim(), password.getText().toString(), mac.getText().toString().trim()));
    }

    /**
     * connect is not in formControls, so it is disabled on its own.
     */
    private void setBusy(boolean on) { busy = on; for (View v : formControls) v.setEnabled(!on); connect.setEnabled(!on); connect.setText(on ? "Bağlanılıyor…" : kind == 2 ? "Dosya seç ve bağlan" : editIndex >= 0 ? "Değişiklikleri kaydet" : "Giriş yap"); }

    private void validate(Catalog.Account account) {
        setBusy(true); status.setTextColor(Ui.MUTED); status.setText("Hesabın kontrol ediliyor…");
        // The callback is posted to the UI thread, and a finishing or destroyed activity ignores
        // it.
        catalog.validate(account, (ok, error) -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (error != null) { setBusy(false); status.setTextColor(0xFFFF8C92); status.setText(error);
                // A playlist copied for this check is not kept when the check fails.
                if (KINDS[2].equals(account.kind)) new File(Uri.parse(account.server).getPath()).delete();
                return; }
            // Stores the account as an update or an addition, saves the mode only after that
            // succeeds, hides the keyboard, and clears the password view before leaving.
            try {
                if (editIndex >= 0) catalog.updateAccount(editIndex, account); else catalog.saveAccount(account);
                getSharedPreferences("zeus", MODE_PRIVATE).edit().putString("mode", tv ? "tv" : "touch").apply();
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(connect.getWindowToken(), 0);
                password.setText("");
                if (setup) startActivity(new Intent(this, MainActivity.class)); else setResult(RESULT_OK);
                finish();
            } catch (Exception e) { setBusy(false); status.setTextColor(0xFFFF8C92); status.setText("Hesap cihazda kaydedilemedi. Yeniden dene."); }
        }));
    }

    @Override protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req == 57) {
            // The pairing result code is not checked; an active account in a freshly read catalog
            // means pairing stored one.
            catalog = new Catalog(this); if (catalog.active() != null)
                { if (setup) startActivity(new Intent(this, MainActivity.class)); else setResult(RESULT_OK); finish(); } return; }
        // Coming back from the saved accounts with one active goes straight to the main screen.
        if (req == 56) { catalog = new Catalog(this); if (catalog.active() != null) { startActivity(new Intent(this, MainActivity.class)); finish(); } return; }
        // Rereads the chosen mode, defaulting to touch, and rebuilds the form while keeping the
        // typed text.
        if (req == 55) { tv = getSharedPreferences("zeus", MODE_PRIVATE).getString("mode", "touch").equals("tv"); onConfigurationChanged(getResources().getConfiguration()); return; }
        // Only request 44 goes past this point, and only with RESULT_OK and a picked URI.
        if (req != 44 || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData(); setBusy(true); status.setText("Liste okunuyor…");
        // The profile name is read on the UI thread before the background copy starts.
        String label = name.getText().toString().trim();
        Catalog.IO.execute(() -> {
            // A random name gives each picked list its own file in app storage.
            File out = new File(getFilesDir(), "playlist-" + UUID.randomUUID() + ".m3u");
            // Copies the picked list into app storage, refusing anything over 40 MB.
            try {
                try (InputStream in = getContentResolver().openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
                    // A null stream counts as a failure; the limit is 40 × 1024 × 1024 =
                    // 41,943,040 bytes, checked before each 8 KB chunk is written.
                    byte[] b = new byte[8192]; int n, total = 0; if (in == null) throw new IOException();
                    while ((n = in.read(b)) != -1) { total += n; if (total > 40 * 1024 * 1024) throw new IOException(); os.write(b, 0, n); }
                    // The account's server is the file URI of the copy, which the failed-check
                    // path turns back into a path to delete.
                    Catalog.Account account = new Catalog.Account(label.isEmpty() ? "M3U listem" : label, KINDS[2], out.toURI().toString(), "", "", "");
                    runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) validate(account); });
                }
            } catch (Exception e) { out.delete();
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { setBusy(false); status.setTextColor(0xFFFF8C92); status.setText("Dosya okunamadı veya 40 MB sınırını aşıyor."); } }); }
        });
    }
}
