/*
 * Runs the app's start and account flows under Robolectric against the server reached through
 * AppRun.server(). The flows are: first start, login with its data download, restart with the
 * remembered user, start intents that open the camera directly, a mailed second-factor code, a
 * password reset by mailed link, a password change, a project switch, single sign-on through
 * redirects, and biometric login. Codes, links and user records are read straight from the
 * server's store, so each test acts on what the app caused there. The static helpers find
 * messages, dialogs and views by walking view trees and wait through run.waitFor. end closes the
 * run after each test.
 */
package com.app.fotogis.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.fotogis.R;
import com.app.fotogis.activities.HomeActivity;
import com.app.fotogis.fragments.Camera2Fragment;
import com.app.fotogis.fragments.ChangePasswordFragment;
import com.app.fotogis.fragments.HomeFragment;
import com.app.fotogis.fragments.LoginFragment;
import com.app.fotogis.fragments.ResetPasswordFragment;
import com.app.fotogis.fragments.ResetPasswordStep2Fragment;
import com.app.fotogis.fragments.SettingsFragment;
import com.app.fotogis.model.Keyword;
import com.app.fotogis.model.Tag;
import com.app.fotogis.model.Tag_Table;
import com.app.fotogis.model.Type;
import com.app.fotogis.model.User;
import com.app.fotogis.model.User_Table;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.google.gson.JsonObject;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    /**
     * Closes the last started run after every test, including failed ones.
     */
    @After
    public void end() {
        AppRun.closeLast();
    }

    @Test
    public void firstRunShowsTheLoginScreen() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
    }

    @Test
    public void loginLandsOnHomeAndTheNextStartLogsInAgain() throws Exception {
        // The User row is selected by both email and project code, because one email can have
        // records in several projects, as the server-side filter below also shows.
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        User user = SQLite.select().from(User.class).where(User_Table.email.eq("anna@example.com"))
                .and(User_Table.projectCode.eq("12345")).querySingle();
        assertEquals("Secret12!", user.getPassword());
        File icons = run.home.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Login triggers several downloads, and the wait covers all of them: 3 types, the icon
        // file t3_AFTER_NOT_FILLED.png in Pictures, 4 keywords, 5 tags of project 12345 and the
        // profile's project name.
        run.waitFor("types and icons, profile, keywords and tags", () -> SQLite.select().from(Type.class).where().queryList().size() == 3
                && new File(icons, "t3_AFTER_NOT_FILLED.png").isFile()
                && SQLite.select().from(Keyword.class).where().queryList().size() == 4
                && SQLite.select().from(Tag.class).where(Tag_Table.project_id.eq("12345")).queryList().size() == 5
                && "Riverside Building Site".equals(CurrentUserUtils.getUser().getProjectName()));
        // Exactly one server record for this email in project 12345 has a non-empty devices array,
        // which shows the login registered a device there.
        assertEquals(1, AppRun.server().store.usersByEmail("anna@example.com").stream()
                .filter(u -> u.get("project").getAsString().equals("12345") && u.has("devices") && u.getAsJsonArray("devices").size() > 0).count());
        // A new run after close reaches HomeFragment without a login step, and the same user is
        // current.
        run.close();
        run = AppRun.start();
        run.waitForScreen(HomeFragment.class);
        assertEquals("anna@example.com", CurrentUserUtils.getUser().getEmail());
    }

    @Test
    public void aRememberedUserStartedWithAMeasurementOrExternalIdLandsOnTheCamera() throws Exception {
        // Camera and location are allowed first, so that Camera2Fragment can open at start.
        AppRun.allowCameraAndLocation();
        AppRun.loggedIn("12345", "anna@example.com").close();
        // A start intent carrying measurementId as a long, plus localLineId, sends the remembered
        // user to the camera; the activity returns the id as the string 4711.
        Intent measurement = new Intent();
        measurement.putExtra("measurementId", 4711L);
        measurement.putExtra("localLineId", "line-7");
        AppRun run = AppRun.start(measurement);
        run.waitForScreen(Camera2Fragment.class);
        assertEquals("4711", run.home.getMeasurementId());
        run.close();
        // An intent carrying only externalID also lands on the camera, and the activity keeps the
        // value.
        Intent external = new Intent();
        external.putExtra("externalID", "ext-42");
        run = AppRun.start(external);
        run.waitForScreen(Camera2Fragment.class);
        assertEquals("ext-42", run.home.getExternalID());
    }

    @Test
    public void aSecondFactorCodeFromTheMailCompletesTheLogin() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
        run.logIn("12345", "eve@example.com", "Secret12!");
        // The login stops at an AlertDialog with an EditText instead of going home. The code is
        // read from the last mail the server's store recorded for this address.
        AlertDialog dialog = codeDialog(run);
        String code = AppRun.server().store.lastMailTo("eve@example.com").get("code").getAsString();
        typeCode(run, dialog, code);
        run.waitForScreen(HomeFragment.class);
        assertEquals("eve@example.com", CurrentUserUtils.getUser().getEmail());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aForgottenPasswordIsResetByMailAndLink() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
        run.tap(R.id.fragment_login_reset_password_button);
        run.waitForScreen(ResetPasswordFragment.class);
        run.type(R.id.fragment_reset_password_edittext_project_code, "12345");
        run.type(R.id.fragment_reset_password_edittext_email, "ron@example.com");
        run.tap(R.id.fragment_reset_password_button_confirm);
        // The success message must appear before the screen returns to LoginFragment; the reset
        // link is then read from the mail in the store.
        waitForMessage(run, R.string.restore_password_step_1_view_success_info);
        run.waitForScreen(LoginFragment.class);
        String link = AppRun.server().store.lastMailTo("ron@example.com").get("link").getAsString();

        // The link is opened in a new process, as a tap in a mail app would be, and lands on the
        // second reset step.
        run = openLink(link);
        run.waitForScreen(ResetPasswordStep2Fragment.class);
        run.type(R.id.fragment_reset_password_edittext_new_password, "Renewed1!");
        run.type(R.id.fragment_reset_password_edittext_repeat_password, "Renewed1!");
        run.tap(R.id.fragment_reset_password_button_confirm);
        waitForMessage(run, R.string.RESTORE_PASSWORD_STEP_2_VIEW_SUCCESS_INFO);
        run.waitForScreen(LoginFragment.class);
        // Logging in with the new password shows that the server accepted it.
        run.logIn("12345", "ron@example.com", "Renewed1!");
        run.waitForScreen(HomeFragment.class);
    }

    @Test
    public void thePasswordIsChangedInSettings() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "cleo@example.com");
        run.tap(R.id.bar_button_settings);
        run.waitForScreen(SettingsFragment.class);
        run.tap(R.id.settings_rl_change_password);
        run.waitForScreen(ChangePasswordFragment.class);
        changePassword(run, "Secret12!", "Changed3#", "Changed3#");
        waitForMessage(run, R.string.change_password_view_success);
        run.waitForScreen(HomeFragment.class);
        // Both the local user and the server's record for this email and project hold the new
        // password.
        assertEquals("Changed3#", CurrentUserUtils.getUser().getPassword());
        assertEquals("Changed3#", AppRun.server().store.user("cleo@example.com", "12345").get("password").getAsString());
    }

    @Test
    public void theProjectIsChangedFromHomeAndFromSettings() throws Exception {
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        JsonObject harbour = AppRun.server().store.project("22222");
        // Project 22222 is renamed to contain brackets of its own, so its list label has two
        // bracketed parts and must still lead to code 22222. The object is the store's own, so the
        // name is restored in finally even when the test fails.
        harbour.addProperty("name", "Harbour Bridge Repair (East)"); // a name with brackets of its own
        try {
            run.tap(R.id.fragmnet_home_project_name);
            pickProject(run, "Harbour Bridge Repair (East) (22222)");
            run.waitFor("the login into 22222", () -> CurrentUserUtils.isLogged() && "22222".equals(CurrentUserUtils.getUser().getProjectCode()));
            // later(500) lets the screen's hold-off after the switch pass before the wait for
            // HomeFragment.
            later(500);
            run.waitForScreen(HomeFragment.class);
        } finally {
            harbour.addProperty("name", "Harbour Bridge Repair");
        }

        run.tap(R.id.bar_button_settings);
        run.waitForScreen(SettingsFragment.class);
        // The same switch from Settings, back to 12345, ends on SettingsFragment with the user
        // logged in online.
        run.tap(R.id.settings_rl_change_mandant);
        pickProject(run, "Riverside Building Site (12345)");
        run.waitFor("the login into 12345", () -> CurrentUserUtils.isLogged() && "12345".equals(CurrentUserUtils.getUser().getProjectCode()));
        later(500);
        run.waitForScreen(SettingsFragment.class);
        assertTrue(CurrentUserUtils.isIsLoggedOnline());
    }

    @Test
    public void singleSignOnLogsInThroughTheSignInPage() throws Exception {
        AppRun run = AppRun.start();
        run.waitForScreen(LoginFragment.class);
        // Only the project code is typed. The SSO button opens a dialog whose WebView has loaded
        // the sign-in URL checked below.
        run.type(R.id.fragment_login_edittext_projectcode, "12345");
        run.tap(R.id.fragment_login_button_login_sso);
        run.waitFor("the sign-in page", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && webView(ShadowAlertDialog.getLatestAlertDialog()) != null);
        WebView page = webView(ShadowAlertDialog.getLatestAlertDialog());
        // The WebView doesn't render under Robolectric: the test is the browser, the stand-in's page the sign-in service.
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://login.microsoftonline.com/tenant-12345/oauth2/v2.0/authorize?client_id=client-12345"));
        // The app's own OkHttp client is rebuilt without redirects and cookies, so the sign-in
        // endpoint's 302 and its Location header come back to the test instead of being followed.
        // login_hint names the account to sign in.
        OkHttpClient browser = Rest.getOkClient().newBuilder().followRedirects(false).cookieJar(CookieJar.NO_COOKIES)
                .build();
        okhttp3.Response signedIn = browser.newCall(new Request.Builder()
                .url(HttpUrl.get(url).newBuilder().addQueryParameter("login_hint", "anna@example.com").build()).build()).execute();
        assertEquals(302, signedIn.code());
        String redirect = signedIn.header("Location");
        // The redirect is handed to the WebView's client as a started page, which is what a
        // rendering WebView would report; the app then completes the login and goes home.
        shadowOf(page).getWebViewClient().onPageStarted(page, redirect, null);
        run.waitForScreen(HomeFragment.class);
        assertEquals("anna@example.com", CurrentUserUtils.getUser().getEmail());
        assertEquals("12345", CurrentUserUtils.getUser().getProjectCode());
    }

    @Test
    public void biometricLoginIsOfferedAndThenLogsIn() throws Exception {
        // The device shadow reports biometrics as available, and the androidx BiometricManager is
        // checked to agree before login, since the offer dialog depends on it.
        BiometricManager device = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ShadowBiometricManager shadow = Shadow.extract(device);
        shadow.setCanAuthenticate(true);
        assertEquals(androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS,
                androidx.biometric.BiometricManager.from(RuntimeEnvironment.getApplication()).canAuthenticate());
        AppRun run = AppRun.loggedIn("12345", "anna@example.com");
        // Accepting the offer stores a biometric token on the user and the same token in
        // biometric_prefs under biometric_id.
        AlertDialog offer = dialogSaying(run, R.string.biometrics_question);
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
        String token = CurrentUserUtils.getUser().getBiometricToken();
        assertNotNull(token);
        assertEquals(token, run.home.getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE).getString("biometric_id", null));

        // After logout, each check of the wait advances the main looper by 100 ms until a
        // biometric prompt exists. Succeeding on that prompt logs the user back in online.
        run.logOut();
        run.waitFor("the biometric prompt", () -> {
            later(100);
            return ShadowBiometricPrompt.getCurrentPrompt() != null;
        });
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        run.waitForScreen(HomeFragment.class);
        assertEquals("anna@example.com", CurrentUserUtils.getUser().getEmail());
        assertTrue(CurrentUserUtils.isIsLoggedOnline());
    }

    // ---- the user's view of messages ---------------------------------------------------------

    /** Whether a snackbar (in the activity or the dialog on top) or a toast shows the text. */
    static boolean shows(AppRun run, String text) {
        // Checks in order: a snackbar anywhere in the activity's window, then one in the latest
        // dialog if it is showing, then the latest toast. Every match is by containment, so a
        // longer message that holds the text also counts.
        if (snackbarShows(run.home.getWindow().getDecorView(), text)) return true;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && snackbarShows(dialog.getWindow().getDecorView(), text)) return true;
        String toast = ShadowToast.getTextOfLatestToast();
        return toast != null && toast.contains(text);
    }

    /**
     * Depth-first walk. A match needs the snackbar_text id, the view shown on screen, and text
     * containing the wanted string; the first matching descendant ends the walk with true.
     */
    private static boolean snackbarShows(View view, String text) {
        if (view.getId() == R.id.snackbar_text && view.isShown() && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (snackbarShows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    static void waitForMessage(AppRun run, int stringId, Object... args) {
        // args fill the string's format placeholders. The wait succeeds once shows() finds the
        // formatted text.
        String text = run.home.getString(stringId, args);
        run.waitFor("the message \"" + text + "\"", () -> shows(run, text));
    }

    /** Time passes on the main looper (the screens hold their buttons off for a while after a message). */
    static void later(long millis) {
        // idleFor moves the main looper's clock forward by the given time and runs everything that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void offline() {
        // Clears the active network info to null rather than installing a disconnected one.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Opens a link the app handles (e.g. the reset mail's) in a new app process, as Android routes it: HomeActivity with the link as its data. */
    static AppRun openLink(String link) throws Exception {
        // The manifest's intent filters decide the target. The link must resolve with
        // MATCH_DEFAULT_ONLY to HomeActivity; the intent is then made explicit for that class
        // before the activity starts in the fresh process.
        AppRun.newProcess();
        Intent view = linkIntent(link);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull(link + " opens no activity", resolved);
        assertEquals(HomeActivity.class.getName(), resolved.activityInfo.name);
        view.setClassName(resolved.activityInfo.packageName, resolved.activityInfo.name);
        return AppRun.home(view);
    }

    /** What a tap on the link in a mail or browser asks Android for. */
    static Intent linkIntent(String link) {
        // BROWSABLE is the category a browser adds, so only activities whose filters accept links
        // from a browser resolve this intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    static AlertDialog codeDialog(AppRun run) {
        // The code dialog is recognised by its custom view being an EditText; while the latest
        // alert is any other dialog, the wait keeps going.
        run.waitFor("the verification code dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof EditText);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void typeCode(AppRun run, AlertDialog dialog, String code) {
        ((EditText) shadowOf(dialog).getView()).setText(code);
        // The code is typed into the dialog's custom view before the positive button submits it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
    }

    static void changePassword(AppRun run, String current, String password, String repeated) {
        run.type(R.id.fragment_change_password_edittext_current_password, current);
        run.type(R.id.fragment_change_password_edittext_new_password, password);
        run.type(R.id.fragment_change_password_edittext_repeat_password, repeated);
        run.tap(R.id.fragment_change_password_button_confirm);
    }

    static void pickProject(AppRun run, String label) {
        // Waits for a showing dialog that holds change_group_listView. It then clicks the item
        // whose toString equals the label exactly, e.g. Riverside Building Site (12345); with no
        // match it throws an AssertionError naming the label.
        run.waitFor("the project list", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.change_group_listView) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.change_group_listView);
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                shadowOf(list).performItemClick(i);
                run.idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the project list");
    }

    static WebView webView(Dialog dialog) {
        // The WebView can sit at any depth of the dialog's window; the result is the first one
        // found, or null.
        return find(dialog.getWindow().getDecorView(), WebView.class);
    }

    /**
     * Pre-order depth-first search: the view itself is tested before its children, and the first
     * match in child order wins.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlertDialog dialogSaying(AppRun run, int message) {
        String text = run.home.getString(message);
        // A one-element array carries the found dialog out of the lambda, which can't assign a
        // local variable.
        AlertDialog[] found = new AlertDialog[1];
        try {
            run.waitFor("a dialog saying \"" + text + "\"", () -> {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    // The message must equal the string exactly, not merely contain it as in
                    // shows().
                    if (dialog instanceof AlertDialog && dialog.isShowing() && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                        found[0] = (AlertDialog) dialog;
                        return true;
                    }
                }
                return false;
            });
        } catch (AssertionError e) {
            // When the wait fails, every shown dialog and its message is printed before the
            // AssertionError is rethrown, so the log shows what appeared instead.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                System.out.println("shown dialog: " + dialog + " " + (dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : ""));
            }
            throw e;
        }
        return found[0];
    }
}
