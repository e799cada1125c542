package com.dordanor.CameraNew;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.View;

import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraFilter;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;

import com.dordanor.Application;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils
{
	/**
	 * Selects the back camera with the largest JPEG output, the one that shows the most detail of a
	 * page. Throws when the camera list can't be read or there is no back camera.
	 */
	public static CameraSelector getBestCamera() throws CameraAccessException
	{
		CameraManager manager = (CameraManager) Application.get().getSystemService(Context.CAMERA_SERVICE);
		String bestId = null;
		long bestArea = 0;
		for (String id : manager.getCameraIdList())
		{
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
			Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK || map == null)
				continue;

			Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
			if (sizes == null)
				continue;
			for (Size size : sizes)
			{
				long area = (long) size.getWidth() * size.getHeight();
				if (area > bestArea)
				{
					bestArea = area;
					bestId = id;
				}
			}
		}

		if (bestId == null)
			throw new IllegalStateException("No back camera");

		final String cameraId = bestId;
		return new CameraSelector.Builder().addCameraFilter(new CameraFilter()
		{
			@Override
			public List<CameraInfo> filter(List<CameraInfo> cameraInfos)
			{
				List<CameraInfo> best = new ArrayList<>();
				for (CameraInfo info : cameraInfos)
				{
					if (cameraId.equals(Camera2CameraInfo.from(info).getCameraId()))
						best.add(info);
				}
				return best;
			}
		}).build();
	}

	/**
	 * The film strip guides frame the preview while the camera runs in an app that shoots
	 * negatives. fragmentView may be null before the camera fragment has its view.
	 */
	public static void showHideFilmStrips(View fragmentView, boolean show)
	{
		if (fragmentView == null)
			return;

		boolean visible = show && Application.get().getResources().getBoolean(R.bool.shootingNegative);
		fragmentView.findViewById(R.id.film_strip_left).setVisibility(visible ? View.VISIBLE : View.GONE);
		fragmentView.findViewById(R.id.film_strip_right).setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
