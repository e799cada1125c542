/*
 * Hosts a stack of controllers inside a WindowLayout content view and forwards the activity's
 * start, stop, resume, pause and destroy callbacks, plus back presses, to the controller on top of
 * that stack. Each onCreate records the new instance as the current activity through a weak static
 * reference. Runtime permission requests go through a FIFO queue so that only one system request
 * is outstanding under a single request code. Requests whose permissions are all granted already
 * never reach the system and are answered later with all-granted results. The activity also tracks
 * whether it is between onResume and onPause, and keeps a flag that swallows back presses.
 */
package com.dordanor;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.UIUtils;
import com.dordanor.Views.WindowLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    public static final String ACTION_VIEW_CONTROLLER = "com.dordanor.view_controller";
    public static final String EXTRA_CONTROLLER_NAME = "com.dordanor.controllerName";
    public static final String EXTRA_URL = "com.dordanor.url";
    /**
     * Every queued request is sent with this code, and onRequestPermissionsResult uses it to tell
     * these results apart from others, which it hands to super.
     */
    private static final int PERM_REQ_CODE = 7004;

    /**
     * Weak so that a destroyed activity can still be collected. It starts empty, so
     * getCurrentActivity returns null until the first onCreate, and each later onCreate replaces
     * it with the newest instance.
     */
    private static WeakReference<BaseActivity> sCurrentActivity = new WeakReference<BaseActivity>(null);

    private ControllerStack mControllerStack;
    private WindowLayout mWindowLayout;

    public static BaseActivity getCurrentActivity() {
        return sCurrentActivity.get();
    }
    /**
     * FIFO of requests waiting for a system answer; the head is the request currently shown to the
     * user.
     */
    private final LinkedList<PermReq> mPendingPermsRequests = new LinkedList<BaseActivity.PermReq>();
    private boolean mBackDisabled = false;
    private boolean mHasSoftNav = true;
    /**
     * Set in onResume and cleared in onPause.
     */
    private boolean mVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sCurrentActivity = new WeakReference<BaseActivity>(this);
        StyleGuide.setSystemFontScale(getResources().getConfiguration().fontScale);

        mHasSoftNav = UIUtils.hasSoftNav(this);

        mWindowLayout = new WindowLayout(this);
        setContentView(mWindowLayout);

        // The window starts with no background; setBackgroundColor or setBackgroundDrawable can
        // set one later.
        getWindow().setBackgroundDrawable(null);

        mControllerStack = new ControllerStack(mWindowLayout);
    }


    public ControllerStack getControllerStack() {
        return mControllerStack;
    }

    public interface PermissionRequestCallback {
        void onRequestPermissionsResult(String[] permissions, int[] grantResults);
    }

    private static final class PermReq {
        String[] permissions;
        PermissionRequestCallback callback;

        public PermReq(String permissions[], PermissionRequestCallback callback) {
            this.permissions = permissions;
            this.callback = callback;
        }
    }

    /**
     * Collects the permissions that are not yet granted. When some are missing, the whole original
     * array, already-granted entries included, is queued and later sent to the system. For
     * example, if CAMERA is already granted, the callback gets back [CAMERA] with [GRANTED].
     */
    public void requestPermissions(final PermissionRequestCallback callback, final String ...permissions) {
        List<String> askFor = new ArrayList<String>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                askFor.add(permission);
            }
        }

        if (askFor.size() == 0) {
            final int size = permissions.length;
            // The answer is posted and not delivered inline, so the callback never runs inside
            // this call. new Handler() binds to the calling thread's Looper, so the caller must be
            // on a Looper thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    final int[] result = new int[size];
                    for (int i = 0; i < permissions.length; i++) {
                        result[i] = PackageManager.PERMISSION_GRANTED;
                    }
                    Promise.inMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequestPermissionsResult(permissions, result);
                        }
                    });
                }
            });
            return;
        }

        // Requests are queued; only the head of the queue is sent to the system at a time
        mPendingPermsRequests.addLast(new PermReq(permissions, callback));
        // The system is asked only if the queue was empty before this add; otherwise the request
        // waits until the requests ahead of it have been answered.
        if (mPendingPermsRequests.size() == 1) {
            ActivityCompat.requestPermissions(this,
                    permissions,
                    PERM_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with a different code, or results that arrive while the queue is empty, go to
        // the default handling.
        if (requestCode == PERM_REQ_CODE && mPendingPermsRequests.size() > 0) {
            // The head is removed before its callback runs, and the callback receives the system's
            // arrays as delivered.
            PermissionRequestCallback callback = mPendingPermsRequests.pollFirst().callback;

            if (callback != null) {
                callback.onRequestPermissionsResult(permissions, grantResults);
            }

            // Sends the next queued request, if any, so the queue drains one request per result.
            if (mPendingPermsRequests.size() > 0) {
                ActivityCompat.requestPermissions(this,
                        mPendingPermsRequests.peekFirst().permissions,
                        PERM_REQ_CODE);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Both storage permissions map to "External Storage" and CAMERA maps to "Camera". Any other
     * permission string passes through unchanged, and every entry is then localized. The output
     * keeps the input's length and order.
     */
    public List<String> localizedNamesForPermissions(List<String> permissions) {
        ArrayList<String> retVal = new ArrayList<>();
        for (String p : permissions) {
            if (p.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                p = "External Storage";
            } else if (p.equals(Manifest.permission.CAMERA)) {
                p = "Camera";
            }
            retVal.add(StringsLocalizer.Localize(p));
        }

        return retVal;
    }

    /**
     * Does nothing, and calls no callback, when the requester lists no permissions. The flag is
     * false when every permission is already held and no request was made, and true after a
     * request was sent.
     */
    public void requestPermissionsIfNeeded(final PermissionsRequester requester) {
        final String[] permissions = requester.requiredPermissions();
        if (permissions == null || permissions.length <= 0) {
            return;
        }

        boolean needs = false;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                needs = true;
                break;
            }
        }

        if (!needs) {
            requester.onGrantedPermissions(false);
            return;
        }

        requestPermissions(new PermissionRequestCallback() {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
                // Empty results mean the request was cancelled or interrupted: nothing was granted.
                boolean allGranted = grantResults.length > 0;
                // Any entry that is not granted gives a denial; for example, [GRANTED, DENIED]
                // leads to onDeniedPermissions(true).
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }

                if (allGranted) {
                    requester.onGrantedPermissions(true);
                } else {
                    requester.onDeniedPermissions(true);
                }
            }
        }, permissions);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventLogger is given this activity again on every start.
        EventLogger.setContext(this);

        Controller controller = getControllerStack().getTopController();
        if (controller != null) {
            controller.onStart();
        }
    }

    @Override
    protected void onStop() {
        // The controller is stopped before super.onStop, the reverse of the order used in onStart.
        Controller controller = getControllerStack().getTopController();
        if (controller != null) {
            controller.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (getControllerStack() != null) {
            Controller controller = getControllerStack().getTopController();
            if (controller != null) {
                controller.onDestroy();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
        Controller controller = getControllerStack().getTopController();
        if (controller != null) {
            controller.onResume();
        }
        // Logged events are flushed both here and in onPause.
        EventLogger.flush();
    }

    @Override
    protected void onPause() {
        mVisible = false;
        Controller controller = getControllerStack().getTopController();
        if (controller != null) {
            controller.onPause();
        }
        EventLogger.flush();
        Application.gc();
        super.onPause();
    }


    public void setBackgroundColor(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    public void setBackgroundDrawable(Drawable drawable) {
        getWindow().setBackgroundDrawable(drawable);
    }

    public WindowLayout getWindowLayout() {
        return mWindowLayout;
    }

    /**
     * Back handling runs in this order: the disabled flag ignores the press, then the top
     * controller may consume it by returning true, then the stack pops. The default behaviour,
     * which normally finishes the activity, runs only when the pop reports failure.
     */
    @Override
    public void onBackPressed() {
        if (mBackDisabled) {
            return;
        }

        Controller controller = mControllerStack.getTopController();
        if (controller != null && controller.onBack()) {
            return;
        }

        if (mControllerStack.pop().isFailure()) {
            super.onBackPressed();
        }
    }

    public boolean isBackDisabled() {
        return mBackDisabled;
    }

    public void setBackDisabled(boolean backDisabled) {
        // While this is true, back presses are ignored entirely, and neither the controllers nor
        // the stack see them.
        mBackDisabled = backDisabled;
    }

    public boolean getHasSoftNav() {
        return mHasSoftNav;
    }


    public boolean isActivityVisible() {
        return mVisible;
    }
}
