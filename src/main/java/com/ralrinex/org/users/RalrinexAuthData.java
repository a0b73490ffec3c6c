package com.ralrinex.org.users;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralrinex.org.users.RalrinexAuthNode.AuthType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  This class is HashMap with a list of AuthType as keys and AuthNode as value. Represents a collection of supported authentication methods for a Ralrinex user
 */

public class RalrinexAuthData extends HashMap<AuthType, RalrinexAuthNode> implements Parcelable{

    public RalrinexAuthData(){
    }
    
    /**
     * Expects the layout writeToParcel produces: a serialized list of the keys, then a Bundle
     * mapping each key's toString() to its node. The node class loader is passed so the Bundle can
     * rebuild RalrinexAuthNode values.
     */
    @SuppressWarnings("unchecked")
    public RalrinexAuthData(Parcel in){
        if(in != null ){
            ArrayList<AuthType> list = (ArrayList<AuthType>)in.readSerializable();
            Bundle bundle = in.readBundle(RalrinexAuthNode.class.getClassLoader());
            Iterator<AuthType> it = list.iterator();
            while (it.hasNext()){
                AuthType key = it.next();
                this.put(key, bundle.getParcelable(key.toString()));
            }
        }
    }

    /**
     * Add authentication method
     * @param authenticator RalrinexAuthNode with access to user's social networks, email or Ralrinex specific accces.
     */
    public void addAuthenticator(RalrinexAuthNode authenticator){
        // The map holds one node per AuthType, so adding a node of a type already present replaces
        // the old one. The authenticator must be non-null because its type is read first.
        if(this.containsKey(authenticator.getType())){
            this.remove(authenticator.getType());
        }
        this.put(authenticator.getType(), authenticator);
    }

