/*
 * Static helpers that read and write app settings in shared preferences. The local-times flag goes
 * directly to the default SharedPreferences. First-run, terms acceptance, analytics and the
 * registration ID go through PrefsStore. A registration ID is saved together with the app version
 * code, and getRegistrationId returns it only while the installed version code still matches.
 * resetPrefsKeepTos clears everything but keeps terms acceptance.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.common.base.Optional;
import com.oblevex.commons.TimeZones;

import java.util.TimeZone;

public class AppPrefs {
    public static final String PHONE_VERIFIED_KEY = "PHONE_VERIFIED";
    public static final String TOS_ACCEPTED_KEY = "pref_tos_accepted";
    public static final String ANALYTICS_ENABLED_KEY = "pref_analytics_enabled";
    public static final String LOCAL_TIMES_KEY = "pref_local_times";
    private static final String REGISTRATION_ID_KEY = "registration_id";
    private static final String APP_VERSION_KEY = "appVersion";
    public static final String SIM_SERIAL_NUMBER_KEY = "SIM_SERIAL_NUMBER";
    private static Logger log = LoggerFactory.getLogger(AppPrefs.class);

    public static TimeZone getTimeZone(Context context) {
        TimeZone deviceTz = TimeZone.getDefault();
        // Falls back to TimeZones.DEFAULT_TIME_ZONE when the flag is off or unset (read as false),
        // or when there is no device default.
        return isLocalTimesEnabled(context) && deviceTz != null ? deviceTz : TimeZones.DEFAULT_TIME_ZONE;
    }

    public static boolean isLocalTimesEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOCAL_TIMES_KEY, false);
    }

    public static void setLocalTimesEnabled(Context context, boolean enabled) {
        // commit writes synchronously, so the flag is stored before this method returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(LOCAL_TIMES_KEY, enabled).commit();
    }

    public static int getAppVersionCode(Context context) {
        try {
            // Flag 0 asks for no extra package details; only versionCode is read.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean isFirstRun(Context context) {
        // Defaults to true, so a fresh install counts as a first run until setFirstRun(false) is
        // called.
        return PrefsStore.getBoolean(context, "is_first_run", true);
    }

    public static void setFirstRun(Context context, boolean isFirstRun) {
        PrefsStore.putBoolean(context, "is_first_run", isFirstRun);
    }

    public static Optional<String> getRegistrationId(Context context) {
        // The "" default lets a missing ID and an empty stored ID take the same absent path.
        String registrationId = PrefsStore.getString(context, REGISTRATION_ID_KEY, "");
        if (registrationId.isEmpty()) {
            log.warn("Registration not found.");
            return Optional.absent();
        }
        // A registration ID stored under another app version is not returned.
        int registeredVersion = PrefsStore.getInt(context, APP_VERSION_KEY, Integer.MIN_VALUE);
        int currentVersion = getAppVersionCode(context);
        if (registeredVersion != currentVersion) {
            log.warn("App version changed.");
            return Optional.absent();
        }
        return Optional.of(registrationId);
    }

    public static void saveRegistrationId(Context context, String regId) {
        // Storing the current version code lets getRegistrationId reject this ID after an upgrade:
        // saved on version 5 and read on version 6, it returns absent.
        int appVersion = getAppVersionCode(context);
        log.info("Saving regId on app version " + appVersion);
        PrefsStore.putString(context, REGISTRATION_ID_KEY, regId);
        PrefsStore.putInt(context, APP_VERSION_KEY, appVersion);
    }

    public static boolean isTosAccepted(Context context) {
        return PrefsStore.getBoolean(context, TOS_ACCEPTED_KEY, false);
    }

    public static void acceptTos(Context context) {
        PrefsStore.putBoolean(context, TOS_ACCEPTED_KEY, true);
    }

    public static boolean isAnalyticsEnabled(Context context) {
        // Analytics counts as enabled when the key was never written.
        return PrefsStore.getBoolean(context, ANALYTICS_ENABLED_KEY, true);
    }

    /**
     * Clear all the app's preferences.
     */
    public static void clearPrefs(Context context) {
        PrefsStore.clear(context);
    }

    /**
     * Clear all the app's preferences. Note that we're keeping ToS here.
     */
    public static void resetPrefsKeepTos(Context context) {
        // The flag must be read before clear removes it; only a true value is written back, and
        // every other key returns to its default.
        boolean tosAccepted = isTosAccepted(context);
        PrefsStore.clear(context);
        if (tosAccepted) {
            acceptTos(context);
        }
    }
}
