/*
 * A single static string that any code can read or replace.
 */
package com.valvitix.pos.bundle.utils;

public final class SharedState {
    public static String sharedValue = "";

}
