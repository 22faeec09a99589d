package com.midevex.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way its host does: the stand-in server on 127.0.0.1, then Robolectric (the
 * host here) launches the manifest's launcher activity; prints the texts on the screen and writes
 * a PNG picture of it to target/screen.png.
 */
public final class Start {
    public static void main(String[] args) {
        System.out.println("Stand-in server: " + Host.serve());
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Launch {
        @Test
        public void launch() throws Exception {
            Host.reset();
            Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            android.view.View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName());
            System.out.print(Host.texts(root));
            Host.picture(root, "target/screen.png");
            System.out.println("Picture: target/screen.png");
        }
    }
}
