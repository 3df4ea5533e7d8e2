/*
 * Checked exception for an unexpected HTTP status. Its message is built on request from the URL,
 * the actual code and the expected code, for example 500 against 202.
 */
package com.cydanix.tracker.exception;

public class WrongResponseException extends Exception {

    private final String mUrl;
    private final int mCode;
    private final int mExpectedCode;

    public WrongResponseException(String url, int code, int expectedCode) {
        mUrl = url;
        mCode = code;
        mExpectedCode = expectedCode;
    }

    @Override
    public String getMessage() {
        return "Wrong response code: " + mCode + " where expected is " + mExpectedCode + " for request: " + mUrl;
    }
}
