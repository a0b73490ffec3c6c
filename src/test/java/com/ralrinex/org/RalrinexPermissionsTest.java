/*
 * Exercises RalrinexPermissions, an access list with read, rw and admin entries, through
 * setUserPermissions, toJSON and parseRestResponse. The first test builds a list, checks its JSON
 * shape and parses it back to the same text. The second test shows how ANONYMOUS and LIST are
 * treated for each access type.
 */
package com.ralrinex.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralrinex.org.RalrinexPermissions.AccessType;
import com.ralrinex.org.RalrinexPermissions.PermissionType;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalrinexPermissionsTest {

    @Test
    public void anAccessListGoesToJsonAndComesBack() throws Exception {
        // The user id is set first because the admin entry in the JSON lists it, even though admin
        // is never set here.
        Ralrinex.setUserId("owner");
        RalrinexPermissions acl = new RalrinexPermissions();
        acl.setUserPermissions(AccessType.READ, PermissionType.ALL, null);
        acl.setUserPermissions(AccessType.RW, PermissionType.LIST, new ArrayList<>(Arrays.asList("ann", "bob")));
        JSONObject json = acl.toJSON();
        assertEquals("[\"owner\"]", json.getJSONObject("admin").getJSONArray("user").toString());
        // READ with ALL is written as the single string "ALL" inside the user array, not as a
        // separate type field.
        assertEquals("[\"ALL\"]", json.getJSONObject("read").getJSONArray("user").toString());

        // A version field added to the JSON is read back as 4, and re-serializing gives identical
        // text, so toJSON writes the version as well.
        json.put("version", 4);
        RalrinexPermissions read = RalrinexPermissions.parseRestResponse(json.toString());
        assertEquals(4, read.getVersion());
        assertEquals(PermissionType.LIST, read.getRwPermissionType());
        assertEquals(Arrays.asList("ann", "bob"), read.getRwUsers());
        assertEquals(json.toString(), read.toJSON().toString());
    }

    @Test
    public void anonymousIsAllowedOnlyToRead() {
        RalrinexPermissions acl = new RalrinexPermissions();
        acl.setUserPermissions(AccessType.READ, PermissionType.ANONYMOUS, null);
        // ANONYMOUS is accepted only for READ. RW and ADMIN stay at ALL, and the admin user list
        // stays empty.
        acl.setUserPermissions(AccessType.RW, PermissionType.ANONYMOUS, null);
        acl.setUserPermissions(AccessType.ADMIN, PermissionType.ANONYMOUS, null);
        assertEquals(PermissionType.ANONYMOUS, acl.getReadPermissionType());
        assertEquals(PermissionType.ALL, acl.getRwPermissionType());
        assertEquals(PermissionType.ALL, acl.getAdminPermissionType());
        assertTrue(acl.getAdminUsers().isEmpty());
        assertEquals(PermissionType.ANONYMOUS,
                RalrinexPermissions.parseRestResponse(acl.toJSON().toString()).getReadPermissionType());

        ArrayList<String> users = new ArrayList<>(Arrays.asList("ann"));
        acl.setUserPermissions(AccessType.READ, PermissionType.LIST, users);
        // LIST keeps the very list passed in, not a copy.
        assertSame(users, acl.getReadUsers());
        // LIST with null keeps the type LIST and empties the list it holds. Because that list is
        // the caller's, users is emptied too.
        acl.setUserPermissions(AccessType.READ, PermissionType.LIST, null);
        assertEquals(PermissionType.LIST, acl.getReadPermissionType());
        assertTrue(users.isEmpty());
    }
}
