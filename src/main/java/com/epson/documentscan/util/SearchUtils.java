/*
 * Checks whether a search can start and drives the prompts that help the user meet its conditions.
 * Those conditions are Wi-Fi on, fine location granted and the network location provider on. A
 * "DO_NOT_ASK" flag for fine location, kept in the "PERMISSION" shared preferences, records a
 * permanent refusal. updateLocationPermissionRequestStatus writes the flag. isShowSettings and the
 * permission dialog read it, both to add settings guidance to the message and to tell the
 * listener. setLocationPreference asks Google Play services to show the system dialog for turning
 * location on when it is off.
 */
package com.epson.documentscan.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.epson.documentscan.R;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public class SearchUtils {

    /**
     * check whether the search can be executed
     *
     * @param activity : Activity
     */
    public static boolean isSearchable(final Activity activity) {
        // The checks run in this order and stop at the first false, so the location checks are
        // skipped when Wi-Fi is off.
        return WifiHelper.isWifiEnabled(activity)
                && checkLocationPermission(activity)
                && checkLocationPreference(activity);
    }

    public static boolean checkLocationPermission(final Activity activity) {
        final String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        // Only the first element of the one-item array is checked.
        return activity.checkSelfPermission(permissions[0])
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean checkLocationPreference(final Activity activity) {
        try {
            final LocationManager manager = (LocationManager) activity.
                    getSystemService(Context.LOCATION_SERVICE);
            // Only the network provider counts; a device with only GPS enabled returns false here.
            return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (final SecurityException e) {
            return false;
        }
    }

    /**
     * The OK callback re-reads the stored refusal flag when clicked, passing true when the user
     * can only grant the permission from the app's settings.
     */
    public static void showLocationPermissionDialog(final Activity activity, final onClickDialogButtonResultListener listener) {
        final String setMessage = setLocationPermissionMessage(activity);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.str_need_location_setting_title)
                .setMessage(setMessage)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClickPositive(isShowSettings(activity));
                    }
                }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.cancel();
                    if (listener != null) {
                        listener.onClickNegative();
                    }
                });

        final AlertDialog alert = builder.create();
        // With back and outside touches disabled, the user must press one of the two buttons; with
        // a non-null listener, exactly one callback fires.
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Gives the user the location-setting message with Next and Cancel, and reports which button
     * was pressed; it changes no settings itself.
     */
    public static void showLocationPreferenceDialog(final Activity activity, final onClickDialogButtonListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.str_need_location_setting_title)
                .setMessage(R.string.str_need_location_setting)
                .setPositiveButton(R.string.str_next, (dialog, which) -> {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onClickPositive();
                    }
                }).setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.cancel();
                    if (listener != null) {
                        listener.onClickNegative();
                    }
                });

        final AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    public static void setLocationPreference(final Activity activity) {
        // Used only to describe the needed settings for the check below; no location updates are
        // requested.
        final LocationRequest locationRequest = new LocationRequest().setPriority(
                LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(activity);
        final LocationSettingsRequest request = builder.build();
        // Only failure is handled; when location settings already satisfy the request, nothing
        // happens.
        final Task<LocationSettingsResponse> task = client.checkLocationSettings(request);
        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull final Exception e) {
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // The system shows its enable-location dialog, and the user's choice comes
                        // back to this activity's onActivityResult with request code 4. Failures
                        // that cannot be resolved are ignored.
                        resolvable.startResolutionForResult(activity, 4);
                    } catch (final IntentSender.SendIntentException ignored) {
                        // do nothing
                    }
                }
            }
        });
    }

    private static String setLocationPermissionMessage(final Activity activity) {
        // Blank-line separator placed between the base message and the settings guidance.
        final String need_permission = "\n\n";
        final String permissionPrefix = activity.getString(R.string.dialog_permission_settings);
        final String settingMessage = activity.getString(R.string.dialog_permission_function_location);
        // The settings template is a format string; the location function name is filled into it.
        final String need_permission_setting = String.format(permissionPrefix, settingMessage);

        String setMessage = activity.getString(R.string.str_need_location_permission);
        // Guidance is appended only after a permanent refusal was recorded; otherwise the plain
        // request message is shown.
        if (isShowSettings(activity)) {
            setMessage = setMessage + need_permission + need_permission_setting;
        }

        return setMessage;
    }

    /**
     * Whether the permission settings are shown
     *
     * @param activity : Activity
     * @return : boolean
     */
    public static boolean isShowSettings(final Activity activity) {
        return isRefuseLocationPermission(activity);
    }

    /**
     * Update location permission request status
     *
     * @param activity : activity
     */
    public static void updateLocationPermissionRequestStatus(final Activity activity) {
        // Once recorded, the flag is left as is; nothing in this class clears it.
        if (isRefuseLocationPermission(activity)) {
            // show settings
            return;
        }

        // shouldShowRequestPermissionRationale also returns false before the permission was ever
        // requested. Calling this method then would record the flag as well.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            final SharedPreferences prefs = activity.getSharedPreferences(
                    "PERMISSION", Activity.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("DO_NOT_ASK." + Manifest.permission.ACCESS_FINE_LOCATION, true);
            editor.apply();
        }
    }

    /**
     * Returns false when nothing was stored yet, so a fresh install counts as not refused.
     */
    private static boolean isRefuseLocationPermission(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("PERMISSION",
                Activity.MODE_PRIVATE);
        return prefs.getBoolean("DO_NOT_ASK." + Manifest.permission.ACCESS_FINE_LOCATION, false);
    }

    /**
     * Callback for the location-setting dialog; it is notified only when the listener is non-null.
     */
    public interface onClickDialogButtonListener {
        void onClickPositive();

        void onClickNegative();
    }

    /**
     * Callback for the permission dialog; isShowSettings is true when the permission must be
     * granted from the app's settings.
     */
    public interface onClickDialogButtonResultListener {
        void onClickPositive(boolean isShowSettings);

        void onClickNegative();
    }
}
