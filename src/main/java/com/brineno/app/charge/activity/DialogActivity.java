/*
 * Each time it resumes, it either starts a queued G.pendingIntent or shows the dialog that
 * DialogManager reports as complete, and it finishes itself when that dialog is dismissed.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;

import com.brineno.app.charge.G;
import com.brineno.app.charge.network.DialogManager;

public class DialogActivity extends Activity {


	Dialog dialog = null;


	@Override
	protected void onResume() {
		super.onResume();

		if(Build.VERSION.SDK_INT >= 11)
			setFinishOnTouchOutside(true);

		G.logDebug("has Dialog " + DialogManager.isComplete());

		// The queued intent is cleared after it starts, so the next resume does not start it
		// again, and the dialog branch runs only when nothing is queued.
		if(G.pendingIntent != null){
			startActivity(G.pendingIntent);
			G.pendingIntent = null;
		}
		else if (DialogManager.isComplete()){
			dialog = DialogManager.createDialog(DialogActivity.this);
			dialog.show();

			// finish activity when the dialog is dismissed
			if(dialog != null)
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
		}


	}
}
