/*
 * Runs a full-screen, three-step address picker: first a city, then a street, then a house number.
 * Each result is resolved through GuardAddressController and passed on as a route destination.
 * Typing schedules a debounced query. The controller reports every state change through changed(),
 * which fills the result list, moves to the next step on RESOLVED, shows house matches on
 * ADDRESSES and finishes on READY. The layout tightens while the keyboard covers the body. Every
 * way of closing ends in dispose(), which runs once, stops the controller and calls the closed
 * callback.
 */
package il.dorreren;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yandex.mapkit.geometry.Point;

import java.util.Collections;
import java.util.List;

/**
 * All methods touch views and the handler posts to the main looper, so every call is expected on
 * the main thread.
 */
final class GuardAddressDialog {
  /**
   * Called once the controller reaches READY, after the dialog has already been dismissed.
   */
  interface Listener { void selected(GuardRouteController.Destination destination); }

  private final Context context;
  private final Point origin;
  private final Listener listener;
  /**
   * Run from dispose(), so it fires at most once however the dialog closes.
   */
  private final Runnable closed;
  /**
   * Carries the debounced query and the delayed keyboard request; dispose() removes all of its
   * callbacks.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final GuardAddressController controller;
  private final Dialog dialog;
  private final ListView list;
  private final BaseAdapter adapter;
  private final EditText input;
  private final Button next;
  private final Button back;
  private final Button cancel;
  private final TextView status;
  private final TextView title;
  private final TextView progress;
  private final TextView breadcrumb;
  private final LinearLayout body;
  /**
   * Created on the first show() only, so repeated show() calls do not bind back handling twice.
   */
  private GuardBackNavigation.Binding backNavigation;
  /**
   * The query runnable waiting out its 300 ms delay, or null when none is queued.
   */
  private Runnable pending;
  /**
   * City or street results for steps 0 and 1; the adapter shows addressOptions instead whenever
   * that list is non-empty.
   */
  private List<GuardAddressController.Item> options = Collections.emptyList();
  private GuardAddressController.Item selected;
  private List<GuardAddressController.AddressMatch> addressOptions = Collections.emptyList();
  private GuardAddressController.AddressMatch selectedAddress;
  /**
   * Resolved city and street from steps 0 and 1; renderStep reads city.label on steps 1 and 2, so
   * city must be set before step leaves 0.
   */
  private GuardAddressController.Item city;
  private GuardAddressController.Item street;
  /**
   * 0 is city, 1 is street, 2 is house.
   */
  private int step;
  /**
   * True from advance() until the controller answers; it blocks list taps, Next and repeated
   * advance calls.
   */
  private boolean resolving;
  private boolean disposed;
  /**
   * Set while setInput writes text, so programmatic changes do not run edited() and wipe the
   * selection.
   */
  private boolean internal;
  /**
   * Set by applyKeyboardInsets when the keyboard is large; the adapter and the layout read it to
   * shrink sizes.
   */
  private boolean compact;

