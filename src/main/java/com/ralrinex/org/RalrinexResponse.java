package com.ralrinex.org;

/**
 * Content handed to a listener once a call completes, with its status code.
 */
public class RalrinexResponse<T> {

    private int statusCode;
    private T content;

    public RalrinexResponse(int statusCode, T content) {
        this.statusCode = statusCode;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getContent() {
        return content;
    }
}
