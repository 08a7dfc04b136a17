/*
 * Outcome of one policy run: whether the request may go on, and if not, the error body and HTTP
 * status to return. The two factories fix these fields together, so a success never carries an
 * error.
 */
package com.valdetra.plugin.policy.dto;

import org.springframework.http.HttpStatus;

public class PolicyResponse {
    private boolean shouldContinue;
    private ErrorResponse error;
    private HttpStatus httpStatus;

    public PolicyResponse(boolean shouldContinue, ErrorResponse error, HttpStatus httpStatus) {
        this.shouldContinue = shouldContinue;
        this.error = error;
        this.httpStatus = httpStatus;
    }

    public static PolicyResponse createSuccessfully() {
        return new PolicyResponse(true, null, HttpStatus.OK);
    }

    /**
     * The status is passed in separately, e.g. the unauthenticated error is paired with
     * UNAUTHORIZED by APIKeyPolicy.
     */
    public static PolicyResponse createUnsuccessful(ErrorResponse error, HttpStatus httpStatus) {
        return new PolicyResponse(false, error, httpStatus);
    }

    public boolean isShouldContinue() {
        return shouldContinue;
    }

    public ErrorResponse getError() {
        return error;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
