/*
 * Shows a Firebase-backed list of past bookings as cards, one card per record in the query. Each
 * bind fills the card from the record: origin, destination, rating, price with two decimals, a
 * date and start and end times taken from date strings, and a click handler that opens the details
 * screen with the record's key. The driver's name and photo come from a separate one-shot read
 * through ClientBookingProvider. The fields nameDriver, image and id are shared by all binds and
 * callbacks, so they hold only the most recent value written.
 */
package com.selvolor.bonanzaclientes.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvolor.bonanzaclientes.HistoryBookingClientDetails;
import com.selvolor.bonanzaclientes.R;
import com.selvolor.bonanzaclientes.modelos.Historybooking;
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class HistoryBookingAdapter extends FirebaseRecyclerAdapter<Historybooking,HistoryBookingAdapter.ViewHolder> {

    /**
     * Overwritten by every driver read that succeeds; the card text is set straight from it right
     * after, so it only matters within that callback.
     */
    private String nameDriver;
    private String image;
    private String id;
    private Context mcontext;
    /**
     * Looks up driver records by the booking's driver id, once per bind.
     */
    private ClientBookingProvider mDriverProvider = new ClientBookingProvider();
    public HistoryBookingAdapter(FirebaseRecyclerOptions<Historybooking> options, Context context) {
        super(options);
        mcontext = context;

    }
    @Override
    protected void onBindViewHolder(ViewHolder holder, int position, Historybooking model) {
        // The database key of the record at this position. It is copied to idRow because id is
        // shared and a later bind replaces it before the click or the driver read fires.
        id = getRef(position).getKey();
        final String idRow = id;
        holder.view.setOnClickListener(v -> {
            Intent intent = new Intent(mcontext, HistoryBookingClientDetails.class);
            intent.putExtra("idHistoryBooking", idRow);
            mcontext.startActivity(intent);
        });

        holder.textViewOrigen.setText(model.getOrigen());
        holder.textViewDestino.setText(model.getDestino());
        holder.textViewCalificacion.setText(String.valueOf(model.getCalificationClient()));

        // "#.00" always prints two decimals and drops a leading zero: 12.5 gives "12.50", 0.5
        // gives ".50". Float.parseFloat throws if the stored price is null or not numeric.
        DecimalFormat formato = new DecimalFormat("#.00");
        String precio = formato.format(Float.parseFloat(model.getPrecio()));
        holder.precio.setText(precio);

        // Stays on screen when no time part can be split out of the end date.
        String horaFinal = "Fecha no encontrada";
        String[] fechaPartes;

        // The service end date wins when it is non-null and non-empty; otherwise the travel end
        // date is used. In both cases the string is split on a space and index 1 is shown, so a
        // value made of a day part, a space and a time part shows the time part.
        if (model.getFechaservicio_final()!=null) {

            if (!model.getFechaservicio_final().isEmpty()){

                fechaPartes = model.getFechaservicio_final().split(" ");

                if (fechaPartes.length > 1) {
                    horaFinal = fechaPartes[1];
                }
            }else {
                fechaPartes = model.getFechaEndTravel().split(" ");
                if (fechaPartes.length > 1) {
                    horaFinal = fechaPartes[1];
                }
            }

        }else {
            fechaPartes = model.getFechaEndTravel().split(" ");
             if (fechaPartes.length > 1) {
                 horaFinal = fechaPartes[1];
             }
        }
        holder.mTextviewfinal.setText(horaFinal);

        // Debug log of the raw start date.
        Log.d("TAG", "onBindViewHolder: "+model.getFechaStartTravel());

        // Without a start date the end-date parts are reused for the date column
        if (model.getFechaStartTravel()!=null){
             // With a start date, its parts replace the end-date parts for the date and start-time
             // columns.
             fechaPartes = model.getFechaStartTravel().split(" ");

        }else if (fechaPartes.length > 1) {
             // Only the time slot is overwritten, so the date column still shows the end date's
             // day part.
             fechaPartes[1]="No hemos encontrado la fecha";
        }
        // Part before the first space. If the chosen string had no space, this is the whole
        // string.
        String fechaCompleta = fechaPartes[0];


        // Fewer than two parts means no time part, so the fixed message is shown instead.
        if (fechaPartes.length>1) {
            String inicioFecha = fechaPartes[1];
            holder.mTextviewinicio.setText(inicioFecha);
        }else {
            holder.mTextviewinicio.setText("fecha no encontrada");
        }
        holder.mTextviewfecha.setText(fechaCompleta);

        // Single asynchronous read per bind. A recycled card first loses the previous driver; the
        // name is set only if the driver record exists, and the image only if it has an "imagen"
        // child, and neither if the card was bound to another row before the read returned.
        holder.view.setTag(idRow);
        holder.textViewname.setText("");
        // Cancels a Picasso load still pending from this card's previous row, so an old photo
        // cannot land on it after the placeholder is set.
        Picasso.get().cancelRequest(holder.imageViewDriverHistory);
        holder.imageViewDriverHistory.setImageResource(R.drawable.profile);
        mDriverProvider.getDriverBooking(model.getIdDriver()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists() && idRow.equals(holder.view.getTag())){
                    // Read only after the existence and tag checks pass, so the name goes to the
                    // card bound to this record.
                    nameDriver = snapshot.child("nombre").getValue().toString();
                    if (snapshot.hasChild("imagen")){
                        image = snapshot.child("imagen").getValue().toString();

                        Picasso.get().load(image).into(holder.imageViewDriverHistory);
                    }

                    holder.textViewname.setText(nameDriver);
                }
            }

            // Read errors are ignored. The card keeps the blank name and placeholder photo set
            // above.
            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the card itself. The parent is still
        // passed so the layout's size parameters apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_hisoty_booking,parent,false);

        return new ViewHolder(view);
    }

    /**
     * Finds each card's child views once when the card is inflated, so binds do not search the
     * view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{

        private TextView textViewname;
        private TextView textViewOrigen;
        private TextView textViewDestino;
        private TextView textViewCalificacion;
        private ImageView imageViewDriverHistory;
        private TextView mFecha ,mTextviewfecha,mTextviewinicio,mTextviewfinal,precio;

        /**
         * The card's root view. It carries the click listener and the row-key tag checked by the
         * driver read.
         */
        private View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            textViewname = view.findViewById(R.id.mcardnombre);
            textViewOrigen = view.findViewById(R.id.mOrigencard);
            textViewDestino = view.findViewById(R.id.mdestinoCard);
            textViewCalificacion = view.findViewById(R.id.mcalificacioncard);
            imageViewDriverHistory = view.findViewById(R.id.ImageViewCard);
            mTextviewfecha = view.findViewById(R.id.fecha);
            mTextviewinicio = view.findViewById(R.id.fecha_inicio);
            mTextviewfinal = view.findViewById(R.id.fecha_fin);
            precio = view.findViewById(R.id.Precio);
        }
    }
}
