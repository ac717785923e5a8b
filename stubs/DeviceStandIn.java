/*
 * Stand-in for an Android device: starts the app's launcher activity on the JVM under
 * Robolectric, with the stand-in provider (ProviderStandIn) running beside it and the keystore
 * stand-in installed. It follows the screens that the launcher hands on to, until one stays open,
 * saves a picture of that first screen to target/first-screen.png and prints its texts.
 * Run it with the README's start command. Not part of the app, and not a test of it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceStandIn {
    @Test public void start() throws Exception {
        ProviderStandIn server = ProviderStandIn.start(Integer.getInteger("port", 8765));
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("zeus", Context.MODE_PRIVATE).edit().putString("pairing_test_url", server.url()).commit();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (next != null) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            next = screen.isFinishing() ? shadowOf(screen).getNextStartedActivity() : null;
        }
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/first-screen.png");
        try (OutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (stand-in provider on " + server.url() + ")");
        System.out.println("Picture: " + file.getAbsolutePath());
        print(root);
        server.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        else if (view.getContentDescription() != null) System.out.println("  [" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
