/*
 * Immutable snapshot of login status with user id and name; a null name is stored as an empty
 * string.
 */
package com.galvaren.app.data.model;

public class AuthState {
    public final boolean loggedIn;
    public final int userId;
    public final String userName;

    public AuthState(boolean loggedIn, int userId, String userName) {
        this.loggedIn = loggedIn;
        this.userId = userId;
        this.userName = userName == null ? "" : userName;
    }
}
