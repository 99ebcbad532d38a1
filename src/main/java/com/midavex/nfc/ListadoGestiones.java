/*
 * Lists the gestiones of one incidencia, fetched through WebService each time the activity
 * resumes. onCreate stores the extras passed by the incidencias list and wires the ListView. Every
 * onResume, the first one included, runs a TareaObtenerGestiones: it shows a progress dialog,
 * fetches on a background thread, then swaps in a new list and adapter. Tapping a row opens
 * DetalleGestion with the context strings and the chosen Gestion. nuevaGestion opens NuevaGestion
 * for the same incidencia, and returning from either screen resumes this one and reloads the list.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Gestion;

import java.util.ArrayList;

public class ListadoGestiones extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ArrayList<Gestion> gestiones;
    private ListView lista;
    /**
     * Null until the first task finishes, but rows, and so taps, only exist once it is set.
     */
    private AdaptadorGestiones adapter;
    private String nombrePunto;
    private String nombreCliente;
    /**
     * Defaults to -1 when the extra is absent; the value is passed on unchanged to the task and to
     * NuevaGestion.
     */
    private int idIncidencia;
    private String tipoIncid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_gestiones);

        Intent i = getIntent();
        gestiones=new ArrayList<Gestion>();

        nombreCliente = i.getStringExtra("nombreCliente");
        nombrePunto = i.getStringExtra("nombrePunto");
        tipoIncid = i.getStringExtra("tipoIncid");
        idIncidencia = i.getIntExtra("idIncidencia", -1);

        Log.d("INCIDENCIASCLIENTE", "FUNCIONA");

        lista= (ListView) findViewById(R.id.listaGestiones);
        lista.setOnItemClickListener(this);
    }

    public void nuevaGestion(View v){
        Intent i = new Intent(this, NuevaGestion.class);
        i.putExtra("idIncidencia", idIncidencia);
        startActivity(i);
    }

    public void volver(View v){
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter holds the list from the latest fetch, so position indexes that list.
        Gestion g = (Gestion) adapter.getItem(position);

        Intent i = new Intent(this, DetalleGestion.class);

        i.putExtra("nombreCliente", nombreCliente);
        i.putExtra("nombrePunto", nombrePunto);
        i.putExtra("tipoIncid", tipoIncid);
        i.putExtra("gestion", g);

        startActivity(i);
    }

    @Override
    public void onResume(){
        super.onResume();
        // A new task per resume, so gestiones added or changed in the screens opened from here
        // appear on return.
        TareaObtenerGestiones tarea = new TareaObtenerGestiones(this.idIncidencia);
        tarea.execute();
    }

    // -------------------------------------------------------------------------------
    // TASK PARA OBTENER LA LISTA DE GESTIONES DE UNA INCIDENCIA
    // -------------------------------------------------------------------------------
    private class TareaObtenerGestiones extends AsyncTask<Void, Void, ArrayList<Gestion>> {
        /**
         * Fixed at construction; later changes to idIncidencia do not affect a running task.
         */
        private int incid;
        // This task's own dialog: a later resume starts another task with its own.
        private ProgressDialog dialogoWait;
        public TareaObtenerGestiones(int incid){
            this.incid=incid;
        }

        @Override
        protected ArrayList<Gestion> doInBackground(Void...voids) {
            WebService ws = new WebService(ListadoGestiones.this);
            return ws.getGestionesIncidencia(incid);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; the indeterminate dialog stays until
            // onPostExecute or onCancelled dismisses it.
            dialogoWait = ProgressDialog.show(ListadoGestiones.this, getString(R.string.espere), getString(R.string.contactando), true);
        }

        @Override
        protected void onCancelled() {
            if(dialogoWait!=null && dialogoWait.isShowing())
                dialogoWait.dismiss();
        }
        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(ArrayList<Gestion> result) {
            if(dialogoWait!=null && dialogoWait.isShowing())
                dialogoWait.dismiss();
            // The fetched list replaces the field and gets a fresh adapter instead of updating the
            // old one.
            gestiones=result;
            adapter=new AdaptadorGestiones(ListadoGestiones.this,gestiones);
            lista.setAdapter(adapter);
        }
    }

    class AdaptadorGestiones extends ArrayAdapter {

        Activity context;
        ArrayList<Gestion> gestiones;

        AdaptadorGestiones(Activity context, ArrayList<Gestion> gestiones) {
            super(context, R.layout.gestion, gestiones);
            this.context = context;
            this.gestiones =gestiones;
        }

        /**
         * Inflates R.layout.gestion and fills comment, author, date and, when files are attached,
         * their count.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = context.getLayoutInflater().inflate(R.layout.gestion, null);

            TextView fechaDia= (TextView) item.findViewById(R.id.lbFecha);
            TextView detalles= (TextView) item.findViewById(R.id.lbDetalles);
            TextView autor= (TextView) item.findViewById(R.id.lbAutor);
            TextView cantAdjuntos=(TextView) item.findViewById(R.id.lbCantAdjuntos);
            ImageView imgAdjuntos = (ImageView) item.findViewById(R.id.imgAdjuntos);

            Gestion gestion = gestiones.get(position);
            detalles.setText(gestion.getComentario());
            // The first ten characters are split on "-" and reordered, so a value starting
            // year-month-day is shown as day-month-year.
            String fecha = gestion.getFecha().substring(0,10);
            String[] fechaSplit = fecha.split("-");
            fechaDia.setText(fechaSplit[2] + "-" + fechaSplit[1] + "-" + fechaSplit[0]);
            autor.setText(gestion.getAutor());

            // Files are joined by "||": "a.pdf||b.jpg" splits into 2, shown with the attachment
            // icon; null or empty leaves both views as the layout sets them.
            if(gestion.getArchivos()!=null && !gestion.getArchivos().equals("")) {
                String[] archivos =gestion.getArchivos().split("\\|\\|");
                cantAdjuntos.setText(String.valueOf(archivos.length));
                cantAdjuntos.setVisibility(View.VISIBLE);
                imgAdjuntos.setVisibility(View.VISIBLE);
            }

            // Even rows (0, 2, 4, …) get color_fondo to stripe the list; if the colour cannot be
            // read the row keeps its default background.
            if(position%2==0){
                try{
                    item.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_fondo, null));
                }catch(Exception e){}
            }
            return(item);
        }
    }
}
