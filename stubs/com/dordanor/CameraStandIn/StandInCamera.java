// Stand-in for the device camera: CameraX's camera implementation (camera-camera2 over the phone's
// camera hardware), for a machine that has no camera, such as the Robolectric host.
//
// CameraX reads its configuration from this provider (manifest: the service
// androidx.camera.core.impl.MetadataHolderService with the meta-data
// androidx.camera.core.impl.MetadataHolderService.DEFAULT_CONFIG_PROVIDER naming this class). When the
// system property "dordanor.camera.jpeg" names a JPEG file, CameraX gets one back camera from here:
// binding, preview, focus and zoom requests succeed, and every still capture runs through ImageCapture's
// own pipeline and hands the bytes of that file (read at capture time) as a JPEG ImageProxy to
// ImageCapture.OnImageCapturedCallback.onCaptureSuccess, as a real shot does. The camera opens while use
// cases are attached, and while it is open every ImageAnalysis gets four frames a second through its own
// image reader: that file (read at each frame) as a YUV_420_888 image at the analysis's size, with the
// media image an analyzer reads. Without the property the real Camera2 implementation is used.
//
// It is built on CameraX 1.5.3's internal camera interfaces (androidx.camera.core.impl) and on the
// framework's hidden camera metadata class, which only the Robolectric host lets an app create.
package com.dordanor.CameraStandIn;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.util.Size;
import android.view.Surface;

