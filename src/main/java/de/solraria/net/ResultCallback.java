package de.solraria.net;

/**
 * This interface defines an asynchronous callback for a given result.
 */
public interface ResultCallback {

	/**
	 * Called on the UI thread with the full response body.
	 */
	void onSuccess(String contents);

	/**
	 * HttpFetchTask passes its error field, which it never assigns, so expect null here.
	 */
	void onError(Exception e);
}
