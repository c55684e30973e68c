/*
 * Lets the user ask for a password-reset email. The button validates the typed address and, only
 * if it is valid, sends it in ResetPasswordParams through the ApiClient's resetPassword call. The
 * Retrofit callback shows a confirmation on success, and on failure either the server's message or
 * a generic error. The host context must implement UserCallback, which is checked when the
 * fragment attaches, and the reference is dropped on detach.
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
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.tsunamituna.reader.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ResetPasswordFragment extends BaseFragment {

    private UserCallback listener;

    @Override
    public void onAttachToContext(Context context) {
        super.onAttachToContext(context);
        // A host that does not implement UserCallback fails at attach time with an
        // IllegalStateException naming this class.
        if(context instanceof UserCallback) {
            listener = (UserCallback) context;
        } else {
            throw new IllegalStateException("Parent must implement " + ResetPasswordFragment.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference means the fragment holds no detached host.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The client is fetched once per view and captured by the click listener, so every request
        // from this view uses it.
        final ApiClient apiClient = ApiFactory.getApiClient(getActivity());
        final EditText emailField = (EditText) view.findViewById(R.id.email_to_reset);
        final TextView resetButton = (TextView) view.findViewById(R.id.send_reset_email_button);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = emailField.getText().toString();
                // An address that fails validation sends no request.
                if(!validateEmail(email)) {
                    return;
                }

                apiClient.resetPassword(new ResetPasswordParams(email), new Callback<ErrorResponse>() {
                    @Override
                    public void success(ErrorResponse errorResponse, Response response) {
                        // The success body is not inspected, so every successful response shows
                        // the reset confirmation.
                        handleSuccess(errorResponse, response);
                    }

                    public void handleSuccess(ErrorResponse errorResponse, Response response) {
                        showMessage(R.string.pref_password_reset);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Only an HTTP 404 has its body parsed, and that body's errorMessage is
                        // shown. An empty or unreadable body, every other status and every
                        // non-HTTP failure show the generic error.
                        switch (error.getKind()) {
                            case HTTP: {
                                ErrorResponse bodyError = null;
                                try {
                                    // For example, a 404 whose body parses with errorMessage set
                                    // shows that message, while a 500 skips the parse and shows
                                    // the generic error.
                                    bodyError = error.getResponse().getStatus() == 404 ?
                                            (ErrorResponse) error.getBodyAs(ErrorResponse.class) : null;
                                } catch (RuntimeException unreadable) {
                                    // getBodyAs throws for a body the converter cannot read.
                                }
                                if (bodyError != null) {
                                    showMessage(bodyError.errorMessage);
                                } else {
                                    showMessage(R.string.pref_unknown_error);
                                }
                                break;
                            }
                            // Covers Retrofit's NETWORK, CONVERSION and UNEXPECTED kinds.
                            default : {
                                showMessage(R.string.pref_unknown_error);
                            }
                        }
                    }
                });
            }
        });
    }
}
