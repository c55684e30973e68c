/*
 * Registration screen that reads a user name plus the email and password, each entered twice, and
 * runs four checks in a fixed order before sending anything. The first failing check shows its own
 * message through the inherited showError and ends the click, so the user sees one error at a
 * time. A request that passes every check sends SignupParams with the email, the md5Hex of the
 * password and the name. Success goes to the host's onUserUpdated; a 400 reply shows the server's
 * own message when its body can be read.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelor.base.callbacks.UserCallback;
import com.cyrelor.base.core.util.StringHelper;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;
import com.tsunamituna.reader.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SignupFragment extends BaseFragment {

    private UserCallback listener;

    @Override
    public void onAttachToContext(Context context) {
        super.onAttachToContext(context);

        // The host activity must implement UserCallback; attaching to any other context throws at
        // once rather than failing later at the first callback.
        if(!(context instanceof UserCallback)) {
            throw new IllegalStateException("Parent must implement " +
                    UserCallback.class.getName());
        }
        listener = (UserCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Nulled on detach, which is why the success callback checks the listener before using it.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ApiClient apiClient = ApiFactory.getApiClient(getActivity());

        final EditText userNameField =
                (EditText) view.findViewById(R.id.signup_user_name);
        final EditText emailField =
                (EditText) view.findViewById(R.id.signup_email);
        final EditText emailAgainField =
                (EditText) view.findViewById(R.id.signup_email_again);
        final EditText passwordField =
                (EditText) view.findViewById(R.id.signup_password);
        final EditText passwordAgainField =
                (EditText) view.findViewById(R.id.signup_password_again);

        TextView signUp = (TextView) view.findViewById(R.id.signup_button);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All five fields are read when the button is pressed, so edits made after the
                // view was created are included.
                String userName = userNameField.getText().toString();
                String email = emailField.getText().toString();
                String emailAgain = emailAgainField.getText().toString();
                String password = passwordField.getText().toString();
                String passwordAgain = passwordAgainField.getText().toString();

                // Runs first, so an empty name is the message shown even when the emails or
                // passwords also disagree.
                if(!validateName(userName)) {
                    return;
                }

                // ensure both emails match
                if(!validateEmails(email, emailAgain)) {
                    return;
                }

                // ensure both passwords match
                if(!validatePasswords(password, passwordAgain)) {
                    return;
                }

                // basic validation of email and password
                if(!validateCredentials(email, password)) {
                    return;
                }

                // Parameter order is email, hashed password, then name; only the hash of the
                // password text is sent.
                apiClient.signUp(new SignupParams(email,
                        StringHelper.md5Hex(password), userName), new
                        Callback<User>() {
                            @Override
                            public void success(User user, Response response) {
                                // Signup success reports through onUserUpdated, not the
                                // onUserLoaded that sign-in uses.
                                if(listener != null) {
                                    listener.onUserUpdated(user);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                switch(error.getKind()) {
                                    case HTTP:
                                        ErrorResponse errorResponse = null;
                                        try {
                                            // Only a 400 status is parsed for an ErrorResponse;
                                            // any other HTTP status, such as 409 or 500, leaves
                                            // errorResponse null.
                                            errorResponse = error.getResponse().getStatus() == 400 ?
                                                    (ErrorResponse) error.getBodyAs(ErrorResponse.class) : null;
                                        } catch (RuntimeException unreadable) {
                                            // getBodyAs throws for a body the converter cannot read.
                                        }
                                        // Null covers both a non-400 status and an unreadable 400
                                        // body, and both show the generic message.
                                        if(errorResponse != null) {
                                            showError(errorResponse.errorMessage);
                                        } else {
                                            showError(R.string.pref_unknown_error);
                                        }
                                        break;
                                    default:
                                        showError(R.string.pref_unknown_error);
                                }
                            }
                        });

            }
        });
    }

    private boolean validateEmails(String email, String emailAgain) {
        if(!email.equals(emailAgain)) {
            showError(R.string.emails_do_not_match);
            return false;
        }
        return true;
    }

    /**
     * Exact comparison of the two plain-text entries, done before any hashing.
     */
    private boolean validatePasswords(String password, String passwordAgain) {
        if(!password.equals(passwordAgain)) {
            showError(R.string.passwords_do_not_match);
            return false;
        }
        return true;
    }

    /**
     * Only the empty string is rejected; a name made of spaces alone passes this check.
     */
    private boolean validateName(String name) {
        if(name.isEmpty()) {
            showError(R.string.name_is_empty);
            return false;
        }
        return true;
    }
}