    /**
     * Set a new password for the user associated with this RalrinexAuthData object
     * @param newPassword
     * @return True if the user has an email associated and then, the modification is possible. False if the user hasn't email address
     */
    public boolean addPassword(String newPassword){
        // Updates the stored EMAIL node in place. When no EMAIL node exists, nothing changes and
        // false is returned.
        if(this.containsKey(AuthType.EMAIL)){
            RalrinexAuthNode node = this.get(AuthType.EMAIL);
            node.addPassword(newPassword);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Add the new validation code that will be used to verify the new password sent.
     * @param validationCode
     * @return True if the user has an email associated and the process can move forward. False if the user hasn't email address
     */
    public boolean addValidationCode(String validationCode){
        if(this.containsKey(AuthType.EMAIL)){
            RalrinexAuthNode node = this.get(AuthType.EMAIL);
            node.addValidationCode(validationCode);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Add the access token used to link against Ralrinex users from an external system.
     * @param accessToken
     * @return True if the user has an internal token authenticator. False otherwise
     */
    public boolean addAppInternalToken(String accessToken){
        // Same rule as addPassword, keyed on INTERNAL_TOKEN; the stored node is modified in place.
        if(this.containsKey(AuthType.INTERNAL_TOKEN)){
            RalrinexAuthNode node = this.get(AuthType.INTERNAL_TOKEN);
            node.addAppInternalToken(accessToken);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Add the internal user id associated to a external accessToken. Keep the bind between the systems
     * @param internalUserId
     * @return True if the user has an internal token authenticator. False otherwise
     */
    public boolean addAppInternalId(String internalUserId){
        if(this.containsKey(AuthType.INTERNAL_TOKEN)){
            RalrinexAuthNode node = this.get(AuthType.INTERNAL_TOKEN);
            node.addAppInternalId(internalUserId);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Get a concreted RalrinexAuthNode depends on the AuthType
     * @param type
     * @return The RalrinexAuthNode stored for that type, or null
     */
    public RalrinexAuthNode getAuthenticator(AuthType type){
        return this.get(type);
    }

    /**
     * This RalrinexAuthData in Json format
     * @return A JSONObject with one entry per supported authentication method.
     */
    public JSONObject toJson(){
        // Only EMAIL, FACEBOOK and INTERNAL_TOKEN are written, so an INTERNAL_TOKEN_TWO entry
        // never appears in the output. An empty map gives an empty object.
        JSONObject authJson = null;
        try {
            authJson = new JSONObject();
            if(this.containsKey(AuthType.EMAIL))
                authJson.put("email", this.get(AuthType.EMAIL).toJson());
            if(this.containsKey(AuthType.FACEBOOK))
                authJson.put("facebook", this.get(AuthType.FACEBOOK).toJson());

            if(this.containsKey(AuthType.INTERNAL_TOKEN))
                authJson.put("internal_token", this.get(AuthType.INTERNAL_TOKEN).toJson());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authJson;
    }

    //PARSE

    /**
     * Parse the results of a REST response into this RalrinexAuthData object
     *
     * @param restResponse
     */
    public void parseRestResponse(String restResponse){
        try {
            if (restResponse != null ) {
                JSONObject jsob = new JSONObject(restResponse);

                // Entries are added to the existing map without clearing it, so types absent from
                // the response keep their previous nodes.
                if(jsob.has("email")){
                    RalrinexAuthNode node = null;
                    try {
                        // When the response carries no address, "-" is passed on. If the
                        // constructor rejects the address it throws IOException, which skips only
                        // the EMAIL entry.
                        String email = "-";
                        if(jsob.getJSONObject("email").has("email")){
                            email = jsob.getJSONObject("email").getString("email");
                        }

                        // A missing createdAt or updatedAt throws JSONException, caught by the
                        // outer handler. The facebook and internalToken sections below are then
                        // not parsed.
                        node = new RalrinexAuthNode(email,  ((JSONObject) jsob.get("email")).getLong("createdAt"),  ((JSONObject) jsob.get("email")).getLong("updatedAt"));
                        this.put(AuthType.EMAIL, node);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(jsob.has("facebook")){
                    // The reply is read without a Facebook token, so the node is built with an
                    // empty one.
                    RalrinexAuthNode node = new RalrinexAuthNode(((JSONObject) jsob.get("facebook")).getString("uid"), "", ((JSONObject) jsob.get("facebook")).getLong("createdAt"), ((JSONObject) jsob.get("facebook")).getLong("updatedAt"));
                    this.put(AuthType.FACEBOOK, node);
                }

                if(jsob.has("internalToken")){
                    RalrinexAuthNode node = new RalrinexAuthNode(((JSONObject) jsob.get("internalToken")).getLong("createdAt"), ((JSONObject) jsob.get("internalToken")).getLong("updatedAt"));
                    node.addAppInternalId(((JSONObject) jsob.get("internalToken")).getString("userId"));
                    this.put(AuthType.INTERNAL_TOKEN, node);
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    // #mark Parcel implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {

        // Even for an empty map an empty list and an empty Bundle are written, so the reading
        // constructor always finds the two items it expects.
        if( this.size() > 0){
            Set<AuthType> set = this.keySet();
            Bundle bundle = new Bundle();
            Iterator<AuthType> it = set.iterator();
            while (it.hasNext()){
                AuthType key = it.next();
                bundle.putParcelable(key.toString(), get(key));
            }
            ArrayList<AuthType> array = new ArrayList<AuthType>(set);
            out.writeSerializable(array);
            out.writeBundle(bundle);

        }else{
            out.writeSerializable(new ArrayList<AuthType>());
            out.writeBundle(Bundle.EMPTY);

        }
    }

    public static final Parcelable.Creator<RalrinexAuthData> CREATOR
    = new Parcelable.Creator<RalrinexAuthData>() {
        public RalrinexAuthData createFromParcel(Parcel in) {
            return new RalrinexAuthData(in);
        }

        public RalrinexAuthData[] newArray(int size) {
            return new RalrinexAuthData[size];
        }
    };
}
