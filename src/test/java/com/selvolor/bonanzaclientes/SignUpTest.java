/*
 * Checks the sign-up path. Pressing registrar with an unknown phone leads to the code box and an
 * SMS, and the right code opens registronuevo. Filling name and surname, picking a photo with
 * pickPhoto and pressing button2 stores the client, starts navigationDrawer and uploads the photo.
 * The photo's URL then appears in both preferences and the client record. Other cases cover a
 * number that is already registered, a form sent for a registered number, which the server
 * refuses, and an unreadable photo, with which sign-up still completes.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/** Signing up a phone the backend does not know, with name, surname and a photo. */
public class SignUpTest extends AppTestBase {

    /** Picks a photo in the gallery that the activity opened: the content comes back as a content Uri. */
    static void pickPhoto(Activity activity) {
        // Registering an input stream supplier makes any ContentResolver read of this Uri return
        // the bytes of the app's profile.png drawable.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream("src/main/res/drawable/profile.png");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Must run after the click that opened the gallery; otherwise the next started activity is
        // missing or is a different intent.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Delivers RESULT_OK with the picked Uri, just as the gallery would return to
        // onActivityResult.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
    }

    private MainActivity askCode(String phone) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.id)).setText(phone);
        main.findViewById(R.id.registrar).performClick();
        return main;
    }

    @Test
    public void newPhoneSignsUpWithPhoto() {
        MainActivity main = askCode("4437778888");
        // The sign-up path shows Inicia_registro in the code box, not the sign-in button.
        waitUntil("the code box", () -> main.findViewById(R.id.Inicia_registro).getVisibility() == View.VISIBLE);
        waitUntil("the SMS", () -> !server.smsSent().isEmpty());
        ((EditText) main.findViewById(R.id.verificacion)).setText(smsCode("4437778888"));
        main.findViewById(R.id.Inicia_registro).performClick();

        registronuevo form = openNext(main, registronuevo.class);
        ((EditText) form.findViewById(R.id.nombre)).setText("Ana");
        ((EditText) form.findViewById(R.id.apellidos)).setText("Garcia");
        form.findViewById(R.id.imageViewProfile).performClick();
        pickPhoto(form);
        form.findViewById(R.id.button2).performClick();
        waitUntil("the sign-up", form::isFinishing);
        String id = pref("id");
        assertEquals("Ana", pref("nombre"));
        assertEquals("4437778888", pref("numero_tel"));
        assertEquals(navigationDrawer.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        // The image preference is set only after the upload finishes, which can be after the form
        // has already closed.
        waitUntil("the photo URL", () -> pref("image") != null);
        Map<?, ?> client = (Map<?, ?>) read("Users/Clientes/" + id);
        assertEquals("4437778888", client.get("numero"));
        assertEquals("Ana", client.get("nombre"));
        assertEquals("Garcia", client.get("apellidos"));
        // A new client starts with 4 available cancellations, stored as a Long.
        assertEquals(4L, client.get("cancelaciones_disponibles"));
        assertEquals(pref("image"), client.get("imagen"));
        assertTrue(pref("image").endsWith("client_images/" + id + ".jpg"));
        // The URL's path names a non-empty local file, showing that the photo bytes were copied.
        assertTrue(new java.io.File(Uri.parse(pref("image")).getPath()).length() > 0);
    }

    @Test
    public void signUpMistakesAreReported() {
        MainActivity main = askCode("4431234567");
        TextView message = main.findViewById(R.id.textView);
        waitUntil("the known-number message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("EL numero ya esta registrado", message.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.registrar).getVisibility());

        // A number registered meanwhile: the server answers empty and the form can be sent again.
        registronuevo known = form("4431234567");
        ((EditText) known.findViewById(R.id.nombre)).setText("Ana");
        known.findViewById(R.id.button2).performClick();
        // A validation refusal leaves the button enabled so the form can be sent again.
        assertEquals("Complete todos los campos", lastToast());
        assertTrue(known.findViewById(R.id.button2).isEnabled());
        ((EditText) known.findViewById(R.id.apellidos)).setText("Garcia");
        known.findViewById(R.id.button2).performClick();
        waitUntil("the refusal", () -> "Error el sistema esta en mantenimiento".equals(lastToast()));
        assertTrue(known.findViewById(R.id.button2).isEnabled());
        // After the server's refusal, the latest dialog is no longer showing and the form stays
        // open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(known.isFinishing());

        // A photo that can't be read: the sign-up goes on without it.
        registronuevo form = form("4435550000");
        ((EditText) form.findViewById(R.id.nombre)).setText("Ana");
        ((EditText) form.findViewById(R.id.apellidos)).setText("Garcia");
        form.findViewById(R.id.imageViewProfile).performClick();
        // Answers the gallery with a file Uri pointing to a file that does not exist in the cache
        // directory, so the photo cannot be read.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(context.getCacheDir(), "gone.jpg"))));
        form.findViewById(R.id.button2).performClick();
        waitUntil("the sign-up", form::isFinishing);
        assertEquals("Ana", pref("nombre"));
    }

    private registronuevo form(String numero) {
        // Opens registronuevo directly with the numero extra, skipping the SMS step.
        Intent intent = new Intent(context, registronuevo.class).putExtra("numero", numero);
        return Robolectric.buildActivity(registronuevo.class, intent).setup().get();
    }
}
