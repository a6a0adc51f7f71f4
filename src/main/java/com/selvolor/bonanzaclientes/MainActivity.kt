/*
 * Drives a phone-number sign-in and sign-up screen that confirms the number with a four-digit code
 * sent by SMS. The typed number is POSTed to the server named by R.string.ip. validarUsuario
 * treats a non-empty JSON reply as an existing account, and registrarUsuario treats an empty reply
 * as a free number. Either path then generates a code, requests the SMS, passes the message to
 * ClientBookingProvider and switches the layout to its verification state. The state shared
 * between these steps lives in fields: the generated code, the user data from the lookup and the
 * checkback flag. A matching code either saves the session to the "datos" preferences and opens
 * navigationDrawer, or hands the number to registronuevo.
 */
package com.selvolor.bonanzaclientes

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.selvolor.bonanzaclientes.modelos.SoftInputAssist
import com.selvolor.bonanzaclientes.modelos.dato
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import dmax.dialog.SpotsDialog

import kotlinx.android.synthetic.main.activity_main.*

import java.net.URLEncoder
import java.security.SecureRandom

class MainActivity : AppCompatActivity() {
    /**
     * Built in onCreate as non-cancelable; each lookup shows it and both the success and error
     * listeners dismiss it, so the user can't press anything while a request is pending.
     */
    lateinit var mAlertDialog: AlertDialog
    // variables utiles para la verificacion de codigo
    var Code_verificacion = ""
    /**
     * Filled from the cel field of the login lookup and saved under "numero_tel", which onCreate
     * checks when deciding whether to wire the buttons.
     */
    private var numero_tel = ""
    // variables utiles para identificar si pulso el boton de regresar
    var checkback = false
    // para registrar datos (nombre y apellidos) y usarlos en otra activity
    private var nombre_user = ""
    private var apellidos_user = ""
    /**
     * Used both to pass the SMS message text for the entered number and to read the user's image
     * by id during sign-in.
     */
    var clientBooking = ClientBookingProvider()

    // datos de preferencias
    private lateinit var preferencias: SharedPreferences
    /**
     * Account id from the login lookup; once saved under "id", it makes onStart skip this screen
     * on later launches.
     */
    var id_seccion = ""

    // imagen del usuario obtenida de la base de datos
    private lateinit var imagen: Datos

