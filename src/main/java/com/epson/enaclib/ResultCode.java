/*
 * Wraps an integer status code that is fixed at construction; getName maps five known codes to
 * constant names.
 */
package com.epson.enaclib;

/**
 * The result of a library operation: 0 is success.
 */
public final class ResultCode {
    private final int mCode;

    public ResultCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    public String getName() {
        switch (mCode) {
            case -1:
                return "UNKNOWN_ERROR";
            case 0:
                return "SUCCESS";
            case 2:
                return "NOT_INITIALIZED";
            case 7:
                return "AUTHENTICATION_FAILED";
            case 11:
                return "MEMORY_ERROR";
            default:
                // Any other code, negative ones included, gets a generated name: code 5 gives
                // ERROR_5 and code -3 gives ERROR_-3.
                return "ERROR_" + mCode;
        }
    }
}
