// Stand-in for androidx.camera.extensions.HdrImageCaptureExtender of the old CameraX extensions
// (1.0.0-alpha line). The served CameraX 1.5.3 has no such class (its ExtensionsManager replaced it),
// and no camera vendor's extension library is present here, so HDR capture is never available.
package androidx.camera.extensions;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;

public class HdrImageCaptureExtender
{
	public static HdrImageCaptureExtender create(ImageCapture.Builder builder)
	{
		return new HdrImageCaptureExtender();
	}

	/**
	 * The vendor library that would answer this is absent, so no camera offers the HDR extension.
	 */
	public boolean isExtensionAvailable(CameraSelector cameraSelector)
	{
		return false;
	}
}
