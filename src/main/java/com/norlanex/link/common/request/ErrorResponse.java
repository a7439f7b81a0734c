package com.norlanex.link.common.request;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of the link server: {"error_content":"..."}.
 */
public class ErrorResponse {

    @SerializedName("error_content")
    private String errorContent;

    public String getErrorContent() {
        return errorContent;
    }
}
