package com.lorrolor;

import androidx.fragment.app.Fragment;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric uses this in place of AnalyticsApplication, once a test. It starts each test as a new process
 * of the app: one JVM runs every test, so MainActivity's static tab fragments and the FeedAccount singletons
 * are made anew; then it starts the manifest's FirebaseInitProvider, as Android does at process start.
 */
public class TestAnalyticsApplication extends AnalyticsApplication {
    @Override
    public void onCreate() {
        newProcess();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.lorrolor.firebaseinitprovider");
        super.onCreate();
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
