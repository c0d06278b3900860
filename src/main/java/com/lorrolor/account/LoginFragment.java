/*
 * The "login" tab, shown in place of the tabs that need an account until the user logs in. It
 * checks the username and password against loginUrl with LoginTask. A failed login shows the
 * task's message here; a successful one is passed on to the hosting activity's
 * LoginTaskDelegate (MainActivity), which rebuilds the tabs with the login in force.
 */
package com.lorrolor.account;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lorrolor.R;

/**
 * Implements LoginTaskDelegate so that LoginTask reports to this fragment first. A failure stays
 * here; a success is forwarded to the activity only when the activity also implements the
 * interface. The view fields are set only in onCreateView, so they are null until the view exists.
 */
public class LoginFragment extends Fragment implements LoginTask.LoginTaskDelegate {

    private EditText etUsername;
    private EditText etPassword;
    private Button btnLogin;
    private ProgressBar pbLogin;
    private TextView tvMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login, container, false);

        etUsername = v.findViewById(R.id.etUsername);
        etPassword = v.findViewById(R.id.etPassword);
        btnLogin = v.findViewById(R.id.btnLogin);
        pbLogin = v.findViewById(R.id.pbLogin);
        tvMessage = v.findViewById(R.id.tvLoginMessage);

        btnLogin.setOnClickListener(view -> login());
        // The Done key on the password field submits the form just as the button does. Returning
        // true consumes that action; any other action returns false so the default editor handling
        // still runs.
        etPassword.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
                return true;
            }
            return false;
        });

        return v;
    }

    public void onPageSelected() {
        Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
        // Without an attached activity there is no action bar, so the title is left as it is.
        if (getActivity() == null) return;
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) ab.setTitle(getString(R.string.login_title));
    }

    public void onPageUnselected() {
        // Hides the keyboard so it does not stay open over the tab being switched to.
        hideKeyboard();
    }

    private void login() {
        if (getActivity() == null) return;
        hideKeyboard();

        // The button stays disabled until loginTaskComplete re-enables it, so a second tap cannot
        // start another task while one is running.
        btnLogin.setEnabled(false);
        pbLogin.setVisibility(View.VISIBLE);
        tvMessage.setText(R.string.login_message);

        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        new LoginTask(getActivity(), this, etUsername.getText().toString().trim(), etPassword.getText().toString())
                .execute(getString(R.string.loginUrl));
    }

    @Override
    public void loginTaskComplete(Boolean success, String message) {
        // These null checks cover a callback that arrives before onCreateView has set the views.
        if (btnLogin != null) btnLogin.setEnabled(true);
        if (pbLogin != null) pbLogin.setVisibility(View.GONE);

        // A null success counts as a failure.
        if (success != null && success) {
            // The password is cleared only after a success, so a failed attempt can be retried
            // without retyping it.
            if (etPassword != null) etPassword.setText("");
            if (getActivity() instanceof LoginTask.LoginTaskDelegate)
                ((LoginTask.LoginTaskDelegate) getActivity()).loginTaskComplete(true, message);
        } else if (tvMessage != null) {
            // A null or empty message is replaced by the default text.
            tvMessage.setText((message == null || message.isEmpty()) ? "Login failed. Please try again" : message);
        }
    }

    private void hideKeyboard() {
        // Hiding the keyboard needs both the input service from the activity and the window token
        // of this fragment's view.
        if (getActivity() == null || getView() == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }
}
