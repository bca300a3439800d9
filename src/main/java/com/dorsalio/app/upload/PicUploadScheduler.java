/*
 * Queues picture uploads on a fixed pool of eight threads; upload blanks missing paths and submits
 * a PicUploader that reports through handler.
 */
package com.dorsalio.app.upload;

import android.os.Handler;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PicUploadScheduler {
	private static PicUploadScheduler instance;
	private ExecutorService executor;
	/**
	 * Handler() binds to the looper of the thread that builds the scheduler, so results arrive on
	 * that thread.
	 */
	private final Handler handler = new Handler();

	public PicUploadScheduler() {
		executor = Executors.newFixedThreadPool(8);
	}

	public static PicUploadScheduler getInstance() {
		if (instance == null) {
			instance = new PicUploadScheduler();
		}
		return instance;
	}

	/**
	 * 上传
	 */
	public void upload(Map<String, Object> params, List<String> filePaths, String url, int id, int position,UploadListener listener) {

		// 给不存在的文件上传空字符串
		for (String path : filePaths) {
			File f = new File(path);
			if (!f.exists()) {
				int index = filePaths.indexOf(path);
				// set keeps the caller's list the same size, so PicUploader still numbers each
				// file by its original position.
				filePaths.set(index, "");
			}
		}

		PicUploader uploader = new PicUploader(params, filePaths, url, id, position,listener, handler);
		executor.submit(uploader);
	}
}
