/*
 * Stores client 68 and checks that updateProfileActivity fills its fields from that client. A
 * first update that changes only the name is refused with a toast because no photo has been
 * picked. After SignUpTest.pickPhoto answers the gallery request and the surname is changed, the
 * test waits for the database record to take the new name. It then checks the surname, the
 * unchanged number and the path of the uploaded photo.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** The profile screen updates the signed-in client's record and photo. */
public class ProfileTest extends AppTestBase {

    @Test
    public void profileUpdateNeedsEveryFieldAndWritesTheClient() {
        storeClient("68", "Juan", "Perez", "4431234567");
        // The number is also written into the database record, so the final check can see that it
        // survives the update.
        db("Users/Clientes/68/numero").setValue("4431234567");
        updateProfileActivity profile = Robolectric.buildActivity(updateProfileActivity.class).setup().get();
        EditText name = profile.findViewById(R.id.editTextname);
        assertEquals("Juan", name.getText().toString());
        assertEquals("Perez", text(profile, R.id.editTextApellidos));
        assertEquals("4431234567", text(profile, R.id.editTextNumber));

        name.setText("Juan Carlos");
        profile.findViewById(R.id.BtnupdateProfile).performClick();
        // All text fields are filled here, yet the update is refused, so the missing photo is what
        // blocks it.
        assertEquals("Llena todos los campos", lastToast());

        // This click starts the gallery intent that pickPhoto consumes and answers.
        profile.findViewById(R.id.imageviewProfile).performClick();
        SignUpTest.pickPhoto(profile);
        ((EditText) profile.findViewById(R.id.editTextApellidos)).setText("Perez Diaz");
        profile.findViewById(R.id.BtnupdateProfile).performClick();
        // The write lands asynchronously, so the test waits on the changed name and then reads the
        // other fields from the same record.
        waitUntil("the client record", () -> "Juan Carlos".equals(((Map<?, ?>) read("Users/Clientes/68")).get("nombre")));
        Map<?, ?> client = (Map<?, ?>) read("Users/Clientes/68");
        assertEquals("Perez Diaz", client.get("apellidos"));
        assertEquals("4431234567", client.get("numero"));
        // The photo is stored under client_images/ and named after the client id.
        assertEquals(true, String.valueOf(client.get("imagen")).endsWith("client_images/68.jpg"));
    }
}
