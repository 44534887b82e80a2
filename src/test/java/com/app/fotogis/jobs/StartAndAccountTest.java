package com.app.fotogis.jobs;

import com.app.fotogis.R;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    @Test
    public void firstRunShowsTheLoginScreen() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
    }

    @Test
    public void loginLandsOnHomeAndTheNextStartLogsInAgain() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        run.close();
        run = AppRun.start();
        run.waitForScreen(HomeFragment.class);
    }
}
