/*
 * Builds the share-sheet action items and carries out the share the user picks. Each share item
 * goes through shareToApp, which either hands off to a supplied ShareProvider or checks the album
 * count and calls performShare. Up to five photos are sent directly as files, after any missing
 * ones are downloaded. Larger selections run generateShare on a background thread behind a
 * cancellable loading screen, then send the resulting link or HTML through a chooser. On API 22
 * and up, the chooser reports the picked app to IntentChosenBroadcast, which logs it and tells the
 * current activity that the export succeeded.
 */
package com.dordanor.Utilities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.dordanor.Account.AccountView;
import com.dordanor.Application;
import com.dordanor.BaseActivity;
import com.dordanor.BaseMainActivity;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.GDPRForms;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Views.ActionGridView;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.PopupMessageDialogFragment;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ShareUtils
{
	/**
	 * shareToApp refuses a selection that spans more distinct albums than this, so photos from 11
	 * albums are rejected and photos from 10 pass. The dialog text states the same limit as a
	 * literal, so the two must change together.
	 */
	private static final int MAX_ALBUMS_PER_SHARE = 10;
	/**
	 * Selections of this size or smaller are shared as image files through onDirectSharePhotos,
	 * and larger ones as a generated link. getShareTitleView uses the same bound, so in GDPR
	 * countries 6 photos show the link notice and 5 do not.
	 */
	private static final int MAX_PHOTOS_FOR_DIRECT_SHARE = 5;

	/** Intent package name for e-mail sharing */
	public static final String PACKAGE_EMAIL = "send_as_email";

	/** Prefs for whether share was ever used */
	public static final String PREF_SHARED = "SharedPicture";

	private ShareUtils()
	{
	}

	/**
	 * When checkSaveLimit is true, the item carries the SAVE lock type, and a locked click opens
	 * the account screen with "CAMERAROLL" and saves nothing. A null or empty selection shows the
	 * no-selection alert. Read-only apps save at once; other apps may ask for an email first.
	 */
	public static ActionGridView.ActionItem createSaveAction(final BaseMainActivity activity, final ShareProvider shareProvider, boolean checkSaveLimit)
	{
		return ActionGridView.createActionItem("Save", "menu/share/save_share", new ActionGridView.ActionItemClickListener()
		{
			@Override
			public void performAction(final List<AnnotatedQuad> photos)
			{
				Runnable run = new Runnable()
				{
					@Override
					public void run()
					{
						if(photos != null && photos.size() > 0)
						{
							saveSharedOnPrefs();
							// In read-only mode the email prompt is skipped entirely.
							if( Application.get().isReadOnly())
							{
								savePhotos( shareProvider, photos, activity);
							} else
							{
								askForEmailBeforeSave( shareProvider, photos, activity);
							}
						}
						else
						{
							showNoSelectionAlert(activity);
						}
					}
				};
				if (checkSaveLimit && AccountView.checkLocks(AccountView.LockType.SAVE, activity))
				{
					activity.gotoAccountController("CAMERAROLL", true);
					return;
				}

				run.run();
			}
		}, checkSaveLimit?AccountView.LockType.SAVE:null, true);
	}

	/**
	 * The companion app is detected by resolving its import service as an explicit component. When
	 * any service resolves, the popup button copies the photos; otherwise it opens the store
	 * listing. The check runs on every click, so an app installed between clicks is found.
	 */
	public static ActionGridView.ActionItem createCopyToDordanorAction(final BaseMainActivity activity)
	{
		return new ActionGridView.ActionItem(StringsLocalizer.Localize("Dordanor"), IconFactory.getIconDrawable("menu/dordanor_logo"),
						new ActionGridView.ActionItemClickListener()
						{
							@Override
							public void performAction( final List<AnnotatedQuad> photos )
							{
								String title = StringsLocalizer.localize("Copy %d photos to Dordanor", photos.size());
								Intent intent = new Intent();
								intent.setAction( Utils.ACTION_DORDANOR_IMPORT );
								intent.setPackage( Utils.DORDANOR_PACKAGE_ID );
								intent.setComponent( ComponentName.createRelative( Utils.DORDANOR_PACKAGE_ID, ".PhotoImportService" ) );

								List<ResolveInfo> info = activity.getPackageManager()
								                                 .queryIntentServices( intent,
												                                 PackageManager.MATCH_DEFAULT_ONLY );
								// This is final so the click listener below can capture it.
								final boolean isDordanorInstalled = info.size() > 0;
								String buttonText = isDordanorInstalled?"Copy to Dordanor":"Get the app";

								PopupMessageDialogFragment.show( activity.getSupportFragmentManager(), "main/dordanor",
												title,
												"Copying photos to the Dordanor app makes it possible to organize photos in albums and add details to photos.",
												buttonText,
												"Close", new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														if (isDordanorInstalled)
															Utils.copyToDordanor(activity, photos);
														else
															Utils.openDordanorOnPlayStore(activity);
													}
												} );
							}
						});
	}

	/**
	 * The returned list order is the display order: Save, Email, copy to the companion app (mini
	 * app only), More, collage and slideshow (no slideshow in the mini app), then invite.
	 * checkShareLimit puts Email and More behind the SHARE lock and Save behind the SAVE lock.
	 */
	public static List<ActionGridView.ActionItem> createShareActionItems(final BaseMainActivity activity,
																												final Album album,
																												final ShareProvider shareProvider,
																												boolean includeCollage,
																												boolean checkShareLimit)
	{
		List<ActionGridView.ActionItem> shareActions = new LinkedList<>();
		// A null provider means library photos, for which Save is always offered.
		if (shareProvider == null || shareProvider.isSaveAllowed())
		{
			shareActions.add(createSaveAction( activity, shareProvider, checkShareLimit));
		}
		if (isMailClientPresent(activity))
		{
			shareActions.add(ActionGridView.createActionItem("Email", "menu/share/mail_share", new ActionGridView.ActionItemClickListener()
			{
				@Override
				public void performAction(final List<AnnotatedQuad> photos)
				{
					Runnable run = new Runnable()
					{
						@Override
						public void run()
						{
							// Email passes the PACKAGE_EMAIL sentinel; More passes null, which
							// leaves the chooser open to any target.
							shareToApp(shareProvider, activity, album, photos, PACKAGE_EMAIL, false, null, null);
							EventLogger.logEvent("SHARE_MAIL", photos.size());
						}
					};
					// This follows the same lock pattern as Save, but the account screen opens
					// with "SHARE".
					if (checkShareLimit && AccountView.checkLocks(AccountView.LockType.SHARE, activity))
					{
						activity.gotoAccountController("SHARE", true);
						return;
					}
					run.run();
				}
			}, checkShareLimit?AccountView.LockType.SHARE:null, true));
		}

		if (Application.get().isMiniApp())
		{
			shareActions.add(createCopyToDordanorAction(activity));
		}
		
		shareActions.add(ActionGridView.createActionItem("More", "menu/share/more_share", new ActionGridView.ActionItemClickListener()
		{
			@Override
			public void performAction(final List<AnnotatedQuad> photos)
			{
				Runnable run = new Runnable()
				{
					@Override
					public void run()
					{
						shareToApp(shareProvider, activity, album, photos, null, false, null, null);
						EventLogger.logEvent("SHARE_UNKNOWN", photos.size());
					}
				};
				if (checkShareLimit && AccountView.checkLocks(AccountView.LockType.SHARE, activity))
				{
					activity.gotoAccountController("SHARE", true);
					return;
				}
				run.run();
			}
		}, checkShareLimit?AccountView.LockType.SHARE:null, true));
		
		if (includeCollage)
		{
			shareActions.add(ActionGridView.createCollageAction(activity));
			if (!Application.get().isMiniApp())
				shareActions.add(ActionGridView.createVideoSlideshowAction(activity));
		}

		if (Application.get().supportsFamilyShare()){
			shareActions.add(ActionGridView.createInviteAction(activity));
		}

		return shareActions;
	}

	/**
	 * The Email item is shown only when at least one activity handles ACTION_SEND with type
	 * message/rfc822.
	 */
	private static boolean isMailClientPresent(Activity activity)
	{
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("message/rfc822");
		PackageManager pm = activity.getPackageManager();
		List<ResolveInfo> resolvedActivities = pm.queryIntentActivities(sendIntent, 0);
		return resolvedActivities.size() != 0;
	}

	/**
	 * This marks the share preference first. A provider receives only the target options and
	 * shares its own content, so album and photos are ignored on that branch.
	 */
	public static void shareToApp(ShareProvider shareProvider, BaseMainActivity activity, Album album,
			List<AnnotatedQuad> photos, String packageName, boolean inlinePhotos, String intentType, String intentCategory) {
		saveSharedOnPrefs();
		if (shareProvider != null)
			shareProvider.shareToApp( packageName, inlinePhotos, intentType, intentCategory );
		else
			shareToApp( activity, album, photos, packageName, inlinePhotos, intentType, intentCategory );
	}

	/**
	 * The selection is collected into distinct album ids, and the share is refused with a dialog
	 * when there are too many. Otherwise the photos go to performShare as an array. The performer
	 * passed along is used only on the link path, where it builds the send intent from the
	 * generated share data.
	 */
	@SuppressWarnings("WeakerAccess")
	public static void shareToApp(final BaseMainActivity activity, final Album album, final List<AnnotatedQuad> photos,
	                        final String packageName, boolean inlinePhotos, final String intentType, final String intentCategory)
	{
		if(photos != null && photos.size() > 0)
		{
			// Photos from the same album count once in this set, so 30 photos from 2 albums count
			// as 2.
			Set<String> albumIds = new HashSet<>();
			for (AnnotatedQuad photo : photos)
			{
				albumIds.add(photo.getAlbumId());
			}

			if (albumIds.size() > MAX_ALBUMS_PER_SHARE)
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
				dlg.setTitle(StringsLocalizer.localize("Too much of a good thing"));
				dlg.setMessage(StringsLocalizer.Localize("You can share from up to 10 albums at a time."));
				dlg.setPositiveButton(StringsLocalizer.Localize("OK"), null);
				dlg.create().show();
				return;
			}
			
			performShare(activity, album, photos.toArray(new AnnotatedQuad[0]), inlinePhotos, new SharePerformer()
			{
				@Override
				public void doShare(JSONObject shareData, Spanned htmlText)
				{
					shareUsingIntent(activity, shareData, htmlText, packageName, intentType, intentCategory);
				}
			}, packageName);
		}
		else 
		{
			showNoSelectionAlert(activity);
		}
	}

	private static void performShare(final BaseMainActivity activity, final Album album, final AnnotatedQuad[] photos, final boolean asHTML,
			final SharePerformer performer, String packageName)
	{
		if (photos.length <= MAX_PHOTOS_FOR_DIRECT_SHARE)
		{
			onDirectSharePhotos(activity, photos, packageName);
			return;
		}

		// new Handler() binds to the calling thread's looper, so performShare must be called on
		// the main thread for the result to be posted back there.
		final Handler handler = new Handler();
		final LoadingFragment loadingFragment = new LoadingFragment();
		final Thread shareThread;
		
		// A local holder class lets the back listener and the posted runnable share a mutable flag
		// that both can capture.
		final class State { boolean cancelled = false; }
		final State state = new State();
		
		Runnable shareRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// This runs off the main thread. A null result means failure and is reported as
				// "Share failed" unless the user cancelled. With asHTML set, the "HTML" field
				// becomes the spanned email body.
				final JSONObject shareData = CloudUploader.getInstance().generateShare(album, photos, asHTML);
				final Spanned finalHtml = shareData != null && asHTML?UIUtils.htmlToSpanned(shareData.optString("HTML")):null;
				
				if (!Thread.interrupted()) // Skip posting the result if the share thread was interrupted
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Dismissing with state loss avoids an exception if the activity has
							// already saved its state.
							loadingFragment.dismissAllowingStateLoss();
							if (shareData != null)
								performer.doShare(shareData, finalHtml);
							else if (!state.cancelled) // Don't show error if share failed because we cancelled it
								Toast.makeText(activity, StringsLocalizer.Localize("Share failed"), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		};
		
		shareThread = new Thread(shareRunnable, "ShareThread");
		shareThread.setDaemon(true);

		loadingFragment.setText(StringsLocalizer.Localize("Preparing a link with your photos..."));
		// Back is left enabled so the listener can cancel: it sets cancelled and interrupts the
		// thread, which checks the interrupt after generateShare returns and then drops the
		// result.
		loadingFragment.setBackDisabled(false);
		loadingFragment.setBackListener(new LoadingFragment.BackListener()
		{
			@Override
			public void onBack()
			{
				state.cancelled = true;
				shareThread.interrupt();
			}
		});
		loadingFragment.show(activity.getSupportFragmentManager(), "PREPARING");

		// The thread starts last, so the fragment and back listener exist before any result can be
		// posted.
		shareThread.start();
	}

	/**
	 * When HTML text is given, it becomes the body with type rfc822. Otherwise the body is the
	 * app's share text plus the "URL" field after a blank line, so "Look" and URL u give
	 * "Look\n\nu", and the type defaults to text/plain. packageName then narrows the targets, and
	 * category is added when given.
	 */
	private static void shareUsingIntent(Activity activity, JSONObject shareData, Spanned htmlText, String packageName, String mime, String category)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, StringsLocalizer.Localize("Invite to my Dordanor moments"));
		if (htmlText != null)
		{
			sendIntent.putExtra(Intent.EXTRA_TEXT, htmlText);
			sendIntent.setType("message/rfc822");
		}
		else
		{
			// shareData is non-null here, because performShare calls the performer only with
			// non-null data.
			String text = Application.get().getAssetsProvider().getShareText( false );
			String url = shareData.optString("URL");
			if(!TextUtils.isEmpty(url))
			{
				text = text.concat("\n\n" + url);
			}
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.setType(mime == null?"text/plain":mime);
		}

		if(packageName != null)
		{
			if (packageName.equalsIgnoreCase(PACKAGE_EMAIL))
			{
				sendIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
				// The empty recipient list leaves the To field for the user to fill in.
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
				sendIntent.setType("message/rfc822");
			}
			else
			{
				sendIntent.setPackage(packageName);
			}
		}
		
		if (category != null)
			sendIntent.addCategory(category);

		// The chooser reports the picked component to IntentChosenBroadcast through this sender.
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent. The sender needs
		// API 22; older devices get a plain chooser, as in directShare.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
		{
			PendingIntent pi = PendingIntent.getBroadcast(activity, 0, new Intent(activity, IntentChosenBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			activity.startActivity(Intent.createChooser(sendIntent, null, pi.getIntentSender()));
		}
		else
			activity.startActivity(Intent.createChooser(sendIntent, null));
	}
	
	/**
	 * Every photo's full-size extracted file is requested, and the global loading screen is shown
	 * only if at least one is missing on disk. After the download callback runs, each photo is
	 * shared from the best file that exists, in the same order as photos.
	 */
	private static void onDirectSharePhotos( final BaseMainActivity activity, final AnnotatedQuad[] photos,
	                                         final String packageName )
	{
		ArrayList<String> paths = new ArrayList<>();
		boolean needDownload = false;
        for ( AnnotatedQuad photo : photos )
		{
            String extractedFile = photo.getExtractedFile();
            paths.add(extractedFile);
            if (!new File( extractedFile ).exists())
                needDownload = true;
        }
		if(needDownload) {
			LoadingFragment.showLoading( activity.getSupportFragmentManager() );
		}

		CloudUploader.getInstance().downloadAllFiles(paths, new CloudUploader.MultiFileDownloadCallback() {
			@Override
			public void afterDownload(List<String> paths) {
				LoadingFragment.closeLoading( activity.getSupportFragmentManager() );
				List<String> downloadedThumbs = new ArrayList<>();
				for (AnnotatedQuad photo : photos)
				{
					// This is the fallback chain: the full file, else the second thumbnail, else
					// the first. For example, if the full file is missing but the second thumbnail
					// exists, the second thumbnail is shared.
					boolean fullSizeAvailable = new File(photo.getExtractedFile()).exists();
					if(fullSizeAvailable)
					{
						downloadedThumbs.add(photo.getExtractedFile());
					}
					else
					{
						if(new File(photo.getExtractedThumb2File()).exists())
						{
							downloadedThumbs.add(photo.getExtractedThumb2File());
						}
						else
						{
							downloadedThumbs.add(photo.getExtractedThumbFile());
						}
					}
				}
				directShare( activity, downloadedThumbs, packageName );
			}
		});
    }

	/**
	 * Paths become content URIs through FileProvider under the authority package name plus
	 * ".provider", which must match the declared provider. The intent is sent as image/jpeg with
	 * the share text and subject. Any exception, such as a file outside the provider's roots, is
	 * only logged, so the user sees nothing.
	 */
	private static void directShare(Activity activity, List<String> paths, String packageName) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

		try
		{
			ArrayList<Uri> imageUris = new ArrayList<Uri>();
			String text = Application.get().getAssetsProvider().getShareText( true );

			for(String f : paths)
			{
				Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", new File(f));
				imageUris.add(uri);
			}

			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
			// Without this grant, the receiving app could not open the content URIs.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, Application.get().getLocalizedString(R.string.share_subject));
			sendIntent.putExtra(Intent.EXTRA_TEXT, text); 
			sendIntent.setType("image/jpeg");
			
			if(packageName != null)
			{
				if (packageName.equalsIgnoreCase(PACKAGE_EMAIL))
				{
					sendIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
					sendIntent.setType("message/rfc822");
				}
				else
				{
					sendIntent.setPackage(packageName);
				}
			}

			// The chooser reports its pick as in shareUsingIntent; below API 22, only an event is
			// logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
			{

				PendingIntent pi = PendingIntent.getBroadcast(activity, 0,
								new Intent(activity, IntentChosenBroadcast.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
				activity.startActivity(Intent.createChooser(sendIntent, null, pi.getIntentSender()));
			}
			else
			{
				EventLogger.logEvent("SHARE_EXTRACTED_API21");
				activity.startActivity(Intent.createChooser(sendIntent, null));
			}
				
		}
		catch(Exception ex)
		{
			Log.w("ShareUtils", "Error sharing: " + ex.getMessage());
		}
	}
	
	private static void showNoSelectionAlert(Activity activity)
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
		dlg.setMessage(StringsLocalizer.Localize("Please select the photos you\u2019d like to share first"));
		dlg.setPositiveButton(StringsLocalizer.Localize("OK"), null);
		dlg.create().show();
	}
	
	/**
	 * A non-null provider takes over titles, sharing and saving from the built-in paths.
	 * isSaveAllowed decides whether the Save item is added at all.
	 */
	public interface ShareProvider 
	{
		String getShareTitle(int photosCount);
		void shareToApp(String packageName, boolean inlinePhotos, String intentTypeMime, String intentCategory);
		void save(List<AnnotatedQuad> photos);
		boolean isSaveAllowed();
	}
	
	/**
	 * This builds a JSON layout for NataliTaliMemo: one title text item and, in GDPR countries
	 * when a link would be created, a second text with the notice and an underlined "Learn more"
	 * linked to the terms. lockInfo supplies the closing "] }" in both branches, so the JSON is
	 * always complete.
	 */
	public static View getShareTitleView( ShareProvider shareProvider, Context context, int contentCount )
	{
		String shareTitleCaption = (shareProvider != null? shareProvider.getShareTitle(contentCount): getShareTitle(contentCount));
		String lockInfo;
		if (GDPRForms.isGDPRCountry(context) && contentCount > MAX_PHOTOS_FOR_DIRECT_SHARE)
		{
			String lockCaption = String.format("<u>%s</u>", StringsLocalizer.localize("Learn more"));
			String text = "Please note: Anyone with your shared photos link will be able to access and view your photos.";
			String info = String.format("%s %s", StringsLocalizer.localize(text), lockCaption);
			lockInfo = String.format(",  { \"Type\" : \"Text\", \"Text\" : \"" + info + "\", \"Link\" : \"%s\", \"Style\" : \"s\" } ] }", GDPRForms.GDPR_TERMS_LINK);
		}
		else
		{
			lockInfo = "] }";
		}

		String json = String.format("{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"%s\", \"Style\" : \"item\", \"TextColor\" : \"PRIMARY\" } %s", shareTitleCaption, lockInfo);

		View v = new NataliTaliMemo(context, json, null);
		v.setBackgroundColor(Color.WHITE);
		return v;
	}
	
	/**
	 * A count of 3 gives "Share 3 photos via", 1 gives "Share photo via", and 0 or less gives
	 * "Choose how to share".
	 */
	public static String getShareTitle(int photosCount)
	{
		return photosCount > 1?StringsLocalizer.localize("Share %d photos via", photosCount):(photosCount > 0?StringsLocalizer.Localize("Share photo via"):StringsLocalizer.Localize("Choose how to share"));
	}

	/**
	 * This reads the package of the chosen component and keeps "Unknown" when the extra is
	 * missing, because the failed dereference is caught. Subclasses can override getEventName to
	 * log under another event.
	 */
	public static class IntentChosenBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, Intent intent )
		{
			String target = "Unknown";
			try
			{
				ComponentName chosen = intent.getParcelableExtra( Intent.EXTRA_CHOSEN_COMPONENT );
				target = chosen.getPackageName();
			}
			catch(Exception err)
			{
			}

			EventLogger.logEvent( getEventName(), "Target", target );

			// Report the export on the main thread
			Promise.inMainThread(new Runnable() {
				@Override
				public void run() {
					((BaseMainActivity)BaseActivity.getCurrentActivity()).onSuccessfulExport(true);
				}
			});
		}

		protected String getEventName()
		{
			return "SHARE_PHOTOS";
		}
	}

	/** Saves share flag in default user preferences */
	public static void saveSharedOnPrefs()
	{
		Library.getDefaultUserPrefs().put(ShareUtils.PREF_SHARED, true);
		Library.getDefaultUserPrefs().flush();
	}

	/**
	 * The email prompt appears only when no user mail is known and the prompt has not been
	 * completed before; otherwise the photos are saved at once.
	 */
	public static void askForEmailBeforeSave(final ShareProvider shareProvider ,final List<AnnotatedQuad> photos ,final BaseMainActivity activity ) {
		boolean emailGivenForSave = Library.getDefaultUserPrefs().getBoolean("EmailGivenForSave", false);

		if ( TextUtils.isEmpty(CloudUploader.getUserMail()) && !emailGivenForSave)
		{
			AccountView.showMailPromptPopup(activity, CloudUploader.getInstance(), "main/mail_register", "Save your photo(s)", "Access your photos on your computer, too. Enter your email to continue.", "Skip", new Runnable()
					{
						@Override
						public void run()
						{
							// Only this path records the flag. The dismiss path below saves
							// without it, so the prompt can appear again next time; the dismissal
							// here is what saves.
							Library.getDefaultUserPrefs().put("EmailGivenForSave", true);
							Library.getDefaultUserPrefs().flush();
							PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
						}
					}, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss( DialogInterface dialog ) {
							PopupMessageDialogFragment.dismiss(activity.getSupportFragmentManager(), "MAIL_PROMPT");
							savePhotos( shareProvider, photos, activity );
						}
					}, "CAMERAROLL", true);
		}
		else
		{
			savePhotos( shareProvider, photos, activity );
		}
	}

	/**
	 * The provider's save wins; with no provider, the photos are saved through PhotoUtils.
	 */
	private static void savePhotos( ShareProvider shareProvider, List<AnnotatedQuad> photos, BaseMainActivity activity )
	{
		if ( shareProvider != null )
		{
			shareProvider.save( photos );
		} else
		{
			PhotoUtils.savePhotos(activity, photos);
		}
	}

	/**
	 * This receives the generated share data and optional spanned HTML on the main thread.
	 */
	private interface SharePerformer
	{
		void doShare(JSONObject shareData, Spanned htmlText);
	}
}
