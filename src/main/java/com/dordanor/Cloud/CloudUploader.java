/*
 * Keeps a device's album folders mirrored with per-user key prefixes in one S3 bucket, and holds
 * the signed-in account's cached profile, plan and notification state. One instance, made by init
 * and fetched by getInstance, starts a background thread that renews temporary credentials and
 * then, about once a second, calls upload and checkPriorityUploads. Each upload pass broadcasts
 * transfer status, runs a full sync when one was requested, and queues changed album files. Sync
 * lists the bucket, deletes albums marked deleted, and pulls remote files through downloadFile,
 * whose .uploaded marker files hold the S3 modification time of each copy. mS3Path,
 * mFilesLastModTime and mDoingUpload are shared by that thread, login, logout, transfer listeners
 * and sync workers, and login and logout wait for mDoingUpload to clear before switching users.
 */
package com.dordanor.Cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.StorageClass;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dordanor.Application;
import com.dordanor.Content.Album;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Content.Library;
import com.dordanor.Content.UserPrefs;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.Promise;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.iOSTime;
import com.dordanor.Views.UIUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own AWSCredentialsProvider: the S3 client built in the constructor reads the
 * session credentials from getCredentials, renewCredentials keeps filling them in, and refresh
 * does nothing.
 */
public class CloudUploader implements AWSCredentialsProvider {
	// broadcast intents
	public static final String BROADCAST_INTENT_ALBUM_SYNC_START = "CloudUploader.ALBUM_SYNC_START";
	/**
	 * Sent with the album folder name as the Param extra when syncAlbum or sync finishes changing
	 * that album locally, after the folder has been re-parsed.
	 */
	public static final String BROADCAST_INTENT_ALBUM_SYNC_END = "CloudUploader.ALBUM_SYNC_END";
	/**
	 * The matching end broadcast is dropped by broadcast while mNeedSync is set, so receivers hear
	 * it only after the last requested sync. Logout, the coupon unlocks and a rejected family
	 * share token also send it.
	 */
	public static final String BROADCAST_INTENT_GLOBAL_SYNC_START = "CloudUploader.GLOBAL_SYNC_START";
	public static final String BROADCAST_INTENT_GLOBAL_SYNC_END = "CloudUploader.GLOBAL_SYNC_END";
	/**
	 * Carries the JSON text from getUploadStatus as Param. upload sends it only when that text
	 * differs from the last one sent, and sends UPLOAD_DONE instead when the status becomes {}.
	 */
	public static final String BROADCAST_INTENT_UPLOAD_PROGRESS = "CloudUploader.UPLOAD_PROGRESS";
	public static final String BROADCAST_INTENT_UPLOAD_DONE = "CloudUploader.UPLOAD_DONE";
	/**
	 * Sent by checkPriorityUploads when a pass empties the priority list; generateShare blocks
	 * until it arrives.
	 */
	public static final String BROADCAST_INTENT_PRIORITY_UPLOAD_DONE = "CloudUploader.PRIORITY_UPLOAD_DONE";
	/**
	 * renewCredentials sends this only for renewals that were explicitly requested, and also when
	 * a family share token is rejected and its albums are removed.
	 */
	public static final String BROADCAST_INTENT_AFTER_GOT_NEW_CREDENTIALS = "CloudUploader.AFTER_GOT_NEW_CREDENTIALS";
	public static final String BROADCAST_INTENT_NEW_LOGO = "CloudUploader.NEW_LOGO";
	public static final String BROADCAST_INTENT_SUCCESSFUL_EXPORT = "CloudUploader.SUCCESSFUL_EXPORT";
	public static final String BROADCAST_INTENT_NOTIFICATION_UPDATE = "CloudUploader.NOTIFICATION_UPDATE";

	public static final String BROADCAST_INTENT_REFRESH_ALBUMS = "CloudUploader.REFRESH_ALBUMS";

	public static final boolean REAL_DB = true;

	public static final boolean DEV_REAL_DB = false;

	// S3 bucket holding the user content
	static final String BUCKET_NAME = "com.dordanor.usercontent";



	// pref repository namespace
	public static final String PREFS_NAMESPACE = "Cloud";

	/**
	 * Keys in the Cloud prefs namespace. Most of them match field names in the server's user JSON,
	 * so writeUserDetailsToPrefs can copy values straight across. The LOCAL_ keys are written by
	 * this class itself, and getUserDictionary reads the coupon, launch-date and shots-count ones
	 * from the default prefs.
	 */
	public static class Prefs {
		public static final String FIRST_NAME = "FirstName";
		public static final String LAST_NAME = "LastName";
		public static final String BACKUP_PLAN = "BackupPlan";
		public static final String BACKUP_SKU = "BackupSKU";
		public static final String BACKUP_EXPIRED = "BackupExpired";
		public static final String BACKUP_PAYED = "BackupPayed";
		public static final String BACKUP_CANCELLED = "BackupCancelled";
		public static final String BACKUP_IS_TRIAL = "BackupIsTrial";
		public static final String BACKUP_EXPIRE_DATE_SECS = "BackupExpireDate_secs";
		public static final String BACKUP_STARTDATE = "BackupStart";
		public static final String APPSFLYER_CAMPAIGN = "AppsFlyerCampaign";
		public static final String CAMPAIGN_ATTRIBUTION = "CampaignAttribution";

		public static final String LOCAL_COUPON_CODE = "CouponCode"; // used with coupons
		public static final String LOCAL_FIRST_LAUNCH_DATE = "FirstLaunchDate";
		public static final String LOCAL_LAST_LAUNCH_DATE = "LastLaunchDate";
		public static final String LOCAL_SHOTS_COUNT = "ShotsCount";
		public static final String LOCAL_OLD_ACCOUNT_INFO = "OldAccountInfo";
		public static final String USER_UPGRADED = "Upgraded";

		public static final String FAMILY_SHARE_TITLE = "FamilyShareTitle";
		public static final String FAMILY_SHARE_CODE = "FamilyShareCode";
		public static final String FAMILY_SHARE_CODE_EXP = "FamilyShareCodeExpiration";
		public static final String FAMILY_SHARE_INVISIBLE_ALBUMS = "FamilyShareInvisibleAlbums";

		public static final String FAMILY_SHARE_BASE_USER = "FamilyShareBaseUser";

		private Prefs() {}
	}

	/**
	 * Uses the endpoint in the dordanor.storage.url system property if set, otherwise the
	 * cloud_storage_url string resource. Besides backing the transfer utility, it is called
	 * directly for deletes, copies, listings and metadata lookups.
	 */
	private final AmazonS3Client mS3;
	/**
	 * The single object the S3 client reads through getCredentials. afterGotNewCredentials
	 * overwrites its three fields in place, so later requests use the new keys without the client
	 * being rebuilt.
	 */
	private final Credentials mCredentials;
	private final TransferUtility mTransferUtility;
	/**
	 * Set by destroy. The uploader loop checks it at the top of each pass and exits.
	 */
	private boolean mIsZombie;

	/**
	 * A plain flag used as a guard. upload sets it for its whole pass and returns early if it is
	 * already set. tryLogin and logout wait for it to clear and then hold it while they switch
	 * accounts, so no upload pass runs against a half-changed user.
	 */
	private boolean mDoingUpload;
	/**
	 * The last status JSON broadcast. It starts as {}, so nothing is sent until transfers appear.
	 */
	private String mLastUploadStatus;
	/**
	 * Epoch milliseconds parsed from the server's Expiration field. upload renews when fewer than
	 * five minutes remain; while the value is still 0 that is true on the first pass.
	 */
	private long mCredentialsExpiration;
	/**
	 * Time from iOSTime.getTimestamp when a resume last requested a sync; onActivityResume
	 * requests another only once more than 120 has passed.
	 */
	private long mTimeSinceLastSync;

	/**
	 * Starts true. upload renews whenever it is set, and renewCredentials broadcasts
	 * AFTER_GOT_NEW_CREDENTIALS only when it was set on entry.
	 */
	private boolean mNeedRenewCredentials;
	/**
	 * Checked by upload, which runs sync while it is set. sync clears it at its start, so a
	 * request made during a sync causes one more sync on a later pass.
	 */
	private boolean mNeedSync;
	/**
	 * True only while sync runs. getUploadStatus reports it, and performFamilyShareSync skips
	 * starting a second sync while it is set.
	 */
	private boolean mSyncInProgress;
	/**
	 * Wi-Fi state seen by the last upload pass. uploadAlbum uses it to allow files over 1 MiB, and
	 * a change from false to true clears the recorded times.
	 */
	private boolean mWifiMode;

	/**
	 * isDownloaded is false on failure, cancellation or loss of network. A caller can receive it
	 * twice for one file, because a signed-out downloadFile calls back and also returns false;
	 * downloadFileSync and downloadAllFiles guard against this.
	 */
	public interface FileDownloadCallback
	{
		void afterDownload(String localFilePath, boolean isDownloaded);
	}
	/**
	 * Receives only the paths that finished downloading, posted to the Handler of the thread that
	 * called downloadAllFiles.
	 */
	public interface MultiFileDownloadCallback
	{
		void afterDownload(List<String> downloadedFiles);
	}

	/**
	 * Replaced on each init. An earlier instance's uploader thread keeps looping until destroy is
	 * called on that instance.
	 */
	private static CloudUploader sInstance;

	/**
	 * Builds the instance, and that starts the uploader thread at once; getInstance returns null
	 * until this has run.
	 */
	public static CloudUploader init()
	{
		return sInstance = new CloudUploader();
	}

	public static CloudUploader getInstance()
	{
		return sInstance;
	}

	/**
	 * Results of tryChangeUserMail, chosen from the LoginMethods the server lists with an error of
	 * code 104.
	 */
	public enum ChangeMailResult {
		OK,
		MAIL_EXISTS_WITH_PASSWORD,
		MAIL_EXISTS_NO_PASSWORD,
		MAIL_ASSOCIATED_WITH_FB,
	}

	/**
	 * Results of tryChangeUserPhone. PHONE_EXISTS comes from an error of code 112 or 104 whose
	 * LoginMethods include PhoneNumber.
	 */
	public enum ChangePhoneResult
	{
		OK,
		PHONE_EXISTS
	}

	/**
	 * Returned by tryLogin and tryFamilyShareLogin. Several values are picked from the server
	 * error code together with which login inputs were supplied.
	 */
	public enum LoginResult
	{
		LOGIN_OK,
		LOGIN_ERROR_BAD_PASSWORD,
		LOGIN_ERROR_SIGNED_WITH_FB,
		LOGIN_ERROR_UNKNOWN_FB_ID,
		LOGIN_ERROR_UNKNOWN_GOOGLE_ID,
		LOGIN_ERROR_FB_MAIL_IN_USE,
		LOGIN_ERROR_NO_CLOUD,
		LOGIN_ERROR_BAD_OTP,
		LOGIN_ERROR_BLOCKED,
		LOGIN_ERROR_EXPIRED
	}

	/**
	 * Tells downloadFile whether a local file whose marker already matches S3 may be deleted. Only
	 * DELETE_LOCAL_ONLY_OLD has an effect, and syncAlbum picks it when cloud-only mode is on.
	 */
	enum DeleteLocalPolicy
	{
		DELETE_LOCAL_NO,
		DELETE_LOCAL_ONLY_OLD,
		DELETE_LOCAL_YES
	}

