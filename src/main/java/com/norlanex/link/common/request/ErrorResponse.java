package com.norlanex.link.common.request;

import com.google.gson.annotations.SerializedName;

import retrofit.RetrofitError;

/**
 * Error body of the link server: {"error_content":"..."}.
 */
public class ErrorResponse {

    @SerializedName("error_content")
    private String errorContent;

    public String getErrorContent() {
        return errorContent;
    }

    /**
     * The error content of a failed call's body, or null when the body is empty, not JSON or has
     * none.
     */
    public static String contentOf(RetrofitError error) {
        try {
            ErrorResponse body = (ErrorResponse) error.getBodyAs(ErrorResponse.class);
            return body == null ? null : body.errorContent;
        } catch (RuntimeException e) {
            // Not JSON: no error content.
            return null;
        }
    }
}
