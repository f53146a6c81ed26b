package com.valvitix.pos.bundle.utils;

/**
 * Process-wide session state. NetAsyncTask fills sessionId and publicKey from the consult reply;
 * currentUser is cleared on logout and when the server ends the session.
 */
public class UserSession {
    public static String sessionId;
    public static String publicKey;
    public static Object currentUser;
}