	/**
	 * Order matters here. Everything the S3 error handler and the uploader thread read (library,
	 * time map, priority list, credentials) is set before the S3 client is built, and the thread
	 * is started last.
	 */
	private CloudUploader() {
		mLibrary = Library.getDefault();
		mFilesLastModTime = new HashMap<String, Long>();
		mTimeSinceLastSync = iOSTime.getTimestamp();

		mLastUploadStatus = "{}";
		mPriorityUpload = new ArrayList<>();
		mCredentials = new Credentials();
		mNeedRenewCredentials = true;
		mNeedSync = isLoggedIn();
		if (Application.get().isReadOnly()) {
			// A read-only app has no account of its own to sync, so it syncs only when a family
			// share token is stored.
			mNeedSync = (Library.getDefaultUserPrefs(PREFS_NAMESPACE).contains("FamilyShareToken"));
		}

		Application globalContext = Application.get();
		ClientConfiguration cfg = new ClientConfiguration();

		// Caps this client at 4 parallel connections; the transfer utility built on it below
		// shares the limit.
		cfg.setMaxConnections(4);

		// Passing this class as the provider makes getCredentials the credential source for every
		// request.
		mS3 = new AmazonS3Client(this, cfg);
		mS3.setEndpoint(System.getProperty("dordanor.storage.url", globalContext.getString(com.dordanor.base.R.string.cloud_storage_url)));
		mS3.addRequestHandler(new RequestHandler2() {
			@Override
			public void beforeRequest(Request<?> request) {

			}

			@Override
			public void afterResponse(Request<?> request, Response<?> response) {

			}

			// Runs for each failed S3 request. An ExpiredToken error clears mS3Path, which stops
			// uploads, downloads and sync and makes the next upload pass renew, and it also starts
			// a renewal at once on a new thread. Errors arriving after the path is cleared return
			// at the first check and start no further renewals.
			@Override
			public void afterError(Request<?> request, Response<?> response, Exception e) {
				if (mS3Path == null) {
					return;
				}

				try {
					if (e instanceof AmazonS3Exception) {
						AmazonS3Exception s3Exception = (AmazonS3Exception) e;
						Log.d("CloudDev", "s3 error " + s3Exception.getErrorCode());
						if (s3Exception.getErrorCode().equals("ExpiredToken")) {
							mS3Path = null;
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									renewCredentials();
								}
							});
							t.setPriority(Thread.MAX_PRIORITY);
							t.start();
						}
					}

				} catch (Exception exc) {
				}
			}
		});

		mTransferUtility = TransferUtility.builder().s3Client(mS3).context(globalContext).build();

		// Creates the SDK's network-loss handler for the application context before any transfer
		// is started.
		TransferNetworkLossHandler.getInstance(globalContext);

		try {
			// Cancels transfers left in the utility's store by an earlier run. Any failure is
			// ignored so construction still finishes.
			mTransferUtility.cancelAllWithType(TransferType.ANY);
		}
		catch (Exception exc) {
		}

		// Renews credentials first so that mS3Path is set, deletes every stored transfer record,
		// then calls upload and checkPriorityUploads with a one-second sleep between passes until
		// destroy sets mIsZombie.
		mUploaderThread = new Thread(new Runnable() {
			@Override
			public void run() {
				renewCredentials();

				// Removing the records of the transfers cancelled above makes the transfer counts
				// used by upload, uploadAlbum and getUploadStatus reflect only new work.
				for (TransferObserver observer : mTransferUtility.getTransfersWithType(TransferType.ANY)) {
					mTransferUtility.deleteTransferRecord(observer.getId());
				}

				while (Thread.currentThread().getState() != Thread.State.TERMINATED) {
					if (mIsZombie) {
						break;
					}

					upload();
					checkPriorityUploads();

					try {
						Thread.sleep(1000);
					} catch (Exception exc) {
					}
				}

				Log.d("CloudDev", "Uploader thread done");
			}
		});

		mUploaderThread.setPriority(Thread.MAX_PRIORITY);
		mUploaderThread.start();
	}

	/**
	 * Avoids repeating the maker's name. For example, maker "Acme" with model "Acme X1" gives
	 * "Acme X1", and model "X1" also gives "Acme X1".
	 */
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * Copies the known fields of a server user JSON into the Cloud prefs. Fields that are absent
	 * or JSON null are skipped, so a partial object updates only what it carries, and null input
	 * does nothing. Any error stops the copy partway through, skips both flushes at the end, and
	 * is only logged.
	 */
	private void writeUserDetailsToPrefs(JSONObject detailsJSON) {
		if (detailsJSON == null) {
			return;
		}

		try {
			UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
			SharedPreferences bundlePrefs = Application.get().getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
			SharedPreferences.Editor bundlePrefsEditor = bundlePrefs.edit();

			// see if expired
			{
				// The stored flags are compared with the incoming ones before they are overwritten
				// below. ACCOUNT_EXPIRED is logged only on a change from 0 to 1, and ACCOUNT_PAID
				// when the paid value changes to 1 or more.
				int existingExpired = prefs.getInt(Prefs.BACKUP_EXPIRED, 0);
				int newExpired = detailsJSON.optInt(Prefs.BACKUP_EXPIRED, 0);
				int existingPaid = prefs.getInt(Prefs.BACKUP_PAYED, 0);
				int newPaid = detailsJSON.optInt(Prefs.BACKUP_PAYED, 0);

				if (existingExpired == 0 && newExpired == 1) {
					EventLogger.logEvent("ACCOUNT_EXPIRED");
				}

				if (existingPaid != newPaid && newPaid >= 1) {
					// user paid
					EventLogger.logEvent("ACCOUNT_PAID");
				}
			}

			if (!detailsJSON.isNull("FirstName")) {
				prefs.put(Prefs.FIRST_NAME, detailsJSON.getString("FirstName"));
			}
			if (!detailsJSON.isNull("LastName")) {
				prefs.put(Prefs.LAST_NAME, detailsJSON.getString("LastName"));
			}
			if (!detailsJSON.isNull("UserMail")) {
				prefs.put("UserMail", detailsJSON.getString("UserMail"));
			}
			if (!detailsJSON.isNull("PhoneNumber")) {
				// The server field PhoneNumber is stored under UserPhone, which is the key
				// isLoggedIn and getUserPhone read.
				prefs.put("UserPhone", detailsJSON.getString("PhoneNumber"));
			}
			if (!detailsJSON.isNull(Prefs.BACKUP_PLAN)) {
				prefs.put(Prefs.BACKUP_PLAN, detailsJSON.getString(Prefs.BACKUP_PLAN));
			}
			if (!detailsJSON.isNull(Prefs.BACKUP_STARTDATE)) {
				prefs.put(Prefs.BACKUP_STARTDATE, detailsJSON.getLong(Prefs.BACKUP_STARTDATE));
			}
			if (!detailsJSON.isNull("Events")) {
				prefs.put("Events", detailsJSON.getString("Events"));
			}
			if (!detailsJSON.isNull(Prefs.BACKUP_EXPIRE_DATE_SECS)) {
				prefs.put(Prefs.BACKUP_EXPIRE_DATE_SECS, detailsJSON.getLong(Prefs.BACKUP_EXPIRE_DATE_SECS));
			}
			if (!detailsJSON.isNull(Prefs.BACKUP_CANCELLED)) {
				prefs.put(Prefs.BACKUP_CANCELLED, detailsJSON.getInt(Prefs.BACKUP_CANCELLED));
			}
			if (!detailsJSON.isNull("BackupIsInBillingRetry")) {
				prefs.put("BackupIsInBillingRetry", detailsJSON.getInt("BackupIsInBillingRetry"));
			}
			if (!detailsJSON.isNull(Prefs.BACKUP_IS_TRIAL)) {
				prefs.put(Prefs.BACKUP_IS_TRIAL, detailsJSON.getInt(Prefs.BACKUP_IS_TRIAL));
			}
			if (!detailsJSON.isNull(Prefs.BACKUP_PAYED)) {
				prefs.put(Prefs.BACKUP_PAYED, detailsJSON.getInt(Prefs.BACKUP_PAYED));
			}
			if (!detailsJSON.isNull("LaunchCount")) {
				prefs.put("LaunchCount", detailsJSON.getInt("LaunchCount"));
			}
			if (!detailsJSON.isNull("FBName")) {
				prefs.put("FBName", detailsJSON.getString("FBName"));
			}
			if (!detailsJSON.isNull(Prefs.BACKUP_EXPIRED)) {
				prefs.put(Prefs.BACKUP_EXPIRED, detailsJSON.getInt(Prefs.BACKUP_EXPIRED));
			}
			if (!detailsJSON.isNull("BackupRefundExpired")) {
				prefs.put("BackupRefundExpired", detailsJSON.getInt("BackupRefundExpired"));
			}
			if (!detailsJSON.isNull("BackupSKU")) {
				prefs.put("BackupSKU", detailsJSON.getString("BackupSKU"));
			}
			if (!detailsJSON.isNull("PublishAll")) {
				prefs.put("PublishAll", detailsJSON.getInt("PublishAll"));
			}
			if (!detailsJSON.isNull(Prefs.USER_UPGRADED)) {
				// optLong turns a non-numeric value into 0 instead of throwing and ending the
				// copy.
				prefs.put(Prefs.USER_UPGRADED, detailsJSON.optLong(Prefs.USER_UPGRADED, 0));

				// also keep it in the shared bundle prefs, except for mini apps
				if (!Application.get().isMiniApp()) {
					bundlePrefsEditor.putLong(Prefs.USER_UPGRADED, detailsJSON.optLong(Prefs.USER_UPGRADED, 0));
				}
			}
			if (!detailsJSON.isNull("GoogleMail")) {
				prefs.put("GoogleMail", detailsJSON.getString("GoogleMail"));
			}
			// Unlike the other fields, a missing BackupOnCell removes the stored value, so
			// getBackupOnCell falls back to the value in the default prefs.
			if (detailsJSON.has("BackupOnCell")) {
				prefs.put("BackupOnCell", detailsJSON.getBoolean("BackupOnCell"));
			} else {
				prefs.remove("BackupOnCell");
			}

			// store profile entries
			final Iterator<?> keys = detailsJSON.keys();
			// Any key beginning with PROFILE is stored as a string; getString converts numbers, so
			// a value of 30 is stored as "30".
			while (keys.hasNext()) {
				final String key = (String)keys.next();
				if (key.startsWith("PROFILE")) {
					prefs.put(key, detailsJSON.getString(key));
				}
			}

			// family share parameters
			if (!detailsJSON.isNull(Prefs.FAMILY_SHARE_TITLE)) {
				prefs.put(Prefs.FAMILY_SHARE_TITLE, detailsJSON.getString(Prefs.FAMILY_SHARE_TITLE));
			}
			if (!detailsJSON.isNull(Prefs.FAMILY_SHARE_CODE)) {
				prefs.put(Prefs.FAMILY_SHARE_CODE, detailsJSON.getString(Prefs.FAMILY_SHARE_CODE));
			}
			if (!detailsJSON.isNull(Prefs.FAMILY_SHARE_INVISIBLE_ALBUMS)) {
				prefs.put(Prefs.FAMILY_SHARE_INVISIBLE_ALBUMS, detailsJSON.getString(Prefs.FAMILY_SHARE_INVISIBLE_ALBUMS));
			}
			if (!detailsJSON.isNull(Prefs.FAMILY_SHARE_CODE_EXP)) {
				// The family share code expiry is stored as a double, while the other times above
				// are stored as longs.
				prefs.put(Prefs.FAMILY_SHARE_CODE_EXP, detailsJSON.getDouble(Prefs.FAMILY_SHARE_CODE_EXP));
			}

			// Both stores are written out only after every field above was copied without error.
			prefs.flush();
			bundlePrefsEditor.apply();
		} catch (Exception exc) {
			Log.d("CloudDev", exc.toString());
		}
	}

	/**
	 * Android N and later keep a list of locales, and the first one is used; older versions have
	 * only the single locale field.
	 */
	private Locale getCurrentLocale() {
		Locale deviceLocale;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			deviceLocale = Application.get().getResources().getConfiguration().getLocales().get(0);
		} else {
			deviceLocale = Application.get().getResources().getConfiguration().locale;
		}

		return deviceLocale;
	}

	/**
	 * Saves the given fields locally, then adds device context (country, locale, app name and
	 * version, time zone, device name, device id and any stored attribution) and sends everything
	 * as an UpdateUser command. The JSON passed in gets these extra keys. With null, only the
	 * device context is sent. Network work runs on the calling thread, and failures are only
	 * logged.
	 */
	public void updateUserDetails(JSONObject userDataJson) {
		writeUserDetailsToPrefs(userDataJson);
		try {
			PackageInfo pInfo = Application.get().getPackageManager().getPackageInfo(Application.get().getPackageName(), 0);

			JSONObject detailsJSON = null;
			if (userDataJson != null) {
				detailsJSON = userDataJson;
			} else {
				detailsJSON = new JSONObject();
			}

			try {
				Locale current = getCurrentLocale();
				// A failure finding the locale or country only leaves those two keys out; the rest
				// of the update still goes out.
				String country = StringsLocalizer.findUserCountry(Application.get());
				detailsJSON.put("Country", country);
				detailsJSON.put("Locale", current.toString());
			} catch (Exception exc) {
				Log.d("CloudDev", "locale exception");
			}

			detailsJSON.put("AppName", Application.getInternalAppName());
			detailsJSON.put("AppVersion", pInfo.versionName);
			detailsJSON.put("Timezone", TimeZone.getDefault().getID());
			detailsJSON.put("Device", getDeviceName());
			detailsJSON.put("DeviceId", EventLogger.getDeviceId());

			// Attribution values are added only once stored, so the update sent by
			// setInstallAttribution after storing one includes it.
			String campaign = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString(Prefs.APPSFLYER_CAMPAIGN, null);
			if (campaign != null) {
				detailsJSON.put(Prefs.APPSFLYER_CAMPAIGN, campaign);
			}

			String campaignAttribution = Library.getDefaultUserPrefs(CloudUploader.PREFS_NAMESPACE).getString(Prefs.CAMPAIGN_ATTRIBUTION, null);
			if (campaignAttribution != null) {
				detailsJSON.put(Prefs.CAMPAIGN_ATTRIBUTION, campaignAttribution);
			}

			Grease.executeCommand("api/v2/user", "UpdateUser", "User", detailsJSON);

		} catch (Exception exc) {
			Log.d("CloudDev", "Grease error:" + exc.toString());
		}
	}

	// upgrade zone
	public static boolean isBundleUpgraded()
	{
		SharedPreferences bundlePrefs = Application.get().getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
		return bundlePrefs.getLong(Prefs.USER_UPGRADED, 0) == 1;
	}

	/**
	 * True if either stored upgrade flag is 1. Otherwise it is true while a stored unlock-once
	 * expiry lies in the future. For example, an expiry set to now plus 7 days keeps this true for
	 * a week, and after that the method returns false.
	 */
	public static boolean isUpgraded()
	{
		if (isBundleUpgraded()) {
			return true;
		}
		if (Library.getDefaultUserPrefs(PREFS_NAMESPACE).getLong(Prefs.USER_UPGRADED, 0) == 1) {
			return true;
		}

		double until = Library.getDefaultUserPrefs(PREFS_NAMESPACE).getDouble("UnlockOnceExpireDate", 0);
		if (until > 0) {
			return until > iOSTime.getTimestampDouble();
		}

		return false;
	}

	/**
	 * Writes the flag to both stores, which isUpgraded checks in turn.
	 */
	public static void setBundleUpgraded()
	{
		SharedPreferences bundlePrefs = Application.get().getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
		bundlePrefs.edit().putLong(Prefs.USER_UPGRADED, 1).apply();
		Library.getDefaultUserPrefs(PREFS_NAMESPACE).put(Prefs.USER_UPGRADED, 1);
	}

	/**
	 * The plan checks below read flags written by writeUserDetailsToPrefs, and return false
	 * whenever isLoggedIn is false, whatever is stored.
	 */
	public boolean isBackupBillingIssue()
	{
		if (!isLoggedIn()) {
			return false;
		}

		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt("BackupIsInBillingRetry", 0) == 1;
	}

	public boolean isBackupCancelled()
	{
		if (!isLoggedIn()) {
			return false;
		}

		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt(Prefs.BACKUP_CANCELLED, 0) == 1;
	}

	public boolean isFreeTrial()
	{
		if (!isLoggedIn()) {
			return false;
		}

		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt(Prefs.BACKUP_IS_TRIAL, 0) == 1;
	}

	/**
	 * Applies only to an expired account: it returns false unless isExpired also holds.
	 */
	public boolean isRefundExpired()
	{
		if (!isLoggedIn()) {
			return false;
		}

		if (!isExpired()) {
			return false;
		}

		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt("BackupRefundExpired", 0) == 1;
	}

	public static boolean isExpired()
	{
		if (!isLoggedIn()) {
			return false;
		}

		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getInt(Prefs.BACKUP_EXPIRED, 0) == 1;
	}

	/**
	 * Asks the server to verify the stored subscription and saves any User object it returns. All
	 * errors are swallowed, including a null response, and the call blocks on the network.
	 */
	public void verifyReciept()
	{
		try {
			JSONObject res = Grease.executeCommand("api/user", "VerifySubscription");
			JSONObject userDict = null;
			if (!res.isNull("User")) {
				userDict = res.getJSONObject("User");
				writeUserDetailsToPrefs(userDict);
			}
		} catch (Exception exc) {
		}
	}

	/**
	 * Records a purchase. It marks PREMIUM_TIER locally at once, sends the purchase data and then
	 * verifies it on a background thread, and broadcasts refresh_locks so receivers can update
	 * before the server replies. The SKU is the productId field, so {"productId":"X"} gives X, and
	 * unreadable JSON gives UNKNOWN.
	 */
	public void updateUserPlan(final String googlePurchaseJSONString) {
		String productId = "UNKNOWN";
		try {
			JSONObject purchase = new JSONObject(googlePurchaseJSONString);
			productId = purchase.optString("productId", "UNKNOWN");
		} catch (Exception exc) {
			// invalid JSON keeps the default product id
		}

		try {
			final JSONObject detailsJson = new JSONObject();

			detailsJson.put(Prefs.BACKUP_PLAN, "PREMIUM_TIER");
			detailsJson.put(Prefs.BACKUP_STARTDATE, iOSTime.getTimestamp());
			detailsJson.put("AndroidPurchaseData", googlePurchaseJSONString);
			detailsJson.put(Prefs.BACKUP_SKU, productId);
			// Clearing the expired and trial flags locally makes checks such as isExpired and
			// isFreeTrial change straight away, before the server confirms.
			detailsJson.put(Prefs.BACKUP_EXPIRED, 0);
			detailsJson.put(Prefs.BACKUP_IS_TRIAL, 0);
			writeUserDetailsToPrefs(detailsJson);

			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						updateUserDetails(detailsJson);
						// Verification runs after the update on the same thread, so the server
						// already has the purchase data when it verifies.
						verifyReciept();
					} catch (Exception exc) {
					}

				}
			});
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();

			UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
			prefs.put(Prefs.BACKUP_PLAN, "PREMIUM_TIER");
			prefs.put(Prefs.BACKUP_STARTDATE, iOSTime.getTimestamp());
			prefs.flush();

			// let listeners refresh their locks
			Intent intent = new Intent("com.dordanor.refresh_locks");
			LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(intent);

		} catch (Exception exc) {
			Log.d("CloudDev", exc.toString());
		}
	}

	/**
	 * Sends the token on a background thread; mini apps also send their internal app name.
	 * Failures are only logged.
	 */
	public void registerGoogleToken(final String googleToken)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					if (Application.get().isMiniApp()) {
						Grease.executeCommand("api/v2/user", "RegisterGoogleToken",  "GoogleIDToken", googleToken, "AppName", Application.getInternalAppName());
					} else {
						Grease.executeCommand("api/v2/user", "RegisterGoogleToken", "GoogleIDToken", googleToken);
					}
				} catch (Exception exc) {
					Log.d("CloudDev", "RegisterGoogleToken error: " + exc.toString());
				}
			}
		});
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	/**
	 * Sends the push token on a background thread; failures are only logged.
	 */
	public void registerFCMToken(final String token)
	{
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Grease.executeCommand("api/push", "RegisterFCMToken",  "Token", token);
				} catch (Exception exc) {
					Log.d("CloudDev", "RegisterFCMToken error: " + exc.toString());
				}
			}
		});
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	/**
	 * Stores the details on the caller's thread so readers see the new values at once, then sends
	 * them in the background; updateUserDetails writes them once more before sending.
	 */
	public void updateUserDetailsAsync(final JSONObject details) {
		writeUserDetailsToPrefs(details);
		Thread t = new Thread(new Runnable() {
			public void run() {
				updateUserDetails(details);
			}
		});
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
	}

	/**
	 * Installs the session credentials from a server Credentials object and points mS3Path at the
	 * user's folder, or at the family share owner's folder when a FamilyShareUserId is stored. If
	 * parsing fails, the keys assigned before the failure stay and the old expiration is kept, and
	 * the path steps below still run.
	 */
	private void afterGotNewCredentials(JSONObject credentialsJson) {
		try {
			mCredentials.mAccessKeyId = credentialsJson.getString("AccessKeyId");
			mCredentials.mSecretKey = credentialsJson.getString("SecretAccessKey");
			mCredentials.mSessionToken = credentialsJson.getString("SessionToken");
			mCredentialsExpiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz")
				.parse(credentialsJson.getString("Expiration")).getTime();
		}
		catch (Exception exc) {
			Log.d("CloudDev", exc.toString());
		}

		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);

		mS3Path = prefs.getString("UserId", null);

		// The event logger gets the user's own id, set before the family share owner's id may
		// replace mS3Path below.
		EventLogger.setUser(mS3Path);
		EventLogger.setAccessToken(mUserToken);

		if (prefs.contains("FamilyShareUserId")) {
			mS3Path = prefs.getString("FamilyShareUserId", null);
		}

		// Clearing the recorded times makes the next upload pass check every file against its
		// .uploaded marker for the new path.
		synchronized (mFilesLastModTime) {
			mFilesLastModTime.clear();
		}
	}

	/**
	 * With a stored Token, gets temporary credentials for the user, and for the shared account too
	 * when a family share token is stored; then it saves the profile, sends device details and
	 * refreshes A/B variables. Without a Token it creates a new user, stores its token and id, and
	 * searches for older accounts tied to a store purchase. It blocks on the network, and errors
	 * are only logged, leaving mS3Path as it was so the uploader tries again while the path is
	 * null or the expiry is near.
	 */
	private void renewCredentials() {
		// Read and cleared first, so a renewal caused by an expiring or missing path sends no
		// AFTER_GOT_NEW_CREDENTIALS. Only renewals requested through onActivityResume, and the
		// first one after construction, send it.
		boolean isActualRenew = mNeedRenewCredentials;
		mNeedRenewCredentials = false;

		try {
			UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
			String token = prefs.getString("Token", null);
			if (token != null) {
				Log.d("CloudDev", "token exists, userId:" + prefs.getString("UserId", null));
				mUserToken = token;

				// The user's own credentials are fetched even in family share mode, because they
				// are used instead if the share token is rejected.
				JSONObject response = Grease.executeCommand("api/v2/user", "GetTemporaryCredentials");
				Log.d("CloudDev", "got new credentials");

				if (prefs.contains("FamilyShareToken")) {
					Log.d("CloudDev", "got new credentials");

					String familyShareToken = prefs.getString("FamilyShareToken", null);
					JSONObject familyResponse;
					try {
						JSONObject req = new JSONObject();
						req.put("Command", "GetTemporaryCredentials");
						familyResponse = Grease.executeCommandWithToken("api/v2/user", req, familyShareToken);
					} catch (Grease.GreaseException exc) {
						// Codes 1 and 101 are taken as a bad or old share token. The share keys
						// are removed, every album_ folder in the library is deleted, receivers
						// are told that sync ended and credentials changed, and the user's own
						// credentials are installed. Any other error goes on to the outer catch.
						if (exc.getCode() == 1 || exc.getCode() == 101) { // bad/old token
							// remove the family share data
							prefs.remove("FamilyShareToken");
							prefs.remove("FamilyShareUserId");
							prefs.remove(Prefs.FAMILY_SHARE_BASE_USER);
							prefs.flush();

							// delete the shared albums
							File[] files = mLibrary.getPath().listFiles(new FileFilter() {
								@Override
								public boolean accept(File file) {
									if (file.getName().startsWith("album_")) {
										return true;
									} else {
										return false;
									}
								}
							});
							for (File file : files) {
								FileUtils.deleteFile(file, false);
							}

							broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
							broadcast(BROADCAST_INTENT_AFTER_GOT_NEW_CREDENTIALS, "");
						} else {
							throw exc;
						}
						// the family share is gone: the user's own credentials
						familyResponse = new JSONObject().put("Credentials", response.getJSONObject("Credentials"));
					}

					JSONObject user = familyResponse.optJSONObject("User");
					if (user != null) {
						// The stored owner record is where sync reads the list of albums to hide
						// in a read-only app.
						prefs.put(Prefs.FAMILY_SHARE_BASE_USER, user);
					}
					prefs.flush();

					afterGotNewCredentials(familyResponse.getJSONObject("Credentials"));

				} else {
					afterGotNewCredentials(response.getJSONObject("Credentials"));
				}

				// The profile comes from the user's own response, even when the family share
				// credentials were the ones installed.
				if (!response.isNull("User")) {
                    writeUserDetailsToPrefs(response.getJSONObject("User"));
                }

				updateUserDetails(null);
				refreshABTests();

				if (isActualRenew) {
					broadcast(BROADCAST_INTENT_AFTER_GOT_NEW_CREDENTIALS, "");
				}
			} else {
				// There is no token on first run or after logout, so a new account is created
				// here.
				Log.d("CloudDev", "creating new user");
				JSONObject response = Grease.executeCommand("api/v2/user", "CreateUser");
				JSONObject tokenData = response.getJSONObject("AccessToken");
				String newToken = tokenData.getString("Token");
				JSONObject userPart = response.getJSONObject("User");
				String userId = userPart.getString("UserId");
				mUserToken = newToken;

				Log.d("CloudDev", "got token for userId:" + userId);
				prefs.put("Token", newToken);
				prefs.put("UserId", userId);
				// This first launch date is the start time that refreshABTests measures from
				// before it asks for remote variables.
				prefs.put(Prefs.LOCAL_FIRST_LAUNCH_DATE, iOSTime.getTimestamp());
				writeUserDetailsToPrefs(userPart);

				afterGotNewCredentials(response.getJSONObject("Credentials"));
				updateUserDetails(null);
				refreshABTests();
				// Runs only for newly created accounts, to find an earlier account tied to the
				// same store subscription.
				lookForOldAccounts();
			}
		}
		catch (Exception exc) {
			Log.d("CloudDev", exc.toString());
		}
	}

	/**
	 * Does nothing: renewal is driven by the uploader loop and the S3 error handler, not by the
	 * SDK.
	 */
	@Override
	public void refresh() {

	}

	@Override
	public AWSCredentials getCredentials() {
		return mCredentials;
	}

	/**
	 * Adds files to the list that checkPriorityUploads watches. With thumbnailsToo, a full .jpg
	 * whose _thumb2.jpg sibling exists is replaced by that thumbnail, so p1.jpg becomes
	 * p1_thumb2.jpg. Duplicates are skipped. The list only tracks waiting; the files go up through
	 * the normal upload pass.
	 */
	public void addPriorityUploads(ArrayList<File> files, boolean thumbnailsToo) {
		synchronized (mPriorityUpload) {
			for (File file : files) {
				if (thumbnailsToo &&
					file.getName().endsWith(".jpg") &&
					!file.getName().contains("thumb")) {
					File thumb = new File(file.getParent() + "/" + file.getName().replaceAll(".jpg", "_thumb2.jpg"));
					if (thumb.exists()) {
						file = thumb;
					}
				}

				if (!mPriorityUpload.contains(file)) {
					mPriorityUpload.add(file);
				}
			}
		}
	}

	public void destroy() {
		mIsZombie = true;
	}

	/**
	 * Handles a local .deleted marker. It deletes the S3 object whose key is the marker's key
	 * without that suffix, so album_a/p1.jpg.deleted deletes album_a/p1.jpg, and then removes the
	 * marker file so the deletion is not repeated. If the S3 call fails, the marker stays.
	 */
	private void deleteFileFromS3(String s3Key, File listedFile) {
		s3Key = s3Key.replaceAll(".deleted", "");

		try {
			DeleteObjectRequest req = new DeleteObjectRequest(BUCKET_NAME, s3Key);
			mS3.deleteObject(req);

			Log.d("CloudDev", "s3 deleted " + listedFile.getName());
			listedFile.delete();
		} catch (Exception exc) {
		}
	}


	/**
	 * Same as the full version with DELETE_LOCAL_NO, so this overload never deletes local files.
	 */
	public boolean downloadFile(final String localFilePath,
								final Date fileLastModified,
								final boolean downloadOnlyIfAlreadyExists,
								final FileDownloadCallback callback) {
		return downloadFile(localFilePath, fileLastModified, downloadOnlyIfAlreadyExists, DeleteLocalPolicy.DELETE_LOCAL_NO, callback);
	}

	/**
	 * A blocking wrapper that waits on a semaphore released by the first callback only. When
	 * downloadFile returns false no transfer was started, so the callback is called here to give a
	 * result. The AtomicBoolean makes this harmless when downloadFile had already called back.
	 */
	public boolean downloadFileSync(final String localFilePath,
									final Date fileLastModified,
									final boolean downloadOnlyIfAlreadyExists) {
		final Semaphore semaphore = new Semaphore(0);
		final class State {
			boolean success = false;
		}
		final State state = new State();
		final FileDownloadCallback callback = new FileDownloadCallback() {

			private final AtomicBoolean executed = new AtomicBoolean(false);

			@Override
			public void afterDownload(String localFilePath, boolean isDownloaded) {
				// Callback might be called twice
				if (executed.compareAndSet(false, true)) {
					state.success = isDownloaded;
					semaphore.release();
				}
			}
		};
		// if the download wasn't started, report the failure right away
		boolean downloadAccepted = downloadFile(localFilePath, fileLastModified, downloadOnlyIfAlreadyExists, callback);
		if (downloadAccepted) {
			semaphore.acquireUninterruptibly();
			return state.success;
		}
		else {
			callback.afterDownload(localFilePath, false);
			return false;
		}
	}

	/**
	 * Copies an object on the server side within the user's folder; both names are relative to
	 * mS3Path, such as album_a/p1.jpg. Returns false when mS3Path is null or on any S3 error.
	 */
	public boolean copyFile(final String srcFile, final String dstFile) {
		if (mS3Path == null) {
			return false;
		}

		try {
			mS3.copyObject(BUCKET_NAME, String.format("%s/%s", mS3Path, srcFile),
				BUCKET_NAME, String.format("%s/%s", mS3Path, dstFile));

			Log.d("CloudDev", String.format("copy s3 file: %s %s", srcFile, dstFile));

			return true;
		}
		catch (Exception exc) {
			Log.d("CloudDev", String.format("copy s3 file (failed): %s %s", srcFile, dstFile));
			return false;
		}
	}

	/**
	 * Lists every object under the album prefix, 1000 keys per page, until the listing is no
	 * longer truncated, and returns the requested names that were found, matched by the last path
	 * segment. On an error it returns whatever was collected up to that point.
	 */
	public ArrayList<String> filesExistsOnS3(ArrayList<String> filesNames, String album) {
		ArrayList<String> result = new ArrayList<String>();

		if (mS3Path == null) {
			return result;
		}

		try {
			String prefix = mS3Path + "/" + album + "/";
			ListObjectsRequest listObjectsRequest = new ListObjectsRequest(BUCKET_NAME, prefix, null, null, 1000);
			ObjectListing objectListing = null;

			do {
				if (objectListing == null) {
					objectListing = mS3.listObjects(listObjectsRequest);
				} else {
					objectListing = mS3.listNextBatchOfObjects(objectListing);
				}

				if (null != objectListing.getObjectSummaries()) {
					for (S3ObjectSummary s3ObjectSummary : objectListing.getObjectSummaries()) {
						String[] pathParts = s3ObjectSummary.getKey().split("/");
						String filename = pathParts[pathParts.length - 1];
						if (filesNames.contains(filename)) {
							result.add(filename);
						}
					}
				}
			} while (objectListing.isTruncated());
		} catch (Exception exc) {

		}

		return result;
	}

	/**
	 * Returns true only when a transfer was started. Apart from the signed-out case, a false
	 * return means the callback is not called. Only the last folder and the file name of
	 * localFilePath are used, so a library path and an S3 key such as <id>/album_a/p1.jpg both map
	 * to <library>/album_a/p1.jpg and to the key <mS3Path>/album_a/p1.jpg.
	 */
	boolean downloadFile(final String localFilePath,
								final Date fileLastModified,
								final boolean downloadOnlyIfAlreadyExists,
								final DeleteLocalPolicy deletePolicy,
								final FileDownloadCallback callback) {
		if (mS3Path == null) {
			if (callback != null) {
				callback.afterDownload(localFilePath, false);
			}
			return false;
		}

		String filename = localFilePath.substring(localFilePath.lastIndexOf("/") + 1);
		// A path ending in / has no file name, so nothing is downloaded.
		if (filename.length() == 0) {
			return false;
		}

		// split dir name + file name
		String[] pathParts = localFilePath.substring(0, localFilePath.length() - filename.length() - 1).split("/");
		String subfolder = pathParts[pathParts.length - 1];

		final String s3Key = mS3Path + "/" + subfolder + "/" + filename;
		final File localFile = new File(mLibrary.getPath() + "/" + subfolder + "/" + filename);

		if (downloadOnlyIfAlreadyExists) {
			if (!localFile.exists()) {
				return false;
			}
		}

		// Creates the album's .uploaded folder. It holds one marker per file, whose text is the S3
		// last-modified time, in epoch milliseconds, of the copy on the device.
		File uploadedFilesDir = new File(mLibrary.getPath() + "/" + subfolder + "/.uploaded");
		if (!uploadedFilesDir.exists()) {
			uploadedFilesDir.mkdirs();
		}

		final File uploadedFileIndicator = new File(uploadedFilesDir.getAbsolutePath() + "/" + filename);

		// check if already exists - if has the same modification date, don't download again
		if (uploadedFileIndicator.exists()) {
			try (FileReader reader = new FileReader(uploadedFileIndicator)) {
				char[] chars = new char[(int) uploadedFileIndicator.length()];
				reader.read(chars);

				long fileLastModifiedOnS3 = 0;
				try {
					fileLastModifiedOnS3 = Long.parseLong(new String(chars, 0, chars.length));
				} catch (Exception exc) {
				}

				if (fileLastModified != null) {
					if (fileLastModified.getTime() == fileLastModifiedOnS3 &&
						deletePolicy == DeleteLocalPolicy.DELETE_LOCAL_ONLY_OLD) {
						// For example, a file last changed 4 hours ago gives 4.0, which is over
						// 3.0, so it is deleted, while 2 hours keeps it. Sync's
						// downloadOnlyIfAlreadyExists check then stops it being fetched back.
						double hoursSinceLastModifiedLocally = (System.currentTimeMillis() - localFile.lastModified()) / (3600.0 * 1000.0);

						if (hoursSinceLastModifiedLocally > 3.0) {
							Log.d("CloudDev", "local file matches S3, will be deleted:" + subfolder + "/" + filename);
							localFile.delete();
						}
					}

					if (fileLastModified.getTime() > fileLastModifiedOnS3) {
						// the copy on S3 is newer than the local one
						Log.d("CloudDev", "local file outdated:" + filename);
					} else {
						return false;
					}
				}
			} catch (Exception exc) {
				Log.e("CloudDev", "Failure reading " + uploadedFileIndicator, exc);
			}
		}

		// verify not currently downloading
		for (TransferObserver observer : mTransferUtility.getTransfersWithType(TransferType.DOWNLOAD)) {
			if (observer.getKey().equals(s3Key)) {
				return false;
			}
		}

		// made only for a download that starts; the listener deletes it
		final File localFileTemp;
		try {
			// The download goes to a temp file and is copied over the target only on completion,
			// so a failed or partial transfer does not replace an existing copy.
			localFileTemp = File.createTempFile(localFile.getName() + "_", ".tmp");
		}
		catch (IOException ex) {
			Log.e("CloudUploader", "Failure to create temp file for downloading: " + ex.getMessage());
			return false;
		}

		final String albumName = subfolder;
		Log.d("CloudDev", "s3 start download " + albumName + " " + filename);

		TransferListener listener = new TransferListener() {
			@Override
			public void onStateChanged(final int id, TransferState state) {
				// On completion the marker is written first. When no listing time was given, it is
				// written on another thread because it needs an S3 metadata call. Then the temp
				// file is copied into place, its time is recorded, the transfer record is deleted
				// and the callback is told of success.
				if (state == TransferState.COMPLETED) {
					Log.d("CloudDev", "s3 downloaded " + albumName + " " + filename);

					try {
						if (fileLastModified == null) {
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										ObjectMetadata metadata = mS3.getObjectMetadata(BUCKET_NAME, s3Key);

										uploadedFileIndicator.delete();
										try (FileOutputStream outputStream = new FileOutputStream(uploadedFileIndicator)) {
											outputStream.write(Long.toString(metadata.getLastModified().getTime()).getBytes());
										}
									} catch (Exception e) {
										Log.d("CloudDev", e.toString());
									}
								}
							});
							t.setPriority(Thread.MAX_PRIORITY);
							t.start();
						} else {
							uploadedFileIndicator.delete();
							try (FileOutputStream outputStream = new FileOutputStream(uploadedFileIndicator)) {
								outputStream.write(Long.toString(fileLastModified.getTime()).getBytes());
							}
						}
					} catch (Exception exc) {
						Log.d("CloudDev", exc.toString());
					}
					if (!FileUtils.atomicCopyFile(localFileTemp, localFile)) {
						Log.e("CloudUploader", "Unable to copy file into destination");
					}
					localFileTemp.delete();

					// Recording the new local modification time makes uploadAlbum treat the file
					// as already handled, so a downloaded file is not uploaded straight back.
					synchronized (mFilesLastModTime) {
						long modTime = localFile.lastModified();
						mFilesLastModTime.put(s3Key, modTime);
					}

					synchronized (mTransferUtility) {
						mTransferUtility.deleteTransferRecord(id);
					}

					if (callback != null) {
						callback.afterDownload(localFile.getAbsolutePath(), true);
					}
				} else if (state == TransferState.CANCELED || state == TransferState.FAILED || state == TransferState.WAITING_FOR_NETWORK) {
					synchronized (mTransferUtility) {
						mTransferUtility.deleteTransferRecord(id);
					}
					localFileTemp.delete();
					if (callback != null) {
						callback.afterDownload(localFile.getAbsolutePath(), false);
					}
				}
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
			}

			@Override
			public void onError(int id, Exception ex) {
				Log.d("CloudDev", ex.toString());
			}
		};

		mTransferUtility.download(BUCKET_NAME, s3Key, localFileTemp, listener);

		return true;
	}

	/**
	 * Must be called on a thread with a Looper, because the Handler made here delivers the final
	 * callback on that thread. A worker thread starts downloads for the files missing locally,
	 * counts down as each one reports, and polls every 100 ms until the count reaches 0. It then
	 * posts the successful paths, and that post runs even after an error.
	 */
	public void downloadAllFiles(List<String> files, final MultiFileDownloadCallback callback) {
		final Handler handler = new Handler();

		new Thread(new Runnable() {
			private int mFilesInDownload;

			@Override
			public void run() {
				final ArrayList<String> filesToDownload = new ArrayList<>();
				final ArrayList<String> filesDownloaded = new ArrayList<>();

				for (String file : files) {
					File f = new File(file);
					if (!f.exists()) {
						filesToDownload.add(file);
					}
				}

				try {
					FileDownloadCallback afterDownload = new FileDownloadCallback() {
						@Override
						public void afterDownload(String localFilePath, boolean isDownloaded) {
							try {
								synchronized (this) {
									mFilesInDownload--;
									if (isDownloaded) {
										filesDownloaded.add(localFilePath);
									}
								}
							} catch (Exception e) {
							}
						}
					};

					synchronized (this) {
						mFilesInDownload = filesToDownload.size();
					}

					for (String file : filesToDownload) {
						// a download not started (e.g. already under way) counts as done; downloadFile may have called back
						final AtomicBoolean done = new AtomicBoolean(false);
						FileDownloadCallback once = (path, isDownloaded) -> {
							if (done.compareAndSet(false, true)) {
								afterDownload.afterDownload(path, isDownloaded);
							}
						};
						// Without the once wrapper, a signed-out downloadFile that had already
						// called back would lower the count twice and end the wait early.
						if (!downloadFile(file, null, false, once)) {
							once.afterDownload(file, false);
						}
					}

					// There is no timeout, so a transfer that never reports keeps this worker
					// polling.
					while (mFilesInDownload > 0) {
						Thread.sleep(100);
					}
				} catch (Exception e) {
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.afterDownload(filesDownloaded);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Queues one upload using the infrequent-access storage class; read-only apps upload nothing.
	 * A null marker means listedFile is a deleted-album marker sent by upload, and it is removed
	 * locally once it has been uploaded.
	 */
	private void uploadFileToS3(String s3Key, final File listedFile, final File uploadedFileIndicator) {
		if (Application.get().isReadOnly()) {
			return;
		}

		ObjectMetadata objectMetadata = new ObjectMetadata();
		objectMetadata.setStorageClass(StorageClass.StandardInfrequentAccess);

		final TransferObserver observer =
			mTransferUtility.upload(BUCKET_NAME, s3Key, listedFile, objectMetadata);

		// The modification time when the upload was queued. It is recorded as handled on success,
		// so a change made during the upload shows as a newer time and is uploaded again.
		final Long startModTime = listedFile.lastModified();

		observer.setTransferListener(new TransferListener() {
			@Override
			public void onStateChanged(int id, TransferState state) {
				if (state == TransferState.COMPLETED) {
					// Handle a completed upload.
					try {

						// The marker write runs on its own thread because it fetches the object's
						// S3 last-modified time. Storing S3's time lets downloadFile compare it
						// directly with listing times, and the marker written after the file also
						// satisfies checkPriorityUploads' newer-marker test.
						if (uploadedFileIndicator != null) {
							Thread t = new Thread(new Runnable() {
								@Override
								public void run() {
									Log.d("CloudDev", "s3 uploaded " + uploadedFileIndicator.getName());
									try {
										if (listedFile.lastModified() != startModTime) {
											Log.d("CloudDev", "file changed while uploaded " + s3Key);
										}

										synchronized (mFilesLastModTime) {
											mFilesLastModTime.put(s3Key, startModTime);
										}
										String metadata = Long.toString(mS3.getObjectMetadata(BUCKET_NAME, s3Key).getLastModified().getTime());

										try (FileOutputStream outputStream = new FileOutputStream(uploadedFileIndicator)) {
											outputStream.write(metadata.getBytes());
										}
									} catch (Exception e) {
										Log.d("CloudDev", e.toString());
									}
								}
							});
							t.setPriority(Thread.MAX_PRIORITY);
							t.start();
						} else {
							// file uploaded is deletion command - delete file
							listedFile.delete();
						}

						synchronized (mTransferUtility) {
							mTransferUtility.deleteTransferRecord(observer.getId());
						}
					} catch (Exception exc) {
						Log.d("CloudDev", exc.toString() + " key:" + s3Key);
					}

				} else if (state == TransferState.CANCELED || state == TransferState.FAILED) {
					synchronized (mFilesLastModTime) {
						mFilesLastModTime.remove(s3Key);
					}
					synchronized (mTransferUtility) {
						try {
							mTransferUtility.deleteTransferRecord(observer.getId());
						} catch (Exception ex) {
							// the record may already be gone
						}
					}
				}
			}

			@Override
			public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
			}

			@Override
			public void onError(int id, Exception ex) {
			}

		});
	}

	/**
	 * Does a case-insensitive substring match on the server's Events string, so a name contained
	 * in a longer event name also matches. Otherwise it uses EventLogger's record of events logged
	 * on this device.
	 */
	public static boolean eventOccuredToUser(String name) {
		try {
			String names = Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("Events", "");
			if (names == null) {
				return false;
			}

			if (names.toUpperCase().contains(name.toUpperCase())) {
				// event already recorded by the server
				return true;
			}

			if (EventLogger.loggedEvent(name)) {
				// event was logged in past on this device, so event already occured
				return true;
			}
		}
		catch (Exception exc) {
		}

		return false;
	}

	/**
	 * Writes to the default prefs, not the Cloud namespace. getBackupOnCell uses this value,
	 * defaulting to true, only when the server value in the Cloud prefs is absent.
	 */
	public static void setBackupOnCell(boolean backupOnCell) {
		Library.getDefaultUserPrefs().put("BackupOnCell", backupOnCell);
	}

	public static boolean getBackupOnCell() {
		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		return prefs.getBoolean("BackupOnCell", Library.getDefaultUserPrefs().getBoolean("BackupOnCell", true));
	}

	/**
	 * Queues uploads for each changed file in one album folder, and returns false when more than
	 * 100 uploads are pending so that upload rescans the album later. Files over 1 MiB are skipped
	 * unless on Wi-Fi or, for a logged-in user, cellular backup is on. Their time is already
	 * recorded, so they wait until the map is cleared, which happens when Wi-Fi connects.
	 */
	private boolean uploadAlbum(File albumDir) {
		File[] listedFiles = albumDir.listFiles();
		if (listedFiles == null) {
			return true;
		}

		if (mTransferUtility.getTransfersWithType(TransferType.UPLOAD).size() > 100) {
			Log.d("CloudDev", "Too many uploads... Waiting");
			return false;
		}

		boolean wifiOK = mWifiMode || (isLoggedIn() && getBackupOnCell());

		int count = 0;
		String uploadedDirName = albumDir.getPath() + "/.uploaded";
		File uploadedDir = new File(uploadedDirName);
		uploadedDir.mkdir();

		for (File listedFile : listedFiles) {
			if (!listedFile.isFile()) {
				continue;
			}

			File uploadedFileIndicator = new File(uploadedDirName + "/" + listedFile.getName());
			String s3Key = mS3Path + "/" + albumDir.getName() + "/" + listedFile.getName();

			// Seeds a recorded time for files not seen since the map was cleared. A marker newer
			// than the file means it is already on S3, so the file's time is recorded and it is
			// skipped. No marker, or an older one, records 0, which forces an upload. For example,
			// a file at 1000 with a marker at 1200 is skipped, and with a marker at 900 it is
			// uploaded.
			synchronized (mFilesLastModTime) {
				if (uploadedFileIndicator.exists()) {
					if (mFilesLastModTime.get(s3Key) == null) {
						if (uploadedFileIndicator.lastModified() < listedFile.lastModified()) {
							mFilesLastModTime.put(s3Key, 0l);
						}
						else {
							mFilesLastModTime.put(s3Key, listedFile.lastModified());
						}
					}
				}
				else {
					if (mFilesLastModTime.get(s3Key) == null) {
						mFilesLastModTime.put(s3Key, 0l);
					}
				}

				if (mFilesLastModTime.get(s3Key) == listedFile.lastModified()) {
					continue;
				}

				// The time is recorded before queuing, so later passes do not queue the same
				// version again while it is in flight.
				mFilesLastModTime.put(s3Key, listedFile.lastModified());
			}

			try {
				// Deletion markers for single files are sent to S3 at once, on this thread,
				// instead of going through the transfer utility.
				if (listedFile.getPath().endsWith(".deleted")) {
					deleteFileFromS3(s3Key, listedFile);
				} else {
					boolean tooBig = listedFile.length() > 1024 * 1024;
					if (tooBig && !wifiOK) {
						continue;
					}

					uploadFileToS3(s3Key, listedFile, uploadedFileIndicator);

					count++;

					// The pending-upload limit is checked again after every 10 files queued, so
					// one large album cannot push the queue far past 100.
					if (count % 10 == 0) {
						if (mTransferUtility.getTransfersWithType(TransferType.UPLOAD).size() > 100) {
							Log.d("CloudDev", "Too many uploads... Waiting");
							return false;
						}
					}
				}
			} catch (Exception exc) {
				// If queuing throws, the recorded time is dropped so the file is tried again on
				// the next scan.
				synchronized (mFilesLastModTime) {
					mFilesLastModTime.remove(s3Key);
				}
			}
		}

		return true;
	}

	/**
	 * Sends a local broadcast with param as the Param extra. GLOBAL_SYNC_END is dropped while
	 * another sync is pending, so receivers get it only when the last requested sync is over.
	 */
	private void broadcast(String bcastName, String param) {
		if (bcastName.equals(BROADCAST_INTENT_GLOBAL_SYNC_END)) {
			if (mNeedSync) { // if sync was required
				return;
			}
		}

		Log.d("CloudDev", "sending broadingcast:" + bcastName + ":" + param);
		Intent intent = new Intent(bcastName);
		intent.putExtra("Param", param);
		LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(intent);
	}

	/**
	 * Saves cloud-only mode, in which syncAlbum deletes unchanged local copies older than 3 hours
	 * (other than index files), and requests a sync to apply it. Does nothing when logged out.
	 */
	public void activateCloudOnly() {
		if (isLoggedIn()) {
			UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
			prefs.put("CloudOnly", true);
			mNeedSync = true;
		}
	}

	
	/**
	 * Syncs one album. First it downloads the small index files (metadata, reorder, inner
	 * thumbnails and non-potential quads), even when they are missing locally. Then it refreshes
	 * every other object, but only where a local copy exists. It waits until no download is
	 * waiting or running, then re-parses the folder and announces the end if anything was fetched.
	 */
	private void syncAlbum(String albumName)  {
		String prefix = mS3Path + "/" + albumName + "/";
		ListObjectsRequest listObjectsRequest = new ListObjectsRequest(BUCKET_NAME, prefix, null, null, 1000);
		ObjectListing objectListing = null;
		boolean someDownload = false;

		Log.d("CloudDev", "sync album " + albumName);

		boolean cloudOnly = getCloudOnly();

		try {
			ArrayList<S3ObjectSummary> otherSummaries = new ArrayList<S3ObjectSummary>();

			do {
				if (objectListing == null) {
					objectListing = mS3.listObjects(listObjectsRequest);
				} else {
					objectListing = mS3.listNextBatchOfObjects(objectListing);
				}

				if (null != objectListing.getObjectSummaries()) {
					for (S3ObjectSummary s3ObjectSummary : objectListing.getObjectSummaries()) {
						String key = s3ObjectSummary.getKey();
						if (key.contains("metadata.txt") || 
							key.contains("reorder.txt") ||
							(key.contains("inner") && key.contains("_thumb.jpg")) ||
							(key.contains("_quads.txt") && !key.contains("potential")))  {

							// The first download adds the album to mAlbumsInSync, so
							// getUploadStatus reports it, and sends ALBUM_SYNC_START once for the
							// album.
							if (downloadFile(key, s3ObjectSummary.getLastModified(), false, DeleteLocalPolicy.DELETE_LOCAL_NO, null)) {
								if (!someDownload) {
									synchronized (mAlbumsInSync) {
										mAlbumsInSync.add(albumName);
									}
									broadcast(BROADCAST_INTENT_ALBUM_SYNC_START, albumName);
								}
								someDownload = true;
							}
						} else {
							otherSummaries.add(s3ObjectSummary);
						}
					}
				}

				Log.d("CloudDev", "prepating sync list " + Integer.toString(objectListing.getObjectSummaries().size()));

			} while (objectListing.isTruncated());

			for (S3ObjectSummary s3ObjectSummary : otherSummaries) {
				DeleteLocalPolicy deletePolicy = cloudOnly ?
					DeleteLocalPolicy.DELETE_LOCAL_ONLY_OLD :
					DeleteLocalPolicy.DELETE_LOCAL_NO;

				// Passing true means sync does not fetch other files, such as full photos, that
				// are not on the device; it only refreshes existing ones or, in cloud-only mode,
				// trims them.
				if (downloadFile(s3ObjectSummary.getKey(), s3ObjectSummary.getLastModified(), true, deletePolicy, null)) {
					if (!someDownload) {
						synchronized (mAlbumsInSync) {
							mAlbumsInSync.add(albumName);
						}
						broadcast(BROADCAST_INTENT_ALBUM_SYNC_START, albumName);
					}
					someDownload = true;
				}
			}

			// Waits for all downloads rather than just this album's, because the transfer store is
			// shared with the other sync workers.
			while (mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.WAITING).size() > 0 ||
				mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.IN_PROGRESS).size() > 0) {
				Thread.sleep(100);
			}

			if (someDownload) {
				Album.parseDirectory(new File(mLibrary.getPath(), albumName));
				broadcast(BROADCAST_INTENT_ALBUM_SYNC_END, albumName);
			}

			synchronized (mAlbumsInSync) {
				mAlbumsInSync.remove(albumName);
			}
		} catch (Exception exc) {
			Log.d("CloudDev", exc.toString());
		}
	}

	/**
	 * Does a full pass over the user's top-level prefixes. Album folders are listed with a /
	 * delimiter, top-level .deleted keys are taken as album deletions and those albums are deleted
	 * locally. Remote-only and local albums are then synced on a pool of 10 threads, waiting up to
	 * an hour. The finally block clears mSyncInProgress and sends GLOBAL_SYNC_END, which broadcast
	 * holds back if another sync was requested meanwhile.
	 */
	private void sync()  {
		if (mS3Path == null) {
			return;
		}
		mSyncInProgress = true;

		try {
			String userPrefix = mS3Path + "/";

			ArrayList<String> sharedAlbumsToIgnore = new ArrayList<>();

			// handle shared albums to be ignored
			try {
				// In a read-only app, the albums the owner marked invisible, listed with spaces
				// between them in the stored base user, are treated as deleted and removed
				// locally. Pieces of one character or less are ignored, such as those produced by
				// a double space.
				if (Application.get().isReadOnly()) {
					UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);

					if (prefs.contains(Prefs.FAMILY_SHARE_BASE_USER)) {
						JSONObject baseUser = prefs.getJSONObject(Prefs.FAMILY_SHARE_BASE_USER);
						String[] invisibleAlbums = baseUser.optString(Prefs.FAMILY_SHARE_INVISIBLE_ALBUMS).split(" ");
						for (String album : invisibleAlbums) {
							if (album.length() > 1) {
								sharedAlbumsToIgnore.add(album);
							}
						}
					}
				}
			}
			catch (Exception exc) {
			}

			try {
				mNeedSync = false; // new sync requests made during this sync trigger another one

				broadcast(CloudUploader.BROADCAST_INTENT_GLOBAL_SYNC_START, "");

				// With / as the delimiter, S3 returns album folders as common prefixes and only
				// the top-level objects, such as <id>/album_a/ and <id>/album_b.deleted.
				ListObjectsRequest listObjectsRequest = new ListObjectsRequest(BUCKET_NAME, userPrefix, null, "/", 1000);
				ObjectListing objectListing;

				File[] localList = mLibrary.listAlbums(false);

				ArrayList<String> localAlbums = new ArrayList<String>();
				ArrayList<String> finalRemoteList = new ArrayList<String>();
				ArrayList<String> deletedList = new ArrayList<String>();

				if (localList != null) {
					for (File localDir : localList) {
						localAlbums.add(localDir.getName());
					}
				}

				do {
					objectListing = mS3.listObjects(listObjectsRequest);

					// Paging here uses the next marker, which S3 returns when a delimiter is
					// given, as it is in this request.
					listObjectsRequest.setMarker(objectListing.getNextMarker());

					if (null != objectListing.getObjectSummaries()) {
						for (S3ObjectSummary s3ObjectSummary : objectListing.getObjectSummaries()) {
							if (s3ObjectSummary.getKey().endsWith(".deleted")) {
								// Turns <id>/album_b.deleted into album_b.
								String albName = s3ObjectSummary.getKey().replaceAll(".deleted", "");
								albName = albName.replaceAll(mS3Path + "/", "");
								deletedList.add(albName);
							}
						}
					}

					List<String> subDirs = objectListing.getCommonPrefixes();

					if (null != subDirs) {
						for (String oneDir : subDirs) {
							// Removes the user id and every slash, so <id>/album_a/ becomes
							// album_a.
							String albName = oneDir.replaceAll(mS3Path, "");
							albName = albName.replaceAll("/", "");

							// Only albums missing locally go into the remote list; local albums
							// are queued by the second loop below, so each album is synced once.
							if (!deletedList.contains(albName)) {
								if (!localAlbums.contains(albName)) {
									finalRemoteList.add(albName);
								}
							}
						}
					}
				} while (objectListing.isTruncated());

				if (sharedAlbumsToIgnore.size() > 0) {
					for (String albumName : sharedAlbumsToIgnore) {
						if (!deletedList.contains(albumName)) {
							deletedList.add(albumName);
						}
						if (finalRemoteList.contains(albumName)) {
							finalRemoteList.remove(albumName);
						}
					}
				}

				// Each deleted album's local folder is removed between start and end broadcasts,
				// so receivers can refresh it.
				for (String dirName : deletedList) {
					broadcast(BROADCAST_INTENT_ALBUM_SYNC_START, dirName);

					FileUtils.deleteFile(new File(mLibrary.getPath(), dirName), false);

					broadcast(BROADCAST_INTENT_ALBUM_SYNC_END, dirName);
				}

				long start = iOSTime.getTimestamp();

				// Up to 10 albums sync at once; the S3 client itself is capped at 4 connections.
				ExecutorService executor = Executors.newFixedThreadPool(10);

				for (final String albumName : finalRemoteList) {
					executor.execute(new Runnable() {
						@Override
						public void run() {

							syncAlbum(albumName);
						}
					});
				}

				for (final String albumName : localAlbums) {
					if (!deletedList.contains(albumName)) { // check also dirs deleted by server sync...
						executor.execute(new Runnable() {
							@Override
							public void run() {

								syncAlbum(albumName);
							}
						});
					}
				}

				executor.shutdown();
				executor.awaitTermination(1, TimeUnit.HOURS);

				Log.d("CloudDev", "sync time: " + (iOSTime.getTimestamp() - start));

			} catch (Exception exc) {
				Log.d("CloudDev", exc.toString() + " list:" + userPrefix);
			}
		}
		finally {
			mSyncInProgress = false;
			broadcast(CloudUploader.BROADCAST_INTENT_GLOBAL_SYNC_END, "");
		}
	}

	/**
	 * Reads the per-album count of pending full-size photo uploads from a getUploadStatus result,
	 * or 0.
	 */
	public static int getUploadCountForAlbum(String albumName, JSONObject uploadStatus) {
		JSONObject byAlbum = uploadStatus.optJSONObject("Albums");
		if (byAlbum != null) {
			return byAlbum.optInt(albumName, 0);
		}
		return 0;
	}

	/**
	 * Checks the AlbumsInSync array of a getUploadStatus result; a missing or unreadable array
	 * gives false.
	 */
	public static boolean isAlbumInSync(String albumName, JSONObject uploadStatus) {
		if (!uploadStatus.has("AlbumsInSync")) {
			return false;
		}

		try {
			JSONArray albums = uploadStatus.getJSONArray("AlbumsInSync");
			for (int i = 0; i < albums.length(); i++) {
				if (albums.getString(i).equals(albumName)) {
					return true;
				}
			}
		} catch (Exception exc) {
		}

		return false;
	}

	/**
	 * Builds a compact status from pending uploads: BytesLeft, PendingUploads (counting only .jpg
	 * names without thumb), per-album counts and sync flags. Keys with no value are left out, so
	 * an idle uploader gives {}, which upload treats as done. For example, pending album_a/p1.jpg
	 * and album_a/p1_thumb2.jpg give Albums {album_a: 1} and PendingUploads 1.
	 */
	public JSONObject getUploadStatus() {
		JSONObject data = new JSONObject();
		JSONObject byAlbum = new JSONObject();

		try {
			long bytesLeft = 0;

			long pendingUploads = 0;

			for (TransferObserver observer : mTransferUtility.getTransfersWithType(TransferType.UPLOAD)) {
				String key = observer.getKey();
				String[] pathParts = key.split("/");
				String albumName = pathParts[1];
				// a deleted album's marker has no file name
				String fileName = pathParts.length > 2 ? pathParts[2].toLowerCase() : "";

				if (fileName.endsWith(".jpg")) {
					if (!fileName.contains("thumb")) {
						int albumCnt = byAlbum.isNull(albumName) ? 0 : byAlbum.getInt(albumName);
						byAlbum.put(albumName, albumCnt + 1);
						pendingUploads++;
					}
				}

				bytesLeft += observer.getBytesTotal() - observer.getBytesTransferred();
			}

			if (bytesLeft > 0) {
				data.put("BytesLeft", bytesLeft);
			}

			if (pendingUploads > 0) {
				data.put("PendingUploads", pendingUploads);
			}

			if (byAlbum.length() > 0) {
				data.put("Albums", byAlbum);
			}

			if (mSyncInProgress) {
				data.put("SyncInProgress", true);
			}

			synchronized (mAlbumsInSync) {
				if (mAlbumsInSync.size() > 0) {
					data.put("AlbumsInSync", new JSONArray(mAlbumsInSync));
				}
			}

		} catch (Exception exc) {
		}

		return data;
	}

	/**
	 * Checks every network for a connected one of Wi-Fi type, using the older NetworkInfo API.
	 */
	private boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) Application.get().getSystemService(Context.CONNECTIVITY_SERVICE);

		Network[] nets = cm.getAllNetworks();
		if (nets == null) {
			return false;
		}

		for (Network net : nets) {
			NetworkInfo info = cm.getNetworkInfo(net);
			if (info == null) {
				continue;
			}

			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				if (info.isConnected()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * A priority file is done when it no longer exists, or when its .uploaded marker is at least
	 * as new as the file; the marker is written after the upload completes. PRIORITY_UPLOAD_DONE
	 * is sent only when a pass begins with entries and ends with none.
	 */
	private void checkPriorityUploads() {
		synchronized (mPriorityUpload) {
			if (mPriorityUpload.size() == 0) {
				return;
			}

			ArrayList<File> priorityFiles = new ArrayList<>(mPriorityUpload);

			for (File priority : priorityFiles) {
				File uploadedFileIndicator = new File(priority.getParent() + "/.uploaded/" + priority.getName());

				if (!priority.exists()) {
					mPriorityUpload.remove(priority);
				} else if (uploadedFileIndicator.exists()) {
					if (uploadedFileIndicator.lastModified() >= priority.lastModified()) {
						mPriorityUpload.remove(priority);
					}
				}
			}

			if (mPriorityUpload.size() == 0) {
				broadcast(BROADCAST_INTENT_PRIORITY_UPLOAD_DONE, "");
			}
		}
	}

	/**
	 * One pass of the uploader thread. It publishes status changes, then, unless downloads are
	 * running or a pass is already active, renews credentials if needed, runs a requested sync
	 * once no uploads are pending, and queues deleted albums and changed album folders. A pass
	 * that renews credentials does nothing else.
	 */
	private void upload() {
		String newStatus = getUploadStatus().toString();
		if (!newStatus.equalsIgnoreCase(mLastUploadStatus)) {
			if (newStatus.equalsIgnoreCase("{}")) {
				broadcast(CloudUploader.BROADCAST_INTENT_UPLOAD_DONE, "");
			} else {
				broadcast(CloudUploader.BROADCAST_INTENT_UPLOAD_PROGRESS, newStatus);
			}
			mLastUploadStatus = newStatus;
		}

		// Downloads come first: the pass stops here while any download record exists.
		if (mTransferUtility.getTransfersWithType(TransferType.DOWNLOAD).size() > 0) {
			return;
		}

		if (mDoingUpload) {
			return;
		}
		mDoingUpload = true;

		// For example, an expiration 4 minutes away gives 4.0, which is under 5, so this pass
		// renews.
		double minutesLeft = (mCredentialsExpiration - System.currentTimeMillis()) / 60000.0;

		if (mS3Path == null || minutesLeft < 5 || mNeedRenewCredentials) {
			renewCredentials();
			mDoingUpload = false;
			return;
		}

		if (mNeedSync) {
			// Sync waits until pending uploads finish, so the listing does not miss files this
			// device is still sending.
			if (mTransferUtility.getTransfersWithType(TransferType.UPLOAD).size() > 0) {
				Log.d("CloudDev", "sync postponed, upload in progress");
				mDoingUpload = false;
				return;
			}

			sync();
		}

		// Connecting to Wi-Fi clears the recorded times, so files held back as too big for
		// cellular are looked at again.
		boolean newWifi = isWifiConnected();
		if (newWifi && !mWifiMode || (!mWifiMode && newWifi)) {
			synchronized (mFilesLastModTime) {
				mFilesLastModTime.clear(); // trigger upload of all files on new wifi connection/mode
			}
		}
		mWifiMode = newWifi;

		// scan for albums needed to be deleted
		File[] deletedAlbumsList = mLibrary.listDeletedAlbums();
		if (deletedAlbumsList != null) {
			for (File deletedAlbum : deletedAlbumsList) {
				uploadFileToS3(mS3Path + "/" + deletedAlbum.getName(), deletedAlbum, null);
				Log.d("CloudDev", "sync deleted album");
			}
		}

		File[] listedDirs = mLibrary.listAlbumFiles();
		if (listedDirs != null) {
			for (File listedDir : listedDirs) {
				// Album folders are recorded under their bare names in the same map as the file
				// keys. An album not seen yet records 0, so it is scanned.
				Long lastUploadTime = mFilesLastModTime.get(listedDir.getName());
				if (lastUploadTime == null) {
					lastUploadTime = new Long(0);
					synchronized (mFilesLastModTime) {
						mFilesLastModTime.put(listedDir.getName(), lastUploadTime);
					}
				}

				// A folder changed within the last 3 seconds is rescanned on every pass during
				// that window, even though its time is already recorded.
				if (listedDir.lastModified() >= System.currentTimeMillis() - 3000) {
					lastUploadTime = new Long(0);
				}

				if (lastUploadTime < listedDir.lastModified()) {
					Log.d("CloudDev", "start upload album " + listedDir.getName());
					synchronized (mFilesLastModTime) {
						mFilesLastModTime.put(listedDir.getName(), listedDir.lastModified());
					}
					// When uploadAlbum stops at the pending limit, its recorded time is reset to 0
					// so the next pass scans it again.
					if (!uploadAlbum(listedDir)) {
						// in case we waiting too long for uploads
						mFilesLastModTime.put(listedDir.getName(), new Long(0));
					}
					Log.d("CloudDev", "end upload album");
				}
			}
		}

		mDoingUpload = false;
	}

	/**
	 * Requests a sync and clears the recorded times only when more than 120 has passed by
	 * iOSTime.getTimestamp since the last such request. A read-only app syncs only with a family
	 * share token. credentialsChanged makes the next upload pass renew and broadcast.
	 */
	public void onActivityResume(boolean credentialsChanged) {
		if (iOSTime.getTimestamp() - mTimeSinceLastSync > 120) {
			mTimeSinceLastSync = iOSTime.getTimestamp();
			mNeedSync = isLoggedIn();
			if (Application.get().isReadOnly()) {
				mNeedSync = (Library.getDefaultUserPrefs(PREFS_NAMESPACE).contains("FamilyShareToken"));
			}
			synchronized (mFilesLastModTime) {
				mFilesLastModTime.clear();
			}
		}

		if (credentialsChanged) {
			mNeedRenewCredentials = true;
		}
	}

	/**
	 * When a user token is held, sends device details and a SyncUserStats command on a background
	 * thread; failures are only logged.
	 */
	public void onActivityPause() {
		if (mUserToken != null) {
			new Thread(new Runnable() {
				public void run() {
					updateUserDetails(null);
					try {
						Grease.executeCommand("api/v2/user", "SyncUserStats");
					} catch (Exception exc) {
						Log.d("CloudDev", "Grease exception:" + exc.toString());
					}
					Log.d("CloudDev", "done sync user");
				}
			}).start();
		}
	}

	public static boolean isLoggedIn() {
		// a login leaves the account's mail, phone, Facebook name or Google mail here; logout clears them
		return !(getUserMail() + Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserPhone", "") + getUserFBName() + getGoogleMail()).isEmpty();
	}

	public static boolean getCloudOnly() {
		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		return prefs.getBoolean("CloudOnly", false);
	}

	public String getAppName() {
		return Application.getInternalAppName();
	}

	// unique (central) user identifier
	public String getUserId() {
		return  Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserId", null);
	}

	// gmail sign in
	public static String getGoogleMail()
	{
		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		return prefs.getString("GoogleMail", "");
	}

	public static String getUserMail() {
		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		return prefs.getString("UserMail", "");
	}
	
	public String getUserPhone() {
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserPhone", "");
	}

	public String getInstallAttribution()
	{
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.APPSFLYER_CAMPAIGN, null);
	}

	public void setInstallAttribution(String appsFlyerCampaign)
	{
		setInstallAttribution(appsFlyerCampaign, Prefs.APPSFLYER_CAMPAIGN);
	}

	/**
	 * Logs every attribution it receives, but stores only the first one for each key. After
	 * storing, it sends device details, which include the stored value, and refreshes the A/B
	 * variables 4 seconds later.
	 */
	public void setInstallAttribution(String attribution, String key)	{
		if (attribution == null) {
			return;
		}

		EventLogger.logEvent("INSTALL_ATTRIBUTION", "Value", attribution);

		// only load when not existing!
		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		if (prefs.hasKey(key)) {
			return;
		}

		prefs.put(key, attribution);
		prefs.flush();

		new Thread(new Runnable() {
			public void run() {
				try {
					updateUserDetails(null);
					Thread.sleep(4000);
					refreshABTests();
				}
				catch (Exception exc) {
				}
			}
		}).start();
	}

	public void setUserPhoto(String photoUrl) {
		Library.getDefaultUserPrefs(PREFS_NAMESPACE).put("UserFBPhoto", photoUrl);
	}

	public static String getUserPhoto() {
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("UserFBPhoto", "");
	}

	/**
	 * This and the plan checks below are case-insensitive substring tests on the stored SKU. For
	 * example, app_bundle_yearly_x matches both _BUNDLE_ and _YEARLY_, while MONTHLY and the
	 * one-time forms need no underscores around them.
	 */
	public static boolean isBundlePlan() {
		if (!CloudUploader.isLoggedIn()) {
			return false;
		}

		String sku = CloudUploader.getBackupSKU();
		if (sku == null) {
			return false;
		}

		sku = sku.toUpperCase();

		if (sku.contains("_BUNDLE_")) {
			return true;
		}

		return false;
	}

	public static boolean isWebPlan() {
		if (!CloudUploader.isLoggedIn()) {
			return false;
		}

		String sku = CloudUploader.getBackupSKU();
		if (sku == null) {
			return false;
		}

		sku = sku.toUpperCase();

		if (sku.contains("WEB_")) {
			return true;
		}

		return false;
	}

	public static boolean isOnetimePlan() {
		if (!CloudUploader.isLoggedIn()) {
			return false;
		}

		String sku = CloudUploader.getBackupSKU();
		if (sku == null) {
			return false;
		}

		sku = sku.toUpperCase();
		if (sku.contains("ONETIME") || sku.contains("ONE_TIME")) {
			return true;
		}

		return false;
	}

	public static boolean isMonthlyPlan() {
		if (!CloudUploader.isLoggedIn()) {
			return false;
		}

		String sku = CloudUploader.getBackupSKU();
		if (sku == null) {
			return false;
		}

		sku = sku.toUpperCase();
		if (sku.contains("MONTHLY")) {
			return true;
		}

		return  false;
	}

	public static boolean isYearlyPlan() {
		if (!CloudUploader.isLoggedIn()) {
			return false;
		}

		String sku = CloudUploader.getBackupSKU();
		if (sku == null) {
			return false;
		}

		sku = sku.toUpperCase();
		if (sku.contains("_YEARLY_")) {
			return true;
		}

		return false;
	}

	
	public static  String getBackupSKU() {
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.BACKUP_SKU, null);
	}
	
	public static  String getBackupPlan() {
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.BACKUP_PLAN, null);	
	}

	/**
	 * With no stored start date, the current time is returned.
	 */
	public static  Date getBackupPlanStart() {
		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		return prefs.getDate(Prefs.BACKUP_STARTDATE, iOSTime.dateFromDouble(iOSTime.getTimestampDouble()));	
	}

	public static  Date getBackupPlanExpireDate() {
		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		return prefs.getDate(Prefs.BACKUP_EXPIRE_DATE_SECS);
	}

	public static  String getUserFirstName() {
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.FIRST_NAME, "");	
	}

	public static  String getUserLastName() {
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(Prefs.LAST_NAME, "");	
	}
	
	public static  String getPrefStringByKey(String key){
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString(key, "");
	}

	/**
	 * Reads without a default, unlike the string reader above.
	 */
	public static long getPrefLongByKey(String key) {
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getLong(key);
	}

	public static void setPrefLongByKey(String key, long value) {
		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		prefs.put(key, value);
		prefs.flush();
	}

	/**
	 * True while any download record exists, including finished ones whose record has not been
	 * deleted yet.
	 */
	public boolean isDownloading() {
		return (mTransferUtility.getTransfersWithType(TransferType.DOWNLOAD).size() > 0);
	}

	// facebook sign in
	public static  String getUserFBName() {
		return Library.getDefaultUserPrefs(PREFS_NAMESPACE).getString("FBName", "");
	}

	/**
	 * FBName is used when stored. Otherwise the first and last names are joined by a space, so a
	 * user with neither gets a single space.
	 */
	public static  String getUserDisplayName() {
		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);

		return prefs.getString("FBName", prefs.getString(Prefs.FIRST_NAME, "") + " " +
			prefs.getString(Prefs.LAST_NAME, ""));
	}

	/**
	 * Mixes Cloud-namespace values with the coupon, launch-date and shots-count values from the
	 * default prefs; the flags are turned into booleans and missing strings come back as whatever
	 * UserPrefs returns for them.
	 */
	public static Map<String, Object> getUserDictionary() {
		UserPrefs cloudPrefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		UserPrefs prefs = Library.getDefaultUserPrefs();

		Map<String, Object> userMap = new HashMap<String, Object>();

		userMap.put(Prefs.FIRST_NAME, cloudPrefs.getString(Prefs.FIRST_NAME));
		userMap.put(Prefs.LAST_NAME, cloudPrefs.getString(Prefs.LAST_NAME));
		userMap.put(Prefs.BACKUP_PLAN, cloudPrefs.getString(Prefs.BACKUP_PLAN));
		userMap.put(Prefs.BACKUP_SKU, cloudPrefs.getString(Prefs.BACKUP_SKU));
		userMap.put(Prefs.BACKUP_EXPIRED, isExpired());
		userMap.put(Prefs.BACKUP_PAYED, cloudPrefs.getInt(Prefs.BACKUP_PAYED, 0) == 1);
		userMap.put(Prefs.BACKUP_CANCELLED, cloudPrefs.getInt(Prefs.BACKUP_CANCELLED, 0) == 1);
		userMap.put(Prefs.BACKUP_IS_TRIAL, cloudPrefs.getInt(Prefs.BACKUP_IS_TRIAL, 0) == 1);
		userMap.put(Prefs.BACKUP_EXPIRE_DATE_SECS, cloudPrefs.getDateString(Prefs.BACKUP_EXPIRE_DATE_SECS));
		userMap.put(Prefs.BACKUP_STARTDATE, cloudPrefs.getDateString(Prefs.BACKUP_STARTDATE));
		userMap.put(Prefs.USER_UPGRADED, isUpgraded());
		userMap.put(Prefs.APPSFLYER_CAMPAIGN, cloudPrefs.getString(Prefs.APPSFLYER_CAMPAIGN));
		userMap.put(Prefs.CAMPAIGN_ATTRIBUTION, cloudPrefs.getString(Prefs.CAMPAIGN_ATTRIBUTION));
		userMap.put(Prefs.LOCAL_COUPON_CODE, prefs.getString(Prefs.LOCAL_COUPON_CODE));
		userMap.put(Prefs.LOCAL_FIRST_LAUNCH_DATE, prefs.getDateString(Prefs.LOCAL_FIRST_LAUNCH_DATE));
		userMap.put(Prefs.LOCAL_LAST_LAUNCH_DATE, prefs.getDateString(Prefs.LOCAL_LAST_LAUNCH_DATE));
		userMap.put(Prefs.LOCAL_SHOTS_COUNT, prefs.getInt(Prefs.LOCAL_SHOTS_COUNT));

		return userMap;
	}

	//------------------------------ Network -------------------------------------------------------
	public void logout()
	{
		try {
			mTransferUtility.cancelAllWithType(TransferType.ANY);

			while (mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.WAITING).size() > 0 ||
				mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.IN_PROGRESS).size() > 0) {
				while (mDoingUpload) {
					Thread.sleep(100);
				}
			}

			mDoingUpload = true;

			mUserToken = null;
			mS3Path = null;

			synchronized (mFilesLastModTime) {
				mFilesLastModTime.clear();
			}

			Library.getDefaultUserPrefs(PREFS_NAMESPACE).clear();
			Library.getDefaultUserPrefs(PREFS_NAMESPACE).flush();

			UserPrefs prefs = Library.getDefaultUserPrefs();
			prefs.clear();
			// The cleared default prefs get only a new first-launch date.
			prefs.put(Prefs.LOCAL_FIRST_LAUNCH_DATE, iOSTime.getTimestamp());
			prefs.flush();

			File[] files = mLibrary.getPath().listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.getName().startsWith("album_")) {
						return true;
					}
					if (file.getName().startsWith("shared|")) {
						return true;
					}

					return false;
				}
			});
			for (File file : files) {
				FileUtils.deleteFile(file, false);
			}

			renewCredentials();

			mDoingUpload = false;

			broadcast(BROADCAST_INTENT_GLOBAL_SYNC_END, "");
		}
		catch (Exception exc) {
			Log.d("CloudDev", exc.toString());
		}
	}

	/**
	 * Stores the phone locally only after the server accepts it. For codes 112 and 104 it returns
	 * PHONE_EXISTS when the listed login methods include PhoneNumber; every other error is
	 * rethrown.
	 */
	public ChangePhoneResult tryChangeUserPhone(String phone) throws Exception {
		try {
			JSONObject data = new JSONObject();
			data.put("PhoneNumber", phone);

			Log.d("CloudDev", "try to change phone to:" + phone);

			Grease.executeCommand("api/v2/user", "UpdateUser", "User", data);

			Library.getDefaultUserPrefs(PREFS_NAMESPACE).put("UserPhone", phone);

			return ChangePhoneResult.OK;
		} catch (Grease.GreaseException exc) {
			if (exc.getCode() == 112 ||
				exc.getCode() == 104) {
				Log.d("CloudDev", "error code " + exc.getCode());
				if (!exc.getResJSON().getJSONObject("Details").isNull("LoginMethods")) {
					JSONArray list = exc.getResJSON().getJSONObject("Details").getJSONArray("LoginMethods");
					if (list.toString().contains("PhoneNumber")) {
						return ChangePhoneResult.PHONE_EXISTS;
					}
				}
			}

			throw exc;
		}
	}

	/**
	 * Any success means the address exists, and code 103 means it does not; other errors are
	 * rethrown.
	 */
	public boolean checkEmailExists(String mail) throws Exception {
		try {
			Grease.executeCommand("api/v2/user", "CheckEmailExists", "UserMail", mail);
			return true;
		}
		catch (Grease.GreaseException exc) {
			if (exc.getCode() == 103) { // email not found
				return false;
			}

			throw exc;
		}
	}

	/**
	 * Stores now plus the given seconds, such as 604800 for 7 days, and isUpgraded reports true
	 * until that time.
	 */
	public static void unlockOnceForSeconds(double seconds) {
		double until = iOSTime.getTimestampDouble() + seconds;

		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
		prefs.put("UnlockOnceExpireDate", until);
		prefs.flush();
	}

	/**
	 * Converts days to seconds, so 7 becomes 604800, then sends GLOBAL_SYNC_END so its receivers
	 * run again.
	 */
	private void updateUserUnlockOnce(int days) {
		unlockOnceForSeconds(days * 24.0 * 3600.0);
		broadcast(CloudUploader.BROADCAST_INTENT_GLOBAL_SYNC_END, "");
	}

	/**
	 * For an active subscriber it only checks the coupon (errors from that check propagate) and
	 * then throws an ALREADY_SUBSCRIBED error with code 200. Otherwise it redeems the coupon,
	 * applies the effect of its Type, stores the code upper-cased, and fetches a logo in the
	 * background. Returns the type, or an empty string when the response has no Coupon.
	 */
	public String redeemCoupon(final String coupon) throws Exception {
		if (isLoggedIn() && !isExpired()) {
			Grease.executeCommand("api/coupons", "CheckCoupon", "Code", coupon);
			throw new Grease.GreaseException("Already subscribed", 200,
				new JSONObject("{ \"Details\" : { \"Reason\" : \"ALREADY_SUBSCRIBED\" } }"));
		}

		JSONObject data = Grease.executeCommand("api/coupons", "RedeemCoupon", "Code", coupon);

		String couponType = "";
		if (data.has("Coupon")) {
			JSONObject coup = data.getJSONObject("Coupon");
			couponType = coup.getString("Type");

			if (coup.has("ShowBenefits")) {
				if (coup.getInt("ShowBenefits") == 0) {
					UserPrefs prefs = Library.getDefaultUserPrefs();
					prefs.put("NoShowBenefits", 1);
					prefs.flush();
				}
			}

			if (couponType.equalsIgnoreCase("DISCOUNT")) {
				UserPrefs prefs = Library.getDefaultUserPrefs();
				prefs.put("SpecialPlan", 1);
				prefs.flush();
			}
			if (couponType.equalsIgnoreCase("UNLOCK_FOREVER")) {
				UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
				prefs.put(Prefs.USER_UPGRADED, 1L);
				prefs.flush();

				// also keep it in the shared bundle prefs, except for mini apps
				if (!Application.get().isMiniApp()) {
					SharedPreferences bundlePrefs = Application.get().getSharedPreferences(PREFS_NAMESPACE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = bundlePrefs.edit();
					editor.putLong(Prefs.USER_UPGRADED, 1);
					editor.apply();
				}

				broadcast(CloudUploader.BROADCAST_INTENT_GLOBAL_SYNC_END, "");
			}

			if (couponType.equalsIgnoreCase("UNLOCK_ONCE")) {
				updateUserUnlockOnce(7);
			}

			if (couponType.equalsIgnoreCase("FREE_TRIAL_YEAR")) {
				UserPrefs prefs = Library.getDefaultUserPrefs();
				prefs.put("FreeTrialYear", 1);
				prefs.flush();
			}

			// A FREE_SUBSCRIPTION_<n>_YEAR type grants n years. FREE_SUBSCRIPTION_2_YEAR gives 2 ×
			// 365 days from now, and a missing or non-positive n gives 1 year. The plan is
			// recorded first through updateUserPlan with a COUPON_ SKU.
			if (couponType.contains("FREE_SUBSCRIPTION")) {
				updateUserPlan("{ \"productId\" : \"COUPON_" + coupon.toUpperCase() + "\" }");

				String priceString = couponType.replace("FREE_SUBSCRIPTION_", "");
				priceString = priceString.replace("_YEAR", "");
				int price = 1;
				try {
					int checkPrice = Integer.parseInt(priceString);
					if (checkPrice > 0) {
						price = checkPrice;
					}
				}
				catch (Exception exc) {
				}

				double end = iOSTime.getTimestampDouble() + price * (365 * 24 * 3600.0);
				JSONObject endObj = new JSONObject();
				endObj.put(Prefs.BACKUP_EXPIRE_DATE_SECS, end);

				updateUserDetailsAsync(endObj);
			}

			UserPrefs prefs = Library.getDefaultUserPrefs();
			prefs.put(Prefs.LOCAL_COUPON_CODE, coupon.toUpperCase());
			prefs.flush();

			// get logo if exists
			new Thread(new Runnable() {
				public void run() {
					try {
					// The logo's file name is built from coupon text, so its canonical parent must
					// be the library folder itself; a coupon that would place the file anywhere
					// else is skipped.
					File logoFile = new File(mLibrary.getPath(), String.format("%s.png", coupon.toLowerCase()));
					File logoDir = logoFile.getCanonicalFile().getParentFile();
					if (logoDir == null || !logoDir.equals(mLibrary.getPath().getCanonicalFile())) {
						return;
					}
					String url = String.format("https://logos.example/logos/%s.png", coupon.toLowerCase());
					try (InputStream in = new URL(url).openConnection().getInputStream();
						 OutputStream out = new FileOutputStream(logoFile)) {
						byte[] buffer = new byte[1024];
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					}

					// Receivers hear of a new logo only after the whole image has been written.
					broadcast(CloudUploader.BROADCAST_INTENT_NEW_LOGO, "");
					} catch (Exception e) {}
				}
			}).start();
		}

		return couponType;
	}

	/**
	 * Sends a localized message template with a %d placeholder. Returns the phone number in the
	 * form the server sends back, or null for a null response or code 103.
	 */
	public String requestOTP(String phoneNumber, String countryCode) throws Exception {
		try {
			JSONObject res = Grease.executeCommand("api/user", "RequestOtp",
				"PhoneNumber", phoneNumber,
				"CountryCode", countryCode,
				"Text", StringsLocalizer.Localize("Your account verification code is: %d"));
			if (res == null) {
				return null;
			}
			return res.getString("PhoneNumber");
		} catch (Grease.GreaseException exc) {
			if (exc.getCode() == 103) { // not found
				return null;
			}

			throw exc;
		}
	}

	/**
	 * True when the server returned any response; errors are logged and give false.
	 */
	public boolean sendPortalLink() {
		try {
			JSONObject res = Grease.executeCommand("api/portal-link", "SendPortalLink");
			return res != null;
		} catch (Exception e) {
			Log.e("CloudDev", e.getLocalizedMessage());
		}

		return false;
	}

	/**
	 * The address is lower-cased before it is sent and stored. With code 104 the listed login
	 * methods choose the result: Password, then FBBusinessToken, and otherwise
	 * MAIL_EXISTS_NO_PASSWORD.
	 */
	public ChangeMailResult tryChangeUserMail(String mail) throws Exception {
		mail = mail.toLowerCase();

		try {
			JSONObject data = new JSONObject();
			data.put("UserMail", mail);

			Log.d("CloudDev", "try to change mail to:" + mail);

			Grease.executeCommand("api/v2/user", "UpdateUser", "User", data);

			Library.getDefaultUserPrefs(PREFS_NAMESPACE).put("UserMail", mail);

			return ChangeMailResult.OK;
		} catch (Grease.GreaseException exc) {
			if (exc.getCode() != 104) {
				throw exc;
			}

			Log.d("CloudDev", "error code 104");
			if (!exc.getResJSON().getJSONObject("Details").isNull("LoginMethods")) {
				JSONArray list = exc.getResJSON().getJSONObject("Details").getJSONArray("LoginMethods");
				if (list.toString().contains("Password")) {
					return ChangeMailResult.MAIL_EXISTS_WITH_PASSWORD;
				}
				if (list.toString().contains("FBBusinessToken")) {
					return ChangeMailResult.MAIL_ASSOCIATED_WITH_FB;
				}
			}

			return ChangeMailResult.MAIL_EXISTS_NO_PASSWORD;
		}
	}

	public void resetPassword(String mail) throws Exception {
		Grease.executeCommand("api/v2/user", "RequestPasswordReset",  "UserMail", mail);
	}

	/**
	 * Runs a sync on the calling thread unless one is already running, then waits for all
	 * downloads to finish; errors are swallowed.
	 */
	public void performFamilyShareSync() {
		try {
			if (!mSyncInProgress) {
				sync();
			}

			while (mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.WAITING).size() > 0 ||
				mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.IN_PROGRESS).size() > 0) {
				Thread.sleep(100);
			}
		}
		catch (Exception exc) {}
	}

	/**
	 * Codes 102 and 107 in the error body map to EXPIRED, and 108 to BAD_PASSWORD; other errors
	 * are rethrown. On success it stores the share token and owner id, then installs the returned
	 * credentials, which points mS3Path at the owner's folder.
	 */
	public LoginResult tryFamilyShareLogin(String familyCode, JSONObject detailsJSON) throws Exception {
		JSONObject res;
		try {
			res = Grease.executeCommand("api/fs/v2/user", "CreateFamilyShareAccessToken", "FamilySharePin", familyCode);
		} catch (Grease.GreaseException exc) {
			JSONObject details = exc.mResJSON;

			if (details.getInt("Code") == 102) {
				return LoginResult.LOGIN_ERROR_EXPIRED;
			}
			if (details.getInt("Code") == 107) {
				return LoginResult.LOGIN_ERROR_EXPIRED;
			}
			if (exc.getCode() == 108) { // bad password (family share code)
				return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
			}

			throw exc;
		}

		String token = res.getJSONObject("AccessToken").getString("Token");
		String userId = res.getJSONObject("User").getString("UserId");

		Log.d("CloudDev", "got token for userId:" + userId);

		UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);

		prefs.put("FamilyShareToken", token);
		prefs.put("FamilyShareUserId", userId);

		if (!res.isNull("User")) {
			prefs.put(Prefs.FAMILY_SHARE_BASE_USER, res.getJSONObject("User"));
		}

		afterGotNewCredentials(res.getJSONObject("Credentials"));

		return LoginResult.LOGIN_OK;
	}

	/**
	 * Builds one credentials object from whichever login inputs are non-null, optionally tied to
	 * an earlier purchase, and asks for an access token. On success it waits for and holds off the
	 * uploader, cancels all transfers, switches the stored token and user id, and drops the
	 * .uploaded markers unless it is the same user. It then installs credentials, syncs and waits
	 * for downloads. It blocks the calling thread throughout.
	 */
	public LoginResult tryLogin(String mail, String password, String fb, String google, String phone, String otp, String gPlayJson, JSONObject responseParam, JSONObject creditialsJSON) throws Exception {
		JSONObject res;

		try {
			JSONObject data = new JSONObject();

			if (mail != null && password != null) {
				data.put("UserMail", mail);
				data.put("Password", password);

				Log.d("CloudDev", "try to login to:" + mail);
			}
			if (phone != null && otp != null) {
				data.put("PhoneNumber", phone);
				data.put("OTP", otp);

				Log.d("CloudDev", "try to login to:" + mail);
			}
			if (fb != null) {
				data.put("FBBusinessToken", fb);
				Log.d("CloudDev", "try to login to FB");
			}
			if (google != null) {
				data.put("GoogleIDToken", google);
				if (Application.get().isMiniApp()) {
					data.put("AppName", Application.getInternalAppName());
				}

				Log.d("CloudDev", "try to login to Google");
			}

			EventLogger.flushNow();

			boolean clearFiles = true;

			try {
				if (creditialsJSON != null) {
					data.put("BackupIdentifier", creditialsJSON.getString("BackupIdentifier"));
					data.put("BackupOrgPurchaseDate", creditialsJSON.getLong("BackupOrgPurchaseDate"));

					res = Grease.executeCommand("api/v2/user", "CreateAccessToken", "Credentials", data, "UserId", creditialsJSON.getString("UserId"));
				}
				else {
					res = Grease.executeCommand("api/v2/user", "CreateAccessToken", "Credentials", data);
				}
			} catch (Grease.GreaseException exc) {
				JSONObject details = exc.mResJSON;

				// Code 102 is resolved here when possible: a USER_BLOCKED status, then a bad
				// password or a bad OTP, depending on which was sent. Otherwise the outer catch
				// maps it.
				if (details.getInt("Code") == 102) {
					if (details.getJSONObject("Details").getString("Status").equals("USER_BLOCKED")) {
						return LoginResult.LOGIN_ERROR_BLOCKED;
					} else if (data.has("Password")) {
						return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
					} else if (data.has("OTP")) {
						return LoginResult.LOGIN_ERROR_BAD_OTP;
					}
				}

				throw exc;
			}

			// pass the user data back to the caller
			if (gPlayJson == null) { // not when logging in with a Google Play purchase
				if (res != null) {
					if (!res.isNull("User")) {
						JSONObject userDetailsJSON = res.getJSONObject("User");
						try {
							if (responseParam != null) {
								responseParam.put("User", userDetailsJSON);
							}
						}
						catch (Exception exc) {
						}
					}
				}
			}

			// wait to transfers to complete, avoid mixing users with transfers...
			while (mDoingUpload) {
				Thread.sleep(100);
			}
			mDoingUpload = true;

			mTransferUtility.cancelAllWithType(TransferType.ANY);
			while (mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.WAITING).size() > 0 ||
				mTransferUtility.getTransfersWithTypeAndState(TransferType.ANY, TransferState.IN_PROGRESS).size() > 0) {
				Thread.sleep(100);
			}

			// keep local files of same user
			try {
				String newUserId = res.getJSONObject("User").getString("UserId");
				if (mS3Path != null && newUserId != null) {
					if (mS3Path.equalsIgnoreCase(newUserId)) {
						clearFiles = false;
						Log.d("CloudDev", "login to same user id");
					}
				}
			}
			catch (Exception exc) {
			}

			mUserToken = null;

			mS3Path = null;
			synchronized (mFilesLastModTime) {
				mFilesLastModTime.clear();
			}

			// Deleting the markers makes uploadAlbum treat every local file as new, so all of them
			// are uploaded to the new account.
			if (clearFiles) {
				File[] albumDirs = mLibrary.listAlbums(false);
				if (albumDirs != null) {
					for (File albumDir : albumDirs) {
						File uploadedFolder = new File(mLibrary.getPath() + "/" + albumDir.getName() + "/.uploaded");
						FileUtils.deleteFile(uploadedFolder, false);
					}
				}
			}

			mUserToken = res.getJSONObject("AccessToken").getString("Token");
			String userId = res.getJSONObject("User").getString("UserId");

			Log.d("CloudDev", "got token for userId:" + userId);

			UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
			prefs.put("Token", mUserToken);
			prefs.put("UserId", userId);

			if (!res.isNull("User")) {
				JSONObject userObj = res.getJSONObject("User");
				if (!userObj.isNull(Prefs.LOCAL_FIRST_LAUNCH_DATE)) {
					prefs.put(Prefs.LOCAL_FIRST_LAUNCH_DATE, userObj.getLong(Prefs.LOCAL_FIRST_LAUNCH_DATE));
				}
				if (!userObj.isNull("LaunchCount")) {
					prefs.put("LaunchCount", userObj.getInt("LaunchCount"));
				}
				if (!userObj.isNull("UserMail")) {
					prefs.put("UserMail", userObj.getString("UserMail"));
				}
			}

			afterGotNewCredentials(res.getJSONObject("Credentials"));

			if (!res.isNull("User")) {
				writeUserDetailsToPrefs(res.getJSONObject("User"));
			}

			// A store purchase passed at login is recorded after the switch, so it goes to the new
			// account.
			if (gPlayJson != null) {
				res.getJSONObject("User");
				updateUserPlan(gPlayJson);
			}

			sync();

			while (mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.WAITING).size() > 0 ||
				mTransferUtility.getTransfersWithTypeAndState(TransferType.DOWNLOAD, TransferState.IN_PROGRESS).size() > 0) {
				Thread.sleep(100);
			}

			mDoingUpload = false;

			return LoginResult.LOGIN_OK;
		} catch (Grease.GreaseException exc) {
			if (exc.getCode() == 108) {
				Log.d("CloudDev", "error code 1 (bad password)");
				return LoginResult.LOGIN_ERROR_BAD_PASSWORD;
			} else if (exc.getCode() == 102) {
				Log.d("CloudDev", "error code 102 (bad OTP)");
				return google != null ? LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID : LoginResult.LOGIN_ERROR_BAD_OTP;
			} else if (exc.getCode() == 103) {
				Log.d("CloudDev", "error code 103 (unknown business token)");
				return fb != null ? LoginResult.LOGIN_ERROR_UNKNOWN_FB_ID : LoginResult.LOGIN_ERROR_UNKNOWN_GOOGLE_ID;
			} else if (exc.getCode() == 104) {
				Log.d("CloudDev", "error code 104 (mail already used)");
				return LoginResult.LOGIN_ERROR_FB_MAIL_IN_USE;
			}

			throw exc;
		}
	}
	
	
	public String formatPhoneNumber(String phoneNumber, String countryCode) throws Exception {
		JSONObject result = Grease.executeCommand("api/user", "FormatPhoneNumber", "PhoneNumber", phoneNumber, "CountryCode", countryCode);
		return result.getString("PhoneNumber");
	}
	
	/**
	 * The keys are album/file pairs relative to the user's folder, such as album_a/p1.jpg, sent
	 * with the user token. Returns the server's JSON, or null on any error.
	 */
	public JSONObject generateDownloadZipURL(String albumTitle, List<AnnotatedQuad> bestQuads, String email, String template, String message) {
		JSONArray fileNames = new JSONArray();
    	try {
    		for (AnnotatedQuad quad : bestQuads) {
    			File extractedFile = new File(quad.getExtractedFile());
    			String albumName = extractedFile.getParentFile().getName();
    			String fileName = extractedFile.getName();
    			fileNames.put(albumName + "/" + fileName);
    		}

    		return Grease.executeCommand("zip",
    			"ZipKeys",
				"Token", mUserToken,
				"Keys", fileNames,
				"AlbumId", albumTitle,
				"UserMail", email,
				"HTML", template,
				"Subject", message);
		} catch (Exception e) {
    		e.printStackTrace();

    		return null;
		}
	}

	/**
	 * True only when the response Status is OK, compared case-insensitively; errors give false.
	 */
	public boolean generateSlideshow(JSONArray photosData) {
		try {
			JSONObject result = Grease.executeCommand("api/slideshows", "CreateSlideshow", "Photos", photosData);
			return result.optString("Status", "").equalsIgnoreCase("OK");
		}
		catch (Exception exc) {

		}

		return false;
	}

	/**
	 * Blocks until the photos (or their _thumb2 thumbnails) are uploaded, then builds title and
	 * year metadata and creates the share, using the family share token in a read-only app. It
	 * must run off the main thread, because LocalBroadcastManager delivers the releasing receiver
	 * there. Returns null if interrupted or on any error.
	 */
	public JSONObject generateShare(Album album, AnnotatedQuad[] quads, boolean hasHTML) {
		ArrayList<File> pendingUploads = new ArrayList<File>();
		JSONArray fileNames = new JSONArray();

		for (AnnotatedQuad quad : quads) {
			File backFile = new File(quad.getExtractedFile());
			pendingUploads.add(backFile);
			JSONObject metadataJSON;

			try {
				metadataJSON = (JSONObject) Library.NSObjectToJSON(quad.getMetadata());
			} catch (Exception exc) {
				metadataJSON = new JSONObject();
			}

			try {
				String albumName = backFile.getParentFile().getName();
				String fileName = backFile.getName();
				metadataJSON.put("Key", albumName + "/" + fileName);
			} catch (Exception exc) {
			}

			fileNames.put(metadataJSON);
		}

		// The receiver is registered before the files are queued, so a PRIORITY_UPLOAD_DONE sent
		// by the uploader thread in between is not missed.
		final Semaphore semaphore = new Semaphore(0);

		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				semaphore.release();
			}
		};
		LocalBroadcastManager.getInstance(Application.get()).registerReceiver(broadcastReceiver,
			new IntentFilter(CloudUploader.BROADCAST_INTENT_PRIORITY_UPLOAD_DONE));

		addPriorityUploads(pendingUploads, true);
		// Checked once right away, so files already uploaded release the wait without waiting for
		// the next uploader pass.
		checkPriorityUploads();

		try {
			semaphore.acquire(); // wait upload done
		}
		catch (InterruptedException e) {
			return null;
		}

		try {
			JSONObject params = new JSONObject();

			params.put("Command", "CreateShareURLWithMetadata");
			params.put("Photos", fileNames);

			JSONObject metadata = new JSONObject();

			String title = null;
			int year = 0;

			if (album == null) {
				// With no album, the title and year come from the metadata in the folder of the
				// first photo.
				File metadataFile = new File(quads[0].getExtractedFile());
				NSDictionary metadataDict = Album.loadMetadata(metadataFile.getParent());

				title = Album.getTitle(metadataDict);
				if (metadataDict.containsKey("Year")) {
					year = ((NSNumber) metadataDict.get("Year")).intValue();
				}
			} else {
				title = album.getTitle();
				year = album.fromYear();
			}

			if (title != null) {
				metadata.put("TITLE", title);
			}
			if (year > 0) {
				metadata.put("YEAR", year);
			}

			params.put("Metadata", metadata);
			params.put("ReturnHTML", hasHTML);

			if (Application.get().isReadOnly()) {
				UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
				String token = prefs.getString("FamilyShareToken", "");

				JSONObject req = new JSONObject();
				req.put("Photos", fileNames);
				req.put("Metadata", metadata);
				req.put("Command", "CreateShare");
				req.put("ReturnHTML", hasHTML);

				return Grease.executeCommandWithToken("api/share", req, token);
			} else {
				return Grease.executeCommand("api/share", "CreateShare", "Photos", fileNames, "Metadata", metadata, "ReturnHTML", hasHTML);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}

		return null;
	}

	/**
	 * Only sets the flag; the sync runs on the uploader's next pass once no uploads are pending.
	 */
	public void requestSync() {
		mNeedSync = true;
	}


	// AB TESTS
	public void refreshABTests()	{
		try {
			double now = iOSTime.getTimestampDouble();
			double usageTime = now - Library.getDefaultUserPrefs(PREFS_NAMESPACE).getDouble(Prefs.LOCAL_FIRST_LAUNCH_DATE, now);

			if (usageTime < 8) {
				// too early to get such... reschedule to later
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
							Log.d("CloudDev", "postponed GetRemoteVariables");
							refreshABTests();
						}
						catch (Exception e) {
						}
					}
				}).start();

				return;
			}

			Log.d("CloudDev", "performed GetRemoteVariables");

			JSONObject res = Grease.executeCommand("api/remotevar", "GetRemoteVariables");
			JSONObject values = res.getJSONObject("Values");
			Iterator<String> keys = values.keys();
			UserPrefs prefs = Library.getABTestsPrefs();

			prefs.clear();

			while (keys.hasNext()) {
				String key = keys.next();
				Object val = values.get(key);

				prefs.put(key, val);
			}
			prefs.flush();

			JSONArray events = res.getJSONArray("Events");
			for (int i = 0; i < events.length(); i++) {
				JSONObject entry = events.getJSONObject(i);

				String value = entry.optString("Value", null);
				String key = entry.getString("Event");

				if (value != null) {
					EventLogger.logEvent(key, "Var", value);
				} else {
					EventLogger.logEvent(key);
				}
			}
		} catch (Exception exc) {
			Log.d("CloudDev", exc.toString());
		}
	}

	////////////////////// start notifications API
	private final ArrayList<String> mAlbumsInSync = new ArrayList<>();
	/**
	 * Maps icon URL to decoded image; entries are written only inside main-thread callbacks.
	 */
	private final HashMap<String, Bitmap> mBitmapsCache = new HashMap<>();
	private final HashMap<String, File> mGifCache = new HashMap<>();
	/**
	 * Replaced as a whole rather than edited: refreshTopCards swaps in a new array, deleteTopCard
	 * a filtered copy, and getNextTopCard reads the last entry.
	 */
	private JSONArray mCachedTopCards = null;
	/**
	 * Null until the first successful pull; replaced as a whole by pullNotificationsFromServer.
	 */
	private JSONArray mCachedNotifications = null;
	/**
	 * Kept only in memory. Ids added here are filtered out of later pulls of cards and
	 * notifications.
	 */
	private final HashSet<String> mReadNotifications = new HashSet<>();
	private final Library mLibrary;
	/**
	 * Shared map from an S3 key, or a bare album folder name, to the local modification time last
	 * handled. A value of 0 forces an upload, and clearing the map makes the next pass recheck
	 * everything against the markers. Access is synchronized on the map itself.
	 */
	private final HashMap<String, Long> mFilesLastModTime;
	private final Thread mUploaderThread;
	private String mUserToken;
	/**
	 * The user id used as the key prefix, or the family share owner's id. Null means no usable
	 * credentials, which stops uploads, downloads and sync until renewCredentials sets it again.
	 */
	private String mS3Path;
	/**
	 * Files the share flow waits on; synchronized on the list, since both callers and the uploader
	 * thread change it.
	 */
	private final ArrayList<File> mPriorityUpload;

	/**
	 * Retrieve the list of top cards from the server,
	 * and update values in the cache in a background thread.
	 * If new cards have an icon url which is not in the cache,
	 * it is also pulled here.
	 *
	 * @see #getNextTopCard()
	 * @return {@link Promise} which finishes when the present top cards are pulled
	 */
	public Promise<Void> refreshTopCards() {
		// The cache keys are copied on the calling thread, so the worker never reads maps that the
		// main thread writes.
		Set<String> alreadyFetched = new HashSet<>();
		if (mBitmapsCache != null && !mBitmapsCache.isEmpty()) alreadyFetched.addAll(mBitmapsCache.keySet());
		if (mGifCache != null && !mGifCache.isEmpty()) alreadyFetched.addAll(mGifCache.keySet());

		Promise<Void> result = Promise.dummyPromise();
		Promise.runAsync(() -> {
			JSONObject json = Grease.executeCommand("api/topcard", "PullTopCardFeed");
			JSONArray cards = json.getJSONArray("TopCards");

			Map<String, Bitmap> cachedBitmaps = new HashMap<>();
			Map<String, File> cachedGifs = new HashMap<>();
			JSONArray cachedCards = new JSONArray();

			for (int i = 0; i < cards.length(); i++) {
				JSONObject card = cards.getJSONObject(i);
				String identifier = card.getString("Identifier");
				// Read cards are dropped. Cards whose icon is already cached are kept, and only
				// the icon download is skipped.
				if (mReadNotifications.contains(identifier)) {
					continue;
				}
				cachedCards.put(card);
				String iconUrl = card.getString("Icon");

				if (alreadyFetched.contains(iconUrl)) continue;

				// On Android P and later, .gif icons are kept as files; every other icon is
				// decoded to a bitmap.
				if (iconUrl.startsWith("https://") || iconUrl.startsWith("http://")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && iconUrl.endsWith(".gif")) {
						File icon = UIUtils.getFileFromUrl(new URL(iconUrl));
						if (icon != null) {
							cachedGifs.put(iconUrl, icon);
						}
						else {
							cachedGifs.remove(iconUrl);
						}
					}
					else {
						Bitmap icon = UIUtils.getBitmapFromURL(iconUrl);
						if (icon != null) {
							cachedBitmaps.put(iconUrl, icon);
						}
						else {
							cachedBitmaps.remove(iconUrl);
						}
					}
				}
			}
			// Save this data in the main thread to prevent concurrency issues.
			Promise.inMainThread(() -> {
				mCachedTopCards = cachedCards;

				mBitmapsCache.putAll(cachedBitmaps);
				mGifCache.putAll(cachedGifs);

				result.finish(null);
			});
		});
		return result;
	}

	/**
	 * Retrieve the next top card in the queue of cards fetched from the server.
	 * <p>
	 * {@link #refreshTopCards()} must have been called elsewhere to preload the list of cards.
	 *
	 * @return the next top card to display or null if there are none
	 */
	public JSONObject getNextTopCard() {
		if (mCachedTopCards == null || mCachedTopCards.length() == 0) return null;
		try {
			// pick the hindmost (end of array) card
			return mCachedTopCards.getJSONObject(mCachedTopCards.length() - 1);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Removes every card with the id from the local list. Nothing marks it read, so a later
	 * refreshTopCards brings it back unless its id was marked read.
	 */
	public void deleteTopCard(String identifier) {
		if (mCachedTopCards == null) return;
		try {
			JSONArray newCards = new JSONArray();
			for (int i = 0; i < mCachedTopCards.length(); i++) {
				JSONObject topCard = mCachedTopCards.getJSONObject(i);
				if (!topCard.getString("Identifier").equals(identifier)) {
					newCards.put(topCard);
				}
			}
			mCachedTopCards = newCards;
		}
		catch (Exception e) {
		}
	}

	/**
	 * Queries the list of system and push notifications from the server.
	 */
	public void pullNotificationsFromServer() {
		// The network call and filtering run off the main thread. The list is swapped in whole and
		// NOTIFICATION_UPDATE is sent on the main thread. Notifications already marked read are
		// left out.
		Promise.runAsync(() -> {
			JSONObject json = Grease.executeCommand("api/topcard", "PullNotifs");
			// filled before it replaces the list the app reads
			JSONArray cachedNotifications = new JSONArray();
			JSONArray notifications = json.getJSONArray("Notifs");
			final int len = notifications.length();
			for (int i = 0; i < len; i++) {
				JSONObject notificationJson = notifications.getJSONObject(i);
				if (!mReadNotifications.contains(getIdFromNotificationJson(notificationJson))) {
					cachedNotifications.put(notificationJson);
				}
			}
			mCachedNotifications = cachedNotifications;

			Promise.inMainThread(() -> {
				LocalBroadcastManager.getInstance(Application.get())
					.sendBroadcast(new Intent(CloudUploader.BROADCAST_INTENT_NOTIFICATION_UPDATE));
			});
		});
	}
	
	/**
	 * Retrieve the ID from the supplied notification JSON object.
	 * @param json to retrieve the ID for
	 * @return the cached notification identifier, failures return null.
	 */
	public static String getIdFromNotificationJson(JSONObject json) {
		// Protect against a null notification.
		if (json == null) {
			return null;
		}
		
		// Determine notification type.
		try {
			// Push notifications use their id field and top cards their Identifier; any other type
			// gives null.
			String notifType = json.getString("NotifType");
			if ("Push".equalsIgnoreCase(notifType)) {
				return json.getString("id");
			}
			else if ("TopCard".equalsIgnoreCase(notifType)) {
				return json.getString("Identifier");
			}
		}
		catch (JSONException e) {
			Log.w(CloudUploader.class.getSimpleName(), "Unable to pull ID from notification:  " + json.toString());
		}
		return null;
	}
	
	/**
	 * Marks all notifications as read
	 */
	public void markAllNotificationsAsRead() {
		// Marks every cached notification read locally and reports only the Push ids to the
		// server. The cached list is kept, and isNotificationRead filters it.
		try {
			int numNotifications = mCachedNotifications.length();
			// IDs of push messages to report to the server
			List<String> deleteFromServer = new LinkedList<>();
			// mark all local messages as read, collecting remote message
			// IDs
			// as we go.
			for (int i = numNotifications - 1; i >= 0; i--) {
				JSONObject json = mCachedNotifications.getJSONObject(i);
				String id = getIdFromNotificationJson(json);
				mReadNotifications.add(id);
				
				// Report push notifications to the server
				if ("Push".equalsIgnoreCase(json.optString("NotifType"))) {
					deleteFromServer.add(id);
				}
			}
			
			// mark all remote messages as read asynchronously.
			markNotificationAsRead(deleteFromServer.toArray(new String[0]));
		}
		catch (JSONException e) {
			Log.w(CloudUploader.class.getSimpleName(), "Unable to clear all notifications " + e.getMessage());
		}
	}

	/**
	 * Mark the given notifications as read, locally and on the server.
	 * @param id of the notification
	 */
	public void markNotificationAsRead(String... id) {
		markNotificationAsRead(true, id);
	}

	/**
	 * Mark the given notifications as read. If remoteUpdate is set,
	 * the server is updated as well.
	 * @param id of the notification
	 */
	public void markNotificationAsRead(boolean remoteUpdate, String... id) {
		// Cache the read notifications so that they can be marked as read locally.
		final JSONArray ids = new JSONArray();
		// Null ids are skipped, so notifications without a usable id are not sent to the server.
		for (String notifId : id) {
			if (notifId != null) {
				mReadNotifications.add(notifId);
				ids.put(notifId);
			}
		}

		if (!remoteUpdate) return;

		// Use new thread for server update
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Grease.executeCommand("api/v2/user", "UpdateNotifs", "Notifs", ids);
				}
				catch (Exception e) {
					Log.w(CloudUploader.class.getSimpleName(), "Unable to mark notification " + ids +
						" as read: " + e.getMessage());
					e.printStackTrace();
				}
				// Communicate that notification has been marked as read.
				LocalBroadcastManager.getInstance(Application.get()).sendBroadcast(
					new Intent(CloudUploader.BROADCAST_INTENT_NOTIFICATION_UPDATE));
			}
		}).start();
	}

	/**
	 * Check whether the provided JSONObject is in the 
	 * set of read notifications and should be hidden.
	 */
	public boolean isNotificationRead(JSONObject json) {
		return mReadNotifications.contains(getIdFromNotificationJson(json));
	}

	/**
	 * Returns {@code true} if there are cached notifications from the server with {@code NotifType == "Push"}.
	 */
	public boolean hasNotifications() {
		// Stops at the first entry that cannot be parsed and returns false, even if a Push entry
		// comes after it.
		int count = 0;
		if (mCachedNotifications != null) {
			count = mCachedNotifications.length();
		}

		for (int i = 0; i < count; i++) {
			try {
				String type = mCachedNotifications.getJSONObject(i).getString("NotifType");
				if ("Push".equalsIgnoreCase(type)) {
					return true;
				}
			} catch (JSONException e) {
				Log.w("CloudUploader", "Exception parsing notifications " + e.getMessage());
				break;
			}
		}

		return false;
	}

	public JSONArray getNotifications() {
		return mCachedNotifications;
	}

	/**
	 * Get downloaded bitmap icon associated with the given URL, if any.
	 */
	public Bitmap getCachedBitmap(String url) {
		return mBitmapsCache.get(url);
	}

	public File getCachedGif(String url) {
		return mGifCache.get(url);
	}

	public JSONArray getCachedTopCards() {
		return mCachedTopCards;
	}

	/**
	 * Downloads the specified icon and stores it in the cache.
	 *
	 * @param iconUrl url of the icon to be downloaded
	 * @return Promise to the {@code Boolean} representing the success of the query,
	 * finished in the main thread.
	 */
	public Promise<Boolean> loadAndCacheIcon(final String iconUrl) {
		// success reflects the download, not the cache write. The cache write is posted to the
		// main thread before the result's finish is posted.
		Promise<Boolean> result = Promise.dummyPromise();
		Promise.runAsync(() -> {
			boolean success = false;
			if (iconUrl.startsWith("https://") || iconUrl.startsWith("http://")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && iconUrl.endsWith(".gif")) {
					File icon = UIUtils.getFileFromUrl(new URL(iconUrl));
					// the caches are kept in the main thread, as refreshTopCards does
					if (icon != null) {
						Promise.inMainThread(() -> mGifCache.put(iconUrl, icon));
						success = true;
					}
					else {
						Promise.inMainThread(() -> mGifCache.remove(iconUrl));
					}
				}
				else {
					Bitmap icon = UIUtils.getBitmapFromURL(iconUrl);
					if (icon != null) {
						Promise.inMainThread(() -> mBitmapsCache.put(iconUrl, icon));
						success = true;
					}
					else {
						Promise.inMainThread(() -> mBitmapsCache.remove(iconUrl));
					}
				}
			}
			boolean finalSuccess = success;
			Promise.inMainThread(() -> result.finish(finalSuccess));
		});
		return result;
	}

	/**
	 * Skipped once OLD_ACCOUNT_SEARCH has occurred. Asks the billing library for subscriptions
	 * and, if the first one is purchased, looks up server accounts tied to its order id and
	 * purchase time. The account with the highest RealExtractedCount wins, with ties going to the
	 * latest LastLaunchDate, and it is stored with the order id as LOCAL_OLD_ACCOUNT_INFO.
	 */
	public static void lookForOldAccounts() {
		if (eventOccuredToUser("OLD_ACCOUNT_SEARCH")) {
			return;
		}

		BillingClient mBillingClient = BillingClient.newBuilder(Application.get())
			.setListener(new PurchasesUpdatedListener() {
				@Override
				public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
					// not used, just to fulfill lib requirement
					Log.w("BillingDebug", "CloudUploader.onPurchasesUpdated " + billingResult + " / " + purchases);
				}
			})
			.build();

		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
						mBillingClient.endConnection();
						if (list.size() == 0) {
							return;
						}

						Purchase purchase = list.get(0);

						if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
							Log.w("AppBilling", "Found purchase, but not completed: " + purchase);
							return;
						}

						String orderId = purchase.getOrderId();
						long date = purchase.getPurchaseTime();
						// The purchase time in milliseconds is turned into iOSTime's double and
						// then cut to a whole number for the request.
						double iOSTimestamp = iOSTime.dateToDouble(new Date(date));

						Thread t = new Thread(new Runnable() {
							public void run() {
								try {
									JSONObject res = Grease.executeCommand("api/v2/user", "GetUserByReceipt", "BackupIdentifier", orderId, "BackupOrgPurchaseDate", new Long((long) iOSTimestamp));

									// The event is logged only after the server answers, so a
									// failed lookup runs again on a later call.
									EventLogger.logEvent("OLD_ACCOUNT_SEARCH");
									JSONArray users = res.getJSONArray("Array");

									if (users.length() > 0) {
										JSONObject oldUser = users.getJSONObject(0);

										// pick the account with the most extracted photos, then the latest launch
										for (int i = 1; i < users.length(); i++) {
											JSONObject potential = users.getJSONObject(i);
											int potUploads = potential.optInt("RealExtractedCount");
											int oldUploads = oldUser.optInt("RealExtractedCount");

											long potLastTime = potential.optLong("LastLaunchDate");
											long oldLastTime = oldUser.optLong("LastLaunchDate");

											// For example, counts 5 and 5 with launch dates 10 and
											// 20 pick the second account, and counts 6 and 5 pick
											// the first whatever the dates.
											if (potUploads > oldUploads) {
												oldUser = potential;
											} else if (potUploads == oldUploads) {
												if (potLastTime > oldLastTime) {
													oldUser = potential;
												}
											}
										}

										if (oldUser.optString("UserId", null) == null) {
											return;
										}

										// found an account that uses the same purchase
										oldUser.put("BackupIdentifier", orderId);

										UserPrefs prefs = Library.getDefaultUserPrefs(PREFS_NAMESPACE);
										prefs.put(Prefs.LOCAL_OLD_ACCOUNT_INFO, oldUser);
										prefs.flush();

										EventLogger.logEvent("OLD_ACCOUNT_DETECTED", "OtherUserId", oldUser.getString("UserId"));
									}
								} catch (Exception exc) {
									Log.d("CloudDev", exc.toString());
								}
							}
						});
						t.setPriority(Thread.MAX_PRIORITY);
						t.start();
					}
				});
			}

			@Override
			public void onBillingServiceDisconnected() {
				// nothing
			}
		});
	}

	/**
	 * The holder the S3 client reads through getCredentials on each request; its fields are public
	 * so afterGotNewCredentials can assign them in place.
	 */
	private static class Credentials implements AWSSessionCredentials {
		public String mAccessKeyId;
		public String mSecretKey;
		public String mSessionToken;

		@Override
		public String getAWSAccessKeyId() {
			return mAccessKeyId;
		}

		@Override
		public String getAWSSecretKey() {
			return mSecretKey;
		}

		@Override
		public String getSessionToken() {
			return mSessionToken;
		}
	}
}
