/*
 * Receives upload outcomes keyed by the caller's id and position; PicUploader's results arrive
 * through onResultWithText or onResultWithPayload.
 */
package com.dorsalio.app.upload;

public interface UploadListener {
    void onResult(int id, int position,int intData);
    void onResultWithText(int id, int position,int code,String text);
    void onResultWithPayload(int id, int position,Object payload);
}
