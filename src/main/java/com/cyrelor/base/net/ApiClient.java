/*
 * Declares the server endpoints as a Retrofit interface. ApiFactory's RestAdapter turns each
 * annotated method into an HTTP request, filling path segments, query parameters, form fields or a
 * Gson JSON body. It then hands the parsed reply to the Callback. Methods that take
 * Callback<Response> get the raw response, so the caller reads its status, headers or body itself.
 * The three purchase overloads share a name but differ by their parameters and map to different
 * URLs.
 */
package com.cyrelor.base.net;

import com.cyrelor.base.net.models.AccessToken;
import com.cyrelor.base.net.models.AppConfig;
import com.cyrelor.base.net.models.Category;
import com.cyrelor.base.net.models.Collection;
import com.cyrelor.base.net.models.CyrelorPurchase;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.FreePurchaseParams;
import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.ItemBundle;
import com.cyrelor.base.net.models.PurchaseParams;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.net.models.UserSubscription;
import com.cyrelor.base.net.models.Video;
import com.cyrelor.base.net.models.Work;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * The content server's REST API. Built by ApiFactory; every call is asynchronous.
 */
public interface ApiClient {

    /**
     * Takes no parameters; the reply is parsed into AppConfig.
     */
    @GET("/config")
    void config(Callback<AppConfig> callback);

    // -- Store content --------------------------------------------------------

    @GET("/collections/{id}")
    void collection(@Path("id") String id, Callback<Collection> callback);

    /**
     * These get-by-id calls put the id into the path segment, and Retrofit URL-encodes it there.
     */
    @GET("/categories/{id}")
    void category(@Path("id") String id, Callback<Category> callback);

    @GET("/bundles/{id}")
    void bundle(@Path("id") String id, Callback<ItemBundle> callback);

    @GET("/series/{id}")
    void series(@Path("id") String id, Callback<Series> callback);

    @GET("/works/{id}")
    void work(@Path("id") String id, Callback<Work> callback);

    @GET("/videos/{id}")
    void video(@Path("id") String id, Callback<Video> callback);

    /**
     * The query is sent as q and encoded by Retrofit; the reply has the same Collection shape as a
     * browse page.
     */
    @GET("/search")
    void search(@Query("q") String query, Callback<Collection> callback);

    /** Answers 302 with the script (index.json) url in Location; redirects are not followed. */
    @GET("/works/{id}/script")
    void workScript(@Path("id") String workId, Callback<Response> callback);

    /** The work's JSON, saved as work.json. */
    @GET("/works/{id}/raw")
    void workRaw(@Path("id") String workId, Callback<Response> callback);

    // -- Account ----------------------------------------------------------------

    @POST("/signin")
    void signIn(@Body SigninParams params, Callback<User> callback);

    /**
     * Same body shape as signIn plus a name; the reply is parsed into the created User.
     */
    @POST("/signup")
    void signUp(@Body SignupParams params, Callback<User> callback);

    /**
     * Whatever the server answers is parsed into ErrorResponse, whose errorMessage is its only
     * field.
     */
    @POST("/password/reset")
    void resetPassword(@Body ResetPasswordParams params, Callback<ErrorResponse> callback);

    /**
     * Sends code as a form field. ApiFactory.signInWithCode calls this with the code from the web
     * sign-in and saves the returned token.
     */
    @FormUrlEncoded
    @POST("/oauth/token")
    void accessToken(@Field("code") String code, Callback<AccessToken> callback);

    /**
     * Answers for whatever identity the request carries: the bearer token when UserSession holds
     * one, otherwise the session cookies.
     */
    @GET("/me")
    void me(Callback<User> callback);

    /** The signed-in user's purchases under the keys series, works and bundles. */
    @GET("/me/purchased")
    void cloudPurchased(Callback<Map<String, List<Item>>> callback);

    /**
     * The reply lists every subscription of the signed-in user, each naming its sku and the
     * subscription it unlocks.
     */
    @GET("/me/subscriptions")
    void getUserSubscriptionData(Callback<List<UserSubscription>> callback);

    // -- Purchases --------------------------------------------------------------

    /** The user's purchases of the given comma separated skus. */
    @GET("/purchases")
    void purchase(@Query("skus") String skuIds, Callback<List<CyrelorPurchase>> callback);

    /**
     * Claims a free item; the JSON body carries the sku and the user's id.
     */
    @POST("/purchases/free")
    void purchase(@Body FreePurchaseParams params, Callback<CyrelorPurchase> callback);

    /**
     * Registers a store purchase under orderId in the path; the body carries the sku, the purchase
     * data and its signature.
     */
    @POST("/purchases/{orderId}")
    void purchase(@Path("orderId") String orderId, @Body PurchaseParams params, Callback<CyrelorPurchase> callback);

    // -- Notifications ----------------------------------------------------------

    @FormUrlEncoded
    @POST("/notifications/register")
    void registerNotificationToken(@Field("language") String language, @Field("appId") String appId,
            @Field("timezone") long timezone, @Field("token") String token, Callback<Response> callback);
}
