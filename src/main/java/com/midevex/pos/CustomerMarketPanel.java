/*
 * A customer shopping screen, built in code inside the host activity's frame, that lets the user
 * browse published shops, open one shop's catalogue with category and text filters, fill a basket
 * of product quantities, and send a self-pickup order with an email, a transaction reference and a
 * compressed receipt image, then view orders and notifications. All navigation and form state
 * lives in a MarketDraft view model, so it outlives the views. After each change to the draft, the
 * code calls draft.changed(), and the observer registered in the constructor then rebuilds the
 * whole content through render(). go() switches routes and load() fetches each route's data. The
 * busy flag blocks navigation and repeat requests while a call is pending.
 */
package com.midevex.pos;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

final class CustomerMarketPanel {
    private final CustomerActivity host;
    private final LinearLayout root;
    private final ScrollView scroll;
    private final LinearLayout content;
    private final TextView status;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ActivityResultLauncher<String> picker;
    private ApiClient api;
    /**
     * Holds route, query, basket, fetched JSON, notice and busy state; obtained from
     * ViewModelProvider with the activity as owner, so it survives view rebuilds.
     */
    private MarketDraft draft;
    /**
     * Container that shopRows or productRows empties and refills on each search keystroke or
     * category tap, without a full render.
     */
    private LinearLayout listing;
    /**
     * Non-null only while the checkout route is rendered; render() resets both to null before
     * rebuilding.
     */
    private TextInputEditText email;
    private TextInputEditText reference;

