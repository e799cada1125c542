/*
 * Shows a looping tutorial animation and, once the user taps OK, scans back-camera frames with ML
 * Kit for QR or Aztec codes. onStart asks for camera permission and binds the preview and analysis
 * use cases to this fragment, and onStop unbinds them. If permission is denied, a memo that links
 * to settings is shown; startCamera removes it later. Tapping OK sets the analyzer, so each frame
 * goes through analyze to handleQRCode. handleQRCode accepts the first payload that has the
 * prefix, stops analysis and sends the code id on a background thread. The dialog then closes,
 * followed by the callback on success or an error alert on failure.
 */
package com.dordanor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Showing the tutorial and QR reader
 */
public class QRReaderDialog extends DordanorDialogFragment implements ImageAnalysis.Analyzer {

    /**
     * Checked in onRequestPermissionsResult so that only the result of this camera request starts
     * the camera or shows the memo.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1662;
    /**
     * Set through setCallback and may stay null, in which case a successful login only dismisses
     * the dialog.
     */
    private QRReaderCallback mCallback;
    /**
     * Layer 0 is the full laptop and layer 1 the empty one; each tutorial cycle flips it forward
     * and then reverses it.
     */
    private TransitionDrawable mLaptopTransitionDrawable;

    /**
     * Called with true only after the login command returns without throwing; this class never
     * calls it with false.
     */
    public interface QRReaderCallback {
        void onQRRead(boolean success);
    }

    /**
     * Only payloads that start with this prefix are acted on. The rest of the payload is the code
     * id, for example "Dordanor-QR: abc" gives "abc".
     */
    private static final String QR_PREFIX = "Dordanor-QR: ";

