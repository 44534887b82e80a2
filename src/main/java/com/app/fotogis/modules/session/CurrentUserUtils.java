/*
 * Keeps the signed-in user in static fields shared across the process, and derives per-user
 * settings from that user. setCurrentUser fills this state. For online sign-ins it also saves the
 * email and project code to shared storage. logout clears the state and notifies the server
 * without waiting for a reply. The setters change and persist the held user only when one is
 * present, and the date helpers turn its stored format into a pattern or a formatted date.
 */
package com.app.fotogis.modules.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.fotogis.model.User;
import com.app.fotogis.modules.bus.events.RateAppCounterEvent;
import com.app.fotogis.modules.bus.events.WorkTimeAvailable;
import com.app.fotogis.modules.rest.Rest;
import com.inverce.mod.core.IM;
import com.inverce.mod.core.configuration.shared.SharedStringValue;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CurrentUserUtils {
    private static User logged;
    private static boolean isLoggedOnline;
    /**
     * Fallback minimum accuracy, used when no user is held or the user has no value set.
     */
    private static Double DEFAULT_ACCURACY = 30.0;

    public static SharedStringValue LAST_USER = new SharedStringValue("fg.luser", "fg", "");
    public static SharedStringValue LAST_PROJECT = new SharedStringValue("fg.lproject", "fg", "");


    public static boolean isLogged() {
        return logged != null;
    }

    /**
     * A null user leaves the current state as it is and returns false. WorkTimeAvailable is posted
     * for both online and offline sign-ins, but LAST_USER and LAST_PROJECT are overwritten only
     * for online ones.
     */
    public static boolean setCurrentUser(User newUser, boolean isOnline) {
        if (newUser == null) {
            return false;
        }

        logged = newUser;
        isLoggedOnline = isOnline;
        if (isOnline) {
            LAST_USER.set(newUser.getEmail());
            LAST_PROJECT.set(newUser.getProjectCode());
        }
        EventBus.getDefault().post(new WorkTimeAvailable());
        return true;
    }

    public static boolean logout() {
        Rest.cancelAll();

        // The rate-app event counts only when a user was actually signed in, so this check must
        // run before logged is cleared.
        if (logged != null) {
            EventBus.getDefault().post(new RateAppCounterEvent(true));
        }

        logged = null;
        SharedPreferences preferences = IM.activity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // Removes these two keys from the activity's own preferences, synchronously through
        // commit. LAST_USER and LAST_PROJECT are left in place.
        edit.remove("lastLoggedInUser");
        edit.remove("projectCode");
        edit.commit();

        // The server logout does not wait for a reply: both callbacks are empty, so a failed
        // request does not undo the local logout.
        Rest.getRest().logout().enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }
        });

        return !isLogged();
    }

    public static User getUser() {
        return logged;
    }

    public static void setMinimumAccuracy(Double minimumAccuracy) {
        // Changes and persists the held user only when one exists and the value differs; otherwise
        // nothing is written.
        if (logged != null && logged.getMinimumAccuracy() != minimumAccuracy) {
            logged.setMinimumAccuracy(minimumAccuracy);
            logged.update();
        }
    }

    public static Double getMinimumAccuracy() {
        if (logged != null) {
            Double minimumAccuracy = logged.getMinimumAccuracy();
            return minimumAccuracy != null ? minimumAccuracy : DEFAULT_ACCURACY;
        }
        return DEFAULT_ACCURACY;
    }

    public static boolean isIsLoggedOnline() {
        return isLoggedOnline;
    }

    public static void setHasProjects(Boolean hasProjects) {
        if (logged != null && logged.hasProjects() != hasProjects) {
            logged.setHasProjects(hasProjects);
            logged.update();
        }
    }

    public static void setWorkTimeModuleAvailable(Boolean workTimeModuleAvailable) {
        if (logged != null && logged.isWorkTimeModuleAvailable() != workTimeModuleAvailable) {
            logged.setWorkTimeModuleAvailable(workTimeModuleAvailable);
            logged.update();
        }
    }

    public static String dateFormat(boolean withTime) {
        String dateFormat = "dd.MM.yyyy";
        if (logged != null && logged.getDateFormat() != null) {
            // Turns the stored format into a pattern, so DD_MM_YYYY becomes dd.MM.yyyy. withTime
            // then appends " HH:mm".
            dateFormat = logged.getDateFormat().replace("_", ".").replace("D", "d").replace("Y", "y");
        }

        return dateFormat + (withTime ? " HH:mm" : "");
    }

    public static String getDateFormatted(int day, int month, int year) {
        // Lowercased so that the pattern's MM matches the "mm" branch below.
        String target = CurrentUserUtils.dateFormat(false).toLowerCase(Locale.ROOT);
        String formattedDay = (day >= 10 ? "" : "0") + day;
        // month is zero-based: 0 gives "01" and 11 gives "12".
        String formattedMonth = (month + 1 >= 10 ? "" : "0") + (month + 1);

        // Each dot-separated part picks a value: dd the day, mm the month, anything else the year.
        // With yyyy.mm.dd, day 5, month 0 and year 2024 give 2024.01.05. A format with no dots
        // gives a single part, so only the year is returned.
        String[] elements = target.split("\\.");

        String resultDate = "";
        for (int i = 0; i < elements.length; i++) {
            if (resultDate != "") {
                resultDate += ".";
            }

            String element = elements[i];
            if (element.equals("dd")) {
                resultDate += formattedDay;
            } else if (element.equals("mm")) {
                resultDate += formattedMonth;
            } else {
                resultDate += year;
            }
        }

        return resultDate;
    }


}
