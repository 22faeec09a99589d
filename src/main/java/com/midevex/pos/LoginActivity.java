/*
 * Signs a shop staff member or customer in and sends them to the home screen for their role. On
 * start it reads the stored session from the shared ApiClient. A session whose role maps to the
 * "web" destination is logged out and a notice is shown; any other live session skips the form and
 * goes straight to openPos. Otherwise the form is built, and login validates the input and calls
 * api.login. On success, openPos resolves the role again and replaces the task with
 * CustomerActivity or PosActivity.
 */
package com.midevex.pos;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

public final class LoginActivity extends AppCompatActivity {
    private ApiClient api;
    private TextInputEditText identity;
    private TextInputEditText password;
    private MaterialButton signIn;
    private LinearProgressIndicator progress;
    private TextView error;
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api=ApiClient.getInstance(this);
        User savedUser=api.getSessionStore().getUser();
        // A null stored user is treated as an empty role, so SessionDestination also decides that
        // case; web can only be true when a session exists.
        boolean web=api.getSessionStore().isLoggedIn()&&"web".equals(SessionDestination.forRole(savedUser==null?"":savedUser.getRole()));
        if(web)api.logout();
        // This check runs after the possible logout above, so only a non-web session reaches
        // openPos here, before any view is inflated; the return keeps the layout from being set.
        if(api.getSessionStore().isLoggedIn()){openPos();return;}
        setContentView(R.layout.activity_login);
        identity=findViewById(R.id.edit_identity); password=findViewById(R.id.edit_password);
        signIn=findViewById(R.id.button_sign_in); progress=findViewById(R.id.progress_login); error=findViewById(R.id.text_login_error);
        ((TextView)findViewById(R.id.text_login_title)).setText(NativeCustomerUi.tr(this,"Sign in to Tillpoint","ٹل پوائنٹ میں لاگ اِن کریں"));
        ((TextView)findViewById(R.id.text_login_subtitle)).setText(NativeCustomerUi.tr(this,"Shop billing or your personal purchases and khata.","دکان کی بلنگ یا اپنی خریداری اور کھاتے کی تفصیل۔"));
        ((TextView)findViewById(R.id.text_login_help)).setText(NativeCustomerUi.tr(this,"Shop staff and customers use their own account.","دکان کا عملہ اور گاہک اپنا اکاؤنٹ استعمال کریں۔"));
        // The web-role notice is shown only here, because error is assigned only after
        // setContentView.
        if(web){error.setText("Platform owner: use shop-portal.example. Sign in here with a shop or customer account.");error.setVisibility(View.VISIBLE);}
        // The cast requires the sign-in button's parent in activity_login to be a LinearLayout;
        // the extra buttons are appended after it in the order added.
        LinearLayout auth=(LinearLayout)signIn.getParent();
        MaterialButton register=new MaterialButton(this);
        register.setText(NativeCustomerUi.tr(this,"New customer? Create account","نئے گاہک؟ اکاؤنٹ بنائیں"));
        register.setAllCaps(false); auth.addView(register);
        register.setOnClickListener(v->startActivity(new Intent(this,CustomerRegisterActivity.class)));
        NativeCustomerUi.secondary(this,auth,NativeCustomerUi.tr(this,"Sign in with email code","ای میل کوڈ سے لاگ اِن"),()->startActivity(new Intent(this,EmailLoginActivity.class)));
        NativeCustomerUi.secondary(this,auth,NativeCustomerUi.tr(this,"Forgot password?","پاس ورڈ بھول گئے؟"),()->startActivity(new Intent(this,EmailLoginActivity.class).putExtra("purpose","reset")));
        findViewById(R.id.text_login_help).setContentDescription("Shop and customer sign in");
        signIn.setOnClickListener(v->login());
        // Done on the keyboard runs the same path as the button; other editor actions return false
        // so the default handling continues.
        password.setOnEditorActionListener((v,actionId,e)->{if(actionId==EditorInfo.IME_ACTION_DONE){login();return true;}return false;});
    }
    private void login(){
        // The identity is trimmed but the password is kept exactly as typed, so spaces around a
        // password are sent as entered.
        String identifier=value(identity), secret=password.getText()==null?"":password.getText().toString();
        if(identifier.isEmpty()){identity.setError(getString(R.string.identity_required));identity.requestFocus();return;}
        if(secret.isEmpty()){password.setError(getString(R.string.password_required));password.requestFocus();return;}
        // Controls are disabled before the request so a second tap cannot start a parallel login;
        // both callbacks clear the busy state first.
        setBusy(true);error.setVisibility(View.GONE);
        api.login(identifier,secret,new ApiCallback<LoginResponse>(){
            @Override public void onSuccess(LoginResponse response){setBusy(false);openPos();}
            @Override public void onError(ApiException exception){setBusy(false);error.setText(exception.getMessage());error.setVisibility(View.VISIBLE);}
        });
    }
    private void setBusy(boolean busy){signIn.setEnabled(!busy);identity.setEnabled(!busy);password.setEnabled(!busy);progress.setVisibility(busy?View.VISIBLE:View.GONE);signIn.setText(busy?R.string.signing_in:R.string.sign_in);}
    private String value(TextInputEditText field){return field.getText()==null?"":field.getText().toString().trim();}
    private void openPos(){
        User user=api.getSessionStore().getUser(); String destination=SessionDestination.forRole(user==null?"":user.getRole());
        if(destination.equals("web")){
            api.logout();
            error.setText("Platform owner: use shop-portal.example. Sign in here with a shop or customer account.");
            error.setVisibility(View.VISIBLE);
            return;
        }
        // Any destination other than customer, including an unknown role, opens PosActivity;
        // new-task plus clear-task drops this screen from the back stack, and finish closes it.
        startActivity(new Intent(this,destination.equals("customer")?CustomerActivity.class:PosActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
