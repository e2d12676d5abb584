package com.quavinor.digicode.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.geo.GeoServiceStub;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * The app's start: Robolectric plays the host. It launches the activity that the manifest's
 * MAIN/LAUNCHER intent names, lets it route on, and shows what a user sees on each screen (its
 * texts on standard output, a PNG in target/screenshots). Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // the geocoding and time zone service is the local stand-in from stubs/
        GeoServiceStub geoService = new GeoServiceStub(new HashMap<String, GeoServiceStub.Place>());
        // The app reads the time zone base URL and key from these static fields, so they are set
        // before any activity starts.
        Constants.TZ_BASE_URL = geoService.getBaseUrl();
        Constants.TZ_API_KEY = "AIza-local-stand-in";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // found.get(0) takes the first launcher activity; with none declared it throws
        // IndexOutOfBoundsException.
        Activity splash = show(launcher.setClassName(launcher.getPackage(), found.get(0).activityInfo.name));
        // the splash routes on after its timer: wait for the next screen, at most 5 s
        Intent next = null;
        // 50 rounds of 100 ms give the 5 s bound; if the splash never routes, next stays null and
        // show(null) fails.
        for (int i = 0; i < 50 && (next = shadowOf(splash).getNextStartedActivity()) == null; i++) {
            Thread.sleep(100);
            // Runs what the splash posted to the main thread in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
        show(next);
        geoService.stop();
    }

    private static Activity show(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        // Runs posted layout and setup work so the view sizes used for the bitmap are set.
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        printTexts(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view was never laid out and has a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        // Named by the activity's simple name, so a later run overwrites the earlier PNG.
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless; the quality argument is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + png.getPath());
        return activity;
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so the walk stops here.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
