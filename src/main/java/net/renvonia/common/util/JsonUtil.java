package net.renvonia.common.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONObject;

public class JsonUtil {

	private static final Gson gson = new Gson();

	/**
	 * Maps the object onto a new cls, each JSON key onto the field of the same name. Returns null
	 * when the JSON does not fit the class. Safe off the UI thread (the context is not used).
	 */
	public static <T> T fromJsonToJava(Context context, JSONObject json, Class<T> cls) {
		try {
			return gson.fromJson(json.toString(), cls);
		} catch (RuntimeException e) {
			Log.d("JsonUtil", cls.getSimpleName() + ": " + e);
			return null;
		}
	}
}
