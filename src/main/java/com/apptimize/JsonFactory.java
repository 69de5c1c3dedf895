/*
 * Supplies new JSON objects, each one a DefaultStatusJson.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonFactory {
  public static JSONObject createJsonObject() {
    return new DefaultStatusJson();
  }
}
