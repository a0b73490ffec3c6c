/*
 * Holds an access-control list with three sections, admin, read and read-write, each a
 * PermissionType plus a list of user ids that counts only when the type is LIST.
 * setUserPermissions sets one section at a time, and parseRestResponse feeds each section of a
 * server JSON document through it, starting from the constructor's defaults. toJSON writes the
 * three sections back, writing read's ANONYMOUS as "?" as the parser reads it. The object can also
 * be passed in an Android Parcel, where the six section values are written and read in a fixed
 * order.
 */
package com.ralrinex.org;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalrinexPermissions implements Parcelable {

    private static String TAG = "RalrinexPermissions";
    
    /**
     * Picks which section setUserPermissions changes.
     */
    public static enum AccessType {
        ADMIN, READ, RW
    }

    /**
     * LIST means the section's user list is used; the other values are written to JSON as a single
     * marker string instead of ids.
     */
    public static enum PermissionType {
        ALL, NONE, LIST, ANONYMOUS;
    }

    // ACL for administrators
    private PermissionType adminPermissionType;
    /**
     * Boxed so it can stay null: only parseRestResponse sets it, toJSON omits it while null, and
     * it is not written to a Parcel.
     */
    private Integer version;
    // List of users with admin access
    private ArrayList<String> adminUsers;

    // ACL for read access
    private PermissionType readPermissionType;
    // List of users with read access
    private ArrayList<String> readUsers;

    // ACL for write access
    private PermissionType rwPermissionType;
    // List of users with write access
    private ArrayList<String> rwUsers;

    /**
     * Constructs a new ACL.
     * <p>
     * By default, only the current user has admin access, and nobody has
     * read or write access.
     */
    public RalrinexPermissions() {
        // By default, set admin role. Only this user is allowed to change ACL for
        // others
        adminPermissionType = PermissionType.LIST;
        // The admin list starts with whatever Ralrinex.getUserId() holds at construction, which is
        // the empty string if no user id has been set.
        adminUsers = new ArrayList<String>();
        adminUsers.add(Ralrinex.getUserId());

        readPermissionType = PermissionType.NONE;
        readUsers = new ArrayList<String>();

        rwPermissionType = PermissionType.NONE;
        rwUsers = new ArrayList<String>();
    }

    /**
     * Reads the six values in the same order writeToParcel writes them; changing one order without
     * the other mixes up the sections. version is not read, so it is null afterwards.
     */
    public RalrinexPermissions(Parcel in) {
        adminPermissionType = (PermissionType) in.readSerializable();
        adminUsers = (ArrayList<String>) in.readSerializable();
        readPermissionType = (PermissionType) in.readSerializable();
        readUsers = (ArrayList<String>) in.readSerializable();
        rwPermissionType = (PermissionType) in.readSerializable();
        rwUsers = (ArrayList<String>) in.readSerializable();
    }

    /**
     * Returns the {@link PermissionType} of admin users
     */
    public PermissionType getAdminPermissionType() {
        return adminPermissionType;
    }

    /**
     * Returns the {@link PermissionType} of read users
     */
    public PermissionType getReadPermissionType() {
        return readPermissionType;
    }

    /**
     * Returns the {@link PermissionType} of write users
     */
    public PermissionType getRwPermissionType() {
        return rwPermissionType;
    }

    /**
     * Gets the list of users with admin access.
     */
    public ArrayList<String> getAdminUsers() {
        return adminUsers;
    }

    /**
     * Gets the list of users with read access.
     *
     */
    public ArrayList<String> getReadUsers() {
        return readUsers;
    }

    /**
     * Gets the list of users with write access.
     */
    public ArrayList<String> getRwUsers() {
        return rwUsers;
    }

    /**
     * Gets the current document version
     */
    public int getVersion() {
        // The Integer is unboxed here, so this throws NullPointerException when no version was
        // parsed, as after the default constructor or unparceling.
        return version;
    }

    /**
     * Sets the permission type of a list of users (list of user ids, 'ALL', 'NONE', 'ANONYMOUS')
     * @param {RalrinexPermission.AccessType} accessType Access type for modification 'READ', 'RW', 'ADMIN'
     * @param {RalrinexPermission.PermissionType} permissionType Permission type for modification 'NONE', 'ALL', 'LIST', 'ANONYMOUS'
     @param {ArrayList<String>} users List of user ids
     */
    public void setUserPermissions(AccessType accessType, RalrinexPermissions.PermissionType permissionType, List<String> users) {
        // A LIST with a non-null list stores the caller's list object itself, so later changes to
        // it show up here, and the cast throws ClassCastException unless it is an ArrayList. A
        // LIST with null users goes to the else branch, which empties the section and sets it to
        // LIST.
        if (permissionType == PermissionType.LIST && users!=null) {
            switch(accessType) {
                case ADMIN:
                    adminPermissionType = PermissionType.LIST;
                    adminUsers = (ArrayList<String>)users;
                    break;
                case READ:
                    readPermissionType = PermissionType.LIST;
                    readUsers = (ArrayList<String>)users;
                    break;
                case RW:
                    rwPermissionType = PermissionType.LIST;
                    rwUsers = (ArrayList<String>)users;
                    break;
                default:
                    break;
            }

        } else {
            // permissionType must not be null, or name() throws. Example: READ with ANONYMOUS
            // stores ANONYMOUS, while ADMIN or RW with ANONYMOUS store ALL and log a warning.
            String permissionValue = permissionType.name();
            if(permissionType.name().equals("ANONYMOUS")) {
                permissionValue ="?";
            }
            switch(accessType) {
                case ADMIN:
                    // Clears the current list in place, so a list handed in by an earlier LIST
                    // call is emptied for its caller too.
                    adminUsers.clear();
                    if (permissionValue.equals("?")) {
                        adminPermissionType = PermissionType.ALL;
                        Log.w(TAG,"ANONYMOUS value is not allowed. Set to ALL");
                    } else {
                        adminPermissionType = permissionType;
                    }

                    break;
                case READ:
                    readUsers.clear();
                    readPermissionType =  permissionType;
                    break;
                case RW:
                    rwUsers.clear();
                    if (permissionValue.equals("?")) {
                        permissionType = PermissionType.ALL;
                        Log.w(TAG,"ANONYMOUS value is not allowed. Set to ALL");
                    }
                    rwPermissionType =  permissionType;
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Starts from the constructor's defaults, so a section missing from the response keeps them
     * (admin holds the current user, read and rw are NONE); a null response returns those
     * defaults.
     */
    public static RalrinexPermissions parseRestResponse(String response) {
        RalrinexPermissions acl = new RalrinexPermissions();
        JSONObject jsob;
        if (response!=null) {
            try {
                jsob = new JSONObject(response);
                if (jsob.has("read") && jsob.getJSONObject("read").has("user")) {
                    ArrayList<String> users = new ArrayList<String>();
                    // The user value is fetched as a string and reparsed as an array; only its
                    // first element decides the type, so ["ALL","u1"] becomes ALL and "u1" is
                    // dropped. An empty array makes getString(0) throw, and the catch returns the
                    // ACL with the later sections unparsed.
                    JSONArray array = new JSONArray(jsob.getJSONObject("read").getString("user"));
                    if (array.getString(0).equals("NONE")) {
                        acl.setUserPermissions(AccessType.READ, PermissionType.NONE, null);
                    } else if(array.getString(0).equals("ALL")) {
                        acl.setUserPermissions(AccessType.READ, PermissionType.ALL, null);
                    } else if(array.getString(0).equals("?")) {
                        acl.setUserPermissions(AccessType.READ, PermissionType.ANONYMOUS, null);
                    } else {
                        for(int i= 0; i < array.length(); i++) {
                            users.add(array.getString(i));
                        }
                        acl.setUserPermissions(AccessType.READ, PermissionType.LIST, users);
                    }
                }
                if (jsob.has("rw") && jsob.getJSONObject("rw").has("user")) {
                    ArrayList<String> users = new ArrayList<String>();
                    JSONArray array = new JSONArray(jsob.getJSONObject("rw").getString("user"));
                    // Unlike read, rw and admin have no "?" branch, so ["?"] here becomes a LIST
                    // holding the single id "?".
                    if (array.getString(0).equals("NONE")) {
                        acl.setUserPermissions(AccessType.RW, PermissionType.NONE, null);
                    } else if(array.getString(0).equals("ALL")) {
                        acl.setUserPermissions(AccessType.RW, PermissionType.ALL, null);
                    } else {
                        for(int i= 0; i < array.length(); i++) {
                            users.add(array.getString(i));
                        }
                        acl.setUserPermissions(AccessType.RW, PermissionType.LIST, users);
                    }
                }
                if (jsob.has("admin")  && jsob.getJSONObject("admin").has("user")) {
                    ArrayList<String> users = new ArrayList<String>();
                    JSONArray array = new JSONArray(jsob.getJSONObject("admin").getString("user"));
                    if (array.getString(0).equals("NONE")) {
                        acl.setUserPermissions(AccessType.ADMIN, PermissionType.NONE, null);
                    } else if(array.getString(0).equals("ALL")) {
                        acl.setUserPermissions(AccessType.ADMIN, PermissionType.ALL, null);
                    } else {
                        for(int i= 0; i < array.length(); i++) {
                            users.add(array.getString(i));
                        }
                        acl.setUserPermissions(AccessType.ADMIN, PermissionType.LIST, users);
                    }
                }
                if (jsob.has("version")) {
                    // org.json holds a JSON null as JSONObject.NULL, whose equals(null) is true,
                    // so a null version is skipped instead of reaching getInt.
                    if (!jsob.get("version").equals(null)) {
                        acl.version = jsob.getInt("version");
                    }
                }

            } catch (JSONException e) {
                // A parse failure is only printed; the partly filled ACL is still returned.
                e.printStackTrace();
            }
        }

        return acl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enums and ArrayList<String> are Serializable, so each goes through
        // writeSerializable, in the order the Parcel constructor reads.
        dest.writeSerializable(adminPermissionType);
        dest.writeSerializable(adminUsers);
        dest.writeSerializable(readPermissionType);
        dest.writeSerializable(readUsers);
        dest.writeSerializable(rwPermissionType);
        dest.writeSerializable(rwUsers);
    }

    public static final Parcelable.Creator<RalrinexPermissions> CREATOR = new Parcelable.Creator<RalrinexPermissions>() {
        public RalrinexPermissions createFromParcel(Parcel in) {
            return new RalrinexPermissions(in);
        }

        public RalrinexPermissions[] newArray(int size) {
            return new RalrinexPermissions[size];
        }
    };

    /**
     * Builds {"read", "rw", "admin"}, each {"user": [...], "groups": []} with groups always empty.
     * A fresh instance gives read and rw user ["NONE"] and admin user [current user id].
     */
    public JSONObject toJSON() {

        JSONObject acl = new JSONObject();
        try {
            JSONArray userContent;
            JSONObject readPermissions = new JSONObject();
            if (getReadPermissionType() == PermissionType.LIST) {
                userContent= new JSONArray();
                for (String user : getReadUsers()) {
                    userContent.put(user);
                }
            } else {                
                userContent = new JSONArray();
                // Read writes ANONYMOUS as "?", matching the parser; rw and admin write name()
                // directly, since setUserPermissions stores ALL there instead of ANONYMOUS.
                if(getReadPermissionType() == PermissionType.ANONYMOUS) {
                    userContent.put("?");
                } else {
                    userContent.put(getReadPermissionType().name());
                } 
            }
            readPermissions.put("user", userContent);
            readPermissions.put("groups", new JSONArray());
            
            userContent= new JSONArray();
            JSONObject rwPermissions = new JSONObject();
            if (getRwPermissionType() == PermissionType.LIST) {
                for (String user : getRwUsers()) {
                    userContent.put(user);
                }
            } else {
                userContent.put(getRwPermissionType().name());
            }
            rwPermissions.put("user", userContent);
            rwPermissions.put("groups", new JSONArray());
                
            userContent = new JSONArray();
            JSONObject adminPermissions = new JSONObject();
            if (getAdminPermissionType() == PermissionType.LIST) {
                for (String user : getAdminUsers()) {
                    userContent.put(user);
                }
            } else {
                userContent.put(getAdminPermissionType().name());
            }
            adminPermissions.put("user", userContent);
            adminPermissions.put("groups", new JSONArray());

            acl.put("read", readPermissions);
            acl.put("rw", rwPermissions);
            acl.put("admin", adminPermissions);
            if (version!=null) {
                acl.put("version", version);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return acl;
    }
    
    @Override
    public String toString() {
        return toJSON().toString();
    }
}
