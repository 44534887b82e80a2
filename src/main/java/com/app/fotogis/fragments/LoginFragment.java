/*
 * Drives the sign-in screen: it collects email, password and a project code, and logs in online,
 * offline against locally stored users, through a single-sign-on web page, through a biometric
 * prompt, or after a numeric second-factor code. Password, SSO and biometric logins first call
 * checkApi, which points Rest at the project's own server and keeps a ProjectCode in the code
 * field, then run a continuation that ends in handleLoginUser and loginUser, where the session is
 * set and the app navigates away. Server refusals arrive as UnAuthorizedEvent posts on the
 * EventBus and are turned into messages in getMessage, so the fragment only sees them while
 * registered between onResume and onPause. The changedProject, showVerificationCodeDialog and
 * isFromHomeFragment flags come from the factory arguments and decide both what happens when the
 * view is created and where a successful login leads.
 */
package com.app.fotogis.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.app.fotogis.App;
import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.ListenerEditText;
import com.app.fotogis.model.ProjectCode;
import com.app.fotogis.model.User;
import com.app.fotogis.model.User_Table;
import com.app.fotogis.model.request.AzureLoginRequest;
import com.app.fotogis.model.response.AzureConfigResponse;
import com.app.fotogis.model.response.CheckApiResponse;
import com.app.fotogis.modules.bus.events.KeyboardResizedEvent;
import com.app.fotogis.modules.bus.events.UnAuthorizedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Permissions;
import com.app.fotogis.tools.Tools;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonObject;
import com.inverce.mod.core.IM;
import com.inverce.mod.core.Log;
import com.inverce.mod.core.Screen;
import com.inverce.mod.core.Ui;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the click listener of every button, the listener of the remember-me switch and the IME
 * listener of the three input fields, so all of those callbacks are routed through the methods
 * below.
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ListenerEditText.KeyImeChange {

    /**
     * Set to true by isEmailValid when, offline, a stored user matches the project code and email;
     * loginUser reads it to choose between the offline wrong-credentials message and the
     * no-internet message. It is static and nothing in this class sets it back to false, so once
     * set it stays true for the rest of the process.
     */
    private static boolean doesAccountExist;

    private Button loginButton;
    private Button SSOLoginButton;
    private Button resetPasswordButton;
    private Button registrationButton;
    private ScrollView scrollView;
    private Button aboutButton;
    private Button biometricButton;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText projectCodeEditText;
    private SwitchCompat rememberMeSwitch;
    private ProgressBar uploadProgressBar;
    /**
     * Mirrors the remember-me switch through onCheckedChanged and starts true to match the switch
     * being checked in onCreateView. It is sent to the server as the text "true" or "false" and
     * stored on the local User in handleLoginUser.
     */
    private boolean rememberMe = true;
    private View rootView;
    /**
     * Input field of the verification-code dialog; showToast anchors its snackbar here while that
     * dialog is showing.
     */
    private EditText edittext;
    /**
     * Last prompt created by showBiometricPromptForDecryption; hideBiometricLogin cancels it when
     * the fragment pauses or its view is destroyed.
     */
    private BiometricPrompt biometricPrompt;
    private RelativeLayout darkBackgroundRl;
    /**
     * True when the fragment was created for a project change (the loginFragmentWithArgsUsed
     * argument). It starts the login automatically, selects the change-project wording of error
     * messages and makes loginUser navigate to Home or Settings instead of running the normal
     * post-login flow.
     */
    private Boolean changedProject = false;
    /**
     * True when the factory asked for the second-factor dialog to open as soon as the view is
     * created.
     */
    private Boolean showVerificationCodeDialog = false;
    /**
     * The verification-code dialog; getMessage and showToast check whether it is showing to decide
     * between opening it again, showing a "sent again" message, and where messages appear.
     */
    private AlertDialog VCDialog;
    /**
     * Chooses HomeFragment over SettingsFragment as the destination after a project change.
     */
    private Boolean isFromHomeFragment = false;
    /**
     * Project data built by the last successful checkApi; loginUser hands it to
     * Tools.saveProjectCodeToDatabase. When checkApi fails it keeps its previous value, or null.
     */
    private ProjectCode code;

    public LoginFragment() {
    }

    /**
     * Prefills the form with the last used project code and email and an empty password; no flags
     * are set, so the screen simply waits for the user.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("projectCode", CurrentUserUtils.LAST_PROJECT.get());
        args.putString("email", CurrentUserUtils.LAST_USER.get());
        args.putString("password", "");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment for a project change: it first turns remember-me off on the current user,
     * persists that and logs out, then passes the credentials and flags as arguments. It expects a
     * logged-in current user, since getUser is dereferenced directly.
     */
    public static LoginFragment newInstance(String email, String password, String projectCode, Boolean loginFragmentWithArgsUsed, Boolean isFromHome) {
        LoginFragment fragment = new LoginFragment();
        CurrentUserUtils.getUser().setRememberMe(false);
        CurrentUserUtils.getUser().update();
        CurrentUserUtils.logout();
        Bundle args = new Bundle();
        args.putString("projectCode", projectCode);
        args.putString("email", email);
        args.putString("password", password);
        args.putBoolean("loginFragmentWithArgsUsed", loginFragmentWithArgsUsed);
        args.putBoolean("isFromHomeFragment", isFromHome);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the five-argument factory, but the logout is skipped when no user is logged in or when
     * showVerificationCode is true, so the current user is left untouched while the second-factor
     * dialog is shown.
     */
    public static LoginFragment newInstance(String email, String password, String projectCode, Boolean loginFragmentWithArgsUsed, Boolean isFromHome, Boolean showVerificationCode) {
        LoginFragment fragment = new LoginFragment();
        if (CurrentUserUtils.getUser() != null && !showVerificationCode) {
            CurrentUserUtils.getUser().setRememberMe(false);
            CurrentUserUtils.getUser().update();
            CurrentUserUtils.logout();
        }
        Bundle args = new Bundle();
        args.putString("projectCode", projectCode);
        args.putString("email", email);
        args.putString("password", password);
        args.putBoolean("loginFragmentWithArgsUsed", loginFragmentWithArgsUsed);
        args.putBoolean("showVerificationCodeDialog", showVerificationCode);
        args.putBoolean("isFromHomeFragment", isFromHome);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_login, container, false);
        findViews(rootView);
        // Starts disabled; the project-code watcher below enables it only once the code has
        // exactly five characters.
        SSOLoginButton.setEnabled(false);
        Tools.hideStatusBar();

        // On API 19 in landscape the email field is given a plain email text type with suggestions
        // turned off.
        if (Build.VERSION.SDK_INT == 19 && getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            emailEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        setListeners();

        rememberMeSwitch.setChecked(true);

        // Registered before the arguments are copied into the fields, so prefilling the project
        // code also runs this check: a prefilled five-character code enables the SSO button at
        // once, a four-character one leaves it disabled.
        projectCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The isEmpty test is implied by the length test; only a length of exactly 5
                // enables the button.
                SSOLoginButton.setEnabled(!s.toString().isEmpty() && s.length() == 5);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Every factory sets an argument Bundle, so the fragment relies on being created through
        // newInstance.
        emailEditText.setText(getArguments().getString("email"));
        passwordEditText.setText(getArguments().getString("password"));
        projectCodeEditText.setText(getArguments().getString("projectCode"));

        if (getActions() != null)
            getActions().bottomBar().hide();
        // The IME callbacks are attached only when all three fields in the layout are
        // ListenerEditText instances.
        if (emailEditText instanceof ListenerEditText && projectCodeEditText instanceof ListenerEditText && passwordEditText instanceof ListenerEditText) {
            ((ListenerEditText) emailEditText).setKeyImeChangeListener(this);
            ((ListenerEditText) projectCodeEditText).setKeyImeChangeListener(this);
            ((ListenerEditText) passwordEditText).setKeyImeChangeListener(this);
        }
        // Must run after findViews, which assigns the progress bar.
        setupUploadProgressBar();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flags are read here, after onCreateView, because the automatic actions below click
        // the login button or open a dialog and need the views and listeners in place.
        changedProject = getArguments().getBoolean("loginFragmentWithArgsUsed", false);
        showVerificationCodeDialog = getArguments().getBoolean("showVerificationCodeDialog", false);
        isFromHomeFragment = getArguments().getBoolean("isFromHomeFragment", false);
        // Calls stopProcessingQueue on the host for both the project-change and the second-factor
        // case.
        if ((changedProject || showVerificationCodeDialog) && getActions() != null){
            getActions().stopProcessingQueue();
        }
        if (changedProject) {
            // The argument is removed before acting, and the flag fields are recomputed from the
            // arguments on every onViewCreated, so a recreated view behaves like a normal login
            // screen instead of clicking login or opening the dialog again. performClick runs
            // onClick with the prefilled credentials.
            getArguments().remove("loginFragmentWithArgsUsed");
            loginButton.performClick();
        } else if (showVerificationCodeDialog) {
            getArguments().remove("showVerificationCodeDialog");
            showDialogForCode();
        }
    }

    private void setupUploadProgressBar() {
        // Max 10000 matches the end value of the animator in setProgressAnimate, so one animation
        // run fills the bar completely.
        uploadProgressBar.setMax(10000);
        Drawable progressBarDrawable = ContextCompat.getDrawable(IM.context().getApplicationContext(),
                R.drawable.progress_bar_photo_upload_drawable);
        uploadProgressBar.setProgressDrawable(progressBarDrawable);
    }

    private void findViews(View v) {
        loginButton = (Button) v.findViewById(R.id.fragment_login_button_login);
        SSOLoginButton = (Button) v.findViewById(R.id.fragment_login_button_login_sso);
        resetPasswordButton = (Button) v.findViewById(R.id.fragment_login_reset_password_button);
        biometricButton = (Button) v.findViewById(R.id.fragment_login_button_biometric);
        registrationButton = (Button) v.findViewById(R.id.fragment_login_registration);
        emailEditText = (EditText) v.findViewById(R.id.fragment_login_edittext_email);
        passwordEditText = (EditText) v.findViewById(R.id.fragment_login_edittext_password);
        projectCodeEditText = (EditText) v.findViewById(R.id.fragment_login_edittext_projectcode);
        rememberMeSwitch = (SwitchCompat) v.findViewById(R.id.fragment_settings_switch_mobile);
        scrollView = (ScrollView) v.findViewById(R.id.login_scroll);
        aboutButton = (Button) v.findViewById(R.id.button_about_fotogis);
        uploadProgressBar = (ProgressBar) v.findViewById(R.id.fragment_photo_details_progress_bar);
        darkBackgroundRl = (RelativeLayout) v.findViewById(R.id.fragment_login_dark_bg);
        // The test layout stays visible only when Tools.testStripeVisible is set.
        if (!Tools.testStripeVisible){
            (v.findViewById(R.id.testLayout)).setVisibility(View.GONE);
        }

    }

    private void setListeners() {
        loginButton.setOnClickListener(this);
        SSOLoginButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        resetPasswordButton.setOnClickListener(this);
        biometricButton.setOnClickListener(this);
        registrationButton.setOnClickListener(this);
        rememberMeSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_about_fotogis:
                // Opens the vendor's about page in whatever app handles ACTION_VIEW for that
                // address.
                Uri foto_gis = Uri.parse("https://app-vendor.example");
                Intent openAboutPage = new Intent(Intent.ACTION_VIEW, foto_gis);
                startActivity(openAboutPage);
                break;
            case R.id.fragment_login_button_biometric:
                checkBiometricLogin();
                break;
            case R.id.fragment_login_button_login:
                // Locks the form while the input is checked; hideAnimation is what unlocks it
                // again, either directly or after the 1.5 s delay of disableButtonForSomeTime.
                enableButtons(false);
                final String email = emailEditText.getText().toString();
                final String password = passwordEditText.getText().toString();
                final String projectId = projectCodeEditText.getText().toString();
                // Offline, both validators also require a locally stored user: the project check
                // any user with this code, the email check one with this code and this email.
                if (!isProjectIdValid(projectId))
                    return;
                // Unlike the project-code failure, this one unlocks the form immediately through
                // hideAnimation.
                if (!isEmailValid(email, projectId)) {
                    hideAnimation();
                    return;
                }
                // Only the password can be empty by this point, because the email already matched
                // the address pattern and the project code has at least five characters. The
                // message still depends on being online and on whether this is a project change.
                if (email.isEmpty() || password.isEmpty() || projectId.isEmpty()) {
                    hideAnimation();
                    if (App.isActivityVisible()) {
                        enableButtons(false);
                        if (Rest.isDeviceOnline(false)) {
                            if (changedProject) {
                                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.change_project_failed_online)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_CHANGE_PROJECT_FAILED));
                            } else {
                                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.login_failed_online)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_WRONG_CREDENTIALS));
                            }
                        } else {
                            if (changedProject) {
                                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.change_project_failed_offline)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_CHANGE_PROJECT_FAILED));
                            } else {
                                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.login_failed_offline)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_WRONG_CREDENTIALS));
                            }
                        }
                        disableButtonForSomeTime();
                    }
                } else {
                    enableButtons(false);
                    showAnimation();
                    if (Rest.isDeviceOnline(false)) {
                        // The lambda runs after checkApi succeeds and also when its request fails
                        // outright, but not when the server answers with an error status or
                        // without an API URL.
                        checkApi(projectId, () -> tryOnlineLogin(email, password, projectId));
                        enableButtons(false);
                    } else {
                        // Offline, the login is checked only against a stored user with exactly
                        // the same email, password and project code.
                        User user = getOfflineUser(email, password, projectId);
                        loginUser(user, false);
                        enableButtons(false);
                    }
                }
                break;
            case R.id.fragment_login_button_login_sso:
                enableButtons(false);
                // The SSO path also resolves the project's server first, then asks whether single
                // sign-on is configured for this project code.
                checkApi(projectCodeEditText.getText().toString(), () -> {
                    checkIfAzureIsEnabled();
                });
                break;
            case R.id.fragment_login_registration:
                Uri mobileApp = Uri.parse("https://pro.app-vendor.example/register");
                Intent openMobileApp = new Intent(Intent.ACTION_VIEW, mobileApp);
                startActivity(openMobileApp);
                break;
            case R.id.fragment_login_reset_password_button:
                if (getActions() != null)
                    getActions().navigateTo(ResetPasswordFragment.newInstance(), true);
                break;
        }
    }

    /**
     * Locks or unlocks every input on the form except the about and biometric buttons. The SSO
     * button keeps its own rule, so unlocking enables it only when the project code has exactly
     * five characters.
     */
    private void enableButtons(final boolean value) {
        loginButton.setEnabled(value);
        SSOLoginButton.setEnabled(value && !projectCodeEditText.getText().toString().isEmpty() && projectCodeEditText.getText().length() == 5);
        emailEditText.setEnabled(value);
        passwordEditText.setEnabled(value);
        projectCodeEditText.setEnabled(value);
        rememberMeSwitch.setEnabled(value);
        resetPasswordButton.setEnabled(value);
        registrationButton.setEnabled(value);
    }

    private void showAnimation() {
        uploadProgressBar.setVisibility(View.VISIBLE);
        setProgressAnimate();
    }

    private void setProgressAnimate() {
        // Animates the bar from empty to full (0 to 10000) over 300 ms, slowing toward the end;
        // the animation is not tied to the progress of any request.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(uploadProgressBar, "progress", 0, 10000);
        progressAnimator.setDuration(300);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    /**
     * Hiding the bar also unlocks the whole form, so every path that ends a login attempt through
     * hideAnimation re-enables input.
     */
    private void hideAnimation() {
        uploadProgressBar.setVisibility(View.INVISIBLE);
        enableButtons(true);
    }

    /**
     * Maps the text of an UnAuthorizedEvent to a message by substring tests against the Tools
     * constants in this order, and the first match wins, so the order matters when a server
     * message contains several markers. It acts only while the activity counts as visible, and
     * then always unlocks the form 1.5 s later.
     */
    @Subscribe
    public void getMessage(UnAuthorizedEvent t) {
        if (App.isActivityVisible()) {
            enableButtons(false);
            if (t.getMessage().contains(Tools.disabledUser) ||
                    t.getMessage().contains(Tools.disabledUser2)) {
                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.account_blocked)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_ACCOUNT_BLOCKED));
            } else if (t.getMessage().contains(Tools.AZURE_OAUTH_NOT_CONFIGURED)) {
                showToast(IM.context().getResources().getString(R.string.AZURE_OAUTH_NOT_CONFIGURED));
            } else if (t.getMessage().contains(Tools.AZURE_GROUP_NOT_FOUND)) {
                showToast(IM.context().getResources().getString(R.string.AZURE_GROUP_NOT_FOUND));
            } else if (t.getMessage().contains(Tools.AZURE_OAUTH_ERROR)) {
                showToast(IM.context().getResources().getString(R.string.AZURE_OAUTH_ERROR));
            } else if (t.getMessage().contains(Tools.lockedUser)) {
                showToast(IM.context().getResources().getString(R.string.LOCKED_ACCOUNT));
            } else if (t.getMessage().contains(Tools.INCORRECT_MOBILE_ROLE) || t.getMessage().contains(Tools.INCORRECT_MOBILE_ROLE2)) {
                showToast(IM.context().getResources().getString(R.string.INCORRECT_MOBILE_ROLE));
            } else if (t.getMessage().contains(Tools.deviceLimit)) {
                showToast(IM.context().getResources().getString(R.string.LOGIN_VIEW_DEVICE_NOT_ASSIGN_AND_CANNOT_CHANGE_DEVICE));
            } else if (t.getMessage().contains(Tools.projectNotActive)) {
                showToast(IM.context().getResources().getString(R.string.LOGIN_VIEW_PROJECT_NOT_ACTIVE));
            } else if (t.getMessage().contains(Tools.NOT_ENOUGH_TIME_PASSED_TO_SEND_NEW_TOKEN)) {
                showToast(IM.context().getResources().getString(R.string.NOT_ENOUGH_TIME_PASSED_TO_SEND_NEW_TOKEN));
            } else if (t.getMessage().contains(Tools.FAILED_TO_SEND_NEW_TOKEN)) {
                showToast(IM.context().getResources().getString(R.string.FAILED_TO_SEND_NEW_TOKEN));
            } else if (t.getMessage().contains(Tools.BAD_VERIFICATION_CODE)) {
                showToast(IM.context().getResources().getString(R.string.BAD_VERIFICATION_CODE));
            } else if (t.getMessage().contains(Tools.VERIFICATION_CODE_EXPIRED)) {
                showToast(IM.context().getResources().getString(R.string.VERIFICATION_CODE_EXPIRED));
            } else if (t.getMessage().contains(Tools.LICENSE_EXPIRED)) {
                showToast(IM.context().getResources().getString(R.string.LICENSE_EXPIRED));
            } else if (t.getMessage().contains(Tools.NO_ACTIVE_LICENSE_FOR_PROJECT)) {
                // The formatted message includes the project code currently in the field.
                showToast(IM.context().getResources().getString(R.string.NO_ACTIVE_LICENSE_FOR_PROJECT, projectCodeEditText.getText().toString()));
            } else if (t.getMessage().contains(Tools.INSUFFICIENT_AUTHENTICATION)) {
                // The server asks for the second factor: if the code dialog is already open only a
                // "sent again" message is shown, otherwise the dialog is opened.
                if (VCDialog != null && VCDialog.isShowing()) {
                    showToast(IM.context().getResources().getString(R.string.verification_code_sent_again));
                } else {
                    showDialogForCode();
                }
            } else if (t.getMessage().contains(Tools.notSupportedRole)) {
                // For this case the event text itself is JSON with a role field, which is inserted
                // into the message; if it cannot be parsed, a generic UnAuthorizedEvent is posted
                // on the bus instead.
                try {
                    JSONObject jsonObject = new JSONObject(t.getMessage());
                    showToast(IM.context().getResources().getString(R.string.not_supported_role, jsonObject.getString("role")));
                } catch (JSONException e) {
                    EventBus.getDefault().post(new UnAuthorizedEvent("User unauthorized"));
                    e.printStackTrace();
                }

            } else {
                // Any other refusal is reported as wrong credentials, worded for a project change
                // when changedProject is set.
                if (changedProject) {
                    showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.change_project_failed_online)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_CHANGE_PROJECT_FAILED));
                } else {
                    showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.login_failed_online)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_WRONG_CREDENTIALS));
                }
            }
            disableButtonForSomeTime();
        }
    }

    @Subscribe
    public void onKeyboardEvent(final KeyboardResizedEvent event) {
        if (scrollView != null) {
            // Ui.visible receives whether the reported keyboard size is zero or less, and its
            // result picks the scroll target: the top of the form, or 10 dp below the bottom of
            // the login button.
            boolean visible = Ui.visible(aboutButton, event.getSize() <= 0);
            if (visible) {
                scrollView.smoothScrollTo(0, 0);
            } else {
                scrollView.smoothScrollTo(0, loginButton.getBottom() + Screen.dpToPx(10));
            }
        }
    }

    private void tryOnlineLogin(final String userName, final String password, final String projectCode) {
        // The request carries the current time as a GMT string in day:month:year
        // hour:minute:second form with English locale, plus a digest of that same string from
        // Tools.encodeDevice.
        SimpleDateFormat formatter = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String dateTime = formatter.format(new Date());
        String dateDigest = Tools.encodeDevice(dateTime);
        // rememberMe is sent as the text "true" or "false".
        Rest.getRest().login(userName, password, projectCode, Boolean.toString(rememberMe) ,dateTime, dateDigest).enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A 200 continues to the local user record and navigation; other non-401 statuses
                // become coded messages through resolveResponseCode. Every response then hides the
                // progress bar and unlocks the form.
                if (response != null && response.code() == 200) {
                    handleLoginUser(userName, projectCode, password);
                } else if (response != null && response.code() == 401) {
                    // the refusal's own message is shown from UnAuthorizedEvent (getMessage)
                } else {
                    resolveResponseCode(response.code());
                }
                hideAnimation();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Only a refused connection or an unknown host falls back to the offline login
                // with locally stored credentials; the form then stays locked until loginUser
                // navigates away or its error branch schedules the unlock.
                if (t instanceof ConnectException || t instanceof UnknownHostException) {
                    User user = getOfflineUser(userName, password, projectCode);
                    loginUser(user, false);
                } else if (t instanceof SocketTimeoutException || t instanceof TimeoutException) {
                    showToast(IM.context().getResources().getString(R.string.REQUEST_TIMEOUT_ERROR));
                    hideAnimation();
                } else {
                    showToast(IM.context().getResources().getString(R.string.REQUEST_SERVER_ERROR));
                    hideAnimation();
                }
            }
        });
    }

    /**
     * Runs once the server has accepted a login (password, biometric, second factor or SSO): it
     * finds or creates the matching local User, keeps its remember-me flag current, moves the
     * biometric binding on a project change, and then sets the session through loginUser.
     */
    private void handleLoginUser(String userName, String projectCode, String password) {
        if (getActions() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("user_name", userName);
            bundle.putString("project_code", projectCode);
            // Reports the login with the user name and project code through the host's analytics
            // call.
            getActions().sendFirebaseEvent("login_event", bundle);
        }

        // The first lookup needs email, project code and password to match a stored user.
        User user = SQLite.select().from(User.class).where(User_Table.email.eq(userName)).and(User_Table.projectCode.eq(projectCode)).and(User_Table.password.eq(password)).querySingle();
        // The SSO path passes a null password; then a second lookup by email and project code
        // alone finds an existing user.
        if (user == null && password == null) {
            user = SQLite.select().from(User.class).where(User_Table.email.eq(userName)).and(User_Table.projectCode.eq(projectCode)).querySingle();
        }
        // With no local record yet, a new one is saved with the credentials just used, so later
        // offline logins through getOfflineUser can find it.
        if (user == null) {
            user = new User();
            user.setEmail(userName).setPassword(password).setProjectCode(projectCode).setRememberMe(rememberMe).save();
        } else if (user.isRememberMe() != rememberMe) {
            user.setRememberMe(rememberMe);
            user.update();
        }
        // On a project change with usable biometrics, the biometric binding follows the user: if
        // the user saved under the stored token has the same email and password but another
        // project code, this user gets a token (a new random UUID when it has none) and the
        // preference is pointed at it, so the next biometric login opens the new project.
        if (changedProject && BiometricManager.from(IM.context()).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            SharedPreferences sharedPreferences = IM.context().getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE);
            String biometricToken = sharedPreferences.getString("biometric_id", null);
            if (biometricToken != null) {
                User usersFromBiometric = SQLite.select().from(User.class).where(User_Table.biometricToken.eq(biometricToken)).querySingle();
                if (usersFromBiometric != null && usersFromBiometric.getEmail().equals(user.getEmail()) &&
                        usersFromBiometric.getPassword().equals(user.getPassword()) &&
                        !usersFromBiometric.getProjectCode().equals(user.getProjectCode())) {
                    if (user.getBiometricToken() == null) {
                        user.setBiometricToken(UUID.randomUUID().toString());
                        user.update();
                    }
                    sharedPreferences.edit().putString("biometric_id", user.getBiometricToken()).apply();
                }
            }
        }
        loginUser(user, true);

        // Runs after loginUser because the rating preferences are keyed by the current user's
        // email.
        showRateDialog(IM.context());
    }

    /**
     * On success, points Cfg.Api.SERVER and the Rest client at the project's own API URL, with a
     * trailing slash added, before running the continuation, so the continuation's requests go to
     * that server.
     */
    private void checkApi(final String projectCode, final Runnable onResponse) {
        Rest.getRest().checkApi(projectCode).enqueue(new Callback<CheckApiResponse>() {
            @Override
            public void onResponse(Call<CheckApiResponse> call, Response<CheckApiResponse> response) {
                if (response.isSuccessful() && response.body().getApiUrl() != null) {
                    Cfg.Api.SERVER.set(response.body().getApiUrl() + "/");
                    Rest.init(Cfg.Api.SERVER.get());
                    code = new ProjectCode();
                    code.setApiurl(response.body().getApiUrl());
                    code.setName(response.body().getName());
                    code.setNumber(response.body().getNumber());
                    code.setWeburl(response.body().getWeburl());
                    if (response.body().getProtocolTypes() != null) {
                        // Protocol types are stored as one comma-joined string, for example a list
                        // of A and B becomes "A,B"; a missing list leaves the field unset.
                        code.setProtocolTypes(TextUtils.join(",", response.body().getProtocolTypes()));
                    }
                    code.setDemoDomain(response.body().isDemoDomain());
                    onResponse.run();
                } else {
                    if (response != null) {
                        resolveResponseCode(response.code());
                    } else {
                        showToast(IM.context().getResources().getString(R.string.REQUEST_SERVER_ERROR));
                    }
                    hideAnimation();
                }

            }

            @Override
            public void onFailure(Call<CheckApiResponse> call, Throwable t) {
                // A transport failure still runs the continuation, which then uses whatever server
                // Rest was last initialised with; for the password login, tryOnlineLogin's own
                // failure handling, such as the offline fallback, then decides.
                onResponse.run();
            }
        });
    }

    /**
     * Returns the stored user matching all three values exactly, or null; no network is involved.
     */
    private User getOfflineUser(String mail, String password, String projectCode) {
        User user;
        user = SQLite.select().from(User.class).where(User_Table.email.eq(mail), User_Table.password.eq(password), User_Table.projectCode.eq(projectCode)).querySingle();
        return user;
    }

    /**
     * Finishes a login with a local User, or reports why there is none. isOnline tells whether the
     * server confirmed the credentials; it decides whether photos and protocols are synced and
     * which failure message is shown.
     */
    private void loginUser(User user, boolean isOnline) {

        if (user != null) {
            CurrentUserUtils.setCurrentUser(user, isOnline);
            if (getActions() != null) {
                // getTypes runs for online and offline logins alike; the two sync calls run only
                // after a server-confirmed login.
                getActions().getTypes();
            }
            if (getActions() != null && isOnline) {
                getActions().syncPhotos();
                getActions().syncProtocols();
            }
            // Saving the project data from checkApi is tried only while the device is online; a
            // failed save shows a server-error message only when there was project data to save.
            if (Rest.isDeviceOnline(false)) {
                if (!Tools.saveProjectCodeToDatabase(code)) {
                    if (code != null) {
                        try {
                            showToast(IM.context().getResources().getString(R.string.REQUEST_SERVER_ERROR));
                        } catch (Exception e) {
                            Log.e("saveProjectCodeToDatabase", e.getMessage());
                        }
                    }
                }
            }
            Tools.saveThisUserInPreferences(user);
            // Normal login: after the SD-card and notification prompts, the destination depends on
            // the host: Home when it has neither a measurement id nor an external id, otherwise
            // the camera if its permissions are granted, else a permission request with the camera
            // request code.
            if (getActions() != null && !changedProject) {
                getActions().checkSDCardStatus(true);
                getActions().promptToEnableNotifications();
                    if (getActions().getMeasurementId() == null && getActions().getExternalID() == null) {
                        getActions().navigateTo(HomeFragment.newInstance(true), true);
                    } else if (Permissions.hasPermissions(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, getActivity())) {
                        getActions().navigateTo(Camera2Fragment.newInstance(), true);
                    } else {
                        Permissions.requestIfShould(Permissions.PERMISSIONS_FOR_CAMERA_FRAGMENT, Cfg.CAMERA_PERMISION_REQUEST_CODE, getActivity());
                    }
                Tools.loadData();
            } else if (getActions() != null && changedProject) {
                enableButtons(false);
                showAnimation();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // NAVIGATE
                        if(isFromHomeFragment){
                            getActions().navigateTo(HomeFragment.newInstance(true), true);
                        } else {
                            getActions().navigateTo(SettingsFragment.newInstance(), true);
                        }
                        Tools.loadData();
                    }
                }, 400);
            }
        } else {
            // No user: the message depends on isOnline and on whether isEmailValid found this
            // email for the project offline; without such an account the offline case is reported
            // as missing internet, since no local login is possible.
            if (IM.context() != null) {
                if (isOnline) {
                    if (App.isActivityVisible()) {
                        enableButtons(false);
                        if (changedProject) {
                            showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.change_project_failed_online)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_CHANGE_PROJECT_FAILED));
                        } else {
                            showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.login_failed_online)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_WRONG_CREDENTIALS));
                        }
                        disableButtonForSomeTime();
                    }
                } else if (!isOnline && doesAccountExist) {
                    if (App.isActivityVisible()) {
                        enableButtons(false);
                        if (changedProject) {
                            showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.change_project_failed_offline)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_CHANGE_PROJECT_FAILED));
                        } else {
                            showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.login_failed_offline)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_WRONG_CREDENTIALS));
                        }
                        disableButtonForSomeTime();
                    }
                } else {
                    if (App.isActivityVisible()) {
                        enableButtons(false);
                        showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.no_internet)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_NO_INTERNET_INFO));
                        disableButtonForSomeTime();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Landscape tablets pan the window instead of resizing it when the keyboard opens; onPause
        // puts resize mode back.
        if (getResources().getBoolean(R.bool.is_landscape) && getResources().getBoolean(R.bool.isTablet)) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        // Must stay paired with the unregister call in onPause: EventBus rejects registering the
        // same subscriber twice, and the UnAuthorizedEvent and keyboard handlers are delivered
        // only in between.
        EventBus.getDefault().register(this);
        App.activityResumed();
        // Clears progress left from before the pause and unlocks the form, then relocks it during
        // a project change, where the login was started automatically.
        hideAnimation();
        if (changedProject)
            enableButtons(false);
        getActions().bottomBar().hide();


        try {
            // The biometric check runs now and once more after 200 ms if the fragment is still
            // attached; each call that reaches showBiometricPromptForDecryption creates a new
            // prompt.
            checkBiometricLogin();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        checkBiometricLogin();
                    }
                }
            }, 200);
        } catch (Exception e) {
            Log.e("checkBiometricLogin", e.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a pending biometric prompt so it does not outlive the view.
        hideBiometricLogin();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reverses what onResume set up: prompt cancelled, resize mode restored, visibility and
        // bus registration ended, and the bottom bar shown again.
        hideBiometricLogin();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        App.activityPaused();
        EventBus.getDefault().unregister(this);
        getActions().bottomBar().show();


    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        rememberMe = isChecked;
    }

    @Override
    public void onKeyIme(int keyCode, KeyEvent event) {
        // Both IME callbacks only hide the status bar again.
        Tools.hideStatusBar();
    }

    @Override
    public void onKeyEnter() {
        Tools.hideStatusBar();
    }


    /**
     * Checks the email against the platform's address pattern; online any well-formed address
     * passes, offline a stored user with this project code and email is also required and its
     * presence is recorded in doesAccountExist. Each failure shows a coded message and, when the
     * activity is visible, schedules the unlock after 1.5 s.
     */
    private boolean isEmailValid(String email, String projectCode) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            if (App.isActivityVisible()) {
                enableButtons(false);
                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.wrong_email_format_login)) + IM.context().getResources().getString(R.string.WRONG_EMAIL_FORMAT_INFO));
                disableButtonForSomeTime();
            }
            return false;
        } else if (!Rest.isDeviceOnline(false)) {
            User user = SQLite.select().from(User.class).where(User_Table.projectCode.eq(projectCode), User_Table.email.eq(email)).querySingle();
            if (user != null) {
                doesAccountExist = true;
                return true;
            } else if (user == null) {
                if (App.isActivityVisible()) {
                    enableButtons(false);
                    showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.no_internet)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_NO_INTERNET_INFO));
                    disableButtonForSomeTime();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects codes shorter than five characters, such as 1234; longer codes pass here even though
     * the SSO button needs exactly five. Offline, the code must also belong to a stored user.
     */
    private boolean isProjectIdValid(String projectCode) {
        if (projectCode.length() < 5) {
            if (App.isActivityVisible()) {
                enableButtons(false);
                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.invalid_project_format_login)) + IM.context().getResources().getString(R.string.WRONG_PROJECT_CODE_FORMAT));
                disableButtonForSomeTime();
            }
            return false;
        } else if (!Rest.isDeviceOnline(false)) {
            User user = SQLite.select().from(User.class).where(User_Table.projectCode.eq(projectCode)).querySingle();
            if (user == null) {
                if (App.isActivityVisible()) {
                    enableButtons(false);
                    showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.no_internet)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_NO_INTERNET_INFO));
                    disableButtonForSomeTime();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Derives orientation from the display size rather than from the configuration: width smaller
     * than height is portrait, so 1080 by 1920 is portrait, and a square display counts as
     * landscape.
     */
    protected int getScreenOrientation() {
        Display getOrient = getActivity().getWindowManager().getDefaultDisplay();
        int orientationValue;
        Point size = new Point();
        getOrient.getSize(size);

        if (size.x < size.y) {
            orientationValue = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientationValue = Configuration.ORIENTATION_LANDSCAPE;
        }

        return orientationValue;
    }

    /**
     * Unlocks the form through hideAnimation after 1.5 s, before showToast's 3 s dismissal of the
     * message.
     */
    private void disableButtonForSomeTime() {
        // Hold on screen disabled to user can read offline Toast
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAnimation();
            }
        }, 1500);
    }

    /**
     * Ignores null text. Above API 30 it uses a snackbar: anchored to the verification-code field
     * and placed at the top while that dialog is open, otherwise centred on the fragment, with up
     * to five lines of text.
     */
    private void showToast(String text) {
        if (text != null) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                View viewToShowSnack = rootView;
                if (VCDialog != null && VCDialog.isShowing() && edittext != null) {
                    viewToShowSnack = edittext;
                }
                try {
                    Snackbar snackbar = Snackbar.make(viewToShowSnack, text, Snackbar.LENGTH_SHORT);
                    View snackbarView = snackbar.getView();
                    // The cast assumes the snackbar sits in a FrameLayout; any exception while
                    // building or showing it is only logged.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getLayoutParams();
                    if (VCDialog != null && VCDialog.isShowing()) {
                        params.gravity = Gravity.TOP;
                    } else {
                        params.gravity = Gravity.CENTER;
                    }
                    snackbarView.setLayoutParams(params);
                    TextView tv = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                    tv.setMaxLines(5);
                    snackbar.show();

                    // Dismissed explicitly after 3 s.
                    new android.os.Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            snackbar.dismiss();
                        }
                    }, 3000);
                } catch (Exception e) {
                    Log.e("LoginView", "Snackbar error " + e.getMessage());
                }
            } else {
                // Older platforms show a toast centred vertically and cancel it after 3 s.
                Toast t = Toast.makeText(IM.context(), text, Toast.LENGTH_SHORT);
                t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                t.show();
                android.os.Handler h = new android.os.Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        t.cancel();
                    }
                }, 3000);
            }
        }
    }

    /**
     * Shows the rating prompt only when online, not yet rated, and the counter in a preferences
     * file named after the current user's email is at least 2; this method only reads the counter
     * and resets it to 0 on "later". The dialog cannot be dismissed by tapping outside or pressing
     * back.
     */
    public void showRateDialog(final Context context) {
        if (isOnline(context)) {
            final SharedPreferences preferences = context.getSharedPreferences("rateApp-" + CurrentUserUtils.getUser().getEmail(), Context.MODE_PRIVATE);
            if (!preferences.getBoolean("isRated", false)) {
                if (preferences.getInt("count", 0) >= 2) {
                    new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.rate_app_title))
                            .setMessage(context.getResources().getString(R.string.rate_app_message))
                            .setCancelable(false)
                            .setPositiveButton(context.getResources().getString(R.string.rate_app_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (context != null) {
                                        // With Google Play services available, the Play Store's
                                        // market scheme is used if its package is installed, else
                                        // the web store address; without them another app market's
                                        // scheme is used if its package is installed, else the
                                        // same web address. Either way the app is marked as rated
                                        // before the store opens.
                                        boolean googleServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                                        String url = "https://play.google.com/store/apps/details?id=";

                                        if (googleServices) {
                                            try {
                                                // getPackageInfo throws NameNotFoundException when
                                                // the package is absent, which keeps the web
                                                // address; the toString result is discarded.
                                                context.getPackageManager().getPackageInfo("com.android.vending", 0).toString();
                                                url = "market://details?id=";
                                            } catch (PackageManager.NameNotFoundException e) {
                                                e.printStackTrace();
                                            }

                                            preferences.edit().putBoolean("isRated", true).apply();
                                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url + "com.app.fotogis")));
                                        } else {
                                            try {
                                                context.getPackageManager().getPackageInfo("com.huawei.appmarket", 0).toString();
                                                url = "appmarket://details?id=";
                                            } catch (PackageManager.NameNotFoundException e) {
                                                e.printStackTrace();
                                            }

                                            preferences.edit().putBoolean("isRated", true).apply();
                                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(url + "com.app.fotogis")));
                                        }
                                    }

                                }
                            })
                            .setNegativeButton(context.getResources().getString(R.string.rate_app_later), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Resets the counter, so the prompt returns only after the
                                    // counter reaches 2 again.
                                    preferences.edit().putInt("count", 0).putBoolean("isRated", false).apply();
                                }
                            })
                            .show();
                }

            }
        }


    }

    /**
     * True only when there is an active network and it reports connected; this asks
     * ConnectivityManager directly instead of Rest.isDeviceOnline.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Turns an HTTP status into a coded message; other codes are shown as the digit 3 followed by
     * the status in brackets, for example 418 gives "[3418]" with the general error text and 503
     * gives "[3503]" with the server error text.
     */
    private void resolveResponseCode(int code) {
        switch (code) {
            case 403:
                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.response_api_forbidden)) + IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                break;
            case 404:
                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.project_code_invalid)) + IM.context().getResources().getString(R.string.LOGIN_VIEW_WRONG_PROJECT_CODE_NOT_FOUND));
                break;
            case 500:
                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.response_api_server_error)) + IM.context().getResources().getString(R.string.REQUEST_SERVER_ERROR));
                break;
            case 502:
                showToast(Tools.codeToString(IM.context().getResources().getInteger(R.integer.response_api_bad_gateway)) + IM.context().getResources().getString(R.string.REQUEST_SERVER_ERROR));
                break;
            default:
                if (500 <= code && code < 600) {
                    showToast("[" + 3 + code + "]" + IM.context().getResources().getString(R.string.REQUEST_SERVER_ERROR));
                } else {
                    showToast("[" + 3 + code + "]" + IM.context().getResources().getString(R.string.GENERAL_REQUEST_ERROR_INFO));
                }
        }
    }


    /**
     * Opens the biometric prompt only when biometrics can authenticate, a token is saved under
     * biometric_id and the API level is at least 28, where Context.getMainExecutor used by the
     * prompt exists; every other case makes the biometric button invisible. This class never sets
     * the button visible, so its visible state comes from the layout.
     */
    private void checkBiometricLogin() {

        BiometricManager biometricManager = BiometricManager.from(IM.context());
        switch (biometricManager.canAuthenticate()) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("FG_TAG", "App can authenticate using biometrics.");
                SharedPreferences sharedPrefs = IM.context().getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE);
                String biometricToken = sharedPrefs.getString("biometric_id", null);
                if (biometricToken != null) {
                    if (Build.VERSION.SDK_INT >= 28) {
                        showBiometricPromptForDecryption(biometricToken);
                    } else {
                        biometricButton.setVisibility(View.INVISIBLE);
                    }
                } else {
                    biometricButton.setVisibility(View.INVISIBLE);
                }
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("FG_TAG", "No biometric features available on this device.");
                biometricButton.setVisibility(View.INVISIBLE);
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("FG_TAG", "Biometric features are currently unavailable.");
                biometricButton.setVisibility(View.INVISIBLE);
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("FG_TAG", "The user hasn't associated " +
                        "any biometric credentials with their account.");
                biometricButton.setVisibility(View.INVISIBLE);
                break;
            default:
                biometricButton.setVisibility(View.INVISIBLE);
                break;
        }
    }


    /**
     * Dims the screen and shows a weak-biometric prompt; on success it finds the local user saved
     * with this token and logs in with that user's stored credentials through checkApi and
     * tryOnlineLogin, the same chain as the password login.
     */
    private void showBiometricPromptForDecryption(final String biometricUUID) {
        darkBackgroundRl.setVisibility(View.VISIBLE);
        biometricPrompt = new BiometricPrompt(LoginFragment.this, IM.context().getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Errors, including a tap on the close button, remove the dimming; a
                        // single failed match keeps the prompt open and does nothing here.
                        darkBackgroundRl.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        User usersFromBiometric = SQLite.select().from(User.class).where(User_Table.biometricToken.eq(biometricUUID)).querySingle();
                        // When no user holds this token any more, the prompt closes without a
                        // login.
                        if (usersFromBiometric != null) {
                            checkApi(usersFromBiometric.getProjectCode(), () -> {
                                tryOnlineLogin(usersFromBiometric.getEmail(), usersFromBiometric.getPassword(), usersFromBiometric.getProjectCode()
                                );
                            });
                        }

                        darkBackgroundRl.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                    }
                });

        // The library requires a negative button text when device credentials are not allowed as
        // an authenticator.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder().setTitle(getString(R.string.biometrics_title))
                .setSubtitle(getString(R.string.biometrics_subtitle)).setNegativeButtonText(getString(R.string.biometrics_close))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK).build();
        biometricPrompt.authenticate(promptInfo);
    }

    private void hideBiometricLogin() {
        if (biometricPrompt != null) {
            biometricPrompt.cancelAuthentication();
        }
    }

    /**
     * Asks for the numeric second-factor code. The buttons get null listeners in the builder and
     * are rewired in onShow, because listeners set through the builder dismiss the dialog on every
     * tap; this way a rejected code keeps the dialog open.
     */
    public void showDialogForCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(IM.context(), R.style.CustomDialogTheme);
        edittext = new EditText(IM.context());
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        edittext.setHint(R.string.verification_code);
        edittext.setBackground(ContextCompat.getDrawable(IM.context().getApplicationContext(), R.drawable.edittext_rounded_corners));
        edittext.setTextColor(ContextCompat.getColor(IM.context(), R.color.colorEditText));
        builder.setTitle(R.string.dialog_verification_code_title);
        builder.setMessage(R.string.dialog_verification_code_body);
        builder.setView(edittext);
        builder.setPositiveButton(R.string.SEND_REQUEST_BUTTON_TEXT, null);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setNeutralButton(R.string.send_again_button, null);
        VCDialog = builder.create();

        VCDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                Button b = VCDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Dialog buttons exist only once the dialog is shown, which is why the wiring
                // happens here; the send button stays disabled while the field is empty.
                b.setEnabled(false);

                edittext.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        if (s.length() == 0) {
                            b.setEnabled(false);
                        } else {
                            b.setEnabled(true);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The code is posted on a pool thread with a blocking execute. Only a
                        // successful response closes the dialog and, back on the UI thread,
                        // finishes the login with the form's current email, password and project
                        // code; any exception is only logged.
                        new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] objects) {
                                Call<ResponseBody> call = null;
                                call = Rest.getRest().postSecondFactor(edittext.getText().toString());

                                try {
                                    Response<ResponseBody> res = call.execute();
                                    if (!res.isSuccessful()) return null;

                                    String mail = emailEditText.getText().toString();
                                    String password = passwordEditText.getText().toString();
                                    String projectCode = projectCodeEditText.getText().toString();

                                    VCDialog.cancel();

                                    IM.onUi().execute(() -> handleLoginUser(mail, projectCode, password));

                                } catch (Exception e) {
                                    android.util.Log.e("RESCOD", e.getMessage());
                                }
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                VCDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Cancel only closes the dialog; the form keeps whatever state it had.
                        VCDialog.cancel();
                    }
                });
                VCDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Asks the server to send a new code; the response body is only logged.
                        new AsyncTask() {
                            @Override
                            protected Object doInBackground(Object[] objects) {
                                Call<ResponseBody> call = Rest.getRest().getSecondFactor();
                                try {
                                    Response<ResponseBody> res = call.execute();
                                    android.util.Log.e("RESCOD", res.body().string());
                                } catch (Exception e) {
                                    android.util.Log.e("RESCOD", e.getMessage());
                                }
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });


            }
        });
        VCDialog.show();
    }

    /**
     * Requests the SSO configuration for the project code in the field; a successful response
     * opens the sign-in page in a dialog, an error shows a not-configured message. The form is
     * unlocked after either outcome and also after a failure, which shows nothing.
     */
    public void checkIfAzureIsEnabled() {
        showAnimation();
        Rest.getRest().getAzureConfig(projectCodeEditText.getText().toString()).enqueue(new Callback<AzureConfigResponse>() {
            @Override
            public void onResponse(Call<AzureConfigResponse> call, Response<AzureConfigResponse> response) {
                if (response.isSuccessful()) {
                    showWebViewDialog(response.body());
                } else {
                    showToast(IM.context().getResources().getString(R.string.AZURE_OAUTH_NOT_CONFIGURED));
                }
                enableButtons(true);
                hideAnimation();

            }

            @Override
            public void onFailure(Call<AzureConfigResponse> call, Throwable t) {
                enableButtons(true);
                hideAnimation();
            }
        });
    }

    /**
     * The SSO dialog currently shown; the WebView client dismisses it when the redirect with the
     * code arrives.
     */
    AlertDialog alertDialog = null;

    /**
     * Shows the OAuth authorization page in a WebView inside a dialog, built from the tenant id,
     * client id and redirect URL of the configuration, and hands the authorization code from the
     * redirect to SSOLogin. Cache, form data, history and SSL choices are cleared before loading
     * and again, together with all cookies, when the dialog is dismissed, so each attempt starts
     * without stored cookies.
     */
    public void showWebViewDialog(AzureConfigResponse azureConfigResponse) {
        final String addressToLoad = "https://login.microsoftonline.com/" + azureConfigResponse.getTenantID() + "/oauth2/v2.0/authorize?client_id=" + azureConfigResponse.getClientId() + "&response_type=code&redirect_uri=" + azureConfigResponse.getRedirectUrl() +
                "&response_mode=query&scope=https://graph.microsoft.com/profile https://graph.microsoft.com/email https://graph.microsoft.com/Group.Read.All&state=12345a&authorization_user_agent=WEBVIEW";

        AlertDialog.Builder adb = new AlertDialog.Builder(IM.context());
        adb.setTitle(getString(R.string.fragment_login_button_login_sso));
        LinearLayout dialogWrapper = new LinearLayout(IM.context());

        final EditText loadurl = new EditText(IM.context());
        loadurl.setVisibility(View.GONE);

        final WebView wv = new WebView(IM.context());
        wv.clearCache(true);
        wv.clearFormData();
        wv.clearHistory();
        wv.clearSslPreferences();
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.loadUrl(addressToLoad);
        wv.setWebViewClient(new WebViewClient() {

            ProgressDialog progressBar;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation stays inside this WebView, so the redirect also loads here and
                // reaches onPageStarted.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // A loading dialog is shown once, the first time a resource from the login host
                // loads; onPageFinished dismisses it and clears the field so a later page can show
                // it again.
                if (progressBar == null && url.contains("login.microsoftonline.com")) {
                    progressBar = new ProgressDialog(wv.getContext());
                    progressBar.setMessage("Loading...");
                    progressBar.show();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The redirect carries the authorization code, which is passed on to the SSO login
                if (url.contains("code=")) {
                    // Takes the text between code= and &state, for example a redirect ending in
                    // ?code=XYZ&state=s yields XYZ. The dialog is dismissed before the login,
                    // which also runs the cleanup in the dismiss listener.
                    String code = url.split("code=")[1].split("&state")[0];
                    if (alertDialog != null && alertDialog.isShowing())
                            alertDialog.dismiss();
                    SSOLogin(code);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url)

            {
                try {
                    // The try also covers a page finishing before any loading dialog was created,
                    // where progressBar is null.
                    if (progressBar.isShowing()) {
                        progressBar.dismiss();
                        progressBar = null;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

        });

        dialogWrapper.setOrientation(LinearLayout.VERTICAL);
        dialogWrapper.addView(wv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialogWrapper.addView(loadurl, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        adb.setView(dialogWrapper);
        adb.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Runs for Close, for the dismissal after the code arrives and for back presses, and ends
        // by destroying the WebView; removeAllCookie is the older call, removeAllCookies the one
        // for API 21 and above.
        adb.setOnDismissListener(dialogInterface -> {
            wv.clearCache(true);
            wv.clearFormData();
            wv.clearHistory();
            wv.clearSslPreferences();
            CookieSyncManager.createInstance(IM.context());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean aBoolean) {

                    }
                });
            }
            wv.destroy();
        });
        alertDialog = adb.show();
    }

    /**
     * Posts the authorization code together with the project code; on 200 the form stays locked
     * and the signed-in account is fetched, otherwise the progress bar is hidden and the form
     * unlocked.
     */
    public void SSOLogin(String Code) {
        showAnimation();
        AzureLoginRequest req = new AzureLoginRequest(Code);
        Rest.getRest().azureLogin(req, projectCodeEditText.getText().toString()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response != null && response.code() == 200) {
                    enableButtons(false);
                    usersCurrent();
                } else {
                    hideAnimation();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.i("Login", "failure " + t.getMessage());
                hideAnimation();
            }
        });
    }

    /**
     * Reads the email of the signed-in account and finishes like the other paths through
     * handleLoginUser, with a null password so the local user is found by email and project code
     * alone; any exception while reading the body is printed and the login stops there.
     */
    public void usersCurrent() {
        Rest.getRest().getCurrentUser().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response != null && response.code() == 200) {
                    try {
                        JsonObject user = response.body();
                        if (user != null) {
                            handleLoginUser(user.get("email").getAsString(), projectCodeEditText.getText().toString(), null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    enableButtons(true);
                }
                hideAnimation();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.i("Login", "failure " + t.getMessage());
                hideAnimation();
                enableButtons(true);
            }
        });
    }
}
