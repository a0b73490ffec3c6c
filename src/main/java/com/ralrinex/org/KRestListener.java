package com.ralrinex.org;

/**
 * Callback of an asynchronous request of {@link KRestClient}, with the raw response text.
 */
public interface KRestListener {

    public void onComplete(String response);

    public void onError(RalrinexError error);
}
