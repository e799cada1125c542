/*
 * Runs a camera screen: it shows a CameraX preview, saves captured photos into an album folder,
 * and copies JPEGs picked in the system document picker into the same folder. onCreate sets up a
 * CameraXFragment (restored by tag when possible), an orientation listener, an AlbumProcessor and
 * a two-thread write pool. onStart asks for camera permission and binds the preview and capture
 * use cases, and onStop unbinds them. Each capture request stores its start time in mCaptureStart
 * as a token, and later callbacks compare against it to drop stale frames; accepted frames are
 * written on the pool and passed to the fragment through onPictureSaved. Leaving goes through the
 * album processor, whose termination callback broadcasts BROADCAST_CAMERA_DONE and finishes the
 * activity; a successful post-processing run does the same.
 */
package com.dordanor.CameraNew;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Outline;
import android.graphics.drawable.RippleDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.interop.Camera2CameraControl;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.camera2.interop.CaptureRequestOptions;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.extensions.HdrImageCaptureExtender;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.dordanor.Application;
import com.dordanor.Camera.AlbumProcessor;
import com.dordanor.Camera.QuadPostProcessor;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Core.FileUtils;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.PhotoUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the fragment as its container, supplying the preview view, toolbar, bottom-bar button,
 * overlay handling and capture entry points. It also receives quad post-processing results and
 * errors.
 */
public class CameraXActivity extends AppCompatActivity implements CameraXFragment.CameraXFragmentContainer, QuadPostProcessor.QuadProcessingListener {
    /**
     * Preference key that becomes true once the focus tip dialog has been opened; while it is
     * false, startCamera shows the "Can't focus?" tooltip in zoom-and-macro mode.
     */
    public static final String PREF_FOCUS_TIP = "FocusTipShown";
    private static final int INTENT_RESULT_IMPORT_PHOTOS = 475;
    public static final String EXTRA_ALBUM_FILE = "AlbumFile";
    public static final String BROADCAST_CAMERA_DONE = "CameraXActivity.CameraDone";
    /**
     * Thread count of the write pool: at most two captured frames are encoded and written at once,
     * and further submissions wait in the fixed pool's queue.
     */
    private static final int CAPTURE_BUF_COUNT = 2;
    /**
     * generateViewId runs once, when the class loads, so a recreated activity in the same process
     * finds its root, overlay and permission memo by the same ids.
     */
    private static final int CONTENT_VIEW_ID = View.generateViewId();
    private static final int OVERLAY_ID = View.generateViewId();
    private static final int NO_PERMISSION_ID = View.generateViewId();
    private static final int PERMISSION_REQUEST_CAMERA = 1662;

    /**
     * One instance serves both the multi-file import and the album fixing run by processAndFinish;
     * onCreate disables its back action.
     */
    private final LoadingFragment mLoadingFragment = new LoadingFragment();
    private ExecutorService mCaptureExecutor;
    private File mAlbumFile = null;
    private CameraXFragment mFragment;
    /**
     * Last orientation rounded to a multiple of 90 degrees. It starts at 0, so a first reading
     * that rounds to 0 changes nothing.
     */
    private int mOrientation = 0;
    /**
     * Drives updateDoneButton: Done is enabled and Close disabled only while this is true.
     */
    private boolean isPictureTaken = false;
    /**
     * Read from the lockFocus resource. It selects quality-first capture, fixed focus at minimum
     * distance where supported, 2x zoom, and a focus-help button instead of the import button.
     */
    private boolean isZoomAndMacroShot = false;
    /**
     * Token of the newest capture request, its start time in milliseconds. 0 means no request is
     * outstanding, and abortCapture decrements it so no in-flight request matches it any more.
     */
    private long mCaptureStart;
    private OrientationEventListener mOrientationListener;
    private AlbumProcessor mAlbumProcessor;
    private CameraSelector mCameraSelector;
    private Preview mPreviewUseCase;
    private CameraControl mCameraControl;
    private ImageCapture imageCapture;
    private PreviewView previewView;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private Label mDoneButton;
    private DrawableView mCloseBtn;
    private Label mImportButton;
    private ImageView mFocusBtn;
    private Balloon mFocusTooltip;
    /**
     * Cleared after the first system prompt, so the permission dialog is requested at most once
     * per activity instance, however many times onStart runs.
     */
    private boolean shouldAskForPermissions = true;

