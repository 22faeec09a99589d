/*
 * Runs the shop-updates screen in one of two modes. A merchant loads products, picks up to eight
 * of them, previews the update and sends it. A customer sees a paged inbox of updates, opens their
 * details, manages per-shop subscriptions and turns phone alerts on or off. Most network calls go
 * through request, which allows one call at a time through the busy flag and ignores callbacks
 * from superseded calls through generation. While the screen is started, a 15-second handler loop
 * reloads the customer inbox. Draft text, selection, reference and page offset are saved and
 * restored when the activity is recreated.
 */
package com.midevex.pos;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

public final class ShopUpdatesActivity extends AppCompatActivity {
    /**
     * busy marks a call in flight. merchant picks composer or inbox mode. active is true only
     * between onStart and onStop. dialogOpen pauses the refresh loop while a dialog is showing.
     */
    private ApiClient api; private User user; private LinearLayout content; private TextView status; private EditText title, message; private MaterialButton send, alertToggle; private boolean busy, merchant, active, dialogOpen;
    /**
     * generation is bumped on each accepted request so callbacks can tell whether they are still
     * current. offset is the inbox page start and moves in steps of 25.
     */
    private int generation, offset;
    /**
     * reference is sent as client_reference and is replaced whenever the selection or the
     * previewed body changes. prepared holds the JSON of the last body passed to prepare, so later
     * bodies can be compared against it.
     */
    private String savedTitle = "New arrivals", savedMessage = "", reference = UUID.randomUUID().toString(), prepared = "";
    /**
     * A TreeSet iterates ids in sorted order, so product_ids always comes out in the same order
     * whatever order the boxes were tapped in. This keeps the string comparison against prepared
     * stable.
     */
    private final Set<String> selected = new TreeSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 15 seconds until onStop clears active. It skips the reload for
     * merchants, while a call is in flight (request would drop it anyway) and while a dialog is
     * open, so the content behind a dialog is not rebuilt.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (!active) return;
            if (!merchant && !busy && !dialogOpen) { customer(); ShopUpdateAlerts.refresh(ShopUpdatesActivity.this); }
            handler.postDelayed(this, 15000L);
        }
    };
    /**
     * Registered as a field initializer so it exists before the activity starts. On grant it
     * enables alerts for this user, relabels the toggle if the preferences dialog has built it,
     * and checks for unread updates at once.
     */
    private final ActivityResultLauncher<String> permission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
        if (ok) {
            ShopUpdateAlerts.setEnabled(this, user, true);
            if (alertToggle != null) alertToggle.setText(tr("Mute alerts on this phone","اس فون پر الرٹس بند کریں"));
            status.setText(tr("Device alerts enabled. Background checks are scheduled by Android, not instant push.", "ڈیوائس الرٹس فعال ہیں۔ اینڈرائیڈ اپنے وقت پر پس منظر میں چیک کرے گا؛ یہ فوری پش نہیں۔"));
            checkAlerts();
        } else status.setText(tr("Notifications denied; saved updates still work.", "اطلاعات کی اجازت نہیں ملی؛ محفوظ اپ ڈیٹس دستیاب رہیں گی۔"));
    });

    /**
     * Finishes at once without a logged-in user. Merchant mode needs both a business id and a role
     * other than customer.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); api = ApiClient.getInstance(this); user = api.getSessionStore().getUser();
        if (user == null || !api.getSessionStore().isLoggedIn()) { finish(); return; }
        merchant = user.getBusinessId() != null && !"customer".equals(user.getRole());
        String boundAccount = getIntent().getStringExtra("account_id");
        // An intent bound to a different account closes the screen, so this user's data is not
        // shown under another account's link.
        if (boundAccount != null && !boundAccount.equals(user.getId())) { finish(); return; }
        // After recreation, the draft and page are restored from the bundle. On a first launch, an
        // optional product_id extra preselects one item instead.
        if (saved != null) { savedTitle = saved.getString("title", savedTitle); savedMessage = saved.getString("message", ""); reference = saved.getString("reference", reference); prepared = saved.getString("prepared", ""); java.util.ArrayList<String> ids = saved.getStringArrayList("selected"); selected.addAll(ids == null ? Collections.emptyList() : ids); offset = saved.getInt("offset", 0); }
        else { String product = getIntent().getStringExtra("product_id"); if (product != null) selected.add(product); }
        LinearLayout root = NativeCustomerUi.column(this); root.setBackgroundColor(Color.rgb(244, 247, 251)); NativeCustomerUi.insets(root); setContentView(root);
        MaterialToolbar toolbar = new MaterialToolbar(this); toolbar.setTitle(merchant ? tr("New arrivals update", "نئی آمد کی اطلاع") : tr("Shop updates", "دکان کی اپ ڈیٹس")); toolbar.setTitleTextColor(Color.rgb(24,49,59)); toolbar.setBackgroundColor(Color.WHITE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeCustomerUi.dp(this,56)));
        status = text(root, "", 12); status.setTextColor(Color.rgb(102,122,133)); status.setPadding(NativeCustomerUi.dp(this,20),0,NativeCustomerUi.dp(this,20),0);
        // content must be the ScrollView's only child, because customer() casts
        // content.getParent() to a ScrollView to keep the scroll position.
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); content = NativeCustomerUi.column(this); int p=NativeCustomerUi.dp(this,16); content.setPadding(p,p,p,p); scroll.addView(content);
        NativeCustomerUi.secondary(this, root, tr("Back", "واپس"), this::finish);
        // Customers also get background alert checks scheduled, separately from the in-screen
        // refresh loop.
        if (merchant) composer(); else { customer(); ShopUpdateAlerts.schedule(this); }
    }
    private void request(boolean business, String method, String path, JsonObject body, Consumer<JsonElement> done) {
        // Only the latest request's callback may update the screen.
        if (busy) return; busy = true; int ticket = ++generation;
        // Nothing happens after finishing or destruction. On error, the send button is re-enabled
        // so a failed send can be retried.
        ApiCallback<JsonElement> callback = new ApiCallback<JsonElement>() {
            @Override public void onSuccess(JsonElement data) { if (ticket != generation || isFinishing() || isDestroyed()) return; busy = false; done.accept(data); }
            @Override public void onError(ApiException error) { if (ticket != generation || isFinishing() || isDestroyed()) return; busy = false; status.setText(error.getMessage()); if (send != null) send.setEnabled(true); }
        };
        if (business) api.businessRequest(method, path, body, callback); else api.customerRequest(method, path, body, callback);
    }

    /**
     * Each load rebuilds content with the title and message fields and one checkbox per product,
     * checked when its id is in selected.
     */
    private void composer() {
        request(true, "GET", "products", null, data -> {
            content.removeAllViews(); text(content, tr("Nothing sends automatically. Select up to 8 items; preview then send. Three updates per shop per Pakistan day. Only opted-in customers receive them.", "خودکار اطلاع نہیں بھیجی جاتی۔ آٹھ تک اشیاء منتخب کریں، پیش منظر دیکھیں پھر بھیجیں۔ ہر دکان روز تین اپ ڈیٹس بھیج سکتی ہے۔ صرف اجازت دینے والے گاہک وصول کریں گے۔"), 14);
            title = NativeCustomerUi.input(this, content, tr("Title", "عنوان"), InputType.TYPE_CLASS_TEXT); title.setText(savedTitle); message = NativeCustomerUi.input(this, content, tr("Message (optional)", "پیغام (اختیاری)"), InputType.TYPE_CLASS_TEXT); message.setText(savedMessage);
            // With eight items already selected, checking a ninth is undone and a status message
            // is shown. Any accepted change clears preview and makes a new reference, so a send
            // never reuses the reference of another selection.
            for (JsonElement item : data.getAsJsonArray()) { JsonObject product = item.getAsJsonObject(); CheckBox box = new CheckBox(this); box.setText(s(product,"name")); box.setChecked(selected.contains(s(product,"id"))); content.addView(box); box.setOnClickListener(v -> { if (box.isChecked() && selected.size() >= 8) { box.setChecked(false); status.setText(tr("Choose up to 8 items.", "آٹھ تک اشیاء منتخب کریں۔")); return; } if (box.isChecked()) selected.add(s(product,"id")); else selected.remove(s(product,"id")); preview = null; reference = UUID.randomUUID().toString(); }); }
            button(content, tr("Preview update", "پیش منظر دیکھیں"), this::prepare);
            // Lists past sends as title · recipient_count with created_at on the next line, shown
            // in a dialog.
            button(content, tr("Sent updates", "بھیجی گئی اپ ڈیٹس"), () -> request(true,"GET","shop-updates",null, sent -> { LinearLayout list = NativeCustomerUi.column(this); for (JsonElement i : sent.getAsJsonArray()) { JsonObject u=i.getAsJsonObject(); text(list, s(u,"title")+" · "+s(u,"recipient_count")+"\n"+s(u,"created_at"), 16);} dialog(list); }));
        });
    }
    /**
     * Holds the latest preview response and is set back to null when the selection changes.
     */
    private JsonObject preview;
    /**
     * Trims the fields and stores the trimmed text back into savedTitle and savedMessage, which
     * prepare then checks for length.
     */
    private JsonObject payload(){ savedTitle = title.getText().toString().trim(); savedMessage = message.getText().toString().trim(); JsonObject b=new JsonObject(); b.addProperty("title", savedTitle); b.addProperty("message", savedMessage); JsonArray ids=new JsonArray(); for(String id:selected) ids.add(id); b.add("product_ids", ids); return b; }
    private String audienceLabel(JsonObject p){ return s(p,"recipient_count")+tr(" opted-in customers · ", " اجازت یافتہ گاہک · ")+s(p,"remaining_today")+tr(" sends left today", " اطلاع آج باقی ہیں"); }
    /**
     * An empty selection stops here. A new reference is made only when the body differs from the
     * last prepared one, so previewing the same content again keeps its reference. prepared is
     * recorded before validation: a title of 3 to 100 characters and a message of at most 400, so
     * "ab" is rejected.
     */
    private void prepare(){ if(selected.isEmpty()){ status.setText(tr("Select an item first.", "پہلے چیز منتخب کریں۔")); return; } JsonObject body=payload(); if(!prepared.isEmpty() && !prepared.equals(body.toString())) reference=UUID.randomUUID().toString(); prepared=body.toString(); if(savedTitle.length()<3||savedTitle.length()>100||savedMessage.length()>400){ status.setText(tr("Title: 3–100 characters; message: up to 400.", "عنوان تین سے سو، پیغام چار سو حروف تک۔")); return; }
        // The body copy, reference and preview_hash are captured when the preview arrives, so
        // edits made later cannot change what this dialog sends. Send is enabled only when
        // recipient_count and remaining_today are both above zero; for example, 12 recipients with
        // 0 sends left keeps it disabled. It stays disabled after a successful send, and the send
        // field lets request's onError re-enable it.
        request(true,"POST","shop-updates/preview",body,p->{ preview=p.getAsJsonObject(); JsonObject sendBody=body.deepCopy(); String sendReference=reference; String previewHash=s(preview,"preview_hash"); LinearLayout view=NativeCustomerUi.column(this); text(view,s(preview,"title"),22); text(view,s(preview,"message"),16); renderItems(view, preview.getAsJsonArray("items")); TextView counts=text(view, audienceLabel(preview), 15); MaterialButton sendButton=NativeCustomerUi.button(this,view,tr("Send update", "اطلاع بھیجیں"), ()->{}); send=sendButton; sendButton.setOnClickListener(v->{ if(busy) return; sendButton.setEnabled(false); sendBody.addProperty("client_reference",sendReference); sendBody.addProperty("preview_hash",previewHash); request(true,"POST","shop-updates/send",sendBody,resp->{ sendButton.setEnabled(false); JsonObject d=resp.getAsJsonObject(); counts.setText(d.has("remaining_today")?audienceLabel(d):tr("Sent. Refresh preview to check today's remaining sends.", "بھیج دیا گیا۔ آج کی باقی تعداد کے لیے پیش منظر دوبارہ دیکھیں۔")); status.setText(tr("Saved to customer inboxes: ", "گاہکوں کے ان باکس میں محفوظ: ")+s(d,"recipient_count")); text(view,tr("Sent. Device alerts depend on customer settings and app connection.", "بھیج دیا گیا۔ ڈیوائس الرٹس گاہک کی سیٹنگز اور کنکشن پر منحصر ہیں۔"),15); }); }); sendButton.setEnabled(p.getAsJsonObject().get("recipient_count").getAsInt()>0&&p.getAsJsonObject().get("remaining_today").getAsInt()>0); dialog(view); }); }
    /**
     * Opening a dialog pauses the refresh loop. Dismissing it reloads the customer inbox if the
     * screen is started and idle, so read state and preference changes show up.
     */
    private void dialog(LinearLayout body){ int p=NativeCustomerUi.dp(this,20); body.setPadding(p,p,p,p); ScrollView sv=new ScrollView(this); sv.addView(body); dialogOpen=true; AlertDialog d=new MaterialAlertDialogBuilder(this).setBackground(NativeCustomerUi.background(this,Color.WHITE,24)).setView(sv).setPositiveButton(tr("Close","بند کریں"),null).create(); d.setOnDismissListener(x->{ dialogOpen=false; if(!merchant&&active&&!busy)customer(); }); d.show(); }
    /**
     * An image view is added only for a non-empty image_url, with the shop-front drawable as the
     * placeholder.
     */
    private void renderItems(LinearLayout parent,JsonArray items){ for(JsonElement i:items){JsonObject it=i.getAsJsonObject(); LinearLayout c=NativeCustomerUi.card(this,parent); String image=s(it,"image_url"); if(!image.isEmpty()){ImageView imageView=new ImageView(this);imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);c.addView(imageView,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,NativeCustomerUi.dp(this,140)));ImageLoader.load(imageView,image,R.drawable.ic_shop_front);} text(c,s(it,"name"),18); text(c,"Rs "+s(it,"price")+" / "+s(it,"unit")+" · tax "+s(it,"tax_rate")+"%",15);} }
    /**
     * The preferences call and the page call are chained because request drops calls while busy.
     * busy is cleared before done runs, so the nested call goes through. The scroll offset is
     * taken before the rebuild and restored after layout through post.
     */
    private void customer(){ request(false,"GET","shop-updates/preferences",null, prefs -> request(false,"GET","shop-updates?offset="+offset,null,data->{ JsonObject d=data.getAsJsonObject(); ScrollView scroller=(ScrollView)content.getParent(); int scrollY=scroller.getScrollY(); content.removeAllViews(); LinearLayout hero=NativeCustomerUi.hero(this,content); NativeCustomerUi.bold(this,hero,tr("DISCOVER SOMETHING NEW", "کچھ نیا دریافت کریں"),11,Color.rgb(165,239,222)); NativeCustomerUi.bold(this,hero,tr("Fresh from your shops", "آپ کی دکانوں سے نئی خبریں"),24,Color.WHITE); TextView unreadLine=text(hero,s(d,"unread_count")+tr(" unread updates · picked by your shops", " نئی خبریں · آپ کی دکانوں سے"),13); unreadLine.setTextColor(Color.rgb(208,234,237)); NativeCustomerUi.secondary(this,content,tr("Manage subscriptions & alerts", "دکانوں اور اطلاعات کی سیٹنگز"),()->preferences(prefs.getAsJsonArray())); NativeCustomerUi.section(this,content,tr("Your latest updates", "آپ کی تازہ خبریں"),tr("Tap a collection to see its items and prices.", "اشیاء اور قیمتیں دیکھنے کے لیے مجموعہ کھولیں۔"));
            // Pages hold 25 items. Previous clamps at zero, so an offset of 10 goes back to 0, not
            // -15. Both ignore a tap while a reload is in flight, which would drop the new page.
            JsonArray list=d.getAsJsonArray("items"); if(list.size()==0){ LinearLayout empty=NativeCustomerUi.card(this,content); NativeCustomerUi.bold(this,empty,tr("You're all caught up", "ابھی کوئی نئی خبر نہیں"),18,Color.rgb(24,49,59)); text(empty,tr("Choose the shops you want to hear from. Their new arrivals will appear here.", "اپنی پسند کی دکانیں منتخب کریں۔ نئی اشیاء کی خبریں یہاں نظر آئیں گی۔"),14);} for(JsonElement i:list){JsonObject u=i.getAsJsonObject(); LinearLayout c=NativeCustomerUi.card(this,content); boolean unread=!u.get("read").getAsBoolean(); NativeCustomerUi.bold(this,c,unread?tr("● NEW ARRIVAL", "● نئی آمد"):tr("SHOP COLLECTION", "دکان کا مجموعہ"),11,unread?Color.rgb(9,117,106):Color.rgb(103,120,136)); TextView shop=text(c,s(u,"business_name"),12); shop.setTextColor(Color.rgb(103,120,136)); NativeCustomerUi.bold(this,c,s(u,"title"),18,Color.rgb(24,49,59)); if(!s(u,"message").isEmpty()) text(c,s(u,"message"),14); NativeCustomerUi.secondary(this,c,tr("Explore collection →", "مجموعہ دیکھیں ←"),()->openUpdate(s(u,"id")));} if(offset>0) NativeCustomerUi.secondary(this,content,tr("Previous","پچھلا"),()->{if(busy)return;offset=Math.max(0,offset-25);customer();}); if(d.get("has_more").getAsBoolean()) NativeCustomerUi.secondary(this,content,tr("More updates", "مزید اپ ڈیٹس"),()->{if(busy)return;offset+=25;customer();}); scroller.post(()->scroller.scrollTo(0,scrollY)); })); }
    /**
     * Each checkbox sends its own PUT outside request, with its own busy handling. A tap while
     * busy, or a failed save, puts the box back to its old state. A success writes enabled back
     * into the shop JSON, so reopening the dialog shows it. On Android 13 and later, enabling
     * alerts asks for the notification permission; earlier versions only check whether
     * notifications are allowed.
     */
    private void preferences(JsonArray shops){ LinearLayout view=NativeCustomerUi.column(this); NativeCustomerUi.bold(this,view,tr("Your shops, your choice", "آپ کی دکانیں، آپ کی پسند"),22,Color.rgb(24,49,59)); text(view,tr("Choose who can send you new arrivals. Your purchases and khata stay unchanged.", "نئی آمد کی اطلاع کے لیے دکان منتخب کریں۔ خریداری اور کھاتہ تبدیل نہیں ہوگا۔"),14); if(shops.size()==0) text(view,tr("Link a receipt or follow an online shop to get started.", "شروع کرنے کے لیے رسید جوڑیں یا آن لائن دکان کو فالو کریں۔"),14); for(JsonElement e:shops){JsonObject shop=e.getAsJsonObject(); CheckBox row=new CheckBox(this); row.setText(s(shop,"business_name")); row.setTextSize(14); row.setPadding(0,NativeCustomerUi.dp(this,8),0,NativeCustomerUi.dp(this,8)); row.setChecked(shop.get("enabled").getAsBoolean()); view.addView(row); row.setOnClickListener(v->{ boolean old=!row.isChecked(); if(busy){ row.setChecked(old); return; } JsonObject payload=new JsonObject();payload.addProperty("enabled",row.isChecked());row.setEnabled(false);busy=true; api.customerRequest("PUT","shop-updates/preferences/"+s(shop,"business_id"),payload,new ApiCallback<JsonElement>(){public void onSuccess(JsonElement data){ if(isFinishing()||isDestroyed())return;busy=false;row.setEnabled(true);shop.addProperty("enabled",row.isChecked());status.setText(tr("Shop preference saved.","دکان کی اجازت محفوظ ہو گئی۔"));} public void onError(ApiException error){ if(isFinishing()||isDestroyed())return;busy=false;row.setChecked(old);row.setEnabled(true);status.setText(error.getMessage());}});});} MaterialButton alerts=NativeCustomerUi.secondary(this,view,ShopUpdateAlerts.enabled(this,user)?tr("Mute alerts on this phone","اس فون پر الرٹس بند کریں"):tr("Enable phone alerts","فون پر الرٹس فعال کریں"),()->{}); alertToggle=alerts; alerts.setOnClickListener(v->{ if(ShopUpdateAlerts.enabled(this,user)){ShopUpdateAlerts.setEnabled(this,user,false);alerts.setText(tr("Enable phone alerts","فون پر الرٹس فعال کریں"));} else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU)permission.launch(Manifest.permission.POST_NOTIFICATIONS); else if(ShopUpdateAlerts.permitted(this)){ShopUpdateAlerts.setEnabled(this,user,true);checkAlerts();alerts.setText(tr("Mute alerts on this phone","اس فون پر الرٹس بند کریں"));} else status.setText(tr("Allow notifications in Android app settings first.","پہلے اینڈرائیڈ سیٹنگز میں اطلاعات کی اجازت دیں۔"));}); TextView note=text(view,tr("Background alerts check about every 15 minutes or later, depending on Android, battery and network. Not instant push. Reopen after force-stop.", "پس منظر کی اطلاعات تقریباً پندرہ منٹ یا زیادہ بعد آئیں گی؛ وقت اینڈرائیڈ، بیٹری اور نیٹ ورک پر منحصر ہے۔ یہ فوری پش نہیں۔ فورس اسٹاپ کے بعد ایپ کھولیں۔"),12);note.setTextColor(Color.rgb(103,120,136)); dialog(view); }
    /**
     * The shop button appears only for a non-empty shop_path in non-debug builds, and it opens the
     * base address with its trailing api segment removed plus the route. Marking the update as
     * read is sent after the dialog is shown and is not waited on; only errors are reported.
     */
    private void openUpdate(String id){ request(false,"GET","shop-updates/"+id,null,result->{ JsonObject u=result.getAsJsonObject(); LinearLayout view=NativeCustomerUi.column(this); text(view,s(u,"business_name"),16); text(view,s(u,"title"),22); text(view,s(u,"message"),16); renderItems(view,u.getAsJsonArray("items")); text(view,s(u,"note"),13); String route=s(u,"shop_path"); if(!route.isEmpty() && !BuildConfig.DEBUG) button(view,tr("Explore shop", "دکان دیکھیں"),()->startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/api/".replaceAll("/api/?$", "") + route)))); dialog(view); api.customerRequest("POST","shop-updates/"+id+"/read",new JsonObject(),new ApiCallback<JsonElement>(){public void onSuccess(JsonElement data){}public void onError(ApiException error){if(!isDestroyed())status.setText(error.getMessage());}}); }); }
    /**
     * Fetches unread updates only and passes them to ShopUpdateAlerts.inspect for this user.
     */
    private void checkAlerts(){ api.customerRequest("GET","shop-updates?unread_only=true",null,new ApiCallback<JsonElement>(){public void onSuccess(JsonElement data){ShopUpdateAlerts.inspect(ShopUpdatesActivity.this,data.getAsJsonObject(),user);}public void onError(ApiException error){if(!isDestroyed())status.setText(error.getMessage());}});}
    /**
     * s returns an empty string for missing or JSON-null keys, so the labels never show "null" and
     * the isEmpty checks work. tr chooses between the English and Urdu text.
     */
    private String s(JsonObject o,String key){JsonElement e=o.get(key);return e==null||e.isJsonNull()?"":e.getAsString();}private String tr(String a,String b){return NativeCustomerUi.tr(this,a,b);}private void button(LinearLayout c,String l,Runnable r){NativeCustomerUi.button(this,c,l,r);}private TextView text(LinearLayout c,String v,int s){return NativeCustomerUi.text(this,c,v,s);}
    /**
     * onStop clears active and removes pending posts, so no reload runs while the screen is
     * stopped.
     */
    @Override protected void onStart(){super.onStart();active=true;if(!merchant)ShopUpdateAlerts.refresh(this);handler.postDelayed(refresh,15000L);} @Override protected void onStop(){active=false;handler.removeCallbacks(refresh);super.onStop();}
    /**
     * The live field text is saved only once the composer has built its fields (title is not
     * null). The selection is copied into an ArrayList for the bundle.
     */
    @Override protected void onSaveInstanceState(Bundle out){if(title!=null){savedTitle=title.getText().toString();savedMessage=message.getText().toString();}out.putString("title",savedTitle);out.putString("message",savedMessage);out.putString("reference",reference);out.putString("prepared",prepared);out.putStringArrayList("selected",new java.util.ArrayList<>(selected));out.putInt("offset",offset);super.onSaveInstanceState(out);}
}
