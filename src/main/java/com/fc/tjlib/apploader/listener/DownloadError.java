package com.fc.tjlib.apploader.listener;

/**
 * Why a download failed or did not start: status 1 Wi-Fi only and no Wi-Fi, 3 the address answered with an error
 * (errorCode is the HTTP code), 4 the transfer broke off. AppUtils.handleDownloadError tells the user.
 */
public class DownloadError {

    private final int status;
    /**
     * The HTTP code for status 3; 0 for statuses 1 and 4.
     */
    private final int errorCode;

    public DownloadError(int status, int errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
