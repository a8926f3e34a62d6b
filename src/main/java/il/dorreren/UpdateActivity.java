/*
 * Runs the in-app update flow through the shared UpdateClient. It shows either a full page or,
 * when started with the startup_update_check extra, an invisible translucent activity that only
 * shows a dialog when the update is required. Between onStart and onStop the client notifies
 * `listener`. Each notification re-renders, starts a requested download and moves installation on.
 * Three flags survive recreation through the saved bundle: a pending download request,
 * auto-install once the package is ready, and a pending request for the unknown-sources
 * permission. Back and cancel close the whole task in startup mode or when the update is required.
 */
package il.dorreren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

public final class UpdateActivity extends Activity {
    /**
     * The UI is rendered before the download and install steps, so it already shows the state
     * those steps start from.
     */
    private final Runnable listener = () -> { render(); downloadIfRequested(); advanceInstall(); };
    private UpdateClient client;
    private TextView requirement, status; private ProgressBar progress; private Button action, back;
    /**
     * resumed gates downloads and installs to the foreground. startup records whether the
     * invisible mode is active.
     */
    private boolean resumed, autoInstall, downloadRequested, permissionPending, startup;
    /**
     * Created at most once, lazily, in renderStartup and dismissed in onDestroy.
     */
    private AlertDialog requiredDialog;

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(AppPreferences.wrap(base)); }

    @Override public void onCreate(Bundle state) {
        // The theme has to be set before super.onCreate to take effect, so the extra is read
        // first.
        startup = getIntent().getBooleanExtra("startup_update_check", false);
        if (startup) setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        super.onCreate(state);
        permissionPending = state != null && state.getBoolean("permissionPending");
        autoInstall = state != null && state.getBoolean("autoInstall");
        // On a fresh start the manual page asks for a download right away, while startup mode
        // never does. After recreation all three flags come from the saved bundle.
        downloadRequested = state == null ? !startup : state.getBoolean("downloadRequested");
        client = UpdateClient.get(this); boolean launchCheck = AppUpdates.takeLaunchCheck(this);
        if (startup) buildStartup(); else buildManual();
        // On API 33 and above back is routed through the dispatcher; older versions reach leave
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::leave);
        }
        // Starts a check in three cases. The first is a due launch check while nothing is ready or
        // in progress. The second is a client that has never checked (IDLE). The third is the
        // manual page after a CURRENT or ERROR result, so reopening it refreshes. A startup launch
        // with CURRENT and no due launch check does not check again.
        if ((launchCheck && client.state != UpdateClient.State.READY && !client.busy())
                || client.state == UpdateClient.State.IDLE
                || (!startup && (client.state == UpdateClient.State.CURRENT || client.state == UpdateClient.State.ERROR))) {
            client.check();
        }
    }

    private void buildStartup() {
        // An empty transparent frame with no transition keeps startup mode invisible unless the
        // required-update dialog appears.
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.TRANSPARENT);
        setContentView(content);
        overridePendingTransition(0, 0);
    }

    private void buildManual() {
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(12, 17, 23)); root.setPadding(padding, padding, padding, padding);
        // System bar insets are added to the 24 dp base padding and then consumed, so they are not
        // applied again further down.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(padding + insets.getSystemWindowInsetLeft(), padding + insets.getSystemWindowInsetTop(),
                    padding + insets.getSystemWindowInsetRight(), padding + insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        TextView title = new TextView(this); title.setText(L10n.t("Обновление приложения")); title.setTextSize(26); title.setTextColor(Color.WHITE); root.addView(title);
        TextView current = new TextView(this); current.setText(L10n.t("Установлена версия ") + Distribution.versionName(this) + " (" + UpdateConfig.VERSION_CODE + ")"); current.setTextSize(14); current.setTextColor(Color.rgb(144, 163, 172)); current.setPadding(0, padding, 0, padding); root.addView(current);
        requirement = new TextView(this); requirement.setTag("update_requirement"); requirement.setTextSize(18); requirement.setTextColor(Color.WHITE); requirement.setPadding(0, 0, 0, padding); root.addView(requirement);
        status = new TextView(this); status.setTextSize(17); status.setTextColor(Color.rgb(126, 242, 174)); root.addView(status);
        progress = new ProgressBar(this); root.addView(progress);
        action = new Button(this); action.setTag("update_action"); action.setAllCaps(false); root.addView(action);
        action.setOnClickListener(view -> update());
        back = new Button(this); back.setTag("update_back"); back.setAllCaps(false); root.addView(back);
        back.setOnClickListener(view -> leave());
        // fillViewport stretches the dark page to the full screen even when the content is short.
        // requestApplyInsets makes the insets listener run for the first layout.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(Color.rgb(12, 17, 23)); scroll.addView(root); setContentView(scroll); root.requestApplyInsets();
    }
    /**
     * Runs only in the foreground and outside the Play channel. AVAILABLE starts the download and
     * arms auto-install. READY only arms auto-install. CURRENT drops the request. Any other state
     * keeps the request for the next notification.
     */
    private void downloadIfRequested() {
        if (downloadRequested && resumed && !client.play && !isFinishing()) {
            if (client.state == UpdateClient.State.AVAILABLE) { downloadRequested = false; autoInstall = true; client.download(); }
            else if (client.state == UpdateClient.State.READY) { downloadRequested = false; autoInstall = true; }
            else if (client.state == UpdateClient.State.CURRENT) downloadRequested = false;
        }
    }
    /**
     * Priority: ignore taps while busy, then a required Play update, then download, then install.
     * Otherwise a new check is started, and downloadRequested lets the listener continue once the
     * result arrives.
     */
    private void update() {
        if (client.busy()) return;
        if (client.play && client.required()) { client.startPlayUpdate(this); return; }
        if (client.state == UpdateClient.State.AVAILABLE) { autoInstall = true; client.download(); return; }
        if (client.state == UpdateClient.State.READY) { install(); return; }
        downloadRequested = true; client.check();
    }
    private boolean locked() { return client.required(); }
    private void leave() {
        // finishAffinity closes every activity in the task, so cancelling a required update or a
        // startup check does not return to the app beneath.
        if (startup || locked()) finishAffinity();
        else finish();
    }
    @Override public void onBackPressed() { leave(); }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        // Moves from the manual page into startup mode at most once; nothing here switches back.
        if (!startup && intent.getBooleanExtra("startup_update_check", false)) {
            startup = true; buildStartup();
        }
        render();
    }

    private void render() {
        // Guards against listener calls that arrive after finish.
        if (isFinishing() || isDestroyed()) return;
        // The invisible startup screen closes without animation when nothing is required and the
        // check ended as CURRENT, UNCONFIGURED or ERROR.
        if (startup && !client.required() && (client.state == UpdateClient.State.CURRENT
                || client.state == UpdateClient.State.UNCONFIGURED
                || client.state == UpdateClient.State.ERROR)) {
            finish(); overridePendingTransition(0, 0); return;
        }
        if (startup) { renderStartup(); return; }
        requirement.setVisibility(client.required() ? View.VISIBLE : View.GONE);
        requirement.setText(UpdateConfig.text(
                "Чтобы продолжить пользоваться NoGpsNavigator, установите обновление. Настройки и офлайн-карты сохранятся.",
                "Install the update to continue using NoGpsNavigator. Your settings and offline maps will be kept.",
                "כדי להמשיך להשתמש ב-NoGpsNavigator, יש להתקין את העדכון. ההגדרות והמפות הלא מקוונות יישמרו."));
        back.setText(L10n.t(locked() ? "Закрыть приложение" : "Назад"));
        status.setText(client.message); progress.setVisibility(client.busy() ? View.VISIBLE : View.GONE);
        action.setVisibility(client.channelConfigured() ? View.VISIBLE : View.GONE); action.setEnabled(!client.busy());
        // Label choice: a required Play update gets the Play label, AVAILABLE or READY gets the
        // update label, and anything else offers another check.
        action.setText(L10n.t(client.play && client.required() ? "Обновить в Google Play"
                : (client.state == UpdateClient.State.AVAILABLE || client.state == UpdateClient.State.READY) ? "Обновить"
                : "Проверить ещё раз"));
    }
    /**
     * Builds the dialog once and points requirement, status, progress, action and back at its
     * views, so the rest of the class updates the dialog. Cancel, back and the cancel listener all
     * call leave, which in startup mode closes the task. The positive click handler is replaced
     * after show, so tapping it does not dismiss the dialog.
     */
    private void renderStartup() {
        if (!client.required()) return;
        if (requiredDialog == null) {
            int padding = Math.round(24 * getResources().getDisplayMetrics().density);
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(padding, padding / 2, padding, 0);
            body.setLayoutDirection(L10n.isRtl() ? View.LAYOUT_DIRECTION_RTL
                    : View.LAYOUT_DIRECTION_LTR);
            requirement = new TextView(this);
            requirement.setTag("update_requirement");
            requirement.setTextSize(17); requirement.setTextColor(Color.WHITE);
            requirement.setText(UpdateConfig.text(
                    "Доступна новая версия NoGpsNavigator. Это обязательное обновление: установите его, чтобы продолжить пользоваться приложением.",
                    "A new version of NoGpsNavigator is available. This update is required: install it to continue using the app.",
                    "גרסה חדשה של NoGpsNavigator זמינה. זהו עדכון חובה: יש להתקין אותו כדי להמשיך להשתמש באפליקציה."));
            body.addView(requirement);
            status = new TextView(this);
            status.setTextSize(15); status.setTextColor(Color.rgb(126, 242, 174));
            status.setPadding(0, padding / 2, 0, 0); body.addView(status);
            progress = new ProgressBar(this); body.addView(progress);
            ScrollView scroll = new ScrollView(this); scroll.addView(body);
            requiredDialog = new AlertDialog.Builder(this,
                    android.R.style.Theme_Material_Dialog_Alert)
                    .setTitle(L10n.t("Требуется обновление")).setView(scroll)
                    .setCancelable(true)
                    .setPositiveButton(L10n.t("Обновить"), null)
                    .setNegativeButton(L10n.t("Отмена"), (dialog, which) -> leave())
                    .create();
            requiredDialog.setCanceledOnTouchOutside(false);
            requiredDialog.setOnCancelListener(dialog -> leave());
            requiredDialog.show();
            // The layout direction of the decor view is set after show, and it then covers the
            // title and buttons as well as the body.
            requiredDialog.getWindow().getDecorView().setLayoutDirection(body.getLayoutDirection());
            action = requiredDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            back = requiredDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            action.setTag("update_action"); back.setTag("update_back");
            action.setAllCaps(false); back.setAllCaps(false);
            action.setOnClickListener(view -> update());
        }
        // The status is hidden while AVAILABLE, because the requirement text already says a new
        // version exists.
        boolean showStatus = client.state != UpdateClient.State.AVAILABLE;
        status.setText(client.message); status.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        progress.setVisibility(client.busy() ? View.VISIBLE : View.GONE);
        action.setEnabled(!client.busy()); action.setText(L10n.t("Обновить"));
    }
    /**
     * CONFIRMATION always continues the install. READY installs only when auto-install is armed
     * and no permission request is still waiting for the settings screen.
     */
    private void advanceInstall() {
        if (!resumed || isFinishing() || isDestroyed() || client.play) return;
        if (client.state == UpdateClient.State.CONFIRMATION) client.continueInstall(this);
        else if (autoInstall && !permissionPending && client.state == UpdateClient.State.READY) install();
    }
    private void install() {
        if (client.play) { client.startPlayUpdate(this); return; }
        if (client.state != UpdateClient.State.READY) return;
        // Cleared before the permission check, so later resumes do not reopen the permission
        // dialog unless auto-install is armed again.
        autoInstall = false;
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this).setTitle(L10n.t("Разрешить обновление"))
                .setMessage(UpdateConfig.text(
                        "Android попросит разрешить установку из приложения NoGpsNavigator. После этого вернитесь сюда.",
                        "Android will ask you to allow installation from NoGpsNavigator. Then return here.",
                        "Android יבקש לאפשר התקנה דרך NoGpsNavigator. לאחר מכן יש לחזור לכאן."))
                .setNegativeButton(L10n.t("Позже"), null)
                .setPositiveButton(L10n.t("Открыть настройки"), (d, w) -> {
                    try {
                        // Set before launching so onActivityResult can recognise the return. It is
                        // cleared again if the settings screen cannot be opened.
                        permissionPending = true;
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+getPackageName())), 701);
                    } catch (Exception e) { permissionPending = false; error(L10n.t("Не удалось открыть настройки установки.")); }
                }).show();
            return;
        }
        client.install();
    }
    private void error(String message) {
        new AlertDialog.Builder(this).setTitle(L10n.t("Обновление")).setMessage(message)
            .setPositiveButton(L10n.t("Понятно"), null).show();
    }
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 701 && permissionPending) { permissionPending = false;
            // After returning from settings, the install goes ahead only if the permission was
            // granted and the package is still READY; otherwise the user taps again.
            if (getPackageManager().canRequestPackageInstalls() && client.state == UpdateClient.State.READY) install();
        }
        if (code == UpdateClient.PLAY_REQUEST) client.check();
        if (code == UpdateInstaller.CONFIRM_REQUEST) client.onInstallActivityResult(result);
    }
    /**
     * Notifications received while paused only render, so the pending download and install steps
     * are retried here.
     */
    @Override protected void onResume() { super.onResume(); resumed = true; downloadIfRequested(); advanceInstall(); }
    @Override protected void onPause() { resumed = false; super.onPause(); }
    /**
     * Attaching in onStart and detaching in onStop means the listener never runs while the
     * activity is stopped.
     */
    @Override protected void onStart() { super.onStart(); client.attach(listener); }
    @Override protected void onStop() { client.detach(listener); super.onStop(); }
    @Override protected void onDestroy() {
        // Dismissing the dialog before destruction keeps its window from outliving the activity.
        if (requiredDialog != null) { requiredDialog.dismiss(); requiredDialog = null; }
        super.onDestroy();
    }
    /**
     * Saves the three flags that onCreate restores. startup is derived again from the intent
     * instead.
     */
    @Override protected void onSaveInstanceState(Bundle out) { out.putBoolean("permissionPending", permissionPending); out.putBoolean("autoInstall", autoInstall); out.putBoolean("downloadRequested", downloadRequested); super.onSaveInstanceState(out); }
}
