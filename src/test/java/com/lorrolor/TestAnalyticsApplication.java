package com.lorrolor;

import android.os.AsyncTask;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.google.firebase.provider.FirebaseInitProvider;

import com.lorrolor.auto.RadioMediaHelper;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Robolectric uses this in place of AnalyticsApplication, once a test. It starts each test as a new process
 * of the app: one JVM runs every test, so MainActivity's static tab fragments and the FeedAccount singletons
 * are made anew; then it starts the manifest's FirebaseInitProvider, as Android does at process start.
 */
public class TestAnalyticsApplication extends AnalyticsApplication implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        newProcess();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lorrolor.firebaseinitprovider");
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Ends the test as its process ends: its background tasks are let finish and their answers dropped, so
     * that none reaches the next test, its radio metadata timer is stopped and its snackbar queue dropped.
     */
    @Override
    public void afterTest(Method method) {
        awaitBackgroundTasks();
        ReflectionHelpers.<Handler>callStaticMethod(AsyncTask.class, "getMainHandler").removeCallbacksAndMessages(null);
        RadioMediaHelper.CancelMetadataRetrieverTask();
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClassLoader(), "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
    }

    /** Waits (at most 30 s) until the app's AsyncTasks have finished their background work. */
    public static void awaitBackgroundTasks() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Collection<?> waiting = ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mTasks");
        long end = System.currentTimeMillis() + 30000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !waiting.isEmpty()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Makes the app's static state anew, as a new process of the app has it. */
    public static void newProcess() {
        try {
            for (Field f : MainActivity.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && Fragment.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
            for (Class<?> c : new Class<?>[]{FeedAccount.class, com.lorrolor.music.FeedAccount.class, com.lorrolor.radio.FeedAccount.class,
                    com.lorrolor.video.FeedAccount.class, com.lorrolor.photo.FeedAccount.class, com.lorrolor.events.FeedAccount.class,
                    com.lorrolor.categories.FeedAccount.class}) {
                Field instance = c.getDeclaredField("ourInstance");
                Constructor<?> constructor = c.getDeclaredConstructor();
                instance.setAccessible(true);
                constructor.setAccessible(true);
                instance.set(null, constructor.newInstance());
            }
            // the player's repeat button state is static too
            ReflectionHelpers.setStaticField(com.lorrolor.music.MusicPlayerFunctions.class, "repeat", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
