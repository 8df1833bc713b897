package com.welnovan.configurator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.icegreen.greenmail.util.GreenMail;

/**
 * Starts the app the way a launcher would, inside Robolectric's sandbox: the
 * Application, then the MAIN/LAUNCHER activity from AndroidManifest.xml. Prints
 * the view tree and writes target/screenshot.png. The stand-ins (cloud backend, keystore, beacons,
 * GreenMail as the feedback's mail server) run beside it; the app's API-key check refuses at start,
 * as it must: the manifest holds no key.
 * Not a test (the name does not end in Test): run it with  mvn test -Dtest=RunApp
 * (-Drun.seconds=N keeps the main looper running for N seconds).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        TestApp.standIns();
        GreenMail mail = TestApp.startMailServer();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launch).setup();
        Activity activity = controller.get();
        System.out.println("Started " + activity.getClass().getName()
                + " in " + activity.getApplication().getClass().getName());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type >= android.util.Log.INFO) System.out.println("log " + item.tag + ": " + item.msg);
        }
        View root = activity.getWindow().getDecorView();
        print(root, "  ");
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        ShadowLooper.idleMainLooper(Long.getLong("run.seconds", 0), TimeUnit.SECONDS);
        controller.pause().stop().destroy();
        mail.stop();
    }

    private static void print(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getName() + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
