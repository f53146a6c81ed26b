package com.valvitix.pos.bundle.utils;

import java.io.Serializable;

/**
 * 两字符串对
 */
public final class StringPair implements Serializable {
    public String first;
    public String second;

    /**
     * @return first
     */
    public final String getFirst() {
        return first;
    }

    /**
     * @param first 要设置的 first
     */
    public final void setFirst(String first) {
        this.first = first;
    }

    /**
     * @return second
     */
    public final String getSecond() {
        return second;
    }

    /**
     * @param second 要设置的 second
     */
    public final void setSecond(String second) {
        this.second = second;
    }
}