    /**
     * The content picker is registered here, while the panel is being constructed, because
     * AndroidX requires registerForActivityResult before the activity reaches STARTED.
     */
    CustomerMarketPanel(CustomerActivity activity, FrameLayout body) {
        host=activity; api=ApiClient.getInstance(activity); draft=new ViewModelProvider(activity).get(MarketDraft.class);
        // A null uri means the user left the picker without choosing anything, so the draft is
        // left unchanged.
        picker=activity.registerForActivityResult(new ActivityResultContracts.GetContent(),uri -> {
            if(uri==null) return;
            // Typed email and reference are copied into the draft first, because draft.changed()
            // re-renders checkout from draft values and would otherwise drop unsaved typing.
            saveFields();
            try {
                BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true;
                // The stream is opened twice because the bounds pass consumes it; this first pass
                // only fills outWidth and outHeight without allocating pixels.
                try(java.io.InputStream input=getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input,null,bounds); }
                if(bounds.outWidth<=0||bounds.outHeight<=0) throw new IllegalArgumentException();
                // Halve the decode size until both sides fit within 1280 px.
                int sample=1; while(bounds.outWidth/sample>1280||bounds.outHeight/sample>1280) sample*=2;
                // Worked example: a 4000×3000 image tries sample 1, then 2 (2000×1500), then 4
                // (1000×750), and decodes at 1000×750.
                bounds.inJustDecodeBounds=false; bounds.inSampleSize=sample;
                Bitmap bitmap; try(java.io.InputStream input=getContentResolver().openInputStream(uri)) { bitmap=BitmapFactory.decodeStream(input,null,bounds); }
                if(bitmap==null) throw new IllegalArgumentException();
                // Re-encodes as JPEG at quality 80 and recycles the bitmap once its bytes are in
                // the buffer.
                java.io.ByteArrayOutputStream output=new java.io.ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG,80,output); bitmap.recycle();
                // The 3,000,000-byte limit applies to the JPEG bytes before Base64 encoding, which
                // enlarges them by about a third.
                if(output.size()>3_000_000) throw new IllegalArgumentException();
                // Stored as a data URL; submitOrder sends this exact string as payment_proof_data.
                draft.proof="data:image/jpeg;base64,"+Base64.encodeToString(output.toByteArray(),Base64.NO_WRAP);
                draft.notice=tr("Payment image selected","ادائیگی کی تصویر منتخب ہو گئی");
                draft.changed();
            } catch(Exception ignored) {
                draft.notice=tr("Choose a valid image under 3 MB","۳ ایم بی سے کم درست تصویر منتخب کریں");
                draft.changed();
            }
        });
        root=NativeCustomerUi.column(host); root.setBackgroundColor(host.getColor(R.color.greenz_background));
        body.addView(root,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        root.setVisibility(View.GONE);
        status=text(root,"",13); status.setPadding(dp(20),dp(4),dp(20),0);
        // Height 0 with weight 1 makes the scroll view fill whatever space the status line leaves.
        scroll=new ScrollView(host); root.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        content=NativeCustomerUi.column(host); content.setPadding(dp(14),dp(12),dp(14),dp(20)); scroll.addView(content);
        // Each revision bump from draft.changed() rebuilds the screen while the activity is at
        // least started.
        draft.revision.observe(activity,value -> render());
    }
    private int dp(int v){return NativeCustomerUi.dp(host,v);} private String tr(String e,String u){return NativeCustomerUi.tr(host,e,u);}
    /**
     * Returns "" for a missing key (the null from get throws inside the try), for JSON null, and
     * for arrays or objects that getAsString rejects.
     */
    static String string(JsonObject o,String k){try{return o.get(k).isJsonNull()?"":o.get(k).getAsString();}catch(Exception ignored){return "";}}
    /**
     * A missing member or one of another type yields an empty array.
     */
    static JsonArray array(JsonObject o,String k){try{return o.has(k)?o.getAsJsonArray(k):new JsonArray();}catch(Exception ignored){return new JsonArray();}}
    /**
     * A missing member or one of another type yields an empty object.
     */
    static JsonObject object(JsonObject o,String k){try{return o.has(k)?o.getAsJsonObject(k):new JsonObject();}catch(Exception ignored){return new JsonObject();}}
    /**
     * A missing or non-numeric member becomes ZERO, so a product without sale_price prices at zero
     * and a missing available_stock blocks tracked items.
     */
    static BigDecimal decimal(JsonObject o,String k){try{return o.get(k).getAsBigDecimal();}catch(Exception ignored){return BigDecimal.ZERO;}}
    /**
     * Prefixes "Rs " to the Money.api form of the amount.
     */
    private String money(BigDecimal value){return "Rs "+Money.api(value);} private TextView text(LinearLayout p,String v,int s){return NativeCustomerUi.text(host,p,v,s);}
    private LinearLayout card(){return NativeCustomerUi.card(host,content);} private MaterialButton button(LinearLayout p,String l,Runnable action){return NativeCustomerUi.button(host,p,l,action);} private TextInputEditText input(String hint,int type){return NativeCustomerUi.input(host,content,hint,type);}

    /**
     * Read by the host activity to decide whether the panel is shown, whether back is blocked and
     * which route to save.
     */
    boolean visible(){return root.getVisibility()==View.VISIBLE;} boolean busy(){return draft.busy;} String route(){return draft.route;}
    /**
     * Ignored while busy. Checkout is not reloaded because it renders from the catalogue and
     * basket already in the draft.
     */
    void restoreRoute(String route){if(!draft.busy){draft.route=route;draft.changed();if(!route.equals("checkout"))load();}}
    /**
     * An empty requested route opens the shop directory. hide() saves the checkout fields before
     * the views disappear.
     */
    void open(String requested){root.setVisibility(View.VISIBLE);NativeMotion.enter(root);go(requested.isEmpty()?"shops":requested);} void hide(){saveFields();root.setVisibility(View.GONE);}
    /**
     * Reloads only when the panel is visible, idle and not on checkout, so a periodic refresh
     * cannot wipe an order being entered.
     */
    void refresh(){if(visible()&&!draft.busy&&!draft.route.equals("checkout"))load();} void stop(){saveFields();}
    /**
     * Back steps from checkout to products, from any other non-shops route to shops, and from
     * shops closes the panel. It does nothing while busy.
     */
    void back(){if(draft.busy)return;if(draft.route.equals("checkout")) go("products");else if(!draft.route.equals("shops")) go("shops");else closePanel();}
    private void closePanel(){host.showAccountHome();} private boolean isDestroyed(){return host.isDestroyed();} private ContentResolver getContentResolver(){return host.getContentResolver();} private void startActivity(Intent intent){host.startActivity(intent);}
    /**
     * Each tab takes an equal share of the row's width, and taps are dropped while a request is
     * pending.
     */
    private void tab(LinearLayout line,String label,Runnable action){MaterialButton b=new MaterialButton(host);b.setAllCaps(false);b.setText(label);b.setTextSize(12);line.addView(b,new LinearLayout.LayoutParams(0,dp(54),1));b.setOnClickListener(v->{if(!draft.busy)action.run();});}
    /**
     * Clears the query and notice so the new route starts with an empty search box and no stale
     * message; checkout fetches nothing.
     */
    private void go(String route){if(draft.busy)return;saveFields();draft.route=route;draft.query="";draft.notice="";draft.changed();if(!route.equals("checkout"))load();}
    // Each request takes a generation ticket; responses from superseded requests are ignored.
    private void load(){if(draft==null||draft.busy||draft.route.equals("checkout"))return;draft.busy=true;final int ticket=++draft.generation;final String route=draft.route;ApiCallback<JsonElement> callback=new ApiCallback<JsonElement>(){public void onSuccess(JsonElement data){if(ticket!=draft.generation)return;draft.busy=false;draft.notice="";if(route.equals("products"))draft.catalogue=data.getAsJsonObject();else if(route.equals("orders"))draft.orders=data.getAsJsonArray();else if(route.equals("notifications"))draft.notices=array(data.getAsJsonObject(),"items");else draft.shops=data.getAsJsonArray();draft.changed();}public void onError(ApiException error){if(ticket!=draft.generation)return;draft.busy=false;draft.notice=error.getMessage();draft.changed();if(error.getStatusCode()==401&&!isDestroyed()){api.logout();startActivity(new Intent(host,LoginActivity.class)); host.finish();}}};if(route.equals("orders"))api.customerRequest("GET","online-orders",null,callback);else if(route.equals("notifications"))api.customerRequest("GET","shopping-notifications",null,callback);else api.marketRequest("GET",route.equals("products")?"shops/"+Uri.encode(draft.slug):"shops",null,callback);}
    /**
     * The field references are cleared before rebuilding, so saveFields never reads views that
     * were removed. The status line shows the connecting text while busy, otherwise the notice.
     */
    private void render(){if(content==null)return; content.removeAllViews(); email=null; reference=null; status.setText(draft.busy?tr("Connecting…","رابطہ ہو رہا ہے…"):draft.notice);
        // The products route with no catalogue yet falls back to the directory.
        if(draft.route.equals("checkout"))checkout();else if(draft.route.equals("orders"))orders();else if(draft.route.equals("notifications"))notices();else if(draft.route.equals("products")&&draft.catalogue!=null)products();else directory();}
    /**
     * The listener is attached after setText, so restoring the query triggers no rebuild. Each
     * keystroke updates draft.query and refills only the listing, leaving the search field in
     * place.
     */
    private void search(String hint,Runnable listener){TextInputEditText field=input(hint,InputType.TYPE_CLASS_TEXT);field.setText(draft.query);field.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){draft.query=s.toString();listener.run();}public void afterTextChanged(Editable s){}});}
    private void directory(){NativeCustomerUi.section(host,content,tr("Choose your shop","اپنی دکان منتخب کریں"),tr("Search name, shop identifier or address.","نام، شناخت یا پتے سے دکان تلاش کریں۔"));search(tr("Search shops","دکان تلاش کریں"),this::shopRows);listing=NativeCustomerUi.column(host);content.addView(listing);shopRows();}
    /**
     * Matches the lowercase query as a substring of name, slug and address joined without
     * separators. Opening a different shop empties the basket and catalogue because basket keys
     * are that shop's product ids, and the category filter is always reset.
     */
    private void shopRows(){if(listing==null)return;listing.removeAllViews();int count=0;for(JsonElement element:draft.shops){JsonObject shop=element.getAsJsonObject();String search=(string(shop,"name")+string(shop,"slug")+string(shop,"address")).toLowerCase(Locale.ROOT);if(!search.contains(draft.query.toLowerCase(Locale.ROOT)))continue;count++;LinearLayout box=NativeCustomerUi.card(host,listing);NativeCustomerUi.bold(host,box,"🏪 "+string(shop,"name"),21,Color.rgb(9,103,77));text(box,string(shop,"description"),16);text(box,string(shop,"address")+"\nID: "+string(shop,"slug"),14);button(box,tr("Explore shop","دکان دیکھیں"),()->{String slug=string(shop,"slug");if(!slug.equals(draft.slug)){draft.cart.clear();draft.catalogue=null;}draft.slug=slug;draft.category="";go("products");});}if(count==0)text(listing,tr("No matching live shop. Shops appear after the shopkeeper publishes them.","کوئی آن لائن دکان نہیں ملی۔ دکان دار کے شائع کرنے کے بعد دکان نظر آئے گی۔"),17);}

    /**
     * Linear scan of the catalogue's products by id; returns null when the id is absent or no
     * catalogue is loaded.
     */
    private JsonObject product(String id){if(draft.catalogue!=null)for(JsonElement element:array(draft.catalogue,"products")){JsonObject item=element.getAsJsonObject();if(id.equals(string(item,"id")))return item;}return null;}
    /**
     * Sums ShoppingMath.line over price, quantity and tax rate for each basket entry, skipping
     * entries whose product is no longer in the catalogue.
     */
    private BigDecimal total(){BigDecimal sum=BigDecimal.ZERO;for(Map.Entry<String,BigDecimal> line:draft.cart.entrySet()){JsonObject item=product(line.getKey());if(item!=null)sum=sum.add(ShoppingMath.line(decimal(item,"sale_price"),line.getValue(),decimal(item,"tax_rate")));}return sum;}
    /**
     * The basket card counts distinct products, not units. Category chips set the filter and
     * refill only the listing, while "All" clears it. Checkout stays disabled while the basket is
     * empty or a request is pending.
     */
    private void products(){text(content,string(object(draft.catalogue,"business"),"name"),25);text(content,string(object(draft.catalogue,"store"),"description"),16);button(content,tr("All shops","تمام دکانیں"),()->go("shops"));search(tr("Search items","سامان تلاش کریں"),this::productRows);HorizontalScrollView scroller=new HorizontalScrollView(host);LinearLayout chips=new LinearLayout(host);scroller.addView(chips);content.addView(scroller);tab(chips,tr("All","تمام"),()->{draft.category="";productRows();});for(JsonElement element:array(draft.catalogue,"categories")){JsonObject category=element.getAsJsonObject();MaterialButton chip=new MaterialButton(host);chip.setText(string(category,"name"));chip.setAllCaps(false);chips.addView(chip);chip.setOnClickListener(view->{draft.category=string(category,"id");productRows();});}LinearLayout cart=card();text(cart,tr("Your basket","آپ کی ٹوکری")+" • "+draft.cart.size()+" • "+money(total()),20);MaterialButton checkout=button(cart,tr("Review basket & pay shop","ٹوکری دیکھیں اور دکان کو ادائیگی کریں"),()->go("checkout"));checkout.setEnabled(!draft.cart.isEmpty()&&!draft.busy);listing=NativeCustomerUi.column(host);content.addView(listing);productRows();}
    /**
     * Items fill a two-column grid: a new row starts when count is 0, 2, 4 and so on, so three
     * matches give rows [1, 2] and [3], with the lone slot at half width. Add is disabled for
     * tracked items whose stock is zero or less, and its label shows the quantity already in the
     * basket.
     */
    private void productRows(){if(listing==null||draft.catalogue==null)return;listing.removeAllViews();LinearLayout rowBox=null;int count=0;for(JsonElement element:array(draft.catalogue,"products")){JsonObject item=element.getAsJsonObject();if(!draft.category.isEmpty()&&!draft.category.equals(string(item,"category_id")))continue;if(!string(item,"name").toLowerCase(Locale.ROOT).contains(draft.query.toLowerCase(Locale.ROOT)))continue;if(count++%2==0)rowBox=NativeCustomerUi.row(host,listing);LinearLayout slot=NativeCustomerUi.column(host);LinearLayout.LayoutParams slotParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);slotParams.setMargins(dp(3),dp(3),dp(3),dp(3));rowBox.addView(slot,slotParams);LinearLayout box=NativeCustomerUi.card(host,slot);ImageView image=new ImageView(host);image.setScaleType(ImageView.ScaleType.CENTER_CROP);image.setContentDescription(string(item,"name"));box.addView(image,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(120)));ImageLoader.load(image,string(object(item,"details"),"image_url"),R.drawable.ic_customer_shop);text(box,string(item,"name"),17);text(box,money(decimal(item,"sale_price"))+" / "+string(item,"unit"),16);boolean tracked="true".equals(string(item,"track_stock"));text(box,tracked?string(item,"available_stock")+" "+string(item,"unit")+tr(" available"," دستیاب"):tr("Available","دستیاب"),14);BigDecimal current=draft.cart.get(string(item,"id"));MaterialButton add=button(box,current==null?tr("Add","شامل کریں"):current.toPlainString()+" "+string(item,"unit"),()->quantity(item));add.setEnabled(!draft.busy&&(!tracked||decimal(item,"available_stock").signum()>0));}if(count==0)text(listing,tr("No items match this search.","تلاش کے مطابق کوئی سامان نہیں ملا۔"),17);}
    /**
     * The positive listener is attached in onShow to replace the default dismiss, so invalid input
     * keeps the dialog open with an error. Zero removes the item, and a tracked item above
     * available_stock is rejected. A success calls changed(), which redraws the basket totals.
     */
    private void quantity(JsonObject item){EditText input=new EditText(host);input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});BigDecimal current=draft.cart.get(string(item,"id"));input.setText(current==null?"1":current.toPlainString());AlertDialog dialog=new MaterialAlertDialogBuilder(host).setTitle(string(item,"name")+" ("+string(item,"unit")+")").setView(input).setNegativeButton(tr("Cancel","منسوخ"),null).setPositiveButton(tr("Save quantity","مقدار محفوظ کریں"),null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button->{try{BigDecimal quantity=ShoppingMath.quantity(input.getText().toString());if("true".equals(string(item,"track_stock"))&&quantity.compareTo(decimal(item,"available_stock"))>0)throw new IllegalArgumentException(tr("Not enough available stock","اتنا اسٹاک دستیاب نہیں"));if(quantity.signum()==0)draft.cart.remove(string(item,"id"));else draft.cart.put(string(item,"id"),quantity);dialog.dismiss();draft.changed();}catch(Exception error){input.setError(error.getMessage()==null?"Invalid quantity":error.getMessage());}}));dialog.show();}
    /**
     * Copies only the fields that currently exist; a null Editable is saved as "".
     */
    private void saveFields(){if(email!=null)draft.email=email.getText()==null?"":email.getText().toString();if(reference!=null)draft.reference=reference.getText()==null?"":reference.getText().toString();}
    /**
     * Without a catalogue there are no prices to show, so checkout redirects to shops. Change
     * quantity saves the typed fields first because saving the dialog re-renders this screen.
     */
    private void checkout(){if(draft.catalogue==null){go("shops");return;}text(content,tr("Self pickup checkout","خود وصولی کا آرڈر"),25);for(Map.Entry<String,BigDecimal> line:draft.cart.entrySet()){JsonObject item=product(line.getKey());if(item==null)continue;LinearLayout box=card();text(box,string(item,"name")+" × "+line.getValue().toPlainString(),18);text(box,money(ShoppingMath.line(decimal(item,"sale_price"),line.getValue(),decimal(item,"tax_rate"))),18);button(box,tr("Change quantity","مقدار تبدیل کریں"),()->{saveFields();quantity(item);});}JsonObject store=object(draft.catalogue,"store");LinearLayout pay=card();text(pay,tr("Pay the shop directly","براہ راست دکان کو ادائیگی کریں"),21);text(pay,money(total()),29);text(pay,string(store,"merchant_name")+"\n"+string(store,"merchant_account"),19);text(pay,string(store,"payment_instructions"),16);text(pay,tr("Pickup only. No courier charge is included. Uploading a receipt does not verify payment.","صرف خود وصولی۔ کورئیر کی فیس شامل نہیں۔ رسید اپ لوڈ کرنے سے ادائیگی کی تصدیق نہیں ہوتی۔"),16);email=input(tr("Email for your bill","بل کے لیے ای میل"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);email.setText(draft.email);reference=input(tr("Transaction reference","ٹرانزیکشن کا حوالہ"),InputType.TYPE_CLASS_TEXT);reference.setText(draft.reference);button(content,draft.proof.isEmpty()?tr("Choose payment receipt","ادائیگی کی رسید منتخب کریں"):tr("Payment image ready — change","تصویر تیار ہے — تبدیل کریں"),()->{saveFields();picker.launch("image/*");});MaterialButton submit=button(content,draft.busy?tr("Submitting…","بھیجا جا رہا ہے…"):tr("Submit order for shop verification","تصدیق کے لیے آرڈر بھیجیں"),this::submitOrder);submit.setEnabled(!draft.busy&&!draft.cart.isEmpty());button(content,tr("Back to items","سامان پر واپس"),()->go("products"));}
    /**
     * Validation runs in order: email pattern, then a reference of at least two trimmed
     * characters, then a chosen receipt. The first failure stops submission. email and reference
     * are non-null here because this button exists only on the checkout screen. Quantities are
     * sent as plain strings, and the locally computed total is sent as expected_total. Success
     * clears the basket, proof and reference but keeps the email, then shows orders and loads
     * them.
     */
    private void submitOrder(){if(draft.busy)return;saveFields();if(!Patterns.EMAIL_ADDRESS.matcher(draft.email.trim()).matches()){email.setError(tr("Enter a valid email","درست ای میل لکھیں"));return;}if(draft.reference.trim().length()<2){reference.setError(tr("Enter transaction reference","ٹرانزیکشن حوالہ لکھیں"));return;}if(draft.proof.isEmpty()){draft.notice=tr("Choose your payment receipt image first","پہلے ادائیگی کی رسید منتخب کریں");draft.changed();return;}User user=api.getSessionStore().getUser();JsonObject body=new JsonObject();body.addProperty("branch_id",string(object(draft.catalogue,"branch"),"id"));body.addProperty("customer_name",user.getFullName());body.addProperty("customer_phone",user.getPhone());body.addProperty("customer_email",draft.email.trim());body.addProperty("payment_reference",draft.reference.trim());body.addProperty("payment_proof_data",draft.proof);body.addProperty("expected_total",Money.api(total()));JsonArray lines=new JsonArray();for(Map.Entry<String,BigDecimal> line:draft.cart.entrySet()){JsonObject entry=new JsonObject();entry.addProperty("product_id",line.getKey());entry.addProperty("quantity",line.getValue().toPlainString());lines.add(entry);}body.add("items",lines);draft.busy=true;draft.changed();api.marketRequest("POST","shops/"+Uri.encode(draft.slug)+"/orders",body,new ApiCallback<JsonElement>(){public void onSuccess(JsonElement result){draft.busy=false;draft.cart.clear();draft.proof="";draft.reference="";draft.route="orders";draft.changed();load();}public void onError(ApiException error){draft.busy=false;draft.notice=error.getMessage();draft.changed();}});}
    /**
     * Hands the sale id to the host activity, which shows the bill.
     */
    private void openInvoice(String saleId){host.showAccountInvoice(saleId);}
    /**
     * Underscores in status become spaces, e.g. "ready_for_pickup" shows as "ready for pickup".
     * The pickup code and bill button appear only when their fields are non-empty.
     */
    private void orders(){text(content,tr("My pickup orders","میرے خود وصولی کے آرڈرز"),25);if(draft.orders.size()==0)text(content,tr("No online orders yet.","ابھی کوئی آن لائن آرڈر نہیں۔"),18);for(JsonElement element:draft.orders){JsonObject order=element.getAsJsonObject();LinearLayout box=card();text(box,string(order,"business_name"),21);text(box,string(order,"order_number"),16);text(box,string(order,"status").replace('_',' '),18);text(box,money(decimal(order,"total")),24);for(JsonElement item:array(order,"items"))text(box,string(item.getAsJsonObject(),"product_name")+" × "+string(item.getAsJsonObject(),"quantity"),16);if(!string(order,"pickup_code").isEmpty())text(box,tr("Pickup code: ","وصولی کا کوڈ: ")+string(order,"pickup_code"),24);if(!string(order,"sale_id").isEmpty())button(box,tr("View bill","بل دیکھیں"),()->openInvoice(string(order,"sale_id")));}}
    /**
     * Each notification gets a bill button only when it carries a non-empty sale_id.
     */
    private void notices(){text(content,tr("Shopping notifications","خریداری کی اطلاعات"),25);text(content,tr("Refreshes while this screen is open. Ready-for-pickup emails are sent separately.","یہ اسکرین کھلی ہو تو اطلاعات تازہ ہوتی ہیں۔ آرڈر تیار ہونے کی ای میل الگ بھیجی جاتی ہے۔"),16);if(draft.notices.size()==0)text(content,tr("No shopping updates yet.","ابھی کوئی اطلاع نہیں۔"),18);for(JsonElement element:draft.notices){JsonObject notice=element.getAsJsonObject();LinearLayout box=card();text(box,string(notice,"title"),19);text(box,string(notice,"message"),16);if(!string(notice,"sale_id").isEmpty())button(box,tr("Open bill","بل کھولیں"),()->openInvoice(string(notice,"sale_id")));}}
}
