package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrayValueType extends ValueType<JSONArray> {
    private ValueType<?> elementType;

    private static final String[] stringTable2;
    static {
        String[] string = { "", "" };
        stringTable2 = new String[string.length];
        for (int i = 0; i < string.length; ++i) {
            char[] array = string[i].toCharArray();
            char c3;
            for (int i3 = 0; i3 < array.length; ++i3) {
                switch (i3 % 5) {
                    case 0:
                        c3 = 36;
                        break;
                    case 1:
                        c3 = 17;
                        break;
                    case 2:
                        c3 = 91;
                        break;
                    case 3:
                        c3 = 41;
                        break;
                    default:
                        c3 = 98;
                }
                array[i3] = (char) (array[i3] ^ c3);
            }
            stringTable2[i] = new String(array).intern();
        }
    }



    public ArrayValueType(ValueType<?> elementType)
    {
        super(stringTable2[0], JSONArray.class);

        this.elementType = elementType;
    }

    @Override
    public JSONObject toJsonObject(String appKey) throws JSONException
    {
        JSONObject json = super.toJsonObject(appKey);
        json.put(stringTable2[1], this.elementType.toJsonObject(appKey));
        return json;
    }
}
