/*
 * Builds the route-voice settings panel and keeps it in step with the shared GuardRouteVoice from
 * GuardNavigation. The constructor adds title, language button, sound switch, status line, test
 * and install buttons, and help text in that order, because button() appends each button as it is
 * created. Each user action changes the voice and then calls refresh, which copies language, mute
 * state and availability back into the widgets. While the panel is attached and shown, a
 * main-thread tick repeats refresh once a second; show wraps the panel in a scrolling dialog.
 */
package il.dorreren;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

final class GuardVoiceSettings extends LinearLayout {
    private final GuardRouteVoice voice;
    private final Button language;
    private final Switch sound;
    private final TextView state;
    private final Button install;
    /**
     * Set while refresh updates the switch, so the change listener ignores that programmatic
     * change instead of writing it back to the voice.
     */
    private boolean rendering;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the tick from being posted twice when several visibility callbacks arrive in a row.
     */
    private boolean ticking;
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The tick stops itself once the panel is no longer visible, so a hidden dialog stops
            // refreshing.
            if (!visible()) {
                stopTicking();
                return;
            }
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    GuardVoiceSettings(Context context) {
        super(context);
        setOrientation(VERTICAL);
        voice = GuardNavigation.get(context).voice();
        addView(GuardUi.label(context, GuardText.t("route_voice_title"), 17, GuardUi.GREEN, true),
                new LayoutParams(-1, -2));
        language = button("");
        language.setTag("route_voice_language");
        language.setOnClickListener(v -> chooseLanguage());
        sound = new Switch(context); sound.setTag("route_voice_sound"); sound.setText(GuardText.t("route_voice_sound")); sound.setTextColor(GuardUi.TEXT); sound.setTextSize(15); sound.setMinHeight(GuardUi.dp(context, 52));
        addView(sound, new LayoutParams(-1, -2));
        sound.setOnCheckedChangeListener((b, on) -> { if (!rendering) { voice.setMuted(!on); refresh(); } });
        state = GuardUi.label(context, "", 13, GuardUi.MUTED, false); state.setTag("route_voice_status"); state.setPadding(0, GuardUi.dp(context, 8), 0, GuardUi.dp(context, 8));
        addView(state, new LayoutParams(-1, -2));
        Button test = button(GuardText.t("route_voice_test"));
        test.setTag("route_voice_test");
        test.setOnClickListener(v -> { voice.testVoice(); refresh(); });
        install = button(GuardText.t("route_voice_install"));
        install.setOnClickListener(v -> {
            // startActivity throws when no activity handles the intent; the help toast is shown
            // instead.
            try { context.startActivity(voice.installDataIntent()); }
            catch (RuntimeException ignored) {
                Toast.makeText(context, GuardText.t("route_voice_install_help"), Toast.LENGTH_LONG).show();
            }
        });
        TextView help = GuardUi.label(context, GuardText.t("route_voice_help"), 13, GuardUi.MUTED, false);
        help.setPadding(0, GuardUi.dp(context, 10), 0, 0);
        addView(help, new LayoutParams(-1, -2));
        refresh();
    }

    private Button button(String title) {
        Button b = new Button(getContext()); b.setAllCaps(false); b.setText(title); b.setTextSize(14);
        b.setTextColor(GuardUi.GREEN); b.setMinHeight(GuardUi.dp(getContext(), 48));
        b.setBackgroundTintList(ColorStateList.valueOf(0xFF203A3B));
        LayoutParams lp = new LayoutParams(-1, -2); lp.topMargin = GuardUi.dp(getContext(), 6);
        addView(b, lp); return b;
    }

    private void chooseLanguage() {
        String[] codes = {"he", "ru", "en"};
        String[] names = {"עברית", "Русский", "English"};
        // Any language other than ru or en selects index 0, the same default refresh uses when it
        // shows Hebrew.
        int selected = "ru".equals(voice.language()) ? 1 : "en".equals(voice.language()) ? 2 : 0;
        new AlertDialog.Builder(getContext()).setTitle(GuardText.t("route_voice_language"))
                .setSingleChoiceItems(names, selected, (d, which) -> { voice.setLanguage(codes[which]); d.dismiss(); refresh(); })
                .setNegativeButton(GuardText.t("cancel"), null).show();
    }

    void refresh() {
        String name = "ru".equals(voice.language()) ? "Русский" : "en".equals(voice.language()) ? "English" : "עברית";
        language.setText(GuardText.t("route_voice_language") + ": " + name);
        rendering = true; sound.setChecked(!voice.muted()); rendering = false;
        state.setText(GuardText.t(voice.statusKey())); state.setTextColor(voice.available() ? GuardUi.MUTED : GuardUi.AMBER);
        install.setVisibility(voice.available() ? GONE : VISIBLE);
    }

    private boolean visible() {
        // All three are needed: being attached stays true in a hidden window, and isShown checks
        // ancestors but not window visibility.
        return isAttachedToWindow() && isShown() && getWindowVisibility() == VISIBLE;
    }

    private void stopTicking() { ticking = false; handler.removeCallbacks(tick); }

    private void syncTicking() {
        // handler and voice are final fields assigned only after super(context) returns, so a
        // visibility callback during the superclass constructor would see them null.
        if (handler == null || voice == null) return;
        if (!visible()) { stopTicking(); return; }
        // The voice is asked to refresh once when ticking starts; each tick then only calls this
        // panel's refresh.
        if (!ticking) { ticking = true; voice.refresh(); handler.post(tick); }
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); syncTicking(); }
    /**
     * Ticking stops first so no queued tick runs after the view leaves its window.
     */
    @Override protected void onDetachedFromWindow() { stopTicking(); super.onDetachedFromWindow(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); syncTicking(); }
    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); syncTicking(); }

    static void show(Context context) {
        GuardVoiceSettings settings = new GuardVoiceSettings(context);
        int p = GuardUi.dp(context, 20); settings.setPadding(p, p, p, p);
        ScrollView scroll = new ScrollView(context); scroll.addView(settings);
        // The close button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context).setView(scroll)
                .setPositiveButton(GuardText.t("close"), null).show();
    }
}
