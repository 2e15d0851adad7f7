/*
 * AsyncTask that fetches a URL with an HTTPS GET on a background thread and reports the body or
 * the failure to a ResultCallback. onPreExecute may show a progress dialog, doInBackground calls
 * fetch, and onPostExecute passes the result to deliverResult. deliverResult dismisses the dialog
 * and calls onSuccess or onError. The dialog is built in the constructor, the mode argument
 * decides whether onPreExecute shows it, and the static showProgress flag is shared by all
 * instances.
 */
package de.solraria.net;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.solraria.main.activity.Home;
import de.solraria.main.activity.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpFetchTask extends AsyncTask {
	private ResultCallback listener = null;
	private Exception error = null;
	private Dialog dialog = null;
	private Context context;
	private int mode = 0;
	public static boolean showProgress = false;

	/**
	 * Mode 1 turns on the progress dialog in onPreExecute, and any other value leaves the dialog
	 * unshown.
	 */
	public HttpFetchTask(Context context, ResultCallback listener,
			int switchDialogOnOff) {
		this.listener = listener;
		dialog = new Dialog(context, R.style.dialog_notitle2);
		dialog.setContentView(R.layout.customprogressbar);
		this.context = context;
		this.mode = switchDialogOnOff;
	}

	// Returns null unless the server answered 200; otherwise the body with
	// each line ended by a line break.
	protected String fetch(URL... uri) {
		String result = null;
		HttpsURLConnection httpsUrlCnn = null;
		try {
			// Only the first URL is used, and a non-https URL fails the cast below, which like any
			// other exception here yields a null result.
			URL url = new URL(uri[0].toString());
			httpsUrlCnn = (HttpsURLConnection) url.openConnection();

			// The read timeout is 20 seconds and the connect timeout is 30 seconds, and a timeout
			// raises an exception that ends in a null result.
			httpsUrlCnn.setReadTimeout(20000);
			httpsUrlCnn.setConnectTimeout(30000);
			httpsUrlCnn.setRequestMethod("GET");
			httpsUrlCnn.setDoInput(true);
			httpsUrlCnn.connect();

			InputStream inStream = null;

			// Any status other than 200 leaves the result null, and deliverResult reports that as
			// an error.
			if (HttpURLConnection.HTTP_OK == httpsUrlCnn.getResponseCode()) {
				inStream = httpsUrlCnn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inStream));
				String line = "";
				StringBuilder body = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					body.append(line).append('\n');
				}
				result = body.toString();
				inStream.close();
			}

		} catch (final Exception ex) {
			Log.getStackTraceString(ex);
		} finally {
			try {
				// Wrapped in a try because the connection is still null when new URL or
				// openConnection throws.
				httpsUrlCnn.disconnect();
			} catch (final Exception ex) {
			}
		}
		return result;

	}

	protected void deliverResult(String contents) {
		// Non-null contents go to onSuccess, while null from any failure or non-200 status goes to
		// onError along with the error field.
		if (contents != null) {
			dialog.dismiss();
			listener.onSuccess(contents);
		} else {
			dialog.dismiss();
			listener.onError(error);
		}
		// A second dismissal is attempted if the dialog is still showing, and any exception from
		// it is swallowed.
		if (dialog.isShowing())
			try {
				dialog.dismiss();
			} catch (final Exception ex) {
			
			}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// params[0] must be a URL, because a failed cast here happens outside fetch's exception
		// handling.
		return fetch((URL) params[0]);
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Only mode 1 configures or shows the dialog.
		if (mode == 1) {
			TextView headTv = (TextView) dialog.findViewById(R.id.progress_head);
			TextView progTv = (TextView) dialog
					.findViewById(R.id.progress_message);
			headTv.setText("");
			if (headTv.getText().equals("")) {
				headTv.setVisibility(View.GONE);
			}

			// The message depends on Home.cardReadingPaused, with one string while card reading
			// runs and another while it is paused.
			if (!Home.cardReadingPaused)
				progTv.setText(context.getString(R.string.mmdprogresstitle));
			else {
				progTv.setText(context.getString(R.string.wifi_progrssdlg_message));
			}

			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// While card reading is paused, the dialog is shown only if showProgress is set,
				// and otherwise it is always shown.
				if (Home.cardReadingPaused && !showProgress) {
				} else {
					dialog.show();
				}
				dialog.setCanceledOnTouchOutside(false);
			}
		}
	}

}
