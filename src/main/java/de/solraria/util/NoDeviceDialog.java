/*
 * Shows an untitled dialog built from a layout, with one button that opens the purchaselink string
 * as a URI through ACTION_VIEW and one that only closes the dialog. Both buttons dismiss it.
 */
package de.solraria.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.solraria.main.activity.R;

public class NoDeviceDialog {

	/**
	 * Only delegates to showDialog.
	 */
	public static void showNoDevice(final Context context) {

		showDialog(context);
	}

	public static void showDialog(final Context context) {

		final Dialog dialog = new Dialog(context, R.style.dialog_notitle2);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialogue_box_for_no_device);
		// Touches outside the dialog do not close it. The back key still can, since setCancelable
		// keeps its default.
		dialog.setCanceledOnTouchOutside(false);

		Button moreInfo = (Button) dialog.findViewById(R.id.moreinfo);
		moreInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(context.getString(R.string.purchaselink))));

				dialog.dismiss();
			}
		});

		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}
		});

		dialog.show();
	}

}
