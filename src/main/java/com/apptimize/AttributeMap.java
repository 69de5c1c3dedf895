package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttributeMap implements Serializable {

  private final Map<String, Object> attributes;


  public AttributeMap(JSONObject object) throws JSONException {
    Map<String, Object> attributes = new HashMap<>();
    for (Iterator<String> it = object.keys(); it.hasNext(); ) {
      String key = it.next();
      if (key != null) {
        Object value = object.get(key);
        attributes.put(key, JsonConverter.toJavaObject(value));
      }
    }
    AttributeNormalizer.normalize(attributes);

    this.attributes = Collections.unmodifiableMap(attributes);
  }


  public AttributeMap(Map<String, Object> attributes) {
    this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
  }


  public JSONObject toJson() {
    return new JSONObject(attributes);
  }


  /**
   * Returns the number of keys in this map whose values match the value
   * found for the same key in the input map, or the value supplied by
   * defaults when the input map lacks that key.
   *
   * This returns -1 as soon as any key does not match.
   *
   * @param other the map whose values are compared against
   * @param defaults queried for keys that other does not contain
   */
  public int countMatching(AttributeMap other,
                           AttributeDefaults defaults) {
    int result = 0;

    for (String key : attributes.keySet()) {
      Object otherValue;
      if (other.attributes.containsKey(key)) {
        otherValue = other.attributes.get(key);
      } else {
        otherValue = defaults.getDefault(key);
      }

      if (NumberUtils.matches(attributes.get(key), otherValue))
      {
        result++;
      }
      else
      {
        return -1;
      }
    }

    return result;
  }


  /**
   * Returns true if the other object is an AttributeMap holding the same
   * entries
   */
  @Override
  public boolean equals(Object object) {
    if (!(object instanceof AttributeMap))
      return false;

    AttributeMap other = (AttributeMap) object;

    return attributes.equals(other.attributes);
  }


  public static List<AttributeMap> fromJsonArray(JSONArray array) throws JSONException {
    List<AttributeMap> result = new ArrayList<AttributeMap>();
    for(int i = 0; i < array.length(); ++i) {
      result.add(new AttributeMap(
          array.getJSONObject(i)));
    }
    return result;
  }


  public static JSONArray toJsonArray(List<AttributeMap> attributes) {
    JSONArray array = new JSONArray();
    for(AttributeMap map : attributes) {
      array.put(map.toJson());
    }
    return array;
  }
}