  GuardAddressDialog(Context context, Point origin, Listener listener, Runnable closed) {
    this.context = context; this.origin = origin; this.listener = listener; this.closed = closed;
    // The system back key steps back one page instead of closing; previous() only dismisses from
    // step 0.
    dialog = new Dialog(context) { @Override public void onBackPressed() { previous(); } };
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    body = new LinearLayout(context); body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(22), dp(18), dp(22), dp(14));
    body.setBackgroundColor(-15986920);
    progress = GuardUi.label(context, "", 13, -14101844, true);
    body.addView(progress, size(-1, -2));
    title = GuardUi.label(context, "", 26, -1841170, true);
    LinearLayout.LayoutParams titleParams = size(-1, -2); titleParams.topMargin = dp(10);
    body.addView(title, titleParams);
    breadcrumb = GuardUi.label(context, "", 14, -7038034, false);
    breadcrumb.setMaxLines(2);
    LinearLayout.LayoutParams breadcrumbParams = size(-1, -2); breadcrumbParams.topMargin = dp(10);
    body.addView(breadcrumb, breadcrumbParams);
    input = new EditText(context); input.setTag("address_input"); input.setSingleLine(true); input.setTextSize(18);
    input.setTextColor(-1841170); input.setHintTextColor(-7038034);
    input.setPadding(dp(14), dp(10), dp(14), dp(10)); input.setBackground(GuardUi.shape(context, -15393237, -13879739, 14));
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
    input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    LinearLayout.LayoutParams inputParams = size(-1, dp(54)); inputParams.topMargin = dp(18);
    body.addView(input, inputParams);
    status = GuardUi.label(context, "", 13, -7038034, false); status.setTag("address_status");
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    status.setMinHeight(dp(40)); status.setPadding(0, dp(10), 0, dp(8)); body.addView(status, size(-1, -2));
    list = new ListView(context); list.setTag("address_results"); list.setDivider(new ColorDrawable(-12168604));
    list.setDividerHeight(dp(1)); list.setCacheColorHint(Color.TRANSPARENT); list.setBackground(GuardUi.shape(context, -15393237, Color.TRANSPARENT, 14));
    list.setClipToOutline(true);
    list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
    // Zero height with weight 1 gives the list all the vertical space left over by the other
    // children.
    body.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
    adapter = new BaseAdapter() {
      // The same list choice is used in getItem, getView and the click handler, so positions
      // always index one list.
      @Override public int getCount(){ return (addressOptions.isEmpty()?options:addressOptions).size(); }
      @Override public Object getItem(int i){ return (addressOptions.isEmpty()?options:addressOptions).get(i); }
      @Override public long getItemId(int i){ return i; }
      @Override public View getView(int i, View converted, ViewGroup parent){
        // A new row is built on every call. Matches are compared by identity with selectedAddress
        // to mark the chosen one.
        if(!addressOptions.isEmpty()){
          GuardAddressController.AddressMatch match = addressOptions.get(i);
          boolean chosen = match == selectedAddress;
          LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.VERTICAL);
          row.setPadding(dp(16), dp(14), dp(16), dp(14)); row.setBackgroundColor(chosen? -15582412 : -15393237);
          row.addView(GuardUi.label(context, match.actualStreet + " " + match.house + (chosen?"  ✓":""), 18, -1841170, true), size(-1,-2));
          TextView city = GuardUi.label(context, match.actualCity, 16, -14101844, true);
          city.setPadding(0, dp(6), 0, 0); row.addView(city, size(-1,-2));
          TextView addr = GuardUi.label(context, match.destination.address, 13, -7038034, false);
          addr.setPadding(0, dp(4), 0, 0); row.addView(addr, size(-1,-2));
          // Matches whose source is exactly "android" get an extra note line.
          if("android".equals(match.source)){
            TextView meta = GuardUi.label(context, GuardText.t("smart_address_android"), 11, -7038034, false);
            meta.setPadding(0, dp(4), 0, 0); row.addView(meta, size(-1,-2));
          }
          return row;
        }
        GuardAddressController.Item item = options.get(i);
        boolean chosen = item == selected;
        LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.VERTICAL);
        // Compact mode trims padding and minimum height so more rows fit above the keyboard.
        row.setPadding(compact?dp(14):dp(16), compact?dp(10):dp(14), compact?dp(14):dp(16), compact?dp(10):dp(14));
        row.setMinimumHeight(compact?dp(64):dp(72));
        row.setBackgroundColor(chosen? -15582412 : -15393237);
        row.setActivated(chosen);
        TextView label = GuardUi.label(context, item.label + (chosen?"  ✓":""), compact?16:18, chosen?-14101844:-1841170, true);
        row.addView(label, size(-1, -2));
        if(item.subtitle!=null && !item.subtitle.trim().isEmpty()){
          TextView details = GuardUi.label(context, item.subtitle, compact?13:14, -4340270, false);
          LinearLayout.LayoutParams detailsParams=size(-1,-2); detailsParams.topMargin=dp(compact?4:6); row.addView(details, detailsParams);
        }
        // Spoken label: the item label, the subtitle when present, and a selected marker for the
        // chosen row.
        row.setContentDescription(item.label+(item.subtitle==null?"":", "+item.subtitle)+(chosen?", "+GuardText.t("address_selected"):""));
        return row;
      }
    };
    list.setAdapter(adapter);
    LinearLayout actions = new LinearLayout(context); actions.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams actionsParams = size(-1, dp(64)); actionsParams.topMargin = dp(10); body.addView(actions, actionsParams);
    cancel = button(GuardText.t("cancel"), "address_cancel", false);
    back = button(GuardText.t("back"), "address_back", false);
    next = button(GuardText.t("address_ok"), "address_next", true);
    // Three equal-weight 48dp buttons in the order cancel, back, next.
    for(Button b:new Button[]{cancel,back,next}){ LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(0,dp(48),1); bp.setMarginEnd(dp(6)); actions.addView(b,bp); }
    dialog.setContentView(body); dialog.setCanceledOnTouchOutside(false);
    // Dismissal from any path, including the system, goes through dispose().
    dialog.setOnDismissListener(d -> dispose());
    // The controller calls back into changed() whenever its status changes.
    controller = new GuardAddressController(context, this::changed);
    input.addTextChangedListener(new TextWatcher(){
      @Override public void beforeTextChanged(CharSequence s,int a,int b,int c){}
      @Override public void onTextChanged(CharSequence s,int a,int b,int c){ if(!internal) edited(); }
      @Override public void afterTextChanged(Editable s){}
    });
    input.setOnEditorActionListener((view, actionId, event) -> {
      // Both IME actions are consumed even when Next is disabled, so the key never moves focus
      // elsewhere.
      if(actionId==EditorInfo.IME_ACTION_NEXT||actionId==EditorInfo.IME_ACTION_DONE){ if(next.isEnabled()) advance(); return true; }
      return false;
    });
    list.setOnItemClickListener((parent, view, position, id) -> {
      if(addressOptions.isEmpty()){
        // Taps are ignored while resolving, after disposal, or when the position is past a list
        // that has just been replaced.
        if(resolving||disposed||position>=options.size())return;
        // setInput keeps edited() from firing, so the selection survives the text change.
        selected=options.get(position); setInput(selected.label); adapter.notifyDataSetChanged();
        status.setText(GuardText.t("address_confirm")); status.setTextColor(-14101844); updateButtons();
        return;
      }
      if(resolving||disposed||position>=addressOptions.size())return;
      selectedAddress=addressOptions.get(position); adapter.notifyDataSetChanged();
      // At step 2 the status warns when the chosen match lies in a different city than the one
      // entered.
      status.setText(GuardText.t(selectedAddress.cityChanged?"smart_address_city_changed":"address_confirm"));
      status.setTextColor(-14101844); updateButtons();
    });
    next.setOnClickListener(view -> advance());
    back.setOnClickListener(view -> previous());
    cancel.setOnClickListener(view -> dismiss());
    // Insets are applied on a posted call, after layout has updated the body's size and position.
    body.setOnApplyWindowInsetsListener((view, insets) -> { body.post(this::applyKeyboardInsets); return insets; });
    // The global layout listener re-checks the keyboard after every layout; renderStep sets up
    // step 0.
    body.getViewTreeObserver().addOnGlobalLayoutListener(this::applyKeyboardInsets); renderStep();
  }

  void show(){
    // Does nothing after disposal.
    if(disposed)return; dialog.show(); Window window=dialog.getWindow();
    if(backNavigation == null){
      backNavigation = GuardBackNavigation.dialog(dialog, this::previous);
      backNavigation.enabled(true);
    }
    if(window!=null){
      window.setBackgroundDrawable(new ColorDrawable(-15986920));
      window.setLayout(-1,-1);
      window.setStatusBarColor(-15986920); window.setNavigationBarColor(-15986920);
      // Keeps the keyboard up and resizes the window, so applyKeyboardInsets sees a shrunken
      // visible frame.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    // The keyboard is requested 180 ms later, after the window has focus; the disposed check skips
    // it if the dialog has closed in between.
    input.requestFocus(); handler.postDelayed(() -> { if(!disposed){ InputMethodManager manager=context.getSystemService(InputMethodManager.class); if(manager!=null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT); } },180);
  }
  /**
   * dispose() runs first; the dismiss listener then calls it again, and the disposed flag makes
   * that second call return at once.
   */
  void dismiss(){ dispose(); if(dialog.isShowing()) dialog.dismiss(); }

  /**
   * The disposed flag makes teardown happen once and turns every later callback into a no-op.
   */
  private void dispose(){ if(disposed)return; disposed=true; if(backNavigation!=null) backNavigation.close(); handler.removeCallbacksAndMessages(null); controller.destroy(); if(closed!=null)closed.run(); }

  // Switches to a compact layout while the keyboard is open and pads the body above it.
  private void applyKeyboardInsets(){
    // Before the first layout the height is 0 and the position is meaningless, so nothing is
    // measured.
    if(disposed||!dialog.isShowing()||body.getHeight()==0)return;
    Rect visible=new Rect(); body.getWindowVisibleDisplayFrame(visible); int[] position=new int[2]; body.getLocationOnScreen(position);
    // Occluded is how far the body extends below the visible frame: body top 100, height 2000,
    // visible bottom 1400 gives 700, which is above 80dp, so the keyboard counts as large.
    int occluded=Math.max(0, position[1]+body.getHeight()-visible.bottom); boolean largeKeyboard=occluded>dp(80);
    if(Build.VERSION.SDK_INT>=30){
      WindowInsets insets=body.getRootWindowInsets();
      if(insets!=null && insets.isVisible(WindowInsets.Type.ime())){
        int imeBottom=insets.getInsets(WindowInsets.Type.ime()).bottom;
        Window window=dialog.getWindow();
        if(window!=null){
          // On API 30 and later the window bottom minus the IME height is also used. For example,
          // bounds bottom 2400 and IME 900 give 1500; a body ending at 2100 is covered by 600. The
          // larger of the two estimates wins.
          int content=Math.max(0, position[1]+body.getHeight()-(window.getWindowManager().getCurrentWindowMetrics().getBounds().bottom-imeBottom));
          occluded=Math.max(occluded,content);
        }
        largeKeyboard=true;
      }
    } else if(body.getRootView().getHeight()-visible.height()>dp(140)) largeKeyboard=true;
    boolean changed=compact!=largeKeyboard; compact=largeKeyboard;
    // Bottom padding includes the covered height, so the buttons sit just above the keyboard.
    int top=dp(compact?10:18), bottom=occluded+dp(compact?8:14);
    // Padding is only reset when it differs, so a layout pass that changes nothing does not
    // request another one through the layout listener.
    if(body.getPaddingTop()!=top||body.getPaddingBottom()!=bottom) body.setPadding(dp(22),top,dp(22),bottom);
    if(changed){
      title.setTextSize(compact?22:26);
      status.setTextSize(compact?12:13);
      status.setMinHeight(dp(compact?32:40));
      status.setPadding(0,dp(compact?6:10),0,dp(compact?6:8));
      // child 6 is the row of action buttons
      layout(title,-2,compact?6:10); layout(breadcrumb,-2,compact?6:10); layout(input,dp(compact?48:54),compact?12:18); layout(body.getChildAt(6),dp(compact?56:64),compact?8:10);
      // Rows are rebuilt so the list picks up the compact sizes.
      adapter.notifyDataSetChanged();
    }
  }
  /**
   * Height is passed in pixels or as a layout constant, while the top margin is in dp.
   */
  private void layout(View view,int height,int topDp){ LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)view.getLayoutParams(); params.height=height; params.topMargin=dp(topDp); view.setLayoutParams(params); }

  /**
   * Also cancels any controller request in flight and clears resolving.
   */
  private void cancelPending(){ if(pending!=null){ handler.removeCallbacks(pending); pending=null; } controller.cancel(); resolving=false; }
  private void setInput(String value){ internal=true; input.setText(value); input.setSelection(input.length()); internal=false; }
  /**
   * Every step starts from an empty input, no selection, no results and no pending query.
   */
  private void renderStep(){ cancelPending(); selected=null; selectedAddress=null; addressOptions=Collections.emptyList(); options=Collections.emptyList(); adapter.notifyDataSetChanged(); setInput("");
    String key = step==0?"address_city":step==1?"address_street":"address_house"; title.setText(GuardText.t(key)); input.setHint(GuardText.t(key+"_hint")); input.setContentDescription(GuardText.t(key));
    // The step number shown is 1-based.
    progress.setText(String.format(GuardText.t("address_step"), step+1)+"  ·  "+GuardText.t("address_steps"));
    // Shows the path chosen so far: the city on step 1, the city and street on step 2.
    breadcrumb.setText(step==0?GuardText.t("address_city_help"):city.label+(step==2?" · "+street.label:""));
    // The list stays hidden on step 2 until house matches arrive via ADDRESSES.
    input.setImeOptions(step==2?EditorInfo.IME_ACTION_DONE:EditorInfo.IME_ACTION_NEXT); list.setVisibility(step==2?View.INVISIBLE:View.VISIBLE);
    status.setText(GuardText.t(step==2?"address_house_help":step==1?"address_street_help":"address_city_help")); status.setTextColor(-7038034); input.setEnabled(true);
    // Step 1 queries right away with empty text to list streets. Step 0 waits, because queueQuery
    // skips an empty city.
    input.requestFocus(); updateButtons(); if(step==1)queueQuery(); }

  /**
   * Any user edit drops the previous selection and results, because they no longer match the text.
   */
  private void edited(){ selected=null; selectedAddress=null; addressOptions=Collections.emptyList(); cancelPending(); options=Collections.emptyList(); adapter.notifyDataSetChanged(); input.setError(null);
    if(step==2)list.setVisibility(View.INVISIBLE);
    // Step 2 never queries while typing; the house is resolved only when Next is pressed.
    updateButtons(); status.setText(GuardText.t(step==2?"address_house_help":step==1?"address_street_help":"address_city_help")); status.setTextColor(-7038034); if(step<2)queueQuery(); }
  /**
   * The trimmed text is captured now, so the query uses what was typed when it was queued.
   */
  private void queueQuery(){ final String value=input.getText().toString().trim(); if(step==0&&value.isEmpty())return; status.setText(GuardText.t("address_loading"));
    pending=() -> { pending=null; if(disposed)return; if(step==0)controller.queryCities(value, origin); else if(step==1)controller.queryStreets(city, value); };
    // Each edit cancels the previous runnable through cancelPending, so only text left unchanged
    // for 300 ms is queried.
    handler.postDelayed(pending,300); }
  /**
   * Input is locked while resolving so the text cannot change under the request.
   */
  private void advance(){ if(disposed||resolving||!next.isEnabled())return; if(pending!=null){handler.removeCallbacks(pending);pending=null;} resolving=true; input.setEnabled(false); updateButtons();
    // On step 2 a chosen match is confirmed directly; otherwise the typed house is resolved
    // against the city and street.
    if(step==0) controller.resolveCity(selected); else if(step==1) controller.resolveStreet(city, selected); else if(selectedAddress!=null) controller.chooseAddress(selectedAddress); else controller.resolveHouse(city, street, input.getText().toString().trim()); }
  /**
   * Street is always cleared and city only when returning to step 0; renderStep then resets the
   * page.
   */
  private void previous(){ if(disposed)return; cancelPending(); if(step==0){dismiss();return;} step--; if(step==0)city=null; street=null; renderStep(); }
  private void changed(){ if(disposed)return; GuardAddressController.Status value=controller.status();
    // House matches replace the street or city list. selectedAddress is reset, so the user must
    // pick one before Next is enabled.
    if(value==GuardAddressController.Status.ADDRESSES&&step==2){ resolving=false; input.setEnabled(true); addressOptions=controller.addressResults(); selectedAddress=null; options=Collections.emptyList(); adapter.notifyDataSetChanged(); list.setVisibility(View.VISIBLE); list.setSelection(0);
      status.setText(GuardText.t(addressOptions.isEmpty()?"smart_address_missing":"smart_address_nearby")); status.setTextColor(addressOptions.isEmpty()?-1462204:-7038034); updateButtons(); return; }
    // RESOLVED only counts after advance() on steps 0 and 1; it stores the item and moves forward.
    if(value==GuardAddressController.Status.RESOLVED&&resolving){ GuardAddressController.Item resolved=controller.resolvedItem();
      if(resolved==null)return; if(step==0)city=resolved; else if(step==1)street=resolved; else return; step++; resolving=false; renderStep(); return; }
    // The dialog is dismissed before the listener is told, so the listener sees it already closed.
    if(value==GuardAddressController.Status.READY&&resolving){ GuardRouteController.Destination destination=controller.destination(); if(destination==null)return; dismiss(); listener.selected(destination); return; }
    // An empty result on step 1 with empty input shows street help rather than a no-results error.
    if(value==GuardAddressController.Status.RESULTS){ options=controller.results(); adapter.notifyDataSetChanged(); list.setSelection(0); boolean empty=step==1&&input.length()==0;
      status.setText(GuardText.t(options.isEmpty()?empty?"address_street_help":"address_no_results":"address_tap_result")); status.setTextColor(options.isEmpty()&&!empty?-1462204:-7038034);
    } else if(value==GuardAddressController.Status.LOADING||value==GuardAddressController.Status.RESOLVING){ status.setText(GuardText.t(value==GuardAddressController.Status.LOADING?"address_loading":"address_checking")); status.setTextColor(-7038034);
    } else if(value==GuardAddressController.Status.ERROR){ resolving=false; input.setEnabled(true); String code=controller.errorCode(); status.setText(GuardText.t("not_found".equals(code)||"house_not_found".equals(code)?step==2?"address_house_not_found":"address_no_results":"route_error_"+code)); status.setTextColor(-1462204); }
    // Button state is recomputed after every status change.
    updateButtons(); }
  /**
   * A house must contain at least one numeric character: "12a" passes, "Main" does not.
   */
  private void updateButtons(){ boolean house=step==2&&input.getText().toString().matches(".*\\p{N}.*");
    // Next needs a selected item on steps 0 and 1. On step 2 it needs a digit in the text, or a
    // selected match once matches are listed.
    next.setEnabled(!resolving&&(step==2?(addressOptions.isEmpty()?house:selectedAddress!=null):selected!=null)); next.setAlpha(next.isEnabled()?1f:.38f);
    // INVISIBLE rather than GONE keeps the other buttons from shifting on step 0.
    back.setVisibility(step==0?View.INVISIBLE:View.VISIBLE); }
  /**
   * Clearing the tint list lets the custom rounded background show; zero minimum heights let the
   * 48dp layout height apply.
   */
  private Button button(String text, String tag, boolean primary){ Button b=new Button(context); b.setText(text); b.setTag(tag); b.setTextSize(15); b.setAllCaps(false); b.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));
    b.setTextColor(primary?-15986920:-1841170); b.setBackgroundTintList(null); b.setBackground(GuardUi.shape(context, primary?-14101844:-15393237, primary?Color.TRANSPARENT:-13879739, 13)); b.setPadding(dp(6),0,dp(6),0); b.setMinHeight(0); b.setMinimumHeight(0); return b; }
  private LinearLayout.LayoutParams size(int width,int height){ return new LinearLayout.LayoutParams(width,height); }
  /**
   * Converts dp to pixels via GuardUi for this dialog's context.
   */
  private int dp(float value){ return GuardUi.dp(context,value); }
}
