package com.app.fotogis.jobs;

import static com.app.fotogis.jobs.StartAndAccountTest.changePassword;
import static com.app.fotogis.jobs.StartAndAccountTest.codeDialog;
import static com.app.fotogis.jobs.StartAndAccountTest.later;
import static com.app.fotogis.jobs.StartAndAccountTest.linkIntent;
import static com.app.fotogis.jobs.StartAndAccountTest.openLink;
import static com.app.fotogis.jobs.StartAndAccountTest.typeCode;
import static com.app.fotogis.jobs.StartAndAccountTest.offline;
import static com.app.fotogis.jobs.StartAndAccountTest.waitForMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.app.fotogis.R;
import com.app.fotogis.fragments.ChangePasswordFragment;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.LoginFragment;
import com.app.fotogis.fragments.ResetPasswordFragment;
import com.app.fotogis.fragments.ResetPasswordStep2Fragment;
import com.app.fotogis.fragments.SettingsFragment;
import com.app.fotogis.modules.session.CurrentUserUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AccountChecksTest {

    @After
    public void end() {
        // Ends the last run's calls and background work here. Without it, their answers would
        // arrive during the next test's set-up, which resets the static state.
        AppRun.closeLast();
    }

    @Test
    public void theLoginFormsChecksShowTheirMessages() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
        // Three submissions, each breaking one rule: a three-character project code, an email
        // without @, then an empty password.
        run.logIn("123", "anna@example.com", "Secret12!");
        waitForMessage(run, R.string.WRONG_PROJECT_CODE_FORMAT);
        // tap asserts that the login button is shown and enabled. A pause is therefore taken
        // between attempts before the next logIn.
        later(1600);
        run.logIn("12345", "anna.example.com", "Secret12!");
        waitForMessage(run, R.string.WRONG_EMAIL_FORMAT_INFO);
        later(1600);
        run.logIn("12345", "anna@example.com", "");
        waitForMessage(run, R.string.LOGIN_VIEW_WRONG_CREDENTIALS);
        // No format failure may leave the user logged in.
        assertFalse(CurrentUserUtils.isLogged());
    }

    @Test
    public void eachRefusalOfTheServerShowsItsMessage() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
        Object[][] refusals = {
                {"12345", "wendy@example.com", "Wrong12!", R.string.LOGIN_VIEW_WRONG_CREDENTIALS},
                {"12345", "ben@example.com", "Secret12!", R.string.LOGIN_VIEW_ACCOUNT_BLOCKED},
                {"12345", "carl@example.com", "Secret12!", R.string.LOCKED_ACCOUNT},
                {"12345", "dora@example.com", "Secret12!", R.string.INCORRECT_MOBILE_ROLE},
                {"12345", "finn@example.com", "Secret12!", R.string.LOGIN_VIEW_DEVICE_NOT_ASSIGN_AND_CANNOT_CHANGE_DEVICE},
                {"44444", "anna@example.com", "Secret12!", R.string.LOGIN_VIEW_PROJECT_NOT_ACTIVE},
                {"33333", "anna@example.com", "Secret12!", R.string.LICENSE_EXPIRED},
        };
        for (Object[] refusal : refusals) {
            run.logIn((String) refusal[0], (String) refusal[1], (String) refusal[2]);
            waitForMessage(run, (Integer) refusal[3]);
            later(1600);
            // The email is part of the failure text, so a failing row names itself.
            assertFalse(refusal[1] + " got in", CurrentUserUtils.isLogged());
        }
        run.logIn("55555", "anna@example.com", "Secret12!");
        // This refusal's message carries the project code, passed as an extra argument. It comes
        // last, so no pause follows it.
        waitForMessage(run, R.string.NO_ACTIVE_LICENSE_FOR_PROJECT, "55555");
        assertEquals(run.screen().getClass(), LoginFragment.class);
    }

    @Test
    public void aWrongOrTooEarlyRequestedCodeIsRefused() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
        run.logIn("12345", "eve@example.com", "Secret12!");
        // This account is asked for a verification code. codeDialog returns the dialog that asks
        // for it.
        AlertDialog dialog = codeDialog(run);
        // Asking for a new code straight after the first must be refused as too early.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitForMessage(run, R.string.NOT_ENOUGH_TIME_PASSED_TO_SEND_NEW_TOKEN);
        String code = AppRun.server().store.lastMailTo("eve@example.com").get("code").getAsString();
        typeCode(run, dialog, code.equals("000000") ? "111111" : "000000");
        waitForMessage(run, R.string.BAD_VERIFICATION_CODE);
        later(1600);
        assertFalse(CurrentUserUtils.isLogged());
        assertEquals(LoginFragment.class, run.screen().getClass());
    }

    @Test
    public void theResetRequestShowsEachRefusal() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
        run.tap(R.id.fragment_login_reset_password_button);
        run.waitForScreen(ResetPasswordFragment.class);
        // requests and messages are parallel arrays read by the same index, so a row added to one
        // needs its match in the other.
        String[][] requests = {{"1234", "ron@example.com"}, {"12345", "ron.example.com"}, {"12345", "nobody@example.com"},
                {"12345", "ben@example.com"}, {"99999", "ron@example.com"}};
        int[] messages = {R.string.WRONG_PROJECT_CODE_FORMAT, R.string.WRONG_EMAIL_FORMAT_INFO,
                R.string.restore_password_step_1_view_account_not_found, R.string.restore_password_step_1_view_account_blocked,
                R.string.RESTORE_PASSWORD_STEP_1_VIEW_PROJECT_NOT_FOUND};
        for (int i = 0; i < requests.length; i++) {
            run.type(R.id.fragment_reset_password_edittext_project_code, requests[i][0]);
            run.type(R.id.fragment_reset_password_edittext_email, requests[i][1]);
            run.tap(R.id.fragment_reset_password_button_confirm);
            waitForMessage(run, messages[i]);
            later(2100);
        }
        // Every refusal leaves the user on the reset form.
        assertEquals(ResetPasswordFragment.class, run.screen().getClass());
    }

    @Test
    public void theNewPasswordFromTheLinkIsChecked() throws Exception {
        AppRun run = openLink("https://web.service-host.example/12345/reset-password?id=1301&token=not-issued&mail=ron%40example.com&project=12345");
        run.waitForScreen(ResetPasswordStep2Fragment.class);
        // Rows: too short, not matching, then valid.
        String[][] passwords = {{"abc", "abc"}, {"abcdefgh", "abcdefgX"}, {"abcdefgh", "abcdefgh"}};
        int[] messages = {R.string.wrong_password_format, R.string.change_password_view_different_passwords,
                R.string.RESTORE_PASSWORD_STEP_2_VIEW_INCORRECT_LINK_INFO};
        for (int i = 0; i < passwords.length; i++) {
            run.type(R.id.fragment_reset_password_edittext_new_password, passwords[i][0]);
            run.type(R.id.fragment_reset_password_edittext_repeat_password, passwords[i][1]);
            run.tap(R.id.fragment_reset_password_button_confirm);
            waitForMessage(run, messages[i]);
            later(2100);
        }
        requestReset("ron@example.com", "12345");
        String link = AppRun.server().store.lastMailTo("ron@example.com").get("link").getAsString();
        // Same link, but with another path and no query. No activity may resolve it, so only the
        // reset path opens the app.
        String otherPage = Uri.parse(link).buildUpon().path("/other-page").clearQuery().build().toString();
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(linkIntent(otherPage), PackageManager.MATCH_DEFAULT_ONLY));
        // The first run ends before the real link starts a new one.
        run.close();
        run = openLink(link);
        run.waitForScreen(ResetPasswordStep2Fragment.class);
        run.type(R.id.fragment_reset_password_edittext_new_password, "abcdefgh");
        run.type(R.id.fragment_reset_password_edittext_repeat_password, "abcdefgh");
        run.tap(R.id.fragment_reset_password_button_confirm);
        // All three messages are expected for this one submission: eight lower-case letters pass
        // the length check but lack an upper-case letter, a digit and a special sign.
        waitForMessage(run, R.string.MUST_CONTAIN_UPPERCASE);
        waitForMessage(run, R.string.MUST_CONTAIN_DIGIT);
        waitForMessage(run, R.string.MUST_CONTAIN_SPECIAL);
        assertEquals(ResetPasswordStep2Fragment.class, run.screen().getClass());
    }

    @Test
    public void aPasswordChangeShowsEachRefusal() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "cody@example.com");
        // The stored password is read so the old-password field gets the right value.
        String password = CurrentUserUtils.getUser().getPassword();
        run.tap(R.id.bar_button_settings);
        run.waitForScreen(SettingsFragment.class);
        run.tap(R.id.settings_rl_change_password);
        run.waitForScreen(ChangePasswordFragment.class);
        // Rows hold old, new and repeat. The third row sends a wrong old password with a valid,
        // matching new pair.
        String[][] changes = {{password, "short", "short"}, {password, "Another4$", "Another5$"}, {"Wrong12!x", "Another4$", "Another4$"},
                {password, "abcdefgh", "abcdefgh"}};
        int[] messages = {R.string.wrong_password_format, R.string.change_password_view_different_passwords,
                R.string.CHANGE_PASSWORD_VIEW_OLD_PASSWORD_INCORRECT, R.string.MUST_CONTAIN_DIGIT};
        for (int i = 0; i < changes.length; i++) {
            changePassword(run, changes[i][0], changes[i][1], changes[i][2]);
            waitForMessage(run, messages[i]);
            // Waits for the confirm button to be enabled again, not for a fixed time, before the
            // next row.
            run.waitFor("the form back", () -> run.view(R.id.fragment_change_password_button_confirm).isEnabled());
        }
        assertEquals(password, CurrentUserUtils.getUser().getPassword());
        assertEquals(password, AppRun.server().store.user("cody@example.com", "12345").get("password").getAsString());
    }

    @Test
    public void offlineLoginChecksTheStoredUser() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        // The user stays stored on the device after logout, and offline then makes the next login
        // check against that stored user.
        run.logOut();
        offline();
        later(1600);
        run.logIn("12345", "anna@example.com", "Wrong12!");
        waitForMessage(run, R.string.LOGIN_VIEW_WRONG_CREDENTIALS);
        later(1600);
        run.logIn("12345", "anna@example.com", "Secret12!");
        run.waitForScreen(HomeFragment.class);
        // The offline login reaches Home but is marked as not online.
        assertFalse(CurrentUserUtils.isIsLoggedOnline());
        assertEquals("anna@example.com", CurrentUserUtils.getUser().getEmail());
    }

    /** A reset requested elsewhere (e.g. on the web): the server mails a new link. */
    private static void requestReset(String email, String project) throws Exception {
        // The JSON is built by concatenation without escaping, so email and project must not
        // contain quotes. getResponseCode sends the request and returns the status, which must be
        // 200.
        HttpURLConnection post = (HttpURLConnection) new URL(AppRun.server().url() + "/password_reset").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        post.getOutputStream().write(("{\"email\":\"" + email + "\",\"project\":\"" + project + "\"}").getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
    }
}
