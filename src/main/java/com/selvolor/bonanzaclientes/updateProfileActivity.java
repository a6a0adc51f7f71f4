/*
 * Lets the client change their name, surname and profile photo. onCreate fills the fields from the
 * "datos" preferences; tapping the photo opens a picker, and onActivityResult keeps the chosen
 * file and shows it. Pressing update checks the fields, then runs a chain of callbacks. The image
 * is uploaded to Firebase Storage, its download URL is fetched, and the URL and names are written
 * through ClientBookingProvider under the stored client id.
 */
package com.selvolor.bonanzaclientes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selvolor.bonanzaclientes.modelos.SoftInputAssist;
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;
import com.selvolor.bonanzaclientes.utils.CompressorBitmapImage;
import com.selvolor.bonanzaclientes.utils.Fileutil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

public class updateProfileActivity extends AppCompatActivity {

    private ImageView mImageViewProfile;
    private EditText  mEditexName;
    private EditText mEditextApellidos;
    private EditText mEditexNumber;
    private Button mButtonUpdate;
    /**
     * Set only after a successful pick; updateProfile refuses to continue while it is null.
     */
    private File mImagefile;
    private String mImage;
    private String name;
    private String apellidos;
    Toolbar mToolbar;
    private SoftInputAssist softInputAssist;
    private SharedPreferences preferences;
    private TextView aviso;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        softInputAssist = new SoftInputAssist(this);
        mImageViewProfile=findViewById(R.id.imageviewProfile);
        mEditexName=findViewById(R.id.editTextname);
        mEditextApellidos=findViewById(R.id.editTextApellidos);
        mButtonUpdate=findViewById(R.id.BtnupdateProfile);
        mToolbar=findViewById(R.id.toolbar);
        mEditexNumber=findViewById(R.id.editTextNumber);
        preferences=getSharedPreferences("datos",Context.MODE_PRIVATE);
        // Keys that are not stored show the default text "false" in the fields.
        mEditexName.setText(preferences.getString("nombre","false"));
        mEditextApellidos.setText(preferences.getString("apellidos","false"));
        mEditexNumber.setText(preferences.getString("numero_tel","false"));
        setSupportActionBar(mToolbar);
        mImageViewProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });
        getSupportActionBar().setTitle("Actualiza tus datos");
        mButtonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });
    }
    private void openGallery(){
        Intent intent  = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Request code 1 is the one onActivityResult checks for.
        startActivityForResult(intent,1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK){
            try {
                // Any failure while getting or decoding the picked file is caught, logged and
                // shown as a toast, and the earlier preview stays.
                mImagefile = Fileutil.from(this,data.getData());
                mImageViewProfile.setImageBitmap(BitmapFactory.decodeFile(mImagefile.getAbsolutePath()));
            }catch (Exception e){
                Log.d("ERRO","Mensaje:"+e.getMessage());
                Toast.makeText(this, "No se pudo cargar la imagen", Toast.LENGTH_SHORT).show();
            }
        }
    }
    private void updateProfile(){
       name=mEditexName.getText().toString();
       apellidos=mEditextApellidos.getText().toString();

        // Name, surname and a picked image are required; the phone field is not checked, and its
        // value is not sent.
        if (!name.equals("") && mImagefile !=null && !apellidos.equals("") ){
            SaveImage();

        }else {
            Toast.makeText(this, "Llena todos los campos", Toast.LENGTH_SHORT).show();
        }
    }


    private void SaveImage(){
        byte[] imagebyte= CompressorBitmapImage.getImage(this, mImagefile.getPath(), 500,500);
        // The object name is the stored client id plus ".jpg", so a new upload for the same id
        // replaces the previous photo.
        final StorageReference storage = FirebaseStorage.getInstance().getReference().child("client_images").child(preferences.getString("id","false")+".jpg");
        UploadTask uploadTask = storage.putBytes(imagebyte);
        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if (task.isSuccessful()){
                    // The download URL can only be asked for after the upload succeeded, which is
                    // why it is fetched inside this callback.
                    storage.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {

                        @Override
                        public void onSuccess(Uri uri) {
                            String url = uri.toString();
                            // The record is keyed by the stored client id; success gives no feedback
                            // and failure is not handled.
                            new ClientBookingProvider().updateUser(preferences.getString("id","false"),url,name,apellidos).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {

                                }
                            });
                        }
                    });
                }else {
                    Toast.makeText(updateProfileActivity.this, "hubo un error al subir la imagen", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
