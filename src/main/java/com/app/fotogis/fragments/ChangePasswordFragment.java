/*
 * Lets the signed-in user change their password from three input fields: onClick checks
 * connectivity, validatePasswordInputs checks length and matching locally, and changePassword
 * sends a PasswordChangeRequest through Rest asynchronously. The confirm button and fields are
 * disabled while a request is pending and re-enabled once its outcome is known. The fragment
 * registers with EventBus in onResume and unregisters in onPause, so it handles keyboard-resize
 * events and the OnBackPressedEvent its own back button posts only while resumed. On success it
 * updates the stored user and navigates to HomeFragment. Messages go through the two showToast
 * overloads.
 */
package com.app.fotogis.fragments;

import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.fotogis.R;
import com.app.fotogis.core.BaseFragment;
import com.app.fotogis.custom.ListenerEditText;
import com.app.fotogis.model.User;
import com.app.fotogis.model.request.PasswordChangeRequest;
import com.app.fotogis.modules.bus.events.KeyboardResizedEvent;
import com.app.fotogis.modules.bus.events.OnBackPressedEvent;
import com.app.fotogis.modules.rest.Rest;
import com.app.fotogis.modules.session.CurrentUserUtils;
import com.app.fotogis.tools.Tools;
import com.google.android.material.snackbar.Snackbar;
import com.inverce.mod.core.IM;
import com.inverce.mod.core.Log;
import com.inverce.mod.core.Screen;
import com.inverce.mod.core.Ui;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener, ListenerEditText.KeyImeChange {

    /**
     * Both bounds are inclusive, so 8 and 16 characters pass while 7 or 17 fail.
     * validatePasswordInputs applies them to all three fields, the current password included.
     */
    private static int MAX_CHARACTERS_IN_PASSWORD = 16;
    private static int MIN_CHARACTERS_IN_PASSWORD = 8;

    /**
     * Kept so that showToast(String) can anchor its Snackbar to this fragment's layout.
     */
    private View rootView;

    //View objects
    private Button confirmButton;
    private EditText currentPassword;
    private EditText newPassword;
    private EditText newPasswordConfirmation;
    private ScrollView scrollView;
    private ImageButton backButton;
    /**
     * Only read in showToast(String): while this dialog is showing, the Snackbar is placed at the
     * top instead of the centre.
     */
    private AlertDialog VCDialog;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container. findViews must run before setListeners,
        // because setListeners uses the fields that findViews assigns.
        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        findViews(rootView);
        setListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In landscape the window pans instead of resizing when the keyboard opens. onPause always
        // restores ADJUST_RESIZE, whether or not this branch ran.
        if(getResources().getBoolean(R.bool.is_landscape))
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if(getActions() != null)
            getActions().bottomBar().show();
        // Makes sure the button and fields are usable again whenever the fragment comes back to
        // the foreground.
        setEnabled(true);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Method used to find all views and initialize the objects to reference all views.
     * @param rootView - the layout within which we search for the views.
     */
    private void findViews(View rootView) {
        confirmButton = rootView.findViewById(R.id.fragment_change_password_button_confirm);
        currentPassword = rootView.findViewById(R.id.fragment_change_password_edittext_current_password);
        newPassword = rootView.findViewById(R.id.fragment_change_password_edittext_new_password);
        newPasswordConfirmation = rootView.findViewById(R.id.fragment_change_password_edittext_repeat_password);
        scrollView = rootView.findViewById(R.id.fragment_change_password_scroll);
        backButton = rootView.findViewById(R.id.fragment_manual_photo_back_button);
    }

    /**
     * Method used to add the code of assigning listeners to clickable views.
     */
    private void setListeners() {
        confirmButton.setOnClickListener(this);
        // IME listeners are attached only when all three fields are ListenerEditText. If any one
        // is a plain EditText, none of them receives onKeyIme or onKeyEnter.
        if (currentPassword instanceof ListenerEditText && newPassword instanceof ListenerEditText &&
                newPasswordConfirmation instanceof ListenerEditText) {
            ((ListenerEditText) currentPassword).setKeyImeChangeListener(this);
            ((ListenerEditText) newPassword).setKeyImeChangeListener(this);
            ((ListenerEditText) newPasswordConfirmation).setKeyImeChangeListener(this);
        }
        backButton.setOnClickListener(this);
    }

    /**
     * Method used to handle onClick events for the clickable views.
     * @param view - the view that was clicked.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_change_password_button_confirm:
                // Disabled first so a second tap cannot send a duplicate request. Each offline or
                // invalid branch below re-enables the controls, while a sent request leaves that
                // to changePassword's callbacks.
                setEnabled(false);
                if (Rest.isDeviceOnline(false)) {
                    if (validatePasswordInputs()) {
                        if (scrollView != null) {
                            // Hides the keyboard from whichever view inside the scroll view holds
                            // focus, before the request goes out.
                            Ui.hideSoftInput(scrollView.findFocus());
                        }
                        changePassword(currentPassword.getText().toString(), newPassword.getText().toString());
                    } else {
                        setEnabled(true);
                    }
                } else {
                    // if the device is not connected to the internet, inform the user.
                    showToast(Tools.codeToString(IM.context().getResources()
                            .getInteger(R.integer.no_internet_change_password))
                            + IM.context().getResources().getString(R.string.CHANGE_PASSWORD_NO_INTERNET_INFO));
                    setEnabled(true);
                }
                break;
            case R.id.fragment_manual_photo_back_button:
                // The back button does not navigate itself. The posted event comes back to
                // onBackPressedEvent, so navigation happens only while this fragment is
                // registered.
                EventBus.getDefault().post(new OnBackPressedEvent(false));
                break;
        }
    }

    /**
     * Toggles the confirm button and the three fields together. The back button is left untouched,
     * so it stays usable during a request.
     */
    private void setEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
        currentPassword.setEnabled(enabled);
        newPassword.setEnabled(enabled);
        newPasswordConfirmation.setEnabled(enabled);
    }

    /**
     * Method used to validate the user's input in the input fields.
     * @return true if the inputs are valid, false otherwise.
     */
    private boolean validatePasswordInputs() {
        // The checks run in order and the first failure shows its message and returns false, so
        // the user sees one problem at a time. The null, empty and length checks all share the
        // same format message.
        if (currentPassword.getText() == null || newPassword.getText() == null
                || newPasswordConfirmation.getText() == null) {
            showToast(Tools.codeToString(IM.context().getResources()
                    .getInteger(R.integer.invalid_password_format_change_password))
                    + IM.context().getResources().getString(R.string.wrong_password_format));
            return false;
        }

        if (currentPassword.getText().toString().isEmpty() || newPassword.getText().toString().isEmpty() ||
                newPasswordConfirmation.getText().toString().isEmpty()) {
            showToast(Tools.codeToString(IM.context().getResources()
                    .getInteger(R.integer.invalid_password_format_change_password))
                    + IM.context().getResources().getString(R.string.wrong_password_format));
            return false;
        }

        // For example, a current password "abc12345" (8 characters) passes, but a new password
        // "short" (5 characters) fails here even if the confirmation matches it.
        if (currentPassword.getText().toString().length() < MIN_CHARACTERS_IN_PASSWORD ||
                newPassword.getText().toString().length() < MIN_CHARACTERS_IN_PASSWORD ||
                newPasswordConfirmation.getText().toString().length() < MIN_CHARACTERS_IN_PASSWORD ||
                currentPassword.getText().toString().length() > MAX_CHARACTERS_IN_PASSWORD ||
                newPassword.getText().toString().length() > MAX_CHARACTERS_IN_PASSWORD ||
                newPasswordConfirmation.getText().toString().length() > MAX_CHARACTERS_IN_PASSWORD) {
            showToast(Tools.codeToString(IM.context().getResources()
                    .getInteger(R.integer.invalid_password_format_change_password))
                    + IM.context().getResources().getString(R.string.wrong_password_format));
            return false;
        }

        // The comparison is exact, with no trimming and case kept, so "Secret123" against
        // "secret123" shows the different-passwords message.
        if (!newPassword.getText().toString().equals(newPasswordConfirmation.getText().toString())) {
            showToast(Tools.codeToString(IM.context().getResources()
                    .getInteger(R.integer.change_password_different_passwords))
                    + IM.context().getResources().getString(R.string.change_password_view_different_passwords));
            return false;
        }

        return true;
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onKeyboardEvent(KeyboardResizedEvent keyboardResizedEvent) {
        if (scrollView != null) {
            if (keyboardResizedEvent.getSize() <= 0) {
                if (getActions() != null) {
                    getActions().bottomBar().show();
                }
                scrollView.smoothScrollTo(0, 0);
            } else {
                if (getActions() != null) {
                    getActions().bottomBar().hide();
                }
                scrollView.smoothScrollTo(0, confirmButton.getBottom() + Screen.dpToPx(10));
            }
        }
    }

    /**
     * Method used to send out a request for changing the password via the api.
     * @param oldPassword - current password.
     * @param newPassword - a new password set by the user via the input fields.
     */
    private void changePassword(String oldPassword, final String newPassword) {
        // The request is enqueued, so this method returns at once. The result arrives later in
        // onResponse, or in onFailure if no HTTP response is obtained.
        Rest.getRest().changePassword(new PasswordChangeRequest(oldPassword, newPassword)).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    // On success, the locally held user gets the new password and update() is
                    // called on it. If no user is held, only the message and the navigation
                    // happen.
                    User currentUser = CurrentUserUtils.getUser();
                    if (currentUser != null) {
                        currentUser.setPassword(newPassword);
                        currentUser.update();
                    }
                    showToast(R.string.change_password_view_success);
                    if(getActions() != null) {
                        getActions().navigateTo(HomeFragment.newInstance(), true);
                    }
                } else {
                    // A 404 status is reported to the user as an incorrect current password.
                    if (response.code() == 404) {
                        showToast(Tools.codeToString(IM.context().getResources()
                                .getInteger(R.integer.change_password_incorrect_password))
                                + IM.context().getResources().getString(R.string.CHANGE_PASSWORD_VIEW_OLD_PASSWORD_INCORRECT));
                    } else if (response.code() == 400) {
                        // For a 400 status, the error body is searched for three rule markers, and
                        // each one found adds a line. A body with both MUST_CONTAIN_UPPERCASE and
                        // MUST_CONTAIN_DIGIT gives two lines. If none match or reading the body
                        // throws, nothing is shown, as for any other status code.
                        try {
                            String errorString = response.errorBody().string();
                            String toastString = "";
                            if (errorString.contains("MUST_CONTAIN_UPPERCASE")) {
                                toastString = IM.context().getResources().getString(R.string.MUST_CONTAIN_UPPERCASE) + "\n";
                            }
                            if (errorString.contains("MUST_CONTAIN_DIGIT")) {
                                toastString += IM.context().getResources().getString(R.string.MUST_CONTAIN_DIGIT) + "\n";
                            }
                            if (errorString.contains("MUST_CONTAIN_SPECIAL")) {
                                toastString += IM.context().getResources().getString(R.string.MUST_CONTAIN_SPECIAL) + "\n";
                            }
                            if (!toastString.equals("")) {
                                showToast(toastString);
                            }
                        } catch (Exception e) {
                            // for no special case - show nothing
                        }
                    }
                }
                // Reached for every HTTP response, successful or not, after any navigation.
                setEnabled(true);
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // The same no-connection message is shown whatever the throwable is.
                showToast(R.string.general_no_internet_connection_info);
                setEnabled(true);
            }
        });
    }

    /**
     * The resource-id overload always shows a Toast, centred vertically, using the context from IM
     * rather than the fragment's own.
     */
    private void showToast(int stringId) {
        Toast toast = Toast.makeText(IM.context(), stringId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    private void showToast(String toastString) {
        // Only strictly above Android 11 (R) is a Snackbar used. For example, API 30 gets a Toast
        // and API 31 gets a Snackbar.
        if(Build.VERSION.SDK_INT> Build.VERSION_CODES.R) {
            View contextView = rootView;
            try {
                final Snackbar snackbar = Snackbar.make(contextView, toastString, Snackbar.LENGTH_SHORT);
                View snackBarView = snackbar.getView();
                // The cast expects FrameLayout parameters. Any exception thrown while building the
                // Snackbar is logged and nothing is shown.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snackBarView.getLayoutParams();
                if (VCDialog != null && VCDialog.isShowing()) {
                    layoutParams.gravity = Gravity.TOP;
                } else {
                    layoutParams.gravity = Gravity.CENTER;
                }
                snackBarView.setLayoutParams(layoutParams);
                TextView tv = snackBarView.findViewById(R.id.snackbar_text);
                tv.setMaxLines(5);
                snackbar.show();

                //closing toast msg after 3 sec
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        snackbar.dismiss();
                    }
                }, 3000);
            } catch (Exception e) {
                Log.e("ChangePassView", "Snackbar error " + e.getMessage());
            }
        } else {
            Toast toast = Toast.makeText(getContext(), toastString, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onKeyIme(int keyCode, KeyEvent event) {
        // Both the IME key callback and the enter callback only re-hide the status bar.
        Tools.hideStatusBar();
    }

    @Override
    public void onKeyEnter() {
        Tools.hideStatusBar();
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onBackPressedEvent(OnBackPressedEvent onBackPressedEvent) {
        // Goes back, restores the bottom bar hidden by onKeyboardEvent and closes the keyboard.
        // When getActions() is null, nothing happens at all.
        if (getActions() != null) {
            getActions().navigateBack();
            getActions().bottomBar().show();
            Tools.hideSoftKeyboard(getContext(), getView());
        }
    }
}
