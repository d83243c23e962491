/*
 * Resets the app's static context before each test and drains its background work after each test,
 * so tests do not see one another's state. Between those two steps, launch() sets up the launcher
 * screen, keeps its controller, and allows its permissions. idle() runs pending work on the main
 * looper. screen() gives an activity's visible text, for the assertions to search.
 */
package com.elrilix.mobile.mobileauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the job tests: each test starts as a fresh process would, with no app context yet, and
 * launches the app's screens as the system does.
 */
public abstract class AppHost {

    @Before
    public void freshProcess() throws Exception {
        // The static field is read by reflection and set to null with a null target, so the next
        // call to the app context starts with none.
        Field context = MobileAuthContext.class.getDeclaredField("msContext");
        context.setAccessible(true);
        context.set(null, null);
    }

    /** Lets the app's background tasks end before the next test, as a process would before it exits. */
    @After
    public void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Makes at most 200 rounds 50 ms apart, which is about 10 seconds. When the limit is
        // reached the method returns without failing.
        for (int i = 0; i < 200; i++) {
            idle();
            // Work is only settled when three things all hold together: no AsyncTask is running,
            // none is queued, and the main looper is idle. This matters because a finished task
            // can post to the looper and a looper message can start a new task.
            if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** The launcher screen of the last launch, to move it through its lifecycle as the system does. */
    protected ActivityController<ApplicationsListActivity> listController;

    /** The launcher screen, resumed, with its phone-state permission allowed as a user would. */
    protected ApplicationsListActivity launch(Intent intent) {
        // Permissions are granted only after idle(), so that the screen has already asked for
        // them.
        ActivityController<ApplicationsListActivity> controller = Robolectric.buildActivity(ApplicationsListActivity.class, intent).setup();
        listController = controller;
        idle();
        StartApp.allowPermissions(controller);
        return controller.get();
    }

    protected ApplicationsListActivity launch() {
        // The default launch is the intent the home screen sends: ACTION_MAIN with the launcher
        // category.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected static void idle() {
        // Runs every message queued on the main looper, including messages that are posted while
        // it runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String screen(Activity activity) {
        return StartApp.screenText(activity);
    }
}
