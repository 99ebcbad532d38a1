/*
 * Lists the incidencias that CAD.getIncidencias returns for the user named in the launching
 * intent, one row each. onCreate copies the "imei" and "user" extras into fields, then loads the
 * list. It then either attaches an AdaptadorIncidencias or hides the list, leaving the empty-state
 * text visible. The adapter reads the same two fields to open its own CAD while drawing each row.
 * That CAD turns the punto, cliente and tipo ids stored on an incidencia into display text and
 * picks a status icon from its estado.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.CAD;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Incidencia;
import com.midavex.clases.Entidades.Punto;

import java.util.ArrayList;

public class IncidenciasProducidas extends AppCompatActivity {

    private static final String TAG = "IncidenciasProducidas";
    /**
     * Set in onCreate before the adapter is built, and read by every getView call, so rows never
     * see them unset.
     */
    private String imei;
    private String user;

    /**
     * Adapter over the list loaded in onCreate; each row shows the resolved tipo, an optional
     * cliente line, a status icon and the local date.
     */
    class AdaptadorIncidencias extends ArrayAdapter {

        Activity context;
        ArrayList<Incidencia> incidencias;

        AdaptadorIncidencias(Activity context, ArrayList<Incidencia> incidencias) {
            super(context, R.layout.lectura, incidencias);
            this.context = context;
            this.incidencias = incidencias;
        }

        /**
         * Inflates a row from R.layout.lectura and fills it from the incidencia at this position,
         * looking up names through a CAD made with the activity's imei and user.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = context.getLayoutInflater().inflate(R.layout.lectura, null);

            TextView tag = (TextView) (item.findViewById(R.id.lbTag));
            TextView cliente = (TextView) item.findViewById(R.id.lbCliente);
            ImageView sent = (ImageView) (item.findViewById(R.id.imgSent));

            Incidencia incidencia = incidencias.get(position);

            CAD cad = new CAD(context, imei, user);

            // The cliente line prefers the punto: when punto and its cliente both resolve it reads
            // "punto name - cliente name", but a punto whose cliente is missing hides the line
            // rather than falling back.
            Punto pInc = cad.getPuntoFromId((int) incidencia.getIdPunto());
            if(pInc != null){
                cliente.setVisibility(View.VISIBLE);
                Cliente c = cad.getCliente(pInc.getCliente());
                if(c!=null){
                    cliente.setText(pInc.getNombre() + " - " + c.getNombre());
                }else
                    cliente.setVisibility(View.GONE);
            }else if(incidencia.getCliente() > 0) {
                // Reached only without a resolvable punto and with a cliente id above zero; shows
                // just the cliente name, or hides the line if that id is unknown.
                Cliente clienteIncidencia = cad.getCliente((int)incidencia.getCliente());
                if(clienteIncidencia!=null)
                    cliente.setText(clienteIncidencia.getNombre());
                else
                    cliente.setVisibility(View.GONE);
            }else{
                cliente.setVisibility(View.GONE);
            }

            Resources resources = getResources();
            // Tipo zero or below, or a tipo CAD cannot find, both show "No especificado";
            // otherwise the tipo's own text is used.
            if (incidencia.getTipo() > 0) {
                if(cad.getTipoIncidencia(incidencia.getTipo()) != null) {
                    tag.setText(cad.getTipoIncidencia(incidencia.getTipo()).getTipo());
                }else{
                    tag.setText("No especificado");
                }
            }else{
                tag.setText("No especificado");
            }
            tag.setTextColor(resources.getColor(R.color.tertiary));

            // Estado 1 gives the success icon, 0, 2, 3 and 5 the warning icon, and any other
            // value, for example 4 or -1, falls to the error icon.
            switch (incidencia.getEstado()) {
                case 1:
                    sent.setImageDrawable(resources.getDrawable(R.drawable.success));
                    break;
                case 2:
                case 3:
                case 5:
                case 0:
                    sent.setImageDrawable(resources.getDrawable(R.drawable.warning));
                    break;
                default:
                    sent.setImageDrawable(resources.getDrawable(R.drawable.error));
                    break;
            }

            TextView fecha= (TextView) item.findViewById(R.id.lbFecha);
            fecha.setText(incidencia.getFechaLocal());

            return(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incidencias);
        Intent i = getIntent();
        this.imei = i.getStringExtra("imei");
        this.user = i.getStringExtra("user");

        CAD cad = new CAD(this, imei, user);
        ArrayList<Incidencia> incidencias = cad.getIncidencias(user);

        ListView lista = (ListView) findViewById(R.id.listIncidencias);
        TextView noIncidencias = (TextView) findViewById(R.id.textNoIncidencias);
        // An empty result hides the list and keeps textNoIncidencias as laid out; a non-empty one
        // hides that text instead.
        if(incidencias.size()>0) {
            AdaptadorIncidencias adapter = new AdaptadorIncidencias(this, incidencias);
            lista.setAdapter(adapter);
            noIncidencias.setVisibility(View.GONE);
        }else
            lista.setVisibility(View.GONE);
    }
}
