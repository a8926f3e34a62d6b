/*
 * Runs the app end to end as a script: it starts replacement servers, opens the activity through
 * Host, and replays a text file of timed fixes. It then opens each of the four pages in turn and
 * dumps the screen as PNG and as plain text. Each fix line has the form "seconds provider latitude
 * longitude accuracy". Host.advance moves the clock by the gap between lines, so fixes arrive at
 * their recorded offsets.
 */
package il.dorreren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import replacement.ReplacementServer;

/**
 * The start (README): with the replacement servers up (updates from the folder -Dupdates), the
 * launcher opens the app in its host; the host grants location, plays the fixes of the file given
 * by -Dfixes and writes each page as PNG and text to target/run/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi", shadows = HostLocationManager.class)
public class AppRun {
    @Test public void run() throws Exception {
        File out = new File("target/run");
        out.mkdirs();
        // Without -Dupdates, the folder samples/updates is served; a relative path is resolved
        // against the working directory.
        ReplacementServer servers = ReplacementServer.start(Paths.get(System.getProperty("updates", "samples/updates")).toAbsolutePath());
        Host.device();
        Host.grant();
        ActivityController<LocationGuardActivity> screen = Host.launch();
        // Time in seconds of the previous fix line, starting at zero, so each line advances only
        // by its gap.
        double at = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("fixes", "samples/fixes.txt")), StandardCharsets.UTF_8)) {
            // A blank line splits into one empty part, but the next check skips it before any part
            // is parsed.
            String[] part = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            double second = Double.parseDouble(part[0]);
            // For example, lines at 2.0 and 3.5 seconds advance the clock by round(1.5 × 1000) =
            // 1500 ms.
            Host.advance(Math.round((second - at) * 1000));
            at = second;
            // part[1] is the provider name as LocationManager uses it, such as "gps" or "network".
            Host.fix(part[1], Double.parseDouble(part[2]), Double.parseDouble(part[3]), Float.parseFloat(part[4]));
        }
        // Lets another 1.5 s pass after the last fix before any page is captured.
        Host.advance(1500);
        View root = screen.get().getWindow().getDecorView();
        for (String tab : new String[]{"tab_status", "tab_map", "tab_maps", "tab_settings"}) {
            root.findViewWithTag(tab).performClick();
            // Each page gets 1.1 s after its tab is clicked before it is drawn.
            Host.advance(1100);
            // The bitmap has the decor view's laid-out size, so the whole window is drawn, system
            // decor included.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (OutputStream png = new FileOutputStream(new File(out, tab + ".png"))) {
                // PNG is lossless, so the quality argument has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            StringBuilder texts = new StringBuilder();
            texts(root, texts);
            Files.write(new File(out, tab + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
            System.out.println("== " + tab + "\n" + texts);
        }
        servers.close();
    }

    /**
     * Walks the view tree depth first, writing one line per non-empty TextView. A GONE view skips
     * its whole subtree, while INVISIBLE views are still written.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() == View.GONE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}
