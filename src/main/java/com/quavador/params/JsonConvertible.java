/*
 * Contract for params objects that can render themselves as a JSONObject.
 */
package com.quavador.params;

import org.json.JSONObject;

public interface JsonConvertible {
	public JSONObject toJson();
}
