/*
 * Outcome of one channel send: a success flag and error text, starting as false and "".
 * HttpNetwork fills the text with the status code or the exception message.
 */
package com.dalrira.news.sdk.report.network;

/**
 * 发送结果
 */
public class SendResult {

    private boolean success;
    private String errorMessage;

    public SendResult() {
        success = false;
        errorMessage = "";
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
