/*
 * Shows a client menu for the current point. It reads the client, the point and a manual flag from
 * its arguments and looks up point, round and novedad data in the local store through CAD. Its
 * buttons either call the hosting Principal_Seguridad activity or start other activities and
 * dialogs. mostrarMenuCliente is the only place that binds the views, so the button handlers and
 * the public UI updaters need it to have run first. Public UI changes are posted to a main-looper
 * Handler, and two AsyncTasks fetch open incidents and client information from the web service.
 */
package com.midavex.nfc.seguridad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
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

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogInfo;
import com.midavex.clases.DialogPuntos;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Control_Rondas;
import com.midavex.clases.Entidades.IncidenciaCliente;
import com.midavex.clases.Entidades.InfoCliente;
import com.midavex.clases.Entidades.Punto;
import com.midavex.clases.Entidades.PuntoActual;
import com.midavex.nfc.FirstTime;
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
 * The fragment is its own View.OnClickListener, so every menu button goes through the single
 * onClick dispatcher; ocultar and mostrar hide the menu by toggling the root view's visibility.
 */
public class FragmentClienteSeg extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back; changing one without the other loses that value.
     */
    private static final String CLIENTE = "cliente";
    private static final String PUNTO = "punto";
    private static final String MANUAL = "manual";
    private LinearLayout btParte;
    private LinearLayout btRondas, linearTareas;
    private LinearLayout btControlItems;
    private LinearLayout btObservaciones;
    private LinearLayout btVisitas;
    private LinearLayout btCambiarPunto;
    private LinearLayout btNotificarIncid;
    private LinearLayout btIntervencion;
    private LinearLayout btIncidenciasCliente;
    /**
     * Open incidents for the client and point, filled by TareaObtenerIncidenciasAbiertas and read
     * by abrirGestionIncids; it stays null until that task completes.
     */
    private ArrayList<IncidenciaCliente> incidenciasCliente;
    private LinearLayout linearItemsVisitas;
    private Cliente clienteActual;
    private PuntoActual puntoActual;
    /**
     * Copied from the arguments; when false, mostrarMenuCliente hides the change-point button.
     */
    private boolean manual;
    private Sesion sesion;
    private Context ctx;
    private TextView tareasPendientes;
    private TextView incidsAbiertas;
    private LinearLayout btVolver;
    private TextView textCliente;
    private TextView textPunto;
    private TextView textControles;
    private ImageView imgControles;
    private ImageView imgEstado;
    private Control_Rondas rondaEnCurso;
    /**
     * Bound to the main looper so that setPuntoActual, mostrarMenuCliente and the status updaters
     * can be called from any thread while their view changes still run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public FragmentClienteSeg() {
    }

    /**
     * Keeps the state in the arguments Bundle so the framework can recreate the fragment with the
     * same client, point and flag; the client and the point are stored by serialization.
     */
    public static FragmentClienteSeg newInstance(Cliente cliente, PuntoActual puntoActual, boolean manual) {
        FragmentClienteSeg fragment = new FragmentClienteSeg();
        Bundle args = new Bundle();
        args.putSerializable(CLIENTE, cliente);
        args.putSerializable(PUNTO, puntoActual);
        args.putBoolean(MANUAL, manual);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as with the empty constructor alone, the fields stay null and false,
        // and mostrarMenuCliente then hides the menu because puntoActual is null.
        if (getArguments() != null) {
            clienteActual = (Cliente) getArguments().getSerializable(CLIENTE);
            puntoActual = (PuntoActual) getArguments().getSerializable(PUNTO);
            manual = getArguments().getBoolean(MANUAL);

        }
        // activaControles, desactivaControles, actualizaLecturaEnviada, enviarObservaciones and
        // obtenerControles all use ctx.
        ctx = getContext();
        sesion = Sesion.GetInstance(ctx);
    }

    /**
     * Replaces the current point and shows its name, looked up by tag and family, on the main
     * thread; textPunto is bound only in mostrarMenuCliente, so that method must have run first.
     */
    public void setPuntoActual(PuntoActual punto) {
        puntoActual = punto;
        CAD cad = new CAD(ctx);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                textPunto.setText(cad.getPuntoTag(puntoActual.getTag(), puntoActual.getFamilia()).getNombre());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_menu_cliente_seg, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returning true consumes every touch that reaches the root view, so taps on empty areas
        // of the menu are not passed on to views behind it; child buttons still receive their own
        // touches first.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The listeners are attached in mostrarMenuCliente, so no case
        // fires before that method has run. Parte, incidence and intervention go to the host
        // activity, and the other cases open activities or dialogs here.
        switch (v.getId()) {
            case R.id.btPar:
                enviarParte();
                break;
            case R.id.btObservaciones:
                enviarObservaciones();
                break;
            case R.id.btVolver:
                ocultar();
                break;
            case R.id.btNotificarIncid:
                nuevaIncidencia();
                break;
            case R.id.btIntervencion:
                nuevaIntervencion();
                break;
            case R.id.btRondas:
                obtenerControles();
                break;
            case R.id.btVisitas:
                abrirVisitas();
                break;
            case R.id.btControlItems:
                abrirControlItems();
                break;
            case R.id.btCambiarPunto:
                cambiarPunto();
                break;
            case R.id.btIncidenciasCliente:
                abrirGestionIncids();
                break;
        }

    }

    /**
     * Casts the host to Principal_Seguridad, so the fragment must be attached to that activity or
     * the cast throws ClassCastException.
     */
    public void nuevaIntervencion() {
        ((Principal_Seguridad) getActivity()).abrirIntervencion();
    }

    /**
     * Has the same host requirement as nuevaIntervencion.
     */
    public void nuevaIncidencia() {
        ((Principal_Seguridad) getActivity()).abrirIncidencias();
    }

    /**
     * Opens the list only when TareaObtenerIncidenciasAbiertas has delivered at least one
     * incident; before that, or with an empty result, the tap does nothing. The point name is
     * looked up again in the local store.
     */
    public void abrirGestionIncids() {
        if (incidenciasCliente != null && incidenciasCliente.size() > 0) {
            Intent intent = new Intent(getContext(), ListadoIncidenciasCliente.class);
            intent.putExtra("incidencias", incidenciasCliente);
            intent.putExtra("imei", sesion.getImei());
            CAD cad = new CAD(getContext());

            intent.putExtra("nombreCliente", clienteActual.getNombre());
            intent.putExtra("nombrePunto", cad.getPuntoTag(puntoActual.getTag(), puntoActual.getFamilia()).getNombre());
            startActivity(intent);
        }
    }

    /**
     * Builds or refreshes the menu on the main thread. With a current point it binds the views,
     * wires the buttons, hides those whose module the session lacks and shows the names. It may
     * then count ongoing items and notify, start the incident fetch and show the menu. With no
     * point it hides the menu. chequearNovedades controls only the counting and the notifications.
     */
    public void mostrarMenuCliente(boolean chequearNovedades) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (puntoActual != null) {

                    // Views are looked up again on every call; this is the first point at which
                    // the fields used by the other UI methods become non-null.
                    btRondas = (LinearLayout) getView().findViewById(R.id.btRondas);
                    btParte = (LinearLayout) getView().findViewById(R.id.btPar);
                    linearItemsVisitas = (LinearLayout) getView().findViewById(R.id.linearItemsVisitas);
                    btVisitas = (LinearLayout) getView().findViewById(R.id.btVisitas);
                    btControlItems = (LinearLayout) getView().findViewById(R.id.btControlItems);
                    btObservaciones = (LinearLayout) getView().findViewById(R.id.btObservaciones);
                    btCambiarPunto = (LinearLayout) getView().findViewById(R.id.btCambiarPunto);
                    btNotificarIncid = (LinearLayout) getView().findViewById(R.id.btNotificarIncid);
                    btVolver = (LinearLayout) getView().findViewById(R.id.btVolver);
                    btIncidenciasCliente = (LinearLayout) getView().findViewById(R.id.btIncidenciasCliente);
                    incidsAbiertas = (TextView) getView().findViewById(R.id.incids_abiertas);
                    textCliente = (TextView) getView().findViewById(R.id.textCliente);
                    textPunto = (TextView) getView().findViewById(R.id.textPunto);
                    textControles = (TextView) getView().findViewById(R.id.controles_activos);
                    imgEstado = (ImageView) getView().findViewById(R.id.estadoLectura);
                    imgControles = (ImageView) getView().findViewById(R.id.imgControles);
                    btIntervencion = (LinearLayout) getView().findViewById(R.id.btIntervencion);
                    textCliente.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            obtenerInfoCliente();
                        }
                    });

                    textPunto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            obtenerInformacion();
                        }
                    });

                    // The current time, formatted as text, is passed to getRondasEnCurso as the
                    // reference time.
                    Date date = new Date();
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String dateString = formater.format(date);


                    // Every listed button, hidden or not, gets this fragment as its listener, so
                    // onClick needs a case for each of these ids.
                    LinearLayout[] botones = {btParte, btRondas, btVolver, btCambiarPunto, btVisitas, btControlItems, btObservaciones, btIncidenciasCliente, btNotificarIncid, btIntervencion};


                    for (LinearLayout btMenu : botones)
                        btMenu.setOnClickListener(FragmentClienteSeg.this);

                    // Each missing module flag hides its button with GONE, so the layout collapses
                    // that space; nothing in this class sets these buttons back to VISIBLE.
                    if (!sesion.tieneModuloPartes()) {
                        btParte.setVisibility(View.GONE);
                    }
                    if (!sesion.tieneModuloObservaciones()) {
                        btObservaciones.setVisibility(View.GONE);
                    }
                    if (!sesion.tieneModuloRondas()) {
                        btRondas.setVisibility(View.GONE);
                    }
                    if (!sesion.tieneModuloVisitas()) {
                        btVisitas.setVisibility(View.GONE);
                    }
                    if (!sesion.tieneModuloIncidencias()) {
                        btNotificarIncid.setVisibility(View.GONE);
                    }
                    if (!sesion.tieneIntervencion()) {
                        btIntervencion.setVisibility(View.GONE);
                    }
                    if (!sesion.tieneModuloItems())
                        btControlItems.setVisibility(View.GONE);
                    // The row container is hidden only when all three flags are off; with items
                    // and intervention off but visits on, the row stays visible.
                    if (!sesion.tieneModuloItems() && !sesion.tieneModuloVisitas() && !sesion.tieneIntervencion()) {
                        linearItemsVisitas.setVisibility(View.GONE);
                    }

                    if (!manual) {
                        btCambiarPunto.setVisibility(View.GONE);
                    }

                    CAD cad = new CAD(getContext());

                    // The result of getPuntoTag is used directly, so the point's tag and family
                    // must exist in the local store.
                    textPunto.setText(cad.getPuntoTag(puntoActual.getTag(), puntoActual.getFamilia()).getNombre());
                    textCliente.setText(clienteActual.getNombre());
                    // Cuenta novedades y rondas en curso del cliente
                    if (chequearNovedades) {
                        // q counts one for any ongoing novedades plus one per ongoing round; for
                        // example, ongoing novedades and two rounds give q = 3, shown as "3" on
                        // the rounds button.
                        int q = 0;
                        if (sesion.tieneModuloNovedades() && cad.getNovedadesEnCurso(clienteActual.getId()) != null) {
                            q++;
                        }
                        // activaControles is called only inside this branch, so without the rounds
                        // module the novedades alone never light the button; a q of zero leaves
                        // the button unchanged.
                        if (sesion.tieneModuloRondas()) {

                            ArrayList<Control_Rondas> controles = cad.getRondasEnCurso(clienteActual.getId(), dateString);
                            if (controles.size() > 0) {
                                q += controles.size();
                                // Raises one notification per ongoing round, and tapping it opens
                                // the FirstTime launcher activity; all of them use notification id
                                // 2, so each notify replaces the previous one and the last round's
                                // text remains.
                                for (Control_Rondas control : controles) {
                                    Context context = getContext();
                                    Intent intent = new Intent(context, FirstTime.class);
                                    intent.setAction(Intent.ACTION_MAIN);
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    // Newer Android releases require a mutability flag on
                                    // PendingIntents; with request code 0 and FLAG_UPDATE_CURRENT,
                                    // every pass through the loop reuses and refreshes the same
                                    // PendingIntent.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                                    // From Android O a notification needs a channel; creating a
                                    // channel whose id already exists only updates its name and
                                    // description, so repeating it on each pass keeps a single
                                    // channel.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        String CHANNEL_ID = "VIGNFCRondas";
                                        CharSequence name = "Vigilant NFC";
                                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                                        mChannel.setDescription(getString(R.string.volver_app));
                                        mChannel.enableLights(false);
                                        notificationManager.createNotificationChannel(mChannel);
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                                        mBuilder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setContentTitle("Vigilant NFC").setContentText(getString(R.string.ronda_curso, control.getNombre())).setChannelId(CHANNEL_ID).setGroup("RONDAS");
                                        notificationManager.notify(2, mBuilder.build());
                                    } else {
                                        // Before channels existed the builder needs no channel id;
                                        // the content is otherwise the same.
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
                                        mBuilder.setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true).setContentTitle("Vigilant NFC").setContentText(getString(R.string.ronda_curso, control.getNombre()));
                                        notificationManager.notify(2, mBuilder.build());
                                    }
                                }
                            }
                            if (q > 0) {
                                activaControles(q);
                            }
                        }

                    }
                    // The fetch runs only when the session has the incident manager; otherwise
                    // incidenciasCliente stays null and the incidents button keeps whatever
                    // visibility the layout gives it.
                    if (sesion.tieneGestorIncid()) {
                        new TareaObtenerIncidenciasAbiertas().execute();
                    }
                    // Shown last, so the menu appears already configured.
                    mostrar();
                } else {
                    ocultar();
                }

            }
        });
    }

    /**
     * Passes the current client under the "cliente" extra, the same key that abrirControlItems and
     * obtenerControles use.
     */
    public void abrirVisitas() {
        Intent intent = new Intent(getContext(), VisitasActivity.class);
        CAD cad = new CAD(getContext());
        intent.putExtra("cliente", clienteActual);
        startActivity(intent);
    }

    public void abrirControlItems() {
        Intent intent = new Intent(getContext(), ControlItemsActivity.class);
        CAD cad = new CAD(getContext());
        intent.putExtra("cliente", clienteActual);
        startActivity(intent);
    }

    /**
     * Hands off to a separate companion app. getLaunchIntentForPackage returns null when that
     * package is not installed, so putExtra then throws, and the catch shows a dialog with a
     * clickable store link. The login data travels as one JSON string in the "datosLogin" extra,
     * with "accion" set to "tareas".
     */
    public void abrirTareas() {
        try {
            PackageManager pckManager = getContext().getPackageManager();
            Intent appLauncher = pckManager.getLaunchIntentForPackage("com.vigtrabajos.nfc");
            JSONObject datosLogin = new JSONObject();
            datosLogin.put("nserie", sesion.getNserie());
            datosLogin.put("user", sesion.getUser());
            datosLogin.put("password", sesion.getPassword());
            datosLogin.put("cliente", clienteActual);
            datosLogin.put("punto", puntoActual.getTag());
            datosLogin.put("accion", "tareas");
            appLauncher.putExtra("datosLogin", datosLogin.toString());
            appLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(appLauncher);
        } catch (Exception e) {
            // LinkMovementMethod makes the anchor in the HTML text clickable inside the dialog's
            // TextView; the padding values are in pixels.
            String mensaje = getString(R.string.registro_trabajos) + ":<br><br><a href='https://play.google.com/store/apps/details?id=com.vigtrabajos.nfc'>Vigilant Presencia y Tareas</a>";
            TextView enlace = new TextView(getContext());
            enlace.setMovementMethod(LinkMovementMethod.getInstance());
            enlace.setPadding(100, 100, 100, 100);
            enlace.setText(Html.fromHtml(mensaje));
            new AlertDialog.Builder(getContext()).setTitle(getString(R.string.no_instalada)).setView(enlace).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }
    }

    /**
     * Uses the same hand-off and fallback as abrirTareas; only the "accion" value differs, here
     * "trabajo".
     */
    public void abrirTrabajos() {
        try {
            PackageManager pckManager = getContext().getPackageManager();
            Intent appLauncher = pckManager.getLaunchIntentForPackage("com.vigtrabajos.nfc");
            JSONObject datosLogin = new JSONObject();
            datosLogin.put("nserie", sesion.getNserie());
            datosLogin.put("user", sesion.getUser());
            datosLogin.put("password", sesion.getPassword());
            datosLogin.put("cliente", clienteActual);
            datosLogin.put("punto", puntoActual.getTag());
            datosLogin.put("accion", "trabajo");
            appLauncher.putExtra("datosLogin", datosLogin.toString());
            appLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(appLauncher);
        } catch (Exception e) {
            String mensaje = getString(R.string.registro_trabajos) + ":<br><br><a href='https://play.google.com/store/apps/details?id=com.vigtrabajos.nfc'>Vigilant Presencia y Tareas</a>";
            TextView enlace = new TextView(getContext());
            enlace.setMovementMethod(LinkMovementMethod.getInstance());
            enlace.setPadding(100, 100, 100, 100);
            enlace.setText(Html.fromHtml(mensaje));
            new AlertDialog.Builder(getContext()).setTitle(getString(R.string.no_instalada)).setView(enlace).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).show();
        }
    }

    /**
     * Shows the info dialog only when the local point exists and has non-empty info text;
     * otherwise the tap on the point name does nothing.
     */
    public void obtenerInformacion() {

        CAD cad = new CAD(getContext());
        Punto p = cad.getPuntoTag(puntoActual.getTag(), puntoActual.getFamilia());
        if (p != null && p.getInfo() != null && !p.getInfo().equals("")) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogInfo dialogInfo = new DialogInfo(getContext(), p);
                    dialogInfo.show();
                }
            });
        }
    }

    /**
     * Fetches the client information off the UI thread; TareaObtenerInfoCliente.onPostExecute
     * handles the result.
     */
    public void obtenerInfoCliente() {

        new TareaObtenerInfoCliente().execute();
    }



    public void enviarParte() {
        ((Principal_Seguridad) getActivity()).enviarParte();
    }

    /**
     * getView() is null before onCreateView and after the view is destroyed, so ocultar and
     * mostrar must be called while the view exists.
     */
    public void ocultar() {
        this.getView().setVisibility(View.GONE);
    }

    public void mostrar() {
        this.getView().setVisibility(View.VISIBLE);
    }

    public void enviarObservaciones() {
        Intent intent = new Intent(ctx, NuevaObservacion.class);
        startActivity(intent);
    }

    /**
     * Lists every point of the current client from the local store so the user can pick another;
     * the client name is read again from the store by its id, cast to int.
     */
    public void cambiarPunto() {
        CAD cad = new CAD(getContext());
        ArrayList<Punto> puntos = cad.getPuntosCliente(clienteActual.getId());
        DialogPuntos dialog = new DialogPuntos(getActivity(), puntos, cad, cad.getCliente((int) clienteActual.getId()).getNombre());
        dialog.show();
    }

    /**
     * Shows the count of ongoing items on the rounds button and turns it green; desactivaControles
     * reverses each of these changes. Any exception, such as one from views not yet bound by
     * mostrarMenuCliente, is swallowed inside the posted runnable, so it never reaches the main
     * thread's loop.
     */
    public void activaControles(int qControles) {
        final int cantidad = qControles;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    textControles.setText("" + cantidad);
                    textControles.setVisibility(View.VISIBLE);
                    imgControles.setVisibility(View.GONE);
                    btRondas.setBackgroundColor(ctx.getColor(R.color.color_green_dark));
                } catch (Exception e) {
                }
            }
        });
    }

    public void desactivaControles() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    textControles.setVisibility(View.GONE);
                    imgControles.setVisibility(View.VISIBLE);
                    btRondas.setBackgroundColor(ctx.getColor(R.color.color_azul_vigilant));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Opens the security controls screen for the current client; the count shown by
     * activaControles is not passed on.
     */
    public void obtenerControles() {
        Intent intent = new Intent(ctx, Controles_Seguridad.class);
        intent.putExtra("cliente", clienteActual);
        startActivity(intent);
    }

    /**
     * Sets the status icon: a green check when the flag is true, a yellow warning otherwise.
     * MULTIPLY tints the drawable with that colour, and failures are swallowed just as in
     * activaControles.
     */
    public void actualizaLecturaEnviada(boolean lecturaCompleta) {
        final boolean completa = lecturaCompleta;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (completa) {
                        imgEstado.setImageDrawable(ctx.getDrawable(R.drawable.baseline_check_24));
                        imgEstado.setColorFilter(ContextCompat.getColor(ctx, R.color.color_green_dark), PorterDuff.Mode.MULTIPLY);

                    } else {
                        imgEstado.setImageDrawable(ctx.getDrawable(R.drawable.baseline_warning_24));
                        imgEstado.setColorFilter(ContextCompat.getColor(ctx, R.color.color_yellow), PorterDuff.Mode.MULTIPLY);
                    }
                } catch (Exception e) {

                }
            }
        });
    }



    /**
     * Loads the open incidents for the current client and point from the web service and shows or
     * hides the incidents button with their count.
     */
    private class TareaObtenerIncidenciasAbiertas extends AsyncTask<Void, Void, ArrayList<IncidenciaCliente>> {


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<IncidenciaCliente> doInBackground(Void... voids) {
            CAD cad = new CAD(getContext());
            // Runs off the UI thread; the point id comes from the local store lookup by tag and
            // family, and the IMEI comes from the session.
            return new WebService(getContext()).getIncidenciasCliente(clienteActual.getId(), cad.getPuntoTag(puntoActual.getTag(), puntoActual.getFamilia()).getId(), sesion.getImei());
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final ArrayList<IncidenciaCliente> res) {
            // The result is stored even when empty so that abrirGestionIncids sees the latest one;
            // with zero incidents the button is hidden, and with 4 it is shown and reads "4".
            incidenciasCliente = res;
            if (incidenciasCliente.size() > 0) {
                btIncidenciasCliente.setVisibility(View.VISIBLE);
                incidsAbiertas.setText(String.valueOf(incidenciasCliente.size()));
            } else {
                btIncidenciasCliente.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Fetches the client information while an indeterminate progress dialog is shown.
     */
    private class TareaObtenerInfoCliente extends AsyncTask<Void, Void, InfoCliente> {

        private Dialog dialogoWait;

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts, and dismissed in both
            // onPostExecute and onCancelled.
            dialogoWait = ProgressDialog.show(getContext(), getString(R.string.espere), getString(R.string.contactando), true);

        }

        @Override
        protected InfoCliente doInBackground(Void... voids) {
            return new WebService(getContext()).getInfoCliente(clienteActual.getId());
        }

        @Override
        protected void onCancelled() {
            if (dialogoWait != null && dialogoWait.isShowing()) {
                dialogoWait.dismiss();
            }
        }

        @Override
        protected void onPostExecute(final InfoCliente res) {
            if (dialogoWait != null && dialogoWait.isShowing()) {
                dialogoWait.dismiss();
            }
            // An empty info string means there is nothing to show, "-1" is reported like a null
            // result as a connection error, and any other text opens InfoActivity with the full
            // result.
            if (res != null) {
                String infoPunto = res.getInfo(getContext());
                if (infoPunto.equals("")) {
                    AlertDialog.Builder dialogAlerta = new AlertDialog.Builder(getContext());
                    dialogAlerta.setTitle(R.string.noInfo);
                    dialogAlerta.setMessage(R.string.noInfoDetalle);
                    dialogAlerta.setIcon(android.R.drawable.ic_dialog_info);
                    dialogAlerta.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Not cancelable, so the dialog can be closed only through the accept button.
                    dialogAlerta.setCancelable(false);
                    dialogAlerta.create().show();
                } else if (infoPunto.equals("-1")) {
                    AlertDialog.Builder dialogAlerta = new AlertDialog.Builder(getContext());
                    dialogAlerta.setTitle(R.string.error);
                    dialogAlerta.setMessage(R.string.error_conexion);
                    dialogAlerta.setIcon(android.R.drawable.ic_dialog_alert);
                    dialogAlerta.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogAlerta.setCancelable(false);
                    AlertDialog dialog = dialogAlerta.create();
                    dialog.show();
                } else {

                    CAD cad = new CAD(getContext());
                    InfoActivity.start(getContext(), clienteActual.getNombre(), res);

                }
            } else {
                // A null result gets the same connection error dialog as "-1".
                AlertDialog.Builder dialogAlerta = new AlertDialog.Builder(getContext());
                dialogAlerta.setTitle(R.string.error);
                dialogAlerta.setMessage(R.string.error_conexion);
                dialogAlerta.setIcon(android.R.drawable.ic_dialog_alert);
                dialogAlerta.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogAlerta.setCancelable(false);
                AlertDialog dialog = dialogAlerta.create();
                dialog.show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

}
