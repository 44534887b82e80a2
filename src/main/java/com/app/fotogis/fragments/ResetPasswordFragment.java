/*
 * Collects a five-character project code and an email, checks them, asks the server which API
 * address serves that project, and then sends a password-reset request to that address. A confirm
 * click disables the inputs, checks connectivity and input format, and starts checkApi. On
 * success, checkApi stores the returned URL in Cfg.Api.SERVER and re-initialises Rest before
 * calling resetPassword, so the reset goes to the project's own server. Every branch that ends an
 * attempt re-enables the inputs, either at once from a callback or after a two-second delay. Back
 * events arrive through EventBus, and the fragment is registered only between onResume and
 * onPause.
 */
package com.app.fotogis.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.ListenerEditText;
import com.app.fotogis.model.request.PasswordResetRequest;
import com.app.fotogis.model.response.CheckApiResponse;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.tools.Cfg;
import com.app.fotogis.tools.Tools;
import com.inverce.mod.core.IM;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements KeyImeChange so that both ListenerEditText fields can send IME and enter keys back to
 * this fragment.
 */
public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener, ListenerEditText.KeyImeChange {

    private static int MIN_CHARACTERS_IN_PASSWORD = 8;

    private EditText emailEditText;
    private EditText projectIdEditText;
    private Button confirmButton;
    private ImageButton backButton;

    public static ResetPasswordFragment newInstance() {
        return new ResetPasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
        findViews(view);
        setListeners();
        // Hides the bottom bar while this screen is shown; onBackPressedEvent shows it again when
        // the user leaves through a back event.
        if (getActions() != null) {
            getActions().bottomBar().hide();
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets resize mode on pause, replacing the pan mode that onResume applies on landscape
        // tablets.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Pairs with the register call in onResume, so back events posted while this fragment is
        // paused are not delivered to it.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Only landscape tablets switch to pan mode here; other devices keep the input mode
        // already set on the window.
        if (getResources().getBoolean(R.bool.is_landscape) && getResources().getBoolean(R.bool.isTablet)) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        EventBus.getDefault().register(this);
    }

    private void findViews(View view) {
        confirmButton = view.findViewById(R.id.fragment_reset_password_button_confirm);
        projectIdEditText = view.findViewById(R.id.fragment_reset_password_edittext_project_code);
        emailEditText = view.findViewById(R.id.fragment_reset_password_edittext_email);
        // onClick matches this same id to handle the back button.
        backButton = view.findViewById(R.id.fragment_manual_photo_back_button);
    }

    private void setListeners() {
        confirmButton.setOnClickListener(this);

        // Both listeners are set only when both fields are ListenerEditText; if either field is a
        // plain EditText, neither one gets a listener.
        if (projectIdEditText instanceof ListenerEditText &&
                emailEditText instanceof ListenerEditText) {
            ((ListenerEditText) projectIdEditText).setKeyImeChangeListener(this);
            ((ListenerEditText) emailEditText).setKeyImeChangeListener(this);
        }

        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.fragment_reset_password_button_confirm:
                //disable buttons to prevent repeated reset password actions
                toggleEnable(false);
                // When offline, the user sees a coded no-internet message and the inputs come back
                // after the delay.
                if (Rest.isDeviceOnline(false)) {
                    if (validateUserInputs()) {
                        checkApi(projectIdEditText.getText().toString());
                    } else {
                        //enable buttons if input data was wrong
                        enableInputsWithDelay();
                    }
                } else {
                    // Coded errors are built as the string from Tools.codeToString followed by the
                    // localized message; every error toast in this class uses this pattern.
                    String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.no_internet_restore_password_step1));
                    showToast(error_code + IM.context().getResources().getString(R.string.CHANGE_PASSWORD_NO_INTERNET_INFO));
                    enableInputsWithDelay();
                }
                break;
            case R.id.fragment_manual_photo_back_button:
                // The back button does not navigate directly; it posts an event that
                // onBackPressedEvent handles while this fragment is registered.
                EventBus.getDefault().post(new OnBackPressedEvent(false));
                break;
        }
    }

    private void enableInputsWithDelay() {
        // The Handler is created on the main thread inside onClick, so toggleEnable runs there
        // after 2000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toggleEnable(true);
            }
        }, 2000);
    }

    private boolean validateUserInputs() {

        // The project code must be exactly 5 characters. For example, "12345" passes, while "1234"
        // or "123456" shows the project-format toast and the email is not checked, so each attempt
        // shows one error.
        if (projectIdEditText.getText() != null && !projectIdEditText.getText().toString().isEmpty() && projectIdEditText.getText().toString().length() == 5) {
            // The email is validated only after the project code has passed.
            if (emailEditText.getText() != null && isValidEmail(emailEditText.getText().toString())) {
                return true;
            } else {
                String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.wrong_email_format_restore_password));
                showToast(error_code + IM.context().getResources().getString(R.string.WRONG_EMAIL_FORMAT_INFO));
                return false;
            }
        } else {
            String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.invalid_project_format_restore_password));
            showToast(error_code + IM.context().getResources().getString(R.string.WRONG_PROJECT_CODE_FORMAT));
            return false;
        }
    }

    /**
     * Null or empty text returns false before any matching; otherwise the whole string must match
     * Patterns.EMAIL_ADDRESS, because matches() needs a full match and not a partial one.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void checkApi(final String projectId) {
        Rest.getRest()
                .checkApi(projectId)
                .enqueue(new Callback<CheckApiResponse>() {
                    @Override
                    public void onResponse(Call<CheckApiResponse> call, Response<CheckApiResponse> response) {

                        // A non-2xx response and a 2xx response without apiUrl are both reported
                        // as project not found.
                        if (response.isSuccessful() && response.body().getApiUrl() != null) {
                            // Retrofit base URLs must end in "/", so one is appended. Rest.init
                            // must run before resetPassword so that its Rest.getRest() call
                            // targets the project server.
                            Cfg.Api.SERVER.set(response.body().getApiUrl() + "/");
                            Rest.init(Cfg.Api.SERVER.get());
                            // The field text is read again at response time; the fields have been
                            // disabled since the click, so it still matches the validated input.
                            resetPassword(emailEditText.getText().toString(), projectIdEditText.getText().toString());
                        } else {
                            String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.restore_password_step1_project_not_found));
                            showToast(error_code + IM.context().getResources().getString(R.string.RESTORE_PASSWORD_STEP_1_VIEW_PROJECT_NOT_FOUND));
                            toggleEnable(true);
                        }
                    }

                    @Override
                    public void onFailure(Call<CheckApiResponse> call, Throwable t) {
                        // Reached on transport failures such as no connection or a timeout, not on
                        // HTTP error codes.
                        showToast(R.string.general_no_internet_connection_info);
                        toggleEnable(true);
                    }
                });
    }

    private void resetPassword(String email, String projectId) {
        Rest.getRest()
                .resetPassword(new PasswordResetRequest(email, projectId), Locale.getDefault().getLanguage())
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // After a success the fragment navigates back, and toggleEnable below
                        // still runs on these views.
                        if (response.isSuccessful()) {
                            showToast(R.string.restore_password_step_1_view_success_info);
                            if (getActions() != null) {
                                getActions().navigateBack();
                            }
                        } else if (response.code() == 404) {
                            String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.restore_password_step1_not_exiting_user));
                            showToast(error_code + IM.context().getResources().getString(R.string.restore_password_step_1_view_account_not_found));
                        } else if (response.code() == 401) {
                            String error_code = Tools.codeToString(IM.context().getResources().getInteger(R.integer.restore_password_step1_account_blocked));
                            showToast(error_code + IM.context().getResources().getString(R.string.restore_password_step_1_view_account_blocked));
                        } else {
                            showToast(IM.context().getString(R.string.REQUEST_SERVER_ERROR));
                        }
                        toggleEnable(true);
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        showToast(R.string.general_no_internet_connection_info);
                        toggleEnable(true);
                    }
                });
    }

    /**
     * Shows a string resource by id; the overload below takes text that is already built. Both
     * centre the toast vertically.
     */
    private void showToast(int stringId) {
        Toast toast = Toast.makeText(IM.context(), stringId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    private void showToast(String toastText) {
        Toast toast = Toast.makeText(IM.context(), toastText, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * Both key callbacks do the same thing: they hide the status bar.
     */
    @Override
    public void onKeyIme(int keyCode, KeyEvent event) {
        Tools.hideStatusBar();
    }

    @Override
    public void onKeyEnter() {
        Tools.hideStatusBar();
    }

    /**
     * Enables or disables the two fields and the confirm button together; the back button is not
     * affected and stays usable.
     */
    private void toggleEnable(boolean enable) {
        emailEditText.setEnabled(enable);
        projectIdEditText.setEnabled(enable);
        confirmButton.setEnabled(enable);
    }

    /**
     * Handles any OnBackPressedEvent posted while this fragment is resumed, including the one from
     * its own back button, by navigating back and showing the bottom bar hidden in onCreateView.
     */
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent event) {
        if (getActions() != null) {
            getActions().navigateBack();
            getActions().bottomBar().show();
        }
    }
}
