package com.ralrinex.org;

/**
 * Callback of an asynchronous call to the API.
 */
public interface RalrinexListener<T> {

    public void onComplete(RalrinexResponse<T> response);

    public void onError(RalrinexError error);
}
