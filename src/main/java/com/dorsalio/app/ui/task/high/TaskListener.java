/*
 * Callbacks for picking a picture with a request code and for showing an example picture.
 */
package com.dorsalio.app.ui.task.high;

public interface TaskListener {
	public void onPickPicture(int requestCode);

	public void onShowExample(String picUrl);
}
