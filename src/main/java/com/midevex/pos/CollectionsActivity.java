/*
 * Shows one day's received payments for a business, filtered by date, branch, payment method and
 * source kind, fifty rows per page. onCreate builds the screen, fills the branch picker from a
 * request and calls load. Each filter change resets offset to 0 and reloads. load queries the
 * server and hands a successful reply to render, which rebuilds the results column. While the
 * screen is started, a 15-second timer reloads in the background and keeps the scroll position.
 * Filter and page state survive recreation through the saved-instance bundle.
 */
package com.midevex.pos;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class CollectionsActivity extends AppCompatActivity {
    private ApiClient api;
    /**
     * day is a yyyy-MM-dd string in Pakistan time. kind is khata, sale or all. An empty branch
     * leaves branch_id out of the query.
     */
    private String day, kind = "khata", method = "all", branch = "";
    /**
     * Parallel to the branch spinner's entries. Index 0 is always "" for all branches, so a
     * spinner position maps straight to an id.
     */
    private final List<String> branchIds = new ArrayList<>();
    /**
     * Paging start, moved in steps of 50 to match the limit=50 sent by load.
     */
    private int offset;
    private LinearLayout results; private ScrollView scroll; private TextView status; private MaterialButton dateButton;
    /**
     * Keyed by kind so load can recolour the selected tab. Insertion order follows the tab row.
     */
    private final Map<String, MaterialButton> sourceTabs = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself even when it skips a load, so polling continues until onStop clears
     * active and removes it. A tick is skipped while a request is in flight or the date dialog is
     * open.
     */
    private final Runnable refresh = new Runnable() { @Override public void run() { if (!active) return; if (!loading && !dateOpen) load(true); handler.postDelayed(this, 15_000); } };
    /**
     * generation is the ticket counter that load bumps. loading is set by load and cleared only by
     * the response whose ticket is current.
     */
    private int generation; private boolean loading, active, dateOpen;

    private String tr(String en, String ur) { return NativeCustomerUi.tr(this, en, ur); }
    /**
     * Returns "" for a missing key or a JSON null, so callers can test isEmpty instead of null.
     */
    private String s(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    /**
     * Parses through BigDecimal and shows at most two fraction digits, so "10.5" gives "Rs 10.5".
     * An empty or non-numeric value makes BigDecimal throw, which yields "Rs 0".
     */
    private String rs(JsonObject o, String k) { try { NumberFormat f = NumberFormat.getNumberInstance(new Locale("en","PK")); f.setMaximumFractionDigits(2); return "Rs " + f.format(new BigDecimal(s(o,k))); } catch (Exception e) { return "Rs 0"; } }
    private TextView text(LinearLayout p,String value,int sp){ return NativeCustomerUi.text(this,p,value,sp); }
    /**
     * Formats with the Asia/Karachi zone, so the default day matches Pakistan time whatever the
     * device's zone is.
     */
    private String currentDay(){SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd",Locale.US);f.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));return f.format(new Date());}

    @Override protected void onCreate(Bundle state) { super.onCreate(state);
        api = ApiClient.getInstance(this); User user = api.getSessionStore().getUser();
        // Customers, and users without a business, are sent away before any view exists. results
        // then stays null, and load returns early.
        if (user == null || user.getBusinessId() == null || "customer".equals(user.getRole())) { finish(); return; }
        // A restored bundle overrides the defaults, so the filters and the page survive rotation.
        day = currentDay(); if (state != null) { day = state.getString("day", day); kind = state.getString("kind", "khata"); method = state.getString("method", "all"); branch = state.getString("branch", ""); offset = state.getInt("offset", 0); }
        LinearLayout root = NativeCustomerUi.column(this); root.setBackgroundColor(Color.rgb(244,248,247)); NativeCustomerUi.insets(root); setContentView(root);
        MaterialToolbar toolbar = new MaterialToolbar(this); toolbar.setTitle(tr("Collections","وصولیاں")); toolbar.setNavigationIcon(R.drawable.ic_profile_back); toolbar.setNavigationContentDescription(tr("Back","واپس")); toolbar.setNavigationOnClickListener(v -> finish()); root.addView(toolbar);
        status = text(root,"",12); status.setPadding(24,0,24,0); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // Zero height with weight 1 lets the scroll view take all the space left below the toolbar
        // and status line.
        scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); LinearLayout content = NativeCustomerUi.column(this); int p = NativeCustomerUi.dp(this,16); content.setPadding(p,p,p,p); scroll.addView(content);
        LinearLayout dates=NativeCustomerUi.row(this,content); dateButton=NativeCustomerUi.secondary(this,dates,day,this::chooseDate); weight(dateButton); MaterialButton refreshButton=NativeCustomerUi.secondary(this,dates,tr("Refresh","تازہ کریں"),()->load(false)); weight(refreshButton);
        text(content,tr("Pakistan time · received money only","پاکستانی وقت · صرف وصول شدہ رقم"),12);
        Spinner branchPicker = new Spinner(this); content.addView(branchPicker);
        branchIds.add("");
        // One-entry placeholder until the branch list arrives. branchIds already holds the
        // matching "" entry.
        branchPicker.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{tr("All accessible branches","تمام اجازت یافتہ برانچیں")}));
        // On success, names and branchIds are rebuilt together so positions line up. The restored
        // branch is selected, falling back to 0 when indexOf gives -1. The listener compares ids
        // before reloading, so the spinner's own first selection callback does not trigger a
        // second load.
        api.businessRequest("GET","branches",null,new ApiCallback<JsonElement>(){@Override public void onError(ApiException error){if(!isDestroyed()) status.setText(error.getMessage());}@Override public void onSuccess(JsonElement value){if(isDestroyed()||isFinishing())return;List<String>names=new ArrayList<>();names.add(tr("All accessible branches","تمام اجازت یافتہ برانچیں"));branchIds.clear();branchIds.add("");for(JsonElement e:value.getAsJsonArray()){JsonObject b=e.getAsJsonObject();names.add(s(b,"name"));branchIds.add(s(b,"id"));}branchPicker.setAdapter(new ArrayAdapter<>(CollectionsActivity.this,android.R.layout.simple_spinner_dropdown_item,names));int selected=branchIds.indexOf(branch);branchPicker.setSelection(Math.max(0,selected));branchPicker.setOnItemSelectedListener(CollectionsActivity.this.listener(position->{String next=branchIds.get(position);if(!next.equals(branch)){branch=next;offset=0;load(false);}}));}});
        // methods and the captions share one order, so a position indexes both. The equality check
        // prevents a reload when the spinner reports the current value.
        String[] methods=new String[]{"all","cash","bank","card","unknown"}; Spinner methodPicker=new Spinner(this); methodPicker.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{tr("All methods","تمام طریقے"),tr("Cash","نقد"),tr("Bank transfer","بینک ٹرانسفر"),tr("Card","کارڈ"),tr("Not recorded","درج نہیں")})); methodPicker.setSelection(Math.max(0,java.util.Arrays.asList(methods).indexOf(method))); content.addView(methodPicker); methodPicker.setOnItemSelectedListener(listener(position->{if(!methods[position].equals(method)){method=methods[position];offset=0;load(false);}}));
        // A tab click always reloads, even when its kind is already selected.
        LinearLayout tabs=NativeCustomerUi.row(this,content); String[]kinds=new String[]{"khata","sale","all"};String[]captions=new String[]{tr("Khata","کھاتہ"),tr("Sales","فروخت"),tr("All","سب")}; for(int i=0;i<3;i++){String next=kinds[i];MaterialButton tab=NativeCustomerUi.secondary(this,tabs,captions[i],()->{kind=next;offset=0;load(false);});weight(tab);sourceTabs.put(next,tab);}
        // results is created last. load, called here, relies on it being non-null.
        results=NativeCustomerUi.column(this); content.addView(results); load(false);
    }
    /**
     * Wraps a position handler as a spinner listener that ignores "nothing selected".
     */
    private AdapterView.OnItemSelectedListener listener(java.util.function.IntConsumer action){return new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){action.accept(position);}public void onNothingSelected(AdapterView<?> parent){}};}
    /**
     * Equal weights split a row evenly among its buttons.
     */
    private void weight(View view){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1);lp.setMargins(4,0,4,0);view.setLayoutParams(lp);}
    /**
     * The dialog opens on the current day when it parses, otherwise on today. The picker's month
     * is zero-based, hence m+1. dateOpen pauses background refresh until the dialog is dismissed.
     */
    private void chooseDate(){Calendar c=Calendar.getInstance();try{SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd",Locale.US);c.setTime(f.parse(day));}catch(Exception ignored){}dateOpen=true;DatePickerDialog picker=new DatePickerDialog(this,(v,y,m,d)->{day=String.format(Locale.US,"%04d-%02d-%02d",y,m+1,d);dateButton.setText(day);offset=0;load(false);},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));picker.setOnDismissListener(dialog->dateOpen=false);picker.show();}
    // Each request gets a ticket; responses from superseded requests are ignored.
    private void load(boolean background){if(isFinishing()||isDestroyed()||results==null)return;final int ticket=++generation;loading=true;final int y=scroll.getScrollY();if(!background){results.removeAllViews();status.setText(tr("Loading…","لوڈ ہو رہا ہے…"));}
        // The selected tab gets the dark fill and white text, and the others get the light style.
        // These colours are reapplied on every load, so a tab click shows at once.
        for(Map.Entry<String,MaterialButton>tab:sourceTabs.entrySet()){boolean selected=kind.equals(tab.getKey());tab.getValue().setBackgroundTintList(android.content.res.ColorStateList.valueOf(selected?Color.rgb(8,117,105):Color.rgb(239,247,249)));tab.getValue().setTextColor(selected?Color.WHITE:Color.rgb(21,88,103));tab.getValue().setSelected(selected);}        String path="customers/collections?day="+day+"&kind="+kind+"&method="+method+"&offset="+offset+"&limit=50"+(branch.isEmpty()?"":"&branch_id="+branch);
        // A stale ticket is dropped, so an older failure cannot wipe a newer result. Otherwise the
        // list is cleared and a Retry button runs a foreground load.
        api.businessRequest("GET",path,null,new ApiCallback<JsonElement>(){@Override public void onError(ApiException error){if(isDestroyed()||isFinishing()||ticket!=generation)return;loading=false;results.removeAllViews();status.setText(error.getMessage());NativeCustomerUi.button(CollectionsActivity.this,results,tr("Retry","دوبارہ کوشش کریں"),()->load(false));}
            // Background refreshes restore the offset y captured before the request, and
            // foreground loads jump to the top. Posting waits for the new views to lay out before
            // scrolling.
            @Override public void onSuccess(JsonElement result){if(isDestroyed()||isFinishing()||ticket!=generation)return;loading=false;render(result.getAsJsonObject());status.setText(tr("Updated · Pakistan time","تازہ · پاکستانی وقت"));scroll.post(()->scroll.scrollTo(0,background?y:0));}});}
    /**
     * Builds one tinted summary card showing a caption and a large amount.
     */
    private void metric(String caption,String amount,int tint){LinearLayout card=NativeCustomerUi.card(this,results);card.setBackground(NativeCustomerUi.background(this,tint,16));text(card,caption,12);NativeCustomerUi.bold(this,card,amount,25,Color.rgb(8,117,105));}
    /**
     * The summary cards ignore the selected tab. They reflect only the date, branch and method.
     */
    private void render(JsonObject data){results.removeAllViews();JsonObject summary=data.getAsJsonObject("summary");metric(tr("Khata recovered","کھاتہ وصولی"),rs(summary,"khata_recovery"),Color.rgb(225,245,235));metric(tr("Sales money received","فروخت کی وصولی"),rs(summary,"sale_receipts"),Color.rgb(235,236,255));metric(tr("Total money received","کل وصول شدہ رقم"),rs(summary,"total_received"),Color.rgb(255,240,218));text(results,tr("Credit issued (not received): ","ادھار دیا گیا، وصول نہیں: ")+rs(summary,"credit_sales"),12);text(results,tr("Recovery is not sales revenue. Summary covers the date/branch/method; list uses the selected tab.","کھاتہ وصولی نئی فروخت نہیں۔ خلاصہ تاریخ، برانچ اور طریقے کا ہے؛ فہرست منتخب حصے کی ہے۔"),12);
        // The header shows the tab's label, the server's count and filtered_total for that tab.
        NativeCustomerUi.section(this,results,("khata".equals(kind)?tr("Khata recovery","کھاتہ وصولی"):"sale".equals(kind)?tr("Sales payments","فروخت کی ادائیگیاں"):tr("All received","تمام وصولیاں"))+" · "+s(data,"count"),rs(data,"filtered_total"));
        // Times are shown as h:mm:ss a in Pakistan time, with the raw created_at string as a
        // fallback when parsing fails. invoice_number takes priority, with reference as the
        // fallback. Empty references and notes are omitted.
        for(JsonElement e:data.getAsJsonArray("items")){JsonObject item=e.getAsJsonObject();LinearLayout card=NativeCustomerUi.card(this,results);NativeCustomerUi.bold(this,card,s(item,"customer_name"),17,Color.rgb(24,49,59));NativeCustomerUi.bold(this,card,rs(item,"amount"),24,Color.rgb(8,117,105));String m="unknown".equals(s(item,"method"))?tr("Not recorded","درج نہیں"):s(item,"method");text(card,("khata".equals(s(item,"source"))?tr("Khata recovery","کھاتہ وصولی"):tr("Sale payment","فروخت کی ادائیگی"))+" · "+m,13);java.util.Date at=CustomerDates.parse(s(item,"created_at"));SimpleDateFormat f=new SimpleDateFormat("h:mm:ss a",Locale.US);f.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));text(card,tr("Recorded: ","اندراج: ")+(at==null?s(item,"created_at"):f.format(at)),14);text(card,s(item,"staff_name")+" · "+s(item,"branch_name"),13);String reference=s(item,"invoice_number");if(reference.isEmpty())reference=s(item,"reference");if(!reference.isEmpty())text(card,reference,12);if(!s(item,"note").isEmpty())text(card,s(item,"note"),12);}
        if(data.getAsJsonArray("items").size()==0)text(results,tr("No payments match this date and filter.","اس تاریخ اور فلٹر میں کوئی وصولی نہیں۔"),16);
        // Previous clamps at 0 and is disabled on the first page. Next follows the server's
        // has_more flag rather than the row count.
        LinearLayout pages=NativeCustomerUi.row(this,results);MaterialButton prev=NativeCustomerUi.secondary(this,pages,tr("Previous","پچھلا"),()->{offset=Math.max(0,offset-50);load(false);});weight(prev);prev.setEnabled(offset>0);MaterialButton next=NativeCustomerUi.secondary(this,pages,tr("Next","اگلا"),()->{offset+=50;load(false);});weight(next);next.setEnabled(data.get("has_more").getAsBoolean());
        NativeCustomerUi.secondary(this,results,tr("About older records","پرانے ریکارڈ کی وضاحت"),()->new MaterialAlertDialogBuilder(this).setMessage(tr("Older khata entries may have no recorded payment method, reference or branch. No values are assumed. Staff see assigned branches; the owner can view unassigned records in All branches.","پرانے کھاتے میں طریقہ، حوالہ یا برانچ درج نہیں ہو سکتی۔ کوئی اندازہ نہیں لگایا جاتا۔ عملہ اپنی برانچیں، مالک تمام ریکارڈ دیکھ سکتا ہے۔")).setPositiveButton(tr("OK","ٹھیک ہے"),null).show());}
    /**
     * The timer's first run waits 15 seconds after each start. onStop stops polling, and the state
     * saved here feeds the restore in onCreate.
     */
    @Override protected void onStart(){super.onStart();active=true;handler.postDelayed(refresh,15_000);} @Override protected void onStop(){active=false;handler.removeCallbacks(refresh);super.onStop();} @Override protected void onSaveInstanceState(Bundle state){state.putString("day",day);state.putString("kind",kind);state.putString("method",method);state.putString("branch",branch);state.putInt("offset",offset);super.onSaveInstanceState(state);} }
