// Stand-in for Agora RTM's ResultCallback (the SDK is not served here): a call's answer, on the
// main thread.
package io.agora.rtm;

public interface ResultCallback<T> {
    void onSuccess(T result);
    void onFailure(ErrorInfo errorInfo);
}
