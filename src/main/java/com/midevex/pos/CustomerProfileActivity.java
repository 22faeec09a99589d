package com.midevex.pos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The customer's own profile: the name, photo and contact details shops see, and whether shops
 * may send promotions. Loaded with GET customer/profile and saved with PUT customer/profile.
 */
public final class CustomerProfileActivity extends AppCompatActivity {
    private ApiClient api;
    private LinearLayout content;
    private TextView status;
    private ImageView avatar;
    private TextInputEditText name, phone, email;
    private CheckBox promotions;
    private MaterialButton save;
    /** A newly chosen photo as a data URL. Null while the shown photo is unchanged, so no photo is sent. */
    private String photo;
    private boolean busy;

    private final ActivityResultLauncher<String> picker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
        if (uri == null || avatar == null) return;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
            // Sample size doubles until both sides fit in 512 pixels; a profile photo is shown small.
            int sample = 1; while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 512) sample *= 2;
            bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
            Bitmap bitmap; try (InputStream in = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(in, null, bounds); }
            if (bitmap == null) throw new IllegalArgumentException();
            ByteArrayOutputStream encoded = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 80, encoded);
            photo = "data:image/jpeg;base64," + Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP);
            ImageLoader.load(avatar, photo, R.drawable.ic_person);
            status.setText(tr("Photo ready. Tap Save profile.", "تصویر تیار ہے۔ پروفائل محفوظ کریں دبائیں۔"));
        } catch (Exception error) { status.setText(tr("Cannot read this image", "تصویر نہیں کھل رہی")); }
    });

    private String tr(String en, String ur) { return NativeCustomerUi.tr(this, en, ur); }
    /** A missing key or JSON null reads as "". */
    private String s(JsonObject o, String key) { JsonElement e = o.get(key); return e == null || e.isJsonNull() ? "" : e.getAsString(); }
    private String value(TextInputEditText input) { return input.getText() == null ? "" : input.getText().toString().trim(); }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = ApiClient.getInstance(this);
        User user = api.getSessionStore().getUser();
        if (!api.getSessionStore().isLoggedIn() || user == null || !"customer".equals(user.getRole())) { openLogin(); return; }
        LinearLayout root = NativeCustomerUi.column(this); root.setBackgroundColor(Color.rgb(244, 248, 247));
        NativeCustomerUi.insets(root); setContentView(root);
        MaterialToolbar toolbar = new MaterialToolbar(this); toolbar.setTitle(tr("My profile", "میرا پروفائل"));
        toolbar.setTitleTextColor(Color.rgb(24, 49, 59)); toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_profile_back); toolbar.setNavigationContentDescription(tr("Back", "واپس")); toolbar.setNavigationOnClickListener(v -> finish());
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeCustomerUi.dp(this, 56)));
        status = NativeCustomerUi.text(this, root, "", 12); status.setTextColor(Color.rgb(105, 124, 135));
        status.setPadding(NativeCustomerUi.dp(this, 20), 0, NativeCustomerUi.dp(this, 20), 0); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content = NativeCustomerUi.column(this); int pad = NativeCustomerUi.dp(this, 16); content.setPadding(pad, pad, pad, pad); scroll.addView(content);
        load();
    }

    /** Clearing the task means Back cannot return here after the session ends. */
    private void openLogin() { startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)); finish(); }

    private void load() {
        busy = true; content.removeAllViews(); status.setText(tr("Loading…", "لوڈ ہو رہا ہے…"));
        api.customerRequest("GET", "profile", null, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement result) {
                if (isDestroyed() || isFinishing()) return;
                busy = false; status.setText(""); form(result.getAsJsonObject());
            }
            @Override public void onError(ApiException error) {
                if (isDestroyed() || isFinishing()) return;
                busy = false; if (error.getStatusCode() == 401) { api.logout(); openLogin(); return; }
                status.setText(error.getMessage()); NativeCustomerUi.button(CustomerProfileActivity.this, content, tr("Retry", "دوبارہ کوشش کریں"), CustomerProfileActivity.this::load);
            }
        });
    }

    private void form(JsonObject data) {
        content.removeAllViews(); photo = null;
        // profile_name is what shops see; the account's full_name fills it until one is saved.
        String shown = s(data, "profile_name").isEmpty() ? s(data, "full_name") : s(data, "profile_name");
        LinearLayout hero = NativeCustomerUi.hero(this, content); LinearLayout top = NativeCustomerUi.row(this, hero);
        avatar = new ImageView(this); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); avatar.setClipToOutline(true);
        avatar.setBackground(NativeCustomerUi.background(this, Color.rgb(221, 243, 236), 36)); avatar.setContentDescription(tr("Profile photo", "پروفائل کی تصویر"));
        top.addView(avatar, new LinearLayout.LayoutParams(NativeCustomerUi.dp(this, 72), NativeCustomerUi.dp(this, 72)));
        ImageLoader.load(avatar, s(data, "photo"), R.drawable.ic_person);
        LinearLayout names = NativeCustomerUi.column(this); LinearLayout.LayoutParams grow = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); grow.setMarginStart(NativeCustomerUi.dp(this, 14)); top.addView(names, grow);
        NativeCustomerUi.bold(this, names, shown, 22, Color.WHITE);
        TextView hint = NativeCustomerUi.text(this, names, tr("Shops you buy from see these details.", "جن دکانوں سے آپ خریدتے ہیں وہ یہ تفصیل دیکھتی ہیں۔"), 13); hint.setTextColor(Color.rgb(208, 234, 237));
        NativeCustomerUi.secondary(this, content, tr("Choose photo", "تصویر منتخب کریں"), () -> picker.launch("image/*"));
        LinearLayout card = NativeCustomerUi.card(this, content);
        NativeCustomerUi.section(this, card, tr("Your details", "آپ کی تفصیل"), tr("Phone and email help shops reach you about your orders.", "فون اور ای میل سے دکانیں آپ کے آرڈرز کے بارے میں رابطہ کر سکتی ہیں۔"));
        name = NativeCustomerUi.input(this, card, tr("Profile name", "پروفائل کا نام"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME); name.setText(shown);
        phone = NativeCustomerUi.input(this, card, tr("Contact phone", "رابطہ فون"), InputType.TYPE_CLASS_PHONE); phone.setText(s(data, "contact_phone"));
        email = NativeCustomerUi.input(this, card, tr("Contact email", "رابطہ ای میل"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setText(s(data, "contact_email"));
        promotions = new CheckBox(this); promotions.setText(tr("Shops may send me offers and promotions", "دکانیں مجھے آفرز اور پروموشن بھیج سکتی ہیں"));
        JsonElement allowed = data.get("promotions_allowed"); promotions.setChecked(allowed != null && allowed.isJsonPrimitive() && allowed.getAsBoolean()); card.addView(promotions);
        save = NativeCustomerUi.button(this, content, tr("Save profile", "پروفائل محفوظ کریں"), this::save);
    }

    private void save() {
        if (busy) return;
        JsonObject payload = new JsonObject();
        payload.addProperty("profile_name", value(name));
        payload.addProperty("contact_phone", value(phone));
        payload.addProperty("contact_email", value(email));
        payload.addProperty("promotions_allowed", promotions.isChecked());
        if (photo != null) payload.addProperty("photo", photo);
        busy = true; save.setEnabled(false); status.setText(tr("Saving…", "محفوظ ہو رہا ہے…"));
        api.customerRequest("PUT", "profile", payload, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement result) {
                if (isDestroyed() || isFinishing()) return;
                busy = false; save.setEnabled(true); photo = null; status.setText(tr("Profile saved", "پروفائل محفوظ ہو گیا"));
            }
            @Override public void onError(ApiException error) {
                if (isDestroyed() || isFinishing()) return;
                busy = false; save.setEnabled(true); if (error.getStatusCode() == 401) { api.logout(); openLogin(); return; }
                status.setText(error.getMessage());
            }
        });
    }
}
