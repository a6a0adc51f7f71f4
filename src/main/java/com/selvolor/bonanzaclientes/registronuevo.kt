/*
 * Registers a new client: the form's name and surname, with the phone number from the launching
 * intent's "numero" extra, are posted by Volley to the address in R.string.ip. A non-empty JSON
 * reply is parsed into dato, whose id keys a Users/Clientes record in Firebase Realtime Database
 * and is stored with the other fields in the "datos" SharedPreferences. If the user picked a
 * gallery image first, onActivityResult has copied it to mImagefile, and SaveImage compresses it,
 * uploads it to Firebase Storage under that id and stores its download URL through
 * ClientBookingProvider. The id must be in preferences before SaveImage runs, because it names the
 * uploaded file.
 */
package com.selvolor.bonanzaclientes

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.selvolor.bonanzaclientes.modelos.SoftInputAssist
import com.selvolor.bonanzaclientes.modelos.User
import com.selvolor.bonanzaclientes.modelos.dato
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider
import com.selvolor.bonanzaclientes.utils.CompressorBitmapImage
import com.selvolor.bonanzaclientes.utils.Fileutil
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.UploadTask
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import dmax.dialog.SpotsDialog

import kotlinx.android.synthetic.main.activity_registronuevo.*

import java.io.File

class registronuevo : AppCompatActivity(){
    /**
     * Root of the Realtime Database; registrarUsuario writes the new client record beneath it.
     */
    private lateinit var mDatabase: DatabaseReference
    private var auth: FirebaseAuth? = null
    private var alertDialog: AlertDialog? = null
    private lateinit var softInputAssist: SoftInputAssist
    private lateinit var mImagefile: File
    /**
     * Becomes 1 once onActivityResult has copied a picked image; registrarUsuario starts the
     * upload only in that case.
     */
    private var valueCheckImage:Int=0
    lateinit var preferencias: SharedPreferences
    /**
     * Assigned in SaveImage's download-URL callback, then stored under Preferencias.IMAGEN.
     */
    lateinit var image:String



