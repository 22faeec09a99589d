package com.midevex.pos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The host's part of a run on this machine, shared by the start and the tests: the stand-in
 * server on 127.0.0.1 with the app's API setting pointed at it, a fresh ApiClient for each
 * launch, and reading back what a screen shows.
 */
public final class Host {
    private Host() {}

    /**
     * Starts the stand-in server once per JVM and points BuildConfig.API_BASE_URL at it. Also
     * has http: URLs served by Android's own HTTP handler, as on a device.
     */
    public static synchronized String serve() {
        androidHttp();
        String url = System.getProperty("pos.api", "");
        if (!url.startsWith("http://127.0.0.1:")) {
            stub.StandInServer server = stub.StandInServer.start(Integer.getInteger("pos.port", 0));
            url = "http://127.0.0.1:" + server.port() + "/api/";
            System.getProperties().put("pos.server", server);
            System.setProperty("pos.api", url);
        }
        return url;
    }

    /** The last code the stand-in server "mailed" to this address (read across Robolectric's class loaders). */
    public static String mailedCode(String email) {
        Object server = System.getProperties().get("pos.server");
        try {
            return (String) server.getClass().getMethod("mailedCode", String.class).invoke(server, email);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Android's own HTTP handler (OkHttp, in android-all) for http: URLs, in place of the JDK's,
     * which refuses PATCH and drops the body of a 401 answer to a request with a body.
     */
    private static void androidHttp() {
        if (System.getProperties().containsKey("pos.http")) return;
        System.getProperties().put("pos.http", Boolean.TRUE);
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
    }

    /**
     * Drops the ApiClient singleton, which Robolectric would otherwise keep from an earlier
     * application, after stopping its requests and dropping the replies they posted: a reply meant
     * for an earlier test's screens must not reach this one's.
     */
    public static void reset() {
        try {
            Field instance = ApiClient.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Object old = instance.get(null);
            if (old != null) {
                ExecutorService executor = (ExecutorService) field(old, "executor");
                executor.shutdownNow();
                executor.awaitTermination(30, TimeUnit.SECONDS);
                ((Handler) field(old, "mainHandler")).removeCallbacksAndMessages(null);
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The texts, hints and errors of the visible views, one a line, in layout order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) out.append(text.getText()).append('\n');
            else if (text instanceof EditText && text.getHint() != null) out.append('[').append(text.getHint()).append("]\n");
            if (text.getError() != null) out.append("! ").append(text.getError()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Writes a PNG picture of the view tree (Robolectric's native graphics draw it). */
    public static void picture(View root, String file) throws IOException {
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
