/*
 * Stores this device's Firebase instance ID token under tokens/clientes/<idUser> and exposes
 * drivers' tokens under tokens/choferes. create is asynchronous: the write happens only inside the
 * success listener. If fetching the token fails, nothing is written and the caller gets no signal,
 * since the method returns void.
 */
package com.selvolor.bonanzaclientes.providers;

import com.selvolor.bonanzaclientes.modelos.Token;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class TokenProvider {

    DatabaseReference mDatabase;
    DatabaseReference mDatabasedriver;

    public TokenProvider() {
        mDatabase = FirebaseDatabase.getInstance().getReference().child("tokens").child("clientes");
        mDatabasedriver = FirebaseDatabase.getInstance().getReference().child("tokens").child("choferes");

    }

    public void create(final String idUser){

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String token = instanceIdResult.getToken();
                // Wrapping the string in Token stores it as an object with named fields rather
                // than as a bare string value.
                Token token1 = new Token(token);
                // setValue replaces any previous token for the same user, so re-running create
                // after a token refresh keeps only the latest one.
                mDatabase.child(idUser).setValue(token1);
            }
        });

    }

    public DatabaseReference getToken(String IdChofer){
        // Returns a reference only; the caller must read it with a listener to obtain the driver's
        // stored token.
        return mDatabasedriver.child(IdChofer);
    }
}
