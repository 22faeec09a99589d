/*
 * Builds Material views in code for dynamically built screens. Each factory creates a view, styles
 * it, adds it to the given parent LinearLayout and returns it, so the order of calls is the
 * display order. Styling depends on customerStyle, which checks the Activity class behind the
 * Context, so the same call looks different on customer screens and shop screens. tr picks Urdu or
 * English text from the current locale, and dp converts sizes to pixels.
 */
package com.midevex.pos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Small Material view factory for dynamic screens. */
final class NativeCustomerUi {
    /**
     * The Context must be the Activity itself; a wrapped context fails every check and gets shop
     * styling.
     */
    private static boolean customerStyle(Context c) {
        return c instanceof CustomerActivity || c instanceof CustomerMarketActivity
            || c instanceof EmailLoginActivity || c instanceof ShopUpdatesActivity
            || c instanceof CustomerRegisterActivity || c instanceof CustomerProfileActivity
            || c instanceof CollectionsActivity;
    }

    static String tr(Context c, String english, String urdu) {
        // Only the first locale counts. Regional variants such as ur-PK also match because
        // getLanguage drops the region; every other language gets English.
        return "ur".equals(c.getResources().getConfiguration().getLocales()
                .get(0).getLanguage()) ? urdu : english;
    }
    /**
     * Rounds to whole pixels; at density 2.625, 16 dp becomes 42 px.
     */
    static int dp(Context c, int value) { return Math.round(value * c.getResources().getDisplayMetrics().density); }
    static LinearLayout column(Context c) { LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); return l; }
    static void insets(View root) {
        // Replaces any padding already on root with the system bar and keyboard inset sizes; the
        // insets are returned unconsumed so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets i = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.ime());
            view.setPadding(i.left, i.top, i.right, i.bottom); return windowInsets;
        });
    }
    static TextView text(Context c, LinearLayout parent, String value, int sp) {
        TextView view = new TextView(c); view.setText(value); view.setTextSize(sp);
        // Customer text gets an explicit full width. Shop text takes the parent's default layout
        // params: full width in a vertical LinearLayout, wrap content in a horizontal one.
        if (customerStyle(c)) {
            view.setTextColor(Color.rgb(24, 49, 59));
            view.setPadding(0, dp(c, 4), 0, dp(c, 4));
            view.setIncludeFontPadding(false);
            view.setLineSpacing(dp(c, 3), 1.0f);
            parent.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            view.setTextColor(Color.rgb(16, 42, 35));
            view.setPadding(0, dp(c, 6), 0, dp(c, 6));
            parent.addView(view);
        }
        return view;
    }
    static LinearLayout card(Context c, LinearLayout parent) {
        MaterialCardView card = new MaterialCardView(c);
        card.setRadius(dp(c, customerStyle(c) ? 20 : 16));
        card.setCardBackgroundColor(Color.WHITE); card.setStrokeWidth(dp(c,1));
        card.setStrokeColor(customerStyle(c) ? Color.rgb(228,234,239) : Color.rgb(215,225,221));
        if (customerStyle(c)) card.setCardElevation(0f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); p.bottomMargin=dp(c,12); parent.addView(card,p);
        // Returns the inner column, not the card, so callers add content inside the 16 dp padding;
        // the 12 dp bottom margin spaces out stacked cards.
        LinearLayout body = column(c); int m=dp(c,16); body.setPadding(m,m,m,m); card.addView(body); return body;
    }
    static MaterialButton button(Context c, LinearLayout parent, String label, Runnable action) {
        MaterialButton b = new MaterialButton(c); b.setText(label); b.setAllCaps(false);
        if (customerStyle(c)) {
            b.setTextSize(14f);
            b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            b.setCornerRadius(dp(c, 14));
            // ColorStateList uses the first state set that matches. The first entry matches when
            // the button is disabled, and the empty array matches every other state, so this order
            // must be kept.
            b.setBackgroundTintList(new ColorStateList(
                new int[][] {{-android.R.attr.state_enabled}, new int[0]},
                new int[] {Color.rgb(224, 232, 237), Color.rgb(9, 117, 106)}));
            b.setTextColor(new ColorStateList(
                new int[][] {{-android.R.attr.state_enabled}, new int[0]},
                new int[] {Color.rgb(119, 137, 147), Color.WHITE}));
        }
        // Shop buttons get a 52 dp minimum height and customer buttons 48 dp.
        b.setMinHeight(dp(c, customerStyle(c) ? 48 : 52)); b.setOnClickListener(v->action.run());
        parent.addView(b,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); return b;
    }
    /**
     * A single tint and text colour replace the enabled/disabled lists from button, so they apply
     * in every state.
     */
    static MaterialButton secondary(Context c,LinearLayout p,String label,Runnable action){MaterialButton b=button(c,p,label,action);b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(239,247,249)));b.setTextColor(Color.rgb(21,88,103));b.setStrokeWidth(dp(c,1));b.setStrokeColor(ColorStateList.valueOf(Color.rgb(211,229,234)));return b;}
    static GradientDrawable background(Context c, int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(c, radius)); return d;
    }
    /**
     * Full-width horizontal row with its children centred vertically.
     */
    static LinearLayout row(Context c,LinearLayout p){LinearLayout r=new LinearLayout(c);r.setOrientation(LinearLayout.HORIZONTAL);r.setGravity(Gravity.CENTER_VERTICAL);p.addView(r,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));return r;}
    /**
     * The given colour replaces the one text chose for the screen style.
     */
    static TextView bold(Context c,LinearLayout p,String v,int s,int color){TextView t=text(c,p,v,s);t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setTextColor(color);return t;}

    /** A titled content section with an optional caption. */
    static void section(Context c, LinearLayout parent, String title, String hint) {
        TextView t = bold(c, parent, title, 19, Color.rgb(24, 49, 59));
        t.setPadding(0, dp(c, 18), 0, dp(c, 6));
        // hint must not be null; an empty string skips the caption.
        if (!hint.isEmpty()) { TextView h = text(c, parent, hint, 12); h.setTextColor(Color.rgb(105, 124, 135)); h.setPadding(0, 0, 0, dp(c, 12)); }
    }

    /** A tinted metric tile that shares the row's width equally with its siblings. */
    static void metric(Context c, LinearLayout parent, String label, String value, int tint, int ink) {
        LinearLayout tile = column(c);
        int m = dp(c, 14);
        tile.setPadding(m, m, m, m);
        tile.setBackground(background(c, tint, 18));
        // Zero width with weight 1 splits the row's spare width equally, so three tiles each get a
        // third after margins.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p.setMargins(dp(c, 4), dp(c, 12), dp(c, 4), dp(c, 8));
        parent.addView(tile, p);
        TextView l = text(c, tile, label, 12);
        l.setTextColor(ink);
        bold(c, tile, value, 21, ink);
    }

    /** Gradient hero block. */
    static LinearLayout hero(Context c, LinearLayout parent) {
        LinearLayout hero = column(c);
        int m = dp(c, 20);
        hero.setPadding(m, m, m, m);
        // The gradient runs from the top-left corner to the bottom-right.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] {Color.rgb(8, 115, 103), Color.rgb(24, 71, 112)});
        d.setCornerRadius(dp(c, 24));
        hero.setBackground(d);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(c, 4);
        parent.addView(hero, p);
        return hero;
    }

    /**
     * Saving is turned off, so typed text is not restored after recreation, and each field gets a
     * fresh generated id. The password toggle appears only for the text class with the plain
     * password variation; TYPE_TEXT_VARIATION_VISIBLE_PASSWORD masks to a different variation and
     * gets none.
     */
    static TextInputEditText input(Context c,LinearLayout p,String hint,int type){TextInputLayout l=new TextInputLayout(c);l.setHint(hint);l.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);TextInputEditText e=new TextInputEditText(c);e.setInputType(type);e.setSingleLine(true);e.setSaveEnabled(false);e.setId(View.generateViewId());l.addView(e,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));if((type&InputType.TYPE_MASK_VARIATION)==InputType.TYPE_TEXT_VARIATION_PASSWORD&&(type&InputType.TYPE_MASK_CLASS)==InputType.TYPE_CLASS_TEXT)l.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);lp.bottomMargin=dp(c,10);p.addView(l,lp);return e;}
}
