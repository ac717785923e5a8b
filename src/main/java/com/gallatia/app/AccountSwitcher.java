/*
 * Builds and shows a drop-down popup that lists the given accounts, marks the one at `selected` as
 * active, and ends with a button for managing accounts. TV layout is used when the "mode"
 * preference is "tv", or when it is empty and the device reports a television UI mode. TV layout
 * adds a heading, subtitles and a highlight on the active row, and uses larger sizes. A row click
 * closes the popup and then passes that row's index to `choose`. The manage button closes it and
 * then runs `manage`. The shown window is returned.
 */
package com.gallatia.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

final class AccountSwitcher {
    static PopupWindow show(Context c, View anchor, List<Catalog.Account> accounts, int selected,
                             IntConsumer choose, Runnable manage) {
        // Any non-empty mode other than "tv" forces the touch layout, even on a television device,
        // because the device check is reached only when the mode is empty.
        String mode = c.getSharedPreferences("zeus", Context.MODE_PRIVATE).getString("mode", "");
        boolean tv = "tv".equals(mode)
                || (mode.isEmpty() && (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION);
        LinearLayout box = Ui.col(c);
        Ui.pad(box, tv ? 10 : 4, tv ? 10 : 4);
        box.setBackground(Ui.bg(0xFF151C21, 0xFF344149, 1, 12, c));
        TextView heading = Ui.text(c, "HESAPLAR", 10, Ui.MUTED);
        heading.setPadding(Ui.dp(c, 6), Ui.dp(c, 2), 0, Ui.dp(c, 8));
        if (tv) box.addView(heading);

        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        View activeRow = null;
        // The preferred width is capped at the display width less Ui.dp(c, 32), so the popup keeps
        // a side margin on narrow screens. The final true makes the window focusable, so D-pad
        // keys reach its rows.
        PopupWindow window = new PopupWindow(box, Math.min(Ui.dp(c, tv ? 276 : 184), dm.widthPixels - Ui.dp(c, 32)),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The box draws its own background and border, so the window's background drawable is left
        // fully transparent.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        window.setElevation(Ui.dp(c, 14));
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = Ui.col(c);
        scroll.addView(list);
        for (int i = 0; i < accounts.size(); i++) {
            // Copies the loop counter into a variable that the click lambda can capture.
            int index = i;
            Catalog.Account a = accounts.get(i);
            // If `selected` is outside 0..size-1, no row is active and initial focus falls back to
            // the manage button.
            boolean active = i == selected;
            LinearLayout row = Ui.row(c);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Ui.pad(row, 8, tv ? 7 : 4);
            row.setMinimumHeight(Ui.dp(c, tv ? 52 : 48));
            Ui.focus(row, active && tv ? 0xFF203337 : 0xFF151C21, active && tv ? 0xFF386268 : 0);
            row.setContentDescription(a.name + (active ? ", aktif hesap" : ", bu hesaba geç"));
            // An empty name shows "Z". A Turkish locale is used for uppercasing, so a name
            // starting with "i" shows "İ".
            TextView initial = Ui.bold(c, a.name.isEmpty() ? "Z"
                    : a.name.substring(0, 1).toUpperCase(new Locale("tr")),
                    tv ? 14 : 12, Ui.WHITE);
            initial.setGravity(Gravity.CENTER);
            initial.setBackground(Ui.bg(active ? 0xFF24686B : 0xFF353047, 0, 0, 16, c));
            row.addView(initial, new LinearLayout.LayoutParams(Ui.dp(c, tv ? 32 : 20), Ui.dp(c, tv ? 32 : 20)));
            LinearLayout copy = Ui.col(c);
            copy.setPadding(Ui.dp(c, tv ? 10 : 8), 0, Ui.dp(c, 6), 0);
            TextView name = Ui.bold(c, a.name, tv ? 14 : 12, Ui.WHITE);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            copy.addView(name);
            TextView state = Ui.text(c, active ? "Şu an kullanılıyor" : (
                    "XTREAM".equals(a.kind) ? "Xtream hesabı" : "İçerik hesabı"), 10, active ? Ui.TEAL : Ui.MUTED);
            // The subtitle is always built but only added in TV layout.
            if (tv) copy.addView(state);
            row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView check = Ui.text(c, active ? "✓" : "›", tv ? 17 : 14, active ? Ui.TEAL : Ui.MUTED);
            row.addView(check);
            // The popup is dismissed before the callback runs, so `choose` sees it already closed.
            row.setOnClickListener(v -> { window.dismiss(); choose.accept(index); });
            if (active) activeRow = row;
            list.addView(row);
        }
        // Past four accounts, the list scrolls inside a fixed height: the smaller of the TV or
        // touch cap and half the display height. With four or fewer, it wraps its rows.
        int listHeight = Math.min(Ui.dp(c, tv ? 260 : 240), dm.heightPixels / 2);
        box.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                accounts.size() > 4 ? listHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
        View divider = new View(c);
        divider.setBackgroundColor(0xFF2B363D);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(c, 1));
        lineParams.topMargin = Ui.dp(c, tv ? 8 : 3);
        lineParams.bottomMargin = Ui.dp(c, tv ? 4 : 2);
        box.addView(divider, lineParams);
        TextView manageButton = Ui.button(c, "⚙   Hesapları yönet", 0xFF151C21, () -> {
            window.dismiss(); manage.run();
        });
        manageButton.setTextSize(tv ? 13 : 12);
        manageButton.setTextColor(Ui.WHITE);
        manageButton.setGravity(Gravity.CENTER_VERTICAL);
        box.addView(manageButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(c, tv ? 44 : 48)));
        View initialFocus = activeRow == null ? manageButton : activeRow;

        // Returns focus to the anchor however the popup closes: a row, the manage button, or an
        // outside touch.
        window.setOnDismissListener(() -> anchor.requestFocus());
        // In touch layout the box itself takes focus, so no row shows a focused state when the
        // popup opens.
        if (!tv) box.setFocusableInTouchMode(true);
        window.showAsDropDown(anchor, 0, Ui.dp(c, tv ? 8 : 4));
        if (tv) {
            // Focus can only move into the popup once it is showing, so this call must follow
            // showAsDropDown.
            initialFocus.requestFocus();
        } else {
            box.requestFocus();
        }
        return window;
    }
}
