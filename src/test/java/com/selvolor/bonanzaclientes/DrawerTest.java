package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home drawer and signing out; the code screen and the intro screens. */
public class DrawerTest extends AppTestBase {

    private NavigationView navView(navigationDrawer drawer) {
        return drawer.findViewById(R.id.nav_view);
    }

    @Test
    public void drawerShowsClientAndOpensEachSection() {
        context.getSharedPreferences("datos", 0).edit().putString("image", photoFile(context).toString()).commit();
        navigationDrawer drawer = openHome(true);
        View header = navView(drawer).getHeaderView(0);
        assertEquals("Juan Perez", text(header, R.id.nombre_usuario));
        assertEquals("4431234567", text(header, R.id.numero_usuario));
        ImageView photo = header.findViewById(R.id.imageViewDriverBoking);
        Drawable placeholder = photo.getDrawable();
        waitUntil("the photo", () -> photo.getDrawable() != placeholder);

        navView(drawer).getMenu().performIdentifierAction(R.id.nav_gallery, 0);
        assertEquals(History_booking_client.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        navView(drawer).getMenu().performIdentifierAction(R.id.nav_slideshow, 0);
        assertEquals(updateProfileActivity.class.getName(), shadowOf(drawer).getNextStartedActivity().getComponent().getClassName());
        navView(drawer).getMenu().performIdentifierAction(R.id.nav_home, 0);
        idle();
        assertTrue(drawer.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment() instanceof com.selvolor.bonanzaclientes.ui.home.HomeFragment);
        assertEquals("Inicio", drawer.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void signOutFromDrawerAndFromOptionsMenu() {
        for (int way = 0; way < 2; way++) {
            navigationDrawer drawer = openHome(true);
            if (way == 0) {
                navView(drawer).getMenu().performIdentifierAction(R.id.Cerrar_Sesion, 0);
            } else {
                shadowOf(drawer).clickMenuItem(R.id.op1);
            }
            assertTrue(drawer.isFinishing());
            assertNull(pref("id"));
            assertNull(pref("nombre"));
            MainActivity main = openNext(drawer, MainActivity.class);
            assertTrue(!main.isFinishing());
            assertEquals(View.VISIBLE, main.findViewById(R.id.ingresar).getVisibility());
        }
    }

    @Test
    public void codeScreenChecksTheCode() {
        Intent intent = new Intent(context, Ingresar.class).putExtra("numero", "4431234567").putExtra("code", "4821");
        Ingresar ingresar = Robolectric.buildActivity(Ingresar.class, intent).setup().get();
        assertEquals("4431234567", text(ingresar, R.id.numero));
        EditText code = ingresar.findViewById(R.id.editText3);
        View button = ((ViewGroup) code.getParent()).getChildAt(2);
        code.setText("1234");
        button.performClick();
        assertEquals("Codigo incorrecto", lastToast());
        assertNull(shadowOf(ingresar).getNextStartedActivity());

        code.setText("4821");
        button.performClick();
        assertEquals("4431234567", ((MyApplication) ingresar.getApplication()).getNumero_tel());
        Intent next = shadowOf(ingresar).getNextStartedActivity();
        assertEquals(navigationDrawer.class.getName(), next.getComponent().getClassName());
        assertEquals("4431234567", next.getStringExtra("numero"));
    }

    @Test
    public void introScreensShowTheirLayouts() {
        ViewGroup first = Robolectric.buildActivity(inicioactivity.class).setup().get().findViewById(android.R.id.content);
        ViewGroup second = Robolectric.buildActivity(inicioconstrain.class).setup().get().findViewById(android.R.id.content);
        assertEquals(1, first.getChildCount());
        assertEquals(1, second.getChildCount());
    }
}
