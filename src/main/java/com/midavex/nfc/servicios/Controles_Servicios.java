/*
 * Shows the control events scheduled for one client on a chosen date and opens the details of a
 * round. On create, the activity reads the Cliente from the intent and puts today's date in the
 * date field. It then starts TareaObtenerControles, which fetches the day's events from WebService
 * in the background and fills the list through AdaptadorControles; picking another date in
 * DatePickerFragment repeats that fetch. Tapping an "R" row runs TareaObtenerRonda, which asks the
 * web service for the round, has CAD process the event, shows a FragmentRonda in the fragmentMenu
 * container and reveals the infoRonda item; back or volverRonda hides it again. The UI callbacks
 * and both tasks share the fields eventosDia, fechaSeleccionada, dialogoWait and
 * rondaSeleccionada.
 */
package com.midavex.nfc.servicios;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogRonda;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Control_Rondas;
import com.midavex.clases.Entidades.EventoCalendario;
import com.midavex.nfc.Fragments.DatePickerFragment;
import com.midavex.nfc.R;
import com.midavex.nfc.seguridad.FragmentRonda;

import java.util.ArrayList;
import java.util.Calendar;

public class Controles_Servicios extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText editTextFecha;
    private ListView lvControles;
    private Dialog dialogoWait;
    /**
     * Rows of the list as last loaded; onItemClick indexes it by position, so it must be the same
     * list the adapter was given.
     */
    private ArrayList<EventoCalendario> eventosDia;
    private AdaptadorControles adapter;
    /**
     * Date sent to getCalendario in year-month-day form with zero-padded month and day, while
     * editTextFecha shows the same date as day/month/year.
     */
    private String fechaSeleccionada;
    private Cliente cliente;
    private Sesion sesion;
    /**
     * Kept from onCreateOptionsMenu so volverRonda and TareaObtenerRonda can toggle the infoRonda
     * item; both assume the menu has already been created.
     */
    private Menu menu;
    private RelativeLayout layoutFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Round last loaded by TareaObtenerRonda, passed to DialogRonda when the info menu item is
     * chosen.
     */
    private Control_Rondas rondaSeleccionada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controles_servicios);
        fragmentManager = getSupportFragmentManager();
        sesion=Sesion.GetInstance(this);
        Intent intent = getIntent();
        // The launching intent must carry a Cliente under "cliente", because getNombre is called
        // on it straight away.
        cliente = (Cliente) intent.getSerializableExtra("cliente");
        setTitle("Controles en " + cliente.getNombre());
        layoutFragment = (RelativeLayout) findViewById(R.id.fragmentMenu);
        editTextFecha = (EditText) findViewById(R.id.etFecha);
        lvControles = (ListView) findViewById(R.id.listaControles);
        editTextFecha.setOnClickListener(this);
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1; day 5 with MONTH 2 gives "05/03/" plus the
        // year for display, and the year followed by "-03-05" for the request.
        String date = twoDigits(day) + "/" + twoDigits(month+1) + "/" + year;
        editTextFecha.setText(date);
        fechaSeleccionada = year + "-" + twoDigits(month+1) + "-" + twoDigits(day);
        lvControles.setOnItemClickListener(this);
        // The first load runs at once for today's date.
        new TareaObtenerControles().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu=menu;
        getMenuInflater().inflate(R.menu.menu_controles_servicios, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.etFecha:
                mostrarCalendario();
                break;
            default:break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position maps directly into eventosDia, the list that backs the adapter.
        EventoCalendario ecSeleccionado = eventosDia.get(position);
        // Only "R" rows start a network request; "I" and "N" just show a toast and any other code
        // does nothing.
        switch (ecSeleccionado.getTipo_control()) {
            case "I":
                Toast.makeText(this, "Inicio/Fin servicio", Toast.LENGTH_LONG).show();
                break;
            case "R":
                TareaObtenerRonda tor = new TareaObtenerRonda();
                tor.execute(ecSeleccionado);
                break;
            case "N":
                Toast.makeText(this, "Control novedades", Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CAD cad= new CAD(this);
        switch (item.getItemId()){
            case R.id.infoRonda:
                // rondaSeleccionada stays null until a round has loaded; the infoRonda item is set
                // visible only after TareaObtenerRonda assigns it.
                DialogRonda dialogRonda = new DialogRonda(this, rondaSeleccionada, cad);
                dialogRonda.show();
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    public Menu getMenu(){
        return menu;
    }

    private FragmentRonda getFragmentRonda(){
        // Looks up the fragment in the fragmentMenu container, the same container
        // TareaObtenerRonda replaces into.
        return (FragmentRonda) getSupportFragmentManager().findFragmentById(R.id.fragmentMenu);
    }

    /**
     * Has the public, single-View-parameter signature that a layout onClick attribute requires,
     * and passes the action on to the visible FragmentRonda.
     */
    public void volverFragment(View view){
        FragmentRonda fragmentRonda = getFragmentRonda();
        fragmentRonda.volver();
    }

    public void mostrarCalendario() {
        DatePickerDialog.OnDateSetListener setListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The picker also gives a zero-based month, so it is formatted exactly as in
                // onCreate.
                String date = twoDigits(dayOfMonth) + "/" + twoDigits(month+1) + "/" + year;
                editTextFecha.setText(date);
                fechaSeleccionada = year + "-" + twoDigits(month+1) + "-" + twoDigits(dayOfMonth);
                // Each new date triggers a fresh fetch, and its result replaces the adapter.
                new TareaObtenerControles().execute();
            }
        };
        DatePickerFragment datePicker = DatePickerFragment.newInstance(setListener);
        datePicker.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Pads single-digit values with a leading zero: 7 gives "07", 12 gives "12".
     */
    private String twoDigits(int number) {
        if(number<=9)
            return "0"+number;
        else
            return String.valueOf(number);
    }

    /**
     * Hides the round fragment instead of removing it, collapses its container, restores the list
     * title and hides the infoRonda item again.
     */
    public void volverRonda(){
        FragmentRonda fragmentRonda = getFragmentRonda();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(fragmentRonda);
        fragmentTransaction.commit();
        layoutFragment.setVisibility(View.GONE);
        setTitle("Controles en " + cliente.getNombre());
        menu.findItem(R.id.infoRonda).setVisible(false);
    }

    @Override
    public void onBackPressed() {
        // While a round is open, back only closes it; a second back finishes the activity.
        if(layoutFragment.getVisibility()== View.VISIBLE){
            volverRonda();
        }else {
            finish();
        }
    }

    // Perceived brightness of a "#RRGGBB" colour
    public boolean esColorClaro(String color){
        // Expects "#" followed by six hex digits, taking two characters each for red, green and
        // blue.
        int red = Integer.parseInt(color.substring(1,3), 16);
        int green = Integer.parseInt(color.substring(3,5), 16);
        int blue = Integer.parseInt(color.substring(5,7), 16);
        // Weights per thousand; "#FF0000" gives 76245/1000 = 76, which is dark, so text turns
        // white, and "#808080" gives exactly 128, which counts as light because the test is
        // inclusive.
        int res = ((red*299) + (green*587) + (blue*114)) / 1000;
        return res >= 128;
    }

    private class TareaObtenerControles extends AsyncTask<String, Void, ArrayList<EventoCalendario>> {

        @Override
        protected ArrayList<EventoCalendario> doInBackground(String... strings) {
            WebService wdb = new WebService(Controles_Servicios.this);
            // Runs off the main thread and reads the shared sesion, cliente and fechaSeleccionada
            // fields as they are when the task runs.
            return wdb.getCalendario(sesion.getImei(), cliente.getId(), fechaSeleccionada);
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable progress dialog, stored in the shared dialogoWait field and dismissed
            // in onPostExecute or onCancelled.
            dialogoWait = ProgressDialog.show(Controles_Servicios.this, getString(R.string.espere),
                    getString(R.string.contactando), true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onCancelled() {
            dialogoWait.dismiss();
        }

        @Override
        protected void onPostExecute(ArrayList<EventoCalendario> resultado) {
            dialogoWait.dismiss();
            // A null result leaves eventosDia null, but the list gets an empty adapter, so no rows
            // exist that could be clicked.
            eventosDia = resultado;
            if (resultado != null) {
                adapter = new AdaptadorControles(Controles_Servicios.this, resultado);
            }else{
                ArrayList<EventoCalendario> lista = new ArrayList<EventoCalendario>();
                adapter = new AdaptadorControles(Controles_Servicios.this, lista);
            }
            lvControles.setAdapter(adapter);
        }
    }

    private class TareaObtenerRonda extends AsyncTask<EventoCalendario, Void, Long>{
        /**
         * Keeps the event passed to execute so onPostExecute can use its id, control_id and start
         * date.
         */
        private EventoCalendario e;
        @Override
        protected Long doInBackground(EventoCalendario... eventosCalendario) {
            WebService wdb=new WebService(Controles_Servicios.this);
            e=eventosCalendario[0];
            // getRonda returns a Long; onPostExecute treats only a positive value as success.
            Long resultado=wdb.getRonda(sesion.getImei(), e);
            return resultado;
        }

        @Override
        protected void onPreExecute() {
            dialogoWait=ProgressDialog.show(Controles_Servicios.this, getString(R.string.espere),
                    getString(R.string.contactando), true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onCancelled() {
            dialogoWait.dismiss();
        }

        @Override
        protected void onPostExecute(Long resultado) {
            dialogoWait.dismiss();
            // Zero or a negative value only dismisses the dialog and leaves the list on screen.
            if (resultado > 0){
                CAD cad=new CAD(Controles_Servicios.this);
                // The event is processed in CAD first; the round is then read back by control_id
                // and start date.
                cad.procesaEventoCalendario(e.getId());
                // onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
                // immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Control_Rondas control_rondas = cad.getControlRonda(e.getControl_id(), e.getFecha_inicio());
                        rondaSeleccionada = control_rondas;
                        FragmentRonda fragmentRonda=FragmentRonda.newInstance(control_rondas);
                        fragmentTransaction = fragmentManager.beginTransaction();
                        // replace swaps out any fragment from an earlier round, including one that
                        // volverRonda hid, before showing the new one.
                        fragmentTransaction.replace(R.id.fragmentMenu, fragmentRonda);
                        fragmentTransaction.show(fragmentRonda);
                        fragmentTransaction.commit();
                        layoutFragment.setVisibility(View.VISIBLE);
                        menu.findItem(R.id.infoRonda).setVisible(true);
                    }
                });
                Log.d("RONDAS", "Evento ronda de calendario procesado correctamente");
            }
        }
    }

    /**
     * Renders one EventoCalendario per row, inflating a new view on every call instead of reusing
     * convertView.
     */
    class AdaptadorControles extends ArrayAdapter {
        Activity context;
        ArrayList<EventoCalendario> controles;

        AdaptadorControles(Activity context, ArrayList<EventoCalendario> controles) {
            super(context, R.layout.control, controles);
            this.context = context;
            this.controles = controles;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View item = inflater.inflate(R.layout.control_servicios, null);
            TextView tvNombre = (TextView) item.findViewById(R.id.tvNombre);
            TextView tvTipo = (TextView) item.findViewById(R.id.tvTipo);
            TextView tvInicio = (TextView) item.findViewById(R.id.tvInicio);
            TextView tvFin = (TextView) item.findViewById(R.id.tvFin);
            TextView labelInicio = (TextView) item.findViewById(R.id.labelFechaDesde);
            TextView labelFin = (TextView) item.findViewById(R.id.labelFechaHasta);
            EventoCalendario ec = controles.get(position);
             // The raw type code is set first; the switch below replaces it for the known codes,
             // so an unknown code is shown as is.
             tvTipo.setText(ec.getTipo_control());
            // Dates are read as a date and a time separated by a space; "yyyy-03-05 14:30:00"
            // becomes "05/03 14:30", using the day, the month and the first five characters of the
            // time.
            String[] inicio = ec.getFecha_inicio().split(" ");
            String[] datoInicio = inicio[0].split("-");
            String fechaInicio = datoInicio[2] + "/" + datoInicio[1] + " " + inicio[1].substring(0, 5);
            String[] fin = ec.getFecha_fin().split(" ");
            String[] datoFin = fin[0].split("-");
            String fechaFin = datoFin[2] + "/" + datoFin[1] + " " + fin[1].substring(0, 5);
            tvInicio.setText(fechaInicio);
            tvFin.setText(fechaFin);
            tvNombre.setText(ec.getNombre());

            // An empty colour string means the row has no colour; otherwise the colour sets the
            // background, and esColorClaro picks black or white text for contrast.
            if (!ec.getColor().isEmpty()) {
                item.setBackgroundColor(Color.parseColor(ec.getColor().toLowerCase()));
                if (esColorClaro(ec.getColor())) {
                    //El color del texto será negro
                    tvNombre.setTextColor(Color.BLACK);
                    tvTipo.setTextColor(Color.BLACK);
                    labelInicio.setTextColor(Color.BLACK);
                    labelFin.setTextColor(Color.BLACK);
                    tvInicio.setTextColor(Color.BLACK);
                    tvFin.setTextColor(Color.BLACK);
                } else {
                    //El color del texto será blanco
                    tvNombre.setTextColor(Color.WHITE);
                    tvTipo.setTextColor(Color.WHITE);
                    labelInicio.setTextColor(Color.WHITE);
                    labelFin.setTextColor(Color.WHITE);
                    tvInicio.setTextColor(Color.WHITE);
                    tvFin.setTextColor(Color.WHITE);
                }
            }else{
                // Rows without a colour alternate: even positions get color_fondo and odd ones
                // keep the layout background, and any failure to read the colour is ignored.
                if(position%2==0){
                    try {
                        item.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_fondo, null));
                    }catch (Exception e){
                    }
                }
            }

            // "I" rows show only a start date, hiding the end fields; since each row is freshly
            // inflated, the hidden state never carries over to other rows.
            switch (ec.getTipo_control()) {
                case "I":
                    tvTipo.setText("Inicio/Fin Servicio");
                    labelInicio.setText("Fecha:");
                    labelFin.setVisibility(View.GONE);
                    tvFin.setVisibility(View.GONE);
                    break;
                case "R":
                    tvTipo.setText("Ronda");
                    break;
                case "N":
                    tvTipo.setText("Control Novedades");
                    break;
            }
            return (item);
        }
    }
}
