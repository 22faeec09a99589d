/*
 * Builds a scrolling customer sign-up form in code through NativeCustomerUi, validates it locally,
 * then sends it to ApiClient.registerCustomer. The busy flag locks the form and the sign-in link
 * while a request is in flight. On success the password fields are cleared and CustomerActivity
 * starts as a fresh task; on failure the server message is shown and the form unlocks. Only name
 * and phone survive activity recreation; passwords must be retyped.
 */
package com.midevex.pos;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

public final class CustomerRegisterActivity extends AppCompatActivity {
    private TextInputEditText name, phone, password, confirmation;
    private TextView error;
    private MaterialButton submit;
    /**
     * True between a submitted request and its error callback; on success it stays true while the
     * activity finishes.
     */
    private boolean busy;

    /**
     * Picks the English or Urdu string, with the choice made by NativeCustomerUi.
     */
    private String tr(String english, String urdu) {
        return NativeCustomerUi.tr(this, english, urdu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = NativeCustomerUi.column(this);
        NativeCustomerUi.insets(root);
        setContentView(root);
        ScrollView scroll = new ScrollView(this);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout page = NativeCustomerUi.column(this);
        int padding = NativeCustomerUi.dp(this, 20);
        page.setPadding(padding, padding, padding, padding);
        scroll.addView(page);
        NativeCustomerUi.text(this, page, tr("Greenz Customer", "گرینز کسٹمر"), 28);
        NativeCustomerUi.text(this, page, tr("Create your account to save receipts and track purchases and khata across shops.",
                "رسیدیں محفوظ کرنے اور خریداری و کھاتہ دیکھنے کے لیے اکاؤنٹ بنائیں۔"), 16);
        name = NativeCustomerUi.input(this, page, tr("Full name", "پورا نام"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        phone = NativeCustomerUi.input(this, page, tr("Mobile number", "موبائل نمبر"),
                InputType.TYPE_CLASS_PHONE);
        password = NativeCustomerUi.input(this, page,
                tr("Password (at least 8 characters)", "پاس ورڈ (کم از کم 8 حروف)"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmation = NativeCustomerUi.input(this, page,
                tr("Confirm password", "پاس ورڈ دوبارہ لکھیں"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Restores the fields written by onSaveInstanceState; the password fields stay empty by
        // design of that method.
        if (savedInstanceState != null) {
            name.setText(savedInstanceState.getString("name", ""));
            phone.setText(savedInstanceState.getString("phone", ""));
        }
        // Empty until an API error arrives; the polite live region lets screen readers announce
        // the message when it is set.
        error = NativeCustomerUi.text(this, page, "", 14);
        error.setTextColor(getColor(R.color.greenz_error));
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        submit = NativeCustomerUi.button(this, page,
                tr("Create customer account", "گاہک کا اکاؤنٹ بنائیں"), this::register);
        // Ignored while busy so the user cannot leave mid-request.
        NativeCustomerUi.button(this, page, tr("Already registered? Sign in", "اکاؤنٹ موجود ہے؟ سائن اِن کریں"),
                () -> { if (!busy) finish(); });
    }

    /**
     * Returns an empty string when the field has no text, so callers can trim and measure without
     * null checks.
     */
    private String value(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString();
    }

    /**
     * Checks run in order and stop at the first failure, so only one field shows an error at a
     * time. Name and phone are trimmed before length checks (for example "  Ali  " becomes "Ali",
     * length 3, which passes the 2–160 rule), while the password is checked untrimmed against
     * 8–128 characters and must equal the confirmation exactly.
     */
    private void register() {
        if (busy) return;
        String fullName = value(name).trim();
        String mobile = value(phone).trim();
        String secret = value(password);
        if (fullName.length() < 2 || fullName.length() > 160) {
            name.setError(tr("Enter your full name", "پورا نام لکھیں")); return;
        }
        if (mobile.length() < 7 || mobile.length() > 32) {
            phone.setError(tr("Enter a valid mobile number", "درست موبائل نمبر لکھیں")); return;
        }
        if (secret.length() < 8 || secret.length() > 128) {
            password.setError(tr("Use 8 to 128 characters", "8 سے 128 حروف استعمال کریں")); return;
        }
        if (!secret.equals(value(confirmation))) {
            confirmation.setError(tr("Passwords do not match", "پاس ورڈ ایک جیسے نہیں ہیں")); return;
        }
        // Locking happens before the call so a second tap cannot start a duplicate registration.
        setBusy(true); error.setText("");
        ApiClient.getInstance(this).registerCustomer(fullName, mobile, secret, new ApiCallback<LoginResponse>() {
            @Override public void onSuccess(LoginResponse response) {
                // The response can arrive after the user left or the activity was destroyed;
                // touching views then is skipped.
                if (isDestroyed() || isFinishing()) return;
                password.setText(""); confirmation.setText("");
                // NEW_TASK with CLEAR_TASK empties the back stack, so Back from CustomerActivity
                // does not return to this form.
                startActivity(new Intent(CustomerRegisterActivity.this, CustomerActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
            @Override public void onError(ApiException exception) {
                if (isDestroyed() || isFinishing()) return;
                setBusy(false); error.setText(exception.getMessage());
            }
        });
    }

    /**
     * Disables every input and the submit button together and swaps the button label, keeping the
     * visible state in step with busy.
     */
    private void setBusy(boolean value) {
        busy = value; submit.setEnabled(!value); name.setEnabled(!value); phone.setEnabled(!value);
        password.setEnabled(!value); confirmation.setEnabled(!value);
        submit.setText(tr(value ? "Creating account…" : "Create customer account",
                value ? "اکاؤنٹ بن رہا ہے…" : "گاہک کا اکاؤنٹ بنائیں"));
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Only name and phone are saved; the passwords are left out of the saved state.
        outState.putString("name", value(name)); outState.putString("phone", value(phone));
        super.onSaveInstanceState(outState);
    }
}