import androidx.camera.camera2.Camera2Config;
import androidx.camera.camera2.internal.Camera2CameraInfoImpl;
import androidx.camera.camera2.internal.Camera2UseCaseConfigFactory;
import androidx.camera.camera2.internal.StandInCameraControl;
import androidx.camera.camera2.internal.compat.CameraManagerCompat;
import androidx.camera.core.CameraIdentifier;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.FlashState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImageReaderProxyProvider;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.UseCase;
import androidx.camera.core.concurrent.CameraCoordinator;
import androidx.camera.core.impl.AttachedSurfaceInfo;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraDeviceSurfaceManager;
import androidx.camera.core.impl.CameraFactory;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ConstantObservable;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.ImageAnalysisConfig;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.Observable;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.StreamSpec;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class StandInCamera implements CameraXConfig.Provider
{
	/** The JPEG file every capture delivers. */
	public static final String PROPERTY_JPEG = "dordanor.camera.jpeg";

	private static final String CAMERA_ID = "0";
	// The camera HAL pixel formats a stream configuration map lists: JPEG, PRIVATE and YUV_420_888.
	private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
	private static final int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;
	private static final int HAL_PIXEL_FORMAT_YCBCR_420_888 = 0x23;
	/** Still captures stream at this size; the JPEG bytes are handed over as they are. */
	private static final Size CAPTURE_SIZE = new Size(1600, 1200);
	private static final Size PREVIEW_SIZE = new Size(640, 480);
	private static final long FRAME_MILLIS = 250;

	@Override
	public CameraXConfig getCameraXConfig()
	{
		if (System.getProperty(PROPERTY_JPEG) == null)
		{
			return Camera2Config.defaultConfig();
		}
		return new CameraXConfig.Builder()
				.setCameraFactoryProvider((context, threadConfig, limiter, openRetryTimeout, cameraXConfig, streamSpecs) -> new Factory())
				.setDeviceSurfaceManagerProvider((context, cameraManager, cameraIds) -> new SurfaceManager())
				.setUseCaseConfigFactoryProvider(context -> new UseCaseConfigs(new Camera2UseCaseConfigFactory(context)))
				.build();
	}

	/** Camera2's use case defaults, but still captures and analysis frames are read from this camera's image readers. */
	static class UseCaseConfigs implements UseCaseConfigFactory
	{
		private final UseCaseConfigFactory mCamera2Configs;

		UseCaseConfigs(UseCaseConfigFactory camera2Configs)
		{
			mCamera2Configs = camera2Configs;
		}

		@Override
		public Config getConfig(CaptureType captureType, int captureMode)
		{
			MutableOptionsBundle config = MutableOptionsBundle.from(mCamera2Configs.getConfig(captureType, captureMode));
			if (captureType == CaptureType.IMAGE_CAPTURE)
			{
				ImageReaderProxyProvider readers = (width, height, format, maxImages, usage) -> new Reader(width, height, format, maxImages);
				config.insertOption(ImageCaptureConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, readers);
			}
			else if (captureType == CaptureType.IMAGE_ANALYSIS)
			{
				config.insertOption(ImageAnalysisConfig.OPTION_IMAGE_READER_PROXY_PROVIDER, (width, height, format, maxImages, usage) -> new Reader(width, height, format, maxImages));
			}
			return OptionsBundle.from(config);
		}
	}

	static class Factory implements CameraFactory
	{
		private final Device mDevice = new Device();

		@Override
		public CameraInternal getCamera(String cameraId)
		{
			return mDevice;
		}

		@Override
		public Set<String> getAvailableCameraIds()
		{
			return Collections.singleton(CAMERA_ID);
		}

		@Override
		public CameraCoordinator getCameraCoordinator()
		{
			return new Coordinator();
		}

		@Override
		public Object getCameraManager()
		{
			return null;
		}

		@Override
		public Observable<List<CameraIdentifier>> getCameraPresenceSource()
		{
			return ConstantObservable.withValue(Collections.singletonList(CameraIdentifier.create(CAMERA_ID)));
		}

		@Override
		public void onCameraIdsUpdated(List<String> cameraIds)
		{
		}
	}

	/** There is one camera, so never a concurrent pair. */
	static class Coordinator implements CameraCoordinator
	{
		private int mMode = CAMERA_OPERATING_MODE_UNSPECIFIED;

		@Override
		public List<List<CameraSelector>> getConcurrentCameraSelectors()
		{
			return Collections.emptyList();
		}

		@Override
		public List<CameraInfo> getActiveConcurrentCameraInfos()
		{
			return Collections.emptyList();
		}

		@Override
		public void setActiveConcurrentCameraInfos(List<CameraInfo> cameraInfos)
		{
		}

		@Override
		public String getPairedConcurrentCameraId(String cameraId)
		{
			return null;
		}

		@Override
		public int getCameraOperatingMode()
		{
			return mMode;
		}

		@Override
		public void setCameraOperatingMode(int cameraOperatingMode)
		{
			mMode = cameraOperatingMode;
		}

		@Override
		public void addListener(ConcurrentCameraModeListener listener)
		{
		}

		@Override
		public void removeListener(ConcurrentCameraModeListener listener)
		{
		}

		@Override
		public void shutdown()
		{
		}

		@Override
		public void onCamerasUpdated(List<String> cameraIds)
		{
		}
	}

	/** Still captures stream at CAPTURE_SIZE, everything else at PREVIEW_SIZE. */
	static class SurfaceManager implements CameraDeviceSurfaceManager
	{
		@Override
		public SurfaceConfig transformSurfaceConfig(int cameraMode, String cameraId, int imageFormat, Size size, StreamUseCase streamUseCase)
		{
			return SurfaceConfig.create(SurfaceConfig.getConfigType(imageFormat), SurfaceConfig.ConfigSize.PREVIEW, streamUseCase);
		}

		@Override
		public SurfaceStreamSpecQueryResult getSuggestedStreamSpecs(int cameraMode, String cameraId, List<AttachedSurfaceInfo> existingSurfaces,
				Map<UseCaseConfig<?>, List<Size>> newUseCaseConfigsSupportedSizeMap, boolean isPreviewStabilizationOn,
				boolean hasVideoCapture, boolean isFeatureComboInvocation, boolean findMaxSupportedFrameRate)
		{
			Map<UseCaseConfig<?>, StreamSpec> specs = new HashMap<>();
			for (UseCaseConfig<?> config : newUseCaseConfigsSupportedSizeMap.keySet())
			{
				specs.put(config, StreamSpec.builder(config.getInputFormat() == ImageFormat.JPEG ? CAPTURE_SIZE : PREVIEW_SIZE).build());
			}
			Map<AttachedSurfaceInfo, StreamSpec> attached = new HashMap<>();
			for (AttachedSurfaceInfo info : existingSurfaces)
			{
				attached.put(info, StreamSpec.builder(info.getSize()).build());
			}
			return new SurfaceStreamSpecQueryResult(specs, attached, 30);
		}

		@Override
		public void onCamerasUpdated(List<String> cameraIds)
		{
		}
	}

	/**
	 * The camera. Its info and control are Camera2's own types, since Camera2 interop
	 * (Camera2CameraInfo.from, Camera2CameraControl.from) accepts no others.
	 */
	static class Device implements CameraInternal
	{
		private final LiveDataObservable<State> mState = new LiveDataObservable<>();
		private final Camera2CameraInfoImpl mInfo = cameraInfo();
		private final CameraControlInternal mControl = new StandInCameraControl(mInfo.getCameraCharacteristicsCompat(), this::capture);
		private final Set<UseCase> mAttached = new HashSet<>();
		/** Counts the openings and closings; the frames of an opening stop once the count moves on. */
		private int mOpenings;

		Device()
		{
			mState.postValue(State.CLOSED);
		}

		/** Answers a still capture request: the JPEG file goes to the image reader the request targets. */
		private void capture(CaptureConfig captureConfig)
		{
			List<CameraCaptureCallback> callbacks = captureConfig.getCameraCaptureCallbacks();
			for (CameraCaptureCallback callback : callbacks)
			{
				callback.onCaptureStarted(captureConfig.getId());
			}
			Reader reader = Reader.of(captureConfig.getSurfaces());
			try
			{
				byte[] jpeg = Files.readAllBytes(new File(System.getProperty(PROPERTY_JPEG, "")).toPath());
				if (reader != null)
				{
					reader.deliver(new JpegImage(jpeg, reader.getWidth(), reader.getHeight(), captureConfig.getTagBundle()));
				}
			}
			catch (IOException e)
			{
				for (CameraCaptureCallback callback : callbacks)
				{
					callback.onCaptureFailed(captureConfig.getId(), new CameraCaptureFailure(CameraCaptureFailure.Reason.ERROR));
				}
				return;
			}
			for (CameraCaptureCallback callback : callbacks)
			{
				callback.onCaptureCompleted(captureConfig.getId(), CameraCaptureResult.EmptyCameraCaptureResult.create());
			}
		}

		/** Hands each attached image analysis a frame of the JPEG file, then again after FRAME_MILLIS, while this opening lasts. */
		private void frames(int opening)
		{
			if (opening != mOpenings)
			{
				return;
			}
			for (UseCase useCase : mAttached)
			{
				if (useCase instanceof ImageAnalysis)
				{
					Reader reader = Reader.of(useCase.getSessionConfig().getSurfaces());
					Bitmap picture = BitmapFactory.decodeFile(System.getProperty(PROPERTY_JPEG, ""));
					if (reader != null && picture != null)
					{
						reader.deliver(new YuvFrame(Bitmap.createScaledBitmap(picture, reader.getWidth(), reader.getHeight(), true)));
					}
				}
			}
			CameraXExecutors.mainThreadExecutor().schedule(() -> frames(opening), FRAME_MILLIS, TimeUnit.MILLISECONDS);
		}

		@Override
		public void open()
		{
			mState.postValue(State.OPEN);
			frames(++mOpenings);
		}

		@Override
		public void close()
		{
			mState.postValue(State.CLOSED);
			mOpenings++;
		}

		@Override
		public ListenableFuture<Void> release()
		{
			mState.postValue(State.RELEASED);
			return Futures.immediateFuture(null);
		}

		@Override
		public Observable<State> getCameraState()
		{
			return mState;
		}

		@Override
		public void attachUseCases(Collection<UseCase> useCases)
		{
			for (UseCase useCase : useCases)
			{
				if (mAttached.add(useCase))
				{
					useCase.onSessionStart();
					useCase.onCameraControlReady();
				}
			}
			open();
		}

		@Override
		public void detachUseCases(Collection<UseCase> useCases)
		{
			for (UseCase useCase : useCases)
			{
				if (mAttached.remove(useCase))
				{
					useCase.onSessionStop();
				}
			}
			if (mAttached.isEmpty())
			{
				close();
			}
		}

		@Override
		public CameraControlInternal getCameraControlInternal()
		{
			return mControl;
		}

		@Override
		public CameraInfoInternal getCameraInfoInternal()
		{
			return mInfo;
		}

		@Override
		public void onUseCaseActive(UseCase useCase)
		{
		}

		@Override
		public void onUseCaseInactive(UseCase useCase)
		{
		}

		@Override
		public void onUseCaseUpdated(UseCase useCase)
		{
		}

		@Override
		public void onUseCaseReset(UseCase useCase)
		{
		}
	}

	/** Camera2's camera info over the characteristics of a plain back camera. */
	static Camera2CameraInfoImpl cameraInfo()
	{
		try
		{
			final CameraCharacteristics characteristics = characteristics();
			return new Camera2CameraInfoImpl(CAMERA_ID, CameraManagerCompat.from(new CameraManagerCompat.CameraManagerCompatImpl()
			{
				@Override
				public String[] getCameraIdList()
				{
					return new String[] { CAMERA_ID };
				}

				@Override
				public Set<Set<String>> getConcurrentCameraIds()
				{
					return Collections.emptySet();
				}

				@Override
				public void registerAvailabilityCallback(Executor executor, CameraManager.AvailabilityCallback callback)
				{
				}

				@Override
				public void unregisterAvailabilityCallback(CameraManager.AvailabilityCallback callback)
				{
				}

				@Override
				public CameraCharacteristics getCameraCharacteristics(String cameraId)
				{
					return characteristics;
				}

				@Override
				public void openCamera(String cameraId, Executor executor, CameraDevice.StateCallback callback)
				{
					throw new UnsupportedOperationException("The stand-in camera has no Camera2 device");
				}

				@Override
				public CameraManager getCameraManager()
				{
					return null;
				}
			}));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The values go into the metadata the characteristics hold, which only exists once they are made. */
	static CameraCharacteristics characteristics() throws ReflectiveOperationException
	{
		CameraCharacteristics characteristics = new CameraCharacteristics(new CameraMetadataNative());
		Field properties = CameraCharacteristics.class.getDeclaredField("mProperties");
		properties.setAccessible(true);
		CameraMetadataNative metadata = (CameraMetadataNative) properties.get(characteristics);
		metadata.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
		metadata.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
		metadata.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		metadata.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] { CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE });
		metadata.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, CAPTURE_SIZE.getWidth(), CAPTURE_SIZE.getHeight()));
		StreamConfiguration[] outputs = {
				new StreamConfiguration(HAL_PIXEL_FORMAT_BLOB, CAPTURE_SIZE.getWidth(), CAPTURE_SIZE.getHeight(), false),
				new StreamConfiguration(HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED, PREVIEW_SIZE.getWidth(), PREVIEW_SIZE.getHeight(), false),
				new StreamConfiguration(HAL_PIXEL_FORMAT_YCBCR_420_888, PREVIEW_SIZE.getWidth(), PREVIEW_SIZE.getHeight(), false) };
		StreamConfigurationDuration[] none = {};
		metadata.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(outputs, none, none,
				null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
		return characteristics;
	}

	/** The image reader ImageCapture reads still captures from; the camera fills it. */
	static class Reader implements ImageReaderProxy
	{
		private static final List<Reader> sOpen = new ArrayList<>();

		private final int mWidth;
		private final int mHeight;
		private final int mFormat;
		private final int mMaxImages;
		private final Surface mSurface = new Surface(new SurfaceTexture(false));
		private final ArrayDeque<ImageProxy> mImages = new ArrayDeque<>();
		private OnImageAvailableListener mListener;
		private Executor mListenerExecutor;

		Reader(int width, int height, int format, int maxImages)
		{
			mWidth = width;
			mHeight = height;
			mFormat = format;
			mMaxImages = maxImages;
			synchronized (sOpen)
			{
				sOpen.add(this);
			}
		}

		/** The open reader whose surface a capture request targets, if any. */
		static Reader of(List<DeferrableSurface> surfaces)
		{
			synchronized (sOpen)
			{
				for (DeferrableSurface surface : surfaces)
				{
					for (Reader reader : sOpen)
					{
						try
						{
							if (surface.getSurface().get() == reader.mSurface)
							{
								return reader;
							}
						}
						catch (Exception ignored)
						{
						}
					}
				}
			}
			return null;
		}

		void deliver(ImageProxy image)
		{
			final OnImageAvailableListener listener;
			Executor executor;
			synchronized (this)
			{
				mImages.add(image);
				listener = mListener;
				executor = mListenerExecutor;
			}
			if (listener != null)
			{
				executor.execute(() -> listener.onImageAvailable(this));
			}
		}

		@Override
		public synchronized ImageProxy acquireLatestImage()
		{
			ImageProxy latest = mImages.pollLast();
			mImages.clear();
			return latest;
		}

		@Override
		public synchronized ImageProxy acquireNextImage()
		{
			return mImages.poll();
		}

		@Override
		public void close()
		{
			synchronized (sOpen)
			{
				sOpen.remove(this);
			}
			mSurface.release();
		}

		@Override
		public int getHeight()
		{
			return mHeight;
		}

		@Override
		public int getWidth()
		{
			return mWidth;
		}

		@Override
		public int getImageFormat()
		{
			return mFormat;
		}

		@Override
		public int getMaxImages()
		{
			return mMaxImages;
		}

		@Override
		public Surface getSurface()
		{
			return mSurface;
		}

		@Override
		public synchronized void setOnImageAvailableListener(OnImageAvailableListener listener, Executor executor)
		{
			mListener = listener;
			mListenerExecutor = executor;
		}

		@Override
		public synchronized void clearOnImageAvailableListener()
		{
			mListener = null;
			mListenerExecutor = null;
		}
	}

	/** A JPEG still: its one plane holds the whole file, as a camera's JPEG image does. */
	static class JpegImage implements ImageProxy
	{
		private final byte[] mJpeg;
		private final int mWidth;
		private final int mHeight;
		private final ImageInfo mInfo;
		private Rect mCropRect;

		JpegImage(byte[] jpeg, int width, int height, TagBundle tags)
		{
			mJpeg = jpeg;
			mWidth = width;
			mHeight = height;
			mInfo = ImmutableImageInfo.create(tags, System.nanoTime(), 0, new Matrix(), FlashState.UNKNOWN);
			mCropRect = new Rect(0, 0, width, height);
		}

		@Override
		public void close()
		{
		}

		@Override
		public Rect getCropRect()
		{
			return mCropRect;
		}

		@Override
		public void setCropRect(Rect rect)
		{
			mCropRect = rect != null ? rect : new Rect(0, 0, mWidth, mHeight);
		}

		@Override
		public int getFormat()
		{
			return ImageFormat.JPEG;
		}

		@Override
		public int getHeight()
		{
			return mHeight;
		}

		@Override
		public int getWidth()
		{
			return mWidth;
		}

		@Override
		public PlaneProxy[] getPlanes()
		{
			return new PlaneProxy[] { new PlaneProxy()
			{
				@Override
				public int getRowStride()
				{
					return 0;
				}

				@Override
				public int getPixelStride()
				{
					return 0;
				}

				@Override
				public ByteBuffer getBuffer()
				{
					return ByteBuffer.wrap(mJpeg);
				}
			} };
		}

		@Override
		public ImageInfo getImageInfo()
		{
			return mInfo;
		}

		@Override
		public Image getImage()
		{
			return null;
		}
	}

	/** An analysis frame: JpegImage's size, crop and info, but a YUV_420_888 image of the picture instead of a file. */
	static class YuvFrame extends JpegImage
	{
		private final YuvPlane[] mPlanes;
		/** The media image of the frame, as a camera's image proxy holds it. */
		private final Image mImage = new Image()
		{
			@Override
			public int getFormat()
			{
				return ImageFormat.YUV_420_888;
			}

			@Override
			public int getWidth()
			{
				return YuvFrame.this.getWidth();
			}

			@Override
			public int getHeight()
			{
				return YuvFrame.this.getHeight();
			}

			@Override
			public long getTimestamp()
			{
				return getImageInfo().getTimestamp();
			}

			@Override
			public int getTransform()
			{
				return 0;
			}

			@Override
			public int getScalingMode()
			{
				return 0;
			}

			@Override
			public Plane[] getPlanes()
			{
				return mPlanes;
			}

			@Override
			public void close()
			{
			}
		};

		/** Converts the picture's colours as a camera does (BT.601): Y for each pixel, U and V for each 2x2 block. */
		YuvFrame(Bitmap picture)
		{
			super(null, picture.getWidth(), picture.getHeight(), TagBundle.emptyBundle());
			int width = picture.getWidth();
			int[] argb = new int[width * picture.getHeight()];
			picture.getPixels(argb, 0, width, 0, 0, width, picture.getHeight());
			byte[] y = new byte[argb.length];
			byte[] u = new byte[argb.length / 4];
			byte[] v = new byte[argb.length / 4];
			for (int i = 0; i < argb.length; i++)
			{
				int r = Color.red(argb[i]);
				int g = Color.green(argb[i]);
				int b = Color.blue(argb[i]);
				y[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if (i / width % 2 == 0 && i % width % 2 == 0)
				{
					int half = i / width / 2 * (width / 2) + i % width / 2;
					u[half] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
					v[half] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
				}
			}
			mPlanes = new YuvPlane[] { new YuvPlane(y, width), new YuvPlane(u, width / 2), new YuvPlane(v, width / 2) };
		}

		@Override
		public int getFormat()
		{
			return ImageFormat.YUV_420_888;
		}

		@Override
		public PlaneProxy[] getPlanes()
		{
			return mPlanes;
		}

		@Override
		public Image getImage()
		{
			return mImage;
		}
	}

	/** A plane of a YUV frame, both as the media image and as the image proxy show it. */
	static class YuvPlane extends Image.Plane implements ImageProxy.PlaneProxy
	{
		private final byte[] mBytes;
		private final int mRowStride;

		YuvPlane(byte[] bytes, int rowStride)
		{
			mBytes = bytes;
			mRowStride = rowStride;
		}

		@Override
		public int getRowStride()
		{
			return mRowStride;
		}

		@Override
		public int getPixelStride()
		{
			return 1;
		}

		@Override
		public ByteBuffer getBuffer()
		{
			return ByteBuffer.wrap(mBytes);
		}
	}
}
