package com.lorrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Test support: starts the stand-in server (stubs/FeedServer.java) once, runs the app from its launcher
 * activity as Android would, follows the activities it starts, and reads or saves what is on screen.
 */
public final class AppDriver {

    private static Process server;

    private AppDriver() {
    }

    /** Starts java stubs/FeedServer.java unless a server already answers on port 80. */
    public static synchronized void startServer() throws Exception {
        if (answers(80)) return;
        if (server == null) {
            server = new ProcessBuilder("java", "stubs/FeedServer.java").inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        long end = System.currentTimeMillis() + 60000;
        while (!answers(80) || !answers(443)) {
            if (System.currentTimeMillis() > end || !server.isAlive()) throw new IllegalStateException("stand-in server did not start");
            Thread.sleep(200);
        }
    }

    private static boolean answers(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper (and so AsyncTask results) until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits for the activity to start another one, then starts and shows that one. */
    public static <T extends Activity> T follow(Activity from, Class<T> next, long millis) {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(next.getName())) started[0] = i;
            return started[0] != null;
        }, millis);
        if (started[0] == null) throw new AssertionError(from.getClass().getSimpleName() + " did not start " + next.getSimpleName());
        ActivityController<T> controller = Robolectric.buildActivity(next, started[0]).setup();
        return controller.get();
    }

    /** The texts of the visible TextViews under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * The menu that the screen shows holding the item (a toolbar's, the action bar among them, or else the
     * activity's options menu), submenus included; null if none holds it.
     */
    public static Menu shownMenuWith(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle(); // the toolbar fills its menu on a post after an invalidation
        for (View view : views(activity))
            if (view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(id) != null) return ((Toolbar) view).getMenu();
        Menu options = shadowOf(activity).getOptionsMenu();
        return options != null && options.findItem(id) != null ? options : null;
    }

    /** The activity's views, level by level. */
    private static List<View> views(Activity activity) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++)
            if (views.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) views.get(i)).getChildCount(); j++) views.add(((ViewGroup) views.get(i)).getChildAt(j));
        return views;
    }

    /**
     * Answers the survey screen as a user does (each question's first choice, then Send) or leaves it with Back, then
     * plays Android's part: hands the screen's result to the activity that started it for one.
     */
    public static void answerSurvey(Activity asking, Activity survey, boolean send) {
        if (send) {
            waitFor(() -> texts(survey.getWindow().getDecorView()).contains("Send"), 10000);
            for (View view : views(survey)) {
                if (view instanceof RadioGroup) ((RadioGroup) view).getChildAt(0).performClick();
                if (view instanceof Button && "Send".contentEquals(((Button) view).getText())) view.performClick();
            }
            waitFor(survey::isFinishing, 10000);
        } else {
            survey.onBackPressed();
        }
        shadowOf(asking).receiveResult(survey.getIntent(), shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
    }

    /** Finds the first visible list (AdapterView or RecyclerView) under the view. */
    public static View list(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AdapterView || view instanceof RecyclerView) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = list(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The fragments of the given type that the activity's fragment manager holds. */
    public static <T extends Fragment> List<T> fragments(FragmentActivity activity, Class<T> type) {
        return activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
