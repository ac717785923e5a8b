/*
 * Builds the settings screen from the app's SharedPreferences and rebuilds it whenever a value
 * changes. render() replaces the whole page with a fresh container and re-adds every heading and
 * row, so each row shows the value stored at that moment. Toggle rows, list dialogs and returns
 * from started activities all write or reread the preferences and then call render() again. The
 * activity sets RESULT_OK before anything else, so the caller receives OK however the screen is
 * left.
 */
package com.gallatia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Profile, player, content and app settings. */
public class SettingsActivity extends Activity {
    private SharedPreferences prefs;
    private LinearLayout page;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // prefs must be assigned before render(), because every row reads from it while the page
        // is being built.
        prefs = getSharedPreferences("zeus", MODE_PRIVATE); setResult(RESULT_OK); render();
    }

    /**
     * Adds a section heading: an 18dp gap, then bold teal text with 9dp of bottom padding to
     * separate it from the first row.
     */
    private void title(String value) {
        page.addView(Ui.gap(this, 18)); TextView t = Ui.bold(this, value, 12, Ui.TEAL);
        t.setPadding(0, 0, 0, Ui.dp(this, 9)); page.addView(t);
    }
    /**
     * Builds one tappable row. A row with an empty help string shows only its name. The texts
     * column has zero width and weight 1, so it takes the spare space and pushes the value and
     * arrow to the right edge. The content description joins name and value, so an empty value
     * leaves a trailing comma.
     */
    private void row(String name, String help, String value, Runnable action) {
        LinearLayout item = Ui.row(this); Ui.pad(item, 13, 12); Ui.focus(item, Ui.SURFACE, 0);
        LinearLayout texts = Ui.col(this); texts.addView(Ui.bold(this, name, 14, Ui.WHITE));
        if (!help.isEmpty()) texts.addView(Ui.text(this, help, 11, Ui.MUTED));
        item.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        item.addView(Ui.text(this, value + "  ›", 12, Ui.MUTED)); item.setContentDescription(name + ", " + value);
        item.setOnClickListener(v -> action.run()); page.addView(item); page.addView(Ui.gap(this, 5));
    }
    /**
     * The click handler reads the stored value again, with the same default, instead of capturing
     * the value shown on screen. For example, if show_ratings is absent it reads as true, so the
     * first click stores false.
     */
    private void toggle(String name, String help, String key, boolean def) {
        row(name, help, prefs.getBoolean(key, def) ? "Açık" : "Kapalı", () -> {
            prefs.edit().putBoolean(key, !prefs.getBoolean(key, def)).apply(); render();
        });
    }

    /**
     * Reassigns page to the container returned by Ui.screen, so the old rows are not reused; every
     * call rebuilds the full list from the current preferences.
     */
    private void render() {
        page = Ui.screen(this, "Ayarlar");
        title("PROFİL VE GÖRÜNÜM");
        // Request codes 1 and 2 are not told apart in onActivityResult; either return triggers the
        // same account check.
        row("Kullanım modu", "Dokunmatik veya kumanda", prefs.getString("mode", "touch").equals("tv") ? "TV / Box" : "Telefon / Tablet", () -> startActivityForResult(new Intent(this, ModeActivity.class), 1));
        row("Hesap yönetimi", "Hesap ekle, düzenle, sil ve çıkış yap", "", () -> startActivityForResult(new Intent(this, AccountsActivity.class), 2));
        toggle("İçerik puanları", "Kapaklarda puanı göster", "show_ratings", true);

        title("OYNATICI");
        row("Çoklu ekran", "İki Ekran, Dört Ekran ve İkili Premium", "", () -> startActivity(new Intent(this, MultiScreenActivity.class)));
        toggle("Kaldığım yerden devam et", "Kaydedilen oynatma konumunu sor", "resume", true);
        toggle("Sonraki bölümü otomatik oynat", "Bölüm sonunda devam et", "auto_next", true);
        // The intro setting defaults to 110 and reads 0 as off. With nothing stored, the row shows
        // "110 sn"; after "Kapalı" is chosen, 0 is stored and the row shows "Kapalı".
        row("Jenerik atlama hedefi", "Bölüm başındaki atlama düğmesi", prefs.getInt("intro", 110) == 0 ? "Kapalı" : prefs.getInt("intro", 110) + " sn", () -> {
            String[] names = {"Kapalı", "60 sn", "90 sn", "110 sn", "120 sn"};
            // Indexes must line up with names, because the clicked position (which) picks the stored
            // value.
            int[] values = {0, 60, 90, 110, 120};
            new AlertDialog.Builder(this).setTitle("Jenerik atlama").setItems(names, (dialog, which) -> {
                prefs.edit().putInt("intro", values[which]).apply(); render();
            }).show();
        });
        // The stored index is clamped to 0..3 before it is used to index the label array, so a
        // stored 7 shows the last label and -1 shows the first, with no exception. The dialog
        // stores the clicked position directly.
        row("Varsayılan görüntü oranı", "Yeni yayınlarda kullanılacak görünüm", new String[]{"Sığdır", "Doldur", "4:3", "16:9"}[Math.max(0, Math.min(3, prefs.getInt("aspect", 0)))], () -> new AlertDialog.Builder(this).setTitle("Görüntü oranı").setItems(new String[]{"Sığdır", "Doldur", "4:3", "16:9"}, (dialog, which) -> { prefs.edit().putInt("aspect", which).apply(); render(); }).show());
        toggle("Ses ve parlaklık hareketleri", "Sağda ses, solda parlaklık", "gestures", true);
        toggle("Çift dokunarak sarma", "10 saniye ileri veya geri", "double_tap", true);
        toggle("Ekranı açık tut", "Oynatma sırasında ekran kapanmasın", "screen_on", true);

        title("İÇERİK VE VERİ");
        toggle("Aile filtresi", "Yetişkin kategorilerini gizle", "adult_filter", false);
        toggle("Görsel veri tasarrufu", "Afişleri daha düşük çözünürlükte getir", "data_saver", false);
        // Opens the library screen with kind set to history, so the same activity serves this
        // view.
        row("İzleme geçmişi", "Devam ettiğin içerikleri yönet", "", () -> startActivity(new Intent(this, LibraryActivity.class).putExtra("kind", "history")));
        // Clears the image cache right away, with no confirmation, and reports the result in a
        // toast.
        row("Görsel önbelleğini temizle", "Hesapların ve izleme geçmişin korunur", "", () -> { Ui.clearImages(this); Ui.toast(this, "Görsel önbelleği temizlendi."); });

        title("UYGULAMA");
        // Information-only dialog; the positive button has no listener and only dismisses it.
        row("Zeus Stream", "Sürüm 0.1.21", "", () -> new AlertDialog.Builder(this).setTitle("Zeus Stream").setMessage("Sürüm 0.1.21\n\nHesap bilgileri bu cihazda şifreli saklanır.").setPositiveButton("Tamam", null).show());
        page.addView(Ui.gap(this, 24));
    }

    /**
     * Runs after either started activity returns, whatever the request or result code. If the
     * catalog has no active entry, the screen closes; otherwise it is rebuilt so that values such
     * as the usage mode are current.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) { super.onActivityResult(requestCode, resultCode, data); if (new Catalog(this).active() == null) finish(); else render(); }
}
