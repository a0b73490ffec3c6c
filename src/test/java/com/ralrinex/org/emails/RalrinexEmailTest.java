/*
 * Sends template emails through RalrinexEmail.send and checks what the backend received: the
 * template type, a lower-case language code and the receivers. It also checks that an email with
 * no template type is refused and nothing is recorded.
 */
package com.ralrinex.org.emails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralrinex.org.BackendTestCase;
import com.ralrinex.org.RalrinexResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;

public class RalrinexEmailTest extends BackendTestCase {

    @Test
    public void sendsAnEmailFromATemplate() {
        HashMap<String, String> data = new HashMap<>();
        data.put("name", "Ann");
        RalrinexEmail email = new RalrinexEmail("Hi", "Welcome", data, "WELCOME",
                RalrinexEmail.Language.ES, new ArrayList<>(Arrays.asList("ann@mail.example")));
        assertEquals("OK", email.send().getResult());
        assertEquals("WELCOME", backend.sentMail.get(0).get("templateType").getAsString());
        assertEquals("es", backend.sentMail.get(0).get("language").getAsString());
        assertEquals("ann@mail.example", backend.sentMail.get(0).getAsJsonArray("receivers").get(0).getAsString());

        Locale locale = Locale.getDefault();
        // Turkish rules lower-case "I" to a dotless i. Getting "it" back with this default locale
        // shows that the language code does not follow the default locale. The finally block
        // restores the locale for other tests.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            new RalrinexEmail("Ciao", "Benvenuto", data, "WELCOME", RalrinexEmail.Language.IT,
                    new ArrayList<>(Arrays.asList("ann@mail.example"))).send();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("it", backend.sentMail.get(1).get("language").getAsString());
    }

    @Test
    public void refusesAnEmailWithoutTemplate() {
        // A null template type yields the error "Wrong template type.", and no mail reaches the
        // backend.
        RalrinexResult<String> result = new RalrinexEmail("Hi", "Welcome", null, null,
                RalrinexEmail.Language.EN, new ArrayList<>(Arrays.asList("ann@mail.example"))).send();
        assertTrue(result.hasError());
        assertEquals("Wrong template type.", result.getErrorResult().getMessage());
        assertTrue(backend.sentMail.isEmpty());
    }
}
