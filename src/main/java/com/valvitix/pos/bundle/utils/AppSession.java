package com.valvitix.pos.bundle.utils;

/**
 * Session values shared across screens. UserSession here is the same state as utils.UserSession.
 */
public final class AppSession {
    public static String registParam;

    public static final class UserSession extends com.valvitix.pos.bundle.utils.UserSession {
    }
}
