package com.dordanor.Album;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.dordanor.BaseActivity;
import com.dordanor.Controller;
import com.dordanor.ControllerStack;
import com.dordanor.Core.TurboJpeg;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.StyleGuide;

import java.io.File;

/**
 * The app's home screen: its one album, with the empty state until the first photos are scanned.
 */
public class AlbumHomeController extends MiniAppAlbumController
{
    public AlbumHomeController(BaseActivity activity)
    {
        super(activity);
    }

    /**
     * Shown when the camera comes back; showFixedPopup tells that photos were fixed rather than
     * added.
     */
    @Override
    public void showAlbumSavedPopup(boolean showFixedPopup)
    {
        PopupMessageDialogFragment.showAutoDisappearingMessage(getActivity(), "main/done", showFixedPopup ? "Photos fixed" : "Photos saved");
    }

    /**
     * Shows the original shot full screen, over the photo viewer; Back returns to the viewer.
     */
    @Override
    public void onEditOriginals(String originalsPath)
    {
        File shot = new File(originalsPath);
        int[] size = TurboJpeg.getImageSize(shot);
        DisplayMetrics screen = getActivity().getResources().getDisplayMetrics();
        int sampleSize = size == null ? 1 : Math.max(size[0], size[1]) / Math.max(screen.widthPixels, screen.heightPixels);
        final ImageView view = new ImageView(getActivity());
        view.setBackgroundColor(StyleGuide.COLOR.BACKGROUND_DARK);
        view.setImageBitmap(TurboJpeg.decodeFile(shot, sampleSize));
        getControllerStack().push(new Controller(getActivity())
        {
            @Override
            protected View createView()
            {
                return view;
            }
        }, ControllerStack.fadeTransition());
    }
}
