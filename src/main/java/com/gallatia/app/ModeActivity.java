/*
 * Lets the user choose between touch use and television-remote use, and stores the choice as
 * "mode" in the "zeus" preferences. onCreate reads the stored mode and builds two cards through
 * choice. Clicking a card runs choose, which saves that card's mode and finishes the screen.
 * During setup choose goes on to LoginActivity; otherwise it hands RESULT_OK back to the caller.
 */
package com.gallatia.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ModeActivity extends Activity {
    /**
     * True only when the starting intent carries "setup"; choose uses it to decide between
     * continuing to login and returning a result.
     */
    private boolean setup;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setup = getIntent().getBooleanExtra("setup", false);
        // Without a stored mode the device's television UI mode marks the likely choice.
        boolean tv = getSharedPreferences("zeus", MODE_PRIVATE).getString("mode",
                (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                        == Configuration.UI_MODE_TYPE_TELEVISION ? "tv" : "touch").equals("tv");
        LinearLayout page = Ui.screen(this, "Kullanım modu");
        page.addView(Ui.text(this, "Uygulamayı nasıl kullanacağını seç. Ayarlardan değiştirebilirsin.", 13, Ui.MUTED));
        page.addView(Ui.gap(this, 16));
        View touch = choice(page, "phone", "Telefon / Tablet", "Dokunmatik ekran", !tv, "touch");
        choice(page, "▣", "Android TV / Box", "Kumanda ile kullanım", tv, "tv");
        if (tv) touch.requestFocus();
    }

    private View choice(LinearLayout page, String icon, String title, String help, boolean current, String mode) {
        LinearLayout card = Ui.row(this);
        Ui.pad(card, 14, 14);
        // Only the current mode's card gets the tinted background and the teal accent; the other
        // card gets the plain surface colour and 0.
        Ui.focus(card, current ? 0xFF153D40 : Ui.SURFACE, current ? Ui.TEAL : 0);
        card.addView(Ui.icon(this, icon, current ? Ui.TEAL : Ui.WHITE), new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28)));
        LinearLayout texts = Ui.col(this);
        texts.setPadding(Ui.dp(this, 14), 0, 0, 0);
        texts.addView(Ui.bold(this, title, 16, Ui.WHITE));
        texts.addView(Ui.text(this, current ? help + "  •  Seçili" : help, 12, Ui.MUTED));
        // Width 0 with weight 1 lets the texts take whatever width the row has left after the 28
        // dp icon.
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        card.setContentDescription(title);
        card.setOnClickListener(v -> choose(mode));
        page.addView(card, new LinearLayout.LayoutParams(-1, -2));
        page.addView(Ui.gap(this, 10));
        return card;
    }

    private void choose(String mode) {
        // apply writes to disk later, but the in-memory preferences already hold the value, so the
        // next screen reads the new mode.
        getSharedPreferences("zeus", MODE_PRIVATE).edit().putString("mode", mode).apply();
        // Either way this screen then finishes: in setup the flag is passed on so LoginActivity
        // continues the first-run flow.
        if (setup) startActivity(new Intent(this, LoginActivity.class).putExtra("setup", true));
        else setResult(RESULT_OK);
        finish();
    }
}
