package com.ralrinex.org;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

/**
 * Query builder. toString produces the JSON text of the query, including only the parts that have
 * been set.
 */
public class RalrinexQuery {

    public static final String FIND_QUERY = "FIND";
    public static final String COUNT_QUERY = "COUNT";

    private ArrayList<String> authenticators;
    private String queryString;
    private ArrayList<String> projectionFields;
    private JSONArray order;
    private QueryType type;
    private int skip;
    private int limit;

    public enum OrderDirection {
        ASC,
        DESC;
    }

    public enum QueryType {
        FIND,
        COUNT;
    }

    /**
     * Define the authenticators for the query
     * @param authenticators  {ArrayList<String>}
     */
    public void whereAuthenticatorsAreEqualTo(ArrayList<String> authenticators) {
        this.authenticators = authenticators;
    }

    /**
     * Get the authenticators of the query
     * @return {ArrayList<String>} with the authenticators
     */
    public ArrayList<String> getAuthenticators() {
        return authenticators;
    }

    /**
     * Define the query to apply
     * @param queryString {String} Query string
     */
    public void where(String queryString) {
        this.queryString = queryString;
    }

    /**
     * Get the defined query
     * @return {String} with the Query string
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * Define the projection of the documents
     * @param projectionFields {ArrayList<String>} Array with the documents fields to return
     */
    public void returnFields(ArrayList<String> projectionFields) {
        this.projectionFields = projectionFields;
    }

    /**
     * Get Array with the fields to return
     * @return Array with the projection fields
     */
    public ArrayList<String> getProjectionFields() {
        return projectionFields;
    }

    /**
     * Set the type of querie
     * {QueryType}  query type  FIND or COUNT
     */
    public void setType(QueryType queryType) {
        this.type = queryType;
    }

    /**
     * Define the order of the query
     * @param {JSONArray} orderObject The order as an object
     */
    public void setOrder(JSONArray orderObject) {
        order = orderObject;
    }

    /**
     * Add a field to order the Ralrinex Query results
     * {String}                field     The field to order by
     * @param {OrderDirection} direction The order direction DESC or ASC
     */
    public void addOrderField(String field, OrderDirection direction) {
        // Created on first use. Fields are appended in call order, and setOrder replaces the whole
        // array.
        if (this.order == null) {
            this.order = new JSONArray();
        }
        JSONObject orderField = new JSONObject();
        try {
            orderField.put("field", field);
            orderField.put("direction", direction.name());
            order.put(orderField);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the defined order for the Query result
     * @return {JSONArray} with the query order field
     */
    public JSONArray getOrder() {
        return order;
    }

    /**
     * Set the skip of the query, used to paginate results
     * @param {int} skip Number of records to skip
     */
    public void setSkip(int skip) {
        this.skip = skip;
    }

    /**
     * Get the skip of the query
     * @return {int} skip
     */
    public int getSkip() {
        return this.skip;
    }

    /**
     * Set the limit of the query, used to paginate results
     * @param {int} limit Number of records to be returned
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }
    /**
    * Get the limit of the query
    * @return {int} limit
    */
    public int getLimit() {
        return this.limit;
    }

    @Override
    public String toString() {
        // A HashMap is used, so the key order of the output is not fixed.
        HashMap<String, Object> parsedQuery = new HashMap<String, Object>();
        JSONArray array;

        try {
            if (authenticators != null) {
                array = new JSONArray(JSONValue.toJSONString(authenticators));
                parsedQuery.put("where", array);
            }
            if (queryString != null) {
                // Authenticators and the query string share the "where" key. When both are set,
                // the query string wins.
                parsedQuery.put("where", queryString);
            }
            if (projectionFields != null) {
                array = new JSONArray(JSONValue.toJSONString(projectionFields));
                parsedQuery.put("fields", array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (type != null) {
            parsedQuery.put("type", type.name());
        }
        if (order != null) {
            parsedQuery.put("order", order);
        }
        // Only positive values are sent, so the default 0 or a negative value means no skip or no
        // limit.
        if (skip > 0) {
            parsedQuery.put("skip", skip);
        }
        if (limit > 0) {
            parsedQuery.put("limit", limit);
        }
        return JSONValue.toJSONString(parsedQuery);
    }
}
