/*
 * Describes one way a user authenticates: by email, by a Facebook uid and token, or by an internal
 * access token with a linked user id. The type field is set by the constructor used or by setType,
 * and it decides which of the other fields toJson and toString read; the remaining fields are
 * carried along unused. The constructors that take an email or token string validate it and throw
 * IOException when it fits no type. A node can be turned into a JSONObject for requests, and it
 * can be written to and read from a Parcel in a fixed field order.
 */
package com.ralrinex.org.users;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.ralrinex.org.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents each one of the different ways to authenticate or update a Ralrinex user
 */

public class RalrinexAuthNode implements Parcelable{

    /**
     * Selects the branch taken in toJson and toString; fields that don't belong to this type are
     * kept but ignored there.
     */
    private AuthType type;
    private long creationDate;
    private long updateDate;
    // #Email params
    private String email;
    /**
     * toJson sends this only for EMAIL nodes, and only when it is non-empty; the same holds for
     * validationCode.
     */
    private String password;
    private String validationCode;
    // #Facebook params
    private String facebookId;
    private String facebookToken;

    private String accessToken;
    private String internalId;

    /**
     * This enum store all supported authentication methods
     */
    public enum AuthType {
        EMAIL,
        FACEBOOK,
        INTERNAL_TOKEN,
        /**
         * INTERNAL_TOKEN_TWO has no branch in toJson, so a node of this type serializes to an
         * empty JSON object.
         */
        INTERNAL_TOKEN_TWO
    }

    // #mark constructors
    public RalrinexAuthNode(){
        // A node built with no arguments defaults to INTERNAL_TOKEN, with every string field null.
        this.type = AuthType.INTERNAL_TOKEN;
    }

    public RalrinexAuthNode(Parcel in){
        // Fields are read in exactly the order writeToParcel writes them: the type, the two dates,
        // then seven strings. Because nulls were written as "", those strings come back empty
        // rather than null.
        this.type = (AuthType)in.readSerializable();
        this.creationDate = in.readLong();
        this.updateDate = in.readLong();

        this.email = in.readString();
        this.password = in.readString();
        this.validationCode = in.readString();

        this.facebookId = in.readString();
        this.facebookToken = in.readString();

        this.accessToken = in.readString();
        this.internalId = in.readString();
    }

    public RalrinexAuthNode(String uid, String authToken){
        this.type = AuthType.FACEBOOK;
        this.facebookId = uid;
        this.facebookToken = authToken;
    }

    /**
     * Works like the two-argument Facebook constructor but also sets both dates.
     */
    public RalrinexAuthNode(String uid, String authToken, long creation, long updateTime){
        this.type = AuthType.FACEBOOK;
        this.creationDate = creation;
        this.updateDate = updateTime;
        this.facebookId = uid;
        this.facebookToken = authToken;
    }

    public RalrinexAuthNode(String email, long createdAt, long updatedAt) throws IOException {
        // Utils.isValidEmail decides whether an email node is built; anything it rejects throws
        // IOException, and no node is created.
        if(Utils.isValidEmail(email)){
            this.type = AuthType.EMAIL;
            this.email = email;

            this.updateDate = updatedAt;
            this.creationDate = createdAt;
        }else{
            throw new IOException("Wrong email or accessToken");
        }
    }

    /**
     * Builds an INTERNAL_TOKEN node that carries only dates; the token and user id are added later
     * through addAppInternalToken and addAppInternalId.
     */
    public RalrinexAuthNode(long createdAt, long updatedAt){
        this.type = AuthType.INTERNAL_TOKEN;
        this.updateDate = updatedAt;
        this.creationDate = createdAt;
    }

    public RalrinexAuthNode(String accessToken) throws IOException {
        // The email check runs first, and the token pattern is tried only when the string is not
        // accepted as an email.
        if(Utils.isValidEmail(accessToken)){
            this.type = AuthType.EMAIL;
            this.email = accessToken;
        }else if(accessToken.startsWith("xuser_") && accessToken.replace("xuser_", "").matches(".*[0-9].*")){
            this.type = AuthType.INTERNAL_TOKEN;
            this.accessToken = accessToken;
        }else{
            throw new IOException("Wrong email or accessToken");
        }
    }

    /**
     * Add new password to modify AuthNode, that will be use to authenticate the user
     * @param password
     */
    public void addPassword(String password){
        this.password = password;
    }

    /**
     * Add the validation code to the new password
     * @param validationCode
     */
    public void addValidationCode(String validationCode){
        this.validationCode = validationCode;
    }

