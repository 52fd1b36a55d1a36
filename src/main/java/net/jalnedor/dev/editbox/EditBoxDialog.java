package net.jalnedor.dev.editbox;

import android.app.Activity;

/**
 * Keeps the game activity for the text input dialog.
 */
public class EditBoxDialog {
	private static Activity smActivity = null;

	public static void setActivity(Activity activity) {
		smActivity = activity;
	}
}
