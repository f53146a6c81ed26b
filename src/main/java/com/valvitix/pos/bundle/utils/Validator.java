/*
 * Static checks for a time of day, a phone number, an MMYY expiry and a Luhn check digit.
 */
package com.valvitix.pos.bundle.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Validator {
    /**
     * Parse time string to seconds
     *
     * @param time
     * @return seconds
     */
    public static long parseTimeToSeconds(String time) {
        long sec = 0l;
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        // Parsing in UTC makes the epoch offset equal to the seconds since midnight, so "01:02:03"
        // gives 3723. Input that cannot be parsed also gives 0.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = df.parse(time);
            sec = date.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return sec;
    }

    public static boolean isValidPhone(String phone) {
        // matches() tests the whole string: 11 digits in total, a leading 1, then 3, 4, 5, 7 or 8.
        String format = "[1][34578]\\d{9}";
        Pattern pattern = Pattern.compile(format);
        Matcher m = pattern.matcher(phone);
        return m.matches();
    }

    public static boolean isValidExpiry(String expiry) {
        // A month from 01 to 12 followed by a year from 16 to 31, so "1225" passes and "1325"
        // fails.
        String format = "((0[1-9])|(1[0-2]))((1[6-9])|(2[0-9])|(3[0-1]))";
        Pattern pattern = Pattern.compile(format);
        Matcher m = pattern.matcher(expiry);
        return m.matches();
    }

    /**
     * Computes the check digit over all but the last character and compares it with that last
     * character. An empty value, a one-character value or a payload with non-digits gives false.
     * Example: "79927398713" has a payload sum of 67, so the check digit is 3 and the result is
     * true.
     */
    public static boolean isValidLuhn(String value) {
        String x = value.isEmpty() ? "" : value.substring(0, value.length() - 1);
        char checkdigitch = 'N';
        if (x != null && x.trim().length() != 0 && x.matches("\\d+")) {
            int sum = 0;
            char[] rightNumbers = x.trim().toCharArray();
            for (int i = rightNumbers.length - 1, j = 0; i >= 0; i--, j++) {
                int k = rightNumbers[i] - '0';
                // Starting from the rightmost payload digit, every second digit is doubled and its
                // two digits are added together, so 8 becomes 16 and then 7.
                if (j % 2 == 0) {
                    k *= 2;
                    k = k / 10 + k % 10;
                }
                sum += k;
            }
            final char checkdigit = sum % 10 == 0 ? '0' : (char) ('0' + (10 - sum % 10));
            checkdigitch = checkdigit;
        }
        if (checkdigitch != 'N') {
            if (value.charAt(value.length() - 1) == checkdigitch) {
                return true;
            }
            return false;
        }
        return false;
    }
}
