/*
 * Checks the app's bottom bar: each button opens its screen and leaves only itself selected, and
 * the work-time and protocol buttons are shown or hidden according to the logged-in user's
 * permissions and project. Each test drives the app through AppRun, and AppRun.closeLast runs
 * after each test. The open helper both navigates and checks every button's selected state.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.app.fotogis.R;
import com.app.fotogis.fragments.Camera2Fragment;
import com.app.fotogis.fragments.GalleryFragment;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.ProtocolsFragment;
import com.app.fotogis.fragments.SettingsFragment;
import com.app.fotogis.fragments.WorkTimeModuleFragment;
import com.app.fotogis.modules.session.CurrentUserUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {

    @After
    public void closeApp() {
        AppRun.closeLast();
    }

    /**
     * All seven bar buttons. open checks the selected state of each one, not just the button it
     * tapped.
     */
    static final int[] BUTTONS = {R.id.bar_button_home, R.id.bar_button_gallery, R.id.bar_button_camera,
            R.id.bar_button_camera_offline, R.id.bar_button_settings, R.id.bar_button_hours, R.id.bar_button_protocol};

    /** Taps a bar button, waits for its screen and checks that only this button is highlighted. */
    static <T extends Fragment> T open(AppRun run, int button, Class<T> screen) {
        run.tap(button);
        T shown = run.waitForScreen(screen);
        run.idle();
        for (int id : BUTTONS) {
            // The failure message is the button's resource entry name, so a wrong highlight names
            // the exact button.
            assertEquals(run.home.getResources().getResourceEntryName(id), id == button, run.home.findViewById(id).isSelected());
        }
        return shown;
    }

    /** Logs out from Settings and logs in as another user from the login screen. */
    static void logOutAndLogIn(AppRun run, String projectCode, String email) {
        run.logOut();
        run.logIn(projectCode, email, "Secret12!");
        run.waitForScreen(HomeFragment.class);
    }

    @Test
    public void eachButtonOpensItsScreenAndHighlightsItself() throws Exception {
        // Permissions are granted before the start, since the camera screen is opened later in
        // this test.
        AppRun.allowCameraAndLocation();
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        // Types must be loaded before tapping the camera; without them the home screen shows a
        // dialog instead of opening the camera.
        run.waitForTypes();
        run.waitFor("the work-time and protocol buttons", () -> run.home.findViewById(R.id.bar_button_hours).isShown()
                && run.home.findViewById(R.id.bar_button_protocol).isShown());

        // The gallery opens with offline false here, while the offline-camera button opens the
        // same gallery screen with offline true.
        assertFalse(open(run, R.id.bar_button_gallery, GalleryFragment.class).getArguments().getBoolean("offline"));
        open(run, R.id.bar_button_settings, SettingsFragment.class);
        open(run, R.id.bar_button_hours, WorkTimeModuleFragment.class);
        open(run, R.id.bar_button_protocol, ProtocolsFragment.class);
        assertTrue(open(run, R.id.bar_button_camera_offline, GalleryFragment.class).getArguments().getBoolean("offline"));
        open(run, R.id.bar_button_home, HomeFragment.class);
        run.tap(R.id.bar_button_camera);
        run.waitForScreen(Camera2Fragment.class);
        // The camera highlight is polled for rather than checked at once, and this button is
        // tapped directly instead of through open.
        run.waitFor("the camera button highlighted", () -> run.home.findViewById(R.id.bar_button_camera).isSelected());
    }

    @Test
    public void workTimeAndProtocolButtonsFollowTheUsersPermissionsAndProtocolTypes() throws Exception {
        // No work-time module and no protocol permission.
        AppRun run = AppRun.loggedIn("12345", "gina@example.com");
        // This user's permissions are exactly PHOTO_CREATE, and with that both buttons stay GONE.
        run.waitFor("the user's permissions", () -> CurrentUserUtils.getUser().getUserPermissions().equals("PHOTO_CREATE"));
        assertEquals(View.GONE, run.home.findViewById(R.id.bar_button_hours).getVisibility());
        assertEquals(View.GONE, run.home.findViewById(R.id.bar_button_protocol).getVisibility());

        // After logging out, a user with the protocol permission, but whose project's only type
        // (GEODATA) has no protocol screen.
        logOutAndLogIn(run, "14014", "ida@example.com");
        // The work-time button appears for this user, while the protocol button stays hidden
        // because the project's only protocol type, GEODATA, has no protocol screen.
        run.waitFor("the work-time button", () -> run.home.findViewById(R.id.bar_button_hours).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, run.home.findViewById(R.id.bar_button_protocol).getVisibility());
    }
}
