/*
 * Keeps HTTP cookies in an in-memory map from URI to a cookie set, and mirrors each change into a
 * private SharedPreferences file so cookies survive restarts. Construction loads every saved
 * entry. Adding or removing a cookie updates the map first, then writes the matching preference
 * entry with apply. Lookups keep stored URIs whose host and path match the request and prune
 * expired cookies. Public methods are synchronized, so the map is only touched under the store's
 * lock.
 */
package com.cyrelor.base.net.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cookie store backed by SharedPreferences; keys are "uri|cookieName".
 */
public class PersistentCookieStore implements CookieStore {

    //Logging tag
    private final static String TAG = "PersistentCookieStore";
    /**
     * Once a cookie has a domain, it is keyed by the URI built from that domain and its path, not
     * by the request URI.
     */
    private Map<URI, Set<HttpCookie>> cookieMap;
    private SharedPreferences prefs;

    /**
     * Every stored cookie is read into memory here, before the store is used.
     */
    public PersistentCookieStore(Context context) {
        this.prefs = context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE);

        loadCookies();
    }


    /**
     * Rebuilds cookieMap from scratch. Keys are split at the first '|' only, so parts[0] is the
     * URI and a name containing '|' stays whole. An entry whose URI does not parse is logged and
     * skipped, and each value is cast to String.
     */
    private void loadCookies() {
        cookieMap = new HashMap<>();
        Map<String, ?> storedCookies = prefs.getAll();
        for (Map.Entry<String, ?> cookie : storedCookies.entrySet()) {
            String[] parts = cookie.getKey().split("\\|", 2);
            try {
                URI uri = new URI(parts[0]);
                String serializedCookie = (String) cookie.getValue();
                SerializableHttpCookie serializer = new SerializableHttpCookie();
                HttpCookie decodedCookie = serializer.decode(serializedCookie);
                Set<HttpCookie> cookieSet = cookieMap.get(uri);
                if (cookieSet == null) {
                    cookieSet = new HashSet<>();
                    cookieMap.put(uri, cookieSet);
                }
                cookieSet.add(decodedCookie);
            } catch (URISyntaxException e) {
                Log.w(TAG, e);
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Rewriting the key from the cookie's own domain and path puts the same cookie, set from
        // different pages, into one set.
        uri = normalizeUri(uri, cookie);

        Set<HttpCookie> cookieSet = cookieMap.get(uri);
        if (cookieSet == null) {
            cookieSet = new HashSet<>();
            cookieMap.put(uri, cookieSet);
        }
        // Replace cookie if it already exists
        cookieSet.remove(cookie);
        cookieSet.add(cookie);
        saveCookie(uri, cookie);
    }

    private static URI normalizeUri(URI uri, HttpCookie cookie) {
        if (cookie.getDomain() != null) {
            String d = cookie.getDomain();
            if (d.charAt(0) == '.')
                d = d.substring(1);
            try {
                uri = new URI(uri.getScheme() == null ? "http" : uri.getScheme(), d, cookie.getPath() == null ? "/" : cookie.getPath(), null);
            } catch (URISyntaxException e) {
                Log.w(TAG, e);
            }
        }
        return uri;
    }

    private void saveCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor editor = prefs.edit();
        // The same URI string and cookie name must be used to delete this entry later; adding a
        // cookie again under the same key overwrites it.
        editor.putString(uri.toString() + "|" + cookie.getName(), new SerializableHttpCookie().encode(cookie));
        editor.apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        // Always get the latest list of cookies from our local list
        return getCookiesFor(uri);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<>();
        // Each stored URI is queried through getCookiesFor, so a cookie matching several stored
        // URIs can appear more than once.
        for (URI uri : cookieMap.keySet()) {
            cookies.addAll(getCookiesFor(uri));
        }
        return cookies;
    }

    /**
     * Collects cookies from every stored URI whose host and path match the request. Expired ones
     * are dropped from the result and from preferences, but cookieMap itself is not changed here.
     */
    private List<HttpCookie> getCookiesFor(URI uri) {
        // Gather all our cookies for this URI
        List<HttpCookie> cookies = new ArrayList<>();
        for (URI storedUri : cookieMap.keySet()) {
            String sDomain = storedUri.getHost();
            String domain = uri.getHost();
            String path = uri.getPath();
            String sPath = storedUri.getPath();
            if (domainMatches(sDomain, domain) && pathMatches(sPath, path)) {
                cookies.addAll(cookieMap.get(storedUri));
            }
        }
        if (!cookies.isEmpty()) {
            // Delete expired cookies if we have any
            List<HttpCookie> cookiesToDelete = new ArrayList<>();
            Iterator<HttpCookie> it = cookies.iterator();
            while (it.hasNext()) {
                HttpCookie cookie = it.next();
                if (cookie.hasExpired()) {
                    cookiesToDelete.add(cookie);
                    it.remove();
                }
            }
            if (!cookiesToDelete.isEmpty()) {
                removeExpiredFromPrefs(uri, cookiesToDelete);
            }
        }
        return cookies;
    }

    private boolean domainMatches(String domain, String host) {
        // "shop.example.com" matches domain "example.com" through the dot suffix; "badexample.com"
        // does not.
        return host.equals(domain) || (host.endsWith("." + domain));
    }

    private boolean pathMatches(String path, String pathToMatch) {
        // With path "/a", "/a" and "/a/b" match, but "/ab" does not, since the character after the
        // prefix must be '/'.
        return pathToMatch.equals(path) ||
                (pathToMatch.startsWith(path) && path.charAt(path.length() - 1) == '/') ||
                (pathToMatch.startsWith(path) && pathToMatch.substring(path.length()).charAt(0) == '/');
    }

    private void removeExpiredFromPrefs(URI uri, List<HttpCookie> expiredCookies) {
        SharedPreferences.Editor editor = prefs.edit();
        for (HttpCookie cookie : expiredCookies) {
            editor.remove(uri.toString() + "|" + cookie.getName());
        }
        editor.apply();
    }

    @Override
    public synchronized List<URI> getURIs() {
        return new ArrayList<>(cookieMap.keySet());
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // The URI is used as given, not normalized as in add, so it must equal the stored key for
        // the cookie to be found.
        Set<HttpCookie> cookieSet = cookieMap.get(uri);
        boolean removed = (cookieSet != null && cookieSet.remove(cookie));
        if (removed) {
            deleteCookie(uri, cookie);
        }
        return removed;
    }

    private void deleteCookie(URI uri, HttpCookie cookie) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(uri.toString() + "|" + cookie.getName());
        editor.apply();
    }

    @Override
    public synchronized boolean removeAll() {
        // Empties both the map and the whole preferences file, and always reports true.
        cookieMap.clear();
        clearPrefs();
        return true;
    }

    private void clearPrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }
}
