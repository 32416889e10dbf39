package geso.json;

import org.json.JSONException;

/**
 * One object of a JSONArray. Values are read through the platform's org.json.
 */
public class JSONObject
{
	private org.json.JSONObject object;

	JSONObject(org.json.JSONObject object)
	{
		this.object = object;
	}

	/**
	 * The value under name as text; a nested array or object comes back as its JSON text, so it can
	 * be parsed again with new JSONArray(...). Throws JSONException when name is missing.
	 */
	public String getString(String name) throws JSONException
	{
		return object.getString(name);
	}
}
