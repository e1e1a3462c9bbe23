package raldano.freightpublisher.android;

/**
 * The outcome of a request made through a base screen's _jsonRequest or _imgRequest. Each base
 * (MAct, MFraAct, MFra) names it as its nested RequestCallback.
 */
public interface BaseRequestCallback {
    int ERROR_TIMEOUT = 0;
    int ERROR_PARSERESPONSE = 1;
    int ERROR_NOCONNECTION = 2;
    int ERROR_SERVER = 3;
    int ERROR_OTHER = 4;

    void onRequestSuccess(Object response);

    void onRequestFailed(int responseCode, String message);
}
