/*
 * Checks that each SDK type implementing Parcelable comes back intact after writeToParcel and its
 * CREATOR. One instance of each type goes through a single helper, and the copy is compared with
 * the source. The SDK is initialized and an ANDROID_ID is put into secure settings before any
 * object is built. Where reading back fills in defaults, such as an empty string for null text or
 * an empty map for null meta values, the test either asserts the default directly or gives the
 * source the same default before comparing with equals.
 */
package com.ralrinex.org;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

import com.ralrinex.org.KRestClient.RequestMethod;
import com.ralrinex.org.batch.RalrinexRequest;
import com.ralrinex.org.devices.RalrinexDevice;
import com.ralrinex.org.emails.RalrinexEmail;
import com.ralrinex.org.events.RalrinexEvent;
import com.ralrinex.org.timestamp.RalrinexTimestamp;
import com.ralrinex.org.users.RalrinexAuthNode;
import com.ralrinex.org.users.RalrinexAuthNode.AuthType;
import com.ralrinex.org.users.RalrinexSession;
import com.ralrinex.org.users.RalrinexUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    /**
     * Writes the value into a freshly obtained Parcel, builds the copy with the given creator,
     * then recycles the parcel. The copy must therefore be fully built before recycle is called.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to position zero so the creator reads from the first written byte. Without this
        // the read would start at the end of the written data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void everySdkObjectComesBackFromAParcel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The PRE environment is chosen and the ANDROID_ID is stored before any SDK object below
        // is constructed or parcelled.
        Ralrinex.initialize(app, "app-1", Ralrinex.KEnvironment.PRE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        HashMap<String, Object> custom = new HashMap<>();
        custom.put("level", 3);

        // Avatar and meta values are null here, yet the copy reports "" and an empty map, as
        // asserted below.
        RalrinexUser user = new RalrinexUser("Ann", null, custom, null);
        user.setId("user-1");
        user.setCreatedAt(10L);
        // Two authenticators are stored: an email node with dates 1 and 2 and a Facebook node with
        // a token. The copy keeps update date 2, and its unset password reads back as "".
        user.getAuthenticators().addAuthenticator(new RalrinexAuthNode("ann@mail.example", 1L, 2L));
        user.getAuthenticators().addAuthenticator(new RalrinexAuthNode("fb-1", "fb-token"));
        RalrinexUser userCopy = roundTrip(user, RalrinexUser.CREATOR);
        assertEquals("user-1", userCopy.getId());
        assertEquals("Ann", userCopy.getFullName());
        assertEquals("", userCopy.getAvatarUrl());
        assertEquals(10L, userCopy.getCreatedAt());
        assertEquals(custom, userCopy.getCustomValues());
        assertEquals(new HashMap<String, Object>(), userCopy.getMetaValues());
        RalrinexAuthNode email = userCopy.getAuthenticators().getAuthenticator(AuthType.EMAIL);
        assertEquals("ann@mail.example", email.getEmail());
        assertEquals(2L, email.getUpdateDate());
        assertEquals("", email.getPassword());
        assertEquals("fb-token", userCopy.getAuthenticators().getAuthenticator(AuthType.FACEBOOK).getFacebookToken());

        RalrinexSession session = new RalrinexSession("user-1", "app-1", "token-1");
        session.setActive(true);
        assertEquals(session, roundTrip(session, RalrinexSession.CREATOR));
        // A session built with no arguments comes back equal to one built from three empty
        // strings, so its null fields are read back as "".
        RalrinexSession empty = roundTrip(new RalrinexSession(), RalrinexSession.CREATOR);
        assertEquals(new RalrinexSession("", "", ""), empty);

        RalrinexDevice device = new RalrinexDevice("push-token", false, custom, null);
        device.setId("device-1");
        RalrinexDevice deviceCopy = roundTrip(device, RalrinexDevice.CREATOR);
        // The copy's meta values come back as an empty map, while the source's are null. The
        // source is given an empty map after parcelling so that equals compares like with like.
        device.setMetaValues(new HashMap<String, Object>());
        assertEquals(device, deviceCopy);

        RalrinexEvent event = new RalrinexEvent("user-1", "level_up", 5L, custom);
        assertEquals(event, roundTrip(event, RalrinexEvent.CREATOR));

        RalrinexEmail mail = new RalrinexEmail("Hi", "Body", null, "WELCOME", RalrinexEmail.Language.IT,
                new ArrayList<>(Arrays.asList("ann@mail.example")));
        RalrinexEmail mailCopy = roundTrip(mail, RalrinexEmail.CREATOR);
        // Same treatment as the device: the null template data reads back as an empty map, so the
        // source is matched to it before comparing.
        mail.setAdditionalTemplateData(new HashMap<String, String>());
        assertEquals(mail, mailCopy);

        RalrinexTimestamp time = new RalrinexTimestamp(42L, "1970-01-01T00:00:00.042Z");
        assertEquals(time, roundTrip(time, RalrinexTimestamp.CREATOR));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Ralrinex-App-Id", "app-1");
        RalrinexRequest request = new RalrinexRequest(RequestMethod.PUT, "http://127.0.0.1/v1/users/1", headers, custom);
        assertEquals(request, roundTrip(request, RalrinexRequest.CREATOR));

        RalrinexPermissions acl = new RalrinexPermissions();
        acl.setUserPermissions(RalrinexPermissions.AccessType.READ, RalrinexPermissions.PermissionType.ALL, null);
        // The access lists are compared through their JSON text rather than with equals.
        assertEquals(acl.toJSON().toString(), roundTrip(acl, RalrinexPermissions.CREATOR).toJSON().toString());
    }
}
