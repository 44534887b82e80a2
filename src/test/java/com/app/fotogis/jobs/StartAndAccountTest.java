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
    public void loginLandsOnHome() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
        run.type(R.id.fragment_login_edittext_projectcode, "12345");
        run.type(R.id.fragment_login_edittext_email, "anna@example.com");
        run.type(R.id.fragment_login_edittext_password, "Secret12!");
        run.tap(R.id.fragment_login_button_login);
        run.waitForScreen(HomeFragment.class);
    }
}
