/*
 * Shows a menu for the client at the current point and sends each button tap to the matching
 * action. `newInstance` packs the client, the point and the manual flag into the arguments, and
 * `onCreate` reads them back. Inflating the layout does not bind any buttons. That happens only
 * when `mostrarMenuCliente` runs: on the main thread it looks up the views, wires the listeners,
 * hides buttons by session module and starts a background fetch of open incidents.
 * `setPuntoActual` and `actualizaLecturaEnviada` write to views that exist only after that
 * binding, so `mostrarMenuCliente` must run first. Two AsyncTasks do network work: one fetches
 * client info behind a progress dialog, the other fills the open-incident list and its counter.
 */
package com.midavex.nfc.servicios;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.Utils;
import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogInfo;
import com.midavex.clases.DialogPuntos;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Control_Rondas;
import com.midavex.clases.Entidades.IncidenciaCliente;
import com.midavex.clases.Entidades.InfoCliente;
import com.midavex.clases.Entidades.Punto;
import com.midavex.clases.Entidades.PuntoActual;
import com.midavex.nfc.InfoActivity;
import com.midavex.nfc.ListadoIncidenciasCliente;
import com.midavex.nfc.NuevaObservacion;
import com.midavex.nfc.R;
import com.midavex.nfc.VisitasActivity;
import com.midavex.nfc.control_items.ControlItemsActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as the click listener for every menu button, so all taps go through the single `onClick`
 * switch below.
 */
public class FragmentClienteServicios extends Fragment implements View.OnClickListener{


    // Variables globales
    private static final String CLIENTE = "cliente";
    /**
     * Argument keys; `newInstance` and `onCreate` must use the same keys for the values to come
     * back.
     */
    private static final String MANUAL= "manual";
    private static final String PUNTO= "punto";

    // Contexto para mensajes
    private Context ctx;
    /**
     * Supplies the module flags that decide which buttons show, plus the IMEI and login data sent
     * to other screens.
     */
    private Sesion sesion;

    // Cliente del punto actual
    private Cliente clienteActual;
    /**
     * The tag and familia of this point are used to look up the stored Punto through CAD;
     * `setPuntoActual` replaces it.
     */
    private PuntoActual puntoActual;

    private Control_Rondas rondaEnCurso;
    /**
     * When false, the change-point button is hidden.
     */
    private boolean manual;
    /**
     * These stay null until the runnable in `mostrarMenuCliente` has run, and their click
     * listeners are also set there.
     */
    private LinearLayout btRondas, btParte, btObservaciones, btCambiarPunto, btVolver, btIncidenciasCliente;
    private LinearLayout btNotificarIncid;
    private TextView incidsAbiertas;
    private ImageView imgEstado;

    /**
     * Null until the open-incidents task finishes; `abrirGestionIncids` checks for both null and
     * empty.
     */
    private ArrayList<IncidenciaCliente> incidenciasCliente;

    private TextView textCliente;
    private TextView textPunto;
    /**
     * Posting to this main-looper handler lets the public methods be called from any thread and
     * still touch views safely.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public FragmentClienteServicios() {

    }

    /**
     * Storing the values in the arguments Bundle lets the framework restore them when it recreates
     * the fragment. Cliente and PuntoActual must be Serializable.
     */
    public static FragmentClienteServicios newInstance(Cliente cliente, PuntoActual p, boolean manual) {
        FragmentClienteServicios fragment = new FragmentClienteServicios();
        Bundle args = new Bundle();
        args.putSerializable(CLIENTE, cliente);
        args.putSerializable(PUNTO, p);
        args.putBoolean(MANUAL, manual);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the client and point fields stay null, so the fragment has to be built
        // through `newInstance`.
        if (getArguments() != null) {
            clienteActual = (Cliente) getArguments().getSerializable(CLIENTE);
            puntoActual = (PuntoActual) getArguments().getSerializable(PUNTO);
            manual = getArguments().getBoolean(MANUAL);
        }
        // Keeps the context from `onCreate` for later dialogs, intents and the Sesion lookup.
        ctx = getContext();
        sesion = Sesion.GetInstance(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_menu_cliente_servicios, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Returning true consumes any touch that reaches the root without a child handling it, so
        // taps on empty areas don't fall through to views behind this fragment.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btCambiarPunto:
                cambiarPunto();
                break;
            case R.id.btVolver:
                ocultar();
                break;
            case R.id.btObservaciones:
                enviarObservaciones();
                break;
            // The id `btPar` is the part button, bound as `btParte`.
            case R.id.btPar:
                enviarParte();
                break;
            // Rounds only show an under-construction notice.
            case R.id.btRondas:
                Utils.enConstruccion(ctx);
                break;
            case R.id.btIncidenciasCliente:
                abrirGestionIncids();
                break;
            case R.id.btNotificarIncid:
                nuevaIncidencia();
                break;
        }
    }

