package com.albelix.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelix.module.LoginSettings;
import com.albelix.module.Module;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;

import org.parceler.Parcels;

import java.util.List;

/**
 * The login form of a provider's module: user name and password, the login settings' title and
 * extra buttons (each opens its page). Submitting checks that both fields are filled, keeps them
 * in usernameText and passwordText, shows the progress wheel and hands over to the subclass's
 * postSubmit; the subclass ends with finishActivity, which closes the screen with result 5.
 */
public abstract class BaseLoginActivity extends BaseActivity {

    public static final int RESULT_LOGGED_IN = 5;

    protected String usernameText;
    protected String passwordText;
    private LoginModal loginModal;
    private EditText userNameView;
    private EditText passwordView;

    /** Must be set before onCreate, which builds the form from it. */
    public void setLoginModal(LoginModal loginModal) {
        this.loginModal = loginModal;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the base runs with it already true.
        isAModalView = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        // Falls back to the "login" string when the screen has no module.
        getActiveActionBar().setTitle(getModule() != null ? getModule().getName() : getString(R.string.login));

        userNameView = (EditText) findViewById(R.id.login_username);
        passwordView = (EditText) findViewById(R.id.login_password);
        // With no login modal or no settings, the screen shows the default title and no extra
        // buttons.
        LoginSettings settings = loginModal != null ? loginModal.getLoginSettings() : null;
        TextView titleView = (TextView) findViewById(R.id.login_title);
        if (settings != null && settings.loginViewTitle != null) {
            titleView.setText(settings.loginViewTitle);
        } else {
            titleView.setText(R.string.login);
        }
        LinearLayout buttonsView = (LinearLayout) findViewById(R.id.login_buttons);
        if (settings != null) {
            addButtons(buttonsView, settings.buttons);
        }
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /** Adds a button per login view button to buttonsView; a tap opens its url in ActivityWebView. */
    public static void addButtons(final LinearLayout buttonsView, List<LoginViewButton> buttons) {
        // buttons must not be null; an empty list adds nothing.
        for (final LoginViewButton button : buttons) {
            Button view = new Button(buttonsView.getContext(), null, android.R.attr.borderlessButtonStyle);
            view.setText(button.label);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap builds a new page named after the button's label.
                    WebModule page = new WebModule();
                    page.setName(button.label);
                    page.setWebViewUrl(button.url);
                    Intent intent = new Intent(buttonsView.getContext(), ActivityWebView.class);
                    intent.putExtra(Module.PARCEL_KEY, Parcels.wrap(WebModule.class, page));
                    buttonsView.getContext().startActivity(intent);
                }
            });
            buttonsView.addView(view);
        }
    }

    private void submit() {
        // Only the user name is trimmed; spaces in the password are kept.
        String username = userNameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // Only the first empty field gets an error. The password is checked only once a name is
        // filled in.
        if (username.isEmpty()) {
            userNameView.setError(getString(R.string.login_username_mandatory_error));
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.login_password_mandatory_error));
            return;
        }
        usernameText = username;
        passwordText = password;
        // The wheel stays up until the subclass closes with finishActivity, which hides it.
        showProgressWheel();
        postSubmit();
    }

    /** Logs in with usernameText and passwordText. */
    public abstract void postSubmit();

    public EditText getUserNameView() {
        return userNameView;
    }

    /** Closes the login as done: result 5. */
    public void finishActivity() {
        hideProgressWheel(false);
        // Result 5 is set before finish so that the caller receives it.
        setResult(RESULT_LOGGED_IN);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow closes without setting a result, so the caller does not see result 5.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
