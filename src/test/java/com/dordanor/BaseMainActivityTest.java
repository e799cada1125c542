/*
 * Tests of BaseMainActivity and its ControllerStack under Robolectric. start() marks the tutorial
 * as seen so the app opens on the album home. After each step, idle() lets the main looper run, so
 * pushes, pops, replacements and their transitions finish before the assertions. The tests cover
 * back navigation down to finishing the activity, the granted and denied callbacks of permission
 * requests, and stack pops, popTo and replace with an overlay.
 */
package com.dordanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import com.dordanor.Album.AlbumHomeController;
import com.dordanor.Content.Library;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseMainActivityTest {

    /**
     * Runs everything due within the next two seconds of looper clock, which includes posted work
     * and timed transitions up to that length.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Like AppScreens.startOnAlbum with no intent, but idles for two seconds instead of half a
     * second.
     */
    private static BaseMainActivity start() {
        Library.getDefaultUserPrefs().put("TutorialShown", true);
        BaseMainActivity activity = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void startsOnTheAlbumAndBackPopsUntilTheLastScreenLeaves() {
        BaseMainActivity activity = start();
        ControllerStack stack = activity.getControllerStack();
        assertTrue(stack.getTopController() instanceof AlbumHomeController);

        Controller pushed = new Controller(activity) {
            @Override
            protected View createView() {
                return new View(getActivity());
            }
        };
        stack.push(pushed, ControllerStack.fadeTransition());
        idle();
        assertEquals(pushed, stack.getTopController());

        // The first back press pops the pushed screen; the album home stays, and the activity
        // keeps running.
        activity.onBackPressed();
        idle();
        assertTrue(stack.getTopController() instanceof AlbumHomeController);
        assertFalse(activity.isFinishing());

        // Back on the last screen left finishes the activity instead of popping it.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionRequestsReportGrantedOrDenied() {
        BaseMainActivity activity = start();
        final List<String> outcomes = new ArrayList<>();
        // Records each callback with its flag; in the expected outcomes, the flag is true when the
        // system was asked and false when the permission was already held.
        PermissionsRequester requester = new PermissionsRequester() {
            @Override
            public String[] requiredPermissions() {
                return new String[]{Manifest.permission.CAMERA};
            }

            @Override
            public void onGrantedPermissions(boolean requested) {
                outcomes.add("granted " + requested);
            }

            @Override
            public void onDeniedPermissions(boolean requested) {
                outcomes.add("denied " + requested);
            }
        };

        // not granted yet: the system is asked, and the user's answer comes back
        activity.requestPermissionsIfNeeded(requester);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request code is reused for the empty reply below, as if that request had been
        // interrupted.
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A denial from the user gives the first "denied true".
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // an interrupted request comes back empty: nothing was granted
        activity.requestPermissionsIfNeeded(requester);
        activity.onRequestPermissionsResult(code, new String[0], new int[0]);
        // Once the application holds the camera permission, the next call should report "granted
        // false" without asking the system.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // granted already: no request, the requester hears so at once
        activity.requestPermissionsIfNeeded(requester);
        assertEquals(List.of("denied true", "denied true", "granted false"), outcomes);
    }

    /**
     * Gives a controller whose view is either a plain View or null, to test how the stack handles
     * screens without a view.
     */
    private static Controller screen(BaseMainActivity activity, boolean withView) {
        return new Controller(activity) {
            @Override
            protected View createView() {
                return withView ? new View(getActivity()) : null;
            }
        };
    }

    @Test
    public void stackPopsViewlessScreensPopsToTheTopAndReplacesWithOverlays() {
        BaseMainActivity activity = start();
        ControllerStack stack = activity.getControllerStack();
        List<String> done = new ArrayList<>();
        // A screen without a view can still be pushed and popped, and the pop's onSuccess callback
        // runs once the looper idles.
        stack.push(screen(activity, false), null);
        idle();
        stack.pop().onSuccess(result -> done.add("popped"));
        idle();
        assertEquals(List.of("popped"), done);

        // popping to the top screen keeps it
        Controller pushed = screen(activity, true);
        stack.push(pushed, null);
        idle();
        stack.popTo(pushed);
        idle();
        assertEquals(pushed, stack.getTopController());

        // an overlay in its place takes its view out too
        Controller overlay = screen(activity, true);
        // Marking the replacement as an overlay still removes the replaced screen's view from its
        // parent, as the null parent check shows.
        overlay.setScreenOverlay(true);
        stack.replace(overlay, null);
        idle();
        assertEquals(overlay, stack.getTopController());
        assertNull(pushed.getView().getParent());
    }
}
