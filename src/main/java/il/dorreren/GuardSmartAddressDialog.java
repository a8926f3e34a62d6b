/*
 * Builds a full-screen address search dialog with a search bar, a status line, a result list, a
 * distance note and an action row. Typing cancels any running lookup, clears the results and, once
 * the text is complete, schedules an automatic submit after 600 ms; the search button or the
 * keyboard's search action submits at once and hides the keyboard. A GuardAddressController
 * performs each lookup and calls changed() back, which shows matches or a status message, or
 * dismisses and passes a ready destination to the listener. Every way out goes through dispose(),
 * and the disposed flag makes each later callback a no-op.
 */
package il.dorreren;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.yandex.mapkit.geometry.Point;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class GuardSmartAddressDialog {
    private final Context context;
    private final Point origin;
    private final GuardAddressDialog.Listener listener;
    /**
     * closed runs once, from dispose(); staged runs only after the manual-steps button has
     * dismissed the dialog.
     */
    private final Runnable closed, staged;
    private final Dialog dialog;
    private final LinearLayout body;
    private final EditText input;
    private final ImageButton clear;
    private final Button search;
    private final TextView status;
    private final ListView list;
    private final TextView distanceNote;
    private final BaseAdapter adapter;
    private final GuardAddressController controller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The one pending debounced submit, if any; each edit removes and replaces it, and submit()
     * removes it so it cannot fire a second time.
     */
    private Runnable pending;
    /**
     * Rows the adapter reads by position; edited() and changed() replace the whole list and then
     * notify the adapter.
     */
    private List<GuardAddressController.AddressMatch> options =
            Collections.emptyList();
    /**
     * The last address sent to the controller; submit() skips an identical one unless the
     * controller is in ERROR, and edited() resets it so retyping the same text searches again.
     */
    private String submitted = "";
    /**
     * Once set it stays set; every handler and delayed task checks it first.
     */
    private boolean disposed;

    GuardSmartAddressDialog(Context context, Point origin,
                            GuardAddressDialog.Listener listener,
                            Runnable closed, Runnable staged) {
        this.context = context;
        this.origin = origin;
        this.listener = listener;
        this.closed = closed;
        this.staged = staged;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(12), dp(12), dp(8));
        body.setBackgroundColor(GuardUi.BG);
        LinearLayout search = new LinearLayout(context);
        search.setGravity(Gravity.CENTER_VERTICAL);
        // The bar is fixed left-to-right so back stays left and clear stays right in any locale,
        // while the text's own direction comes from its first strong character.
        search.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        search.setBackground(GuardUi.shape(context, GuardUi.CARD, GuardUi.LINE, 28));
        body.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
        ImageButton back = iconButton("back", GuardText.t("back"));
        back.setTag("smart_address_back");
        search.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setOnClickListener(value -> dismiss());
        input = new EditText(context);
        input.setTag("smart_address_input");
        input.setSingleLine(true);
        input.setTextSize(20);
        input.setTextColor(GuardUi.TEXT);
        input.setHintTextColor(GuardUi.MUTED);
        input.setHint(GuardText.t("smart_address_input_hint"));
        input.setContentDescription(GuardText.t("smart_address_title"));
        input.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        input.setPadding(0, dp(6), 0, dp(6));
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(150)});
        input.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.addView(input, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        clear = iconButton("clear", GuardText.t("smart_address_clear"));
        clear.setTag("smart_address_clear");
        search.addView(clear, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Starts dimmed and disabled because the field is empty; edited() keeps enabled state and
        // alpha in step with the text.
        clear.setEnabled(false);
        clear.setAlpha(.35f);
        status = GuardUi.label(context, GuardText.t("smart_address_help"),
                13, GuardUi.MUTED, false);
        status.setTag("smart_address_status");
        status.setPadding(dp(12), dp(12), dp(12), dp(12));
        // A polite live region lets screen readers announce each new status message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        list = new ListView(context);
        list.setTag("smart_address_results");
        list.setDivider(new ColorDrawable(0xFF354151));
        list.setDividerHeight(dp(1));
        list.setBackgroundColor(GuardUi.BG);
        list.setClipToPadding(false);
        // Zero height with weight 1 gives the list all vertical space the other rows leave.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        listParams.topMargin = dp(8);
        body.addView(list, listParams);
        // Builds a new row on every getView call and reads options by position, so it must be
        // notified whenever options is replaced.
        adapter = new BaseAdapter() {
            @Override
            public int getCount() { return options.size(); }

            @Override
            public Object getItem(int position) { return options.get(position); }

            @Override
            public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return resultRow(options.get(position));
            }
        };
        list.setAdapter(adapter);
        GuardAddressController findController =
                new GuardAddressController(context, this::changed);
        controller = findController;
        // The position check drops taps that arrive after options has been replaced by a shorter
        // list.
        list.setOnItemClickListener((parent, value, position, id) -> {
            if (!disposed && position < options.size()) {
                findController.chooseAddress(options.get(position));
            }
        });
        distanceNote = GuardUi.label(context, "", 11, GuardUi.MUTED, false);
        distanceNote.setTag("smart_address_distance_note");
        distanceNote.setPadding(dp(8), dp(5), dp(8), dp(5));
        distanceNote.setVisibility(View.GONE);
        body.addView(distanceNote, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View footer = new View(context);
        footer.setBackgroundColor(GuardUi.LINE);
        body.addView(footer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(1)));
        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(60)));
        Button manual = button(GuardText.t("smart_address_steps_short"));
        manual.setTag("smart_address_steps");
        manual.setContentDescription(GuardText.t("smart_address_steps"));
        actions.addView(manual, new LinearLayout.LayoutParams(
                0, dp(48), 1f));
        // dismiss() runs first, so dispose() and closed finish before staged starts.
        manual.setOnClickListener(value -> {
            dismiss();
            if (staged != null) staged.run();
        });
        // Icon-only button that stays disabled until edited() finds the address complete.
        this.search = button("");
        this.search.setTag("smart_address_search");
        this.search.setContentDescription(GuardText.t("route_search"));
        Drawable searchIcon = GuardUi.icon("search", GuardUi.GREEN);
        searchIcon.setBounds(0, 0, dp(22), dp(22));
        this.search.setCompoundDrawables(null, searchIcon, null, null);
        this.search.setPadding(0, dp(12), 0, dp(12));
        actions.addView(this.search, new LinearLayout.LayoutParams(dp(48), dp(48)));
        Button map = button(GuardText.t("smart_address_map"));
        map.setTag("smart_address_map");
        map.setContentDescription(GuardText.t("smart_address_back_map"));
        map.setBackground(GuardUi.shape(context, 0xFF143C36, 0, 24));
        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(
                dp(88), dp(48));
        mapParams.setMarginStart(dp(8));
        actions.addView(map, mapParams);
        map.setOnClickListener(value -> dismiss());
        dialog.setContentView(body);
        dialog.setCanceledOnTouchOutside(false);
        // Any dismissal, including the system back key, reaches dispose() through this listener.
        dialog.setOnDismissListener(value -> dispose());
        // Every change, including setText from the clear and fill buttons, goes through edited().
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                edited();
            }

            @Override
            public void afterTextChanged(Editable value) {}
        });
        input.setOnEditorActionListener((value, action, event) -> {
            // Returning false for other actions leaves them to the default handling.
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            submit(true);
            return true;
        });
        this.search.setOnClickListener(value -> submit(true));
        this.search.setEnabled(false);
        this.search.setAlpha(.35f);
        clear.setOnClickListener(value -> {
            input.setText("");
            showKeyboard();
        });
        // Runs after each layout pass, including when the keyboard opens or closes, to recompute
        // the bottom padding.
        body.getViewTreeObserver().addOnGlobalLayoutListener(this::insets);
    }

    /**
     * Lays out a distance column, the street with house and city, and a fill button; tapping the
     * row picks the match, while fill copies its name into the field, which goes through edited()
     * and starts a new search.
     */
    private View resultRow(GuardAddressController.AddressMatch match) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(11), 0, dp(11));
        row.setMinimumHeight(dp(78));
        LinearLayout distanceColumn = new LinearLayout(context);
        distanceColumn.setOrientation(LinearLayout.VERTICAL);
        distanceColumn.setGravity(Gravity.CENTER);
        row.addView(distanceColumn, new LinearLayout.LayoutParams(dp(62),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView pin = new ImageView(context);
        pin.setTag("smart_address_pin");
        pin.setImageDrawable(GuardUi.icon("pin", GuardUi.MUTED));
        pin.setPadding(dp(7), dp(7), dp(7), dp(7));
        pin.setBackground(GuardUi.shape(context, GuardUi.CARD, 0, 18));
        pin.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        distanceColumn.addView(pin, new LinearLayout.LayoutParams(dp(34), dp(34)));
        TextView distance = GuardUi.label(context,
                GuardSmartAddressDialog.formatDistance(match.distanceMeters),
                12, GuardUi.MUTED, false);
        distance.setTag("smart_address_distance");
        distance.setGravity(Gravity.CENTER);
        // Keeps the number before its unit inside right-to-left text.
        distance.setTextDirection(View.TEXT_DIRECTION_LTR);
        distance.setPadding(0, dp(4), 0, 0);
        distance.setSingleLine(true);
        distanceColumn.addView(distance, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout address = new LinearLayout(context);
        address.setOrientation(LinearLayout.VERTICAL);
        address.setPadding(dp(4), 0, dp(6), 0);
        row.addView(address, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView street = GuardUi.label(context,
                match.actualStreet + " " + match.house, 18, GuardUi.TEXT, false);
        street.setTag("smart_address_street");
        street.setMaxLines(2);
        street.setEllipsize(TextUtils.TruncateAt.END);
        street.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        address.addView(street, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView city = GuardUi.label(context, match.actualCity,
                15, GuardUi.MUTED, false);
        city.setTag("smart_address_city");
        city.setPadding(0, dp(5), 0, 0);
        city.setMaxLines(2);
        city.setEllipsize(TextUtils.TruncateAt.END);
        city.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        address.addView(city, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageButton fill = iconButton("fill",
                GuardText.t("smart_address_fill") + ": " + match.destination.name);
        fill.setTag("smart_address_fill");
        row.addView(fill, new LinearLayout.LayoutParams(dp(48), dp(48)));
        fill.setOnClickListener(value -> {
            if (disposed) return;
            input.setText(match.destination.name);
            input.setSelection(input.length());
            showKeyboard();
        });
        // Screen readers hear the full address followed by the formatted distance.
        row.setContentDescription(match.destination.address + ", "
                + GuardSmartAddressDialog.formatDistance(match.distanceMeters));
        row.setOnClickListener(value -> {
            if (!disposed) controller.chooseAddress(match);
        });
        return row;
    }

    /**
     * Non-finite or negative input gives a dash. Below 1000 m the value is rounded to whole
     * metres, e.g. 742.6 becomes "743" plus the metres text; from 1000 m on it shows kilometres
     * with exactly one decimal, e.g. 1234 becomes "1.2" plus the km text. Grouping is off, and
     * separators follow the app language. Note that 999.6 rounds to "1000" metres, because the
     * branch is chosen before rounding.
     */
    static String formatDistance(double meters) {
        if (!Double.isFinite(meters) || meters < 0d) return "—";
        NumberFormat format = NumberFormat.getNumberInstance(
                Locale.forLanguageTag(L10n.language()));
        format.setGroupingUsed(false);
        if (meters < 1_000d) {
            format.setMaximumFractionDigits(0);
            return format.format(Math.round(meters)) + " " + GuardText.t("metres");
        }
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
        return format.format(meters / 1_000d) + " " + GuardText.t("route_km");
    }

    // An address is searchable once it has at least three characters and a house number.
    private boolean complete(String address) {
        // \p{N} matches any Unicode digit anywhere in the text, so a two-character input like "12"
        // fails only on length.
        return address.length() >= 3 && address.matches(".*\\p{N}.*");
    }

    private void edited() {
        if (disposed) return;
        // The timer, the controller lookup, the last submission and the results are all reset
        // before the buttons are recomputed, so no stale result outlives an edit.
        if (pending != null) handler.removeCallbacks(pending);
        pending = null;
        controller.cancel();
        submitted = "";
        options = Collections.emptyList();
        adapter.notifyDataSetChanged();
        distanceNote.setVisibility(View.GONE);
        String address = input.getText().toString().trim();
        clear.setEnabled(!address.isEmpty());
        clear.setAlpha(address.isEmpty() ? .35f : 1f);
        search.setEnabled(complete(address));
        search.setAlpha(complete(address) ? 1f : .35f);
        showStatus(GuardText.t("smart_address_help"), false);
        if (!complete(address)) return;
        pending = () -> {
            pending = null;
            submit(false);
        };
        // Debounce: if a digit is added to "Main 1" within 600 ms, the earlier task is removed and
        // only "Main 10" is submitted.
        handler.postDelayed(pending, 600L);
    }

    /**
     * closeKeyboard is true for the button and keyboard action and false for the debounced call,
     * so typing does not hide the keyboard.
     */
    private void submit(boolean closeKeyboard) {
        if (disposed) return;
        String address = input.getText().toString().trim();
        if (!complete(address)) {
            showStatus(GuardText.t("route_error_address_incomplete"), true);
            return;
        }
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
        if (closeKeyboard) {
            InputMethodManager keyboard = context.getSystemService(
                    InputMethodManager.class);
            if (keyboard != null) {
                keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }
        // A repeated address is sent again only when the last attempt ended in ERROR.
        if (address.equals(submitted)
                && controller.status() != GuardAddressController.Status.ERROR) return;
        submitted = address;
        controller.searchAddress(address, origin);
    }

    /**
     * Controller callback: READY without a destination does nothing, and any status not handled
     * here leaves the screen as it is.
     */
    private void changed() {
        if (disposed) return;
        GuardAddressController.Status value = controller.status();
        if (value == GuardAddressController.Status.READY) {
            GuardRouteController.Destination destination = controller.destination();
            if (destination == null) return;
            // Dismissing before calling the listener means the dialog is disposed and closed has
            // run before the selection is handled.
            dismiss();
            listener.selected(destination);
            return;
        }
        if (value == GuardAddressController.Status.ADDRESSES) {
            options = controller.addressResults();
            adapter.notifyDataSetChanged();
            // Scrolls back to the top for each new result set.
            list.setSelection(0);
            if (options.isEmpty()) {
                showStatus(GuardText.t("smart_address_missing"), true);
            } else {
                status.setVisibility(View.GONE);
            }
            // The note claims distance ordering if at least one match has a finite distance;
            // otherwise it says distances are unknown.
            boolean finite = false;
            for (GuardAddressController.AddressMatch match : options) {
                finite |= Double.isFinite(match.distanceMeters);
            }
            distanceNote.setText(GuardText.t(finite
                    ? "smart_address_distance_order"
                    : "smart_address_distance_unknown"));
            distanceNote.setVisibility(options.isEmpty() ? View.GONE : View.VISIBLE);
            return;
        }
        if (value == GuardAddressController.Status.LOADING
                || value == GuardAddressController.Status.RESOLVING) {
            showStatus(GuardText.t("address_checking"), false);
            return;
        }
        if (value == GuardAddressController.Status.ERROR) {
            String code = controller.errorCode();
            // "not_found" maps to the missing-address text; any other code becomes a
            // "route_error_" key.
            showStatus(GuardText.t("not_found".equals(code)
                    ? "smart_address_missing" : "route_error_" + code), true);
        }
    }

    /**
     * Amber marks errors and muted is used otherwise; it also makes the status visible again after
     * a result list has hidden it.
     */
    private void showStatus(String message, boolean error) {
        status.setText(message);
        status.setTextColor(error ? GuardUi.AMBER : GuardUi.MUTED);
        status.setVisibility(View.VISIBLE);
    }

    void show() {
        if (disposed) return;
        dialog.show();
        // Window settings are applied after show(), making the dialog fill the screen, keep the
        // keyboard open and resize above it.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(GuardUi.BG));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setStatusBarColor(GuardUi.BG);
            window.setNavigationBarColor(GuardUi.BG);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        input.requestFocus();
        // Keyboard is requested again after 180 ms; dispose() removes this task if the dialog
        // closes first.
        handler.postDelayed(this::showKeyboard, 180);
    }

    private void showKeyboard() {
        if (disposed) return;
        input.requestFocus();
        InputMethodManager keyboard = context.getSystemService(InputMethodManager.class);
        if (keyboard != null) keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
    }

    void dismiss() {
        // Setting disposed first makes the dispose() call from the dismiss listener a no-op.
        dispose();
        if (dialog.isShowing()) dialog.dismiss();
    }

    private void dispose() {
        if (disposed) return;
        disposed = true;
        // Removes both the debounced submit and the delayed keyboard request.
        handler.removeCallbacksAndMessages(null);
        controller.destroy();
        if (closed != null) closed.run();
    }

    // Pads the bottom of the body so the keyboard does not cover the footer.
    private void insets() {
        // Skips work before the first layout, when the height is still 0.
        if (disposed || !dialog.isShowing() || body.getHeight() == 0) return;
        Rect visible = new Rect();
        body.getWindowVisibleDisplayFrame(visible);
        int[] location = new int[2];
        body.getLocationOnScreen(location);
        // Part of the body below the visible frame: a body at top 0 and 2000 px tall with a
        // visible bottom of 1200 gives an overlap of 800, so the padding becomes 8 dp plus 800.
        int overlap = Math.max(0, location[1] + body.getHeight() - visible.bottom);
        // On API 30 and above, the window bottom minus the keyboard inset is also checked, and the
        // larger overlap is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets windowInsets = body.getRootWindowInsets();
            if (windowInsets != null
                    && windowInsets.isVisible(WindowInsets.Type.ime())) {
                Insets keyboard = windowInsets.getInsets(WindowInsets.Type.ime());
                Window window = dialog.getWindow();
                if (window != null) {
                    Rect bounds = window.getWindowManager()
                            .getCurrentWindowMetrics().getBounds();
                    overlap = Math.max(overlap, Math.max(0, location[1]
                            + body.getHeight() - (bounds.bottom - keyboard.bottom)));
                }
            }
        }
        int bottom = dp(8) + overlap;
        // setPadding triggers another layout and another call here, so padding changes only when
        // the value differs.
        if (body.getPaddingBottom() != bottom) {
            body.setPadding(dp(12), dp(12), dp(12), bottom);
        }
    }

    /**
     * Green text with no minimum width; the tint is cleared so the rounded shape background shows.
     */
    private Button button(String text) {
        Button value = new Button(context);
        value.setAllCaps(false);
        value.setText(text);
        value.setTextSize(14);
        value.setTextColor(GuardUi.GREEN);
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setPadding(dp(8), 0, dp(8), 0);
        value.setBackgroundTintList(null);
        value.setBackground(GuardUi.shape(context, GuardUi.BG, 0, 24));
        return value;
    }

    /**
     * Muted icon on a transparent rounded background; the description is what screen readers
     * announce.
     */
    private ImageButton iconButton(String icon, String description) {
        ImageButton value = new ImageButton(context);
        value.setImageDrawable(GuardUi.icon(icon, GuardUi.MUTED));
        value.setContentDescription(description);
        value.setPadding(dp(13), dp(13), dp(13), dp(13));
        value.setBackground(GuardUi.shape(context, Color.TRANSPARENT, 0, 24));
        return value;
    }

    private int dp(float value) {
        return GuardUi.dp(context, value);
    }
}
