// Part of the stand-in for the device camera (com.dordanor.CameraStandIn.StandInCamera): the camera
// control of the stand-in camera. It is Camera2's control, so that Camera2 interop
// (Camera2CameraControl.from) accepts it, but there is no capture session behind it: still capture
// requests go to the stand-in camera, and flash, focus and zoom requests are granted at once. It sits
// in CameraX's package because Camera2CameraControlImpl can only be made from there.
package androidx.camera.camera2.internal;

import androidx.camera.camera2.internal.compat.CameraCharacteristicsCompat;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

public class StandInCameraControl extends Camera2CameraControlImpl
{
	/** The camera that takes the still captures. */
	public interface StillCamera
	{
		void capture(CaptureConfig captureConfig);
	}

	private final StillCamera mCamera;
	private int mFlashMode;

	public StandInCameraControl(CameraCharacteristicsCompat characteristics, StillCamera camera)
	{
		super(characteristics, CameraXExecutors.mainThreadExecutor(), CameraXExecutors.directExecutor(), new ControlUpdateCallback()
		{
			@Override
			public void onCameraControlUpdateSessionConfig()
			{
			}

			@Override
			public void onCameraControlCaptureRequests(List<CaptureConfig> captureConfigs)
			{
			}
		});
		mCamera = camera;
	}

	@Override
	public ListenableFuture<List<Void>> submitStillCaptureRequests(List<CaptureConfig> captureConfigs, int captureMode, int flashType)
	{
		List<Void> done = new ArrayList<>();
		for (CaptureConfig captureConfig : captureConfigs)
		{
			mCamera.capture(captureConfig);
			done.add(null);
		}
		return Futures.immediateFuture(done);
	}

	@Override
	public int getFlashMode()
	{
		return mFlashMode;
	}

	@Override
	public void setFlashMode(int flashMode)
	{
		mFlashMode = flashMode;
	}

	@Override
	public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action)
	{
		return Futures.immediateFuture(FocusMeteringResult.create(true));
	}

	@Override
	public ListenableFuture<Void> setZoomRatio(float ratio)
	{
		return Futures.immediateFuture(null);
	}
}
