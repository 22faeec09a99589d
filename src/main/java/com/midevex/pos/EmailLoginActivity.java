/*
 * Runs a two-step screen that signs a user in, or resets a password, with an emailed eight-digit
 * code. requestCode sends the email and purpose, then stores the returned challenge id. proceed
 * then sends that id with the code, and with a new password when resetting. render rebuilds every
 * widget from the shared fields challenge, purpose, complete, busy and notice, so each state
 * change updates those fields before calling it. While the screen is started, a one-second clock
 * keeps the resend button's countdown current. A Bundle carries the step across recreation.
 */
package com.midevex.pos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class EmailLoginActivity extends AppCompatActivity {
    private ApiClient api;
    /**
     * An empty challenge means no code has been sent yet, so the screen is on its send step.
     * purpose is only ever "login" or "reset". notice is the status text, kept here so it outlives
     * each rebuild.
     */
    private String challenge = "", purpose = "login", emailValue = "", notice = "";
    private LinearLayout content;
    private TextInputEditText email, code, password, confirm;
    private MaterialButton submit, resend;
    private TextView message;
    private boolean busy;
    /**
     * This is the elapsedRealtime millisecond before which resending is refused. elapsedRealtime
     * is monotonic, so changing the wall clock cannot shorten the wait.
     */
    private long resendAt;
    /**
     * Set after a successful reset; from then on render shows no inputs.
     */
    private boolean complete;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            if (resend != null) {
                // Rounds the remaining time up to whole seconds. For example, 1500 ms left gives
                // (1500+999)/1000 = 2, and 1 ms left still shows 1. A past deadline clamps to 0.
                long seconds = Math.max(0, (resendAt - SystemClock.elapsedRealtime() + 999) / 1000);
                resend.setEnabled(!busy && seconds == 0);
                resend.setText(seconds > 0 ? "Resend in " + seconds + "s" : tr("Resend code", "کوڈ دوبارہ بھیجیں"));
            }
            // Reschedules itself every second; only removeCallbacks in onStop ends the loop.
            handler.postDelayed(this, 1000);
        }
    };
    private String tr(String en, String ur) { return NativeCustomerUi.tr(this, en, ur); }

    @Override protected void onCreate(Bundle saved) {
        // FLAG_SECURE blocks screenshots and recents previews of the codes and passwords typed
        // here.
        super.onCreate(saved); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        api = ApiClient.getInstance(this); purpose = getIntent().getStringExtra("purpose");
        // Any purpose other than "reset", including a missing extra, becomes "login". notice is
        // not restored, so a recreated screen starts with an empty status line.
        if (!"reset".equals(purpose)) purpose = "login"; if (saved != null) { challenge = saved.getString("challenge", ""); emailValue = saved.getString("email", ""); resendAt = saved.getLong("resendAt", 0); complete = saved.getBoolean("complete", false); }
        LinearLayout root = NativeCustomerUi.column(this); NativeCustomerUi.insets(root); setContentView(root);
        ScrollView scroller = new ScrollView(this); root.addView(scroller); content = NativeCustomerUi.column(this);
        int pad = NativeCustomerUi.dp(this, 22); content.setPadding(pad, pad, pad, pad); scroller.addView(content); render();
    }

    private void render() {
        // Clears the optional fields so that value() and busy() treat widgets absent from the new
        // layout as null, not as views that were removed.
        content.removeAllViews(); code = null; password = null; confirm = null; resend = null;
        NativeCustomerUi.section(this, content, "reset".equals(purpose) ? tr("Forgot password?", "پاس ورڈ بھول گئے؟") : tr("Sign in with email code", "ای میل کوڈ سے لاگ اِن"), tr("Use your registered sign-in email. The 8-digit code expires in 10 minutes.", "رجسٹرڈ ای میل استعمال کریں۔ آٹھ ہندسوں کا کوڈ دس منٹ تک کارآمد ہے۔"));
        if (!complete) {
            // The address is locked once a challenge exists, so the code is verified against the
            // email it was sent to.
            email = NativeCustomerUi.input(this, content, tr("Registered email", "رجسٹرڈ ای میل"), android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setText(emailValue); email.setEnabled(challenge.isEmpty() && !busy);
            if (!challenge.isEmpty()) {
                // Dropping the challenge returns to the send step; it is ignored while a request
                // is in flight.
                NativeCustomerUi.secondary(this, content, tr("Change email", "ای میل تبدیل کریں"), () -> { if (busy) return; challenge = ""; notice = ""; render(); });
                // The length filter caps input at eight characters. Turning off saving keeps the
                // framework from restoring a typed code.
                code = NativeCustomerUi.input(this, content, tr("8-digit code", "آٹھ ہندسوں کا کوڈ"), InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[] {new InputFilter.LengthFilter(8)}); code.setSaveEnabled(false);
                if ("reset".equals(purpose)) { password = NativeCustomerUi.input(this, content, tr("New password (12+ characters)", "نیا پاس ورڈ (کم از کم ۱۲ حروف)"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); confirm = NativeCustomerUi.input(this, content, tr("Confirm password", "پاس ورڈ دوبارہ لکھیں"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setSaveEnabled(false); confirm.setSaveEnabled(false); }
            }
            // The label follows the step, but every variant calls proceed, which picks the action
            // itself.
            submit = NativeCustomerUi.button(this, content, challenge.isEmpty() ? tr("Send code", "کوڈ بھیجیں") : "reset".equals(purpose) ? tr("Verify & reset password", "تصدیق اور پاس ورڈ تبدیل کریں") : tr("Verify & sign in", "تصدیق اور لاگ اِن"), this::proceed); submit.setEnabled(!busy);
            if (!challenge.isEmpty()) resend = NativeCustomerUi.secondary(this, content, tr("Resend code", "کوڈ دوبارہ بھیجیں"), this::requestCode);
        }
        message = NativeCustomerUi.text(this, content, notice, 16); message.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        NativeCustomerUi.text(this, content, tr("Never share your code. Check Spam if email is missing.", "اپنا کوڈ کسی کو نہ دیں۔ ای میل نہ ملے تو سپیم چیک کریں۔"), 14);
        NativeCustomerUi.secondary(this, content, tr("Back to password sign-in", "پاس ورڈ سے لاگ اِن پر واپس"), () -> { if (!busy) finish(); });
    }
    private String value(TextInputEditText field) { return field == null || field.getText() == null ? "" : field.getText().toString(); }
    /**
     * Resend is enabled by the same rule as the clock: not busy and the cooldown has passed.
     */
    private void busy(boolean value) { busy = value; if (submit != null) submit.setEnabled(!value); if (resend != null) resend.setEnabled(!value && SystemClock.elapsedRealtime() >= resendAt); }
    /**
     * The failure text is stored in notice as well as shown, so a later render keeps it.
     */
    private void error(ApiException failure) { busy(false); notice = failure.getMessage(); if (message != null) message.setText(notice); }

    private void requestCode() {
        // Stops a second request while one is pending, or before the 60-second cooldown ends.
        if (busy || SystemClock.elapsedRealtime() < resendAt) return;
        emailValue = value(email).trim(); if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) { email.setError(tr("Enter a valid email", "درست ای میل لکھیں")); return; }
        busy(true); JsonObject request = new JsonObject(); request.addProperty("email", emailValue); request.addProperty("purpose", purpose);
        api.authRequest("email-code/request", request, new ApiCallback<JsonElement>() {
            // The isDestroyed check drops callbacks that arrive after the activity is gone, since
            // there are no views left to update.
            @Override public void onError(ApiException failure) { if (!isDestroyed()) error(failure); }
            // Stores the new challenge, starts a 60-second cooldown and rebuilds into the code
            // step.
            @Override public void onSuccess(JsonElement result) { if (isDestroyed()) return; busy = false; JsonObject data = result.getAsJsonObject(); challenge = data.get("challenge_id").getAsString(); notice = data.get("message").getAsString(); resendAt = SystemClock.elapsedRealtime() + 60000; render(); }
        });
    }

    private void proceed() {
        // With no challenge yet, the submit button acts as "Send code".
        if (busy) return; if (challenge.isEmpty()) { requestCode(); return; }
        // Requires exactly eight ASCII digits.
        String enteredCode = value(code); if (!enteredCode.matches("[0-9]{8}")) { code.setError(tr("Enter 8 digits", "آٹھ ہندسے لکھیں")); return; }
        if ("reset".equals(purpose)) {
            // The new password must be 12 to 128 characters and equal to the confirmation; the
            // error is shown on the password field.
            String pass = value(password); if (pass.length() < 12 || pass.length() > 128 || !pass.equals(value(confirm))) { password.setError(tr("Use 12+ characters and matching passwords", "۱۲ یا زیادہ حروف اور یکساں پاس ورڈ لکھیں")); return; }
            busy(true); JsonObject request = new JsonObject(); request.addProperty("challenge_id", challenge); request.addProperty("code", enteredCode); request.addProperty("password", pass);
            api.authRequest("password-reset/complete", request, new ApiCallback<JsonElement>() {
                @Override public void onError(ApiException failure) { if (!isDestroyed()) error(failure); }
                // Logs out so no earlier session continues under the old password. Setting
                // complete leaves only the message and the back button.
                @Override public void onSuccess(JsonElement value) { if (isDestroyed()) return; api.logout(); busy = false; complete = true; notice = value.getAsJsonObject().get("message").getAsString(); render(); }
            });
        } else {
            busy(true);
            api.loginWithEmailCode(challenge, enteredCode, new ApiCallback<LoginResponse>() {
                @Override public void onError(ApiException failure) { if (!isDestroyed()) error(failure); }
                // Routes by role. "web" logs out and stays on this screen, "customer" opens
                // CustomerActivity, and any other role opens PosActivity. Clearing the task keeps
                // Back from returning to this screen.
                @Override public void onSuccess(LoginResponse result) { if (isDestroyed()) return; String destination = SessionDestination.forRole(result.getUser().getRole()); if ("web".equals(destination)) { api.logout(); busy(false); notice = "Platform owner: sign in at pos.store.example."; message.setText(notice); return; } startActivity(new Intent(EmailLoginActivity.this, "customer".equals(destination) ? CustomerActivity.class : PosActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish(); }
            });
        }
    }

    @Override protected void onStart() { super.onStart(); handler.post(clock); }
    @Override protected void onStop() { handler.removeCallbacks(clock); super.onStop(); }
    /**
     * The email is taken from the field's current text, so edits not yet sent survive recreation.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("challenge", challenge); state.putString("email", value(email).trim()); state.putLong("resendAt", resendAt); state.putBoolean("complete", complete); super.onSaveInstanceState(state); }
}
