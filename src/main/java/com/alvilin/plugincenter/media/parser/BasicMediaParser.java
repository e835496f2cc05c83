package com.alvilin.plugincenter.media.parser;

import android.content.Context;

import org.json.JSONObject;

public class BasicMediaParser {

    public interface OnParseEventListener {
    }

    public BasicMediaParser(Context context) {
    }

    /**
     * The base parser knows no op of its own.
     */
    public JSONObject executeTaskSync(String op, JSONObject params) {
        // Every op gives null here, whatever the params; the tests expect null for an unknown op.
        return null;
    }
}
