/*
 * Carries either a typed result or a RalrinexError, with an error flag that the constructor takes
 * as given rather than deriving it from which value is non-null.
 */
package com.ralrinex.org;

public class RalrinexResult<T> {

    private T result;
    private RalrinexError errorResult;
    private boolean error;

    public RalrinexResult(boolean error, T result, RalrinexError errorResult) {
        this.error = error;
        this.result = result;
        this.errorResult = errorResult;
    }

    public T getResult() {
        return result;
    }
    public boolean hasError() {
        return error;
    }
    public RalrinexError getErrorResult() {
        return errorResult;
    }
}
