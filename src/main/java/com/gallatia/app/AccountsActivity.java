/*
 * Shows one card per stored account with use, edit and delete actions, plus buttons to add an
 * account, pair through the web flow and sign out. Every change is followed by render, which
 * rebuilds the whole page from a newly constructed Catalog. onActivityResult re-renders after each
 * child screen returns. onResume also re-renders when the "remote_accounts_changed" value in the
 * "zeus" preferences differs from the last one seen.
 */
package com.gallatia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AccountsActivity extends Activity {
    private Catalog catalog;
    /**
     * Last "remote_accounts_changed" value seen. It starts at 0, the same as the lookup default,
     * so a missing key never triggers a re-render.
     */
    private long remoteVersion;

    /**
     * The value is stored before rendering, so the next onResume only re-renders after a further
     * change.
     */
    void remoteAccountsChanged() { this.remoteVersion = getSharedPreferences("zeus", MODE_PRIVATE).getLong("remote_accounts_changed", 0); render(); }
    @Override protected void onResume() { super.onResume(); if (remoteVersion != getSharedPreferences("zeus", MODE_PRIVATE).getLong("remote_accounts_changed", 0)) { remoteAccountsChanged(); } }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Set up front, so every finish path shown here reports RESULT_OK.
        setResult(RESULT_OK);
        render();
    }

    private void render() {
        catalog = new Catalog(this);
        LinearLayout page = Ui.screen(this, "Hesap y\u00f6netimi");
        page.addView(Ui.button(this, "H\u0131zl\u0131 giri\u015f \u00b7 Web\u2019den y\u00f6net", Ui.PURPLE, () -> startActivityForResult(new Intent(this, PairingActivity.class), 2)));
        page.addView(Ui.gap(this, 12));
        for (int i = 0; i < catalog.accounts.size(); i++) {
            // Each position is captured per card. Positions stay valid because every removal is
            // followed by finish or a full re-render.
            int index = i;
            Catalog.Account account = catalog.accounts.get(i);
            LinearLayout card = Ui.col(this);
            Ui.pad(card, 14, 14);
            card.setBackground(Ui.bg(Ui.SURFACE, 0xFF2C3940, 1, 10, this));
            // The active account is matched by reference, not by name.
            card.addView(Ui.bold(this, account.name + (account == catalog.active() ? "  •  Etkin" : ""), 16, Ui.WHITE));
            // getHost returns null for a server string without a host, and then the host suffix is
            // left out.
            String host = Uri.parse(account.server).getHost();
            card.addView(Ui.text(this, account.kind + (host == null ? "" : "  ·  " + host), 11, Ui.MUTED));
            card.addView(Ui.gap(this, 12));
            LinearLayout actions = Ui.row(this);
            actions.setGravity(Gravity.TOP);
            TextView use = Ui.button(this, "Kullan", 0xFF153D40, () -> {
                catalog.select(index);
                finish();
            });
            // Request code 1 is used for editing and adding, 2 for pairing; onActivityResult
            // ignores both codes.
            TextView edit = Ui.button(this, "Düzenle", Ui.BG, () -> startActivityForResult(new Intent(this, LoginActivity.class).putExtra("edit_index", index), 1));
            TextView delete = Ui.button(this, "Sil", Ui.BG, () -> new AlertDialog.Builder(this).setTitle("Hesap silinsin mi?").setMessage(account.name + " bu cihazdan kaldırılacak.").setNegativeButton("Vazgeç", null).setPositiveButton("Sil", (dialog, which) -> {
                try {
                    catalog.removeAccount(index);
                    // Deleting the last account closes the screen, since there is nothing left to
                    // show.
                    if (catalog.accounts.isEmpty()) {
                        finish();
                    } else {
                        render();
                    }
                } catch (Exception e) {
                    Ui.toast(this, "Hesap silinemedi.");
                }
            }).show());
            delete.setTextColor(0xFFFF8C92);
            for (TextView button : new TextView[]{use, edit, delete}) {
                button.setTextSize(12);
                // Zero width with weight 1 gives each of the three buttons an equal share of the
                // row.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 36), 1);
                lp.rightMargin = Ui.dp(this, 6);
                actions.addView(button, lp);
            }
            card.addView(actions);
            page.addView(card);
            page.addView(Ui.gap(this, 12));
        }
        page.addView(Ui.button(this, "＋  Hesap ekle", 0xFF153D40, () -> startActivityForResult(new Intent(this, LoginActivity.class), 1)));
        if (catalog.active() != null) {
            page.addView(Ui.gap(this, 18));
            TextView logout = Ui.button(this, "Çıkış yap", Ui.SURFACE, () -> {
                catalog.signOut();
                finish();
            });
            logout.setTextColor(0xFFFF8C92);
            page.addView(logout);
        }
    }

    /**
     * Re-renders even when the child was cancelled.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        render();
    }
}
