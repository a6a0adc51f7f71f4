/*
 * Checks MainActivity's start and sign-in flow. With a stored client it starts navigationDrawer
 * and finishes. Otherwise it shows the phone form with the code box hidden. Signing in with a
 * registered phone shows the code box, sends an SMS and writes the same message under "mensajes".
 * The right code copies the client into preferences and opens the drawer, whose header shows the
 * name and number. Other tests cover an empty phone, an unknown number, a wrong code and the two
 * ways of resetting the form.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** The start, signing in with the SMS code, and resetting the form. */
public class SignInTest extends AppTestBase {

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void typePhoneAndPress(MainActivity activity, String phone, int button) {
        ((EditText) activity.findViewById(R.id.id)).setText(phone);
        activity.findViewById(button).performClick();
    }

    private void waitForCodeBox(MainActivity activity) {
        waitUntil("the code box", () -> activity.findViewById(R.id.verificacion).getVisibility() == View.VISIBLE);
    }

    @Test
    public void startWithStoredClientOpensHomeDrawer() {
        storeClient("68", "Juan", "Perez", "4431234567");
        MainActivity activity = start();
        assertEquals(navigationDrawer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithoutClientShowsSignInForm() {
        MainActivity activity = start();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.id).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ingresar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.registrar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.verificacion).getVisibility());
    }

    @Test
    public void signInWithSmsCodeStoresClientAndOpensDrawer() {
        // Gives client 68 a photo so the sign-in can be seen copying it into the "image"
        // preference.
        db("Users/Clientes/68/imagen").setValue("file:///foto68.jpg");
        MainActivity activity = start();
        typePhoneAndPress(activity, "4431234567", R.id.ingresar);
        waitForCodeBox(activity);
        assertEquals("Se te envio un codigo de verificación", text(activity, R.id.textView));
        // The SMS goes out asynchronously, and smsCode reads the code that was sent to this
        // number.
        waitUntil("the SMS", () -> !server.smsSent().isEmpty());
        String code = smsCode("4431234567");
        Map<?, ?> mensaje = (Map<?, ?>) read("mensajes");
        assertEquals("Bienvenido a bonanza! El codigo es '" + code + "'", mensaje.get("mensaje"));
        assertEquals("4431234567", mensaje.get("numero"));

        ((EditText) activity.findViewById(R.id.verificacion)).setText(code);
        activity.findViewById(R.id.inicia_seccion).performClick();
        waitUntil("the sign-in", activity::isFinishing);
        // Preferences are written before the activity finishes, so they are already in place when
        // the finish is observed.
        assertEquals("68", pref("id"));
        assertEquals("Juan", pref("nombre"));
        assertEquals("Perez", pref("apellidos"));
        assertEquals("4431234567", pref("numero_tel"));
        assertEquals("file:///foto68.jpg", pref("image"));

        navigationDrawer drawer = openNext(activity, navigationDrawer.class);
        // Name and number are shown in the first header view of the navigation drawer.
        View header = ((com.google.android.material.navigation.NavigationView) drawer.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Juan Perez", text(header, R.id.nombre_usuario));
        assertEquals("4431234567", text(header, R.id.numero_usuario));
    }

    @Test
    public void signInMistakesAreReported() {
        MainActivity activity = start();
        typePhoneAndPress(activity, "", R.id.ingresar);
        assertEquals("Complete todos los campos", lastToast());

        typePhoneAndPress(activity, "4430000000", R.id.ingresar);
        TextView message = activity.findViewById(R.id.textView);
        waitUntil("the unknown-number message", () -> message.getVisibility() == View.VISIBLE);
        assertEquals("El numero no esta registrado", message.getText().toString());
        assertEquals(Color.RED, message.getCurrentTextColor());

        typePhoneAndPress(activity, "4439876543", R.id.ingresar);
        waitForCodeBox(activity);
        // The wait requires that the newest SMS went to this number, since index 0 of each sent
        // entry is the phone number.
        waitUntil("the SMS", () -> !server.smsSent().isEmpty() && server.smsSent().get(server.smsSent().size() - 1)[0].equals("4439876543"));
        // Picks a code that is certain to differ from the one actually sent.
        String wrong = smsCode("4439876543").equals("0000") ? "1111" : "0000";
        ((EditText) activity.findViewById(R.id.verificacion)).setText(wrong);
        activity.findViewById(R.id.inicia_seccion).performClick();
        assertEquals("Codigo Incorrecto", lastToast());
        // A wrong code stores no client id.
        assertNull(pref("id"));
    }

    @Test
    public void backKeyAndBackImageResetTheForm() {
        MainActivity activity = start();
        // Round 0 resets with the back key and round 1 with the back image. The second round also
        // proves that the form works again after the first reset.
        for (int round = 0; round < 2; round++) {
            typePhoneAndPress(activity, "4431234567", R.id.ingresar);
            waitForCodeBox(activity);
            if (round == 0) {
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            } else {
                activity.findViewById(R.id.circleimageviewback).performClick();
            }
            assertEquals(View.GONE, activity.findViewById(R.id.verificacion).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.ingresar).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.registrar).getVisibility());
            assertTrue(activity.findViewById(R.id.id).isEnabled());
        }
    }
}
