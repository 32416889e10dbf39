package geso.json;

import org.json.JSONException;

/**
 * A JSON array read from the server's reply text. The parsing is the platform's org.json; this
 * class only hands out its elements as geso.json.JSONObject.
 */
public class JSONArray
{
	private org.json.JSONArray array;

	/**
	 * Throws JSONException when the text is not a JSON array.
	 */
	public JSONArray(String json) throws JSONException
	{
		this.array = new org.json.JSONArray(json);
	}

	public int length()
	{
		return array.length();
	}

	/**
	 * Throws JSONException when the index is out of range or the element is not an object.
	 */
	public JSONObject getJSONObject(int index) throws JSONException
	{
		return new JSONObject(array.getJSONObject(index));
	}
}
