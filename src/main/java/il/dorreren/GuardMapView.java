/*
 * Hosts either a MapLibre map or a Yandex map inside one rounded frame, draws the current location
 * fix with its accuracy area and heading, and runs a route search and navigation panel that is
 * shown only with Yandex. The provider choice is stored under the "provider" key of the
 * "guard_map" preferences. selectProvider and applyProviderSelection create the chosen map on
 * first use, switch visibility and drop any route when leaving Yandex. update takes each location
 * state, derives position and heading, then calls drawPosition and renderRoute. Host lifecycle
 * calls and pageVisible only set flags; syncRendering turns those flags into MapView and Yandex
 * activity changes.
 */
package il.dorreren;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.offline.OfflineRegionDefinition;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Polygon;

/**
 * Vertical layout holding, in order, the provider chooser, the route panel, the map frame, the
 * Yandex links row and the status message. The settings controls are built into groundPanel, which
 * is never added to this view and is handed out through settingsView instead.
 */
final class GuardMapView extends LinearLayout {
    /**
     * Used as the MapLibre style and also passed to GuardOfflineMaps, so downloaded regions and
     * the live map share one style.
     */
    private static final String STYLE_URL = "https://tiles.openfreemap.org/styles/dark";
    /**
     * GREEN is the accent and ready colour, BLUE marks a non-network fix, AMBER marks a network
     * fix and warnings, and MUTED is used for secondary text.
     */
    private static final int GREEN = 0xFF28D2AC;
    private static final int BLUE = 0xFF4A76FF;
    private static final int AMBER = 0xFFE9B044;
    private static final int MUTED = 0xFF949BAE;
    private final FrameLayout frame; private final TextView caption, mapMessage, visitStatus, autoStatus; private TextView routeStatus;
    private final LinearLayout groundPanel;
    private final LinearLayout yandexLinks; private LinearLayout routePanel, routeActions, navigationActions;
    private final ImageButton north; private final Button center, plus, minus; private final Button retry, offlineChoice, yandexChoice; private Button routeOverview, routeRefresh, routeClear, routeNavigate, routeVoice, routeResume;
    private TextView routeQuery; private Button routeSearch; private final Switch visitSave; private final Button visitPermission; private final Button provider;
    private final Switch autoSave;
    private final GuardMapHeading mapHeading = new GuardMapHeading();
    /**
     * mapView and map belong to MapLibre, yandex to the Yandex provider; each stays null until
     * that provider is first selected. pendingRegion holds an offline region until the MapLibre
     * map exists.
     */
    private MapView mapView; private MapLibreMap map; private GuardYandexMap yandex; private OfflineRegionDefinition pendingRegion; private GuardOfflineMaps offline; private GuardRouteController routes; private AlertDialog routeResultsDialog, providerSwitchDialog;
    private GuardSmartAddressDialog smartAddressPicker;
    private GuardAddressDialog addressPicker;
    private Runnable showSettings, showMap, requestVisitPermission;
    /**
     * Rebuilt by each loadStyle callback and nulled before a new style loads; drawPosition reads
     * them only while styleReady is true.
     */
    private GeoJsonSource accuracySource, pointSource; private CircleLayer pointLayer; private FillLayer accuracyLayer; private SymbolLayer headingLayer;
    /**
     * The results list last shown in a dialog. renderRoute compares it by reference, so a given
     * list is offered only once.
     */
    private List<GuardRouteController.Destination> shownResults;
    /**
     * Route geometry last sent to the Yandex map, compared by reference in renderRoute;
     * resetYandex nulls it so a new map draws the route again.
     */
    private Polyline drawnRoute;
    /**
     * started and resumed mirror the host lifecycle, while mapStarted and mapResumed record what
     * MapView has actually been told. styleReady turns true only after loadStyle has added its
     * sources and layers.
     */
    private boolean started, resumed, mapStarted, mapResumed, destroyed, mapVisible = true, downloadsVisible = true, useYandex, styleReady;
    /**
     * heading is NaN when unknown. centered records whether the camera has already jumped to the
     * fix. following is cleared by a user camera gesture. courseUp rotates the map to the heading
     * instead of north.
     */
    private LocationGuard.Fix position; private float heading = Float.NaN; private boolean centered, following = true, courseUp = true;
    GuardMapView(Context context) {
        super(context); setOrientation(VERTICAL); groundPanel = new LinearLayout(context); groundPanel.setOrientation(VERTICAL);
        // Yandex is used at start only when it is configured and the saved provider is "yandex"; a
        // missing preference reads as "offline".
        useYandex = GuardYandexMap.configured() && "yandex".equals(context.getSharedPreferences("guard_map", Context.MODE_PRIVATE).getString("provider", "offline"));
        // Provider chooser: two side-by-side buttons above the map.
        LinearLayout providers = new LinearLayout(context); providers.setOrientation(HORIZONTAL); providers.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        offlineChoice = control("MapLibre", GuardText.t("map_offline_provider"));
        yandexChoice = control(GuardText.t("map_yandex_provider"), "Yandex Maps · עברית");
        offlineChoice.setMinHeight(dp(48)); offlineChoice.setMinimumHeight(dp(48)); yandexChoice.setMinHeight(dp(48)); yandexChoice.setMinimumHeight(dp(48));
        // Width 0 with weight 1 on both buttons gives each half of the row.
        LinearLayout.LayoutParams offlineParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); offlineParams.rightMargin = dp(4); providers.addView(offlineChoice, offlineParams);
        LinearLayout.LayoutParams yandexParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); yandexParams.leftMargin = dp(4); providers.addView(yandexChoice, yandexParams); LayoutParams providersParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); providersParams.bottomMargin = dp(8); addView(providers, providersParams);
        buildRoutePanel();
        offlineChoice.setOnClickListener(v -> selectProvider(false, true));
        yandexChoice.setOnClickListener(v -> selectProvider(true, true));
        // Index 0 of the list is Yandex and index 1 is offline, so the checked item is 0 when
        // useYandex is set. Choosing an item is saved as a user choice.
        provider = control("", GuardText.t("map_provider")); groundPanel.addView(provider, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); provider.setOnClickListener(v -> new AlertDialog.Builder(context).setTitle(GuardText.t("map_provider")).setSingleChoiceItems(new String[]{"Yandex Maps · עברית", GuardText.t("map_offline_provider")}, useYandex ? 0 : 1, (dialog, which) -> { dialog.dismiss(); selectProvider(which == 0, true); }).setNegativeButton(GuardText.t("cancel"), null).show());
        groundPanel.addView(label(GuardText.t("map_provider_help"), 12, MUTED));
        caption = label(GuardText.t("map_waiting"), 13, MUTED); groundPanel.addView(caption);
        frame = new FrameLayout(context); GradientDrawable mapFrame = new GradientDrawable(); mapFrame.setColor(0xFF222E3B); mapFrame.setCornerRadius(dp(23)); frame.setBackground(mapFrame); frame.setClipToOutline(true);
        // Screen width in dp minus 40 for side margins.
        int width = context.getResources().getConfiguration().screenWidthDp - 40;
        // Map height is three quarters of that width, clamped to 180..380 dp. Example: a 360 dp
        // screen gives 320 × 0.75 = 240 dp; a 600 dp screen gives 420, clamped to 380.
        int mapHeight = Math.max(180, Math.min(380, Math.round(width * 0.75F)));
        addView(frame, new LayoutParams(MATCH_PARENT, dp(mapHeight)));
        // Forced left-to-right so the link and terms keep their order in a right-to-left locale.
        yandexLinks = new LinearLayout(context); yandexLinks.setGravity(Gravity.CENTER_VERTICAL); yandexLinks.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        TextView yandexLink = label("Open in Yandex Maps ↗", 12, MUTED); yandexLink.setMinHeight(dp(40)); yandexLink.setGravity(Gravity.CENTER_VERTICAL); yandexLinks.addView(yandexLink, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Does nothing when no Yandex map exists; when no app handles the view intent, a short
        // toast replaces the crash.
        yandexLink.setOnClickListener(v -> { if (yandex != null) try { context.startActivity(new Intent(Intent.ACTION_VIEW, yandex.externalUri())); } catch (ActivityNotFoundException error) { Toast.makeText(context, GuardText.t("map_unavailable"), Toast.LENGTH_SHORT).show(); } });
        TextView yandexTerms = label("", 12, MUTED); yandexTerms.setMinHeight(dp(40)); yandexTerms.setGravity(Gravity.CENTER_VERTICAL);
        yandexTerms.setText(Html.fromHtml("<a href=\"https://yandex.ru/legal/maps_termsofuse/\">Terms</a>", Html.FROM_HTML_MODE_LEGACY)); yandexTerms.setLinkTextColor(MUTED); yandexTerms.setMovementMethod(LinkMovementMethod.getInstance()); yandexLinks.addView(yandexTerms, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        addView(yandexLinks, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        mapMessage = label(GuardText.t("map_loading"), 13, AMBER); mapMessage.setGravity(Gravity.CENTER); mapMessage.setPadding(dp(12), dp(8), dp(12), dp(8)); mapMessage.setBackground(GuardUi.shape(context, 0xE60C0F18, 0, 14));
        LayoutParams messageParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); messageParams.topMargin = dp(8); addView(mapMessage, messageParams);
        // The top-left overlay row is forced left-to-right so its buttons keep their order in a
        // right-to-left locale.
        LinearLayout topButtons = new LinearLayout(context); topButtons.setGravity(Gravity.CENTER_VERTICAL); topButtons.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); FrameLayout.LayoutParams top = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.LEFT); top.setMargins(dp(9), dp(9), 0, 0); frame.addView(topButtons, top);
        north = new ImageButton(context); north.setImageDrawable(GuardUi.icon("navigation", GREEN)); north.setPadding(dp(13), dp(13), dp(13), dp(13)); north.setBackground(GuardUi.shape(context, 0xDD0C1421, 0, 24)); north.setContentDescription(GuardText.t("map_north"));
        topButtons.addView(north, new LayoutParams(dp(46), dp(46)));
        // Toggles course-up. Turning it on resumes following and jumps to the fix. Turning it off
        // rotates whichever map is active back to north.
        north.setOnClickListener(v -> { courseUp = !courseUp; north.setContentDescription(GuardText.t(courseUp ? "map_north" : "map_course")); if (courseUp) { following = true; moveToPosition(true); } else if (useYandex && yandex != null) yandex.north(); else if (map != null) map.animateCamera(CameraUpdateFactory.bearingTo(0), 300); });
        Button openLayers = overlay(GuardText.t("map_options"), "layers"); LayoutParams layersParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(46)); layersParams.leftMargin = dp(8); topButtons.addView(openLayers, layersParams);
        openLayers.setOnClickListener(v -> { if (showSettings != null) showSettings.run(); });
        // The locate button sits bottom-right above the map edge; it stays disabled until there is
        // both a fix and an active map.
        center = overlay(GuardText.t("map_locate"), "navigation"); FrameLayout.LayoutParams locateParams = new FrameLayout.LayoutParams(WRAP_CONTENT, dp(44), Gravity.BOTTOM | Gravity.RIGHT); locateParams.setMargins(0, 0, dp(9), dp(24)); frame.addView(center, locateParams);
        LinearLayout zoomControls = new LinearLayout(context); zoomControls.setOrientation(VERTICAL); zoomControls.setLayoutDirection(View.LAYOUT_DIRECTION_LTR); plus = control("+", GuardText.t("map_zoom_in")); minus = control("−", GuardText.t("map_zoom_out"));
        // Both zoom buttons share one 48 dp square style; the tint is removed so the custom shape
        // background shows.
        for (Button button : new Button[]{plus, minus}) { button.setTextSize(27); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setBackgroundTintList(null); button.setBackground(GuardUi.shape(context, 0xE60C1421, 0, 13)); zoomControls.addView(button, new LayoutParams(dp(48), dp(48))); }
        ((LayoutParams) minus.getLayoutParams()).topMargin = dp(4); FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT); controlsParams.setMargins(0, dp(9), dp(9), 0); frame.addView(zoomControls, controlsParams);
        Button openMap = control(GuardText.t("map_open"), GuardText.t("map_open")); groundPanel.addView(openMap, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); openMap.setOnClickListener(v -> { if (showMap != null) showMap.run(); });
        // Zoom and locate start disabled because no map exists yet. Locate restores following and
        // course-up, then forces a camera jump. Zoom goes to Yandex when it is active, otherwise
        // to MapLibre if loaded.
        center.setEnabled(false); plus.setEnabled(false); minus.setEnabled(false); center.setOnClickListener(v -> { following = true; courseUp = true; north.setContentDescription(GuardText.t("map_north")); moveToPosition(true); }); plus.setOnClickListener(v -> { if (useYandex && yandex != null) yandex.zoom(1); else if (map != null) map.animateCamera(CameraUpdateFactory.zoomIn(), 250); }); minus.setOnClickListener(v -> { if (useYandex && yandex != null) yandex.zoom(-1); else if (map != null) map.animateCamera(CameraUpdateFactory.zoomOut(), 250); });
        // Retry brings the map page forward. For Yandex it destroys the map and recreates it
        // through selectProvider(true, false) without touching the saved choice; for MapLibre it
        // only reloads the style.
        retry = control(GuardText.t("map_retry"), GuardText.t("map_retry")); retry.setVisibility(GONE); groundPanel.addView(retry, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); retry.setOnClickListener(v -> { if (showMap != null) showMap.run(); if (useYandex) { resetYandex(); selectProvider(true, false); } else loadStyle(); });
        // The switch value is stored first. When it turns on, the service starts if location is
        // allowed, otherwise the permission action runs. refreshVisits then syncs the status text
        // and the permission button.
        visitSave = new Switch(context); visitSave.setText(GuardText.t("visited_toggle")); visitSave.setTextSize(14); visitSave.setTextColor(GREEN); visitSave.setMinHeight(dp(52)); visitSave.setSwitchPadding(dp(12)); visitSave.setChecked(GuardVisitedAreas.enabled(context)); groundPanel.addView(visitSave, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); visitSave.setOnCheckedChangeListener((button, on) -> { GuardVisitedAreas.enabled(context, on); if (on) { if (LocationGuardService.canLocate(context)) VisitedAreasService.start(context); else if (requestVisitPermission != null) requestVisitPermission.run(); } refreshVisits(); });
        // The status line starts from the stored summary; refreshVisits rewrites it after every
        // location update and after clearing.
        groundPanel.addView(label(GuardText.t("visited_help"), 12, MUTED)); visitStatus = label(GuardVisitedAreas.summary(context), 12, MUTED); groundPanel.addView(visitStatus);
        // Visible only while the toggle is on and location cannot be used; refreshVisits decides
        // this.
        visitPermission = control(GuardText.t("visited_allow"), GuardText.t("visited_allow")); groundPanel.addView(visitPermission, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); visitPermission.setOnClickListener(v -> { if (requestVisitPermission != null) requestVisitPermission.run(); });
        groundPanel.addView(label(GuardText.t("map_offline_provider"), 15, GREEN)); LinearLayout offlineHostHost = new LinearLayout(context); offlineHostHost.setOrientation(VERTICAL); groundPanel.addView(offlineHostHost, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // MapLibre must be initialised before GuardOfflineMaps is built. Opening a downloaded
        // region switches to MapLibre as a saved choice and then, in the after step, stores the
        // region, stops following, shows the map and moves the camera. If the map is not ready
        // yet, getMapAsync calls openPendingRegion later. If a confirm dialog appears, the step
        // runs only on confirm.
        try { MapLibre.getInstance(context.getApplicationContext()); offline = new GuardOfflineMaps(context, STYLE_URL, definition -> selectProvider(false, true, () -> { pendingRegion = definition; following = false; if (showMap != null) showMap.run(); openPendingRegion(); })); offlineHostHost.addView(offline, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
        catch (RuntimeException | LinkageError crash) { offlineHostHost.addView(label(GuardText.t("map_unavailable"), 12, AMBER)); }
        Button clearVisits = control(GuardText.t("visited_clear"), GuardText.t("visited_clear")); groundPanel.addView(clearVisits, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); clearVisits.setOnClickListener(v -> new AlertDialog.Builder(context).setTitle(GuardText.t("visited_clear")).setMessage(GuardText.t("visited_clear_note")).setNegativeButton(GuardText.t("cancel"), null).setPositiveButton(GuardText.t("visited_clear"), (dialog, which) -> { GuardVisitedAreas.clear(context); refreshVisits(); }).show());
        // Stores the toggle and refreshes the summary text.
        autoSave = new Switch(context); autoSave.setText(GuardText.t("auto_title")); autoSave.setTextSize(14); autoSave.setTextColor(GREEN); autoSave.setMinHeight(dp(52)); autoSave.setSwitchPadding(dp(12)); autoSave.setChecked(GuardAutoMaps.enabled(context)); groundPanel.addView(autoSave, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); autoSave.setOnCheckedChangeListener((button, on) -> { GuardAutoMaps.enabled(context, on); refreshAuto(); });
        groundPanel.addView(label(GuardText.t("auto_help"), 12, MUTED)); autoStatus = label(GuardAutoMaps.summary(context), 12, MUTED); groundPanel.addView(autoStatus);
        // Clearing also unchecks the switch, which fires its listener and stores disabled before
        // refreshAuto runs.
        Button clearAuto = control(GuardText.t("auto_clear"), GuardText.t("auto_clear")); groundPanel.addView(clearAuto, new LayoutParams(MATCH_PARENT, WRAP_CONTENT)); clearAuto.setOnClickListener(v -> new AlertDialog.Builder(context).setTitle(GuardText.t("auto_clear")).setMessage(GuardText.t("auto_clear_note")).setNegativeButton(GuardText.t("cancel"), null).setPositiveButton(GuardText.t("auto_clear"), (dialog, which) -> { GuardAutoMaps.clear(context); autoSave.setChecked(false); refreshAuto(); }).show());
        TextView attribution = label("", 11, MUTED); attribution.setText(Html.fromHtml("<a href=\"https://yandex.ru/legal/maps_api/\">Yandex MapKit terms</a><br><a href=\"https://openfreemap.org/\">OpenFreeMap</a> · © <a href=\"https://openmaptiles.org/\">OpenMapTiles</a> · © <a href=\"https://www.openstreetmap.org/copyright\">OpenStreetMap</a>", Html.FROM_HTML_MODE_LEGACY)); attribution.setLinkTextColor(MUTED); attribution.setMovementMethod(LinkMovementMethod.getInstance());
        // The provider is applied last and unsaved, because applyProviderSelection touches views
        // created above.
        groundPanel.addView(attribution); groundPanel.addView(label(GuardText.t("map_network"), 12, MUTED)); selectProvider(useYandex, false);
    }
    /**
     * Convenience form with no follow-up action.
     */
    private void selectProvider(boolean yandex, boolean saved) { selectProvider(yandex, saved, null); }

    /**
     * Leaving Yandex by user choice while a route or navigation is active first asks for
     * confirmation; every other case applies at once. after runs only once the selection has
     * actually been applied.
     */
    private void selectProvider(boolean yandex, boolean saved, Runnable after) {
        if (destroyed) return;
        if (!yandex && saved && useYandex) {
            GuardRouteController current = this.routes;
            // A route counts as active if there is geometry, a chosen destination, or navigation
            // is running.
            boolean activeRoute = current != null && (current.geometry() != null || current.destination() != null
                    || GuardNavigation.get(getContext()).active());
            if (activeRoute) {
                // A confirmation is already showing, so the repeated request is ignored.
                if (providerSwitchDialog != null) return;
                // Ask before leaving Yandex Maps while a route or navigation is active.
                providerSwitchDialog = new AlertDialog.Builder(getContext())
                        .setTitle(GuardText.t("map_switch_route_title")).setMessage(GuardText.t("map_switch_route_message"))
                        .setNegativeButton(GuardText.t("cancel"), null).setPositiveButton(GuardText.t("map_switch_route_confirm"), (dialog, which) -> {
                            // The view may have been destroyed while the dialog was open.
                            if (destroyed) return;
                            applyProviderSelection(false, saved); if (after != null) after.run();
                        }).create();
                // Clearing the field on dismiss allows a later switch to prompt again.
                providerSwitchDialog.setOnDismissListener(dialog -> providerSwitchDialog = null); providerSwitchDialog.show(); return;
            }
        }
        applyProviderSelection(yandex, saved); if (after != null) after.run();
    }

    /**
     * Applies the provider: creates the map if needed, toggles which map view shows, stores the
     * choice when saved is true, and drops routes when leaving Yandex.
     */
    private void applyProviderSelection(boolean yandex, boolean saved) {
        // Selecting an unconfigured Yandex only shows a notice and leaves the current provider
        // unchanged.
        if (yandex && !GuardYandexMap.configured()) {
            new AlertDialog.Builder(getContext()).setTitle("Yandex Maps")
                    .setMessage(GuardText.t("map_yandex_key")).setPositiveButton("OK", null).show(); return;
        }
        // A user reselecting Yandex while its map never finished loading gets a fresh map
        // instance.
        if (yandex && saved && this.yandex != null && !this.yandex.isLoaded()) resetYandex();
        // centered is cleared so the next fix makes the camera jump to it on the new map.
        useYandex = yandex; centered = false; following = true; updateProviderSelection(); yandexLinks.setVisibility(useYandex ? VISIBLE : GONE); provider.setText(useYandex ? "Yandex Maps · עברית" : GuardText.t("map_offline_provider"));
        ActivityManager activity = getContext().getSystemService(ActivityManager.class);
        // reqGlEsVersion packs the major version into the upper 16 bits, so 0x30000 is OpenGL ES
        // 3.0. Below that, neither map is created and the controls stay disabled.
        if (activity != null && activity.getDeviceConfigurationInfo().reqGlEsVersion < 0x30000) {
            mapMessage.setText(GuardText.t("map_unavailable")); mapMessage.setVisibility(VISIBLE); plus.setEnabled(false); minus.setEnabled(false); center.setEnabled(false); renderRoute(); return;
        }
        mapMessage.setText(GuardText.t("map_loading")); mapMessage.setVisibility(VISIBLE); retry.setVisibility(GONE);
        // The Yandex map is built once. Its callbacks do nothing after destroy or once another
        // provider is active.
        if (useYandex && this.yandex == null) try {
            this.yandex = new GuardYandexMap(getContext(), new GuardYandexMap.Events() {
                // A user camera move stops following; the north button is counter-rotated by the
                // bearing so its arrow keeps pointing north.
                @Override public void camera(boolean userMoved, float bearing) { if (destroyed || !useYandex) return; if (userMoved) following = false; north.setRotation(-bearing); }
                @Override public void loading(boolean failed) { if (destroyed || !useYandex) return; mapMessage.setText(GuardText.t(failed ? "map_yandex_error" : "map_loading")); mapMessage.setVisibility(VISIBLE); retry.setVisibility(failed ? VISIBLE : GONE); }
                @Override public void loaded() { if (destroyed || !useYandex) return; mapMessage.setVisibility(GONE); retry.setVisibility(GONE); }
            });
            // Index 0 puts the map under the overlay buttons already in the frame.
            frame.addView(this.yandex.container, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); this.yandex.view.setContentDescription("Yandex Maps · עברית");
        } catch (RuntimeException | LinkageError crash) { useYandex = false; Toast.makeText(getContext(), GuardText.t("map_yandex_unavailable"), Toast.LENGTH_LONG).show(); }
        // The MapLibre view is built once, the first time MapLibre becomes active.
        if (!useYandex && mapView == null) initializeMapLibre();
        // Repeated because the fallback above may have changed useYandex.
        updateProviderSelection();
        yandexLinks.setVisibility(useYandex ? VISIBLE : GONE);
        // Only user choices are stored; the startup and retry calls pass false.
        if (saved) getContext().getSharedPreferences("guard_map", Context.MODE_PRIVATE).edit().putString("provider", useYandex ? "yandex" : "offline").apply();
        // Only one map view is visible at a time; a shown Yandex map is asked to retry its load.
        provider.setText(useYandex ? "Yandex Maps · עברית" : GuardText.t("map_offline_provider")); if (mapView != null) mapView.setVisibility(useYandex ? GONE : VISIBLE); if (this.yandex != null) { this.yandex.container.setVisibility(useYandex ? VISIBLE : GONE); if (useYandex) this.yandex.retry(); }
        // Zoom needs the active map to exist; locate also needs a fix.
        plus.setEnabled(useYandex ? this.yandex != null : map != null); minus.setEnabled(plus.isEnabled()); center.setEnabled(position != null && plus.isEnabled());
        // A MapLibre style already loaded raises no new render event, so the loading message is
        // hidden here.
        if (!useYandex && styleReady) mapMessage.setVisibility(GONE);
        if (!useYandex && routes != null) {
            // Routes are only offered with Yandex Maps, so any route is dropped when switching away.
            GuardNavigation navigation = GuardNavigation.get(getContext());
            // Navigation is stopped only when something is running or chosen, then dialogs close
            // and the route controller is cleared.
            if (navigation.active() || routes.destination() != null || routes.geometry() != null) navigation.stop();
            dismissAddressPicker(); dismissRouteResults(); routes.clear();
        }
        // Activity, the location marker and the route panel are refreshed for the new provider.
        syncRendering(); drawPosition(); renderRoute();
    }

    /**
     * The field is cleared before destroy, so Yandex callbacks that fire during teardown see no
     * map. drawnRoute is reset so a new map draws the route again.
     */
    private void resetYandex() {
        if (yandex == null) return; GuardYandexMap map = yandex; yandex = null; drawnRoute = null; map.destroy(); frame.removeView(map.container);
    }

    /**
     * Builds the route panel, creates the route controller with renderRoute as its change
     * callback, and restores any navigation already in progress.
     */
    private void buildRoutePanel() {
        routePanel = new LinearLayout(getContext()); routePanel.setOrientation(VERTICAL); routePanel.setPadding(dp(10), dp(6), dp(10), dp(6)); routePanel.setBackground(GuardUi.shape(getContext(), GuardUi.CARD, GuardUi.LINE, 16));
        // Added right after the provider row and before the map frame, because the constructor
        // calls this between the two.
        LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.bottomMargin = dp(8); addView(routePanel, params);
        LinearLayout row = new LinearLayout(getContext()); row.setGravity(Gravity.CENTER_VERTICAL); routePanel.addView(row, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // A TextView used as a button: tapping it opens the address search dialog rather than
        // accepting typed text.
        routeQuery = label("", 15, GuardUi.TEXT); routeQuery.setTag("route_query"); routeQuery.setMaxLines(2); routeQuery.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); routeQuery.setTextSize(15); routeQuery.setTextColor(GuardUi.TEXT); routeQuery.setHintTextColor(MUTED); routeQuery.setHint(GuardText.t("route_query")); routeQuery.setContentDescription(GuardText.t("route_query")); routeQuery.setFocusable(true); routeQuery.setClickable(true); routeQuery.setPadding(dp(4), dp(4), dp(4), dp(4)); row.addView(routeQuery, new LinearLayout.LayoutParams(0, dp(48), 1));
        routeSearch = control(GuardText.t("route_search"), GuardText.t("route_search")); routeSearch.setTag("route_search"); routeSearch.setMinHeight(dp(44)); routeSearch.setMinimumHeight(dp(44)); LayoutParams searchParams = new LayoutParams(dp(76), dp(44)); searchParams.setMarginStart(dp(6)); row.addView(routeSearch, searchParams);
        routeSearch.setOnClickListener(v -> searchRoute()); routeQuery.setOnClickListener(v -> searchRoute());
        routeStatus = label(GuardText.t("route_hint"), 12, MUTED); routeStatus.setTag("route_status"); routeStatus.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE); routePanel.addView(routeStatus, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        routeResume = control(GuardText.t("navigation_resume_destination"), GuardText.t("navigation_resume_destination")); routeResume.setTag("route_resume_destination"); routeResume.setVisibility(GONE); routePanel.addView(routeResume, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Resuming needs a destination to resume and a ready fix; otherwise the panel is only
        // redrawn to refresh the button state.
        routeResume.setOnClickListener(v -> { GuardRouteController.Destination destination = GuardNavigation.get(getContext()).resumeDestination();
            if (destination == null || !resumePositionReady()) { renderRoute(); return; }
            // Unlike chooseRoute, this call does not stop navigation and passes no heading.
            routeQuery.setText(destination.name); routes.choose(destination, routeOrigin(), null);
        });
        routeActions = new LinearLayout(getContext()); routeActions.setGravity(Gravity.CENTER_VERTICAL); routePanel.addView(routeActions, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        routeOverview = control(GuardText.t("route_overview"), GuardText.t("route_overview")); routeOverview.setTag("route_overview"); routeRefresh = control(GuardText.t("route_refresh"), GuardText.t("route_refresh")); routeRefresh.setTag("route_refresh"); routeClear = control("×", GuardText.t("route_clear")); routeClear.setTag("route_clear"); routeClear.setTextSize(24); routeClear.setMinHeight(dp(44)); routeClear.setMinimumHeight(dp(44));
        // Overview and refresh share the row equally, with the fixed-size clear button at its end.
        for (Button button : new Button[]{routeOverview, routeRefresh}) { button.setTextSize(12); button.setMinHeight(dp(44)); button.setMinimumHeight(dp(44)); LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, dp(44), 1); buttonParams.setMarginEnd(dp(5)); routeActions.addView(button, buttonParams); }
        routeActions.addView(routeClear, new LinearLayout.LayoutParams(dp(44), dp(44))); routeActions.setVisibility(GONE);
        routeOverview.setOnClickListener(v -> showRouteOverview()); routeRefresh.setOnClickListener(v -> {
            GuardNavigation navigation = GuardNavigation.get(getContext());
            // While navigating, refresh asks for recalculation and warns when it is refused;
            // otherwise it re-plans the route to the current destination.
            if (navigation.active()) { if (!navigation.recalculate()) Toast.makeText(getContext(), GuardText.t("route_need_position"), Toast.LENGTH_LONG).show(); renderRoute(); }
            else if (routes != null && routes.destination() != null) chooseRoute(routes.destination());
        }); routeClear.setOnClickListener(v -> { GuardNavigation.get(getContext()).stop(); dismissAddressPicker(); dismissRouteResults(); shownResults = null; routeQuery.setText(""); if (routes != null) routes.clear(); });
        // Shown only when a route is ready; renderRoute controls its visibility.
        navigationActions = new LinearLayout(getContext()); routePanel.addView(navigationActions, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        routeNavigate = control(GuardText.t("navigation_start"), GuardText.t("navigation_start")); routeNavigate.setTag("route_navigate"); routeVoice = control(GuardText.t("route_voice_title"), GuardText.t("route_voice_title")); routeVoice.setTag("route_voice");
        for (Button button : new Button[]{routeNavigate, routeVoice}) { button.setTextSize(12); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); buttonParams.setMarginEnd(dp(5)); navigationActions.addView(button, buttonParams); }
        routeVoice.setOnClickListener(v -> GuardVoiceSettings.show(getContext()));
        // Toggles guidance: stops it when it follows this controller; on a successful start it
        // resumes following and course-up; on failure it asks for a position.
        routeNavigate.setOnClickListener(v -> {
            GuardNavigation navigation = GuardNavigation.get(getContext());
            if (navigation.follows(routes)) navigation.stop();
            else if (navigation.start(routes)) { following = true; courseUp = true; moveToPosition(true); }
            else Toast.makeText(getContext(), GuardText.t("route_need_position"), Toast.LENGTH_LONG).show();
            renderRoute();
        });
        // Every state change in the controller redraws this panel.
        routes = new GuardRouteController(getContext(), () -> renderRoute());
        GuardNavigation navigation = GuardNavigation.get(getContext());
        // Active navigation has its route state restored into this new controller; otherwise the
        // query is prefilled with any destination that can be resumed.
        if (navigation.active()) { navigation.restore(routes); if (routes.destination() != null) routeQuery.setText(routes.destination().name); }
        else if (navigation.resumeDestination() != null) routeQuery.setText(navigation.resumeDestination().name);
    }
    // Resuming a destination needs a fix within 50 m accuracy and no older than 15 s.
    private boolean resumePositionReady() {
        return position != null && position.accuracy <= 50F && LocationGuard.fresh(position, SystemClock.elapsedRealtime(), 15_000L);
    }
    /**
     * Returns the fix as a route start only while it is fresh by LocationGuard.maxAge for that
     * fix, otherwise null; Point takes latitude then longitude.
     */
    private Point routeOrigin() {
        return position != null && LocationGuard.fresh(position, SystemClock.elapsedRealtime(), LocationGuard.maxAge(position))
                ? new Point(position.latitude, position.longitude) : null;
    }
    /**
     * Opens the smart address picker only with a live Yandex map and when none is open. It closes
     * any result list first. The picker reports a destination to chooseRoute, clears the field
     * when closed, and can hand off to the staged search.
     */
    private void searchRoute() {
        if (destroyed || !useYandex || yandex == null || routes == null || smartAddressPicker != null) return;
        dismissRouteResults(); shownResults = null;
        smartAddressPicker = new GuardSmartAddressDialog(getContext(), routeOrigin(), destination -> chooseRoute(destination),
                () -> smartAddressPicker = null, this::searchStagedRoute); smartAddressPicker.show();
    }

    /**
     * Opens the staged address picker under the same conditions, one at a time.
     */
    private void searchStagedRoute() {
        if (destroyed || !useYandex || yandex == null || routes == null || addressPicker != null) return;
        dismissRouteResults(); shownResults = null;
        addressPicker = new GuardAddressDialog(getContext(), routeOrigin(), destination -> chooseRoute(destination), () -> addressPicker = null);
        addressPicker.show();
    }

    /**
     * Each field is nulled before dismiss, so the picker's own close callback finds it already
     * cleared.
     */
    private void dismissAddressPicker() {
        GuardSmartAddressDialog smart = smartAddressPicker; if (smart != null) { smartAddressPicker = null; smart.dismiss(); }
        GuardAddressDialog direct = addressPicker; if (direct != null) { addressPicker = null; direct.dismiss(); }
    }

    /**
     * Picks a destination: with a fresh origin it stops navigation and plans a route; without one
     * it still records the destination.
     */
    private void chooseRoute(GuardRouteController.Destination destination) {
        if (destroyed || !useYandex || routes == null) return;
        Point origin = routeOrigin();
        if (origin == null) {
            // Without a position the destination is still chosen, unless a route is already ready.
            if (routes.status() != GuardRouteController.Status.READY) { routeQuery.setText(destination.name); routes.choose(destination, null, null); return; }
            // A ready route is kept and the status only asks for a position.
            routeStatus.setText(GuardText.t("route_need_position")); routeStatus.setTextColor(AMBER); return;
        }
        // Heading is passed only when finite, otherwise null.
        GuardNavigation.get(getContext()).stop(); routeQuery.setText(destination.name);
        routes.choose(destination, origin, Float.isFinite(heading) ? heading : null);
    }
    private void dismissRouteResults() { if (routeResultsDialog != null) { routeResultsDialog.dismiss(); routeResultsDialog = null; } }
    /**
     * Stops following and fits the whole route; clearing centered makes a later follow jump back
     * to the fix.
     */
    private void showRouteOverview() { if (yandex != null && routes != null && routes.geometry() != null) { following = false; centered = false; yandex.fitRoute(routes.geometry()); } }
    /**
     * Under 1000 m the distance is whole metres, else kilometres with one decimal in the device
     * locale. Example: 12,345 m gives "12.3"; 61 s gives ceil(1.02) = 2 minutes; 0 s still gives 1
     * minute.
     */
    private String routeSummary() {
        NumberFormat format = NumberFormat.getNumberInstance(); format.setMaximumFractionDigits(1);
        String distance = routes.distanceMeters() < 1000 ? Math.round(routes.distanceMeters()) + " " + GuardText.t("metres")
                : format.format(routes.distanceMeters() / 1000.0) + " " + GuardText.t("route_km");
        long minutes = Math.max(1, (long) Math.ceil(routes.durationSeconds() / 60.0));
        return distance + " · " + minutes + " " + GuardText.t("route_minutes");
    }
    /**
     * Redraws the route panel from the controller and navigation state, draws the route line on
     * the Yandex map, and opens the results dialog when needed.
     */
    private void renderRoute() {
        if (destroyed || routes == null || routePanel == null) return;
        GuardNavigation navigation = GuardNavigation.get(getContext());
        // When navigation follows another controller, its state is restored into this one and
        // drawing stops for this call.
        if (navigation.active() && !navigation.follows(routes)) { navigation.restore(routes); return; }
        routePanel.setVisibility(useYandex ? VISIBLE : GONE);
        GuardRouteController.Status status = routes.status();
        // Search and query are disabled while a search or routing is running.
        boolean busy = status == GuardRouteController.Status.SEARCHING || status == GuardRouteController.Status.ROUTING;
        routeSearch.setEnabled(!busy && yandex != null); routeQuery.setEnabled(!busy);
        boolean ready = status == GuardRouteController.Status.READY;
        boolean guiding = navigation.follows(routes);
        GuardRouteController.Destination resumable = navigation.resumeDestination();
        // Resume is offered only when not guiding, the controller is idle or failed, a resumable
        // destination exists, and the controller has no destination or holds that same object.
        boolean resume = !guiding && (status == GuardRouteController.Status.IDLE || status == GuardRouteController.Status.ERROR)
                && resumable != null && (routes.destination() == null || routes.destination() == resumable);
        routeResume.setVisibility(resume ? VISIBLE : GONE); routeResume.setEnabled(resume && resumePositionReady());
        navigationActions.setVisibility(ready ? VISIBLE : GONE); routeNavigate.setText(GuardText.t(guiding ? "navigation_stop" : "navigation_start"));
        // Enabled to stop guidance, or to start it when a plan exists and a fresh origin is known.
        routeNavigate.setEnabled(guiding || (ready && routes.plan() != null && routeOrigin() != null));
        routeActions.setVisibility(busy || ready || resume || status == GuardRouteController.Status.ERROR ? VISIBLE : GONE); routeOverview.setVisibility(ready ? VISIBLE : GONE);
        // Refresh appears for a ready route, or after an error that still has a destination.
        routeRefresh.setVisibility(ready || status == GuardRouteController.Status.ERROR && routes.destination() != null ? VISIBLE : GONE);
        boolean recalculating = navigation.recalculating(); routeRefresh.setEnabled(routeOrigin() != null && !recalculating);
        // An error builds its text key from the error code, so each code needs its own
        // "route_error_" entry.
        String key = status == GuardRouteController.Status.SEARCHING ? "route_searching"
                : status == GuardRouteController.Status.ROUTING ? "route_building"
                : status == GuardRouteController.Status.RESULTS ? "route_choose"
                : status == GuardRouteController.Status.ERROR ? "route_error_" + routes.errorCode()
                : routeOrigin() == null ? "route_need_position" : "route_hint";
        // A ready route shows the summary plus a second line saying whether the fix is still
        // usable.
        routeStatus.setText(ready ? routeSummary() + "\n" + GuardText.t(routeOrigin() == null ? "route_position_lost" : "route_ready") : GuardText.t(key));
        routeStatus.setTextColor(status == GuardRouteController.Status.ERROR ? AMBER : ready ? GREEN : MUTED);
        // A resume offer replaces the status text, and an error message is kept above the hint.
        if (resume) {
            routeQuery.setText(resumable.name);
            String hint = GuardText.t(resumePositionReady() ? "navigation_resume_hint" : "navigation_resume_waiting");
            routeStatus.setText(status == GuardRouteController.Status.ERROR ? GuardText.t(key) + "\n" + hint : hint);
            routeStatus.setTextColor(AMBER);
        }
        // While guiding, the status shows the current instruction and the voice state. It turns
        // amber on recalculation, a recalculation error, or an off-route or waiting tracker state.
        if (guiding) {
            routeStatus.setText(navigation.instruction() + "\n" + GuardText.t(navigation.voice().statusKey()));
            GuardRouteTracker.Snapshot tracked = navigation.snapshot();
            boolean alert = recalculating || !navigation.recalculationError().isEmpty()
                    || (tracked != null && (tracked.state == GuardRouteTracker.State.OFF_ROUTE || tracked.state == GuardRouteTracker.State.WAITING));
            if (alert) routeStatus.setTextColor(AMBER);
        }
        if (yandex != null) {
            // Only a ready route is drawn, and only while Yandex is active.
            Polyline geometry = useYandex && ready ? routes.geometry() : null;
            // The map is touched only when the geometry reference changes. A new route then
            // follows the fix when guiding, or fits the whole route otherwise.
            if (geometry != drawnRoute) {
                drawnRoute = geometry;
                if (geometry == null) yandex.clearRoute(); else {
                    yandex.showRoute(geometry, routes.destination().point);
                    if (guiding) { if (following) moveToPosition(true); }
                    else showRouteOverview();
                }
            }
        }
        // Results appear only while Yandex is active, the view is resumed and visible, and this
        // exact list has not been shown yet.
        if (useYandex && resumed && mapVisible && status == GuardRouteController.Status.RESULTS && shownResults != routes.results()) {
            shownResults = routes.results(); dismissRouteResults();
            List<GuardRouteController.Destination> options = shownResults; BaseAdapter adapter = new BaseAdapter() {
                @Override public int getCount() { return options.size(); }
                @Override public Object getItem(int index) { return options.get(index); }
                @Override public long getItemId(int index) { return index; }
                // Builds a fresh row on every call without reusing the old view.
                @Override public View getView(int index, View old, ViewGroup parent) {
                    GuardRouteController.Destination destination = options.get(index);
                    LinearLayout row = new LinearLayout(getContext()); row.setOrientation(VERTICAL); row.setPadding(dp(22), dp(16), dp(22), dp(16)); row.setMinimumHeight(dp(76));
                    TextView name = GuardUi.label(getContext(), destination.name, 17, GuardUi.TEXT, true); row.addView(name, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                    // The address line is added only when it is non-empty.
                    if (!destination.address.isEmpty()) { TextView address = GuardUi.label(getContext(), destination.address, 14, 0xFFBDC5D2, false); LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(6); row.addView(address, params); }
                    return row;
                }
            };
            // Picking a result clears the dialog field first, then plans the route.
            routeResultsDialog = new AlertDialog.Builder(getContext()).setTitle(GuardText.t("route_choose")).setAdapter(adapter, (dialog, which) -> {
                routeResultsDialog = null; chooseRoute(options.get(which));
            }).setNegativeButton(GuardText.t("cancel"), (dialog, which) -> { routeResultsDialog = null; shownResults = null; routes.clear(); }).create();
            routeResultsDialog.setOnCancelListener(dialog -> { routeResultsDialog = null; shownResults = null; routes.clear(); });
            routeResultsDialog.show();
            ListView list = routeResultsDialog.getListView();
            list.setBackgroundColor(GuardUi.CARD); list.setDivider(new ColorDrawable(0xFF526175)); list.setDividerHeight(dp(1));
        }
    }
    /**
     * Runs when the page is hidden or stopped. It closes the provider prompt and pickers and
     * cancels any search, routing or pending result choice; a ready route is kept.
     */
    private void pauseRouteRequests() {
        if (providerSwitchDialog != null) { providerSwitchDialog.dismiss(); providerSwitchDialog = null; }
        dismissAddressPicker(); dismissRouteResults(); shownResults = null;
        if (routes != null && (routes.status() == GuardRouteController.Status.SEARCHING
                || routes.status() == GuardRouteController.Status.ROUTING || routes.status() == GuardRouteController.Status.RESULTS)) routes.cancel();
    }
    /**
     * Marks the active provider button with the accent colour and border; the tint is removed so
     * the shape background shows.
     */
    private void updateProviderSelection() {
        for (Button choice : new Button[]{offlineChoice, yandexChoice}) {
            boolean selected = choice == (useYandex ? yandexChoice : offlineChoice); choice.setSelected(selected);
            choice.setTextColor(selected ? GREEN : MUTED);
            choice.setBackgroundTintList(null); choice.setBackground(GuardUi.shape(getContext(), selected ? 0xFF123B34 : 0xFF151E29, selected ? GREEN : 0xFF344352, 14));
        }
    }
    /**
     * Keeps a scrolling parent from taking over map pans during a touch gesture; returning false
     * still lets the map handle the event.
     */
    private void blockScroll(View view) { view.setOnTouchListener((source, event) -> { int action = event.getActionMasked(); if (action == MotionEvent.ACTION_DOWN) source.getParent().requestDisallowInterceptTouchEvent(true); else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) source.getParent().requestDisallowInterceptTouchEvent(false); return false; }); }
    /**
     * Fits the camera to the region bounds with 8 dp padding and consumes the region, so it is
     * applied only once.
     */
    private void openPendingRegion() { if (map == null || pendingRegion == null) return; following = false; centered = false; map.moveCamera(CameraUpdateFactory.newLatLngBounds(pendingRegion.getBounds(), dp(8))); pendingRegion = null; }
    /**
     * Builds the MapLibre view in texture mode beneath the overlays, hooks its load events, and
     * loads the style once the map is ready.
     */
    private void initializeMapLibre() {
        Context context = getContext(); ActivityManager activity = context.getSystemService(ActivityManager.class);
        if (activity != null && activity.getDeviceConfigurationInfo().reqGlEsVersion < 0x30000) { mapMessage.setText(GuardText.t("map_unavailable")); return; }
        try {
            MapLibre.getInstance(context.getApplicationContext());
            mapView = new MapView(context, MapLibreMapOptions.createFromAttributes(context).textureMode(true));
            frame.addView(mapView, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); mapView.setContentDescription(GuardText.t("map"));
            // A load failure shows an error with retry only while MapLibre is the active provider.
            blockScroll(mapView); mapView.onCreate(null); mapView.addOnDidFailLoadingMapListener(error -> { if (!destroyed && !useYandex) { mapMessage.setText(GuardText.t("map_error")); mapMessage.setVisibility(VISIBLE); retry.setVisibility(VISIBLE); } });
            // The loading message is hidden only after a full render with the style's layers in
            // place.
            mapView.addOnDidFinishRenderingMapListener(fully -> { if (!destroyed && !useYandex && styleReady && fully) { mapMessage.setVisibility(GONE); retry.setVisibility(GONE); } });
            // The map limits zoom to 1..19 and starts at latitude 20, longitude 0, zoom 1. Only a
            // user gesture stops following, not moves made by the code.
            mapView.getMapAsync(mapInstance -> { if (destroyed) return; map = mapInstance; map.getUiSettings().setLogoEnabled(false); map.getUiSettings().setCompassEnabled(false); map.getUiSettings().setAttributionEnabled(true); map.setMinZoomPreference(1.0); map.setMaxZoomPreference(19.0); map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20, 0), 1.0)); map.addOnCameraMoveStartedListener(reason -> { if (!useYandex && reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) following = false; });
                // Camera moves counter-rotate the north button. Then any pending region opens,
                // zoom is enabled, and the style loads.
                map.addOnCameraMoveListener(() -> { if (!destroyed && !useYandex && map != null) north.setRotation((float) -map.getCameraPosition().bearing); }); openPendingRegion(); plus.setEnabled(true); minus.setEnabled(true); loadStyle(); });
            // The new view joins the current lifecycle state right away.
            syncRendering();
        } catch (RuntimeException | LinkageError crash) { MapView failed = mapView; mapView = null; map = null; if (failed != null) frame.removeView(failed); try { if (failed != null) failed.onDestroy(); } catch (RuntimeException | LinkageError ignored) { } mapMessage.setText(GuardText.t("map_unavailable")); }
    }
    /**
     * Sources and layers are cleared and styleReady reset first, so drawPosition skips MapLibre
     * until the new style has its layers.
     */
    private void loadStyle() { if (map == null || destroyed) return; styleReady = false; accuracySource = null; pointSource = null; pointLayer = null; accuracyLayer = null; headingLayer = null; if (!useYandex) { mapMessage.setText(GuardText.t("map_loading")); mapMessage.setVisibility(VISIBLE); retry.setVisibility(GONE); }
        map.setStyle(new Style.Builder().fromUri(STYLE_URL), style -> {
            // The base style is recoloured, then the marker sources start empty until a fix
            // arrives.
            if (destroyed) return; improveContrast(style); pointSource = new GeoJsonSource("guard-point", empty()); accuracySource = new GeoJsonSource("guard-accuracy", empty());
            style.addSource(accuracySource); style.addSource(pointSource);
            accuracyLayer = new FillLayer("guard-accuracy-area", "guard-accuracy").withProperties(PropertyFactory.fillColor(GREEN), PropertyFactory.fillOpacity(0.17F), PropertyFactory.fillOutlineColor(GREEN));
            pointLayer = new CircleLayer("guard-position", "guard-point").withProperties(PropertyFactory.circleRadius(9F), PropertyFactory.circleColor(BLUE), PropertyFactory.circleStrokeColor(0xFFF5F7FF), PropertyFactory.circleStrokeWidth(2.5F));
            // The accuracy area is added before the point, so the point draws above it.
            style.addLayer(accuracyLayer); style.addLayer(pointLayer);
            // A 48×48 bitmap with a white triangle whose tip is at the top centre, so rotating it
            // by the heading points it along the course.
            Bitmap arrow = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888); Canvas arrowCanvas = new Canvas(arrow); Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG); arrowPaint.setColor(0xFFFFFFFF); Path path = new Path(); path.moveTo(24, 1); path.lineTo(17, 13); path.lineTo(31, 13); path.close(); arrowCanvas.drawPath(path, arrowPaint); style.addImage("guard-heading-arrow", arrow);
            // Map rotation alignment makes the rotation relative to north; the arrow starts hidden
            // and drawPosition shows it once a heading is known.
            headingLayer = new SymbolLayer("guard-heading", "guard-point").withProperties(PropertyFactory.iconImage("guard-heading-arrow"), PropertyFactory.iconAllowOverlap(true), PropertyFactory.iconIgnorePlacement(true), PropertyFactory.iconRotationAlignment("map"), PropertyFactory.iconOpacity(0F));
            style.addLayer(headingLayer); styleReady = true; if (!useYandex) retry.setVisibility(GONE); drawPosition(); }); }
    /**
     * Recolours the loaded style by layer type and id substrings. Example: line layer
     * "road_motorway_casing" matches "road", then "casing" is checked before "motorway", so it
     * gets 0xFF384656. Unmatched layers are left as they are.
     */
    private void improveContrast(Style style) { for (Layer layer : style.getLayers()) { String id = layer.getId(); if (layer instanceof BackgroundLayer) layer.setProperties(PropertyFactory.backgroundColor(0xFF222E3B)); else if (layer instanceof SymbolLayer) layer.setProperties(PropertyFactory.textColor(0xFFA8B0C0), PropertyFactory.textHaloColor(0xFF222E3B), PropertyFactory.textHaloWidth(1.2F)); else if (layer instanceof LineLayer) { if (id.startsWith("highway") || id.startsWith("road")) layer.setProperties(PropertyFactory.lineColor(id.contains("casing") ? 0xFF384656 : id.contains("motorway") ? 0xFF8A846E : 0xFF526175)); else if (id.contains("water")) layer.setProperties(PropertyFactory.lineColor(0xFF386077)); else if (id.contains("railway")) layer.setProperties(PropertyFactory.lineColor(0xFF6F7484)); } else if (layer instanceof FillLayer) { if (id.contains("building")) layer.setProperties(PropertyFactory.fillColor(0xFF4E5E7A), PropertyFactory.fillOutlineColor(0xFF52627A)); else if (id.contains("water")) layer.setProperties(PropertyFactory.fillColor(0xFF193B50)); else if (id.contains("park") || id.contains("wood") || id.contains("grass")) layer.setProperties(PropertyFactory.fillColor(0xFF203E35)); else if (id.contains("land") || id.contains("residential")) layer.setProperties(PropertyFactory.fillColor(0xFF222E3B)); } } }
    /**
     * Called with each location state. It refreshes visit and auto-map status, picks the fix,
     * smooths the heading, updates the caption, then redraws the marker and route panel.
     */
    void update(LocationGuardService.ViewState state) { if (destroyed) return; refreshVisits();
        // Auto maps run only while this view is resumed and visible, the active map exists and
        // location is running.
        GuardAutoMaps.update(getContext(), resumed && mapVisible && (useYandex ? yandex != null : map != null) && state.running, state.result, SystemClock.elapsedRealtime());
        refreshAuto();
        position = GuardMapPosition.select(state.running, state.result, SystemClock.elapsedRealtime());
        heading = mapHeading.update(position, state.heading);
        // The caption shows the fix source and rounded accuracy; 12.6 m reads "± 13". Network
        // fixes are amber. Losing the fix clears centered, so the next fix jumps again.
        int destinationColor = position != null && position.network ? AMBER : BLUE; caption.setText(position == null ? GuardText.t(state.running ? "map_waiting" : "map_off") : (position.savedWifi ? GuardWifiText.t("wifi_source") : GuardText.t(position.network ? "map_fallback" : "map_gps")) + " · ± " + Math.round(position.accuracy) + " " + GuardText.t("metres")); caption.setTextColor(position == null ? MUTED : destinationColor); center.setEnabled(position != null && (useYandex ? yandex != null : map != null)); if (position == null) centered = false; drawPosition(); renderRoute(); }
    private void refreshAuto() {
        boolean enabled = GuardAutoMaps.enabled(getContext());
        // Set only when it differs, so the listener does not fire without a real change.
        if (autoSave.isChecked() != enabled) autoSave.setChecked(enabled);
        autoStatus.setText(GuardAutoMaps.summary(getContext()));
    }
    /**
     * Keeps the switch, summary and permission button in step with stored state; the permission
     * button shows only when visits are on and location cannot be used.
     */
    private void refreshVisits() { boolean on = GuardVisitedAreas.enabled(getContext()); if (visitSave.isChecked() != on) visitSave.setChecked(on);
        visitStatus.setText(GuardVisitedAreas.summary(getContext())); visitPermission.setVisibility(on && !LocationGuardService.canLocate(getContext()) ? VISIBLE : GONE); } void setVisitPermissionAction(Runnable action) { requestVisitPermission = action; refreshVisits(); }
    /**
     * Yandex gets the fix and heading directly; MapLibre needs styleReady because its sources are
     * null until then.
     */
    private void drawPosition() { if (destroyed) return;
        if (useYandex) { if (yandex != null) { yandex.position(position, heading); if (following) moveToPosition(false); } return; }
        // Without a fix both marker sources are emptied.
        if (!styleReady || destroyed) return; if (position == null) { pointSource.setGeoJson(empty()); accuracySource.setGeoJson(empty()); return; }
        pointSource.setGeoJson(org.maplibre.geojson.Point.fromLngLat(position.longitude, position.latitude));
        // The accuracy ring comes back as pairs with longitude at index 0 and latitude at index 1,
        // matching fromLngLat.
        List<org.maplibre.geojson.Point> ring = new ArrayList<>(); for (double[] point : GuardMapPosition.accuracyRing(position)) ring.add(org.maplibre.geojson.Point.fromLngLat(point[0], point[1]));
        accuracySource.setGeoJson(Polygon.fromLngLats(Collections.singletonList(ring))); int color = position.network ? AMBER : BLUE;
        pointLayer.setProperties(PropertyFactory.circleColor(color)); accuracyLayer.setProperties(PropertyFactory.fillColor(color), PropertyFactory.fillOutlineColor(color));
        // The arrow is fully transparent when the heading is NaN and rotated to it otherwise.
        headingLayer.setProperties(PropertyFactory.iconOpacity(Float.isFinite(heading) ? 1F : 0F), PropertyFactory.iconRotate(Float.isFinite(heading) ? heading : 0F)); if (following) moveToPosition(false);
    }
    /**
     * Yandex decides the camera move itself; centered becomes true only when follow reports
     * success, and a jump is requested when forced or not yet centered.
     */
    private void moveToPosition(boolean forceJump) { if (useYandex) { if (yandex != null && position != null && yandex.follow(position, heading, courseUp, forceJump || !centered)) centered = true; return; }
        // Latitude is clamped to ±85.0511, the Web Mercator limit. Zoom becomes 16 on the first or
        // a forced jump, otherwise the current zoom is kept. Course-up uses the heading when
        // known, otherwise the current bearing; north-up uses 0.
        if (position == null || map == null) return; LatLng target = new LatLng(Math.max(-85.0511, Math.min(85.0511, position.latitude)), position.longitude); CameraPosition current = map.getCameraPosition(); double targetZoom = centered && !forceJump ? current.zoom : 16; double targetBearing = courseUp ? (Float.isFinite(heading) ? heading : current.bearing) : 0;
        // The camera eases only when needed: first or forced jump, no target, more than 1 m away,
        // or bearing off by more than 2 degrees. Example: heading 90 with the camera at 89 and
        // within 1 m does not move.
        if (!centered || forceJump || current.target == null || current.target.distanceTo(target) > 1 || GuardMapHeading.difference(current.bearing, targetBearing) > 2) map.easeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(current).target(target).zoom(targetZoom).bearing(targetBearing).build()), 450); centered = true; }
    private FeatureCollection empty() { return FeatureCollection.fromFeatures(new Feature[]{}); }
    /**
     * Settings live outside this view; the two actions let the host show its settings and map
     * pages.
     */
    View settingsView() { return groundPanel; } void setActions(Runnable settings, Runnable map) { showSettings = settings; showMap = map; }
    /**
     * Hiding the page stops auto maps and route requests. Offline downloads run only for a
     * signed-in user.
     */
    void pageVisible(boolean visible, boolean signedIn) { mapVisible = visible; downloadsVisible = signedIn; if (!visible) GuardAutoMaps.stop(); if (!visible) pauseRouteRequests(); syncRendering(); if (offline != null) { if (signedIn) offline.start(); else offline.stop(); } }
    /**
     * Rendering is allowed only when started, visible and not destroyed. Yandex runs only while
     * active, and MapLibre is started, and resumed when resumed, only while active. Example:
     * started and visible but not resumed calls onStart only.
     */
    private void syncRendering() { boolean allowed = started && mapVisible && !destroyed; if (yandex != null) yandex.active(allowed && useYandex); if (mapView == null) return;
        // Pause comes before stop and start before resume, keeping the MapView calls in lifecycle
        // order.
        boolean wantStarted = allowed && !useYandex; boolean wantResumed = wantStarted && resumed; if (mapResumed && !wantResumed) { mapView.onPause(); mapResumed = false; }
        if (mapStarted && !wantStarted) { mapView.onStop(); mapStarted = false; } if (!mapStarted && wantStarted) { mapView.onStart(); mapStarted = true; } if (!mapResumed && wantResumed) { mapView.onResume(); mapResumed = true; } }
    /**
     * Offline downloads restart only if the page last reported a signed-in user.
     */
    void start() { started = true; syncRendering(); if (offline != null && downloadsVisible) offline.start(); }
    /**
     * Resume redraws the route panel so pending results can show. Stop also cancels route requests
     * and offline downloads.
     */
    void resume() { resumed = true; syncRendering(); renderRoute(); } void pause() { resumed = false; GuardAutoMaps.stop(); syncRendering(); } void stop() { started = false; resumed = false; pauseRouteRequests(); GuardAutoMaps.stop(); if (offline != null) offline.stop(); syncRendering(); } void lowMemory() { if (mapView != null) mapView.onLowMemory(); }
    /**
     * stop runs first so MapView is paused and stopped before onDestroy; destroyed is set
     * afterwards, and later callbacks return early.
     */
    void destroy() { stop(); destroyed = true; if (routes != null) routes.destroy(); if (offline != null) offline.destroy(); if (yandex != null) yandex.destroy(); position = null; accuracySource = null; pointSource = null; map = null; if (mapView != null) mapView.onDestroy(); }
    private TextView label(String value, int size, int color) { TextView label = new TextView(getContext()); label.setText(value); label.setTextSize(size); label.setTextColor(color); label.setPadding(0, dp(5), 0, dp(5)); return label; }
    /**
     * Standard settings button: green text on a dark tint, with an accessibility description that
     * can differ from the label.
     */
    private Button control(String value, String description) { Button button = new Button(getContext()); button.setAllCaps(false); button.setText(value); button.setTextSize(14); button.setContentDescription(description); button.setMinHeight(dp(50)); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(4), 0, dp(4), 0); button.setTextColor(GREEN); button.setBackgroundTintList(ColorStateList.valueOf(0xFF203936)); return button; }
    /**
     * Map overlay button with a dark translucent shape and an 18 dp icon placed after the text.
     */
    private Button overlay(String value, String iconName) { Button button = new Button(getContext()); button.setAllCaps(false); button.setText(value); button.setTextSize(13); button.setTextColor(GuardUi.TEXT); button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(dp(11), 0, dp(11), 0); button.setBackground(GuardUi.shape(getContext(), 0xE60C1421, 0, 13));
        Drawable icon = GuardUi.icon(iconName, GREEN); icon.setBounds(0, 0, dp(18), dp(18)); button.setCompoundDrawablesRelative(null, null, icon, null); button.setCompoundDrawablePadding(dp(7)); return button; }
    /**
     * Converts dp to pixels with rounding; 48 dp at density 2.75 gives 132 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); } }