    private var softInputAssist: SoftInputAssist? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.Theme_AppCompat_NoActionBar)
        supportActionBar?.setIcon(R.mipmap.ic_launcher)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
         super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        softInputAssist = SoftInputAssist(this)

        // asiganr textbox invisilbe
        verificacion.visibility= View.GONE
        mAlertDialog = SpotsDialog.Builder()
                .setContext(this)
                .setMessage("Espere un momento por favor")
                .setCancelable(false)
                .build()

        // vaiias textbox invisibles
        textView.visibility= View.GONE
        textView2.visibility= View.GONE
        // boton verificar invisble
        inicia_seccion.visibility= View.GONE
        //boton registrar invisible
        Inicia_registro.visibility = View.GONE
        // instanciar datos guardados
        preferencias= getSharedPreferences("datos", Context.MODE_PRIVATE)
        // All verification controls start hidden, leaving only the number field and the ingresar
        // and registrar buttons.
        circleimageviewback.visibility = View.GONE

        //evento para el boton de regresar
        circleimageviewback.setOnClickListener (){
            // Returns the screen to its entry layout, the same steps as the back-key branch in
            // onKeyDown: clears the typed code, hides the verification controls and re-enables the
            // number field.
            verificacion.setText("")
            verificacion.visibility= View.GONE
            textView.visibility= View.GONE
            textView2.visibility= View.GONE
            inicia_seccion.visibility= View.GONE
            Inicia_registro.visibility = View.GONE
            ingresar.visibility = View.VISIBLE
            registrar.visibility= View.VISIBLE
            circleimageviewback.visibility = View.GONE
            id.setEnabled(true)
        }

        // "false" is the default returned for a key that was never saved, so here it marks a
        // missing session.
        val storedId = preferencias.getString("id", "false")
        val storedNumero = preferencias.getString("numero_tel", "false")

        // The buttons get listeners only when no complete session is saved; with a saved id,
        // onStart moves the user on before the screen is used.
        if (storedId == "false" || storedNumero == "false"){

            // boton de ingresar
            ingresar.setOnClickListener() {
                // A non-empty number is required because it becomes the id parameter of every
                // request.
                if (!TextUtils.isEmpty(id.text.toString())) {
                    val server = getString(R.string.ip)
                    validarUsuario(server)
                } else {
                    Toast.makeText(this, "Complete todos los campos", Toast.LENGTH_SHORT).show()
                }
            }
            //boton de registar
            registrar.setOnClickListener() {
                if (!TextUtils.isEmpty(id.text.toString())) {
                    registrar.visibility = View.GONE
                    inicia_seccion.visibility = View.GONE
                    val server = getString(R.string.ip)
                    registrarUsuario(server)
                } else {
                    Toast.makeText(this, "Complete todos los campos", Toast.LENGTH_SHORT).show()
                }
            }
            // cuando uno quiere iniciar seccion despues de la verificacion
            inicia_seccion.setOnClickListener() {
                // Compares the typed text with the code from the latest lookup; a wrong code only
                // shows a toast, so the user can retry without a new SMS.
                if (Code_verificacion == verificacion.text.toString()) {
                    val intent = Intent(this.applicationContext, navigationDrawer::class.java)
                    // Writes are staged on this editor but applied only in the Firebase callback,
                    // so the image key, when found, is written in the same batch.
                    val editor: SharedPreferences.Editor = preferencias.edit()

                    registrar.visibility = View.GONE
                    inicia_seccion.visibility = View.GONE

                    // guardando datos en las preferencias
                    editor.putString("id", id_seccion)
                    editor.putString("nombre",nombre_user)
                    editor.putString("apellidos",apellidos_user)
                    editor.putString("numero_tel", numero_tel)

                    // Each of the three outcomes (image found, no image, read cancelled) applies
                    // the preferences and opens navigationDrawer. finish removes this screen, so
                    // back doesn't return to it.
                    clientBooking.getimage(id_seccion).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(snapshot: DataSnapshot) {
                            if (snapshot.exists()) {
                                // The snapshot value is read as a String and wrapped in Datos; its
                                // imagen value is saved under "image".
                                imagen = Datos(snapshot.getValue(String::class.java))
                                editor.putString("image", imagen.imagen)
                                editor.apply()
                                startActivity(intent)
                                finish()
                            }else {
                                editor.apply()
                                startActivity(intent)
                                finish()
                            }
                        }
                        override fun onCancelled(error: DatabaseError) {
                            editor.apply()
                            startActivity(intent)
                            finish()
                        }
                    })
                } else {
                    Toast.makeText(this, "Codigo Incorrecto", Toast.LENGTH_SHORT).show()
                }
            }
            // cuando uno quiere continuar con el registro despues de la verificacion
            Inicia_registro.setOnClickListener() {
                if (Code_verificacion == verificacion.text.toString()) {
                    // Registration only passes the verified number as the "numero" extra. Nothing
                    // is written to preferences and this activity isn't finished, so back from
                    // registronuevo returns here.
                    val intent = Intent(this.applicationContext, registronuevo::class.java)
                    intent.putExtra("numero", id.text.toString())
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "Codigo Incorrecto", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    // metodo para inicio de seccion
    private fun validarUsuario(server: String) {
        mAlertDialog.show()
        // POSTs id and accion=verificar for the typed number. An empty body means the number has
        // no account, and red error texts are shown; any other body is parsed as the user's
        // record.
        val request = object : StringRequest(Request.Method.POST, server, Response.Listener<String> { response ->
            mAlertDialog.dismiss()
            if (response.length == 0) {
                textView2.setText("Verifica tu numero o ingresa otro")
                textView2.setTextColor(Color.RED)
                textView2.visibility = View.VISIBLE
                textView.setText("El numero no esta registrado")
                textView.setTextColor(Color.RED)
                textView.visibility = View.VISIBLE
            } else {
                // A body that isn't valid JSON for dato shows the parser error and returns from
                // the listener, leaving the entry layout in place with no code generated.
                val usuario = try {
                    Gson().fromJson(response, dato::class.java)
                } catch (e: JsonSyntaxException) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show()
                    return@Listener
                }
                // Kept in fields because inicia_seccion saves them later, after the code is
                // confirmed.
                id_seccion = usuario.id
                nombre_user = usuario.nombre
                apellidos_user  = usuario.apellidos
                numero_tel = usuario.cel

                //generando el codigo de  verificación
                fun getRandomString(length: Int): String {
                    // shuffled with SecureRandom permutes the ten characters and subList keeps the
                    // first four, so a code never repeats a character; a shuffle starting with
                    // '5','0','2','9' gives "5029". A length above ten would throw.
                    val allowedChars = "0714285396"
                    return allowedChars.map { it }
                            .shuffled(SecureRandom())
                            .subList(0, length)
                            .joinToString("")
                }
                Code_verificacion = getRandomString(4)
                //generando coneccion con el servicio de sms
                var server = "http://203.0.113.10/send_sms0.php?phone=";
                server += URLEncoder.encode(id.text.toString(), "UTF-8");
                server += "&msg=" + URLEncoder.encode("Bienvenido a bonanza! El codigo es '", "UTF-8");
                server += Code_verificacion;
                server += URLEncoder.encode("'", "UTF-8");
                // The same message text and the typed number are also handed to
                // ClientBookingProvider.
                clientBooking.setNumber("Bienvenido a bonanza! El codigo es '" + Code_verificacion + "'", id.text.toString());
                // The SMS request's reply is ignored; only a network error shows, as a toast, and
                // the screen moves to verification either way.
                val request = object : StringRequest(Request.Method.POST,
                        server,
                        Response.Listener<String> { response ->
                        },
                        Response.ErrorListener { error ->
                            Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                        }) {
                    override fun getParams(): MutableMap<String, String> {
                        val map = HashMap<String, String>()
                        map.put("id", id.text.toString())
                        map.put("accion", "verificar")
                        return map
                    }
                }
                volleysingleton.getInstanciavolley(this).addToRequestQueue(request)
                verificacion.visibility = View.VISIBLE
                textView.visibility = View.VISIBLE
                textView2.visibility = View.VISIBLE
                textView2.setTextColor(Color.BLACK)
                textView.setTextColor(Color.BLACK)
                inicia_seccion.visibility = View.VISIBLE
                ingresar.visibility = View.GONE
                registrar.visibility = View.GONE
                circleimageviewback.visibility = View.VISIBLE
                // Locking the field keeps the number the code was sent to from being edited before
                // the code is checked.
                id.setEnabled(false);
                // Tells onKeyDown that the next back press should undo the verification state
                // instead of leaving.
                checkback=true
                textView.setText("Se te envio un codigo de verificación")
                textView2.setText("ingrésalo para continuar")
            }
        },
                Response.ErrorListener { error ->
                    mAlertDialog.dismiss()
                    Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                }) {
            override fun getParams(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map.put("id", id.text.toString())
                map.put("accion", "verificar")
                return map
            }
        }
        volleysingleton.getInstanciavolley(this).addToRequestQueue(request)
    }
    private fun registrarUsuario(server: String) {
        mAlertDialog.show()
        // Sends the same lookup as validarUsuario with the outcome reversed. An empty body means
        // the number is free, so a code is sent and the Inicia_registro button appears; a
        // non-empty body means it's taken.
        val request = object : StringRequest(Request.Method.POST, server, Response.Listener<String> { response ->
            mAlertDialog.dismiss()
            if (response.length == 0) {
                //generando el codigo de  verificación
                fun getRandomString(length: Int): String {
                    // The same four-character draw as in validarUsuario, from the same ten
                    // characters in another order.
                    val allowedChars = "0714285936"
                    return allowedChars.map { it }
                            .shuffled(SecureRandom())
                            .subList(0, length)
                            .joinToString("")
                }
                Code_verificacion = getRandomString(4)
                //generando coneccion con el servicio de sms
                var server = "http://203.0.113.10/send_sms0.php?phone=";
                server += URLEncoder.encode(id.text.toString(), "UTF-8");
                server += "&msg=" + URLEncoder.encode("Bienvenido a bonanza! El codigo es '", "UTF-8");
                server += Code_verificacion;
                server += URLEncoder.encode("'", "UTF-8");
                clientBooking.setNumber("Bienvenido a bonanza! El codigo es '" + Code_verificacion + "'", id.text.toString())
                val request = object : StringRequest(Request.Method.POST,
                        server,
                        Response.Listener<String> { response ->
                        },
                        Response.ErrorListener { error ->
                            Toast.makeText(this, error.toString(), Toast.LENGTH_SHORT).show()
                        }) {
                    override fun getParams(): MutableMap<String, String> {
                        val map = HashMap<String, String>()
                        map.put("id", id.text.toString())
                        map.put("accion", "verificar")
                        return map
                    }
                }
                volleysingleton.getInstanciavolley(this).addToRequestQueue(request)

                verificacion.visibility = View.VISIBLE
                textView.visibility = View.VISIBLE
                textView2.visibility = View.VISIBLE
                Inicia_registro.visibility = View.VISIBLE
                ingresar.visibility = View.GONE
                registrar.visibility = View.GONE
                textView2.setTextColor(Color.BLACK)
                textView.setTextColor(Color.BLACK)
                circleimageviewback.visibility = View.VISIBLE
                checkback=true
                id.setEnabled(false);
                textView.setText("Se te envio un codigo de verificación")
                textView2.setText("ingrésalo para continuar")

            } else {
                // The taken-number branch shows both buttons again, since the registrar click hid
                // that one before the request.
                textView2.setText("Verifica tu numero o ingresa otro")
                textView2.setTextColor(Color.RED)
                textView2.visibility = View.VISIBLE
                textView.setText("EL numero ya esta registrado")
                textView.setTextColor(Color.RED)
                textView.visibility = View.VISIBLE
                ingresar.visibility = View.VISIBLE
                registrar.visibility = View.VISIBLE
            }
        },
                Response.ErrorListener { error ->
                    mAlertDialog.dismiss()
                    // Restores the registrar button that the click handler hid, so the user can
                    // retry after a network failure.
                    registrar.visibility = View.VISIBLE
                    Toast.makeText(this, "Verifica tu conexion a internet", Toast.LENGTH_SHORT).show()
                }) {
            override fun getParams(): MutableMap<String, String> {
                val map = HashMap<String, String>()
                map.put("id", id.text.toString())
                map.put("accion", "verificar")
                return map
            }
        }
        volleysingleton.getInstanciavolley(this).addToRequestQueue(request)
    }

    // cuando se reinicia la aplicacion.
    override fun onStart() {
        super.onStart()
        // Runs on every start, including right after onCreate; once an id is saved, it opens
        // navigationDrawer and finishes this activity.
        if (preferencias.getString("id", "false") != "false"){
            val intent = Intent(this, navigationDrawer::class.java)
            startActivity(intent)
            finish()
        }
    }
    //siguiente cod solamente evita que no retrocede si bien cuando pulsa el boton de retroceso.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Intercepts back only while a code is pending. repeatCount 0 ignores auto-repeat from a
        // held key, and clearing checkback lets the next press take the default path.
        if(checkback==true){
            if (event != null && (keyCode == KeyEvent.KEYCODE_BACK) && event.repeatCount == 0) {
                checkback=false
                verificacion.setText("")
                verificacion.visibility= View.GONE
                textView.visibility= View.GONE
                textView2.visibility= View.GONE
                inicia_seccion.visibility= View.GONE
                Inicia_registro.visibility = View.GONE
                ingresar.visibility = View.VISIBLE
                registrar.visibility= View.VISIBLE
                circleimageviewback.visibility = View.GONE
                id.setEnabled(true)
                // Consuming the press keeps the activity open.
                return true
            }
        }
        // Without a pending code, back keeps its default behaviour.
        return super.onKeyDown(keyCode, event)
    }
}
