/*
 * Shows the phone's satellite (GPS) fix and its network fix side by side, each on its own map
 * card, along with which source is currently being output and how far apart the two fixes are. A
 * one-second tick runs only while the activity is resumed; it takes a snapshot of the guard
 * service's view state and passes it to update. update first works out the travel bearing and the
 * output source, then refreshes the header, both panels and the distance line. Each Panel reads
 * the output and bearing fields of the activity, so these must be set before any panel refreshes.
 */
package il.dorreren;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class GuardComparisonActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GuardComparison.Heading heading = new GuardComparison.Heading();
    private TextView selectedSource;
    private TextView distance;
    private Panel gps;
    private Panel network;
    private GuardBackNavigation.Binding back;
    private boolean resumed;
    private float travelBearing = Float.NaN;
    private GuardComparison.Output output = GuardComparison.Output.NONE;
    /**
     * Re-posts itself only while resumed, so clearing resumed in onPause stops the loop even if a
     * tick is already running.
     */
    private final Runnable tick = new Runnable() { public void run() { render(); if (resumed) handler.postDelayed(this, 1000L); } };

    @Override protected void attachBaseContext(Context base) { super.attachBaseContext(AppPreferences.wrap(base)); }
    private int dp(float v) { return GuardUi.dp(this, v); }
    /**
     * Adds a label to parent at full width and wrap height (-1 and -2), with 2dp padding above and
     * below.
     */
    private TextView text(LinearLayout parent, String value, int size, int color, boolean bold) {
        TextView result = GuardUi.label(this, value, size, color, bold);
        result.setPadding(0, dp(2), 0, dp(2));
        parent.addView(result, new LinearLayout.LayoutParams(-1, -2));
        return result;
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().setStatusBarColor(GuardUi.BG); getWindow().setNavigationBarColor(GuardUi.BG);
        back = GuardBackNavigation.activity(this, () -> finish()); back.enabled(true);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(GuardUi.BG); setContentView(root);
        // Pads the root by the system window insets so content stays clear of the status and
        // navigation bars; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        root.requestApplyInsets();
        ScrollView scroll = new ScrollView(this); root.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        // Centres a column of at most 720dp: a 1000dp-wide screen gets (1000-720)/2 = 140dp each
        // side, while a 360dp screen gives a negative value and falls back to 12dp.
        int horizontal = dp(Math.max(12,(getResources().getConfiguration().screenWidthDp-720)/2)); page.setPadding(horizontal,dp(4),horizontal,dp(12)); scroll.addView(page);
        LinearLayout header=new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); page.addView(header);
        // This local button hides the field of the same name; the field holds the navigation
        // binding that onDestroy closes.
        ImageButton back=new ImageButton(this); back.setImageDrawable(GuardUi.icon("back",GuardUi.TEXT)); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription(GuardText.t("back")); header.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48))); back.setOnClickListener(v->finish());
        header.addView(GuardUi.label(this,GuardText.t("compare_title"),20,GuardUi.TEXT,true),new LinearLayout.LayoutParams(0,-2,1));
        selectedSource=text(page,"",12,GuardUi.MUTED,true);
        gps=new Panel(page,false);
        distance=text(page,"",12,GuardUi.MUTED,false); distance.setGravity(Gravity.CENTER); distance.setTag("comparison_distance");
        network=new Panel(page,true);
        text(page,GuardText.t("compare_note"),11,GuardUi.MUTED,false);
        TextView legal=text(page,"Yandex Maps · Terms ↗",11,GuardUi.MUTED,false); legal.setMinHeight(dp(48));
        // Ignores the failure when no app can open the link, so tapping it never crashes the
        // screen.
        legal.setOnClickListener(v->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://yandex.ru/legal/maps_termsofuse/")));}catch(RuntimeException ignored){}});
        render();
    }

    private void render() {
        // Returns early until onCreate has built the panels.
        if(gps==null)return;
        LocationGuardService.ViewState state=LocationGuardService.snapshot(this); long now=SystemClock.elapsedRealtime(); update(state,now);
    }
    
    void update(LocationGuardService.ViewState state, long now) {
        // travelBearing and output are assigned first because Panel.update reads both when
        // choosing status text, colours and the map bearing.
        LocationGuard.Result result=state.result; travelBearing=heading.update(result,state.running,now); output=GuardComparison.output(result,state.running,state.publishing,state.correcting,state.external,!state.issue.isEmpty(),now);
        selectedSource.setText(GuardText.t(output==GuardComparison.Output.NETWORK?"compare_output_network":output==GuardComparison.Output.GPS?"compare_output_gps":"compare_output_none"));selectedSource.setTextColor(output==GuardComparison.Output.NETWORK?GuardUi.GREEN:output==GuardComparison.Output.GPS?GuardUi.BLUE:GuardUi.MUTED);
        LocationGuard.Fix gpsFix=GuardComparison.point(result.gps),networkFix=GuardComparison.point(result.network);
        gps.update(gpsFix,state,now);network.update(networkFix,state,now);
        // The GPS fix's freshness takes the correcting flag into account, but the network fix's
        // check always passes false.
        double meters=GuardComparison.distance(gpsFix,networkFix); boolean both=GuardComparison.current(gpsFix,state.running,state.correcting,now)&&GuardComparison.current(networkFix,state.running,false,now);
        // Distances of 1000 m or more are shown in km with two decimals (1534 m gives "1.53 km"),
        // shorter ones in whole metres (850.4 gives "850 m"). A non-finite distance shows a dash,
        // and a finite one gets the "old" suffix when either fix is not current.
        distance.setText(GuardText.t("compare_distance")+": "+(Double.isFinite(meters)?String.format(Locale.getDefault(),meters>=1000?"%.2f km":"%.0f m",meters>=1000?meters/1000:meters):"—")+(Double.isFinite(meters)&&!both?" · "+GuardText.t("compare_distance_old"):""));
    }

    /**
     * Wakes both maps and posts the tick straight away, so the screen refreshes on return without
     * waiting a second.
     */
    @Override protected void onResume(){super.onResume();resumed=true;if(gps.map!=null)gps.map.active(true);if(network.map!=null)network.map.active(true);handler.post(tick);}
    /**
     * resumed is cleared before the callbacks are removed, so a tick that is mid-run does not post
     * itself again.
     */
    @Override protected void onPause(){resumed=false;handler.removeCallbacks(tick);if(gps.map!=null)gps.map.active(false);if(network.map!=null)network.map.active(false);super.onPause();}
    /**
     * Null checks cover an onDestroy that runs before onCreate finished building the panels.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);if(gps!=null&&gps.map!=null)gps.map.destroy();if(network!=null&&network.map!=null)network.map.destroy();if(back!=null)back.close();super.onDestroy();}

    private final class Panel {
        /**
         * point keeps the last fix for move(); centered records whether the map has already been
         * centred on a fix.
         */
        final boolean isNetwork;final LinearLayout card;final TextView status;final TextView message;final TextView details;GuardYandexMap map;boolean centered;LocationGuard.Fix point;
        /**
         * Map height is half of the screen height minus 260dp, clamped to 170–260dp: 800dp gives
         * 270, clamped to 260; 500dp gives 120, raised to 170. If the map constructor throws, map
         * stays null and the message reads unavailable; every later map use checks for null.
         * Gestures are turned off, so the loop's buttons (+1 and −1) are the only way to zoom.
         */
        Panel(LinearLayout page,boolean network){isNetwork=network;int accent=network?GuardUi.AMBER:GuardUi.BLUE;card=new LinearLayout(GuardComparisonActivity.this);card.setOrientation(LinearLayout.VERTICAL);card.setPadding(dp(8),dp(5),dp(8),dp(5));card.setBackground(GuardUi.shape(GuardComparisonActivity.this,GuardUi.CARD,accent,20));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(4);page.addView(card,p);text(card,GuardText.t(network?"compare_network":"compare_gps"),16,accent,true);status=text(card,"",12,GuardUi.TEXT,true);status.setTag(network?"comparison_network_status":"comparison_gps_status");FrameLayout mapFrame=new FrameLayout(GuardComparisonActivity.this);mapFrame.setBackground(GuardUi.shape(GuardComparisonActivity.this,GuardUi.BG,0,15));mapFrame.setClipToOutline(true);card.addView(mapFrame,new LinearLayout.LayoutParams(-1,dp(Math.max(170,Math.min(260,(getResources().getConfiguration().screenHeightDp-260)/2)))));message=text(card,GuardText.t("map_loading"),11,GuardUi.AMBER,false);try{map=new GuardYandexMap(GuardComparisonActivity.this,new GuardYandexMap.Events(){public void loading(boolean error){message.setText(GuardText.t(error?"map_unavailable":"map_loading"));message.setVisibility(View.VISIBLE);}public void loaded(){message.setVisibility(View.GONE);}public void camera(boolean moving,float zoom){}});map.container.setMapGesturesEnabled(false);mapFrame.addView(map.container,new FrameLayout.LayoutParams(-1,-1));LinearLayout zoom=new LinearLayout(GuardComparisonActivity.this);zoom.setOrientation(LinearLayout.VERTICAL);FrameLayout.LayoutParams p2=new FrameLayout.LayoutParams(dp(48),-2,Gravity.TOP|Gravity.END);p2.setMargins(0,dp(6),dp(6),0);mapFrame.addView(zoom,p2);for(int i:new int[]{1,-1}){Button b=control(i==1?"+":"−");b.setContentDescription(GuardText.t(i==1?"map_zoom_in":"map_zoom_out"));zoom.addView(b,new LinearLayout.LayoutParams(dp(48),dp(48)));b.setOnClickListener(v->map.zoom(i));}}catch(RuntimeException e){message.setText(GuardText.t("map_unavailable"));}
        details=text(card,"",11,GuardUi.MUTED,false);details.setTag(isNetwork?"comparison_network_detail":"comparison_gps_detail");}
        Button control(String label){Button b=new Button(GuardComparisonActivity.this);b.setText(label);b.setAllCaps(false);b.setTextColor(GuardUi.TEXT);b.setTextSize(13);b.setMinWidth(0);b.setMinimumWidth(0);b.setPadding(dp(8),0,dp(8),0);b.setBackground(GuardUi.shape(GuardComparisonActivity.this,0xE60C1421,0,12));return b;}
        /**
         * The correcting flag affects freshness only on the GPS panel. On that panel the suspect
         * suffix is added whenever isolationRequired is set.
         */
        void update(LocationGuard.Fix fix,LocationGuardService.ViewState state,long now){point=fix;boolean current=GuardComparison.current(fix,state.running,!isNetwork&&state.correcting,now);String value=fix==null?GuardText.t("compare_no_data"):GuardText.t(current?"compare_fresh":"compare_last");if(fix!=null&&!isNetwork&&state.result.isolationRequired)value+=" · "+GuardText.t("compare_suspect");
            // Being the output source overrides the freshness text and gives the card a thicker
            // 3dp stroke in green or blue. Age is shown only when elapsedMs lies in [0, now]; for
            // example, now = 120000 and elapsedMs = 95000 gives 25 s. The fix given to the map has
            // its accuracy set to 0 when the value is negative or not finite. The bearing is
            // passed only while the fix is current. A null fix resets centered, so the next fix
            // re-centres the map.
            boolean networkOutput=isNetwork&&output==GuardComparison.Output.NETWORK;boolean gpsOutput=!isNetwork&&output==GuardComparison.Output.GPS;if(networkOutput)value="➤ "+GuardText.t("compare_transmitting");else if(gpsOutput)value=GuardText.t("compare_native")+(state.result.isolationRequired?" · "+GuardText.t("compare_suspect"):"");status.setText(value);status.setTextColor(networkOutput?GuardUi.GREEN:gpsOutput?GuardUi.BLUE:!current?GuardUi.MUTED:isNetwork?GuardUi.AMBER:GuardUi.BLUE);status.setBackground(GuardUi.shape(GuardComparisonActivity.this,networkOutput?0xFF124638:gpsOutput?0xFF182C50:0,0,8));status.setPadding(dp(6),dp(3),dp(6),dp(3));card.setBackground(GuardUi.shape(GuardComparisonActivity.this,networkOutput?0xFF102D29:gpsOutput?0xFF13243A:GuardUi.CARD,GuardUi.LINE,16));((GradientDrawable)card.getBackground()).setStroke(dp(networkOutput||gpsOutput?3:1),networkOutput?GuardUi.GREEN:gpsOutput?GuardUi.BLUE:GuardUi.LINE);if(fix==null)details.setText(GuardText.t("compare_no_data"));else{String age=fix.elapsedMs>=0&&fix.elapsedMs<=now?Long.toString((now-fix.elapsedMs)/1000):"—";String acc=Float.isFinite(fix.accuracy)&&fix.accuracy>=0?String.format(Locale.getDefault(),"%.0f",fix.accuracy):"—";details.setText(String.format(Locale.ROOT,"%.5f, %.5f",fix.latitude,fix.longitude)+"\n"+GuardText.t("compare_accuracy")+": ±"+acc+" m · "+GuardText.t("compare_age")+": "+age+" s");}if(map!=null){LocationGuard.Fix display=fix==null?null:new LocationGuard.Fix(fix.latitude,fix.longitude,Float.isFinite(fix.accuracy)&&fix.accuracy>=0?fix.accuracy:0,-1,fix.elapsedMs,fix.wallMs,isNetwork,false);map.position(display,current?travelBearing:Float.NaN);if(fix==null)centered=false;else move();}}
        /**
         * The last argument stays true until a follow call returns true, after which centered
         * stops asking the map to re-centre.
         */
        void move(){if(map!=null&&point!=null&&map.follow(point,travelBearing,true,!centered))centered=true;}
    }
}