    /**
     * Requested in onCreateView; startCamera and onStop both wait on it through addListener on the
     * main executor, because the provider is not ready synchronously.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    private PreviewView previewView;
    private ImageAnalysis imageAnalysis;
    private ImageView mPhoneView;
    /**
     * Set when the first prefixed payload is accepted and never reset, so later barcodes in this
     * dialog instance are ignored.
     */
    private boolean mCodeDetected;
    /**
     * Set on the first onStart, so a restart after onStop does not start a second, overlapping
     * animation chain.
     */
    private boolean mTutorialStarted;
    /**
     * Static, so it is generated once per process; both showNoPermissionMemo and startCamera look
     * the memo up by this id.
     */
    private static final int NO_PERMISSION_ID = View.generateViewId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.qr_reader, parent, false);
        Context ctx = inflater.getContext();

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setElevation(0);

        DrawableView closeBtn = DrawableView.createCloseButton(ctx, StyleGuide.COLOR.TITLE);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("QR_CANCELED");
                dismiss();
            }
        });
        closeBtn.setFadeOut(true);
        toolbar.setLeftView(closeBtn);

        Label centerView = new Label(ctx);
        centerView.setText(StringsLocalizer.localize("Scan QR code"));
        centerView.setStyle(StyleGuide.Style.ITEM);
        centerView.setColor(StyleGuide.COLOR.PRIMARY);

        toolbar.setCenterView(centerView);

        TextView titleView = rootView.findViewById(R.id.title);
        titleView.setText(StyleGuide.formatString(ctx, StringsLocalizer.localize("To access photos on your computer:<br>Go to <r>dordanor.com</r> on your computer, look for and click on the QR code on the homepage."), "regular", StyleGuide.COLOR.TITLE));

        previewView = rootView.findViewById(R.id.preview);
        // Returns a future; the provider itself is read later, in the listeners that run once it
        // completes.
        cameraProviderFuture = ProcessCameraProvider.getInstance(ctx);
        // Made once with the view, so OK can set its analyzer before the camera is bound, and the
        // analyzer stays when onStart binds it again. KEEP_ONLY_LATEST drops older frames while one
        // is being analyzed. The next frame is delivered only after the current ImageProxy is closed.
        imageAnalysis =
                new ImageAnalysis.Builder()
                        .setTargetResolution(new Size(1280, 720))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

        // Button
        DordanorButton okBtn = rootView.findViewById(R.id.okBtn);
        okBtn.setText(StringsLocalizer.localize("OK"));
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventLogger.logEvent("QR_OK_TAPPED");
                rootView.findViewById(R.id.tutorial).setVisibility(View.GONE);
                // Frames reach analyze only from this point on, even if the camera is already
                // bound and showing a preview.
                startAnalyzing();
            }
        });
        ImageView laptopView = rootView.findViewById(R.id.laptop);
        // The filled laptop comes first, so before any transition the tutorial shows the laptop
        // with its content.
        Drawable[] laptopDrawables = new Drawable[2];
        laptopDrawables[0] = IconFactory.getIconDrawable("QR/qr_laptop");
        laptopDrawables[1] = IconFactory.getIconDrawable("QR/qr_laptop_empty");
        mLaptopTransitionDrawable = new TransitionDrawable(laptopDrawables);
        laptopView.setImageDrawable(mLaptopTransitionDrawable);

        mPhoneView = rootView.findViewById(R.id.phone);

        return rootView;
    }

    /**
     * Frames are analyzed once the camera is bound, on the main thread, so handleQRCode also runs
     * there.
     */
    private void startAnalyzing() {
        // Uses the main executor, so analyze and the ML Kit listeners it adds run on the main
        // thread, alongside the view updates in handleQRCode.
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(Application.get()), this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, because onStop unbinds the camera and it has to be bound again.
        requestCamera();

        // The first tutorial cycle starts 500 ms after the dialog first starts. The cycle repeats
        // itself, so a later start starts no second one.
        if (!mTutorialStarted) {
            mTutorialStarted = true;
            previewView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateTutorial();
                }
            }, 500);
        }

        EventLogger.logEvent("QR_SHOW");
    }

    /**
     * A fresh phone drawable is built each cycle, so each cycle starts on the empty phone layer.
     * One cycle lasts about 5250 ms: a 1500 ms slide-in, then a 2500 ms wait while the phone fills
     * over 500 ms, then a 750 ms fade-out, then a 500 ms delay while the laptop reverses, then the
     * method calls itself again.
     */
    private void animateTutorial() {
        Drawable[] phoneDrawables = new Drawable[2];
        phoneDrawables[0] = IconFactory.getIconDrawable("QR/qr_phone_empty");
        phoneDrawables[1] = IconFactory.getIconDrawable("QR/qr_phone");
        final TransitionDrawable phoneTransitionDrawable = new TransitionDrawable(phoneDrawables);
        mPhoneView.setImageDrawable(phoneTransitionDrawable);

        // Translation and alpha are reset here because the previous cycle left the phone faded to
        // alpha 0 at its resting position.
        mPhoneView.setTranslationX(UIUtils.dpToPxi(200, Application.get()));
        mPhoneView.setVisibility(View.VISIBLE);
        mPhoneView.setAlpha(1f);
        mPhoneView.animate()
                .setDuration(1500)
                .translationX(0)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        phoneTransitionDrawable.startTransition(500);

                        mPhoneView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A 1 ms transition switches the laptop to its empty layer at
                                // once, as the phone starts fading out.
                                mLaptopTransitionDrawable.startTransition(1);
                                mPhoneView.animate()
                                        .alpha(0)
                                        .setDuration(750)
                                        .withEndAction(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Returns the laptop to layer 0 over 500 ms,
                                                // matching the 500 ms delay before the next cycle.
                                                mLaptopTransitionDrawable.reverseTransition(500);
                                                mPhoneView.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        animateTutorial();
                                                    }
                                                }, 500);
                                            }
                                        })
                                        .start();
                            }
                        }, 2500);
                    }
                })
                .start();
    }

    private void requestCamera() {

        // If permission is already granted, the camera is bound directly; otherwise the fragment's
        // request hands the answer to onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(Application.get(), Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {

            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            // Only one permission is requested, so exactly one granted result is needed; an empty
            // results array falls through to the denied branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                // Permission is missing

                if (getLifecycleActivity() != null) {
                    EventLogger.logEvent("QR_NO_PERMISSION");
                    showNoPermissionMemo();
                }
            }
        }
    }

    /**
     * Shows that memo that lets the user enable camera via settings
     */
    public void showNoPermissionMemo() {

        // Returns early when there is no view, or when the memo is already present, so repeated
        // denials never add a second memo.
        if (getView() == null || getView().findViewById(NO_PERMISSION_ID) != null) {
            return; // Memo exists
        }

        Log.i(QRReaderDialog.class.getSimpleName(), "showNoPermissionMemo");

        // The preview is hidden because no camera is bound; the memo is added to the preview's
        // parent, under the toolbar.
        ViewGroup parent = (ViewGroup) previewView.getParent();
        previewView.setVisibility(View.INVISIBLE);

        // These keys are placeholders that loadJsonFromAssets replaces in the memo JSON template.
        Map<String, String> mapForJson = new HashMap<>();
        mapForJson.put("<ICON>", Application.get().getAssetsProvider().getMainAppIcon());
        mapForJson.put("<MEMOBG>", "BACKGROUND_LIGHT");
        String text = StringsLocalizer.localize("<h5>Enable camera</h5><br><br>To enjoy the {APP} magic you need to enable its access to your camera.");
        // {APP} is replaced after localizing, so translated strings only need to keep the
        // placeholder.
        text = text.replace("{APP}", Application.getLocalizedName());
        mapForJson.put("<TEXT>", text);

        String memoJson = AssetsUtils.loadJsonFromAssets(Application.get(), "memos/permission_missing.json", mapForJson);
        NataliTaliMemo noPermissionMemo = new NataliTaliMemo(getLifecycleActivity(), memoJson, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String link) {
                // The memo's action opens the app's permission settings page, whatever link it
                // passes.
                Utils.goToPermissionPage(requireActivity());
            }
        });

        noPermissionMemo.setId(NO_PERMISSION_ID);
        final ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.topToBottom = R.id.toolbar;
        parent.addView(noPermissionMemo, layoutParams);

    }

    /**
     * Requires the view to exist. It is called from onStart and from the permission result, and it
     * clears any memo before binding the camera.
     */
    private void startCamera() {

        // Remove no permission memo
        final View memo = getView().findViewById(NO_PERMISSION_ID);
        if (memo != null) {
            ViewGroup parent = (ViewGroup) memo.getParent();
            parent.removeView(memo);
        }

        // The listener runs on the main thread once the provider future completes; a failed future
        // only shows a toast.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindCameraPreview(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    Toast.makeText(Application.get(), "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, ContextCompat.getMainExecutor(Application.get()));
    }

    /**
     * Returns this for chaining, for example new QRReaderDialog().setCallback(cb).
     */
    public QRReaderDialog setCallback(QRReaderCallback callback) {
        mCallback = callback;
        return this;
    }

    private void bindCameraPreview(@NonNull ProcessCameraProvider cameraProvider) {

        // Made visible again in case showNoPermissionMemo hid it before permission was granted.
        previewView.setVisibility(View.VISIBLE);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);

        Preview preview = new Preview.Builder().build();

        // Binding fails if the device has no back camera, since the selector requires a
        // back-facing lens.
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Use cases are tied to this fragment's lifecycle. No analyzer is set here, so frames are
        // only scanned after startAnalyzing, before or after this binding.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
    }


    @Override
    public void onStop() {
        super.onStop();

        // Unbinds every use case of the provider when the dialog stops; the next onStart binds
        // them again through requestCamera.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    cameraProvider.unbindAll();
                } catch (ExecutionException | InterruptedException e) {
                    Toast.makeText(Application.get(), "Error unbinding camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, ContextCompat.getMainExecutor(Application.get()));
    }

    @SuppressLint("UnsafeOptInUsageError")
    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {
        // Options are rebuilt for every frame and limit detection to QR and Aztec formats; any
        // other symbology is never reported.
        final BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(
                                Barcode.FORMAT_QR_CODE,
                                Barcode.FORMAT_AZTEC)
                        .build();

        final Image mediaImage = imageProxy.getImage();
        // If no media image is available, the frame is closed at once so that analysis can deliver
        // the next one.
        if (mediaImage != null) {
            final InputImage image =
                    InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

            // A new scanner is created for each frame and closed in the completion listener,
            // together with that frame.
            BarcodeScanner scanner = BarcodeScanning.getClient(options);

            scanner.process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(List<Barcode> barcodes) {
                            if (barcodes.size() > 0) {
                                // Every barcode in the frame is passed on, so one frame can call
                                // handleQRCode more than once; it logs in with the first code only.
                                for (Barcode barcode : barcodes) {
                                    handleQRCode(barcode.getRawValue());
                                }
                            }
                        }
                    })
                    .addOnFailureListener(
                            new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // Failures are only logged; the completion listener still
                                    // releases the frame, so scanning continues with the next one.
                                    Log.w("ROBIN", "Scan failure " + e.getMessage());
                                }
                            })
                    .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                        @Override
                        public void onComplete(@NonNull Task<List<Barcode>> task) {
                            // Closing happens on completion, after either success or failure. This
                            // releases the frame and lets ImageAnalysis deliver the next one, and
                            // the frame's scanner.
                            mediaImage.close();
                            imageProxy.close();
                            scanner.close();
                        }
                    });
        } else {
            // Closed here because no scan task exists for this frame to close it later.
            imageProxy.close();
        }
    }

    /**
     * Runs on the main thread, because ML Kit task listeners added without an executor are called
     * there.
     */
    private void handleQRCode(String payload) {

        Log.w("QRReader", "Found barcode");
        // Only the first code is acted on, also when one frame holds two.
        if (mCodeDetected) {
            return;
        }
        // A null raw value or a payload without the prefix is only logged, and scanning goes on.
        if (payload != null && payload.startsWith(QR_PREFIX)) {
            mCodeDetected = true;
            EventLogger.logEvent("QR_DETECTED");
            // Stops new frames from being analyzed; scans already in flight still reach this
            // method and return at the mCodeDetected check.
            imageAnalysis.clearAnalyzer();
            if (getLifecycleActivity() != null) {
                LoadingFragment.showLoading(getLifecycleActivity().getSupportFragmentManager());
            }
            // The prefix is 13 characters long, so the code id starts at index 13 of the payload.
            final String cleanQRCode = payload.substring(QR_PREFIX.length());

            // The login command runs off the main thread. Both outcomes post back through
            // previewView so that the loading screen, dismiss and dialogs run on the main thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception from this call, of any kind, leads to the "No internet"
                        // alert below.
                        Grease.executeCommand("api/qrcode", "LoginWithQrcode", "CodeId", cleanQRCode);
                        previewView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getLifecycleActivity() != null) {
                                    LoadingFragment.closeLoading(getLifecycleActivity().getSupportFragmentManager());
                                }
                                // The dialog dismisses before the callback runs, so the callback
                                // sees it already closed.
                                dismiss();
                                if (mCallback != null) {
                                    mCallback.onQRRead(true);
                                }

                            }
                        });
                    } catch (Exception e) {
                        Log.w("QRReader", "Exception sending command " + e.getMessage());
                        e.printStackTrace();
                        previewView.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getLifecycleActivity() != null) {
                                    LoadingFragment.closeLoading(getLifecycleActivity().getSupportFragmentManager());
                                }
                                dismiss();
                                // The alert is shown on the activity because this dialog has just
                                // been dismissed.
                                if (getLifecycleActivity() != null) {
                                    new AlertDialog.Builder(getLifecycleActivity())
                                            .setMessage(StringsLocalizer.Localize("No internet"))
                                            .setPositiveButton(StringsLocalizer.Localize("Close"), null)
                                            .show();
                                }
                            }
                        });
                    }
                }
            });
            thread.setPriority(Thread.MAX_PRIORITY);
            thread.start();
        } else {
            Log.w("QRReader", "Not a dordanor QR " + payload);
        }
    }

    @Override
    protected boolean onBack() {
        // Logs the same cancel event as the close button before the default back handling.
        EventLogger.logEvent("QR_CANCELED");
        return super.onBack();
    }
}
