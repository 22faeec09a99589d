/*
 * Runs the customer shopping screen: browse published shops, open one shop's catalogue, build a
 * basket, check out by paying the shop directly with a receipt image, and follow pickup orders and
 * notifications. All screen state lives in the MarketDraft view model, so it survives recreation.
 * Code mutates the draft and calls draft.changed(), and render() runs whenever draft.revision
 * emits, rebuilding the content column for draft.route. load() fetches the data for the current
 * route, with the busy flag blocking navigation while a request is in flight. A main-thread
 * handler re-polls orders and notifications every 15 seconds between onStart and onStop.
 */
package com.midevex.pos;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

public final class CustomerMarketActivity extends AppCompatActivity {
    private ApiClient api;
    private MarketDraft draft;
    private LinearLayout content;
    private TextView status;
    private ScrollView scroll;
    private LinearLayout listing;
    private TextInputEditText email;
    private TextInputEditText reference;
    /**
     * Main-looper handler, so the polling runnable and its reloads run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Always reschedules itself, but reloads only when idle on the orders or notifications route.
     * onStart starts the cycle and onStop removes it.
     */
    private final Runnable refresh = new Runnable() { @Override public void run() {
        if (draft != null && !draft.busy && (draft.route.equals("orders") || draft.route.equals("notifications"))) load();
        handler.postDelayed(this, 15000);
    }};
    /**
     * Decodes in two passes: bounds only first, then a downsampled decode. The result is
     * re-encoded as JPEG and stored in draft.proof as a data URL. Any failure, including an
     * unreadable stream, zero bounds or a null bitmap, falls to the catch and sets the error
     * notice. A null uri means the picker was cancelled. saveFields() runs first because
     * draft.changed() re-renders checkout and refills the inputs from the draft.
     */
    private final ActivityResultLauncher<String> picker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
        if (uri == null) return;
        saveFields();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream stream = getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(stream, null, bounds); }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalArgumentException();
            // Doubles the sample size until both scaled sides are at most 1280. A 4000×3000 image
            // gives 2000×1500 at sample 2 and 1000×750 at sample 4, so sample is 4.
            int sample = 1; while (bounds.outWidth / sample > 1280 || bounds.outHeight / sample > 1280) sample *= 2;
            bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
            Bitmap bitmap; try (InputStream stream = getContentResolver().openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(stream, null, bounds); }
            if (bitmap == null) throw new IllegalArgumentException();
            ByteArrayOutputStream encoded = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 80, encoded); bitmap.recycle();
            // The limit applies to the compressed JPEG bytes, before Base64 inflates them by about
            // a third.
            if (encoded.size() > 3_000_000) throw new IllegalArgumentException();
            draft.proof = "data:image/jpeg;base64," + Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP);
            draft.notice = tr("Payment image selected", "ادائیگی کی تصویر منتخب ہو گئی"); draft.changed();
        } catch (Exception error) { draft.notice = tr("Choose a valid image under 3 MB", "۳ ایم بی سے کم درست تصویر منتخب کریں"); draft.changed(); }
    });

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); api = ApiClient.getInstance(this);
        User user = api.getSessionStore().getUser();
        // Anyone without a customer session is sent to login, and this activity closes before any
        // view or draft is created.
        if (user == null || !"customer".equals(user.getRole())) { startActivity(new Intent(this, LoginActivity.class)); finish(); return; }
        draft = new ViewModelProvider(this).get(MarketDraft.class);
        // The route extra is applied only on a fresh launch with an unused view model. generation
        // 0 means no load has run, so recreation keeps the route the user had navigated to.
        if (state == null && draft.generation == 0 && getIntent().hasExtra("route")) draft.route = getIntent().getStringExtra("route");
        LinearLayout root = NativeCustomerUi.column(this); root.setBackgroundColor(Color.rgb(243,248,246)); NativeCustomerUi.insets(root); setContentView(root);
        MaterialToolbar toolbar = new MaterialToolbar(this); toolbar.setTitle(tr("Sunrise Bazaar", "سن رائز بازار")); toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert); toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.getMenu().add(tr("Refresh", "تازہ کریں")).setOnMenuItemClickListener(item -> { load(); return true; }); root.addView(toolbar);
        // "My khata" closes this screen instead of routing within it. The other tabs switch routes
        // through go().
        LinearLayout tabs = NativeCustomerUi.row(this, root); tab(tabs, tr("Market", "مارکیٹ"), () -> go("shops")); tab(tabs, tr("My khata", "میرا کھاتہ"), this::finish); tab(tabs, tr("Orders", "آرڈرز"), () -> go("orders")); tab(tabs, tr("Alerts", "اطلاعات"), () -> go("notifications"));
        status = text(root, "", 14); scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); content = NativeCustomerUi.column(this); content.setPadding(dp(16),dp(12),dp(16),dp(20)); scroll.addView(content);
        // The observer is bound to this activity's lifecycle, so each recreated instance rebuilds
        // its views from the same draft.
        draft.revision.observe(this, v -> render());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() {
            // Back is swallowed while a request is busy. Checkout steps back to products, the shop
            // list exits, and every other route returns to the shop list.
            if (draft.busy) return; if (draft.route.equals("checkout")) go("products"); else if (draft.route.equals("shops")) finish(); else go("shops");
        }});
        // On the checkout route this is a no-op, because checkout renders from the cached
        // catalogue.
        load();
    }

    private void tab(LinearLayout row, String label, Runnable action) {
        MaterialButton button = new MaterialButton(this); button.setAllCaps(false); button.setText(label); button.setTextSize(12); row.addView(button, new LinearLayout.LayoutParams(0, dp(54), 1));
        // Clicks are ignored while busy, which covers tabs built here and the category "All" chip.
        button.setOnClickListener(v -> { if (!draft.busy) action.run(); });
    }
    /**
     * Captures typed checkout fields before leaving, then resets search text and notice for the
     * new route. Checkout triggers no fetch.
     */
    private void go(String route) { if (draft.busy) return; saveFields(); draft.route=route; draft.query=""; draft.notice=""; draft.changed(); if(!route.equals("checkout")) load(); }
    private int dp(int value){return NativeCustomerUi.dp(this,value);} private String tr(String en,String ur){return NativeCustomerUi.tr(this,en,ur);} 
    /**
     * Lenient reader. A missing key makes get() return null, and the resulting exception yields
     * "". JSON null also yields "". Numbers and booleans come back as their string form, for
     * example "true".
     */
    static String stringOf(JsonObject object,String key){try{return object.get(key).isJsonNull()?"":object.get(key).getAsString();}catch(Exception e){return "";}}
    /**
     * Returns an empty array when the key is absent or not an array, so callers can loop without
     * checks.
     */
    static JsonArray arrayOf(JsonObject object,String key){try{return object.has(key)?object.getAsJsonArray(key):new JsonArray();}catch(Exception e){return new JsonArray();}}
    static JsonObject objectOf(JsonObject object,String key){try{return object.has(key)?object.getAsJsonObject(key):new JsonObject();}catch(Exception e){return new JsonObject();}}
    /**
     * A missing, null or non-numeric value reads as zero.
     */
    static BigDecimal decimalOf(JsonObject object,String key){try{return object.get(key).getAsBigDecimal();}catch(Exception e){return BigDecimal.ZERO;}}
    private String money(BigDecimal value){return "Rs "+Money.api(value);} 
    private TextView text(LinearLayout p,String v,int s){return NativeCustomerUi.text(this,p,v,s);} 
    private LinearLayout card(){return NativeCustomerUi.card(this,content);} 
    private MaterialButton button(LinearLayout p,String l,Runnable a){return NativeCustomerUi.button(this,p,l,a);} 

    private void load() {
        // Each request takes a new generation; replies from superseded requests are ignored.
        if (draft==null || draft.busy || draft.route.equals("checkout")) return; draft.busy=true; int marker=++draft.generation; String requested=draft.route;
        // Responses that arrive after a newer request are dropped before touching busy. The reply
        // shape depends on the route: products stores an object, orders an array, notifications
        // the "items" array inside an object, and any other route the shop array.
        ApiCallback<JsonElement> callback=new ApiCallback<JsonElement>(){ @Override public void onSuccess(JsonElement data){ if(marker!=draft.generation)return; draft.busy=false; draft.notice=""; if(requested.equals("products"))draft.catalogue=data.getAsJsonObject(); else if(requested.equals("orders"))draft.orders=data.getAsJsonArray(); else if(requested.equals("notifications"))draft.notices=arrayOf(data.getAsJsonObject(),"items"); else draft.shops=data.getAsJsonArray(); draft.changed(); }
            // A 401 ends the session and redirects to login. The other errors only surface as the
            // notice.
            @Override public void onError(ApiException e){ if(marker!=draft.generation)return; draft.busy=false; draft.notice=e.getMessage(); draft.changed(); if(e.getStatusCode()==401&&!isDestroyed()){api.logout(); startActivity(new Intent(CustomerMarketActivity.this,LoginActivity.class)); finish();}}};
        // Orders and notifications use the customer endpoint. The catalogue and the shop list use
        // the public market endpoint, and the slug is URI-encoded into the path.
        if(requested.equals("orders")) api.customerRequest("GET","online-orders",null,callback);
        else if(requested.equals("notifications")) api.customerRequest("GET","shopping-notifications",null,callback);
        else api.marketRequest("GET", requested.equals("products")?"shops/"+Uri.encode(draft.slug):"shops", null, callback);
    }

    private void render() {
        // Field references are cleared so saveFields() never reads inputs from a previous render.
        // Only checkout sets them again.
        if(content==null)return; content.removeAllViews(); email=null; reference=null; status.setText(draft.busy?tr("Connecting…","رابطہ ہو رہا ہے…"):draft.notice);
        // A products route without a loaded catalogue falls back to the shop directory.
        if(draft.route.equals("checkout")) checkout(); else if(draft.route.equals("orders")) orders(); else if(draft.route.equals("notifications")) notices(); else if(draft.route.equals("products")&&draft.catalogue!=null) products(); else directory();
    }
    /**
     * The text is set before the watcher is attached, so the prefill does not fire it. Each
     * keystroke then rebuilds only the list through update, not the whole screen, which keeps
     * focus in the input.
     */
    private void search(String hint, Runnable update){TextInputEditText input=NativeCustomerUi.input(this,content,hint,InputType.TYPE_CLASS_TEXT);input.setText(draft.query);input.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int a,int b,int c){} @Override public void onTextChanged(CharSequence s,int a,int b,int c){draft.query=s.toString();update.run();} @Override public void afterTextChanged(Editable s){}});}

    private void directory() {
        NativeCustomerUi.section(this,content,tr("Choose your shop","اپنی دکان منتخب کریں"),tr("Search name, shop identifier or address.","نام، شناخت یا پتے سے دکان تلاش کریں۔"));
        search(tr("Search shops","دکان تلاش کریں"),this::shopRows); listing=NativeCustomerUi.column(this);content.addView(listing);shopRows();
    }
    /**
     * Matches a case-insensitive substring of name, slug and address joined together, and an empty
     * query matches every shop. Picking a different shop empties the basket and drops the
     * catalogue, since cart keys are product ids of one shop. Re-entering the same shop keeps
     * both.
     */
    private void shopRows(){if(listing==null)return;listing.removeAllViews();int found=0;for(JsonElement value:draft.shops){JsonObject shop=value.getAsJsonObject();String haystack=(stringOf(shop,"name")+stringOf(shop,"slug")+stringOf(shop,"address")).toLowerCase(Locale.ROOT);if(!haystack.contains(draft.query.toLowerCase(Locale.ROOT)))continue;found++;LinearLayout row=NativeCustomerUi.card(this,listing);NativeCustomerUi.bold(this,row,"🏪 "+stringOf(shop,"name"),21,Color.rgb(9,103,77));text(row,stringOf(shop,"description"),16);text(row,stringOf(shop,"address")+"\nID: "+stringOf(shop,"slug"),14);button(row,tr("Explore shop","دکان دیکھیں"),()->{String next=stringOf(shop,"slug");if(!next.equals(draft.slug)){draft.cart.clear();draft.catalogue=null;}draft.slug=next;draft.category="";go("products");});}
        if(found==0)text(listing,tr("No matching live shop. Shops appear after the shopkeeper publishes them.","کوئی آن لائن دکان نہیں ملی۔ دکان دار کے شائع کرنے کے بعد دکان نظر آئے گی۔"),17);}

    /**
     * Linear search by id over the catalogue products. Returns null when there is no catalogue or
     * no match.
     */
    private JsonObject product(String id){if(draft.catalogue==null)return null;for(JsonElement value:arrayOf(draft.catalogue,"products")){JsonObject candidate=value.getAsJsonObject();if(id.equals(stringOf(candidate,"id")))return candidate;}return null;}
    /**
     * Sums ShoppingMath.line(price, quantity, tax rate) for each basket entry. Entries whose
     * product is no longer in the catalogue add nothing.
     */
    private BigDecimal total(){BigDecimal sum=BigDecimal.ZERO;for(Map.Entry<String,BigDecimal> entry:draft.cart.entrySet()){JsonObject product=product(entry.getKey());if(product!=null)sum=sum.add(ShoppingMath.line(decimalOf(product,"sale_price"),entry.getValue(),decimalOf(product,"tax_rate")));}return sum;}
    private void products() {
        JsonObject business=objectOf(draft.catalogue,"business");text(content,stringOf(business,"name"),25);text(content,stringOf(objectOf(draft.catalogue,"store"),"description"),16);button(content,tr("All shops","تمام دکانیں"),()->go("shops"));
        // The "All" chip clears the category filter. Each category chip sets its id, and only the
        // grid is rebuilt.
        search(tr("Search items","سامان تلاش کریں"),this::productRows);HorizontalScrollView categoryScroll=new HorizontalScrollView(this);LinearLayout categories=new LinearLayout(this);categoryScroll.addView(categories);content.addView(categoryScroll);tab(categories,tr("All","تمام"),()->{draft.category="";productRows();});
        for(JsonElement value:arrayOf(draft.catalogue,"categories")){JsonObject category=value.getAsJsonObject();MaterialButton chip=new MaterialButton(this);chip.setText(stringOf(category,"name"));chip.setAllCaps(false);categories.addView(chip);chip.setOnClickListener(v->{draft.category=stringOf(category,"id");productRows();});}
        // Checkout is disabled for an empty basket or while busy.
        LinearLayout cart=card();text(cart,tr("Your basket","آپ کی ٹوکری")+" • "+draft.cart.size()+" • "+money(total()),20);MaterialButton checkout=button(cart,tr("Review basket & pay shop","ٹوکری دیکھیں اور دکان کو ادائیگی کریں"),()->go("checkout"));checkout.setEnabled(!draft.cart.isEmpty()&&!draft.busy);
        listing=NativeCustomerUi.column(this);content.addView(listing);productRows();}
    /**
     * Applies the category filter, then a name substring filter, and lays matches out two per row.
     * count++ % 2 == 0 opens a new row for the 1st, 3rd and 5th match, and so on. Products with
     * stock tracking on and zero or negative stock get a disabled button. The button label shows
     * the basket quantity once added.
     */
    private void productRows(){if(listing==null||draft.catalogue==null)return;listing.removeAllViews();JsonArray products=arrayOf(draft.catalogue,"products");LinearLayout row=null;int count=0;for(JsonElement value:products){JsonObject product=value.getAsJsonObject();if(!draft.category.isEmpty()&&!draft.category.equals(stringOf(product,"category_id")))continue;if(!stringOf(product,"name").toLowerCase(Locale.ROOT).contains(draft.query.toLowerCase(Locale.ROOT)))continue;if(count++%2==0)row=NativeCustomerUi.row(this,listing);LinearLayout cell=NativeCustomerUi.column(this);LinearLayout.LayoutParams parameters=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);parameters.setMargins(dp(3),dp(3),dp(3),dp(3));row.addView(cell,parameters);LinearLayout item=NativeCustomerUi.card(this,cell);ImageView image=new ImageView(this);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setContentDescription(stringOf(product,"name"));item.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(120)));ImageLoader.load(image,stringOf(objectOf(product,"details"),"image_url"),R.drawable.ic_customer_shop);text(item,stringOf(product,"name"),17);text(item,money(decimalOf(product,"sale_price"))+" / "+stringOf(product,"unit"),16);boolean tracked="true".equals(stringOf(product,"track_stock"));text(item,tracked?stringOf(product,"available_stock")+" "+stringOf(product,"unit")+tr(" available"," دستیاب"):tr("Available","دستیاب"),14);BigDecimal current=draft.cart.get(stringOf(product,"id"));MaterialButton add=button(item,current==null?tr("Add","شامل کریں"):current.toPlainString()+" "+stringOf(product,"unit"),()->quantity(product));add.setEnabled(!draft.busy&&(!tracked||decimalOf(product,"available_stock").signum()>0));}
        if(count==0)text(listing,tr("No items match this search.","تلاش کے مطابق کوئی سامان نہیں ملا۔"),17);}
    /**
     * The positive button's listener is replaced after show, so an invalid entry keeps the dialog
     * open with an error instead of dismissing it. Zero removes the item. A tracked product cannot
     * exceed its available stock. Parse failures from ShoppingMath.quantity show their message, or
     * a default when there is none.
     */
    private void quantity(JsonObject product){EditText box=new EditText(this);box.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);box.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});BigDecimal current=draft.cart.get(stringOf(product,"id"));box.setText(current==null?"1":current.toPlainString());AlertDialog dialog=new MaterialAlertDialogBuilder(this).setTitle(stringOf(product,"name")+" ("+stringOf(product,"unit")+")").setView(box).setNegativeButton(tr("Cancel","منسوخ"),null).setPositiveButton(tr("Save quantity","مقدار محفوظ کریں"),null).create();dialog.setOnShowListener(shown->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button->{try{BigDecimal quantity=ShoppingMath.quantity(box.getText().toString());if("true".equals(stringOf(product,"track_stock"))&&quantity.compareTo(decimalOf(product,"available_stock"))>0)throw new IllegalArgumentException(tr("Not enough available stock","اتنا اسٹاک دستیاب نہیں"));if(quantity.signum()==0)draft.cart.remove(stringOf(product,"id"));else draft.cart.put(stringOf(product,"id"),quantity);dialog.dismiss();draft.changed();}catch(Exception error){box.setError(error.getMessage()==null?"Invalid quantity":error.getMessage());}}));dialog.show();}

    /**
     * Copies only inputs that exist in the current render into the draft. Null editor text is
     * stored as "".
     */
    private void saveFields() { if(email!=null)draft.email=email.getText()==null?"":email.getText().toString(); if(reference!=null)draft.reference=reference.getText()==null?"":reference.getText().toString(); }
    private void checkout() {
        // Without a catalogue, prices cannot be resolved, so checkout redirects to the shop list.
        // "Change quantity" saves the typed fields first, because saving a quantity re-renders and
        // refills the inputs from the draft.
        if(draft.catalogue==null){go("shops");return;}text(content,tr("Self pickup checkout","خود وصولی کا آرڈر"),25);for(Map.Entry<String,BigDecimal> entry:draft.cart.entrySet()){JsonObject product=product(entry.getKey());if(product==null)continue;LinearLayout row=card();text(row,stringOf(product,"name")+" × "+entry.getValue().toPlainString(),18);text(row,money(ShoppingMath.line(decimalOf(product,"sale_price"),entry.getValue(),decimalOf(product,"tax_rate"))),18);button(row,tr("Change quantity","مقدار تبدیل کریں"),()->{saveFields();quantity(product);});}
        // Shows the shop's own payee details and instructions from the catalogue "store" object
        // beside the basket total.
        JsonObject store=objectOf(draft.catalogue,"store");LinearLayout payment=card();text(payment,tr("Pay the shop directly","براہ راست دکان کو ادائیگی کریں"),21);text(payment,money(total()),29);text(payment,stringOf(store,"merchant_name")+"\n"+stringOf(store,"merchant_account"),19);text(payment,stringOf(store,"payment_instructions"),16);text(payment,tr("Pickup only. No courier charge is included. Uploading a receipt does not verify payment.","صرف خود وصولی۔ کوریئر کی فیس شامل نہیں۔ رسید اپ لوڈ کرنے سے ادائیگی کی تصدیق نہیں ہوتی۔"),16);
        email=NativeCustomerUi.input(this,content,tr("Email for your bill","بل کے لیے ای میل"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);email.setText(draft.email);reference=NativeCustomerUi.input(this,content,tr("Transaction reference","ٹرانزیکشن کا حوالہ"),InputType.TYPE_CLASS_TEXT);reference.setText(draft.reference);
        // Submit is disabled while busy or when the basket is empty. The receipt picker result
        // lands in the picker callback above.
        button(content,draft.proof.isEmpty()?tr("Choose payment receipt","ادائیگی کی رسید منتخب کریں"):tr("Payment image ready — change","تصویر تیار ہے — تبدیل کریں"),()->{saveFields();picker.launch("image/*");});MaterialButton submit=button(content,draft.busy?tr("Submitting…","بھیجا جا رہا ہے…"):tr("Submit order for shop verification","تصدیق کے لیے آرڈر بھیجیں"),this::submitOrder);submit.setEnabled(!draft.busy&&!draft.cart.isEmpty());button(content,tr("Back to items","سامان پر واپس"),()->go("products"));
    }
    /**
     * Checks run in order: email pattern, a trimmed reference of at least 2 characters, then a
     * chosen receipt. Only the first failure is reported.
     */
    private void submitOrder(){ if(draft.busy)return; saveFields(); if(!Patterns.EMAIL_ADDRESS.matcher(draft.email.trim()).matches()){email.setError(tr("Enter a valid email","درست ای میل لکھیں"));return;} if(draft.reference.trim().length()<2){reference.setError(tr("Enter transaction reference","ٹرانزیکشن حوالہ لکھیں"));return;} if(draft.proof.isEmpty()){draft.notice=tr("Choose your payment receipt image first","پہلے ادائیگی کی رسید منتخب کریں");draft.changed();return;}
        // Name and phone come from the session user, and the branch from the catalogue.
        // expected_total is the locally computed basket total formatted by Money.api. Quantities
        // are sent as plain decimal strings.
        User user=api.getSessionStore().getUser();JsonObject body=new JsonObject();body.addProperty("branch_id",stringOf(objectOf(draft.catalogue,"branch"),"id"));body.addProperty("customer_name",user.getFullName());body.addProperty("customer_phone",user.getPhone());body.addProperty("customer_email",draft.email.trim());body.addProperty("payment_reference",draft.reference.trim());body.addProperty("payment_proof_data",draft.proof);body.addProperty("expected_total",Money.api(total()));JsonArray items=new JsonArray();for(Map.Entry<String,BigDecimal> entry:draft.cart.entrySet()){JsonObject item=new JsonObject();item.addProperty("product_id",entry.getKey());item.addProperty("quantity",entry.getValue().toPlainString());items.add(item);}body.add("items",items);
        // On success the basket, receipt and reference are cleared, while the email is kept for
        // the next order. busy is reset before load(), which would otherwise return at once, and
        // the order list is then fetched. This request does not advance the generation.
        draft.busy=true;draft.changed();api.marketRequest("POST","shops/"+Uri.encode(draft.slug)+"/orders",body,new ApiCallback<JsonElement>(){@Override public void onSuccess(JsonElement data){draft.busy=false;draft.cart.clear();draft.proof="";draft.reference="";draft.route="orders";draft.changed();load();}@Override public void onError(ApiException error){draft.busy=false;draft.notice=error.getMessage();draft.changed();}});}

    /**
     * Bills open in the customer activity, keyed by sale id.
     */
    private void openInvoice(String id){startActivity(new Intent(this,CustomerActivity.class).putExtra("invoice_id",id));}
    /**
     * Underscores in the status become spaces for display. The pickup code and bill button appear
     * only when the order carries them.
     */
    private void orders(){text(content,tr("My pickup orders","میرے خود وصولی کے آرڈرز"),25);if(draft.orders.size()==0)text(content,tr("No online orders yet.","ابھی کوئی آن لائن آرڈر نہیں۔"),18);for(JsonElement value:draft.orders){JsonObject order=value.getAsJsonObject();LinearLayout row=card();text(row,stringOf(order,"business_name"),21);text(row,stringOf(order,"order_number"),16);text(row,stringOf(order,"status").replace('_',' '),18);text(row,money(decimalOf(order,"total")),24);for(JsonElement item:arrayOf(order,"items"))text(row,stringOf(item.getAsJsonObject(),"product_name")+" × "+stringOf(item.getAsJsonObject(),"quantity"),16);if(!stringOf(order,"pickup_code").isEmpty())text(row,tr("Pickup code: ","وصولی کا کوڈ: ")+stringOf(order,"pickup_code"),24);if(!stringOf(order,"sale_id").isEmpty())button(row,tr("View bill","بل دیکھیں"),()->openInvoice(stringOf(order,"sale_id")));}}
    /**
     * Only notifications with a sale id get a bill button.
     */
    private void notices(){text(content,tr("Shopping notifications","خریداری کی اطلاعات"),25);text(content,tr("Refreshes while this screen is open. Ready-for-pickup emails are sent separately.","یہ اسکرین کھلی ہو تو اطلاعات تازہ ہوتی ہیں۔ آرڈر تیار ہونے کی ای میل الگ بھیجی جاتی ہے۔"),16);if(draft.notices.size()==0)text(content,tr("No shopping updates yet.","ابھی کوئی اطلاع نہیں۔"),18);for(JsonElement value:draft.notices){JsonObject notice=value.getAsJsonObject();LinearLayout row=card();text(row,stringOf(notice,"title"),19);text(row,stringOf(notice,"message"),16);if(!stringOf(notice,"sale_id").isEmpty())button(row,tr("Open bill","بل کھولیں"),()->openInvoice(stringOf(notice,"sale_id")));}}

    /**
     * onStop saves typed checkout text into the draft before the screen may be destroyed, and
     * halts polling.
     */
    @Override protected void onStart(){super.onStart();handler.postDelayed(refresh,15000);} @Override protected void onStop(){saveFields();handler.removeCallbacks(refresh);super.onStop();}
    /**
     * A new route from a later intent is ignored while busy. Unlike go(), it keeps the current
     * query and notice.
     */
    @Override protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);if(intent.hasExtra("route")&&!draft.busy){draft.route=intent.getStringExtra("route");draft.changed();load();}}
}