    public void addAppInternalToken(String token){
        this.accessToken = token;
    }

    public void addAppInternalId(String id){
        this.internalId = id;
    }

    /**
     * Get this AuthNode in JSON format
     * @return JSONObject value to update this AuthNode
     */
    public JSONObject toJson(){
        // Builds a plain map holding the fields of this type, serializes it with Gson, and parses
        // that text back into a JSONObject.
        Map<Object,Object> map = new  HashMap<Object,Object>();

        switch (this.type) {
        case FACEBOOK:
            map.put("uid", facebookId);
            map.put("accessToken", facebookToken);
            break;
        case EMAIL:
            map.put("email", email);
            // A null or empty password or validation code is left out, so an email-only node sends
            // just the address.
            if( this.password != null && !this.password.equals("") ){
                map.put("password", this.password);
            }
            if( this.validationCode != null && !this.validationCode.equals("") ){
                map.put("validationCode", this.validationCode);
            }
            break;
        case INTERNAL_TOKEN:
            map.put("accessToken", this.accessToken);
            map.put("userId", this.internalId);
            break;
        default:
            break;
        }

        Gson gson = new Gson();
        String jsonFixed = gson.toJson(map);
        JSONObject jsData = null;
        try {
            // If the Gson text fails to parse, the error is printed and null is returned.
            jsData = new JSONObject(jsonFixed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsData;
    }

    @Override
    public String toString() {
        // Dates equal to zero are treated as unset and are left out of the text.
        String resp = "AuthNode [" + (this.type != null ? "type=" + this.type +"," : "")
                + (this.creationDate != 0 ? "creationDate=" + this.creationDate + ", " : "")
                + (this.updateDate != 0 ? "updateDate=" + this.updateDate + ", " : "");

        switch (this.type) {
        case FACEBOOK:
            resp +=   (this.facebookId != null ? "facebookId=" + this.facebookId + ", " : "")
                    + (this.facebookToken != null ? "facebookToken=" + this.facebookToken : "")
                    + "]";
            break;
        case EMAIL:
            resp +=
            (this.email != null ? "email=" + this.email : "")
            + (this.password != null && !this.password.equals("")? ", password=" + this.password : "")
            + (this.validationCode != null && !this.validationCode.equals("")? ", validationCode=" + this.validationCode : "")
            + "]";
            break;
        case INTERNAL_TOKEN:
            resp +=
            (this.accessToken != null && !this.accessToken.equals("")? "accessToken=" + this.accessToken : "")
            + (this.internalId != null && !this.internalId.equals("") ? "userId=" + this.internalId : "")
            + "]";
            break;
        default:
            break;
        }

        return resp;
    }



    // #mark Setters & Getters

    public AuthType getType() {
        return type;
    }


    public void setType(AuthType type) {
        this.type = type;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationTime) {
        this.creationDate = creationTime;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateTime) {
        this.updateDate = updateTime;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String appInternalId) {
        this.internalId = appInternalId;
    }

    //#mark Parcel implementation

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the type, both dates and seven strings in a fixed order that the Parcel constructor
     * mirrors; every null string is written as an empty string.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // serializes the object out
        out.writeSerializable(this.type);
        out.writeLong(this.creationDate);
        out.writeLong(this.updateDate);

        if(this.email != null){
            out.writeString(this.email);
        }else{
            out.writeString("");
        }
        if(this.password != null){
            out.writeString(this.password);
        }else{
            out.writeString("");
        }
        if(this.validationCode != null){
            out.writeString(this.validationCode);
        }else{
            out.writeString("");
        }
        if(this.facebookId != null){
            out.writeString(this.facebookId);
        }else{
            out.writeString("");
        }
        if(this.facebookToken != null){
            out.writeString(this.facebookToken);
        }else{
            out.writeString("");
        }
        if(this.accessToken != null){
            out.writeString(this.accessToken);
        }else{
            out.writeString("");
        }
        if(this.internalId != null){
            out.writeString(this.internalId);
        }else{
            out.writeString("");
        }

    }

    /**
     * Android uses this creator to rebuild nodes, including those RalrinexAuthData reads back from
     * its Bundle.
     */
    public static final Parcelable.Creator<RalrinexAuthNode> CREATOR
    = new Parcelable.Creator<RalrinexAuthNode>() {
        public RalrinexAuthNode createFromParcel(Parcel in) {
            return new RalrinexAuthNode(in);
        }

        public RalrinexAuthNode[] newArray(int size) {
            return new RalrinexAuthNode[size];
        }
    };
}
