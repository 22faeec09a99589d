/*
 * Builds two customer screens as Android views from JSON payloads. One is a dashboard of linked
 * shops and recent receipts; the other is a monthly purchase history with a two-bar comparison and
 * paging. Each render method only adds views to the shared root LinearLayout, so new content
 * appears below whatever root already holds. Taps never navigate here; they call back through
 * Actions, and the caller passes back the month and offset that history should show. Missing or
 * null primitive fields fall back to an empty string, zero or an empty array through str, number
 * and list.
 */
package com.midevex.pos;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

final class CustomerVisuals {
    /**
     * Callbacks fired by taps. shopHistory falls back to plain history() and drops businessId
     * unless an implementer overrides it. month and page receive only -1 or +1 from this class.
     */
    interface Actions { void home(); void profile(); void updates(); void claim(); void history(); default void shopHistory(String businessId) { history(); } void month(int delta); void page(int delta); void invoice(String id); void ledger(String businessId); }
    private final Context context; private final LinearLayout root; private final Actions actions;
    /**
     * Shared palette: INK for headings and amounts, MUTED for captions, TEAL for accents and
     * tappable links.
     */
    private static final int INK = Color.rgb(24, 49, 59);
    private static final int MUTED = Color.rgb(101, 122, 133);
    private static final int TEAL = Color.rgb(8, 117, 105);

