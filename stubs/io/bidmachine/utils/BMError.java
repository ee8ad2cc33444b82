/* Stand-in for BidMachine's BMError: a code and message. */
package io.bidmachine.utils;

public class BMError {
    private final int code;
    private final String message;

    public BMError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() { return code; }
    public String getMessage() { return message; }

    @Override
    public String toString() { return "BMError{code=" + code + ", message='" + message + "'}"; }
}
