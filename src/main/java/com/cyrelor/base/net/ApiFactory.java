/*
 * Keeps one ApiClient, its cookie store and the context it was built for in static fields.
 * getApiClient rebuilds them only when the application context changes. Every request passes
 * through an interceptor that reads UserSession on each call, so a token saved later is used
 * without a rebuild. signInWithCode chains accessToken, me and getUserSubscriptionData, each
 * started from the previous callback, and moves every outcome to the activity's UI thread. signOut
 * clears the session, both cookie jars and the purchase cache.
 */
package com.cyrelor.base.net;

import android.app.Activity;
import android.content.Context;

import com.cyrelor.base.Application;
import com.cyrelor.base.account.UserSession;
import com.cyrelor.base.loaders.PurchaseManager;
import com.cyrelor.base.net.cookie.PersistentCookieStore;
import com.cyrelor.base.net.models.AccessToken;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.CategoryDeserializer;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Builds the ApiClient for the content server named by API_BASE_URL in FlavorConfig.properties,
 * and holds the session jobs around it. Callbacks arrive on a background thread.
 */
public class ApiFactory {

    /** The web sign-in page shown by OAuth2Dialog. */
    public static String signInUrl = Application.properties.getProperty("API_BASE_URL") + "oauth";

    /**
     * Set only inside getApiClient, under the class lock.
     */
    private static ApiClient apiClient;
    /**
     * The application context apiClient was built for; a different one triggers a full rebuild.
     */
    private static Context clientContext;
    /**
     * Store behind the current client's CookieManager; signOut reaches it only after calling
     * getApiClient, which guarantees it has been created.
     */
    private static PersistentCookieStore cookieStore;

    /** Results of signInWithCode, delivered on the activity's UI thread. */
    public interface SignInListener {
        void onSignedIn();
        void onSignInFailed();
        void onSubscriptions(List<UserSubscription> subscriptions);
        void onSubscriptionsFailed();
    }

    /**
     * One client per application context. Redirects are not followed, since workScript reads the
     * 302 itself. Email sign-in rides on cookies; a token from signInWithCode goes as a bearer.
     */
    public static synchronized ApiClient getApiClient(Context context) {
        // Holding the application context keeps activities out of the client and interceptor, and
        // lets every activity of the app share one client.
        final Context appContext = context.getApplicationContext();
        // Contexts are compared by identity, so the same application context always gets the same
        // client.
        if (apiClient == null || clientContext != appContext) {
            cookieStore = new PersistentCookieStore(appContext);
            OkHttpClient okHttpClient = new OkHttpClient();
            okHttpClient.setFollowRedirects(false);
            // ACCEPT_ALL stores every cookie the server sets, which cookie-based email sign-in
            // relies on.
            okHttpClient.setCookieHandler(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL));
            // Requests run on a cached pool that makes threads as needed and reuses idle ones.
            Executor httpExecutor = Executors.newCachedThreadPool();
            // Runs each callback on the HTTP thread that finished the request, not the main
            // thread. Callers must post UI work themselves, as signInWithCode does.
            Executor callbackExecutor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            };
            // Gson gets a dedicated deserializer for Category, whose objects list holds items of
            // several subclasses.
            apiClient = new RestAdapter.Builder()
                    .setEndpoint(Application.properties.getProperty("API_BASE_URL"))
                    .setClient(new OkClient(okHttpClient))
                    .setConverter(new GsonConverter(new GsonBuilder()
                            .registerTypeAdapter(Category.class, new CategoryDeserializer()).create()))
                    .setExecutors(httpExecutor, callbackExecutor)
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            // Read per request, so a token saved by signInWithCode applies at once
                            // and a cleared session sends no Authorization header.
                            String token = UserSession.getInstance(appContext).getToken();
                            if (token != null) {
                                request.addHeader("Authorization", "Bearer " + token);
                            }
                        }
                    })
                    .build()
                    .create(ApiClient.class);
            clientContext = appContext;
        }
        return apiClient;
    }

    /**
     * Forgets the user, the session cookies (ours and the web sign-in's) and the cached purchases.
     */
    public static void signOut(Context context) {
        // Clearing the session first means the interceptor sends no token from this point on.
        UserSession.getInstance(context).clear();
        // Makes sure cookieStore has been created before removeAll below, e.g. when signOut is the
        // first network call in this process.
        getApiClient(context);
        cookieStore.removeAll();
        // The web view keeps its own cookie jar apart from cookieStore; passing null skips the
        // completion callback.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        PurchaseManager.clearCache();
    }

    /**
     * Exchanges the web sign-in code for a token, then loads and saves the user and fetches the
     * user's subscriptions.
     */
    public static void signInWithCode(final Activity activity, String code, final SignInListener listener) {
        // Fetched once and captured by the nested callbacks below.
        final ApiClient client = getApiClient(activity);
        final UserSession session = UserSession.getInstance(activity);
        client.accessToken(code, new Callback<AccessToken>() {
            @Override
            public void success(AccessToken accessToken, Response response) {
                // Saved before me runs, so the interceptor adds this token to that request.
                session.saveToken(accessToken);
                client.me(new Callback<User>() {
                    @Override
                    public void success(User user, Response response) {
                        // The user is saved on the HTTP thread; only the listener calls are moved
                        // to the UI thread.
                        session.saveUser(user);
                        // onSignedIn is posted before subscriptions are requested, so the listener
                        // learns of the sign-in even if the subscriptions call fails afterwards.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSignedIn();
                            }
                        });
                        client.getUserSubscriptionData(new Callback<List<UserSubscription>>() {
                            @Override
                            public void success(final List<UserSubscription> subscriptions, Response response) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSubscriptions(subscriptions);
                                    }
                                });
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSubscriptionsFailed();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure of me reports onSignInFailed; no session data is cleared here.
                        signInFailed(activity, listener);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure of the token exchange also reports onSignInFailed, and me is never
                // called.
                signInFailed(activity, listener);
            }
        });
    }

    /**
     * Posts to the UI thread because it is reached from callbacks running on HTTP threads.
     */
    private static void signInFailed(Activity activity, final SignInListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onSignInFailed();
            }
        });
    }
}
