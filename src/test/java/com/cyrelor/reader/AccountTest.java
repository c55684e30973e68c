package com.cyrelor.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.TextView;

import com.cyrelor.base.Application;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.core.util.AppProperties;
import com.cyrelor.base.net.ApiFactory;
import com.cyrelor.base.service.RegistrationIntentService;
import com.tsunamituna.reader.R;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, sign up, reset password and sign out against the server stand-in, with its error answers. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The same singleton the activity writes to, so assertions see its result without any lookup
     * through the activity.
     */
    private UserSession session;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        session = UserSession.getInstance(RuntimeEnvironment.getApplication());
        // Clearing before each test means a sign-in left over from an earlier class cannot make
        // isLoggedIn true.
        session.clear();
    }

    /** Other tests expect to start signed out. */
    @After
    public void tearDown() {
        UserSession.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    /** The sign-up form's fields, in the order the tests type into them. */
    private static final int[] SIGN_UP_FIELDS = {R.id.signup_user_name, R.id.signup_email, R.id.signup_email_again,
            R.id.signup_password, R.id.signup_password_again};

    /**
     * The extra_account_intent value selects which form the activity shows, extra_signin or
     * extra_signup.
     */
    private Activity open(String screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra("extra_account_intent", screen);
        // setup drives the activity through create, start and resume so its views exist and accept
        // clicks.
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    /** Types each text into the field of the same index, taps the button and waits for the answer. */
    static void submit(Activity activity, int button, int[] fields, String... texts) throws Exception {
        // texts must have at least as many entries as fields, or the loop throws
        // ArrayIndexOutOfBoundsException. Any extra texts are ignored.
        for (int i = 0; i < fields.length; i++) {
            ((TextView) activity.findViewById(fields[i])).setText(texts[i]);
        }
        // The click sends the request; the 1500 ms settle lets the answer arrive and the form
        // react before assertions run.
        activity.findViewById(button).performClick();
        TestSupport.settle(1500);
    }

    static void signIn(Activity activity, String email, String password) throws Exception {
        submit(activity, R.id.signin_button, new int[]{R.id.signin_email, R.id.signin_password}, email, password);
    }

    private String toast(int id) {
        // Expected messages are read from resources, so the tests follow whatever strings the app
        // ships.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void signInSavesUserRegistersPushAndFinishes() throws Exception {
        Activity activity = open("extra_signin");
        signIn(activity, "reader@example.com", "secret123");
        assertTrue(session.isLoggedIn());
        assertEquals("reader@example.com", session.getUserEmail());
        // A successful sign-in starts RegistrationIntentService so the push token is sent for the
        // new user.
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInErrorsShowTheMessageForTheServersStatus() throws Exception {
        Activity activity = open("extra_signin");
        signIn(activity, "nobody@example.com", "secret123");
        assertEquals(toast(R.string.pref_invalid_email), ShadowToast.getTextOfLatestToast());
        signIn(activity, "reader@example.com", "wrong");
        assertEquals(toast(R.string.pref_invalid_password), ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
        // A failed sign-in keeps the form open for another try.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signUpSavesUserAndShowsVerifyDialog() throws Exception {
        Activity activity = open("extra_signup");
        // The two email fields and the two password fields are given matching values so the form
        // itself accepts them.
        submit(activity, R.id.signup_button, SIGN_UP_FIELDS, "Ann", "ann@example.com", "ann@example.com", "pw1", "pw1");
        assertEquals("Ann", session.getUserName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's title is not read directly; the verify title is searched for among all
        // texts in its window.
        assertTrue(TestSupport.texts(dialog.getWindow().getDecorView()).contains(toast(R.string.sign_up_verify_title)));
        // Confirming the verify dialog finishes the account screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpRefusedShowsTheServersMessage() throws Exception {
        Activity activity = open("extra_signup");
        submit(activity, R.id.signup_button, SIGN_UP_FIELDS, "Ann", "reader@example.com", "reader@example.com", "pw1", "pw1");
        assertEquals("An account with this email already exists.", ShadowToast.getTextOfLatestToast());
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void resetPasswordFromSignInConfirmsOrShowsTheServersMessage() throws Exception {
        Activity activity = open("extra_signin");
        // The forgot label switches the sign-in screen to the reset form; the short settle lets
        // that switch be laid out.
        activity.findViewById(R.id.label_i_forgot).performClick();
        TestSupport.settle(200);
        int[] field = {R.id.email_to_reset};
        submit(activity, R.id.send_reset_email_button, field, "reader@example.com");
        assertEquals(toast(R.string.pref_password_reset), ShadowToast.getTextOfLatestToast());
        submit(activity, R.id.send_reset_email_button, field, "nobody@example.com");
        assertEquals("No account for this email.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetAndSignUpRefusedWithoutAReadableBodyShowTheGenericError() throws Exception {
        // Answers the reset with a 404 whose body is plain text and the sign-up with an empty 400.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().startsWith("/password")) {
                // The length of 9 matches the bytes of the plain-text body exactly.
                exchange.sendResponseHeaders(404, 9);
                exchange.getResponseBody().write("Not Found".getBytes());
            } else {
                // A length of -1 sends the 400 with no body at all.
                exchange.sendResponseHeaders(400, -1);
            }
            // Closing ends the exchange so the client sees a complete answer.
            exchange.close();
        });
        server.start();
        try {
            // The base URL lives in a private Properties field of AppProperties, so it is
            // rewritten through reflection to point at the local server.
            Field properties = AppProperties.class.getDeclaredField("properties");
            properties.setAccessible(true);
            ((Properties) properties.get(Application.properties)).setProperty("API_BASE_URL",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Field client = ApiFactory.class.getDeclaredField("apiClient");
            client.setAccessible(true);
            // Clears the static apiClient field; the test relies on the next request going to the
            // new base URL.
            client.set(null, null);
            Activity activity = open("extra_signin");
            activity.findViewById(R.id.label_i_forgot).performClick();
            TestSupport.settle(200);
            submit(activity, R.id.send_reset_email_button, new int[]{R.id.email_to_reset}, "reader@example.com");
            // A 404 with an unreadable body gives the generic error, not the body text.
            assertEquals(toast(R.string.pref_unknown_error), ShadowToast.getTextOfLatestToast());

            // Both cases expect the same toast, so clearing toasts keeps the reset's toast from
            // passing the sign-up check.
            ShadowToast.reset();
            submit(open("extra_signup"), R.id.signup_button, SIGN_UP_FIELDS, "Ann", "ann@example.com", "ann@example.com", "pw1", "pw1");
            assertEquals(toast(R.string.pref_unknown_error), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stops at once in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void signOutFromTheDrawerForgetsTheUser() throws Exception {
        // The session must be signed in before the collection screen is built, so its drawer
        // header shows the user.
        signIn(open("extra_signin"), "reader@example.com", "secret123");
        Activity store = Robolectric.buildActivity(CollectionActivity.class,
                CollectionActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
        TextView header = store.findViewById(R.id.emailLabel);
        assertEquals("reader@example.com", header.getText().toString());
        Menu menu = ((NavigationView) store.findViewById(R.id.user_nav_view)).getMenu();
        // Runs the sign-out entry as a tap on the drawer item would.
        menu.performIdentifierAction(R.id.nav_sign_out, 0);
        TestSupport.settle(200);
        assertFalse(session.isLoggedIn());
        // The same header view updates in place after sign-out, without rebuilding the screen.
        assertEquals(toast(R.string.sign_in_sign_up_label), header.getText().toString());
        // The menu swaps items: sign-in becomes visible and sign-out is hidden.
        assertTrue(menu.findItem(R.id.nav_sign_in).isVisible());
        assertFalse(menu.findItem(R.id.nav_sign_out).isVisible());
    }
}
