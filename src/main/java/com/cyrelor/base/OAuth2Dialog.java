/*
 * Shows the sign-in web page in a dialog fragment and turns the redirect that carries an
 * authorization code into an app sign-in. onCreateView inflates the layout and keeps the WebView.
 * onViewCreated then loads the sign-in URL and installs the client that watches redirects. The
 * client passes the code to ApiFactory.signInWithCode. Its callbacks show toasts, store or resync
 * subscriptions, and report to the OAuth2Listener. The lifecycle methods keep a resumed flag up to
 * date so that a late success callback cannot dismiss a paused fragment.
 */
package com.cyrelor.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyrelor.base.account.SubscriptionStore;
import com.cyrelor.base.core.util.FontManager;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.net.models.UserSubscription;

import java.util.List;

public class OAuth2Dialog extends DialogFragment {

    /**
     * Set in onCreateView, which runs before onViewCreated, so it is in place when the sign-in
     * page is loaded.
     */
    private WebView webView;
    private OAuth2Listener listener;
    /**
     * True from onViewCreated and onResume until onPause. The success callback checks it before it
     * touches the UI or the listener.
     */
    private boolean resumed;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resumed = true;

        webView.loadUrl(ApiFactory.signInUrl);
        webView.setWebViewClient(new OAuthWebViewClient());
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
    }

    private final class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            final String redirectPrefix = "https://auth.reader.example/";
            // The match is a plain substring test, so "code=" anywhere in a URL under the redirect
            // prefix counts. Any other URL falls through to default loading.
            if(url.startsWith(redirectPrefix) && url.contains("code=")) {
                final Activity activity = getActivity();
                // A fragment no longer attached has no activity for toasts or for the application,
                // so the redirect is left to normal loading.
                if(activity == null) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                final Uri uri = Uri.parse(url);
                // getQueryParameter returns the decoded value, or null when "code=" appears only
                // outside the query string. The value is passed on as is.
                final String code = uri.getQueryParameter("code");

                Log.d("OAuth2Dialog", "authorization code received");

                final ApiFactory.SignInListener listener = new ApiFactory.SignInListener() {
                    @Override
                    public void onSignedIn() {
                        // A result that arrives while paused is dropped: no toast, no dismiss and
                        // no listener call.
                        if(!resumed)
                            return;
                        Toast.makeText(activity, R.string.signin_success, Toast.LENGTH_LONG).show();
                        dismiss();
                        if (null != OAuth2Dialog.this.listener)
                            OAuth2Dialog.this.listener.onSignInSuccess();
                    }

                    @Override
                    public void onSignInFailed() {
                        // Failure is reported whether or not the fragment is resumed, and the
                        // dialog is not dismissed.
                        Toast.makeText(activity, R.string.error_signin, Toast.LENGTH_LONG).show();
                        if (null != OAuth2Dialog.this.listener)
                            OAuth2Dialog.this.listener.onSignInFailure();
                    }

                    @Override
                    public void onSubscriptions(List<UserSubscription> subscriptions) {
                        // Subscriptions are stored only when the app properties enable them. The
                        // cast requires the activity's application to be this package's
                        // Application.
                        if(Application.properties.isSubscriptionEnabled()) {
                            Application app = (Application) activity.getApplication();
                            app.setSubscriptions(subscriptions);
                        }
                    }

                    @Override
                    public void onSubscriptionsFailed() {
                        if(Application.properties.isSubscriptionEnabled()) {
                            Application app = (Application) activity.getApplication();
                            SubscriptionStore subStore = app.getSubscriptions();
                            // When fetching subscriptions fails, the existing store is asked to
                            // sync instead.
                            subStore.syncSubscriptions();
                        }
                    }
                };

                // Returning true keeps the WebView from loading the redirect page itself. The
                // outcome arrives later through the listener above.
                ApiFactory.signInWithCode(activity, code, listener);

                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Leaves certificate errors to the base WebViewClient behaviour, which cancels the
            // load.
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_oauth2, container, false);

        final Context context = inflater.getContext();
        final CharSequence title = FontManager.applyPrimaryBold(context.getText(R.string.sign_up));
        // Shown embedded, the fragment has no dialog to title.
        if (getDialog() != null)
            getDialog().setTitle(title);

        this.webView = (WebView)view.findViewById(R.id.web);

        return view;
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        final Dialog dialog = getDialog();
        // Embedded without a dialog, there is no window to size.
        if(null == dialog)
            return;

        final Window window = dialog.getWindow();
        // The margin is doubled to cover both sides. For a 1080 by 1920 visible frame and a 24 px
        // margin, the window becomes 1032 by 1872, and the added 0.5 rounds any fractional pixel.
        final float marginPx = getActivity().getResources().getDimension(R.dimen.dialog_oauth_margin) * 2.0f;

        final Rect bounds = new Rect();
        // Measured from the visible display frame, so system decorations such as the status bar
        // are left out.
        window.getDecorView().getWindowVisibleDisplayFrame(bounds);

        final int w = (int) (bounds.width() - marginPx + 0.5);
        final int h = (int) (bounds.height() - marginPx + 0.5);

        window.setLayout(w, h);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs only on a cancel, such as back or a touch outside. The dismiss() after a successful
        // sign-in does not reach here.
        super.onCancel(dialog);
        if (null != listener)
            listener.onDialogCancelled();
    }

    /**
     * Kept only in a field, so an instance recreated by the framework has no listener until this
     * is called again.
     */
    public void setListener(OAuth2Listener listener) {
        this.listener = listener;
    }

    public interface OAuth2Listener {
        public void onSignInSuccess();
        public void onSignInFailure();
        public void onDialogCancelled();
    }
}
