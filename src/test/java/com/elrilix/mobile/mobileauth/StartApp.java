/*
 * Launches ApplicationsListActivity under Robolectric and prints what its screen shows. It uses a
 * launcher intent by default, or a VIEW intent carrying the link system property when that is set.
 * Any permission request is answered before printing. screenText walks the decor view depth first
 * through collect, so the texts come out in layout order, one per line, and the activity's texts
 * come before the dialog's.
 */
package com.elrilix.mobile.mobileauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: Robolectric as the host launches the launcher activity, as the system does from
 * the home screen, and prints what its screen and any dialog show. -Dlink=... passes a link (intent
 * data) as a scanned code. Run by name: mvn -q test -Dtest=StartApp [-Dlink=...]
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("link");
        // An empty link keeps the launcher intent, the same as no link.
        if (link != null && !link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        // setup() runs create, start and resume.
        ActivityController<ApplicationsListActivity> controller = Robolectric.buildActivity(ApplicationsListActivity.class, intent).setup();
        // Work posted while starting runs first, so a permission request it makes is seen below.
        shadowOf(Looper.getMainLooper()).idle();
        allowPermissions(controller);
        Activity activity = controller.get();
        System.out.println(screenText(activity));
    }

    /** Answers the app's permission request as a user tapping Allow. */
    static void allowPermissions(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // The activity is paused while the grant happens and resumed afterwards, as when the
            // system's permission dialog covers it.
            controller.pause();
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED. Every
            // permission therefore reads as allowed.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            controller.resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The title and the shown texts of the activity, then of the dialog on top, if any. */
    static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder("== ").append(activity.getTitle()).append('\n');
        collect(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so only one that is still showing is
        // printed.
        if (dialog != null && dialog.isShowing()) {
            sb.append("== dialog\n");
            collect(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // An invisible view hides its whole subtree, so the method returns before looking at its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so blank fields add no lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }
}
