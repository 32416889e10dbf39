package geso.util;

/**
 * Listener of MyAsyncTask: gets the reply text and whether the call succeeded, on the UI thread.
 * When success is false, result holds the error text, not server data.
 */
public interface GetResponse
{
	public void getData(String result, boolean success);
}