    /**
     * Receives progress text and the end of album processing from the AlbumProcessor built in
     * onCreate.
     */
    private final AlbumProcessor.Callbacks mProcessorCallbacks = new AlbumProcessor.Callbacks() {

        @Override
        public void onProgress(String progress) {
            mLoadingFragment.setText(progress);
        }

        @Override
        public void onTerminated(File root) {
            // Checked first because the loading fragment is shown only when fixes were pending.
            // dismissAllowingStateLoss avoids failing if the callback arrives after the activity
            // state is saved.
            if (mLoadingFragment.isVisible()) {
                mLoadingFragment.dismissAllowingStateLoss();
            }
            Log.d("ALEX", "Broadcasting process done");
            // The done broadcast is sent before finish so listeners learn the album is complete
            // while this screen is closing.
            LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_CAMERA_DONE));
            CameraXActivity.this.finish();
        }
    };
    /**
     * Initialized when the activity object is constructed. It can be null, so onStart and onStop
     * check it before registering or unregistering.
     */
    private final BroadcastReceiver mWrongMediaDetectedReceiver = Application.get().getWrongMediaBroadcastReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager has already restored the fragment under tag
        // CAMERA, so it only needs to be pointed back at this new activity. A fresh start, or a
        // lookup that finds nothing, gets a new instance.
        mFragment = (CameraXFragment) getSupportFragmentManager().findFragmentByTag("CAMERA");
        if (savedInstanceState == null || mFragment == null) {
            mFragment = new CameraXFragment(this);
        }
        else {
            mFragment.setFragmentContainer(this);
        }
        // The root FrameLayout is created only if no view with the stable content id exists yet,
        // and the fragment is then placed into it.
        FrameLayout root = findViewById(CONTENT_VIEW_ID);
        if (root == null) {
            root = new FrameLayout(this);
            root.setId(CONTENT_VIEW_ID);
            setContentView(root);
        }
        // Adding again would stack a second fragment over the restored one, so the transaction
        // runs only for a fragment not yet attached.
        if (!mFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction()
                    .add(root.getId(), mFragment, "CAMERA")
                    .commit();
        }

        isZoomAndMacroShot = Application.get().getResources().getBoolean(R.bool.lockFocus);

        // If choosing the best camera throws, the error is logged and the default back camera is
        // used, so mCameraSelector is never left null.
        try {
            mCameraSelector = CameraUtils.getBestCamera();
        } catch (Exception e) {
            EventLogger.logEvent("CAMERA_SELECT_ERR", "Msg", e.getMessage());
            Log.e("CameraXActivity", "Exception selecting camera " + e.getMessage());
            mCameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        }

        // Album folder that captures and imports are written into; the AlbumProcessor below is
        // built on the same folder.
        mAlbumFile = (File) getIntent().getSerializableExtra(EXTRA_ALBUM_FILE);

        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        UIUtils.setLightStatusBar(window, true);
        UIUtils.layoutOverSystemBars(window, true);

        // The listener converts device degrees to a Surface rotation for capture and passes the
        // rounded degrees to the fragment. Only a change of rounded value triggers an update.
        mOrientationListener = new OrientationEventListener(getApplicationContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Rounds to the nearest 90 and maps the result to a rotation index. For example,
                // 100 gives (145/90)*90 = 90 and rotation (270 % 360)/90 = 3; 350 gives 360 % 360
                // = 0 and rotation 0. The unknown value -1 rounds to 0.
                int rounded = ((orientation + 45) / 90 * 90) % 360;
                int rotation = ((360 - rounded) % 360) / 90;
                if (rounded != mOrientation) {
                    mOrientation = rounded;
                    // In the app whose unlocalized name is Colorize, the new orientation is
                    // recorded but neither the capture rotation nor the fragment is updated.
                    if (Application.get().getUnLocalizedName().equals("Colorize")) {
                        return;
                    }
                    // imageCapture is null until the first bindCameraPreview, so early orientation
                    // events only update the fragment.
                    if (imageCapture != null) {
                        imageCapture.setTargetRotation(rotation);
                    }
                    mFragment.setOrientation(rounded);
                }
            }
        };

        mLoadingFragment.setBackDisabled(true);
        // This one provider future is shared by startCamera, onStop and onPictureSaved; each of
        // them reaches the provider through a listener or get.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        mAlbumProcessor = new AlbumProcessor(mAlbumFile, mProcessorCallbacks);
        // Capture writes go through this pool. finish and onDestroy shut it down and set it to null.
        mCaptureExecutor = Executors.newFixedThreadPool(CAPTURE_BUF_COUNT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Devices without a usable sensor never enable the listener, so the rotation stays at its
        // last set value.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
        // The window is laid out under the system bars, so the fragment view is padded by their
        // heights. Its thumbnail is wired to processAndFinish, making it a second way out besides
        // Done.
        if (mFragment.getView() != null) {
            mFragment.getView().setPadding(0, UIUtils.getStatusBarHeight(), 0, UIUtils.getNavBarHeight(this));
            mFragment.getThumbnailView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processAndFinish();
                }
            });
        }
        // Runs on every start because onStop unbinds all use cases, and the camera has to be bound
        // again when the screen returns.
        requestCamera();
        EventLogger.logEvent("OPEN_CAMERA");
        // Registered here and unregistered in onStop, so wrong-media broadcasts reach this screen
        // only while it is started.
        if (mWrongMediaDetectedReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mWrongMediaDetectedReceiver, new IntentFilter("com.dordanor.wrong_media"));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mOrientationListener.disable();
        // Unbinding runs once the provider future resolves, on the main thread. If the future is
        // already done, the listener runs promptly.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraProviderFuture.get().unbindAll();
                } catch (ExecutionException | InterruptedException e) {
                    Log.w("CameraXActivity", "Error unbinding camera : " + e.getMessage());
                    EventLogger.debugEvent("CAMERA_X_UNBIND_ERR", "MSG", e.getMessage());
                }
            }
        }, ContextCompat.getMainExecutor(Application.get()));
        if (mWrongMediaDetectedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mWrongMediaDetectedReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared so that the fragment is not kept alive through this activity; showError checks
        // it for null.
        mFragment = null;
        // A recreated activity makes its own pool, so this one is shut down as finish does.
        shutDownCaptureExecutor();
        super.onDestroy();
    }

    @Override
    public void finish() {
        shutDownCaptureExecutor();
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void shutDownCaptureExecutor() {
        // shutdown lets writes already queued finish but accepts no new ones. Setting the field to
        // null is the signal that onCaptureSuccess uses to drop late frames.
        if (mCaptureExecutor != null) {
            mCaptureExecutor.shutdown();
            mCaptureExecutor = null;
        }
    }

    private void processAndFinish() {
        // The loading screen is shown only when the processor still has fixes to run and the
        // screen is not already shown. terminate then leads to onTerminated, which dismisses the
        // screen, broadcasts and finishes.
        if (mAlbumProcessor.hasPendingFixes() && !mLoadingFragment.isAdded()) {
            mLoadingFragment.show(getSupportFragmentManager(), "CAMERA_FIXING");
        }
        mAlbumProcessor.terminate();
    }

    private void requestCamera() {
        // With permission already granted, the camera binds at once and the film strips are shown.
        // Otherwise the system prompt is shown only if it has not been shown before in this
        // instance.
        if (ActivityCompat.checkSelfPermission(Application.get(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            CameraUtils.showHideFilmStrips(mFragment.getView(), true);
        } else if (shouldAskForPermissions) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
            shouldAskForPermissions = false;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            boolean hasPermissions = true;
            // Anything other than exactly one granted result counts as a denial, including the
            // empty array returned when the request was interrupted.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                hasPermissions = false;
                EventLogger.logEvent("CAMERAX_NO_PERMISSION");
                showNoPermissionMemo();
            }
            // Film strips are shown or hidden to match the result, so they disappear behind the
            // permission memo.
            CameraUtils.showHideFilmStrips(mFragment.getView(), hasPermissions);
        }
    }

    public void showNoPermissionMemo() {
        // The fixed id makes this idempotent: a memo that is already shown is not added a second
        // time.
        if (findViewById(NO_PERMISSION_ID) != null) {
            return;
        }
        Log.d("ALEX", "showNoPermissionMemo ");
        // The memo takes the preview's place in the same parent while the preview is hidden. This
        // relies on previewView having been created by createPreviewView.
        ViewGroup parent = (ViewGroup) previewView.getParent();
        previewView.setVisibility(View.GONE);
        HashMap<String, String> memoPlaceHolders = new HashMap<>();
        memoPlaceHolders.put("<ICON>", Application.get().getAssetsProvider().getMainAppIcon());
        memoPlaceHolders.put("<MEMOBG>", "WHITE");
        // The placeholders are substituted into the JSON template from assets: the app icon, a
        // white background, and the localized text with {APP} replaced by the localized app name.
        memoPlaceHolders.put("<TEXT>", StringsLocalizer.localize("<h5>Enable camera</h5><br><br>To enjoy the {APP} magic you need to enable its access to your camera.").replace("{APP}", Application.getLocalizedName()));
        String jsonStr = AssetsUtils.loadJsonFromAssets(Application.get(), "memos/permission_missing.json", memoPlaceHolders);
		NataliTaliMemo memo = new NataliTaliMemo(this, jsonStr, new NataliTaliMemo.OnActionListener() {
			@Override
			public void onAction(String action) {
				// Any action from the memo opens the app's permission settings, since the in-app
				// prompt is not offered again.
				Utils.goToPermissionPage(CameraXActivity.this);
			}
		});
		memo.setId(NO_PERMISSION_ID);
        parent.addView(memo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFragment.setCameraEnabled(false);
    }

    private void startCamera() {
        // Removes the permission memo left over from an earlier denial before the camera comes
        // back.
        View noPermissionMemo = findViewById(NO_PERMISSION_ID);
        if (noPermissionMemo != null) {
            ((ViewGroup) noPermissionMemo.getParent()).removeView(noPermissionMemo);
        }
        mFragment.setCameraEnabled(true);
        // Binding waits for the provider. Any earlier bindings are cleared first, so the new
        // preview and capture use cases replace old ones instead of adding to them.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    cameraProvider.unbindAll();
                    bindCameraPreview(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    Toast.makeText(Application.get(), "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, ContextCompat.getMainExecutor(this));

        // The tooltip appears only in zoom-and-macro mode, only until the focus tip dialog has
        // been opened once, and only if the focus button exists.
        boolean tipNotYetShown = !Library.getDefaultUserPrefs().getBoolean(PREF_FOCUS_TIP, false);
        if (isZoomAndMacroShot && tipNotYetShown && mFocusBtn != null) {
            // Posted to the button so the tooltip is anchored after the button has been laid out.
            mFocusBtn.post(new Runnable() {
                @Override
                public void run() {
                    mFocusTooltip = UIUtils.animateToolTip(mFocusBtn, ArrowOrientation.BOTTOM, StringsLocalizer.localize("Can't focus?"));
                }
            });
        }
    }

    private void bindCameraPreview(@NonNull ProcessCameraProvider cameraProvider) {
        previewView.setVisibility(View.VISIBLE);
        // COMPATIBLE mode makes PreviewView render through a TextureView rather than a
        // SurfaceView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Consuming ACTION_DOWN is what makes the view receive the matching ACTION_UP,
                    // where the tap is handled.
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The view's metering point factory converts the tap's view coordinates
                        // into a point on the sensor, and focus and metering are started there.
                        MeteringPoint point = previewView.getMeteringPointFactory().createPoint(event.getX(), event.getY());
                        FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                        final ListenableFuture<FocusMeteringResult> result = mCameraControl.startFocusAndMetering(action);
                        // The result is only logged; a failed focus leaves the preview and capture
                        // state as they were.
                        result.addListener(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FocusMeteringResult focusResult = result.get();
                                    Log.d("ALEX", "Focus result " + focusResult.isFocusSuccessful());
                                } catch (ExecutionException | InterruptedException e) {
                                    Log.w("CameraXActivity", "Error focusing camera " + e.getMessage());
                                }
                            }
                        }, ContextCompat.getMainExecutor(CameraXActivity.this));
                        return true;
                }
                return false;
            }
        });
        // New Preview and ImageCapture objects are built on each bind, and the capture field is
        // replaced by the new one.
        mPreviewUseCase = new Preview.Builder().build();
        mPreviewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());

        ImageCapture.Builder builder = new ImageCapture.Builder();
        // In zoom-and-macro mode, capture trades latency for image quality.
        if (isZoomAndMacroShot) {
            builder.setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
        }

        // The HDR extender is used here to report, for the selected camera, whether the extension
        // is available.
        HdrImageCaptureExtender hdr = HdrImageCaptureExtender.create(builder);
        EventLogger.logEvent("HDR_EXTENSION", "Supported", hdr.isExtensionAvailable(mCameraSelector));
        imageCapture = builder.build();

        List<UseCase> useCases = new LinkedList<>();
        if (!cameraProvider.isBound(mPreviewUseCase)) useCases.add(mPreviewUseCase);
        if (!cameraProvider.isBound(imageCapture)) useCases.add(imageCapture);
        // bindToLifecycle ties the use cases to this activity's lifecycle. setCameraOptions runs
        // in the same main-thread task, so mCameraControl is set before any tap on the preview can
        // be handled.
        Camera camera = cameraProvider.bindToLifecycle(this, mCameraSelector, useCases.toArray(new UseCase[0]));
        setCameraOptions(camera);
    }

    private void setCameraOptions(Camera camera) {
        mCameraControl = camera.getCameraControl();

        // These options are applied at the end even when empty, which happens outside
        // zoom-and-macro mode or when manual focus is unavailable.
        CaptureRequestOptions.Builder options = new CaptureRequestOptions.Builder();
        Camera2CameraInfo info = Camera2CameraInfo.from(camera.getCameraInfo());

        // Runs after binding because it compares against the resolution already attached to
        // imageCapture.
        setCameraToMaxResolution(info);

        if (isZoomAndMacroShot) {
            // requireNonNull turns a missing capabilities list into a NullPointerException rather
            // than a silent skip.
            int[] capabilities = Objects.requireNonNull(info.getCameraCharacteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES));
            boolean manualFocusSupported = false;
            for (int cap : capabilities) {
                // The MANUAL_SENSOR capability is taken as the sign that focus distance can be set
                // by hand.
                if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                    manualFocusSupported = true;
                    break;
                }
            }
            EventLogger.logEvent("MANUAL_FOCUS_SUPPORT", "Supported", manualFocusSupported);
            if (manualFocusSupported) {
                // LENS_INFO_MINIMUM_FOCUS_DISTANCE is given in diopters, where the largest value
                // means the closest focus. Autofocus is turned off and the lens is held at that
                // distance; if the value is absent, autofocus is left on.
                Float distance = info.getCameraCharacteristic(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                if (distance != null) {
                    options.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                    options.setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE, distance);
                }
            }
            // The 2x zoom is set whether or not manual focus could be applied.
            mCameraControl.setZoomRatio(2);
        }

        // The Camera2 interop options are merged into the current capture requests for both bound
        // use cases.
        Camera2CameraControl.from(mCameraControl).addCaptureRequestOptions(options.build());
    }

    /**
     * Picks the JPEG output size with the largest pixel area, e.g. 4000x3000 (12,000,000) over
     * 3840x2160 (8,294,400). A strictly larger area is required, so the first of two equal sizes
     * wins.
     */
    private void setCameraToMaxResolution(Camera2CameraInfo info) {
        try {
            StreamConfigurationMap map = info.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
            // An absent map or an empty size array throws here, and the catch below logs it,
            // leaving CameraX's own choice of resolution in place.
            Size bestSize = sizes[0];
            for (Size size : sizes) {
                if (size.getWidth() * size.getHeight() > bestSize.getWidth() * bestSize.getHeight()) {
                    Log.d("ALEX", "Updating max resolution to " + size.getWidth() + "x" + size.getHeight());
                    bestSize = size;
                }
            }
            // The stream spec is pushed only when CameraX attached a smaller size, and each such
            // change is logged with both resolutions.
            Size currentSize = imageCapture.getAttachedSurfaceResolution();
            if (!currentSize.equals(bestSize)) {
                EventLogger.logEvent("MANUAL_RESOLUTION", "Original", currentSize.getWidth() + "x" + currentSize.getHeight(), "Manual", bestSize.getWidth() + "x" + bestSize.getHeight());
                // This uses a CameraX impl class, and the update takes place inside the same try
                // block, so a failure is only logged.
                imageCapture.updateSuggestedStreamSpec(androidx.camera.core.impl.StreamSpec.builder(bestSize).build(), null);
                Log.d("CameraXActivity", "Setting attached resolution to " + bestSize);
            }
        } catch (Exception e) {
            Log.w("CameraXActivity", "Unable to manually set camera resolution: " + e.getMessage());
            EventLogger.logEvent("MANUAL_RESOLUTION_FAILED", "Reason", e.getMessage());
        }
    }

    /**
     * Opens the document picker restricted to JPEG; the result arrives in onActivityResult under
     * INTENT_RESULT_IMPORT_PHOTOS.
     */
    private void importPhotos() {
        Intent intent = new Intent();
        intent.setType("image/jpeg");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/jpeg" });
        // Whether the picker allows several images is set by the allowImportMultiple resource.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, Application.get().getResources().getBoolean(R.bool.allowImportMultiple));
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), INTENT_RESULT_IMPORT_PHOTOS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == INTENT_RESULT_IMPORT_PHOTOS) {
            // Re-enables the import button that its click disabled, whatever the result of the
            // picker.
            mImportButton.setEnabled(true);
            if (resultCode != RESULT_OK) {
                Log.i("IMPORT", "Import cancelled ResultCode=" + resultCode);
                EventLogger.logEvent("IMPORT_CANCELED", "ResultCode", resultCode);
                return;
            }
            if (data == null) {
                EventLogger.logEvent("IMPORT_FAILED", "Reason", "Result intent missing");
                return;
            }
            try {
                // ClipData is checked first because multiple selection returns the URIs there. A
                // single pick falls back to getData.
                if (data.getClipData() != null) {
                    importMany(data.getClipData());
                } else if (data.getData() != null) {
                    // A single file is copied on the main thread and then treated like a saved
                    // photo, with isCaptured false.
                    File file = importOneFile(data.getData());
                    onPictureSaved(file, false);
                } else {
                    EventLogger.logEvent("IMPORT_FAILED", "Reason", "No data in result intent");
                }
            } catch (Exception e) {
                // Any import failure is logged with its first stack frame and shown to the user in
                // an error popup.
                EventLogger.logEvent("IMPORT_FAILED", "Reason", "Exception", "Message", e.getMessage(), "Stack", e.getStackTrace()[0].toString());
                PopupMessageDialogFragment.showErrorMessage(CameraXActivity.this, e.getLocalizedMessage());
            }
        }
    }

    private File importOneFile(Uri imageUri) throws Exception {
        byte[] buf = new byte[1024];
        int n;
        File dst, tmp;
        InputStream in = null;

        // A missing file is handled by the null check below instead of by this catch.
        try {
            in = getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException ignored) { }

        if (in == null) {
            throw new Exception("Unable to import file: " + imageUri);
        }
        // newPictureFile also increments the persisted shot count, so each import counts as a
        // shot.
        dst = newPictureFile();
        // The copy first goes to the external cache under the final file name, so a half-written
        // file never sits in the album folder.
        tmp = new File(getExternalCacheDir(), dst.getName());
        // Fails when the album folder is absent and cannot be created.
        if (!mAlbumFile.exists() && !mAlbumFile.mkdirs()) {
            throw new Exception("Unable to import photo: error creating album folder: " + mAlbumFile.getAbsolutePath());
        }
        // Copies in 1024-byte chunks until read returns -1. The input stream is closed in finally
        // whether the copy succeeds or throws.
        try (OutputStream out = new FileOutputStream(tmp)) {
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (Exception e) {
            throw new Exception("Unable to import photo: error writing file: " + e.getMessage(), e);
        } finally {
            in.close();
        }
        // The finished copy is renamed into the album; failure of the rename is reported as an
        // exception.
        if (!tmp.renameTo(dst)) {
            throw new Exception("Unable to import photo: error copying file: " + dst.getAbsolutePath());
        }
        EventLogger.logEvent("IMPORT_PHOTO");
        return dst;
    }

    /**
     * Imports several picks on a background thread with the loading screen shown, then finishes
     * the activity through processAndFinish.
     */
    private void importMany(final ClipData clip) {
        mLoadingFragment.show(getSupportFragmentManager(), "CAMERA_IMPORT");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A failure on one item is ignored and the loop moves on to the next, so a partial
                // import still completes.
                for (int i = 0; i < clip.getItemCount(); i++) {
                    try {
                        importOneFile(clip.getItemAt(i).getUri());
                    } catch (Exception ignored) { }
                }
                // Back on the main thread, the album is fixed over all copied files, and the
                // processor's termination then closes the screen.
                ContextCompat.getMainExecutor(CameraXActivity.this).execute(new Runnable() {
                    @Override
                    public void run() {
                        mAlbumProcessor.fixAlbum();
                        processAndFinish();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Increments the persisted ShotsCount and flushes it before the file is created, e.g. 0
     * becomes 1 on the first shot. The file itself comes from Library.newPhotoFile in the album
     * folder.
     */
    public File newPictureFile() {
        int count = Library.getDefaultUserPrefs().getInt("ShotsCount", 0) + 1;
        Library.getDefaultUserPrefs().put("ShotsCount", count);
        Library.getDefaultUserPrefs().flush();
        Log.d("DordanorCamera", String.format("shots count: %d", count));
        return Library.newPhotoFile(mAlbumFile);
    }

    /**
     * After a photo, Done is enabled and Close is disabled with a separator-colored icon; without
     * a photo it is the reverse.
     */
    private void updateDoneButton() {
        mDoneButton.setEnabled(isPictureTaken);
        mCloseBtn.setDrawable(IconFactory.getIconDrawable("item/controllers/close", isPictureTaken ? StyleGuide.COLOR.SEPARATOR : StyleGuide.COLOR.TITLE));
        mCloseBtn.setEnabled(!isPictureTaken);
    }

    /*
     * CameraXFragmentContainer methods
     */
    @Override
    public View createPreviewView() {
        // Kept invisible until bindCameraPreview shows it, so nothing is drawn before the camera
        // is bound.
        previewView = new PreviewView(this);
        previewView.setVisibility(View.INVISIBLE);
        return previewView;
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        DrawableView closeBtn = DrawableView.createCloseButton(this, StyleGuide.COLOR.TITLE);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close finishes directly, skipping album processing; updateDoneButton disables it
                // once a picture has been taken.
                finish();
            }
        });
        closeBtn.setLayoutParams(params);
        mCloseBtn = closeBtn;
        DrawableView helpBtn = new DrawableView(this);
        helpBtn.setDrawable(IconFactory.getIconDrawable("menu/help", StyleGuide.COLOR.TITLE));
        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CameraTipsDialog().show(getSupportFragmentManager(), "CAMERA_TIPS");
            }
        });
        helpBtn.setLayoutParams(params);
        View leftSpacer = new View(this);
        leftSpacer.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.dpToPxi(20, this), ViewGroup.LayoutParams.MATCH_PARENT));
        View rightSpacer = new View(this);
        rightSpacer.setLayoutParams(new ViewGroup.LayoutParams(UIUtils.dpToPxi(20, this), ViewGroup.LayoutParams.MATCH_PARENT));
        ArrayList<View> leftViews = new ArrayList<>();
        leftViews.add(closeBtn);
        leftViews.add(leftSpacer);
        leftViews.add(helpBtn);
        leftViews.add(rightSpacer);

        mDoneButton = new Label(this);
        mDoneButton.setText(StringsLocalizer.localize("Done"));
        mDoneButton.setStyle(StyleGuide.Style.ITEM);
        mDoneButton.setColor(Color.WHITE);
        mDoneButton.setGravity(Gravity.CENTER);
        // Done starts disabled and is enabled by updateDoneButton after the first saved or
        // imported photo.
        mDoneButton.setEnabled(false);
        // A ripple over a rounded rectangle, tinted by the button_bg color state list so that its
        // enabled and disabled states look different.
        RippleDrawable drawable = new RippleDrawable(ColorStateList.valueOf(StyleGuide.COLOR.TOUCH_INDICATOR_DARK), ContextCompat.getDrawable(this, R.drawable.colored_rounded_rectangle), null);
        drawable.setTintList(getResources().getColorStateList(R.color.button_bg, null));
        mDoneButton.setBackground(drawable);
        // 8 dp of vertical padding and 16 dp horizontally.
        int padding = UIUtils.dpToPxi(8, this);
        mDoneButton.setPadding(2 * padding, padding, 2 * padding, padding);

        // The outline is the view's bounds with 3 dp corners, and clipping to it keeps the ripple
        // inside the rounded shape.
        mDoneButton.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                int width = view.getWidth();
                int height = view.getHeight();
                float radius = UIUtils.dpToPx(3, view.getContext());
                outline.setRoundRect(0, 0, width, height, radius);
            }
        });
        mDoneButton.setClipToOutline(true);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processAndFinish();
            }
        });
        toolbar.setLeftViews(leftViews);
        toolbar.setRightView(mDoneButton);
    }

    @Override
    public boolean isDemoMode() {
        // The container always reports live mode to the fragment.
        return false;
    }

    @Override
    public void setupBottomBarLeftBtn(final ViewGroup bottomBar) {
        final FrameLayout leftContainer = bottomBar.findViewById(R.id.bar_left);
        if (isZoomAndMacroShot) {
            mFocusBtn = new ImageView(bottomBar.getContext());
            mFocusBtn.setImageDrawable(IconFactory.getIconDrawable("action/focus"));
            mFocusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventLogger.logEvent("CAMERA_FOCUS_SHOWN");
                    // Opening the tip hides the tooltip, and the preference set below stops the
                    // tooltip from appearing again.
                    clearFocusTooltip();

                    PopupMessageDialogFragment msg = new PopupMessageDialogFragment();
                    // The tip text stays empty unless the app shoots negatives or slides.
                    String tip = "";
                    if (Application.get().getResources().getBoolean(R.bool.shootingNegative)) {
                        tip = "Tap the negative inside the camera screen to help the camera focus.";
                    } else if (Application.get().getResources().getBoolean(R.bool.shootingSlides)) {
                        tip = "Tap the slide inside the camera screen to help the camera focus.";
                    }
                    HashMap<String, String> memoPlaceHolders = new HashMap<>();
                    memoPlaceHolders.put("<TEXT>", tip);
                    String jsonStr = AssetsUtils.loadJsonFromAssets(CameraXActivity.this, "memos/focus_tip.json", memoPlaceHolders);
                    NataliTaliMemo memo = new NataliTaliMemo(CameraXActivity.this, jsonStr, new NataliTaliMemo.OnActionListener() {
						@Override
						public void onAction(String action) {
							// The memo's action closes the popup it is shown in.
							msg.dismissAllowingStateLoss();
						}
					});
                    PopupMessageDialogFragment.showWithMemo(msg, getSupportFragmentManager(), memo, "FOCUS_TIP");

                    Library.getDefaultUserPrefs().put(PREF_FOCUS_TIP, true);
                    Library.getDefaultUserPrefs().flush();
                }
            });
            leftContainer.addView(mFocusBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        } else if (Application.get().getResources().getBoolean(R.bool.allowImport)) {
            mImportButton = new Label(bottomBar.getContext());
            mImportButton.setGravity(Gravity.CENTER);
            mImportButton.setStyle(StyleGuide.Style.ITEM);
            mImportButton.setColor(StyleGuide.COLOR.TITLE);
            mImportButton.setText(StringsLocalizer.localize("Import"));
            mImportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled so that repeated taps cannot open several pickers; onActivityResult
                    // enables it again.
                    v.setEnabled(false);
                    importPhotos();
                }
            });
            mImportButton.setBackground(UIUtils.createRippleBackground(null));
            leftContainer.addView(mImportButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
    }

    @Override
    public QuadPostProcessor getPostProcessor() {
        // The processor is created with this activity as its listener, so results come back
        // through onPostProcessingCompleted and showError.
        return Application.get().getQuadPostProcessor(this, true);
    }

    @Override
    public void onPostProcessingCompleted(boolean success) {
        // On success the done broadcast is sent and the screen finishes; on failure the screen
        // stays open and Done shows no picture taken.
        isPictureTaken = success;
        updateDoneButton();
        mFragment.closeFancyAnim();
        setOverlayView(null);
        if (success) {
            LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(new Intent(BROADCAST_CAMERA_DONE));
            finish();
        }
    }

    /*
     * overlay view container
     */
    @Override
    public void setOverlayView(View view) {
        // Screenshots are blocked while an overlay is shown and allowed again when null clears it.
        Utils.disableScreenshots(this, view != null);

        // At most one overlay exists at a time: the previous one is removed before the new one
        // takes the same id.
        View oldView = findViewById(OVERLAY_ID);
        if (oldView != null) {
            ((ViewGroup) oldView.getParent()).removeView(oldView);
        }
        if (view != null) {
            view.setId(OVERLAY_ID);
            addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void showError(AnnotatedQuad photo) {
        // mFragment is null after onDestroy, so the animation is closed only while the fragment is
        // still held.
        if (mFragment != null) {
            mFragment.closeFancyAnim();
        }
        isPictureTaken = false;
        updateDoneButton();
        // The failed photo is deleted from the library before the generic error is shown.
        Library.deletePhotos(Collections.singletonList(photo));
        QuadPostProcessor.showGenericError(this);
    }

    /*
     * capture handling
     */
    @Override
    public boolean prepareCapture() {
        // Capture is refused until binding has created imageCapture, and also when the album
        // folder is missing and cannot be created.
        if (imageCapture == null) {
            return false;
        }
        if (!mAlbumFile.exists()) {
            return mAlbumFile.mkdirs();
        }
        return true;
    }

    @Override
    public void capture() {
        // Debounces taps through the token. With none outstanding the picture is taken now.
        // Otherwise it waits 250 ms and runs only if still the newest. Example: tap at 1000 runs
        // at once; tap at 1100 waits and runs at 1350, and the frame for 1000 is dropped.
        long token = mCaptureStart;
        final long thisCaptureStart = System.currentTimeMillis();
        mCaptureStart = thisCaptureStart;
        if (token != 0) {
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (thisCaptureStart != mCaptureStart) return;
                    takePicture(thisCaptureStart);
                }
            }, 250);
        } else {
            takePicture(thisCaptureStart);
        }
    }

    /**
     * The callback runs on the main executor, so all reads and writes of mCaptureStart happen on
     * the main thread.
     */
    public void takePicture(final long thisCaptureStart) {
        final long requestTime = System.currentTimeMillis();
        imageCapture.takePicture(ContextCompat.getMainExecutor(this), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                // Frames from a request that a newer one replaced, or that abortCapture cancelled,
                // or that arrive after finish shut the pool down, are dropped. The image must be
                // closed to return its buffer to CameraX.
                if (thisCaptureStart != mCaptureStart || mCaptureExecutor == null) {
                    image.close();
                    return;
                }
                clearFocusTooltip();
                // Clearing the token lets the next capture start immediately instead of after the
                // 250 ms delay. It is cleared here on the main thread, where capture sets it.
                mCaptureStart = 0;

                long now = System.currentTimeMillis();
                // Total is measured from the tap and Focus from the capture request; the two
                // differ by the debounce delay.
                EventLogger.debugEvent("CAMX_CAPTURE_TIME", "Total", (now - thisCaptureStart), "Focus", (now - requestTime));
                // The target file, and with it the shot count, is fixed on the main thread before
                // the work goes to the pool.
                final File targetFile = newPictureFile();
                Promise<File> promise = new Promise<File>() {
                            @Override
                            protected File execute() {
                                try {
                                    Log.d("robin",String.format("new capture %d %d", image.getWidth(), image.getHeight()));
                                    // The parent folder is created again here in case it was
                                    // removed after prepareCapture checked it.
                                    targetFile.getParentFile().mkdirs();
                                    byte[] bytes = PhotoUtils.getImageBytes(image);
                                    if (bytes == null) {
                                        fail(new RuntimeException("Invalid image format : " + image.getFormat()));
                                    }
                                    FileUtils.atomicWriteFile(bytes, targetFile);
                                } finally {
                                    // The frame is closed whether encoding or writing succeeds or
                                    // throws, so its buffer is returned to CameraX in every case.
                                    image.close();
                                }
                                return targetFile;
                            }
                        }
                        .onSuccess(new Promise.SuccessCallback<File>() {
                            @Override
                            public void onSuccess(File param) {
                                // A successful write hands the file to onPictureSaved as a
                                // captured shot.
                                onPictureSaved(targetFile, true);
                            }
                        })
                        .onError(new Promise.Callback<File>() {
                            @Override
                            public void run() {
                                getPromise().getError().printStackTrace();
                            }
                        });
                // The write runs on the pool, leaving the main thread free for the next capture.
                mCaptureExecutor.submit(promise);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // The token is cleared only when this request is still the newest, so a newer
                // pending request is left in place.
                if (thisCaptureStart == mCaptureStart) {
                    mCaptureStart = 0;
                }
                abortCapture();
                Log.w("CameraXActivity", "Error capturing image : " + exception.getMessage());
            }
        });
    }

    private void onPictureSaved(File file, boolean isCaptured) {
        // With the FancyAnim preference set, the camera is unbound during the animation and a
        // one-time receiver binds it again when the resume broadcast arrives.
        boolean fancyAnim = Library.getDefaultUserPrefs().getBoolean("FancyAnim", false);
        if (fancyAnim) {
            try {
                cameraProviderFuture.get().unbindAll();
                LocalBroadcastManager.getInstance(CameraXActivity.this).registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.w("CameraXActivity", "Resuming camera");
                        // The receiver unregisters itself first, so each resume broadcast rebinds
                        // the camera once.
                        LocalBroadcastManager.getInstance(CameraXActivity.this).unregisterReceiver(this);
                        try {
                            // The rebind uses a freshly chosen best camera together with the
                            // existing preview and capture use cases, then applies the camera
                            // options again.
                            Camera camera = cameraProviderFuture.get().bindToLifecycle(CameraXActivity.this, CameraUtils.getBestCamera(), mPreviewUseCase, imageCapture);
                            setCameraOptions(camera);
                        } catch (Exception ignored) { }
                    }
                }, new IntentFilter("CameraFancyAnimationView.CameraResume"));
            } catch (Exception ignored) { }
        }
        // The count already includes this shot, because newPictureFile ran first. For example, the
        // first two shots give 1 and 2, which are both at most 2, so in negative or slide mode a
        // success message is shown.
        int shotsCount = Library.getDefaultUserPrefs().getInt("ShotsCount", 0);
        boolean isKnownAppMode = (Application.get().getResources().getBoolean(R.bool.shootingNegative) || Application.get().getResources().getBoolean(R.bool.shootingSlides));
        boolean shouldShowSuccessDialog = (shotsCount <= 2) && isKnownAppMode;
        Runnable onCompletion = shouldShowSuccessDialog
                ? new Runnable() {
                    @Override
                    public void run() {
                        // The success message is skipped while a wrong-media dialog is on screen.
                        if (getSupportFragmentManager().findFragmentByTag("WRONG_MEDIA") != null) {
                            return;
                        }
                        PopupMessageDialogFragment.showAutoDisappearingMessage(CameraXActivity.this, null, "<b>Great!</b><br>Scan another");
                    }
                } : null;
        mFragment.onPictureTaken(file, onCompletion, isCaptured);
        // The album is fixed after every saved photo, not only when the screen is closed.
        mAlbumProcessor.fixAlbum();

        isPictureTaken = true;
        updateDoneButton();
        EventLogger.logEvent("TAKE_PHOTO", "Shot", file.getParentFile().getName() + "/" + file.getName());
        // Extra milestone events are logged when the count reaches exactly 20, 50 or 100.
        if (shotsCount == 20 || shotsCount == 50 || shotsCount == 100) {
            EventLogger.logEvent(String.format(Locale.ENGLISH, "TAKE_PHTO_%d", shotsCount));
        }
    }

    @Override
    public void abortCapture() {
        // Decrementing makes the token differ from the start time of any in-flight request, e.g.
        // 1000 becomes 999, so the callback for 1000 drops its frame.
        mCaptureStart--;
    }

    @Override
    public void onBackPressed() {
        // While an overlay is shown, back clicks the overlay's back view if it has one. Otherwise
        // the fragment gets the first chance to handle back before the activity does.
        if (findViewById(OVERLAY_ID) != null) {
            View back = findViewById(UIUtils.BACK_VIEW_ID);
            if (back != null) {
                back.performClick();
                return;
            }
        }
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void clearFocusTooltip() {
        // Dismisses the tooltip at most once; the null check lets both capture and the focus
        // button call this freely.
        if (mFocusTooltip != null) {
            mFocusTooltip.dismiss();
            mFocusTooltip = null;
        }
    }
}
