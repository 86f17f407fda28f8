package com.beldanix.app.swtch.utils;

import com.beldanix.app.swtch.activity.login.SignUpActivity;

import java.util.regex.Pattern;

/**
 * Format checks of what the user types before it is sent.
 */
public class Validator {

    /** An 11-digit mainland mobile number, as Utils.formatPhoneNumber splits it. */
    private static final Pattern PHONE_NUMBER_PATTERN = Pattern.compile("^1\\d{10}$");
    private static final Pattern SECURITY_CODE_PATTERN = Pattern.compile("^\\d+$");

    public static boolean isPhoneNumber(String value) {
        return value != null && PHONE_NUMBER_PATTERN.matcher(value).matches();
    }

    public static boolean isSecurityCode(String value) {
        return value != null && SECURITY_CODE_PATTERN.matcher(value).matches();
    }

    /** SignUpActivity's pattern is the project's one password rule. */
    public static boolean isValidPassword(String value) {
        return value != null && SignUpActivity.validatePassword(value);
    }
}
