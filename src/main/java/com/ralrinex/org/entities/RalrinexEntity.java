/*
 * Keeps an entity's type, id and field values, the values coming from a JSON object that Gson
 * parses into a map of names to objects. The map starts empty and is replaced only by a parse that
 * succeeds and yields an object.
 */
package com.ralrinex.org.entities;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * A stored entity of the given type, with its id and the values the server sent for it.
 */
public class RalrinexEntity {

    private String entityType;
    private boolean replaceValues;
    private String id;
    private HashMap<String, Object> values;

    public RalrinexEntity(String entityType, boolean replaceValues) {
        this.entityType = entityType;
        this.replaceValues = replaceValues;
        this.values = new HashMap<String, Object>();
    }

    public void parseRestResponse(String response) {
        try {
            // The TypeToken subclass keeps the generic map type at runtime, and Gson then gives
            // JSON numbers as Double.
            Type mapType = new TypeToken<HashMap<String, Object>>(){}.getType();
            HashMap<String, Object> parsed = new Gson().fromJson(response, mapType);
            if (parsed != null) {
                values = parsed;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public HashMap<String, Object> getValues() {
        return values;
    }
}
