/*
 * Turns a RalrinexError into a RalrinexOCCError by copying the values its getters return, then
 * reads the error's extra payload from getOther() as an entity of a type the caller names.
 */
package com.ralrinex.org;

import com.ralrinex.org.entities.RalrinexEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class RalrinexOCCError extends RalrinexError {

    public RalrinexOCCError(RalrinexError error) {
        super (error.getStatusCode(),
                error.getStatusReason(),
                error.getSubcode(),
                error.getException(),
                error.getDescription(),
                error.getMessage(),
                error.getOther());
    }
    
    public RalrinexEntity getUpdatedEntity(String entityType) {
        RalrinexEntity result = new RalrinexEntity(entityType, true);
        result.parseRestResponse(getOther()); 
        try {
            JSONObject raw = new JSONObject(getOther());
            // If the payload is not JSON or has no _id, the exception is only printed and this
            // step sets no id.
            result.setId(raw.getString("_id"));
        } catch (JSONException e){
            e.printStackTrace();
        }
        return result;
    }
}
