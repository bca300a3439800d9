package com.dorsalio.app.ui.task.high;

public interface TaskListener {
	public void onProgress(int percent);

	public void onMessage(String message);
}