    CustomerVisuals(Context context, LinearLayout root, Actions actions) { this.context = context; this.root = root; this.actions = actions; }
    private int dp(int value) { return NativeCustomerUi.dp(context, value); }
    private String tr(String en, String ur) { return NativeCustomerUi.tr(context, en, ur); }
    /**
     * Returns an empty string when the key is absent or JSON null; a key holding a JSON object
     * makes getAsString throw, so only primitive fields suit this helper.
     */
    private String str(JsonObject object, String key) { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
    /**
     * Parses through the string form, so "1250.50" keeps its exact decimal, while an absent, empty
     * or non-numeric value such as "abc" becomes zero instead of throwing.
     */
    private BigDecimal number(JsonObject object, String key) { try { return new BigDecimal(str(object, key)); } catch (NumberFormatException ignored) { return BigDecimal.ZERO; } }
    /**
     * An absent key, or a key holding something other than an array, gives a fresh empty array, so
     * the loops over it simply run zero times.
     */
    private JsonArray list(JsonObject object, String key) { return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray(); }
    /**
     * Builds a new formatter on each call, with at most two fraction digits and half-even
     * rounding, so 12.346 shows as "Rs 12.35" and 12 shows as "Rs 12".
     */
    private String rs(BigDecimal value) { NumberFormat f = NumberFormat.getNumberInstance(new Locale("en", "PK")); f.setMaximumFractionDigits(2); return "Rs " + f.format(value); }
    private TextView label(LinearLayout parent, String text, int sp, int color, boolean bold) { TextView v = NativeCustomerUi.text(context, parent, text, sp); v.setTextColor(color); if (bold) v.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return v; }
    private LinearLayout row(LinearLayout parent) { return NativeCustomerUi.row(context, parent); }
    /**
     * WRAP_CONTENT lets the label take only its text width instead of stretching.
     */
    private TextView inline(LinearLayout parent, String text, int sp, int color, boolean bold) { TextView v = label(parent, text, sp, color, bold); v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return v; }
    private LinearLayout card() { return NativeCustomerUi.card(context, root); }
    /**
     * Zero width with weight 1 makes the view take the space left over in its row, with 4dp
     * margins on each side; it replaces any layout params the view already had.
     */
    private void weighted(View view) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.setMargins(dp(4), 0, dp(4), 0); view.setLayoutParams(p); }
    /**
     * Square decorative tile: size is in dp, with 10dp padding and a background rounded at 14.
     * Screen readers skip it, so any caller that makes it tappable must switch accessibility back
     * on, as dashboard does for the avatar.
     */
    private ImageView icon(LinearLayout parent, int drawable, int tint, int background, int size) {
        ImageView image = new ImageView(context); image.setImageResource(drawable); image.setImageTintList(ColorStateList.valueOf(tint));
        image.setPadding(dp(10), dp(10), dp(10), dp(10)); image.setBackground(NativeCustomerUi.background(context, background, 14)); parent.addView(image, new LinearLayout.LayoutParams(dp(size), dp(size))); image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return image;
    }
    /**
     * Adds a column that fills the rest of the row after the preceding view, separated from it by
     * 12dp.
     */
    private LinearLayout grow(LinearLayout parent) { LinearLayout column = NativeCustomerUi.column(context); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); p.setMarginStart(dp(12)); parent.addView(column, p); return column; }
    /**
     * Makes any view act as a button: it gets a content description, becomes focusable and
     * clickable, and shows the theme's selectableItemBackground ripple as its foreground.
     */
    private void tappable(View view, String description, Runnable action) { view.setContentDescription(description); view.setFocusable(true); view.setClickable(true); view.setOnClickListener(v -> action.run()); TypedValue value = new TypedValue(); context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true); view.setForeground(AppCompatResources.getDrawable(context, value.resourceId)); }
    /**
     * Heading row for a block of cards. The action link is built only when open is non-null, so a
     * null open hides the link whatever the action text says. The 48dp minimum height keeps the
     * link a usable touch target.
     */
    private void section(String title, String action, Runnable open) { LinearLayout line = row(root); TextView left = label(line, title, 19, INK, true); weighted(left); if (open != null) { TextView right = label(line, action, 13, TEAL, true); right.setGravity(Gravity.CENTER); right.setMinHeight(dp(48)); right.setPadding(dp(8), 0, dp(8), 0); right.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); tappable(right, action, open); } line.setPadding(0, dp(10), 0, dp(8)); }

    /**
     * fallback supplies the greeting name when the profile has no full_name. A profile value that
     * is not a JSON object makes getAsJsonObject throw.
     */
    void dashboard(JsonObject data, String fallback) {
        JsonObject profile = data.has("profile") ? data.getAsJsonObject("profile") : new JsonObject();
        String name = !str(profile, "full_name").isEmpty() ? str(profile, "full_name") : fallback; JsonArray accounts = list(data, "accounts"); JsonArray invoices = list(data, "recent_invoices"); BigDecimal total = BigDecimal.ZERO, due = BigDecimal.ZERO;
        // Both totals are summed before any view is built. For example, accounts with purchases of
        // 1000 and 250.5 give a hero total of Rs 1,250.5. An item that is not an object throws.
        for (JsonElement item : accounts) { JsonObject account = item.getAsJsonObject(); total = total.add(number(account, "total_purchases")); due = due.add(number(account, "outstanding_balance")); }
        // The photo may carry a data-URL prefix, so only the text after the first comma is
        // decoded. With no comma, indexOf gives -1 and the whole string is decoded. Bad Base64, or
        // data that is no image, leaves the person icon in place. A real photo gets no tint or
        // padding. It is made accessible again because icon() hides it from screen readers.
        LinearLayout greeting = row(root); LinearLayout names = grow(greeting); label(names, tr("GOOD TO SEE YOU", "خوش آمدید"), 10, MUTED, true); label(names, name, 23, INK, true); ImageView avatar = icon(greeting, R.drawable.ic_person, TEAL, Color.rgb(221, 243, 236), 48); if (!str(profile, "photo").isEmpty()) { try { String encoded = str(profile, "photo"); byte[] bytes = Base64.decode(encoded.substring(encoded.indexOf(',') + 1), Base64.DEFAULT); android.graphics.Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); if (photo == null) throw new IllegalArgumentException(); avatar.setImageBitmap(photo); avatar.setImageTintList(null); avatar.setPadding(0,0,0,0); avatar.setClipToOutline(true); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); } catch (IllegalArgumentException ignored) {} } avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); tappable(avatar, tr("Manage my profile", "میرا پروفائل تبدیل کریں"), actions::profile); LinearLayout.LayoutParams greetingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); greetingParams.bottomMargin = dp(16); greeting.setLayoutParams(greetingParams);

        // Hero card: a white sale icon on translucent white, beside the summed purchase total.
        LinearLayout hero = NativeCustomerUi.hero(context, root); LinearLayout top = row(hero); icon(top, R.drawable.ic_sale, 0xFFFFFFFF, Color.argb(35,255,255,255), 44); LinearLayout money = grow(top);
        label(money, tr("TOTAL PURCHASES", "کل خریداری"), 11, Color.rgb(189,232,222), true); label(money, rs(total), 32, Color.WHITE, true);
        // The shop count is the size of the accounts array. The khata figure is the summed
        // outstanding balance, pushed to the right edge by weighted.
        LinearLayout stats = row(hero); stats.setPadding(0, dp(16), 0, 0); inline(stats, accounts.size() + tr(" connected shops", " منسلک دکانیں"), 12, Color.WHITE, false); TextView owed = label(stats, tr("Khata · ", "کھاتہ · ") + rs(due), 13, Color.WHITE, true); owed.setGravity(Gravity.END); weighted(owed);

        // Top and bottom margins separate the tile row from the hero above and from the shops
        // section below.
        LinearLayout actionRow = row(root); LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); actionParams.setMargins(0, dp(14), 0, dp(6)); actionRow.setLayoutParams(actionParams);
        // All three tiles take equal thirds of the row, because actionTile gives each one weight
        // 1.
        actionTile(actionRow, R.drawable.ic_scan, tr("Save receipt", "رسید جوڑیں"), TEAL, Color.rgb(222,244,236), actions::claim);
        actionTile(actionRow, R.drawable.ic_history_chart, tr("My history", "میری خریداری"), Color.rgb(105,77,169), Color.rgb(239,232,255), actions::history);
        actionTile(actionRow, R.drawable.ic_updates, tr("Shop updates", "نئی چیزیں"), Color.rgb(177,99,38), Color.rgb(255,237,214), actions::updates);

        // No link is shown for this heading. An empty accounts array shows a prompt to save a
        // receipt instead of shop cards.
        section(tr("My shops", "میری دکانیں"), "", null); if (accounts.size() == 0) empty(tr("Your shops will appear here", "آپ کی دکانیں یہاں نظر آئیں گی"), tr("Save a receipt to get started", "شروع کرنے کے لیے رسید جوڑیں"), R.drawable.ic_customer_shop);
        // The whole card opens the ledger for business_id, and its description joins the shop name
        // with the statement hint for screen readers. The secondary button inside it opens that
        // shop's purchase history instead. Both lambdas read account only when tapped.
        for (JsonElement item : accounts) { JsonObject account = item.getAsJsonObject(); LinearLayout shop = card(); LinearLayout title = row(shop); icon(title, R.drawable.ic_customer_shop, TEAL, Color.rgb(233,247,243), 48); LinearLayout text = grow(title); label(text, str(account, "business_name"), 16, INK, true); label(text, tr("Purchases ", "خریداری ") + rs(number(account, "total_purchases")), 12, MUTED, false); TextView arrow = label(title, "›", 28, TEAL, false); arrow.setLayoutParams(new LinearLayout.LayoutParams(dp(20), ViewGroup.LayoutParams.WRAP_CONTENT)); LinearLayout meta = row(shop); meta.setPadding(0, dp(10), 0, 0); inline(meta, tr("Outstanding khata", "بقایا کھاتہ"), 12, MUTED, false); TextView amount = label(meta, rs(number(account, "outstanding_balance")), 16, TEAL, true); weighted(amount); amount.setGravity(Gravity.END); tappable(shop, str(account, "business_name") + ", " + tr("View statement", "کھاتہ دیکھیں"), () -> actions.ledger(str(account,"business_id"))); NativeCustomerUi.secondary(context, shop, tr("View this shop’s purchases", "اس دکان کی خریداری دیکھیں"), () -> actions.shopHistory(str(account,"business_id"))); }

        // "See all" leads to the full history. An empty recent_invoices array shows the
        // no-receipts card.
        section(tr("Recent receipts", "حالیہ رسیدیں"), tr("See all", "سب دیکھیں"), actions::history); if (invoices.size() == 0) empty(tr("No receipts yet", "ابھی کوئی رسید نہیں"), tr("Your saved bills live here", "آپ کے محفوظ بل یہاں ملیں گے"), R.drawable.ic_receipt_outline);
        // Caps the list at four receipts; seven invoices render only indices 0 to 3, and two
        // render both.
        for (int i = 0; i < Math.min(4, invoices.size()); i++) receipt(invoices.get(i).getAsJsonObject());
    }

    /**
     * White rounded column holding an icon above a caption of at most two lines. The whole tile is
     * the touch target, and the caption doubles as its description.
     */
    private void actionTile(LinearLayout parent, int iconResourceId, String text, int tint, int background, Runnable action) {
        LinearLayout tile = NativeCustomerUi.column(context); tile.setGravity(Gravity.CENTER); tile.setPadding(dp(5), dp(14), dp(5), dp(10));
        tile.setBackground(NativeCustomerUi.background(context, 0xFFFFFFFF, 18)); parent.addView(tile); weighted(tile); icon(tile, iconResourceId, tint, background, 48); TextView caption = label(tile, text, 12, INK, true); caption.setGravity(Gravity.CENTER); caption.setMaxLines(2); tappable(tile, text, action);
    }
    /**
     * Strict parsing rejects an out-of-range month number, and the result is formatted as full
     * month name and year in the device's first locale. Any failure, including an empty value,
     * returns the input unchanged.
     */
    private String monthLabel(String value) { try { SimpleDateFormat source = new SimpleDateFormat("yyyy-MM", Locale.US); source.setLenient(false); return new SimpleDateFormat("MMMM yyyy", context.getResources().getConfiguration().getLocales().get(0)).format(source.parse(value)); } catch (Exception ignored) { return value; } }
    /**
     * month only feeds the label and the comparison; data already holds that month's figures.
     * offset is only tested for being above zero, to enable Previous.
     */
    void history(JsonObject data, String month, int offset) {
        LinearLayout header = row(root); MaterialButton back = NativeCustomerUi.secondary(context, header, tr("Back", "واپس"), actions::home);
        back.setLayoutParams(new LinearLayout.LayoutParams(dp(82), dp(52))); LinearLayout heading = grow(header); label(heading, tr("Purchase history", "خریداری کی تفصیل"), 22, INK, true); label(heading, tr("Your spending story", "آپ کے خرچ کا جائزہ"), 12, MUTED, false);
        // The arrows only report -1 or +1 to the caller; the centred label shows the month passed
        // in.
        LinearLayout nav = row(root); nav.setPadding(0, dp(8), 0, dp(12)); monthButton(nav, "‹", tr("Previous month", "پچھلا مہینہ"), () -> actions.month(-1)); TextView currentMonth = label(nav, monthLabel(month), 18, INK, true); weighted(currentMonth); currentMonth.setGravity(Gravity.CENTER); monthButton(nav, "›", tr("Next month", "اگلا مہینہ"), () -> actions.month(1));
        // A comparison that is absent or JSON null becomes an empty object, so every figure read
        // from it falls back to zero or an empty string.
        JsonObject comparison = data.has("comparison") && !data.get("comparison").isJsonNull() ? data.getAsJsonObject("comparison") : new JsonObject();
        LinearLayout hero = NativeCustomerUi.hero(context, root); LinearLayout top = row(hero); icon(top, R.drawable.ic_history_chart, Color.WHITE, Color.argb(35,255,255,255), 44); LinearLayout totals = grow(top); label(totals, tr("MONTHLY SPENDING", "ماہانہ خریداری"), 11, Color.rgb(195,235,225), true); label(totals, rs(number(data, "total_purchases")), 32, Color.WHITE, true);
        // count is shown as the raw string, so it is blank when absent. The in-progress note
        // appears only when the flag is present and true.
        LinearLayout stats = row(hero); stats.setPadding(0, dp(14), 0, 0); inline(stats, str(data, "count") + tr(" receipts", " رسیدیں"), 13, Color.WHITE, true); TextView avg = label(stats, tr("Avg ", "اوسط ") + rs(number(comparison, "average_receipt")), 13, Color.WHITE, true); weighted(avg); avg.setGravity(Gravity.END); if (comparison.has("in_progress") && comparison.get("in_progress").getAsBoolean()) label(hero, tr("Month in progress", "مہینہ ابھی جاری ہے"), 11, Color.rgb(195,235,225), false);
        // Static explanatory dialog; its single button just closes it.
        section(tr("Monthly comparison", "ماہانہ موازنہ"), tr("ⓘ Details", "ⓘ تفصیل"), () -> new MaterialAlertDialogBuilder(context)
            .setTitle(tr("How comparison works", "موازنہ کیسے ہوتا ہے"))
            .setMessage(tr("Pakistan calendar months. Compared with the full previous month, not matched days. Cash and credit purchases are included; khata repayments are not. A spending change is not a saving or a profit.", "پاکستانی مہینوں کے مطابق پورے پچھلے مہینے سے موازنہ، یکساں دنوں سے نہیں۔ نقد اور ادھار خریداری شامل ہے، کھاتے کی ادائیگی نہیں۔ خرچ کا فرق بچت یا منافع نہیں ہے۔"))
            .setPositiveButton(tr("Got it", "ٹھیک ہے"), null).show());
        // scale is the larger of the two totals and never below one, so both bar fractions stay at
        // or under 1 and the division cannot hit zero. For example, 800 against 1000 gives bars of
        // 0.8 and 1.0, and two zero totals give two empty tracks.
        LinearLayout graph = card(); BigDecimal current = number(data, "total_purchases"), previous = number(comparison, "previous_total"), scale = current.max(previous).max(BigDecimal.ONE);
        bar(graph, tr("Selected month", "منتخب مہینہ"), current, scale, TEAL); bar(graph, monthLabel(str(comparison, "previous_month")), previous, scale, Color.rgb(150,123,208));
        // The change comes from the server's difference field rather than being computed here. Its
        // sign picks the arrow and the sentence, and the amount is shown as an absolute value. The
        // percentage is shown as the server's string plus "%", or as the no-baseline text when it
        // is absent or null.
        BigDecimal delta = number(comparison, "difference"); LinearLayout diff = row(graph); diff.setPadding(0, dp(12), 0, 0); TextView change = label(diff, (delta.signum() > 0 ? "↑ " : delta.signum() < 0 ? "↓ " : "↔ ") + rs(delta.abs()), 20, INK, true); weighted(change); TextView pct = label(diff, comparison.has("percentage_change") && !comparison.get("percentage_change").isJsonNull() ? str(comparison, "percentage_change") + "%" : tr("No baseline", "پہلا ریکارڈ"), 12, MUTED, true); pct.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); label(graph, delta.signum()>0 ? tr("More spending than last month", "پچھلے مہینے سے زیادہ خرچ") : delta.signum()<0 ? tr("Less spending than last month", "پچھلے مہینے سے کم خرچ") : tr("No change in spending", "خرچ میں کوئی فرق نہیں"), 12, MUTED, false);
        section(tr("Receipts", "رسیدیں"), str(data, "count"), null); JsonArray receipts = list(data, "invoices"); if (receipts.size() == 0) empty(tr("A quiet month", "اس مہینے خریداری نہیں"), tr("Try another month to see your bills", "بل دیکھنے کے لیے دوسرا مہینہ منتخب کریں"), R.drawable.ic_receipt_outline);
        for (JsonElement item : receipts) receipt(item.getAsJsonObject());
        // The pager appears on any page past the first, or when more results exist. Previous is
        // disabled at offset 0, and Next is disabled without has_more.
        boolean hasMore = data.has("has_more") && data.get("has_more").getAsBoolean(); if (offset > 0 || hasMore) { LinearLayout pager = row(root); MaterialButton prev = NativeCustomerUi.secondary(context, pager, tr("Previous", "پچھلا"), () -> actions.page(-1)); weighted(prev); prev.setEnabled(offset > 0); MaterialButton next = NativeCustomerUi.secondary(context, pager, tr("Next", "اگلا"), () -> actions.page(1)); weighted(next); next.setEnabled(hasMore); }
    }
    /**
     * The arrow glyph is the visible text and description is what screen readers hear. The minimum
     * widths are zeroed so the fixed 48dp width actually holds.
     */
    private void monthButton(LinearLayout parent, String icon, String description, Runnable action) { MaterialButton button = NativeCustomerUi.secondary(context, parent, icon, action); button.setTextSize(24); button.setContentDescription(description); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(0,0,0,0); button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(52))); }
    /**
     * A title and amount row, then a 12dp-tall AmountBar filled to amount divided by scale;
     * doubles are used only for that fraction.
     */
    private void bar(LinearLayout parent, String title, BigDecimal amount, BigDecimal scale, int color) { LinearLayout line = row(parent); TextView t = label(line, title, 12, MUTED, false); weighted(t); TextView v = label(line, rs(amount), 15, INK, true); v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); View progress = new AmountBar(context, amount.doubleValue()/scale.doubleValue(), color); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12)); p.setMargins(0, dp(4), 0, dp(10)); parent.addView(progress, p); }
    /**
     * The 54dp start padding lines the invoice number up under the text column: a 42dp icon plus
     * the 12dp gap that grow adds. Tapping the card opens the invoice by its id.
     */
    private void receipt(JsonObject invoice) { LinearLayout card = card(); LinearLayout row = row(card); icon(row, R.drawable.ic_receipt_outline, TEAL, Color.rgb(230,245,239), 42); LinearLayout text = grow(row); label(text, str(invoice, "business_name"), 14, INK, true); label(text, CustomerDates.display(str(invoice, "date")), 11, MUTED, false); TextView total = label(row, rs(number(invoice, "total")), 17, INK, true); total.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)); TextView number = label(card, str(invoice, "invoice_number") + "   ›", 10, MUTED, false); number.setPadding(dp(54), dp(6), 0, 0); tappable(card, str(invoice,"business_name") + ", " + rs(number(invoice,"total")) + ", " + tr("View receipt", "رسید دیکھیں"), () -> actions.invoice(str(invoice,"id"))); }
    /**
     * A centred placeholder card with a 56dp icon, a bold title and a muted line of help.
     */
    private void empty(String title, String body, int icon) { LinearLayout card = card(); card.setGravity(Gravity.CENTER); icon(card, icon, TEAL, Color.rgb(232,247,241), 56); TextView t = label(card, title, 16, INK, true); t.setGravity(Gravity.CENTER); TextView sub = label(card, body, 12, MUTED, false); sub.setGravity(Gravity.CENTER); }

    /**
     * Draws a pill-shaped track with a coloured fill proportional to an amount.
     */
    private static final class AmountBar extends View {
        private final float fraction; private final int color; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The fraction is clamped to 0..1, so a negative amount draws an empty track. Screen
         * readers skip the bar because the amount already appears as text beside it.
         */
        AmountBar(Context context, double fraction, int color) { super(context); this.fraction = (float) Math.max(0, Math.min(1, fraction)); this.color = color; setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); }
        /**
         * A corner radius of h/2 makes both shapes pills. The fill is at least h wide so tiny
         * values still show a round dot: with w 300, h 12 and fraction 0.02, the raw fill of 6
         * becomes 12. In right-to-left layouts the fill grows from the right edge.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float h = getHeight(), w = getWidth(); paint.setColor(Color.rgb(237,241,246)); canvas.drawRoundRect(0,0,w,h,h/2,h/2,paint); if (fraction > 0) { paint.setColor(color); float fill = Math.max(h, w * fraction); boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL; canvas.drawRoundRect(rtl ? w-fill : 0,0,rtl ? w : fill,h,h/2,h/2,paint); } }
    }
}
