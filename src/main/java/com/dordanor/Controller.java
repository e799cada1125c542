package com.dordanor;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dordanor.Views.WindowLayout;

/**
 * One screen of a BaseActivity. Its view is made by createView on the first getView, never in the
 * constructor, so subclasses can set their fields first. The ControllerStack calls the stack callbacks,
 * BaseActivity the activity callbacks of the top controller. The window settings (bar colours, toolbar,
 * keep screen on, full screen) are kept here and applied when the controller appears, or at once while
 * it is on top.
 */
public abstract class Controller {
    private final BaseActivity mActivity;
    private View mView;
    private ControllerStack mControllerStack;

    private boolean mScreenOverlay = false;
    private int mStatusBarColor = Color.BLACK;
    private int mNavigationBarColor = Color.BLACK;
    private boolean mToolbarVisible = false;
    private boolean mKeepScreenOn = false;
    private boolean mFullScreen = false;

    public Controller(BaseActivity activity) {
        mActivity = activity;
    }

    public BaseActivity getActivity() {
        return mActivity;
    }

    public View getView() {
        if (mView == null)
            mView = createView();
        return mView;
    }

    protected abstract View createView();

    public ControllerStack getControllerStack() {
        return mControllerStack;
    }

    public void setControllerStack(ControllerStack controllerStack) {
        mControllerStack = controllerStack;
    }

    public String getName() {
        return getClass().getSimpleName();
    }

    public WindowLayout getWindowLayout() {
        return mActivity.getWindowLayout();
    }

    // Stack callbacks

    public void beforePush() {
    }

    public void afterPush() {
    }

    public void beforePop() {
    }

    public void afterPop() {
    }

    public void willAppear() {
        applyWindowSettings(true);
    }

    public void didAppear() {
    }

    public void willDisappear() {
    }

    public void didDisappear() {
    }

    // Activity callbacks

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onGrantedPermissions(boolean requested) {
    }

    /**
     * Returns true when the controller handled Back itself; false lets the activity pop it.
     */
    public boolean onBack() {
        return false;
    }

    public void performBack() {
        if (!onBack())
            getControllerStack().pop();
    }

    public void setInteractionDisabled(boolean disabled) {
        getWindowLayout().setTouchesDisabled(disabled);
    }

    /**
     * An overlay leaves the controller under it in place, visible underneath.
     */
    public boolean isScreenOverlay() {
        return mScreenOverlay;
    }

    public void setScreenOverlay(boolean screenOverlay) {
        mScreenOverlay = screenOverlay;
    }

    public boolean isOpaque() {
        return true;
    }

    public boolean allowDefaultPopups() {
        return true;
    }

    // Window settings

    private boolean isOnTop() {
        return mControllerStack != null && mControllerStack.getTopController() == this;
    }

    private void applyWindowSettings(boolean animate) {
        WindowLayout windowLayout = getWindowLayout();
        windowLayout.setStatusBarColor(mStatusBarColor, animate);
        windowLayout.setNavigationColor(mNavigationBarColor, animate);
        windowLayout.setToolbarVisible(mToolbarVisible, animate);

        Window window = mActivity.getWindow();
        if (mKeepScreenOn)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(window, window.getDecorView());
        if (mFullScreen)
            insets.hide(WindowInsetsCompat.Type.systemBars());
        else
            insets.show(WindowInsetsCompat.Type.systemBars());
    }

    private void settingChanged() {
        if (isOnTop())
            applyWindowSettings(false);
    }

    public void setStatusBarColor(int color) {
        mStatusBarColor = color;
        settingChanged();
    }

    public int getNavigationBarColor() {
        return mNavigationBarColor;
    }

    public void setNavigationBarColor(int color) {
        mNavigationBarColor = color;
        settingChanged();
    }

    public boolean getToolbarVisible() {
        return mToolbarVisible;
    }

    public void setToolbarVisible(boolean visible) {
        mToolbarVisible = visible;
        settingChanged();
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        mKeepScreenOn = keepScreenOn;
        settingChanged();
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        settingChanged();
    }
}
