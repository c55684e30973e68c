/*
 * Robolectric tests of the web sign-in dialog against the local test server. The first test signs
 * in through the sign-in page's redirect, then replays the same redirect to show that a code works
 * only once. The second test adds the dialog as an ordinary fragment and checks that it still
 * loads the sign-in page.
 */
package com.cyrelor.base;

import android.app.Activity;
import android.webkit.WebView;

import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.reader.TestSupport;
import com.tsunamituna.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web sign-in page's code is exchanged through ApiFactory.signInWithCode; a used code fails. */
@RunWith(RobolectricTestRunner.class)
public class OAuth2DialogTest {

    @Test
    public void codeFromWebSignInSignsTheUserIn() throws Exception {
        TestSupport.startServer();
        UserSession session = UserSession.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        // Start signed out, so isLoggedIn below can only be true after the exchange.
        session.clear();
        Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        OAuth2Dialog dialog = new OAuth2Dialog();
        dialog.show(activity.getFragmentManager(), "oauth");
        TestSupport.settle(200);
        WebView web = dialog.getView().findViewById(R.id.web);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(ApiFactory.signInUrl, shadow.getLastLoadedUrl());

        // The page's form, sent as the user would, ends at the redirect the dialog watches for.
        HttpURLConnection form = (HttpURLConnection) new URL(ApiFactory.signInUrl
                + "?email=reader%40example.com&password=secret123").openConnection();
        // Without this, the connection would follow the 302 itself, and the Location header
        // holding the redirect would never be read.
        form.setInstanceFollowRedirects(false);
        assertEquals(302, form.getResponseCode());
        String redirect = form.getHeaderField("Location");

        // true means the dialog handles the redirect itself instead of letting the WebView load
        // it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        TestSupport.settle(1500);
        assertTrue(session.isLoggedIn());
        assertNotNull(session.getToken());
        assertEquals(activity.getString(R.string.signin_success), ShadowToast.getTextOfLatestToast());
        // A successful sign-in also removes the dialog.
        assertFalse(dialog.isAdded());

        session.clear();
        OAuth2Dialog again = new OAuth2Dialog();
        again.show(activity.getFragmentManager(), "oauth");
        TestSupport.settle(200);
        WebView web2 = again.getView().findViewById(R.id.web);
        // The same redirect again, so the used code is exchanged a second time. The session stays
        // signed out and the error toast is shown.
        shadowOf(web2).getWebViewClient().shouldOverrideUrlLoading(web2, redirect);
        TestSupport.settle(1500);
        assertFalse(session.isLoggedIn());
        assertEquals(activity.getString(R.string.error_signin), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void embeddedInALayoutItLoadsTheSignInPage() throws Exception {
        TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        OAuth2Dialog dialog = new OAuth2Dialog();
        // Added into the activity's content view instead of being shown as a dialog.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, dialog).commit();
        TestSupport.settle(200);
        WebView web = dialog.getView().findViewById(R.id.web);
        assertEquals(ApiFactory.signInUrl, shadowOf(web).getLastLoadedUrl());
    }
}
