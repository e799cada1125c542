package com.dordanor.Album;

import com.dordanor.BaseActivity;
import com.dordanor.Views.PopupMessageDialogFragment;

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
}
