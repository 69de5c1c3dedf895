package com.apptimize;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

/** What a style adds around its drawable and to its JSON; this plain host adds nothing. */
public class StyleHost {
    public void writeJson(JSONObject json) {
    }

    public Drawable decorate(Drawable drawable) {
        return drawable;
    }
}
