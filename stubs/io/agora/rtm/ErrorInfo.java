// Stand-in for Agora RTM's ErrorInfo (the SDK is not served here): a failed call's code and text.
package io.agora.rtm;

public class ErrorInfo {
    private final int errorCode;
    private final String errorDescription;

    ErrorInfo(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorDescription() { return errorDescription; }
}