    override fun onCreate(savedInstanceState: Bundle?) {
        // Locks the screen to portrait before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registronuevo)
        softInputAssist = SoftInputAssist( this )

        mDatabase = FirebaseDatabase.getInstance().reference
        // SaveImage reads the id, name and surname that registrarUsuario writes into this same
        // "datos" file.
        preferencias = getSharedPreferences(Preferencias.DATOS, MODE_PRIVATE)

        button2.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Only the name and surname are checked here; the phone number comes from the
                // intent, not the form.
                if (!TextUtils.isEmpty(nombre.text.toString()) && !TextUtils.isEmpty(
                        apellidos.text.toString()
                    )
                ) {
                    // The button is disabled to block duplicate registrations while the request is
                    // in flight; a failed request enables it again.
                    button2.isEnabled =false

                    registrarUsuario(getString(R.string.ip))
                }
                else{
                    Toast.makeText(this@registronuevo,"Complete todos los campos",
                        Toast.LENGTH_SHORT).show()

                }
            }

        })
        circleimageviewback.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Closes the form without registering, and any picked image is dropped with it.
                finish()
            }

        })
        imageViewProfile.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                openGallery()

            }

        })

    }
    /**
     * Replaces the decor view's whole flag set rather than adding to it, so true leaves only
     * FULLSCREEN set and false clears every flag.
     */
    fun setFullScreen(fullScreen: Boolean) {
        val decorView = window.decorView
        if (fullScreen) {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        } else {
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }
    // Metodo para Abrir la galeria
    private fun openGallery() {
        // Any app that serves images can answer this intent; the pick comes back in
        // onActivityResult with request code 1.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        startActivityForResult(intent, 1)
    }
    private fun SaveImage() {
        preferencias = getSharedPreferences(Preferencias.DATOS, Context.MODE_PRIVATE)
        // CompressorBitmapImage turns the picked file into bytes, with 500 and 500 passed as its
        // size arguments.
        val imageByte = CompressorBitmapImage.getImage(this, mImagefile.path, 500, 500)

        // GUARDAR LA IMAGEN EN FIREBASE Y GUARDAR LA URL EN LA TABLA DE CLIENTES
        val storage = FirebaseStorage.getInstance()
        val storageReference = storage.reference.child("client_images")
        // With id 42 saved, the object is client_images/42.jpg; if no id were stored, the "false"
        // default would give false.jpg.
        val imagereferencia = storageReference.child("${preferencias.getString(Preferencias.id, "false")}.jpg")
        val uploadtask = imagereferencia.putBytes(imageByte)
        uploadtask.addOnCompleteListener(object : OnCompleteListener<UploadTask.TaskSnapshot> {
            override fun onComplete(task: Task<UploadTask.TaskSnapshot>) {
                if (task.isSuccessful) {
                    // The download URL is requested only after a successful upload, and only
                    // success listeners are attached from here on, so the upload failure below is
                    // the only case that shows a message.
                    imagereferencia.downloadUrl.addOnSuccessListener(object : OnSuccessListener<Uri> {
                        override fun onSuccess(uri: Uri) {
                            image = uri.toString()
                            // Rewrites the client's profile with the new URL and the stored name
                            // and surname, each defaulting to "false" when missing.
                            ClientBookingProvider().updateUser(
                                preferencias.getString(Preferencias.id, "false"),
                                image,
                                preferencias.getString(Preferencias.nombre, "false"),
                                preferencias.getString(Preferencias.apellidos, "false")
                            )
                                .addOnSuccessListener(object : OnSuccessListener<Void> {
                                    override fun onSuccess(aVoid: Void?) {
                                        val preferenciaseditar = preferencias.edit()

                                        // The URL is cached locally only after the remote update
                                        // succeeds, so it is written only once the database holds
                                        // it.
                                        preferenciaseditar.putString(
                                            Preferencias.IMAGEN,
                                            image
                                        )

                                        preferenciaseditar.apply()
                                        // This callback runs after registrarUsuario has already
                                        // called finish(), so the toast uses the finished activity
                                        // as its context.
                                        Toast.makeText(
                                            this@registronuevo,
                                            "Tu informacion se actualizo correctamente",
                                            Toast.LENGTH_SHORT
                                        ).show()

                                    }
                                })
                        }
                    })
                } else {
                    Toast.makeText(
                        this@registronuevo,
                        "hubo un error al subir la imagen",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the one passed in openGallery; a cancelled pick leaves
        // valueCheckImage at 0 so no upload follows.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                // The flag is set after the copy, so a failed copy leaves no image to upload.
                mImagefile = Fileutil.from(this, data!!.data)
                valueCheckImage=1
                // The preview is decoded straight from the copied file's path.
                imageViewProfile.setImageBitmap(
                    BitmapFactory
                        .decodeFile(
                            mImagefile.absolutePath
                        )
                )
            } catch (e: Exception) {
                Log.d("ERRO", "Mensaje:" + e.message)
                Toast.makeText(this, "No se pudo cargar la imagen", Toast.LENGTH_SHORT).show()
            }
        }
    }



    private fun registrarUsuario(URL:String){
        // finish() ends the activity on success; the error paths dismiss the wait dialog and enable
        // the button again so the user can retry.
        alertDialog = SpotsDialog.Builder().setContext( this).setMessage( "Espere un momento por favor").build()
        if (alertDialog != null) {
            alertDialog!!.show()
        }
        // Volley delivers both listeners on the main thread, so they can touch the views and
        // preferences directly.
        val solicitud: StringRequest = object : StringRequest(Method.POST,
            URL, Response.Listener { response ->
                if (response.length != 0) {
                    // A reply that is not valid JSON for dato is reported through signUpFailed,
                    // and the listener returns before anything is written.
                    val dato = try {
                        Gson().fromJson( response, dato::class.java)
                    } catch (e: JsonSyntaxException) {
                        signUpFailed(e.toString())
                        return@Listener
                    }


                    // The database record takes the name and surname from the form fields and the
                    // number from the intent; every new client starts with 4 available
                    // cancellations.
                    val user=User()
                    user.numero=intent.getStringExtra("numero")
                    user.nombre=nombre.text.toString()
                    user.apellidos=apellidos.text.toString()
                    user.cancelaciones_disponibles=4


                    // Keyed by the server's id, so id 42 becomes Users/Clientes/42; the write is
                    // not awaited, and the flow continues whatever its outcome.
                    mDatabase.child("Users").child("Clientes").child(dato.id).setValue(user)
                    Toast.makeText(this@registronuevo, "Bienvenido a bonanza", Toast.LENGTH_SHORT).show()

                    // Unlike the database record, the preferences take name, surname and phone
                    // from the server's reply.
                    val preferenciaseditar = preferencias.edit()
                    preferenciaseditar.putString(Preferencias.id, dato.id)
                    preferenciaseditar.putString(Preferencias.nombre, dato.nombre )
                    preferenciaseditar.putString(Preferencias.apellidos, dato.apellidos)
                    preferenciaseditar.putString(Preferencias.NUMERO_TEL, dato.cel)
                    // apply() updates the in-memory preferences at once and writes to disk later,
                    // so SaveImage, called next, already sees the new id.
                    preferenciaseditar.apply()

                    if(valueCheckImage==1){
                        SaveImage()
                    }


                    // The registration screen is finished right after, so Back from the drawer
                    // does not return to it.
                    startActivity(
                            Intent(
                                    applicationContext,
                                    navigationDrawer::class.java
                            ))
                    finish()

                } else {
                    signUpFailed("Error el sistema esta en mantenimiento")

                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    signUpFailed(error.toString())
                }
            }) {
            // Volley calls this when it builds the form-encoded POST body, so the fields are read
            // at send time, not when the request object is created.
            override fun getParams(): Map<String, String> {
                val parametros: MutableMap<String, String> = HashMap()
                parametros["nombre"] = nombre.text.toString()
                parametros["apellidos"] = apellidos.text.toString()
                parametros["cel"] = intent.getStringExtra("numero")
                parametros["accion"] = "registrar"
                return parametros
            }
        }
        // Nothing is sent until the request enters the queue obtained from volleysingleton.
        volleysingleton.getInstanciavolley( this).addToRequestQueue(solicitud)
    }

    // A refused or failed sign-up: the wait ends and the form can be sent again.
    private fun signUpFailed(message: String) {
        // The safe call covers the case where the dialog field is still null.
        alertDialog?.dismiss()
        button2.isEnabled = true
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }
}
