/*
 * Lists the calendar controls planned for one client on a chosen day and opens a selected round in
 * a side panel. onCreate writes today's date into the date field as dd/MM/yyyy and into
 * fechaSeleccionada as yyyy-MM-dd, then TareaObtenerControles fetches that day's events through
 * WebService in the background and AdaptadorControles shows them. Choosing another date in the
 * picker repeats the fetch. Tapping an "R" event starts TareaObtenerRonda, which fetches the
 * round, marks the event as processed in CAD and shows FragmentRonda with the info menu item. Back
 * closes that panel first and then the screen.
 */
package com.midavex.nfc.seguridad;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.Utils;
import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogRonda;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Control_Rondas;
import com.midavex.clases.Entidades.EventoCalendario;
import com.midavex.nfc.Fragments.DatePickerFragment;
import com.midavex.nfc.R;

import java.util.ArrayList;
import java.util.Calendar;

public class Controles_Seguridad extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Comes from the "cliente" intent extra and must be present: its name sets the title and its
     * id is sent with every calendar request.
     */
    private Cliente cliente;
    private Sesion sesion;
    private EditText editTextFecha;
    private ListView lvControles;
    private Dialog dialogoWait;
    /**
     * Holds the yyyy-MM-dd date string that TareaObtenerControles reads on its worker thread. It
     * is always set before each task is started.
     */
    private String fechaSeleccionada;
    private AdaptadorControles adapter;
    /**
     * Holds the list the adapter was built from, so onItemClick can look up a tapped row by its
     * position. When a fetch returns null this stays null, and the empty adapter then shows no
     * rows to tap.
     */
    private ArrayList<EventoCalendario> eventosDia;
    /**
     * Set when a round loads and read by the info menu dialog.
     */
    private Control_Rondas rondaSeleccionada;
    /**
     * Kept so volverRonda() and TareaObtenerRonda can show or hide the infoRonda item; it stays
     * null until onCreateOptionsMenu runs.
     */
    private Menu menu;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private RelativeLayout layoutFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controles_seguridad);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));
        fragmentManager = getSupportFragmentManager();
        sesion = Sesion.GetInstance(this);
        Intent i = getIntent();
        cliente = (Cliente)i.getSerializableExtra("cliente");
        setTitle(getString(R.string.controles_en, cliente.getNombre()));
        layoutFragment = (RelativeLayout)findViewById(R.id.fragmentMenu);
        editTextFecha = (EditText)findViewById(R.id.etFecha);
        lvControles = (ListView)findViewById(R.id.listaControles);

        editTextFecha.setOnClickListener(this);
        // Obtenemos la fecha actual
        Calendar cal = Calendar.getInstance();
        int año = cal.get(Calendar.YEAR);
        int mes = cal.get(Calendar.MONTH);        // El mes comienza en 0
        int dia = cal.get(Calendar.DAY_OF_MONTH);
        // twoDigits pads day and month, so day 7 and month index 2 become "07" and "03" in both
        // formats.
        String diaStr = twoDigits(dia);
        String mesStr = twoDigits(mes+1);
        String fecha = diaStr + "/" + mesStr + "/" + año; // Formateamos la fecha...
        editTextFecha.setText(fecha);
        fechaSeleccionada = año + "-" + twoDigits(mes+1) + "-" + twoDigits(dia); // Formateamos la fecha como año-mes-día
        lvControles.setOnItemClickListener(this);

        // Started only after cliente and fechaSeleccionada are set, because doInBackground reads
        // both.
        TareaObtenerControles t = new TareaObtenerControles();
        t.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_controles_seguridad, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.etFecha:
                mostrarCalendario();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter shows the same list, so row positions line up with eventosDia.
        EventoCalendario e = eventosDia.get(position);
        // Only "R" loads a round. An unknown type code matches no case, so the tap does nothing.
        switch (e.getTipo_control()){
            case "R":
                TareaObtenerRonda task = new TareaObtenerRonda();
                task.execute(e);
                break;
            case "I":   // Inicio / Fin
                Utils.enConstruccion(this);
                break;
            case "N":   // Novedad
                Utils.enConstruccion(this);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CAD cad = new CAD(this);
        // infoRonda is made visible only after a round has loaded, so the dialog gets the round
        // set by TareaObtenerRonda.
        if (item.getItemId() == R.id.infoRonda) {
            DialogRonda dialogRonda = new DialogRonda(this, rondaSeleccionada, cad);
            dialogRonda.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Menu getMenu(){
        return this.menu;
    }

    private FragmentRonda getFragmentRonda() {
        // Returns whatever fragment is in the fragmentMenu container, cast to FragmentRonda.
        return (FragmentRonda) getSupportFragmentManager().findFragmentById(R.id.fragmentMenu);
    }

    public void volverFragment(View v){
        // Passes the view's action to the round fragment currently on screen.
        getFragmentRonda().volver();
    }

    public void mostrarCalendario() {
        // DialogFragment Calendario
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int año, int mes, int dia) {
                String diaStr = twoDigits(dia);
                String mesStr = twoDigits(mes+1);
                String fecha = diaStr + "/" + mesStr + "/" + año;
                EditText edt = findViewById(R.id.etFecha);
                edt.setText(fecha);
                // Uses the same two formats as onCreate and then refetches the list for the new
                // day.
                fechaSeleccionada = año + "-" + twoDigits(mes+1) + "-" + twoDigits(dia);
                TareaObtenerControles task = new TareaObtenerControles();
                task.execute();
            }
        };
        FragmentManager fm = getSupportFragmentManager();
        DatePickerFragment.newInstance(listener).show(fm, "datePicker");
    }

    // Método para solo mostrar dos dígitos en la fecha
    private String twoDigits(int n) {
        // Pads single digits only: 5 becomes "05" and 12 stays "12".
        return (n<=9) ? ("0"+n) : String.valueOf(n);
    }

    public void volverRonda(){
        FragmentRonda fragmentRonda = getFragmentRonda();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Hides the fragment rather than removing it; the next round replaces it in the container.
        fragmentTransaction.hide(fragmentRonda);
        fragmentTransaction.commit();
        layoutFragment.setVisibility(View.GONE);
        setTitle(getString(R.string.controles_en, cliente.getNombre()));
        // Hiding the item means the info dialog cannot be opened without a loaded round.
        menu.findItem(R.id.infoRonda).setVisible(false);
    }

    @Override
    public void onBackPressed() {
        // While the round panel is visible, Back only closes the panel; the next Back closes the
        // activity.
        if (layoutFragment.getVisibility() == View.VISIBLE)
            volverRonda();
        else
            finish();
    }

    // Luminosidad percibida de un color "#RRGGBB"
    public boolean esColorClaro(String color) {
        // Expects "#RRGGBB" and reads each two-digit hex pair; a shorter string makes substring
        // throw.
        int r = Integer.parseInt(color.substring(1, 3), 16);
        int g = Integer.parseInt(color.substring(3, 5), 16);
        int b = Integer.parseInt(color.substring(5, 7), 16);
        // The weights add up to 1000, so dividing by 1000 gives a weighted average from 0 to 255.
        // For "#808080": 128*1000/1000 = 128, which is light. For "#FF0000": 255*299/1000 = 76
        // after integer division, which is dark.
        int uiColor = (r * 299 + g * 587 + b * 114);
        if (uiColor / 1000 >= 128) {
            return true;
        }
        return false;
    }

    private class TareaObtenerControles extends AsyncTask<String, Void, ArrayList<EventoCalendario>> {

        @Override
        protected ArrayList<EventoCalendario> doInBackground(String... strings) {
            WebService ws = new WebService(Controles_Seguridad.this);
            // Runs off the UI thread and sends the device IMEI, the client id and the selected
            // date.
            return ws.getCalendario(sesion.getImei(), cliente.getId(), fechaSeleccionada);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is kept in a field that both tasks share, so a newer task replaces the
            // reference to an older task's dialog.
            dialogoWait = ProgressDialog.show(Controles_Seguridad.this, getString(R.string.espere), getString(R.string.contactando), true);
        }

        @Override
        protected void onCancelled() {
            dialogoWait.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<EventoCalendario> calendario) {
            // Dismissal is guarded and any exception it throws is ignored, so a closing window
            // does not crash the result handling.
            if ((dialogoWait != null)&&(dialogoWait.isShowing()))
                try {
                    dialogoWait.dismiss();
                } catch (Exception ex) {
                }
            eventosDia = calendario;
            if (eventosDia != null)
                adapter = new AdaptadorControles(Controles_Seguridad.this, calendario);
            else {
                // A null result becomes an empty adapter, which clears the previous day's rows
                // instead of leaving them on screen.
                ArrayList<EventoCalendario> calendarioVacio = new ArrayList<>();
                adapter = new AdaptadorControles(Controles_Seguridad.this, calendarioVacio);
            }
            lvControles.setAdapter(adapter);
        }
    }

    private class TareaObtenerRonda extends AsyncTask<EventoCalendario, Void, Long> {

        private EventoCalendario e;

        @Override
        protected Long doInBackground(EventoCalendario... eventoCalendarios) {
            WebService ws = new WebService(Controles_Seguridad.this);
            // The event is kept in a field because onPostExecute needs its id, control id and
            // start date.
            e = eventoCalendarios[0];
            return ws.getRonda(sesion.getImei(), e);
        }

        @Override
        protected void onPreExecute() {
            dialogoWait = ProgressDialog.show(Controles_Seguridad.this, getString(R.string.espere), getString(R.string.contactando), true);
        }

        @Override
        protected void onCancelled() {
            dialogoWait.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Long resu) {
            dialogoWait.dismiss();
            // Only a positive result opens the round; otherwise the wait dialog just closes.
            if (resu > 0) {
                CAD cad = new CAD(Controles_Seguridad.this);
                // Marks the calendar event as processed in the local database before the round is
                // read back.
                cad.procesaEventoCalendario(e.getId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The round is loaded from the local database by the event's control id
                        // and start date.
                        Control_Rondas cr = cad.getControlRonda(e.getControl_id(), e.getFecha_inicio());
                        rondaSeleccionada = cr;
                        FragmentRonda fRonda = FragmentRonda.newInstance(cr);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        // Replace keeps at most one round fragment in the container.
                        fragmentTransaction.replace(R.id.fragmentMenu, fRonda);
                        fragmentTransaction.show(fRonda);

                        fragmentTransaction.commit();
                        layoutFragment.setVisibility(View.VISIBLE);
                        // This relies on onCreateOptionsMenu having already stored the menu.
                        menu.findItem(R.id.infoRonda).setVisible(true);
                    }
                });
                Log.d("RONDAS", "Evento ronda de calendario procesado correctamente");
            }
        }
    }

    /**
     * Builds each row from an EventoCalendario: name, type label, start and end dates, and
     * colours.
     */
    class AdaptadorControles extends ArrayAdapter {
        Activity context;
        ArrayList<EventoCalendario> controles;

        AdaptadorControles(Activity context, ArrayList<EventoCalendario> controles) {
            super(context, R.layout.control, controles);
            this.context = context;
            this.controles = controles;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call, so visibility and colour changes made for one
            // row never carry over to another.
            View item = inflater.inflate(R.layout.control, null);

            TextView tvNombre = item.findViewById(R.id.tvNombre);
            TextView tvTipo = item.findViewById(R.id.tvTipo);
            TextView tvInicio = item.findViewById(R.id.tvInicio);
            TextView tvFin = item.findViewById(R.id.tvFin);
            TextView labelFecDesde = item.findViewById(R.id.labelFechaDesde);
            TextView labelFecHasta = item.findViewById(R.id.labelFechaHasta);

            EventoCalendario e = controles.get(position);
            tvTipo.setText(e.getTipo_control());
            String fecDesde = e.getFecha_inicio();
            // Dates are expected as "YYYY-MM-DD hh:mm..." and shown as "DD/MM hh:mm". A value
            // without a space, without two dashes, or with a time shorter than five characters
            // throws here.
            String[] sDesde = fecDesde.split(" ");
            String d1 = sDesde[0];
            String[] sD = d1.split("-");
            d1 = sD[2] + "/" + sD[1];
            String h1 = sDesde[1].substring(0, 5);
            fecDesde = String.format("%s %s", d1, h1);
            String fecHasta = e.getFecha_fin();
            String[] sHasta = fecHasta.split(" ");
            String d2 = sHasta[0];
            sD = d2.split("-");
            d2 = sD[2] + "/" + sD[1];
            String h2 = sHasta[1].substring(0, 5);
            fecHasta = String.format("%s %s", d2, h2);
            tvInicio.setText(fecDesde);
            tvFin.setText(fecHasta);
            tvNombre.setText(e.getNombre());
            // With no colour, even rows get color_fondo and odd rows keep the default, which gives
            // stripes. With a colour, the row takes it and every text turns black or white,
            // depending on whether esColorClaro finds it light.
            if (e.getColor().isEmpty()) {
                if (position % 2 == 0) {
                    try {
                        item.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_fondo, null));
                    } catch (Exception ex) {
                    }
                }
            }
            else {
                item.setBackgroundColor(Color.parseColor(e.getColor().toLowerCase()));
                if (esColorClaro(e.getColor())) {
                    tvNombre.setTextColor(Color.BLACK);
                    tvTipo.setTextColor(Color.BLACK);
                    labelFecDesde.setTextColor(Color.BLACK);
                    labelFecHasta.setTextColor(Color.BLACK);
                    tvInicio.setTextColor(Color.BLACK);
                    tvFin.setTextColor(Color.BLACK);
                } else {
                    tvNombre.setTextColor(Color.WHITE);
                    tvTipo.setTextColor(Color.WHITE);
                    labelFecDesde.setTextColor(Color.WHITE);
                    labelFecHasta.setTextColor(Color.WHITE);
                    tvInicio.setTextColor(Color.WHITE);
                    tvFin.setTextColor(Color.WHITE);
                }
            }
            // Known codes replace the raw type code set earlier; an unknown code stays shown as
            // is. "I" rows show a single date label and hide the end date.
            switch (e.getTipo_control()){
                case "R":
                    tvTipo.setText(getString(R.string.ronda));
                    break;
                case "I":
                    tvTipo.setText(getString(R.string.inicio_fin));
                    labelFecDesde.setText(getString(R.string.fecha));
                    labelFecHasta.setVisibility(View.GONE);
                    tvFin.setVisibility(View.GONE);
                    break;
                case "N":
                    tvTipo.setText(getString(R.string.control_novedades));
                    break;
            }
            return item;
        }
    }
}
