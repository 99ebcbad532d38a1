/*
 * Shows the incidencias of a cliente that the caller passes whole in the "incidencias" extra;
 * nothing is fetched here. onCreate titles the screen with the punto name and binds the list to
 * AdaptadorIncidencias. Tapping a row opens ListadoGestiones with the same extra keys that
 * activity reads: nombreCliente, nombrePunto, idIncidencia and tipoIncid.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.midavex.clases.Entidades.IncidenciaCliente;

import java.util.ArrayList;

public class ListadoIncidenciasCliente extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private AdaptadorIncidencias adapter;
    protected ProgressDialog dialogoWait;
    private String nombrePunto;
    private String nombreCliente;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_incidencias_cliente);
        Intent i = getIntent();

        nombrePunto = i.getStringExtra("nombrePunto");
        this.nombreCliente = i.getStringExtra("nombreCliente");

        // Title is the punto name, " - ", then the localised incidencias label.
        setTitle(nombrePunto + " - " + getString(R.string.incidencias));

        // The list arrives serialised in the intent and is cast back unchecked to
        // IncidenciaCliente items.
        ArrayList<IncidenciaCliente> incidencias= (ArrayList<IncidenciaCliente>) i.getSerializableExtra("incidencias");

        Log.d("INCIDENCIASCLIENTE", "FUNCIONA");

        ListView lista= (ListView) findViewById(R.id.listaIncidencias);

        adapter = new AdaptadorIncidencias(this, incidencias);

        lista.setOnItemClickListener(this);
        lista.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter wraps the list from the intent, so position maps straight to it.
        IncidenciaCliente incidencia = (IncidenciaCliente) adapter.getItem(position);
        Intent i = new Intent(this, ListadoGestiones.class);

        i.putExtra("nombreCliente", nombreCliente);
        i.putExtra("nombrePunto",nombrePunto);
        i.putExtra("idIncidencia",incidencia.getId());
        // Built as "tipo - nombre", the single line ListadoGestiones receives for the incidencia
        // type.
        i.putExtra("tipoIncid",incidencia.getTipo() + " - " + incidencia.getNombre());

        startActivity(i);
    }

    class AdaptadorIncidencias extends ArrayAdapter {

        Activity context;
        ArrayList<IncidenciaCliente> incidencias;

        AdaptadorIncidencias(Activity context, ArrayList<IncidenciaCliente> incidencias) {
            super(context, R.layout.incidencia, incidencias);
            this.context = context;
            this.incidencias =incidencias;
        }

        /**
         * Inflates R.layout.incidencia and fills name, category, date, details, operario and punto
         * from the incidencia at this position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = context.getLayoutInflater().inflate(R.layout.incidencia, null);

            TextView nombre= (TextView)(item.findViewById(R.id.lbNombre) );
            TextView categoria= (TextView) (item.findViewById(R.id.lbCategoria));
            TextView fechaDia= (TextView) item.findViewById(R.id.lbFecha);
            TextView detalles= (TextView) item.findViewById(R.id.lbDetalles);
            TextView autor= (TextView) item.findViewById(R.id.lbAutor);
            TextView punto = (TextView) item.findViewById(R.id.lbPunto);

            IncidenciaCliente incidencia = incidencias.get(position);
            detalles.setText(incidencia.getDetalles());
            // Same reordering as in ListadoGestiones: the first ten characters, year-month-day,
            // are shown as day-month-year.
            String fecha = incidencia.getFecha().substring(0,10);
            String[] fechaSplit = fecha.split("-");
            fechaDia.setText(fechaSplit[2] + "-" + fechaSplit[1] + "-" + fechaSplit[0]);
            categoria.setText(incidencia.getTipo());
            nombre.setText(incidencia.getNombre());
            autor.setText(incidencia.getOperario());
            punto.setText(incidencia.getNombrePunto());

            // Even positions get color_fondo for striping; a failure reading the colour leaves the
            // default background.
            if(position%2==0){
                try{
                    item.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_fondo, null));
                }catch(Exception e){}
            }
            return(item);
        }
    }
}
