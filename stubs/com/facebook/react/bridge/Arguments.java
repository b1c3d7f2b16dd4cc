// Stand-in for React Native's Arguments: its maps are native in React Native; here a plain map
// that prints as JSON.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class Arguments {
  public static WritableMap createMap() {
    return new JsonMap();
  }

  private static class JsonMap implements WritableMap {
    private final JSONObject mJson = new JSONObject();

    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
      put(key, value);
    }

    @Override
    public void putMap(String key, ReadableMap value) {
      put(key, ((JsonMap) value).mJson);
    }

    private void put(String key, Object value) {
      try {
        // Null removes the key; React Native's map stores null.
        mJson.put(key, value);
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }

    @Override
    public String toString() {
      return mJson.toString();
    }
  }
}