    /**
     * Casts the host activity, so this fragment must live inside Principal_Servicios.
     */
    public void nuevaIncidencia(){
        ((Principal_Servicios)getActivity()).abrirIncidencias();
    }

    public void abrirGestionIncids(){
        // Does nothing when there are no incidents; the button is normally hidden in that case by
        // the incident task.
        if(incidenciasCliente!=null && incidenciasCliente.size()>0) {
            Intent myIntent = new Intent(getContext(), ListadoIncidenciasCliente.class);
            myIntent.putExtra("incidencias", incidenciasCliente);
            myIntent.putExtra("imei", sesion.getImei());
            CAD cad = new CAD(getContext());
            myIntent.putExtra("nombreCliente", clienteActual.getNombre());
            // The point name comes from the local store via tag and familia, not from the
            // PuntoActual object.
            myIntent.putExtra("nombrePunto", cad.getPuntoTag(puntoActual.getTag(),puntoActual.getFamilia()).getNombre());
            startActivity(myIntent);
        }
    }



    /**
     * Stores the new point at once but posts the label change. The runnable reads the field when
     * it runs, so if two calls arrive in a row the label shows the latest point. `textPunto` must
     * already be bound.
     */
    public void setPuntoActual(PuntoActual puntoActual) {
        this.puntoActual = puntoActual;
        CAD cad = new CAD(ctx);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                textPunto.setText(cad.getPuntoTag(FragmentClienteServicios.this.puntoActual.getTag(), FragmentClienteServicios.this.puntoActual.getFamilia()).getNombre());
            }
        });
    }

    /**
     * Binds the views on every call, refreshes the texts and visibilities, then makes the fragment
     * visible. Every step runs in one posted runnable so the view work happens on the main thread.
     */
    public void mostrarMenuCliente(boolean mostrar){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                btRondas = getView().findViewById(R.id.btRondas);
                btParte = getView().findViewById(R.id.btPar);
                btObservaciones = getView().findViewById(R.id.btObservaciones);
                btCambiarPunto = getView().findViewById(R.id.btCambiarPunto);
                btNotificarIncid = getView().findViewById(R.id.btNotificarIncid);
                btVolver = getView().findViewById(R.id.btVolver);
                btIncidenciasCliente = getView().findViewById(R.id.btIncidenciasCliente);
                incidsAbiertas = getView().findViewById(R.id.incids_abiertas);
                textCliente = getView().findViewById(R.id.textCliente);
                textPunto = getView().findViewById(R.id.textPunto);
                imgEstado = getView().findViewById(R.id.estadoLectura);

                // Tapping the client name fetches client info from the server; tapping the point
                // name shows the point's stored info.
                textCliente.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        obtenerInfoCliente();
                    }
                });
                textPunto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        obtenerInformacion();
                    }
                });

                rondaEnCurso = null;

                Date hoy = new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String sfecha = format.format(hoy);

                // All seven buttons get this fragment as their listener. A new button needs an
                // entry here and a case in `onClick`.
                View[] botones = new View[7];
                botones[0] = btParte;
                botones[1] = btRondas;
                botones[2] = btVolver;
                botones[3] = btCambiarPunto;
                botones[4] = btObservaciones;
                botones[5] = btIncidenciasCliente;
                botones[6] = btNotificarIncid;

                for(View b:botones){
                    b.setOnClickListener(FragmentClienteServicios.this);
                }


                // These lines only ever set GONE, never VISIBLE, so a button hidden once stays
                // hidden on later calls to this method.
                if (!sesion.tieneModuloPartes()) {
                    btParte.setVisibility(View.GONE);
                }

                if (!sesion.tieneModuloObservaciones()) {
                    btObservaciones.setVisibility(View.GONE);
                }
                if (!sesion.tieneModuloIncidencias()) {
                    btNotificarIncid.setVisibility(View.GONE);
                }

                // Changing the point by hand is offered only when the fragment was opened in
                // manual mode.
                if (!manual) {
                    btCambiarPunto.setVisibility(View.GONE);
                }

                CAD cad = new CAD(getContext());
                textPunto.setText(cad.getPuntoTag(puntoActual.getTag(), puntoActual.getFamilia()).getNombre());
                textCliente.setText(clienteActual.getNombre());

                // Without the incident-manager feature no fetch runs, and the incidents button
                // keeps whatever visibility the layout gave it.
                if(sesion.tieneGestorIncid()){
                    new TareaObtenerIncidenciasAbiertas().execute();
                }
                // Called last so the menu appears only after its texts and buttons are set.
                mostrar();
            }
        });





    }

    /**
     * Passes the whole client object under the "cliente" extra for the visits screen.
     */
    public void abrirVisitas(){
        Intent intent = new Intent(getContext(), VisitasActivity.class);
        CAD cad = new CAD(getContext());
        intent.putExtra("cliente",clienteActual);
        startActivity(intent);
    }

    public void abrirControlItems(){
        Intent intent = new Intent(getContext(), ControlItemsActivity.class);
        CAD cad = new CAD(getContext());
        intent.putExtra("cliente",clienteActual);
        startActivity(intent);
    }

    /**
     * Starts another installed app through its launch intent and hands it a JSON string under
     * "datosLogin" with the serial number, user, password, client and point. When that package is
     * not installed, `getLaunchIntentForPackage` returns null, the `putExtra` call throws, and the
     * catch shows an install prompt instead.
     */
    public void abrirTareas(){
        try {
            Intent i = getContext().getPackageManager()
                    .getLaunchIntentForPackage("com.vigtrabajos.nfc");

            JSONObject response = new JSONObject();
            response.put("nserie",sesion.getNserie());
            response.put("user",sesion.getUser());
            response.put("password",sesion.getPassword());
            response.put("cliente",clienteActual);
            response.put("punto",puntoActual);

            i.putExtra("datosLogin", response.toString());

            // NEW_TASK starts the other app in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }catch (Exception e){
            String mensaje = getString(R.string.registro_trabajos) + ":<br><br><a href='https://play.google.com/store/apps/details?id=com.vigtrabajos.nfc'>Vigilant Presencia y Tareas</a>";

            // LinkMovementMethod makes the anchor in the HTML message tappable inside the dialog.
            TextView tv = new TextView(getContext());
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setPadding(100, 100, 100, 100);
            tv.setText(Html.fromHtml(mensaje));

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.no_instalada))
                    .setView(tv)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.show();
        }
    }

    /**
     * Shows the info dialog only when the stored point exists and has non-empty info text;
     * otherwise the tap does nothing.
     */
    public void obtenerInformacion(){
        CAD cad = new CAD(getContext());
        Punto p = cad.getPuntoTag(puntoActual.getTag(),puntoActual.getFamilia());
        if(p != null && p.getInfo()!= null && !p.getInfo().equals("")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    new DialogInfo(getContext(), p).show();
                }
            });
        }
    }

    public void obtenerInfoCliente(){
        new TareaObtenerInfoCliente().execute();
    }

    public void enviarParte(){
        ((Principal_Servicios)getActivity()).enviarParte();
    }

    public void ocultar(){
        getView().setVisibility(View.GONE);
    }

    public void mostrar(){
        getView().setVisibility(View.VISIBLE);
    }
    public void enviarObservaciones(){
        Intent myIntent = new Intent(ctx, NuevaObservacion.class);
        startActivity(myIntent);
    }

    /**
     * Lists the points of the current client from the local store. The dialog title is the client
     * name looked up again by id, which is cast to int.
     */
    public void cambiarPunto(){
        CAD cad = new CAD(getContext());
        ArrayList<Punto> puntos= cad.getPuntosCliente(clienteActual.getId());

        DialogPuntos dialogPuntos = new DialogPuntos(getActivity(),puntos,cad,cad.getCliente((int)clienteActual.getId()).getNombre());
        dialogPuntos.show();
    }

    public void obtenerControles(){
        Intent myIntent = new Intent(ctx, Controles_Servicios.class);
        myIntent.putExtra("cliente",clienteActual);
        startActivity(myIntent);
    }

    /**
     * Sets the read-status icon: a check tinted dark green when the reading was sent, a warning
     * tinted yellow when not. MULTIPLY mode blends the colour into the icon.
     */
    public void actualizaLecturaEnviada(boolean enviado){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(enviado) {
                    imgEstado.setImageDrawable(ctx.getDrawable(R.drawable.baseline_check_24));
                    imgEstado.setColorFilter(ContextCompat.getColor(ctx, R.color.color_green_dark), PorterDuff.Mode.MULTIPLY);
                }else{
                    imgEstado.setImageDrawable(ctx.getDrawable(R.drawable.baseline_warning_24));
                    imgEstado.setColorFilter(ContextCompat.getColor(ctx, R.color.color_yellow), PorterDuff.Mode.MULTIPLY);
                }
            }
        });
    }

    /**
     * Fetches client details from the web service while a progress dialog is shown. Both the
     * dialog and the result handling run on the main thread.
     */
    private class TareaObtenerInfoCliente extends AsyncTask<Void, Void, InfoCliente> {
        private Dialog dialogoWait;

        @Override
        protected InfoCliente doInBackground(Void... params) {
            WebService servicioWeb = new WebService(getContext());
            InfoCliente info = servicioWeb.getInfoCliente(clienteActual.getId());
            return info;
        }

        @Override
        protected void onPreExecute() {
            // The indeterminate progress dialog is created here and dismissed in both
            // `onPostExecute` and `onCancelled`.
            dialogoWait = ProgressDialog.show(getContext(), getString(R.string.espere), getString(R.string.contactando), true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {
            if (dialogoWait != null && dialogoWait.isShowing()) {
                dialogoWait.dismiss();
            }
        }

        @Override
        protected void onPostExecute(InfoCliente resultado) {
            if (dialogoWait != null && dialogoWait.isShowing()) {
                dialogoWait.dismiss();
            }

            // Four outcomes are possible. A null result or info "-1" shows a connection-error
            // dialog, an empty string shows a no-info dialog, and any other text opens
            // InfoActivity. For example, "-1" leads to the error dialog, not to InfoActivity.
            if (resultado!=null) {
                String info = resultado.getInfo(getContext());
                if(info.equals("")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.noInfo);
                    builder.setMessage(R.string.noInfoDetalle);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The dialogs in this task can't be cancelled, so they close only through the
                    // accept button.
                    builder.setCancelable(false);
                    builder.create().show();
                }else if(info.equals("-1")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.error);
                    builder.setMessage(R.string.error_conexion);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.create().show();
                }else {
                    CAD cad = new CAD(getContext());
                    InfoActivity.start(getContext(), clienteActual.getNombre(), resultado);
                }
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.error_conexion);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        }
    }

    /**
     * Fetches the open incidents for this client and point. The query uses the stored point's id,
     * not its tag.
     */
    private class TareaObtenerIncidenciasAbiertas extends AsyncTask<Void, Void, ArrayList<IncidenciaCliente>> {

        @Override
        protected ArrayList<IncidenciaCliente> doInBackground(Void... params) {
            CAD cad = new CAD(getContext());

            WebService servicioWeb = new WebService(getContext());
            ArrayList<IncidenciaCliente> lista = servicioWeb.getIncidenciasCliente(clienteActual.getId(), cad.getPuntoTag(puntoActual.getTag(), puntoActual.getFamilia()).getId(), sesion.getImei());
            return lista;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(ArrayList<IncidenciaCliente> resultado) {
            // Keeps the list for `abrirGestionIncids` and sets the counter. For example, three
            // incidents make the button visible with "3"; an empty list hides it.
            incidenciasCliente = resultado;
            if(incidenciasCliente.size()>0) {
                btIncidenciasCliente.setVisibility(View.VISIBLE);
                incidsAbiertas.setText(String.valueOf(incidenciasCliente.size()));
            }else{
                btIncidenciasCliente.setVisibility(View.GONE);
            }
        }
    }
}
