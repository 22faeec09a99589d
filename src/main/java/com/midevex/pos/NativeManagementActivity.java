/*
 * Lets a signed-in business owner list, create, edit, archive and restore branches, and list,
 * create, edit, enable, disable and reset passwords for staff, all through ApiClient business
 * requests. A single content column is redrawn from scratch for either the list (mode "list",
 * split by tab) or one editor form (mode "branch", "staff" or "password"). Each form keeps its
 * inputs in field maps that snapshot() turns into a JSON payload. Requests go through load() and
 * write(), which share the busy flag and the generation counter, so only one request runs at a
 * time and replies that arrive after the screen has moved on are dropped. Mode, tab, draft and
 * cached branches survive recreation through the saved-state bundle, and a main-thread handler
 * refreshes the list every 15 seconds while the activity is started.
 */
package com.midevex.pos;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/** Complete native branch and staff lifecycle for business owners. */
public final class NativeManagementActivity extends AppCompatActivity {
    private ApiClient api;
    private LinearLayout body;
    private TextView message;
    private ScrollView scroll;
    /**
     * Which list the list view shows: "branches" or "staff".
     */
    private String tab = "branches";
    /**
     * Screen state: "list", or the editor name "branch", "staff" or "password"; load() only runs
     * in "list", and back or cancel use it to decide between closing the screen and discarding the
     * form.
     */
    private String mode = "list";
    /**
     * Server id of the record being edited; empty means a new record, which makes the forms POST
     * and shows the create-only password fields.
     */
    private String editingId = "";
    /**
     * Working copy of the record behind the open form; fields are prefilled from it, and on state
     * save it is replaced by snapshot() so typed values survive recreation.
     */
    private JsonObject draft = new JsonObject();
    /**
     * Last fetched lists, archived branches included; drawList() renders only from these cached
     * arrays.
     */
    private JsonArray branches = new JsonArray();
    private JsonArray staff = new JsonArray();
    /**
     * Form inputs by JSON key, in insertion order; snapshot() walks this map to build payloads, so
     * only fields created for the current form are sent.
     */
    private final Map<String, TextInputEditText> fields = new LinkedHashMap<>();
    /**
     * Checkboxes keyed by permission key, and on the next line by branch id; checked() turns the
     * ticked keys into a JSON array.
     */
    private final Map<String, MaterialCheckBox> permissions = new LinkedHashMap<>();
    private final Map<String, MaterialCheckBox> branchChecks = new LinkedHashMap<>();
    private Spinner roles;
    /**
     * True while a request is in flight; every entry point that starts a request or opens an
     * editor returns early while it is set.
     */
    private boolean busy;
    /**
     * Set between onStart and onStop so the refresh runnable stops rescheduling itself once the
     * activity is not visible.
     */
    private boolean active;
    /**
     * Bumped whenever a request starts or an editor opens; each callback captures the value it
     * started with, and live() drops the callback if the counter has moved on.
     */
    private int generation;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs 15 s after onStart and then reposts itself every 15 s; it reloads quietly only in list
     * mode, so an open form is never overwritten, and load() also skips while busy.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!active) return;
            if ("list".equals(mode)) load(true);
            handler.postDelayed(this, 15000);
        }
    };

    private String tr(String en, String ur) { return NativeCustomerUi.tr(this, en, ur); }
    /**
     * Missing keys and JSON nulls read as the empty string, which callers treat as "not set"; for
     * example, an empty id means a new record.
     */
    private String text(JsonObject item, String key) {
        JsonElement value = item.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : "";
    }
    /**
     * A record without an "active" key counts as active.
     */
    private boolean enabled(JsonObject item) { return !item.has("active") || item.get("active").getAsBoolean(); }
    private JsonArray arr(JsonObject item, String key) {
        return item.has(key) && item.get(key).isJsonArray() ? item.getAsJsonArray(key) : new JsonArray();
    }
    /**
     * Collects the array's values into an ordered set, dropping duplicates, for quick contains()
     * checks.
     */
    private Set<String> strings(JsonArray source) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonElement item : source) out.add(item.getAsString());
        return out;
    }
    private TextView text(LinearLayout parent, String value, int sp) {
        return NativeCustomerUi.text(this, parent, value, sp);
    }
    private LinearLayout card() {
        return NativeCustomerUi.card(this, body);
    }
    private MaterialButton button(LinearLayout parent, String label, Runnable action) {
        return NativeCustomerUi.button(this, parent, label, action);
    }
    private void status(String value) { message.setText(value); }
    /**
     * A callback may act only if the activity is still alive and no newer request or editor change
     * has happened since it started; for example, a load started as run 4 is ignored once edit()
     * has moved the counter to 5.
     */
    private boolean live(int run) { return !isDestroyed() && !isFinishing() && run == generation; }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = ApiClient.getInstance(this);
        User user = api.getSessionStore().getUser();
        // Anyone other than a business owner leaves immediately.
        if (user == null || !"business_owner".equals(user.getRole())) { finish(); return; }
        // On recreation, restores the screen state; only branches are restored, not staff, because
        // the staff form needs branches for its checkboxes.
        if (saved != null) {
            tab = saved.getString("tab", "branches");
            mode = saved.getString("mode", "list");
            editingId = saved.getString("editingId", "");
            try {
                draft = JsonParser.parseString(saved.getString("draft", "{}")).getAsJsonObject();
                branches = JsonParser.parseString(saved.getString("branches", "[]")).getAsJsonArray();
            } catch (RuntimeException error) { mode = "list"; }
        }
        LinearLayout root = NativeCustomerUi.column(this);
        NativeCustomerUi.insets(root);
        root.setBackgroundColor(getColor(R.color.greenz_background));
        setContentView(root);
        com.google.android.material.appbar.MaterialToolbar toolbar = new com.google.android.material.appbar.MaterialToolbar(this);
        toolbar.setTitle(tr("Branches & staff", "برانچز اور عملہ"));
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeCustomerUi.dp(this, 60)));
        // Like the system back button, this closes the screen from the list and otherwise asks
        // whether to discard the open form.
        toolbar.getMenu().add(tr("Back to shop", "دکان پر واپس"))
                .setOnMenuItemClickListener(item -> { leave(); return true; });
        // Manual refresh is ignored while a form is open so typed input is not replaced.
        toolbar.getMenu().add(tr("Refresh", "تازہ کریں"))
                .setOnMenuItemClickListener(item -> { if ("list".equals(mode)) load(false); return true; });
        message = text(root, "", 14);
        message.setPadding(NativeCustomerUi.dp(this, 16), 0, NativeCustomerUi.dp(this, 16), 0);
        // A polite live region makes screen readers announce status and error text changes.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        scroll = new ScrollView(this);
        // Zero height with weight 1 lets the scroll area take all the space left under the toolbar
        // and status line.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        body = NativeCustomerUi.column(this);
        int pad = NativeCustomerUi.dp(this, 16);
        body.setPadding(pad, pad, pad, pad);
        scroll.addView(body);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if ("list".equals(mode)) finish(); else cancelEditor();
            }
        });
        // Reopens the form that was open before recreation, prefilled from the restored draft;
        // otherwise fetches the list.
        if ("branch".equals(mode)) branchForm();
        else if ("staff".equals(mode)) staffForm();
        else if ("password".equals(mode)) passwordForm();
        else load(false);
    }

    @Override protected void onStart() {
        super.onStart();
        active = true;
        // The first refresh comes one full interval after becoming visible, because onCreate
        // already loads once.
        handler.postDelayed(refresh, 15000);
    }
    @Override protected void onStop() {
        active = false;
        // Stops the pending refresh so no request starts while the activity is in the background.
        handler.removeCallbacks(refresh);
        super.onStop();
    }

    private void leave() {
        if ("list".equals(mode)) finish();
        else cancelEditor();
    }

    private void cancelEditor() {
        // Ignored while a request is in flight, so a pending save finishes before the form can be
        // discarded.
        if (busy) return;
        new MaterialAlertDialogBuilder(this)
                .setMessage(tr("Discard unsaved changes?", "غیر محفوظ تبدیلیاں ختم کریں؟"))
                .setNegativeButton(tr("Keep editing", "ترمیم جاری رکھیں"), null)
                .setPositiveButton(tr("Discard", "ختم کریں"), (dialog, which) -> {
                    // The mode is switched before load(), which refuses to run unless the mode is
                    // "list"; the form stays on screen until the reload draws the list.
                    mode = "list";
                    load(false);
                }).show();
    }

    private void load(boolean quiet) {
        // Skips when a request is running or a form is open, which also stops the timed refresh
        // from replacing a form.
        if (busy || !"list".equals(mode)) return;
        busy = true;
        int run = ++generation;
        // Remembered so a quiet timed refresh can return the user to the same place instead of
        // jumping to the top.
        int previousScroll = scroll.getScrollY();
        if (!quiet) status(tr("Loading…", "لوڈ ہو رہا ہے…"));
        // Branches and staff are fetched one after the other, and nextBranches is held until staff
        // arrives, so the two cached lists are swapped together or not at all.
        api.businessRequest("GET", "branches?include_archived=true", null, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement branchValue) {
                if (!live(run)) return;
                JsonArray nextBranches = branchValue.getAsJsonArray();
                api.businessRequest("GET", "staff", null, new ApiCallback<JsonElement>() {
                    @Override public void onSuccess(JsonElement staffValue) {
                        if (!live(run)) return;
                        busy = false;
                        branches = nextBranches;
                        staff = staffValue.getAsJsonArray();
                        drawList();
                        status(tr("Updated", "تازہ ہو گیا"));
                        // Posted so the scroll happens after the redrawn content is laid out;
                        // quiet refreshes restore the earlier offset, and all other loads go to
                        // the top.
                        scroll.post(() -> scroll.scrollTo(0, quiet ? previousScroll : 0));
                    }
                    @Override public void onError(ApiException error) { fail(run, error); }
                });
            }
            @Override public void onError(ApiException error) { fail(run, error); }
        });
    }

    /**
     * Shared error path for load() and write(): it clears busy only for the current run, and a 401
     * logs out and restarts at the login screen with a cleared task.
     */
    private void fail(int run, ApiException error) {
        if (!live(run)) return;
        busy = false;
        if (error.getStatusCode() == 401) {
            api.logout();
            startActivity(new Intent(this, LoginActivity.class).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        } else {
            status(error.getMessage());
            // A Retry button is added only when nothing is drawn, such as after a failed first
            // load; if a form is showing, it stays so the user can correct it and resend.
            if (body.getChildCount() == 0) button(body, tr("Retry", "دوبارہ کوشش کریں"),
                    () -> load(false));
        }
    }

    private void drawList() {
        // Drops references to the previous form's inputs and role spinner, since those views are
        // about to be removed.
        fields.clear();
        roles = null;
        body.removeAllViews();
        LinearLayout tabs = card();
        // Tab buttons redraw the list from the cached arrays without a network call; the counts
        // are the sizes of the cached arrays.
        button(tabs, tr("Branches", "برانچز") + " (" + branches.size() + ")", () -> {
            tab = "branches"; drawList(); scroll.scrollTo(0, 0);
        });
        button(tabs, tr("Staff", "عملہ") + " (" + staff.size() + ")", () -> {
            tab = "staff"; drawList(); scroll.scrollTo(0, 0);
        });
        text(body, "branches".equals(tab)
                ? tr("Business locations", "کاروباری مقامات") : tr("Team access", "عملے کی رسائی"), 24);
        button(body, "branches".equals(tab)
                ? tr("Add branch", "برانچ شامل کریں") : tr("Add staff member", "عملہ شامل کریں"),
                () -> edit(new JsonObject(), "branches".equals(tab) ? "branch" : "staff"));
        if ("branches".equals(tab)) {
            // Archived branches are listed too, with a Restore action in place of Archive.
            for (JsonElement value : branches) {
                JsonObject branch = value.getAsJsonObject();
                LinearLayout row = card();
                text(row, text(branch, "name"), 22);
                text(row, enabled(branch) ? tr("Active", "فعال") : tr("Archived", "آرکائیو شدہ"), 16);
                text(row, text(branch, "address"), 16);
                text(row, text(branch, "phone"), 16);
                button(row, tr("Edit branch", "برانچ کی ترمیم"), () -> edit(branch, "branch"));
                button(row, enabled(branch) ? tr("Archive branch", "برانچ آرکائیو کریں")
                        : tr("Restore branch", "برانچ بحال کریں"), () -> confirmBranch(branch));
            }
        } else {
            if (staff.size() == 0) text(body, tr("No staff accounts yet.", "ابھی عملے کا کوئی اکاؤنٹ نہیں۔"), 17);
            for (JsonElement value : staff) {
                JsonObject person = value.getAsJsonObject();
                LinearLayout row = card();
                text(row, text(person, "full_name"), 22);
                text(row, text(person, "role") + " · " + (enabled(person) ? tr("Active", "فعال")
                        : tr("Disabled", "غیر فعال")), 17);
                text(row, text(person, "email") + " " + text(person, "phone"), 15);
                StringJoiner joiner = new StringJoiner(", ");
                // Joins the names of the person's assigned branch objects, for example "Main,
                // Airport".
                for (JsonElement branch : arr(person, "branches")) joiner.add(text(branch.getAsJsonObject(), "name"));
                text(row, joiner.toString(), 16);
                text(row, arr(person, "permissions").size() + " "
                        + tr("permissions", "اجازتیں"), 15);
                button(row, tr("Edit staff access", "عملے کی رسائی میں ترمیم"), () -> edit(person, "staff"));
                button(row, enabled(person) ? tr("Disable staff", "عملہ غیر فعال کریں")
                        : tr("Enable staff", "عملہ فعال کریں"), () -> confirmStaff(person));
                button(row, tr("Reset password", "پاس ورڈ تبدیل کریں"), () -> edit(person, "password"));
            }
        }
    }

    private void edit(JsonObject source, String nextMode) {
        // generation++ turns any reply to a request started for the old screen into a no-op; the
        // busy check already ensures no request is running.
        if (busy) return;
        generation++;
        mode = nextMode;
        editingId = text(source, "id");
        // Deep copy, so changes to the draft never touch the cached list entry.
        draft = source.deepCopy();
        status("");
        // Staff drafts need branch_ids; a restored draft already has them, while a server record
        // only has nested branch objects, so their ids are extracted here.
        if ("staff".equals(mode) && !draft.has("branch_ids")) {
            JsonArray selected = new JsonArray();
            for (JsonElement branch : arr(source, "branches")) selected.add(text(branch.getAsJsonObject(), "id"));
            // A new staff member starts with the first active branch ticked; for branches [A
            // archived, B active, C active], the list is [B].
            if (editingId.isEmpty()) {
                for (JsonElement branch : branches) {
                    JsonObject value = branch.getAsJsonObject();
                    if (enabled(value)) { selected.add(text(value, "id")); break; }
                }
            }
            draft.add("branch_ids", selected);
        }
        if ("branch".equals(mode)) branchForm();
        else if ("staff".equals(mode)) staffForm();
        else passwordForm();
        scroll.scrollTo(0, 0);
    }

    /**
     * Every form starts from an empty body and empty input maps, so snapshot() and checked() see
     * only the current form's controls.
     */
    private void startForm(String title) {
        body.removeAllViews();
        fields.clear();
        permissions.clear();
        branchChecks.clear();
        roles = null;
        text(body, title, 24);
    }

    private TextInputEditText field(String key, String label, int inputType) {
        TextInputEditText input = NativeCustomerUi.input(this, body, label, inputType);
        input.setText(text(draft, key));
        fields.put(key, input);
        return input;
    }
    /**
     * Reads the raw, untrimmed text; a key with no field yields the empty string.
     */
    private String value(String key) {
        TextInputEditText input = fields.get(key);
        return input != null && input.getText() != null ? input.getText().toString() : "";
    }
    /**
     * Requires at least length characters after trimming, and the key must belong to a field on
     * the current form; for name "  a " and length 2, the check fails and the field shows
     * Required.
     */
    private boolean minimum(String key, int length) {
        if (value(key).trim().length() >= length) return true;
        fields.get(key).setError(tr("Required", "ضروری"));
        fields.get(key).requestFocus();
        return false;
    }

    private void branchForm() {
        startForm(editingId.isEmpty() ? tr("Add branch", "برانچ شامل کریں")
                : tr("Edit branch", "برانچ کی ترمیم"));
        field("name", tr("Branch name", "برانچ کا نام"), android.text.InputType.TYPE_CLASS_TEXT);
        field("address", tr("Address", "پتہ"), android.text.InputType.TYPE_CLASS_TEXT);
        field("phone", tr("Phone", "فون"), android.text.InputType.TYPE_CLASS_PHONE);
        button(body, tr("Save branch", "برانچ محفوظ کریں"), () -> {
            // The branch name needs two trimmed characters; an empty editingId means POST to
            // branches, otherwise PATCH to branches/{id}.
            if (busy || !minimum("name", 2)) return;
            JsonObject payload = snapshot();
            write(editingId.isEmpty() ? "POST" : "PATCH",
                    editingId.isEmpty() ? "branches" : "branches/" + editingId, payload);
        });
        button(body, tr("Cancel", "منسوخ"), this::cancelEditor);
    }

    private void staffForm() {
        startForm(editingId.isEmpty() ? tr("Add staff member", "عملہ شامل کریں")
                : tr("Edit staff access", "عملے کی رسائی میں ترمیم"));
        field("full_name", tr("Full name", "پورا نام"), android.text.InputType.TYPE_CLASS_TEXT);
        field("email", tr("Email (or provide mobile)", "ای میل (یا موبائل دیں)"),
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        field("phone", tr("Mobile (or provide email)", "موبائل (یا ای میل دیں)"),
                android.text.InputType.TYPE_CLASS_PHONE);
        // Password fields exist only when creating; existing staff change passwords through the
        // reset form.
        if (editingId.isEmpty()) {
            field("password", tr("Temporary password (8+ characters)", "عارضی پاس ورڈ (کم از کم 8 حروف)"),
                    android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            field("confirmation", tr("Confirm password", "پاس ورڈ دوبارہ لکھیں"),
                    android.text.InputType.TYPE_CLASS_TEXT
                            | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // The role defaults to cashier; only "manager" selects spinner position 1, so any other
        // stored role shows as cashier.
        String currentRole = text(draft, "role").isEmpty() ? "cashier" : text(draft, "role");
        text(body, tr("Role", "کردار"), 17);
        roles = new Spinner(this);
        roles.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{tr("Cashier", "کیشیئر"), tr("Manager", "مینیجر")}));
        roles.setSelection("manager".equals(currentRole) ? 1 : 0);
        body.addView(roles, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeCustomerUi.dp(this, 52)));
        text(body, tr("Assigned active branches", "مقررہ فعال برانچز"), 20);
        // Only active branches get a checkbox, so an assigned branch that is archived cannot be
        // ticked and is absent from the branch_ids that snapshot() sends.
        Set<String> selected = strings(arr(draft, "branch_ids"));
        for (JsonElement value : branches) {
            JsonObject branch = value.getAsJsonObject();
            if (!enabled(branch)) continue;
            MaterialCheckBox check = new MaterialCheckBox(this);
            check.setText(text(branch, "name"));
            check.setChecked(selected.contains(text(branch, "id")));
            body.addView(check);
            branchChecks.put(text(branch, "id"), check);
        }
        text(body, tr("Permissions", "اجازتیں"), 20);
        // Saved permissions win over role defaults, so an edited record or a restored draft keeps
        // its exact choices.
        Set<String> current = draft.has("permissions") ? strings(arr(draft, "permissions"))
                : StaffPermissions.defaults(currentRole);
        for (int index = 0; index < StaffPermissions.KEYS.length; index++) {
            String key = StaffPermissions.KEYS[index];
            MaterialCheckBox check = new MaterialCheckBox(this);
            check.setText(tr(StaffPermissions.EN[index], StaffPermissions.UR[index]));
            check.setChecked(current.contains(key));
            body.addView(check);
            permissions.put(key, check);
        }
        // A one-element array lets the anonymous listener update the last applied role.
        String[] lastRole = {currentRole};
        roles.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> parent, View view,
                    int position, long id) {
                String next = position == 1 ? "manager" : "cashier";
                // The spinner also reports its initial selection; because that matches lastRole,
                // this guard keeps saved permissions from being reset to defaults.
                if (next.equals(lastRole[0])) return;
                lastRole[0] = next;
                // A real role change replaces every permission tick with the new role's defaults.
                Set<String> defaults = StaffPermissions.defaults(next);
                for (Map.Entry<String, MaterialCheckBox> entry : permissions.entrySet()) {
                    entry.getValue().setChecked(defaults.contains(entry.getKey()));
                }
            }
            @Override public void onNothingSelected(android.widget.AdapterView<?> parent) { }
        });
        text(body, tr("Changing role resets its permission defaults. Review every permission before saving. Server checks apply to every request.",
                "کردار بدلنے سے اس کی بنیادی اجازتیں لگیں گی۔ محفوظ کرنے سے پہلے ہر اجازت چیک کریں۔ سرور ہر درخواست کی جانچ کرتا ہے۔"), 14);
        button(body, tr("Save staff access", "عملے کی رسائی محفوظ کریں"), this::saveStaff);
        button(body, tr("Cancel", "منسوخ"), this::cancelEditor);
    }

    private JsonArray checked(Map<String, MaterialCheckBox> source) {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, MaterialCheckBox> entry : source.entrySet()) {
            if (entry.getValue().isChecked()) out.add(entry.getKey());
        }
        return out;
    }
    /**
     * Builds the payload from the current form's inputs with trimmed values; password and
     * confirmation are left out, so they never land in the draft or the saved state.
     */
    private JsonObject snapshot() {
        JsonObject object = new JsonObject();
        for (String key : fields.keySet()) {
            if (!key.equals("password") && !key.equals("confirmation")) object.addProperty(key, value(key).trim());
        }
        // roles and the checkbox maps exist only in the staff form, so this part runs only there.
        if ("staff".equals(mode)) {
            object.addProperty("role", roles.getSelectedItemPosition() == 1 ? "manager" : "cashier");
            object.add("branch_ids", checked(branchChecks));
            object.add("permissions", checked(permissions));
        }
        return object;
    }

    /**
     * Checks run in order and stop at the first failure: name, an email or mobile present, email
     * format, mobile length of 7 to 32 after trimming, at least one branch, and for new staff a
     * valid password.
     */
    private void saveStaff() {
        if (busy || !minimum("full_name", 2)) return;
        JsonObject payload = snapshot();
        if (text(payload, "email").isEmpty() && text(payload, "phone").isEmpty()) {
            status(tr("Provide an email or mobile for sign in.", "لاگ اِن کے لیے ای میل یا موبائل دیں۔"));
            return;
        }
        if (!text(payload, "email").isEmpty()
                && !android.util.Patterns.EMAIL_ADDRESS.matcher(text(payload, "email")).matches()) {
            fields.get("email").setError(tr("Invalid email", "ای میل درست نہیں"));
            return;
        }
        if (!text(payload, "phone").isEmpty()
                && (text(payload, "phone").length() < 7 || text(payload, "phone").length() > 32)) {
            fields.get("phone").setError(tr("Invalid mobile", "موبائل درست نہیں"));
            return;
        }
        if (arr(payload, "branch_ids").size() == 0) {
            status(tr("Select at least one active branch.", "کم از کم ایک فعال برانچ منتخب کریں۔"));
            return;
        }
        if (editingId.isEmpty()) {
            if (!validPassword()) return;
            payload.addProperty("password", value("password"));
        }
        // Blank contact fields are sent as JSON null rather than as empty strings.
        if (text(payload, "email").isEmpty()) payload.add("email", com.google.gson.JsonNull.INSTANCE);
        if (text(payload, "phone").isEmpty()) payload.add("phone", com.google.gson.JsonNull.INSTANCE);
        // The dialog summarises the name, role and counts; confirming sends POST to staff for a
        // new record, or PATCH to staff/{id} otherwise.
        new MaterialAlertDialogBuilder(this)
                .setTitle(tr("Confirm staff access", "عملے کی رسائی کی تصدیق"))
                .setMessage(text(payload, "full_name") + "\n" + text(payload, "role")
                        + "\n" + arr(payload, "branch_ids").size() + " " + tr("branches", "برانچز")
                        + " · " + arr(payload, "permissions").size() + " " + tr("permissions", "اجازتیں"))
                .setNegativeButton(tr("Review", "دوبارہ چیک کریں"), null)
                .setPositiveButton(tr("Save access", "رسائی محفوظ کریں"), (dialog, which) ->
                        write(editingId.isEmpty() ? "POST" : "PATCH",
                                editingId.isEmpty() ? "staff" : "staff/" + editingId, payload))
                .show();
    }
    /**
     * The password is checked untrimmed: it needs 8 to 128 characters, and the confirmation must
     * match exactly; for example, "abc12345" with confirmation "abc1234" fails on the match.
     */
    private boolean validPassword() {
        String password = value("password");
        if (password.length() < 8 || password.length() > 128) {
            fields.get("password").setError(tr("Use 8–128 characters", "8 سے 128 حروف دیں"));
            return false;
        }
        if (!password.equals(value("confirmation"))) {
            fields.get("confirmation").setError(tr("Passwords do not match", "پاس ورڈ ایک جیسے نہیں"));
            return false;
        }
        return true;
    }

    private void passwordForm() {
        startForm(tr("Reset password", "پاس ورڈ تبدیل کریں"));
        // Shows whose password is being reset; only the password is sent, to
        // staff/{id}/reset-password.
        text(body, text(draft, "full_name"), 20);
        field("password", tr("New password (8+ characters)", "نیا پاس ورڈ (کم از کم 8 حروف)"),
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field("confirmation", tr("Confirm password", "پاس ورڈ دوبارہ لکھیں"),
                android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(body, tr("Update password", "پاس ورڈ محفوظ کریں"), () -> {
            if (busy || !validPassword()) return;
            JsonObject payload = new JsonObject();
            payload.addProperty("password", value("password"));
            write("POST", "staff/" + editingId + "/reset-password", payload);
        });
        button(body, tr("Cancel", "منسوخ"), this::cancelEditor);
    }

    private void confirmBranch(JsonObject branch) {
        if (busy) return;
        // Captures the branch's state when the dialog opens; confirming sends the opposite value
        // for active.
        boolean disable = enabled(branch);
        new MaterialAlertDialogBuilder(this)
                .setTitle(text(branch, "name"))
                .setMessage(tr(disable ? "Archive this branch? Staff assigned only here will need another active branch before selling. History is preserved."
                        : "Restore this branch? Its existing staff assignments become available again.",
                        disable ? "برانچ آرکائیو کریں؟ صرف اسی برانچ کا عملہ فروخت سے پہلے دوسری فعال برانچ کا محتاج ہوگا۔ پرانا ریکارڈ محفوظ رہے گا۔"
                                : "برانچ بحال کریں؟ عملے کی پرانی برانچ رسائی دوبارہ دستیاب ہوگی۔"))
                .setNegativeButton(tr("Cancel", "منسوخ"), null)
                .setPositiveButton(tr("Confirm", "تصدیق"), (confirm, which) -> {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("active", !disable);
                    write("PATCH", "branches/" + text(branch, "id"), payload);
                }).show();
    }
    private void confirmStaff(JsonObject person) {
        if (busy) return;
        new MaterialAlertDialogBuilder(this)
                .setTitle(text(person, "full_name"))
                .setMessage(tr(enabled(person)
                        ? "Disable this login? Existing sessions will lose access on their next request."
                        : "Enable this staff login with its saved permissions and branches?",
                        enabled(person) ? "لاگ اِن غیر فعال کریں؟ اگلی درخواست پر موجودہ سیشن کی رسائی بند ہو جائے گی۔"
                                : "اس عملے کا لاگ اِن محفوظ اجازتوں اور برانچز کے ساتھ فعال کریں؟"))
                .setNegativeButton(tr("Cancel", "منسوخ"), null)
                .setPositiveButton(tr("Confirm", "تصدیق"), (confirm, which) -> {
                    JsonObject payload = new JsonObject();
                    // Sends the opposite of the person's current active flag, read when Confirm is
                    // pressed.
                    payload.addProperty("active", !enabled(person));
                    write("PATCH", "staff/" + text(person, "id"), payload);
                }).show();
    }

    /**
     * Shared save path: it sets busy and a new run, and on success clears the editor state,
     * redraws the list from the cached arrays, then reloads both lists; busy is cleared first
     * because load() refuses to run while it is set.
     */
    private void write(String method, String path, JsonObject payload) {
        if (busy) return;
        busy = true;
        int run = ++generation;
        status(tr("Saving…", "محفوظ ہو رہا ہے…"));
        api.businessRequest(method, path, payload, new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement unused) {
                if (!live(run)) return;
                busy = false;
                mode = "list";
                draft = new JsonObject();
                editingId = "";
                drawList();
                load(false);
            }
            @Override public void onError(ApiException error) { fail(run, error); }
        });
    }

    @Override protected void onSaveInstanceState(Bundle saved) {
        // Branch and staff forms are snapshotted so typed text survives; the password form keeps
        // its existing draft, so typed passwords are never written to the bundle.
        if (!"list".equals(mode) && !"password".equals(mode)) draft = snapshot();
        saved.putString("tab", tab);
        saved.putString("mode", mode);
        saved.putString("editingId", editingId);
        saved.putString("draft", draft.toString());
        // Staff is not saved; after recreation, list mode reloads it.
        saved.putString("branches", branches.toString());
        super.onSaveInstanceState(saved);
    }
}
