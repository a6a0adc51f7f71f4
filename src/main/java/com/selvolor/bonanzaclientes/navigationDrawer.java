/*
 * Shows the app's main screen: a toolbar, a navigation drawer and a navigation host that swaps
 * between three destinations. onCreate fills the drawer header with the client's photo, name and
 * phone number from the "datos" preferences, and links the toolbar and drawer to the
 * NavController. Choosing a drawer item either navigates and closes the drawer or logs the client
 * out. Logging out is also offered in the options menu. Both paths clear the stored client fields,
 * open MainActivity and finish this activity.
 */
package com.selvolor.bonanzaclientes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;
import com.selvolor.bonanzaclientes.providers.GeofireProvider;
import com.selvolor.bonanzaclientes.retrofit.googleAPIprovider;
import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

public class navigationDrawer extends AppCompatActivity{
    private googleAPIprovider mGoogleApiProvider;
    private GeofireProvider mGeofireProvider;
    private ClientBookingProvider clientBookingProvider;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private TextView mnombre_usuario,mnumero;
    private ImageView imageView;
    private AlertDialog alertDialog;
    private AppBarConfiguration mAppBarConfiguration;
    MenuItem itemsesion;
    private MenuItem mCerrarSesion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The same "datos" file is read by updateProfileActivity, so both screens see the same
        // stored client fields.
        preferences=getSharedPreferences("datos",Context.MODE_PRIVATE);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // These three destinations count as top level, so the toolbar shows the drawer icon on
        // them instead of an Up arrow.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow)
                .setDrawerLayout(drawer)
                .build();

        View headerview = navigationView.getHeaderView(0);
        imageView=headerview.findViewById(R.id.imageViewDriverBoking);
        mnombre_usuario=headerview.findViewById(R.id.nombre_usuario);
        mnumero=headerview.findViewById(R.id.numero_usuario);
        // A missing "image" key returns the default "false", so Picasso is only asked to load when
        // a photo value was stored.
        if (!preferences.getString("image","false").equals("false")){
            String image =  preferences.getString("image","false");
            Picasso.get().load(image).into(imageView);
        }
        // Missing keys fall back to the literal text "false", so a client with no stored name sees
        // "false false" here.
        mnombre_usuario.setText(preferences.getString("nombre","false")+" "+preferences.getString("apellidos","false"));
        mnumero.setText(preferences.getString("numero_tel","false"));
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        // Setting this listener replaces the one installed by setupWithNavController, so each
        // destination must be navigated to by hand and the drawer closed here.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_home:
                        navController.navigate(R.id.nav_home);
                        drawer.closeDrawer(GravityCompat.START);
                        return true;

                    case R.id.nav_slideshow:
                        navController.navigate(R.id.nav_slideshow);
                        drawer.closeDrawer(GravityCompat.START);
                        return true;

                    case R.id.nav_gallery:
                        navController.navigate(R.id.nav_gallery);
                        drawer.closeDrawer(GravityCompat.START);
                        return true;

                    case R.id.Cerrar_Sesion:
                        // Passing null to putString removes the key, so later reads get their
                        // defaults; for example, "image" then reads as "false" and no photo is
                        // loaded.
                        editor = preferences.edit();
                        editor.putString("id",null);
                        editor.putString("nombre",null);
                        editor.putString("apellidos",null);
                        editor.putString("numero_tel",null);
                        editor.putString("image",null);
                        editor.putBoolean(String.valueOf(true),true);
                        // apply writes in the background, so the cleared values are in memory
                        // before MainActivity starts.
                        editor.apply();
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so Back from
                        // MainActivity does not return to the logged-in drawer.
                        finish();
                        return true;
                }
               // Any other item is reported as handled without doing anything.
               return true;
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options-menu item runs the same logout steps as the drawer's Cerrar_Sesion entry.
        if (item.getItemId() == R.id.op1){
            editor = preferences.edit();
            editor.putString("id",null);
            editor.putString("nombre",null);
            editor.putString("apellidos",null);
            editor.putString("numero_tel",null);
            editor.putString("image",null);
            editor.putBoolean(String.valueOf(true),true);
            editor.apply();
            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // On a top-level destination navigateUp opens the drawer; elsewhere it pops the back
        // stack, and the superclass is only asked when neither applies.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
