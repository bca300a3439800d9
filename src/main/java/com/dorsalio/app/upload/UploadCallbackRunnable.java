/*
 * Carries one upload result to UploadListener when the handler runs it; the constructor used sets
 * mode, and run calls the matching listener method.
 */
package com.dorsalio.app.upload;

public class UploadCallbackRunnable implements Runnable{
    private Object payload;
    private int id;
    private int code;
    private int position;
    private UploadListener listener;
    private String text;
    private int intData;
    /**
     * 0 from the payload constructor, 1 from the code-and-text constructor; neither constructor
     * sets 2.
     */
    private int mode=0;

    public UploadCallbackRunnable(int id, int position, UploadListener listener, Object payload) {
        this.id = id;
        this.position = position;
        this.listener = listener;
        this.payload = payload;
    }

    public UploadCallbackRunnable(int id, int position, UploadListener listener, int code, String text) {
        this.id = id;
        this.position = position;
        this.listener = listener;
        // PicUploader passes 1 with the reply text, or 2 with "0".
        this.code = code;
        this.text = text;
        mode=1;
    }

    @Override
    public void run() {
       switch (mode){
           case 0:
               listener.onResultWithPayload(id,position, payload);
               break;
           case 1:
               listener.onResultWithText(id,position, code, text);
               break;
           case 2:
               listener.onResult(id,position,intData);
               break;
       }
    }
}
