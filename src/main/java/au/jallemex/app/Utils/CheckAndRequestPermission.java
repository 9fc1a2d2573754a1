/*
 * Static helpers that check, request and explain Android runtime permissions for the microphone,
 * location, storage or media, camera and notifications. Each has-method reads the current grant
 * state, against either the given activity or MainApplication.sLastActivity with the application
 * context as fallback. Each request-method asks the system under a fixed or caller-given request
 * code, so the host's onRequestPermissionsResult can tell the answers apart. Permission sets and
 * their rationale messages switch at API 33, where media-specific permissions replace the external
 * storage pair. After a denial, isFoundPermissionDenied and isNeverAskSelected read the outcome,
 * and requestPermissionWithSettingsActionDialog can send the user to the app's system settings
 * page.
 */
package au.jallemex.app.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import au.jallemex.app.R;
import au.jallemex.app.app.MainApplication;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class CheckAndRequestPermission {

	/**
	 * Request codes handed to the system; the result callback receives the same number back, so
	 * each value must stay distinct within one host.
	 */
	public final static int MY_PERMISSIONS_REQUEST_STORAGE = 2;
	public final static int MY_PERMISSIONS_REQUEST_LOCATION = 3;
	public final static int MY_PERMISSIONS_RECORD_AUDIO = 5;
	public final static int MY_PERMISSIONS_REQUEST_SETTING = 6;
	public final static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO_AND_STORAGE =7;
	public final static int MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE = 8;
	public final static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 9;
	public final static int MY_PERMISSIONS_REQUEST_CALL_AND_MIC = 10;
	public final static int MY_PERMISSIONS_REQUEST_CAMERA = 11;
	public final static int MY_PERMISSIONS_REQUEST_NOTIFICATION = 55;


	/**
	 * Checks RECORD_AUDIO alone. Any exception thrown by the check is printed and yields false.
	 */
	public static boolean hasCallAndMicPermission(Activity activity) {
		try {
			if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A null activity skips the request silently; the answer arrives under
	 * MY_PERMISSIONS_REQUEST_CALL_AND_MIC.
	 */
	public static void requestCallAndMicPermission(Activity activity) {
		if (activity != null) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_CALL_AND_MIC);
		}
	}

	/**
	 * Requests through the fragment, so the result reaches the fragment's own
	 * onRequestPermissionsResult rather than the activity's.
	 */
	public static void requestCallAndMicPermissionFromDialog(BottomSheetDialogFragment f) {
		f.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_CALL_AND_MIC);
	}

	/**
	 * Same RECORD_AUDIO check as hasCallAndMicPermission; paired with requestMicrophonePermission,
	 * whose answer comes back under MY_PERMISSIONS_REQUEST_RECORD_AUDIO.
	 */
	public static boolean hasRecordAudioPermission(Activity activity) {
		try {
			if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void requestMicrophonePermission(Activity activity) {
		if (activity != null) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
		}
	}

	/**
	 * Checks against the last recorded activity when there is one, else the application context.
	 * From API 34, a grant of FOREGROUND_SERVICE_LOCATION alone also counts, alongside fine or
	 * coarse location; below 34, either of the two location grants suffices. Exceptions are
	 * printed and give false.
	 */
	public static boolean hasTrackingLocationPermission() {
		try {
			boolean permissionGranted = false;
			Context activity = MainApplication.sLastActivity != null ? MainApplication.sLastActivity : MainApplication.getContext();

			if(Build.VERSION.SDK_INT >= 34) {
				if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(activity, android.Manifest.permission.FOREGROUND_SERVICE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					return true;
				}
			}
			else {
				if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					return true;
				}
			}
			return permissionGranted;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Asks for the same set that hasTrackingLocationPermission accepts on the running API level,
	 * under the caller's request code; a null activity makes no request.
	 */
	public static void requestTrackingLocationPermission(Activity activity, int requestCode) {
		if (activity != null) {
			if(Build.VERSION.SDK_INT >= 34) {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.FOREGROUND_SERVICE_LOCATION}, requestCode);
			}
			else {
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
			}
		}
	}

	/**
	 * Fine or coarse location on any API level, resolved against the same context choice as
	 * hasTrackingLocationPermission.
	 */
	public static boolean hasLocationPermission() {
		try {
			Context activity = MainApplication.sLastActivity != null ? MainApplication.sLastActivity : MainApplication.getContext();
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void requestLocationPermission(Activity activity) {
		if (activity != null) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
		}
	}

	/**
	 * Picks the rationale text matching getMediaImagesStoragePermissions: photos-and-videos
	 * wording on API 33 and up, storage wording below. The string is loaded through
	 * MainApplication.sLastActivity.
	 */
	public static String getGrantMsgMediaImagesStoragePermissions() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_photos_and_videos_access_click_on_setting) : MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_storage_access_click_on_setting);
	}

	/**
	 * From API 33 only READ_MEDIA_IMAGES is requested; earlier levels ask for both read and write
	 * external storage. A new array is built on each call.
	 */
	public static String[] getMediaImagesStoragePermissions() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[] {Manifest.permission.READ_MEDIA_IMAGES} : new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}

	public static void requestStoragePermission(Activity activity, int requestCode) {
		activity.requestPermissions(getMediaImagesStoragePermissions(), requestCode);
	}

	/**
	 * Both fragment variants report under MY_PERMISSIONS_REQUEST_STORAGE to the fragment's own
	 * callback.
	 */
	public static void requestStoragePermissionSheetDialog(BottomSheetDialogFragment f) {
		f.requestPermissions(getMediaImagesStoragePermissions(), MY_PERMISSIONS_REQUEST_STORAGE);
	}

	public static void requestStoragePermissionFragment(Fragment f) {
		f.requestPermissions(getMediaImagesStoragePermissions(), MY_PERMISSIONS_REQUEST_STORAGE);
	}

	/**
	 * Requests READ_EXTERNAL_STORAGE alone, whatever the API level, under the caller's code.
	 */
	public static void requestReadExternalStoragePermission(Activity activity, int requestCode) {
		activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
	}

	public static String[] getCameraPermission() {
		return new String[] {Manifest.permission.CAMERA};
	}

	public static void requestCameraPermission(Activity activity) {
		ActivityCompat.requestPermissions(activity, getCameraPermission(), MY_PERMISSIONS_REQUEST_CAMERA);
	}

	/**
	 * Camera plus the same media or storage permissions as getMediaImagesStoragePermissions, split
	 * at API 33.
	 */
	public static String[] getCameraAndStoragePermissions() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES} : new String[] { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	}

	public static String getGrantMsgCameraAndStoragePermissions() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_photos_and_videos_access_click_on_setting) : MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_camera_and_storage_access_click_on_setting);
	}

	public static void requestCameraAndStoragePermission(Activity activity) {
		ActivityCompat.requestPermissions(activity, getCameraAndStoragePermissions(), MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE);
	}

	public static void requestCameraAndStoragePermissionSheetDialog(BottomSheetDialogFragment f) {
		f.requestPermissions(getCameraAndStoragePermissions(), MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE);
	}

	/**
	 * Unlike the sheet-dialog variant, this one tolerates a null fragment and then requests
	 * nothing.
	 */
	public static void requestCameraAndStoragePermissionFromFragment(Fragment f) {
		if(f != null) {
			f.requestPermissions(getCameraAndStoragePermissions(), MY_PERMISSIONS_REQUEST_CAMERA_AND_STORAGE);
		}
	}

	/**
	 * On API 33 and up READ_MEDIA_AUDIO accompanies RECORD_AUDIO; below that, the external storage
	 * read and write pair does.
	 */
	public static String[] getAudioAndStoragePermissions() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO} : new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	}

	/**
	 * Rationale text chosen by the same API 33 split as getAudioAndStoragePermissions.
	 */
	public static String getGrantMsgAudioAndStoragePermissions() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_microphone_access_and_music_and_audioclick_on_setting) : MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_microphone_access_click_on_setting);
	}

	public static void requestAudioAndStoragePermission(Activity activity) {
		ActivityCompat.requestPermissions(activity, getAudioAndStoragePermissions(), MY_PERMISSIONS_REQUEST_RECORD_AUDIO_AND_STORAGE);
	}

	/**
	 * Below API 33, POST_NOTIFICATIONS is not a runtime permission, so nothing is requested; from
	 * 33 on, the request is issued on every call, whether or not the permission is already
	 * granted.
	 */
	public static void requestNotificationPermission(Activity activity) {
		if (Build.VERSION.SDK_INT >= 33) {
			activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_NOTIFICATION);
		}
	}

	/**
	 * Besides answering, it issues the request itself whenever it returns true, which happens on
	 * API 33 or later while POST_NOTIFICATIONS is not granted. Below 33, or when the permission is
	 * already granted, it returns false and asks nothing.
	 */
	public static boolean shouldShowRequestNotificationPermission(Activity activity) {
		if (Build.VERSION.SDK_INT >= 33 && !hasPermissions(activity, Manifest.permission.POST_NOTIFICATIONS)) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, MY_PERMISSIONS_REQUEST_NOTIFICATION);
			return true;
		}
		return false;
	}

	/**
	 * Returns false at the first permission not granted, so a fully granted list or an empty list
	 * gives true. An exception during checking is printed and gives false.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		try {
			if (context != null && permissions != null) {
				for (String permission : permissions) {
					if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
						return false;
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * The dialog is built on the UI thread of MainApplication.sLastActivity, and nothing is shown
	 * when that is null. The given activity is used only when Settings is tapped; Cancel just
	 * dismisses the dialog.
	 */
	public static void requestPermissionWithSettingsActionDialog(final Activity activity, final String msg){
		if(MainApplication.sLastActivity != null) {
			MainApplication.sLastActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						new AlertDialog.Builder(MainApplication.sLastActivity)
								.setTitle(MainApplication.sLastActivity.getResources().getString(R.string.permission_is_denied))
								.setMessage(msg)
								.setCancelable(true)
								.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Action for 'NO' Button
										dialog.dismiss();
									}
								})
								.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Opens this app's details page in system settings; the
										// return arrives in the activity's onActivityResult with
										// MY_PERMISSIONS_REQUEST_SETTING, where the grants can be
										// checked again.
										Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
										activity.startActivityForResult(intent, MY_PERMISSIONS_REQUEST_SETTING);
									}
								})
								.setIcon(R.drawable.ic_notification).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * Returns true when some permission is still denied and the system offers no rationale for it;
	 * granted permissions are skipped. Example: CAMERA denied with rationale false and storage
	 * denied with rationale true turns the flag false, so the result is true. If all are granted,
	 * or the array is empty, the flag stays true and the result is false. Exceptions also give
	 * false.
	 */
	public static boolean isNeverAskSelected(String[] permissions, Activity activity){
		try {
			boolean isNeverAskSelected = true;
			for (String permission: permissions) {
				if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
					isNeverAskSelected = isNeverAskSelected && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
				}
			}
			return !isNeverAskSelected;
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * True if any entry of the grantResults from onRequestPermissionsResult is not
	 * PERMISSION_GRANTED. An empty array gives false, and a null array fails inside the try and
	 * also gives false.
	 */
	public static boolean isFoundPermissionDenied(int[] grantResults){
		try {
			boolean isDeniedFound = false;
			for (int result: grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					isDeniedFound = true;
				}
			}
			return isDeniedFound;
		}catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

}
