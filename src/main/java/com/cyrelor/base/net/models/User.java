/*
 * The user as parsed by Gson from signIn, signUp or me; ApiFactory saves it through UserSession.
 */
package com.cyrelor.base.net.models;

public class User {
    public String id;
    public String name;
    public String email;
    public boolean author;

    public boolean isAuthor() {
        return author;
    }
}
