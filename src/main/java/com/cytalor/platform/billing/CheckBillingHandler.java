/*
 * Reads each saved payment file whole and hands its text, with the file, to a RePostPaymentTask;
 * the outcomes are only logged.
 */
package com.cytalor.platform.billing;

import android.content.Context;

import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.http.RePostPaymentTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Resends the payment records PostPaymentTask saved under tbg_payment; RePostPaymentTask deletes
 * each one the platform takes.
 */
public class CheckBillingHandler {
	private static CheckBillingHandler instance;
	private Context context;

	public static CheckBillingHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CheckBillingHandler();
		}
		// Each call replaces the stored context with the one passed in.
		instance.context = context;
		return instance;
	}

	private CheckBillingHandler() {
	}

	public void checkFileDir() {
		// listFiles gives null when the folder does not exist, and then nothing is sent.
		File[] files = new File(context.getFilesDir().getParent(), "tbg_payment").listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			try {
				RandomAccessFile r = new RandomAccessFile(file, "r");
				// The whole file goes into one array, decoded below with the platform default
				// charset.
				byte[] b = new byte[(int) r.length()];
				r.readFully(b);
				r.close();
				new RePostPaymentTask(context, new RePostPaymentTask.OnPostListener() {
					@Override
					public void onPostResult(boolean isPost, int status) {
						LogHelp.i("CheckBillingHandler", "repost " + isPost + " " + status);
					}
				}, new String(b), file).execute();
			} catch (IOException e) {
				// A file that fails to read is skipped and the loop goes on.
				e.printStackTrace();
			}
		}
	}
}
