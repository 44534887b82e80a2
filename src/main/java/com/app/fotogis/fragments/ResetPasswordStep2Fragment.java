/*
 * Finishes a password reset started from a link. The id, token, mail and project query parameters
 * of the link Uri are kept in static fields, and the user types the new password twice. A confirm
 * click disables the inputs, checks connectivity and the passwords, then checkApi finds the
 * project's API URL, and changePassword posts JSON to that URL plus "/change_password" through a
 * separate OkHttp client traced by Firebase Performance. OkHttp calls back off the main thread, so
 * its UI work is posted to a main-looper Handler. A link with no id, token or project, or a 200
 * result, leads to leaveThisFragment, which clears the activity intent's data and goes to Home or
 * Login depending on whether a user is logged in.
 */
package com.app.fotogis.fragments;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.ListenerEditText;
import com.app.fotogis.model.response.CheckApiResponse;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Tools;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.inverce.mod.core.IM;
import com.inverce.mod.core.Log;

import java.io.IOException;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordStep2Fragment extends BaseFragment implements View.OnClickListener, ListenerEditText.KeyImeChange {

    /**
     * These fields are static, so they are shared by every instance and read by onCreateView and
     * changePassword. Each newInstance overload overwrites all four, and the no-argument one sets
     * them to null, which makes onCreateView treat the link as incorrect.
     */
    private static String parameterId = null;
    private static String parameterToken = null;
    private static String parameterMail = null;
    private static String parameterProject = null;
    /**
     * Minimum length that validatePasswordInputs requires of both password fields.
     */
    private static int MIN_CHARACTERS_IN_PASSWORD = 8;

    private EditText password;
    private EditText passwordRepeated;
    private Button confirmButton;
    private TextView mail;
    private TextView project;
    private AlertDialog VCDialog;
    /**
     * Kept because showToast anchors its Snackbar on this view.
     */
    private View rootView;

    public static ResetPasswordStep2Fragment newInstance() {
        parameterId = null;
        parameterToken = null;
        parameterMail = null;
        parameterProject = null;
        return new ResetPasswordStep2Fragment();
    }

    public static ResetPasswordStep2Fragment newInstance(Uri uriData) {
        // getQueryParameter returns null for a missing key. For example,
        // "?id=7&token=t&project=12345" leaves parameterMail null; the link is still accepted, and
        // the mail line is simply left unset.
        parameterId = uriData.getQueryParameter("id");
        parameterToken = uriData.getQueryParameter("token");
        parameterMail = uriData.getQueryParameter("mail");
        parameterProject = uriData.getQueryParameter("project");
        return new ResetPasswordStep2Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_reset_password_step2, container, false);
        findViews(rootView);
        setListeners();

        // The mail parameter is not required; only id, token and project decide whether the link
        // is accepted.
        if (parameterId == null || parameterToken == null || parameterProject == null) {
            String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.restore_password_step2_incorrect_link));
            showToast(error_code + IM.context().getResources().getString(R.string.RESTORE_PASSWORD_STEP_2_VIEW_INCORRECT_LINK_INFO));
            // leaveThisFragment starts navigation, but onCreateView keeps going and still fills in
            // the labels and returns the view.
            leaveThisFragment();
        }

        if (parameterMail != null) {
            mail.setText(getText(R.string.user) + ": " + parameterMail);
        }
        if (parameterProject != null) {
            project.setText(getText(R.string.restore_password_step_1_view_project_code_placeholder) + ": " + parameterProject);
        }

        if (getActions() != null) {
            getActions().bottomBar().hide();
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void findViews(View view) {
        confirmButton = view.findViewById(R.id.fragment_reset_password_button_confirm);
        password = view.findViewById(R.id.fragment_reset_password_edittext_new_password);
        passwordRepeated = view.findViewById(R.id.fragment_reset_password_edittext_repeat_password);
        mail = view.findViewById(R.id.fragment_reset_password_text_email);
        project = view.findViewById(R.id.fragment_reset_password_text_customer_id);
    }

    private void setListeners() {
        confirmButton.setOnClickListener(this);

        // Listeners are set only when both password fields are ListenerEditText.
        if (password instanceof ListenerEditText &&
                passwordRepeated instanceof ListenerEditText) {
            ((ListenerEditText) password).setKeyImeChangeListener(this);
            ((ListenerEditText) passwordRepeated).setKeyImeChangeListener(this);
        }

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.fragment_reset_password_button_confirm:
                //disable buttons to prevent repeated confirm actions
                toggleEnable(false);

                if (Rest.isDeviceOnline(false)) {
                    if (validatePasswordInputs()) {
                        if (Rest.isDeviceOnline(true)) {
                            checkApi();
                        }
                    } else {
                        //enable buttons if input data was wrong
                        enableInputsWithDelay();
                    }
                } else {
                    // Coded message: the Tools.codeToString prefix followed by the localized
                    // no-internet text.
                    String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.no_internet_restore_password_step2));
                    showToast(error_code + IM.context().getResources().getString(R.string.CHANGE_PASSWORD_NO_INTERNET_INFO));
                    enableInputsWithDelay();
                }

                break;
        }
    }

    /**
     * Re-enables the inputs 2000 ms after a rejected attempt, on the main thread where onClick
     * created the Handler.
     */
    private void enableInputsWithDelay() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleEnable(true);
            }
        }, 2000);
    }

    private boolean validatePasswordInputs() {

        // Checks run in this order: not null, not empty, both at least 8 characters, then equal.
        // For example, "abc1234" fails the length check with wrong_password_format before equality
        // is tested, and "abcdefgh" against "abcdefgi" gives the different-passwords message.
        if (password.getText() != null && passwordRepeated.getText() != null) {
            if (!password.getText().toString().isEmpty() && !passwordRepeated.getText().toString().isEmpty()) {

                if (password.getText().toString().length() >= MIN_CHARACTERS_IN_PASSWORD && passwordRepeated.getText().toString().length() >= MIN_CHARACTERS_IN_PASSWORD) {

                    if (password.getText().toString().equals(passwordRepeated.getText().toString())) {
                        return true;
                    } else {
                        String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.restore_password_step2_different_passwords));
                        showToast(error_code + IM.context().getResources().getString(R.string.change_password_view_different_passwords));
                        return false;
                    }

                } else {
                    String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.invalid_password_format_change_password));
                    showToast(error_code + IM.context().getResources().getString(R.string.wrong_password_format));
                    return false;
                }

            } else {
                String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.invalid_password_format_change_password));
                showToast(error_code + IM.context().getResources().getString(R.string.wrong_password_format));
                return false;
            }

        } else {

            String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.invalid_password_format_change_password));
            showToast(error_code + IM.context().getResources().getString(R.string.wrong_password_format));
            return false;
        }

    }

    /**
     * Looks up the project taken from the link; unlike step one, Rest is not re-initialised, and
     * the returned URL goes straight to changePassword.
     */
    private void checkApi() {
        Rest.getRest()
                .checkApi(parameterProject)
                .enqueue(new Callback<CheckApiResponse>() {
                    @Override
                    public void onResponse(Call<CheckApiResponse> call, Response<CheckApiResponse> response) {
                        // A non-2xx response or a missing apiUrl is reported as project not found,
                        // and the inputs are re-enabled.
                        if (response.isSuccessful() && response.body().getApiUrl() != null) {
                            changePassword(response.body().getApiUrl());

                        } else {
                            String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.restore_password_step2_project_not_found));
                            showToast(error_code + IM.context().getResources().getString(R.string.RESTORE_PASSWORD_STEP_2_VIEW_PROJECT_NOT_FOUND));
                            toggleEnable(true);
                        }
                    }

                    @Override
                    public void onFailure(Call<CheckApiResponse> call, Throwable t) {
                        showToast(IM.context().getResources().getString(R.string.general_no_internet_connection_info));
                        toggleEnable(true);
                    }
                });
    }

    private void changePassword(String apiUrl) {

        // The body that follows carries id, token and password as JSON strings; JSONObject.quote
        // escapes embedded quotes, so a token of a"b is sent as "a\"b".
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        // values are quoted so that special characters cannot break the JSON body
        RequestBody body = RequestBody.create(mediaType, "{\"id\":" + JSONObject.quote(parameterId) +
                ", \"token\":" + JSONObject.quote(parameterToken) +
                ", \"password\":" + JSONObject.quote(password.getText().toString()) + "}");

        // Uses its own client instead of Rest's Retrofit service, so the request goes to the
        // absolute URL from checkApi; apiUrl "A" becomes "A/change_password".
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(apiUrl + "/change_password")
                .post(body)
                .build();

        // FirebasePerfOkHttpClient.enqueue runs the call asynchronously and records it in Firebase
        // Performance network metrics.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new okhttp3.Callback() {
            // Main-looper Handler shared by both callbacks, since OkHttp calls them on a
            // background thread and the views may only be touched on the main thread.
            Handler mainHandler = new Handler(IM.context().getMainLooper());

            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toggleEnable(true);
                        showToast(IM.context().getResources().getString(R.string.general_no_internet_connection_info));
                    }
                });
            }

            @Override
            public void onResponse(okhttp3.Call call, final okhttp3.Response response) throws IOException {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Only code 200 counts as success; other 2xx codes fall through to the
                        // final else branch.
                        if (response.code() == 200) {
                            backgroundThreadShortToast(IM.context().getResources().getString(R.string.RESTORE_PASSWORD_STEP_2_VIEW_SUCCESS_INFO));
                            leaveThisFragment();
                        } else if (response.code() == 400) {

                            // Starts empty, and one localized line is appended for each rule
                            // marker found in the error body.
                            String standard_error = "";

                            try {

                                // Reading the body can throw; the catch below turns that into the
                                // default error message.
                                String errors = response.body().string();

                                // Each marker is checked on its own; a body with both
                                // MUST_CONTAIN_UPPERCASE and MUST_CONTAIN_DIGIT gives two lines,
                                // each ending in a newline.
                                if (errors.contains("MUST_CONTAIN_UPPERCASE")) {
                                    standard_error = standard_error + IM.context().getResources().getString(R.string.MUST_CONTAIN_UPPERCASE) + "\n";
                                }

                                if (errors.contains("MUST_CONTAIN_DIGIT")){
                                    standard_error = standard_error + IM.context().getResources().getString(R.string.MUST_CONTAIN_DIGIT) + "\n";
                                }

                                if (errors.contains("MUST_CONTAIN_SPECIAL")){
                                    standard_error = standard_error + IM.context().getResources().getString(R.string.MUST_CONTAIN_SPECIAL) + "\n";
                                }

                                //if there's no error comment show default error message
                                if (standard_error.equals("")) {
                                    String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.restore_password_step2_incorrect_link));
                                    backgroundThreadShortToast(error_code + IM.context().getResources().getString(R.string.RESTORE_PASSWORD_STEP_2_VIEW_INCORRECT_LINK_INFO));
                                } else {
                                    showToast(standard_error);
                                }

                            } catch (Exception e) {
                                // Any exception while reading or checking the 400 body is logged,
                                // and the generic default_error_msg is shown.
                                Log.e("response ", "error " + e.getMessage());
                                backgroundThreadShortToast(IM.context().getResources().getString(R.string.default_error_msg));
                            }

                        } else {
                            // Any code other than 200 or 400 is shown to the user as an incorrect
                            // link.
                            Log.e("response ","error");
                            String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.restore_password_step2_incorrect_link));
                            backgroundThreadShortToast(error_code + IM.context().getResources().getString(R.string.RESTORE_PASSWORD_STEP_2_VIEW_INCORRECT_LINK_INFO));
                        }
                        // Closes the response after every branch; on 200 the navigation away has
                        // already started.
                        response.close();
                        // Every response branch ends by re-enabling the inputs.
                        toggleEnable(true);
                    }
                });
            }
        });

    }

    /**
     * Posts showToast to the main looper so that it can be called from any thread, and drops null
     * messages; when called on the main thread, the message shows on a later turn of the loop.
     */
    public void backgroundThreadShortToast(final String msg) {

        if (msg != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showToast(msg);
                }
            });
        }

    }

    private void leaveThisFragment() {
        if (getActions() != null) {
            // Clears the link Uri from the activity's intent before navigating away.
            IM.activity().getIntent().setData(null);

            // A logged-in user goes to Home with the bottom bar shown again; anyone else goes to
            // Login.
            if (CurrentUserUtils.isLogged()){
                getActions().bottomBar().show();
                getActions().navigateTo(HomeFragment.newInstance(),false);
            }
            else
            getActions().navigateTo(LoginFragment.newInstance(), false);

        }
    }

    /**
     * Enables or disables both password fields and the confirm button together.
     */
    private void toggleEnable(boolean enable) {
        password.setEnabled(enable);
        passwordRepeated.setEnabled(enable);
        confirmButton.setEnabled(enable);
    }

    private void showToast(String toastText) {

        // Above API level R, a Snackbar on rootView replaces the toast. It sits at the top while
        // VCDialog is showing and in the centre otherwise.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {

            // Above Android 11 a centred snackbar is shown instead of a toast.
            try {
                final Snackbar snackBar = Snackbar.make(rootView, toastText, Snackbar.LENGTH_SHORT);
                View view = snackBar.getView();
                // The cast expects FrameLayout parameters; if it fails, the exception is caught
                // below and no message is shown.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

                if (VCDialog != null && VCDialog.isShowing()) {
                    params.gravity = Gravity.TOP;
                } else {
                    params.gravity = Gravity.CENTER;
                }

                view.setLayoutParams(params);

                TextView textView = view.findViewById(R.id.snackbar_text);
                // Five lines leaves room for the up to three rule lines that changePassword can
                // combine.
                textView.setMaxLines(5);

                snackBar.show();

                // Dismisses the Snackbar after 3000 ms through a main-thread Handler, in addition
                // to its LENGTH_SHORT duration.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snackBar.dismiss();
                    }
                }, 3000);
            } catch (Exception e) {
                // Any exception while building or showing the Snackbar is only logged, so that
                // message is lost.
                Log.e("ChangePassView", "Snackbar error " + e.getMessage());
            }

        } else {
            //Android 11 and below
            Toast toast = Toast.makeText(IM.context(), toastText, Toast.LENGTH_SHORT);
            // Toast path for API level R and below, centred vertically like in step one.
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }

    }

    /**
     * Both key callbacks hide the status bar.
     */
    @Override
    public void onKeyIme(int keyCode, KeyEvent event) {
        Tools.hideStatusBar();
    }

    @Override
    public void onKeyEnter() {
        Tools.hideStatusBar();
    }
}
