package ch.srf.android.core.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Get deeper elements of JsonElement via "/" path.
 */
public class JsonAccessor
{
	/**
	 * json structure
	 */
	JsonElement json;

	/** Constructor
	 *
	 * @param json structure
	 */
	public JsonAccessor(JsonElement json)
	{
		this.json = json;
	}

	/** Get tag via path
	 *
	 * @param path to get
	 * @return value or null
	 */
	public JsonObject getAsObject(String path)
	{
		// Example: on {"a":[{"b":"x"}]} the path "a/0/b" yields "x". A missing key gives null.
		// getAsJsonObject throws if the element found is not an object.
		JsonElement e = extract(json, path.split("/"));

		return e != null && !e.isJsonNull() ? e.getAsJsonObject() : null;
	}

	/** Get tag via path
	 *
	 * @param path to get
	 * @return value or null
	 */
	public String getAsString(String path)
	{
		JsonElement e = extract(json, path.split("/"));

		return e != null && !e.isJsonNull() ? e.getAsString() : null;
	}

	/** Get tag via path
	 *
	 * @param path to get
	 * @return value or false
	 */
	public boolean getAsBoolean(String path)
	{
		JsonElement e = extract(json, path.split("/"));

		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	private JsonElement extract(JsonElement currentJson, String[] paths)
	{
		JsonElement r = currentJson;

		// Reaching a primitive with path segments left returns that primitive and ignores the rest
		// of the path.
		if (paths.length != 0 && currentJson != null)
		{
			String head = paths[0];

			String[] rest = ArrayUtils.remove(paths, 0);

			if (currentJson.isJsonArray())
			{
				JsonArray array = currentJson.getAsJsonArray();

				// Inside an array the segment must be a numeric index. Otherwise parseInt throws,
				// and an index out of range throws as well.
				return extract(array.get(Integer.parseInt(head)), rest);
			}
			else if (currentJson.isJsonObject())
			{
				JsonObject o = currentJson.getAsJsonObject();

				r = extract(o.get(head), rest);
			}
		}

		return r;
	}

	@Override
	public String toString()
	{
		return String.valueOf(json);
	}
}
