/*
 * Holds the error code, track code and message sent back to a client when a policy rejects a
 * request. The static factories build the fixed rejections, and each one pairs a code with its
 * message. PolicyResponse carries one of these next to a separate HttpStatus, so errorCode is
 * stored on its own field.
 */
package com.valdetra.plugin.policy.dto;

public class ErrorResponse {
    private int errorCode;
    private String trackCode;
    private String message;

    public ErrorResponse(int errorCode, String trackCode, String message) {
        this.errorCode = errorCode;
        this.trackCode = trackCode;
        this.message = message;
    }

    /**
     * Only the timeout response carries the caller's track code; every other factory leaves it
     * null.
     */
    public static ErrorResponse getTimeoutResponse(String trackCode) {
        return new ErrorResponse(504, trackCode, "درخواست با خطا مواجه شد");
    }

    public static ErrorResponse getUnAuthenticatedResponse() {
        return new ErrorResponse(401, null, "UnAuthenticated Request");
    }

    public static ErrorResponse getUnAuthorizedResponse() {
        return new ErrorResponse(403, null, "UnAuthorized Request");
    }

    public static ErrorResponse getInvalidMethodResponse() {
        return new ErrorResponse(400, null, "Invalid Method");
    }

    public static ErrorResponse getTooManyRequestsResponse() {
        return new ErrorResponse(429, null, "Too many requests");
    }

    public static ErrorResponse getInvalidVersionResponse() {
        return new ErrorResponse(400, null, "Invalid Version");
    }

    public static ErrorResponse getIPRejectedResponse() {
        return new ErrorResponse(4036, null, "IP address rejected");
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getTrackCode() {
        return trackCode;
    }

    public String getMessage() {
        return message;
    }
}
