/*
 * Runs the guard's main screen: it records readings of client checkpoints, sends them to the
 * server and watches several timed safety checks. A reading comes from an NFC tag (foreground
 * dispatch, handled on NfcProcessThread), a scanned QR code, or a point picked by hand; each is
 * stored through CAD, sent by TareaEnviarLectura and shown in the client panel fragment. A
 * self-rescheduling 30-second TareaControlesTiempoReal runs on the UI thread and handles three
 * things: the inactivity alarm measured from lastUpdate, the deadlines of novedades check-in
 * controls, and the start and end of rounds. A held SOS button, a missed inactivity limit or a
 * missed novedades deadline each opens a countdown that ends in enviarSOS (stored alert, SMS,
 * phone call). Static fields (instancia, fragmentCliente, lastUpdate, alertadoHombreMuerto,
 * mPlayerSOS) let static helpers reach the live screen, so onCreate and onResume must set
 * instancia before any of them are used.
 */
package com.midavex.nfc.seguridad;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.PhoneStateBroadcastReceiver;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.ConfigSos;
import com.midavex.clases.DialogClientes;
import com.midavex.clases.DialogInfo;
import com.midavex.clases.DialogRonda;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Control_Novedades;
import com.midavex.clases.Entidades.Control_Rondas;
import com.midavex.clases.Entidades.EventoCalendario;
import com.midavex.clases.Entidades.Firma;
import com.midavex.clases.Entidades.Foto_Lectura;
import com.midavex.clases.Entidades.Incid;
import com.midavex.clases.Entidades.Lectura;
import com.midavex.clases.Entidades.Parte_Generado;
import com.midavex.clases.Entidades.Punto;
import com.midavex.clases.Entidades.PuntoActual;
import com.midavex.clases.Entidades.TipoIncidencia;
import com.midavex.clases.Entidades.Usuario;
import com.midavex.nfc.AcudasPendientes;
import com.midavex.nfc.FirmasActivity;
import com.midavex.nfc.FirstTime;
import com.midavex.nfc.IncidenciasProducidas;
import com.midavex.nfc.Menu_Principal;
import com.midavex.nfc.NuevaEtiqueta;
import com.midavex.nfc.NuevaIncidencia;
import com.midavex.nfc.NuevaObservacion;
import com.midavex.nfc.R;
import com.midavex.nfc.SustituirEtiqueta;
import com.midavex.nfc.TagsLeidas;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Most state lives in instance fields read and written from the UI thread, Timer threads,
 * AsyncTask workers and the NFC worker thread. The static fields hold what the static helpers
 * (setAlertadoHombreMuerto, reiniciaContador, mostrarBotonPendientes, actualizaLecturaEnviada)
 * need, so those helpers work without an instance reference.
 */
public class Principal_Seguridad extends AppCompatActivity{

    /**
     * Text view for the visible inactivity countdown. It is static so that reiniciaContador can
     * reach it, and it is null until onCreate runs, which turns reiniciaContador into a no-op
     * before then.
     */
    private static TextView _tv;

    /**
     * Set to the activity in onCreate. reiniciaContador uses it to get the Sesion singleton, and
     * getArchivoSalida uses it to find the external files directory, so neither works before
     * onCreate.
     */
    private static Context context;
    /**
     * Inactivity countdown shown in _tv. reiniciaContador cancels it and builds a new one each
     * time movement is reported.
     */
    private static CountDownTimer cuentaAtras;
    /**
     * Becomes true once the inactivity alarm fires, and the 30-second check then skips the alarm.
     * Only setAlertadoHombreMuerto resets it, so a new alarm can fire only after movement has been
     * reported again.
     */
    private static boolean alertadoHombreMuerto;
    /**
     * Method and amount of the last reported movement, as given to setAlertadoHombreMuerto.
     * TareaSOS shows both in the toast when movement cancels an automatic SOS countdown.
     */
    private static String movidoPor;
    private static float cantMovido;
    /**
     * Time of the last reported movement. The inactivity check measures the idle time from here,
     * and TareaSOS cancels an automatic countdown while this is under 60 seconds old.
     */
    private static Date lastUpdate;

    /**
     * Photo decoded in procesarFoto. An earlier bitmap is recycled before this field is reused.
     */
    private Bitmap bitmap;

    /**
     * True only while an SOS countdown started by the inactivity check is running. In that case
     * recent movement cancels the countdown; countdowns started by the button or by a novedades
     * deadline set it to false and cannot be cancelled that way.
     */
    private boolean timerAutomatico;

    FragmentTransaction fragmentTransaction;
    FragmentManager fragmentManager;

    /**
     * Request codes for the two location permission prompts. onRequestPermissionsResult matches on
     * these codes to chain the second request after the first.
     */
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;

    private RelativeLayout menuPrincipal;
    private RelativeLayout menuAcudas;

    private PhoneStateBroadcastReceiver listenerLlamadas;
    private boolean enLlamada;
    /**
     * Logo address built in loadPreferences from the server, the serial and the delegation.
     * onCreate loads it with Picasso only when delegacion is above zero.
     */
    private String URL_logo;
    private ImageView imgDelegacion;
    /**
     * Custom broadcast action. The receiver registered for it in onCreate only rechecks the acudas
     * counters.
     */
    public static final String BROADCAST = "com.midavex.nfc.android.action.broadcast";
    /**
     * The activity instance that was last created or resumed. mostrarBotonPendientes posts its UI
     * work through this instance, and does nothing while it is null.
     */
    private static Principal_Seguridad instancia;

    /**
     * Request code for CheckListActivity. When the checklist returns, onActivityResult only shows
     * a toast, whatever the result code.
     */
    public static final int REQUEST_CHECKLIST = 3;
    /**
     * Free-text observations for the service report, taken in enviarParte. It is set to empty when
     * the guard declines to add any, and TareaEnviarParte reads it from the field when storing the
     * report.
     */
    private String observacionesParte;
    /**
     * Signatures returned by FirmasActivity. Only the path of the first one is copied into
     * firmaUri for the report.
     */
    private ArrayList<Firma> firmaParte;
    private String firmaUri;

    private String pass;

    /**
     * Returns the options menu saved in onCreateOptionsMenu, which is null until the system has
     * built the menu.
     */
    public Menu getMenu() {
        return menu;
    }

    private Menu menu;
    /**
     * Telephony service and call-state listener. The listener is registered only while an SOS call
     * is placed with the speaker option on, and it unregisters itself when the call goes idle.
     */
    TelephonyManager manager;
    StatePhoneReceiver myPhoneStateListener;

    /**
     * Speaker option from Sesion. When set, an SOS call registers the call-state listener so the
     * speaker can be switched on.
     */
    private boolean altavoz;
    /**
     * Two-step call flags. enviarSOS sets callFromApp; the first OFFHOOK state turns it into
     * callFromOffHook and switches the speaker on; the next IDLE state restores normal audio.
     * Calls not started by the app never change the speaker because both flags stay false.
     */
    private boolean callFromApp;
    private boolean callFromOffHook;

    /**
     * Airplane mode state, read from settings in onCreate and kept current by the airplane
     * receiver. onResume shows the blocking dialog again for as long as it is true.
     */
    private boolean modoAvion;
    /**
     * Time of the last calendar download for the current client. A reading compares its day of
     * week, shifted one hour ahead, with this field to decide whether to fetch the next day's
     * calendar.
     */
    private Date fUltComprobacion;
    private boolean mostrandoMensajeAvion;
    private BroadcastReceiver receiver;
    private AlertDialog dialogAvion;

    /**
     * Server id of the client whose point was read last, with 0 meaning none yet. It drives the
     * service report, the calendar download, novedades and rounds, and parteRealizado treats 0 as
     * "no report needed".
     */
    private long clienteActual;


    /**
     * When true, every reading of a non-incidence point asks whether to add an observation.
     * loadPreferences forces it to false without the observaciones module.
     */
    private boolean novedadesActivo;
    private boolean controlNovedades;
    /**
     * Progress dialog shown by TareaActualizarDatosBoton during a full update. The onCancelled
     * methods of the calendar, novedades and round tasks dismiss it as well.
     */
    protected ProgressDialog dialogoWait;
    private LocationManager supervisorLocation;
    /**
     * Round shown by the infoRonda menu item. That item does nothing while this is null.
     */
    private Control_Rondas rondaEnCurso;

    private boolean isBound;
    private static Button botonPendientes;
    /**
     * Set while one tag reading is being processed, so NfcProcessThread drops any tag that arrives
     * meanwhile. It is volatile because the NFC worker thread sets it and the early-return paths
     * of procesarLecturaAutomatica and seleccionarPunto clear it.
     */
    private volatile boolean procesandoTag;
    /**
     * Output URI of the photo, read by procesarFoto when the camera result arrives.
     */
    private Uri fotoUri;

    /**
     * Notification channel id held by the activity. The round notifications use their own channel
     * id, created inline.
     */
    private String notification_channel_id = "canal_vigilant";

    /**
     * SOS channels loaded in actualizarPantallaPrincipal with the codes "S", "L" and "E". Each is
     * null when that channel is not configured, and the SOS button is hidden when all three are
     * null.
     */
    private ConfigSos configSMS;
    private ConfigSos configLlamada;
    private ConfigSos configEmail;

    //sensores del acelerometro
    private SensorManager sensorManager;

    //Configuracion SOS
    private boolean inactividad;
    /**
     * Inactivity limit in minutes, shared with the static reiniciaContador. loadPreferences sets
     * it to 0 without the SOS module, and the real-time check skips the alarm whenever it is not
     * above 0.
     */
    private static int tiempoInactividad;
    /**
     * Runs TareaActualizarSOS once a second while the SOS button is held. ACTION_UP cancels it.
     */
    private Timer timerSOS;
    /**
     * Runs TareaSOS once a second during the SOS countdown screen. It is replaced by each new
     * countdown and cancelled by cancelarSOS, by enviarSOS and by movement in TareaSOS.
     */
    private Timer timerCuentaAtrasSOS;
    /**
     * Button size saved on ACTION_DOWN before the button is enlarged, so that ACTION_UP can put
     * the same size back.
     */
    private int longitudSOS;
    private int alturaSOS;
    /**
     * Beep player for the inactivity alarm. It is static so that setAlertadoHombreMuerto can stop
     * it when movement is reported, and the previous player is released before a new alarm creates
     * another.
     */
    private static MediaPlayer mPlayerSOS;
    private AlertDialog dialogoObservaciones;
    /**
     * Reason code stored and sent with the alert: "B" is set by a completed button hold, "H" by
     * the inactivity check and "N" by a missed novedades deadline.
     */
    private String motivoSOS = "";

    //TextView para Novedades y carga de lecturas
    private TextView textActualizando;
    private TextView textUsuario;
    private TextView textNovedades;
    /**
     * Countdown of the active novedades deadline shown in textNovedades. It is cancelled when a
     * valid point is read, when the control ends, when the client changes, or when the dates
     * cannot be parsed.
     */
    private CountDownTimer countdown;

    //Botones SOS y Tiempo SOS
    private Button btSOS;
    /**
     * Remaining SOS count. TareaSOS parses this text as an int each second, so it must always hold
     * a plain number; ocultarPantallaSOS and enviarSOS reset it to the R.string.diez text.
     */
    private TextView tiempoSOS;
    private TextView textoMensajeNFC;
    private TextView textoOBien;
    private LinearLayout layoutSOS;

    //Botones Cliente, QR, Acudas e Incidencias
    private Button btCliente;
    private Button btQR;
    private Button btAcudas;
    private Button btIncids;

    //Timer para control tiempo real
    private Timer timerTiempoReal;
    /**
     * One-shot timer for TareaControlesTiempoReal. Each run schedules a fresh Timer 30 seconds
     * later in its finally block, so this field always points to the latest one.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Pending intent for NFC foreground dispatch. It is built only with the tags module and points
     * back to this activity with SINGLE_TOP, so tags arrive in onNewIntent of the running
     * instance.
     */
    private PendingIntent pendingIntentNFC;
    private LocationManager locManager;
    private boolean llamando;

    //Configuracion de nserie, crear y sustituir
    private String nserie;
    /**
     * Tag administration flags from the launching intent, both defaulting to 0.
     * onCreateOptionsMenu hides the tag management items according to them.
     */
    private int crear;
    private int sustituir;
    /**
     * Main-thread handler used to show toasts and dialogs from procesarLecturaAutomatica when it
     * runs on the NFC worker thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private PendingIntent mPendingIntent;
    private boolean estadoOk;
    private static Drawable iconoEnviadoOK;
    private Sesion sesion;

    /**
     * True while a location permission prompt or the final denial dialog is pending, so
     * compruebaGPS does not stack another request on each resume.
     */
    private boolean comprobandoPermisosGPS;

    /**
     * Stops compruebaGPS from opening a second "GPS off" dialog. It is cleared when the guard
     * opens the location settings and in onStop.
     */
    private boolean mostrandoMensajeGPS;

    /**
     * Intent extra, default 1. A value of 1 starts the incremental TareaActualizarDatos in
     * onCreate.
     */
    private int actualizar;
    /**
     * Delegation id from the intent. loadPreferences puts it into URL_logo, and only values above
     * 0 load the logo.
     */
    private int delegacion;

    /**
     * GPS requirement from the intent, default 1. With any other value, readings, incidences and
     * SOS alerts never carry a position: readings and alerts store -999 instead.
     */
    private static int requiereGPS;

    private int minDistancia = -1;

    /**
     * Device identifier from the intent, passed to CAD, to the WebService calls and to the screens
     * opened from here.
     */
    private String imei;

    /**
     * Name of the last point read. enviarSOS puts it in the SMS whenever puntoActual is set.
     */
    private String nombrePuntoActual;

    /**
     * Last point read or picked, passed to incidences, interventions and the client panel, and
     * used by the SOS message.
     */
    private PuntoActual puntoActual;
    /**
     * Logged-in user from the intent. When it is null, actualizarPantallaPrincipal closes the
     * screen.
     */
    private String user;

    private PowerManager.WakeLock mWakeLock;

    private static FragmentClienteSeg fragmentCliente;

    private AlertDialog dialogGPS;

    private float xAnt;
    private float yAnt;
    private float zAnt;

    /**
     * Tear-down mirrors onCreate: a last upload, removal of notifications and dialogs, the timer
     * cancel, the two receiver unregistrations and the stored activity flag.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("DEBUG", "SE HA LLAMADO A DESTROY");
        Log.d("DEBUG", "ENVIANDO LECTURAS ANTES DE CERRAR");

        // saliendo=true stops the task from opening a progress dialog, which could not be shown on
        // a window that is being destroyed.
        new TareaEnviarLecturas(this, true).execute(user, imei);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the round notifications posted by the real-time check.
        notificationManager.cancelAll();
        if(dialogGPS != null){
            dialogGPS.dismiss();
        }
        if(dialogAvion != null){
            dialogAvion.dismiss();
        }
        if(timerTiempoReal != null){
            Log.d("Tiempo Real", "Se ha llamado automaticamente a onStop");
            timerTiempoReal.cancel();
        }
        if(countdown != null){
            countdown.cancel();
        }
        // Both were registered in onCreate.
        unregisterReceiver(broadcastReceiver);
        unregisterReceiver(receiver);
        // The static panel would keep this screen reachable after it is gone.
        fragmentCliente = null;
        Log.d("ACTIVO", "FALSE");
        SharedPreferences sharedPreferences= getApplicationContext().getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        // commit writes synchronously, so the false flag is on disk before the method returns even
        // if the process ends straight after.
        sharedPreferences.edit().putBoolean("isActive",false).commit();
    }

    /**
     * Order matters here: the views and instancia are set before inicializarControlPendientes, and
     * loadPreferences must run after delegacion and menuAcudas are set because it reads both. The
     * timers and receivers started here are stopped in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ACTIVO", "TRUE");
        SharedPreferences sharedPreferences= getApplicationContext().getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS);
        // Stores the active flag under "isActive"; onDestroy stores false under the same key.
        sharedPreferences.edit().putBoolean("isActive",true).commit();

        setContentView(R.layout.activity_principal);
        //Ponemos el título a la app y el color del action bar
        this.setTitle(getString(R.string.seguridad));
        // Context.getColor needs API 23 or later.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));
        textActualizando = (TextView) findViewById(R.id.textActualizando);
        textUsuario = (TextView) findViewById(R.id.textUsuario);
        mostrandoMensajeGPS = false;
        mostrandoMensajeAvion = false;

        menuAcudas = (RelativeLayout) findViewById(R.id.menuAcudasPendientes);
        alertadoHombreMuerto = false;
        bitmap = null;
        fUltComprobacion = null;
        // Reads the airplane setting once. After this, the receiver registered below keeps
        // modoAvion current.
        modoAvion = isAirplaneModeOn(this);

        // instancia must be set before inicializarControlPendientes, which shows the pending-uploads
        // button through it.
        instancia = this;


        observacionesParte = "";
        enLlamada = false;
        isBound = false;
        llamando = false;
        timerAutomatico = false;
        iconoEnviadoOK = getDrawable(R.drawable.baseline_check_24);

        // Sesion is a shared singleton holding the user's modules and settings. Most branches in
        // this class ask it which modules are enabled.
        sesion = Sesion.GetInstance(this);

        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        user = intent.getStringExtra("user");
        pass = intent.getStringExtra("pass");

        // Missing extras take the defaults given here. For example, an intent without "actualizar"
        // and "requiereGPS" starts the incremental update and requires GPS, because both default
        // to 1.
        crear = intent.getIntExtra("crear", 0);
        sustituir = intent.getIntExtra("sustituir", 0);
        actualizar = intent.getIntExtra("actualizar", 1);
        requiereGPS = intent.getIntExtra("requiereGPS", 1);

        delegacion = intent.getIntExtra("delegacion", 0);
        sesion.setDelegacion(delegacion);
        fragmentManager = getSupportFragmentManager();
        imgDelegacion = (ImageView) findViewById(R.id.imgDelegacion);
        _tv = (TextView) findViewById(R.id.textCuentaAtras);
        context = this;
        callFromApp = false;
        callFromOffHook = false;

        String nombreOper;
        nombreOper = intent.getStringExtra("nombreOper");
        // Stores the operator name from the intent. The name label then shows the operator, or the
        // session user when the operator name is empty.
        sesion.setOperarioActual(nombreOper);

        if(!sesion.getOperarioActual().equals("")){
            textUsuario.setText(sesion.getOperarioActual());

        }else{
            textUsuario.setText(sesion.getUser());
        }


        // The listener is only created here. enviarSOS registers it when it places a call with the
        // speaker option on.
        myPhoneStateListener = new StatePhoneReceiver(this);
        manager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Incremental update in the background; its onPostExecute refreshes the screen with the
        // new data.
        if(actualizar == 1){
            new TareaActualizarDatos().execute();
        }

        clienteActual = 0;
        procesandoTag = false;


        // Must run after menuAcudas and delegacion are set, and before the logo load below,
        // because it builds URL_logo from delegacion.
        loadPreferences();

        IntentFilter filtroBroadcast = new IntentFilter(BROADCAST);
        // Rechecks acudas whenever BROADCAST is sent. onDestroy unregisters it.
        registerReceiver(broadcastReceiver, filtroBroadcast);

        if(delegacion > 0){
            // Picasso delivers the bitmap to this Target. The image is saved as logo.jpg under the
            // app's external files directory and then shown from that file; any exception while
            // saving hides the logo instead.
            Picasso.get().load(URL_logo).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    try{
                        String path = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
                        File myDir = new File(path+"/vigilant_nfc");
                        if(!myDir.exists())
                            myDir.mkdirs();
                        File file = new File (myDir, "logo.jpg");
                        FileOutputStream out = new FileOutputStream(file);
                        // JPEG at quality 90.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

                        imgDelegacion.setImageURI(Uri.fromFile(file));
                        imgDelegacion.setVisibility(View.VISIBLE);

                        out.flush();
                        out.close();
                    }catch(Exception e){
                        imgDelegacion.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // A failed download only logs, so the logo keeps whatever visibility the
                    // layout gives it.
                    Log.e("ERROR FOTO", e.getMessage());
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });
        }

        rondaEnCurso = null;
        // null on devices without NFC. compruebaNFC and actualizarPantallaPrincipal both branch on
        // that null.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //Capturamos la referencia a los botones cliente, qr, acudas y sos
        btCliente = (Button) findViewById(R.id.btCliente);
        btQR = (Button) findViewById(R.id.btQR);
        textoMensajeNFC = (TextView) findViewById(R.id.message);
        layoutSOS = (LinearLayout) findViewById(R.id.layoutSOS);
        textNovedades = (TextView) findViewById(R.id.textNovedades);
        btAcudas = (Button) findViewById(R.id.btAcudas);

        tiempoSOS = (TextView) findViewById(R.id.tiempoSOS);
        btSOS = (Button) findViewById(R.id.btSOS);

        // With the QR module on, the NFC prompt gains a second line inviting the alternative
        // input.
        if(sesion.tieneModuloQR()){
            textoMensajeNFC.setText(getString(R.string.leer_etiqueta)+"\n"+getString(R.string.o_bien));
        }

        if(sesion.tieneModuloSOS()){
            // Hold-to-trigger SOS. ACTION_DOWN starts a three-step timer and enlarges the button;
            // ACTION_UP cancels the timer and restores the button. If the hold lasts about three
            // seconds, TareaActualizarSOS opens the SOS countdown before the finger is lifted.
            btSOS.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch(event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            timerSOS = new Timer();
                            TareaActualizarSOS tareaActualizar = new TareaActualizarSOS(3);
                            // First tick after 1 second, then one per second. With 3 the button
                            // reads 3, 2, 1 and reaches 0 on the third tick.
                            timerSOS.schedule(tareaActualizar, 1000, 1000);

                            // The size is saved before it is enlarged by 200 pixels each way, so
                            // that ACTION_UP restores the exact original size.
                            longitudSOS = btSOS.getWidth();
                            alturaSOS = btSOS.getHeight();
                            btSOS.setWidth(longitudSOS+200);
                            btSOS.setHeight(alturaSOS+200);
                            btSOS.setText("3");
                            btSOS.setTextSize(40);
                            // MATCH_PARENT makes the button fill its parent while it is held.
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.MATCH_PARENT
                            );
                            btSOS.setLayoutParams(layoutParams);
                            btSOS.setBackgroundResource(R.drawable.boton_sos_pulsado);

                            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(100);
                            // The client panel is hidden while the button covers the screen.
                            FragmentClienteSeg clienteSeg = getFragmentCliente();
                            if(clienteSeg != null){
                                clienteSeg.ocultar();
                            }
                            break;

                        case MotionEvent.ACTION_UP:

                            // The panel is shown again only when the hold did not complete. Once
                            // layoutSOS is visible, the SOS screen keeps the panel hidden.
                            if(layoutSOS.getVisibility() != View.VISIBLE){
                                FragmentClienteSeg seg = getFragmentCliente();

                                if(seg != null){
                                    seg.mostrar();
                                }
                            }
                            // After a completed hold TareaActualizarSOS has already cancelled this
                            // timer; a second cancel on a java.util.Timer has no effect.
                            timerSOS.cancel();
                            btSOS.setWidth(longitudSOS);
                            btSOS.setHeight(alturaSOS);
                            btSOS.setText(getString(R.string.SOS));
                            btSOS.setTextSize(20);
                            // The rest layout is bottom-centred with a 40-pixel bottom margin.
                            RelativeLayout.LayoutParams layoutParamsReposo = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT
                            );
                            layoutParamsReposo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            layoutParamsReposo.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            layoutParamsReposo.setMargins(0,0, 0, 40);
                            btSOS.setLayoutParams(layoutParamsReposo);
                            btSOS.setBackgroundResource(R.drawable.boton_redondo);
                            return true;
                    }
                    return false;
                }
            });
        }

        if(sesion.tieneModuloTags()){
            // From Android 12 the pending intent must state its mutability. Foreground dispatch
            // needs FLAG_MUTABLE so the system can add the tag extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentNFC = PendingIntent.getActivity(this, 0, new Intent(this,
                        getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntentNFC = PendingIntent.getActivity(this, 0, new Intent(this,
                        getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            }
        }

        // Without the QR module the scan button is removed from the layout.
        if(!sesion.tieneModuloQR()){
            btQR.setVisibility(View.GONE);
        }


        inicializarControlPendientes();
        inicializarViews();

        // Idle time starts counting from the moment the screen is created.
        lastUpdate = new Date();

        // First real-time check after 30 seconds; each run then schedules the next.
        timerTiempoReal = new Timer();
        TareaControlesTiempoReal tareaControlesTiempoReal = new TareaControlesTiempoReal();
        timerTiempoReal.schedule(tareaControlesTiempoReal, 30000);

        IntentFilter filtroAvion = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // Airplane mode changes arrive with the "state" extra. Switching it on shows the blocking
        // dialog; switching it off only updates the flag.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                modoAvion = intent.getBooleanExtra("state", false);

                if(modoAvion){
                    muestraMensajeModoAvion();

                }
            }
        };
        registerReceiver(receiver, filtroAvion);


    }

    /**
     * With the acudas module the button opens the pending acudas list; without it the whole acudas
     * area is hidden.
     */
    private void inicializarViews() {
        if(sesion.tieneModuloAcudas()){
            btAcudas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Principal_Seguridad.this, AcudasPendientes.class);
                    startActivity(intent);
                }
            });
        }else{
            menuAcudas.setVisibility(View.GONE);
        }

    }

    private void ocultaTextosNFC() {
        textoMensajeNFC.setVisibility(View.GONE);
    }

    private void muestraTextosNFC() {
        textoMensajeNFC.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the incidence form with the current user, client and point. The last known position is
     * added only when GPS is required and Menu_Principal has a fix.
     */
    public void abrirIncidencias(){
        Intent intent = new Intent(this, NuevaIncidencia.class);
        intent.putExtra("imei", imei);
        intent.putExtra("user",user);
        intent.putExtra("clienteActual",clienteActual);
        intent.putExtra("puntoActual", puntoActual);
        Location posicion = Menu_Principal.getPosicion();
        if(posicion != null && requiereGPS == 1){
            intent.putExtra("posicion", posicion);
        }
        startActivity(intent);
    }

    /**
     * Same extras as abrirIncidencias except for the position, which is never sent here.
     */
    public void abrirIntervencion(){
        Intent intent = new Intent(this,
                Intervencion.class);
        intent.putExtra("imei", imei);
        intent.putExtra("user", user);
        intent.putExtra("clienteActual", clienteActual);
        intent.putExtra("puntoActual", puntoActual);
        startActivity(intent);
    }



    /**
     * Builds a non-cancelable dialog on the UI thread, so it can be called from the broadcast
     * receiver as well. The button opens the airplane settings below API 17 and the wireless
     * settings from API 17 on.
     */
    private void muestraMensajeModoAvion() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Seguridad.this);
                builder.setMessage("Debe desactivar el modo avión" +
                        " para poder trabajar con la aplicación.")
                        .setTitle(R.string.atencion)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .setPositiveButton("Desactivar modo avión", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Principal_Seguridad.this.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Log.e("exception", "" + e);
                                    }
                                } else {
                                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Principal_Seguridad.this.startActivity(intent);
                                }
                            }
                        });
                // Kept in dialogAvion so that onStop and onDestroy can dismiss it.
                dialogAvion = builder.create();
                dialogAvion.show();
                mostrandoMensajeAvion = true;
            }
        });

    }




    /**
     * Wires the pending-uploads button and sets its initial count. A tap uploads only with an
     * active network connection; otherwise it offers the Wi-Fi settings.
     */
    private void inicializarControlPendientes(){
        botonPendientes = (Button) findViewById(R.id.btSubirLecturas);
        botonPendientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectivityManager connMgr = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    TareaEnviarLecturas tareaEnviarLecturas = new TareaEnviarLecturas(Principal_Seguridad.this);
                    tareaEnviarLecturas.execute(user, imei);
                } else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Seguridad.this);
                    builder.setMessage(R.string.internet_off)
                            .setTitle(R.string.atencion)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(R.string.activar_internet, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                                }
                            });
                    // The no-network dialog reuses the dialogGPS field, so onStop and onDestroy
                    // dismiss it together with the GPS dialog.
                    dialogGPS = builder.create();
                    dialogGPS.show();
                }

            }
        });

        // Sets the button's text and visibility from the local count at start-up. It relies on
        // instancia already being set.
        comprobarLecturasPendientes(this, this.user);

    }

    /**
     * Refreshes the acudas button when BROADCAST is received; without the acudas module it does
     * nothing.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(sesion.tieneModuloAcudas()){
                compruebaAcudas();
            }

        }
    };


    /**
     * Entry point for movement reports. It records the method, the amount and the time, stops any
     * alarm beep and restarts the visible count. Passing false for aHombreMuerto lets the
     * real-time check raise the inactivity alarm again.
     */
    public static void setAlertadoHombreMuerto(boolean aHombreMuerto, String metodo, float cantidad) {
        alertadoHombreMuerto = aHombreMuerto;
        movidoPor = metodo;
        cantMovido = cantidad;
        lastUpdate = new Date();
        if(mPlayerSOS != null && mPlayerSOS.isPlaying()){
            mPlayerSOS.stop();
        }
        reiniciaContador();
        Log.d("ACTIVIDAD", "Se ha movido");
    }

    /**
     * Restarts the visible inactivity countdown only inside the dead-man schedule, and hides the
     * label outside it. The count runs tiempoInactividad minutes, so 5 gives 300000 ms. Formatting
     * the remaining milliseconds as a Date with "mm:ss" shows minutes within the hour, so 299000
     * ms reads 04:59.
     */
    public static void reiniciaContador(){
        if(cuentaAtras != null){
            cuentaAtras.cancel();
        }
        if(_tv != null){
            if(Sesion.GetInstance(context).enHorarioHombreMuerto(new Date())){
                _tv.setVisibility(View.VISIBLE);
                cuentaAtras = new CountDownTimer(tiempoInactividad*60*1000,1000) {
                    public void onTick(long millisUntilFinished) {
                        SimpleDateFormat s = new SimpleDateFormat("mm:ss");
                        String format = s.format(new Date(millisUntilFinished));
                        _tv.setText(format);
                    }
                    @Override
                    public void onFinish() {
                        // At zero the label switches to the SOS-generated text. The alarm itself
                        // comes from the 30-second check, not from this timer.
                        _tv.setText(R.string.sos_generado);
                    }
                }.start();
            }else{
               _tv.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Checked in order: fine location permission, then coarse, then whether the GPS provider is
     * on. Each step runs only when the one before it passes. comprobandoPermisosGPS and
     * mostrandoMensajeGPS keep each resume from stacking another prompt.
     */
    private void compruebaGPS() {

        if (ContextCompat.checkSelfPermission(Principal_Seguridad.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(!comprobandoPermisosGPS){
                ActivityCompat.requestPermissions(Principal_Seguridad.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSION_ACCESS_FINE_LOCATION);

                comprobandoPermisosGPS = true;
            }
        }else if (ContextCompat.checkSelfPermission(Principal_Seguridad.this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(!comprobandoPermisosGPS){
                ActivityCompat.requestPermissions(Principal_Seguridad.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSION_ACCESS_COARSE_LOCATION);
                comprobandoPermisosGPS = true;
            }
        }
        else if(!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mostrandoMensajeGPS) {

           mostrandoMensajeGPS = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the dialog while the activity is finishing, since showing a dialog on
                    // a closing window fails.
                    if (!Principal_Seguridad.this.isFinishing())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Seguridad.this);
                        builder.setMessage(R.string.gps_off)
                                .setTitle(R.string.atencion)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(false)
                                .setPositiveButton(R.string.activar_gps, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        // Cleared so that the dialog can appear again on the next
                                        // resume if GPS is still off.
                                        mostrandoMensajeGPS = false;

                                    }
                                });
                        dialogGPS = builder.create();
                        dialogGPS.show();
                    }
                }
            });


        }
    }

    /**
     * NFC foreground dispatch may only be active while the activity is resumed, so it is switched
     * off here and switched on again in compruebaNFC from onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (nfcAdapter != null){
            Log.d("NFC","Adapter pausado");

            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Upload without a progress dialog on every stop.
        new TareaEnviarLecturas(this, true).execute(user, imei);
        // Both flags are reset, and their dialogs dismissed, so that the checks in onResume can
        // show them again.
        mostrandoMensajeGPS = false;
        mostrandoMensajeAvion = false;
        if(dialogGPS != null){
            dialogGPS.dismiss();
        }
        if(dialogAvion != null){
            dialogAvion.dismiss();
        }
    }

    /**
     * Runs every time the screen returns. instancia is set first so static helpers target this
     * instance, then the screen is refreshed and the time, GPS, airplane, NFC and acudas checks
     * run in that order.
     */
    @Override
    public void onResume(){
        super.onResume();
        instancia = this;
        actualizarPantallaPrincipal();
        compruebaPhoneTime();
        if(requiereGPS == 1){
            compruebaGPS();
        }
        if(modoAvion){
            muestraMensajeModoAvion();
        }

        if (sesion.tieneModuloTags()) {
            compruebaNFC();
        }
        compruebaAcudas();
    }

    /**
     * Dispatches each returning screen by request code: QR scan, single signature (1), photo (2),
     * checklist, and multiple signatures from FirmasActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result;
        String contenido;
        int pos;
        switch(requestCode){
            case IntentIntegrator.REQUEST_CODE:
                result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    if (result.getContents() == null) {
                        // The scanner returned without content, for example when the guard backed
                        // out.
                        Toast.makeText(getBaseContext(), "Cancelled", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // The code is read after "&COD=" in the upper-cased content. For example,
                        // "x?a=1&cod=ab12" becomes "AB12" and is recorded as family 50. Content
                        // without the marker is ignored.
                        contenido = result.getContents().toUpperCase();
                        pos = contenido.indexOf("&COD=");
                        if(pos >= 0){
                            procesarLecturaAutomatica(50, contenido.substring(pos+5));
                        }
                    }
                }
                break;

            case 1:
                //Firma del parte
                if(resultCode == RESULT_OK) {
                    Toast toast = Toast.makeText(this, getString(R.string.firma_capturada), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 105, 50);
                    toast.show();
                    // The signature path becomes firmaUri, and the report is then stored and sent
                    // with the current client and observations.
                    firmaUri = data.getStringExtra("firmaUri");

                    TareaEnviarParte tarea = new TareaEnviarParte();
                    tarea.execute(clienteActual+"", observacionesParte);
                }

                break;

            case 2:
                procesarFoto(resultCode);
                break;

            case REQUEST_CHECKLIST:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Principal_Seguridad.this, "Checklist finalizado", Toast.LENGTH_LONG).show();
                    }
                });

                break;

            case FirmasActivity.REQUEST_CODE:
                procesarFirmas(data, resultCode);
                break;
        }
    }

    /**
     * For a successful result, the list under "FIRMA" is kept, the path of its first signature
     * becomes firmaUri, and TareaEnviarParte stores and sends the report. Any other result leaves
     * the report unsent.
     */
    private void procesarFirmas(Intent data, int resultCode) {
        if(resultCode == RESULT_OK) {
            firmaParte = (ArrayList<Firma>) data.getExtras().getSerializable("FIRMA");
            Toast toast = Toast.makeText(this, getString(R.string.firma_capturada), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 105, 50);
            toast.show();
            firmaUri = firmaParte.get(0).getPath();
            TareaEnviarParte tarea = new TareaEnviarParte();
            tarea.execute(clienteActual+"", observacionesParte);

        }
    }

    /**
     * On success, the photo at fotoUri is decoded, re-encoded as JPEG at quality 70 over the same
     * path, and attached to the user's latest reading. Any failure in those steps ends in a
     * conversion-error toast; cancelled and other results only show their toast.
     */
    private void procesarFoto(int resultCode){
        if(resultCode == RESULT_OK) {

            if(bitmap != null) {
                bitmap.recycle();
            }
            try {
                Uri selectedImage = fotoUri;
                getContentResolver().notifyChange(selectedImage, null);
                bitmap = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), selectedImage);
                // A scale factor of 1 keeps the original width and height.
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*1,
                        bitmap.getHeight()*1, true);
                FileOutputStream os = new FileOutputStream(selectedImage.getPath());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
                os.close();
                bitmap.recycle();

                CAD cad = new CAD(this, imei, user);

                Lectura l = cad.getUltimaLectura(user);
                // The photo is linked to the id of the most recent reading, so it belongs to
                // whichever point was read last.
                Foto_Lectura foto_lectura = new Foto_Lectura(l.getId(), fotoUri.getPath(), 0);
                cad.insertaFotoLectura(foto_lectura);
                Toast.makeText(this, getString(R.string.foto_enviada), Toast.LENGTH_SHORT).show();
            }catch(Exception e){
                Toast.makeText(this, getString(R.string.error_transformar), Toast.LENGTH_SHORT).show();
            }

        } else if(resultCode == RESULT_CANCELED){
            Toast.makeText(this, getString(R.string.foto_cancelada), Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this, getString(R.string.error_foto), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Re-reads preferences, refreshes the pending count and closes the screen when there is no
     * user. It then loads the SOS channels, which set the SOS button's visibility, and sets the
     * NFC prompt and the manual client button from the NFC hardware, the tags module and the
     * user's sin_tag flag.
     */
    public void actualizarPantallaPrincipal() {
        loadPreferences();
        comprobarLecturasPendientes(this, user);
        if(user == null){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
        }


        CAD cad = new CAD(this, imei, user);

        // Each call returns null when that channel is not configured for the device.
        configSMS = cad.getConfigSos("S");
        configLlamada = cad.getConfigSos("L");
        configEmail = cad.getConfigSos("E");

        if(sesion.tieneModuloSOS()){
            if(configSMS == null && configLlamada == null && configEmail == null){
                btSOS.setVisibility(View.GONE);
            }else{
                btSOS.setVisibility(View.VISIBLE);
            }
        }else{
            btSOS.setVisibility(View.GONE);
        }

        Usuario datosUsuario = cad.getDatosUsuario(user);

        // Without NFC hardware or the tags module, the prompt is hidden and the manual client
        // button appears only for sin_tag 1. With NFC, the prompt is shown and the button appears
        // only for sin_tag 1; missing user data hides the button.
        if(nfcAdapter == null || !sesion.tieneModuloTags()){
            ocultaTextosNFC();
            if(datosUsuario != null && datosUsuario.getSin_tag() == 1){
                textoMensajeNFC.setText(getString(R.string.leer_etiqueta)+"\n"+getString(R.string.o_bien));
                btCliente.setVisibility(View.VISIBLE);
            }
        }else{
            if(sesion.tieneModuloTags()){
                muestraTextosNFC();
            }
            if(datosUsuario != null){
                if(datosUsuario.getSin_tag() == 1){
                    textoMensajeNFC.setText(getString(R.string.leer_etiqueta)+"\n"+getString(R.string.o_bien));
                    btCliente.setVisibility(View.VISIBLE);
                }else{
                    btCliente.setVisibility(View.GONE);
                }
            }else{
                btCliente.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each granted location permission requests the other one if it is still missing. A denial
     * with "don't ask again" (no rationale to show) opens a dialog that closes the app and keeps
     * comprobandoPermisosGPS true. A plain denial clears the flag so the next resume asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(Principal_Seguridad.this,
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // We don't have a GPS permission
                        ActivityCompat.requestPermissions(Principal_Seguridad.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSION_ACCESS_FINE_LOCATION);
                        comprobandoPermisosGPS = true;


                    } else {
                        comprobandoPermisosGPS = false;
                    }
                } else {
                    comprobandoPermisosGPS = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        comprobandoPermisosGPS = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.error_permisos)
                                .setTitle(R.string.error_permisos_title)
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            finishAndRemoveTask();
                                        } else {
                                            finish();
                                        }
                                    }
                                });

                        builder.show();
                    }
                }
                break;
            }
            case MY_PERMISSION_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(Principal_Seguridad.this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // We don't have a GPS permission
                        ActivityCompat.requestPermissions(Principal_Seguridad.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                MY_PERMISSION_ACCESS_COARSE_LOCATION);
                        comprobandoPermisosGPS = true;
                    } else {
                        comprobandoPermisosGPS = false;
                    }
                } else {
                    comprobandoPermisosGPS = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        comprobandoPermisosGPS = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.error_permisos)
                                .setTitle(R.string.error_permisos_title)
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            finishAndRemoveTask();
                                        } else {
                                            finish();
                                        }
                                    }
                                });

                        builder.show();
                    }
                }
                break;
        }
    }
    /**
     * Gets the state of Airplane Mode.
     *
     * @param context
     * @return true if enabled.
     */
    @SuppressWarnings("deprecation")
    private static boolean isAirplaneModeOn(Context context) {
        // Airplane mode moved from Settings.System to Settings.Global in API 17; both read 0 when
        // the value is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        }

    }

    /**
     * Reads the automatic-time setting the same way as airplane mode. When it is off, a
     * non-cancelable dialog leads to the date settings. Readings are stamped with the device
     * clock, and this check repeats on every resume.
     */
    private void compruebaPhoneTime() {
        boolean isEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isEnabled = Settings.Global.getInt(getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
        } else {
            isEnabled = Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME, 0) == 1;
        }
        final boolean finalIsEnabled = isEnabled;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!finalIsEnabled){
                    new AlertDialog.Builder(Principal_Seguridad.this).setMessage(R.string.autodate_off)
                            .setTitle(R.string.atencion)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .setPositiveButton(R.string.activar_autodate,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                                        }
                                    })
                            .show();
                }
            }
        });



    }


    /**
     * Keeps the menu reference, then sets item visibility from the tag flags. With both flags 0
     * the whole tag management group is hidden. Otherwise crear controls the new-tag and config
     * items, and sustituir controls the replace-tag item. When both are 0 the config item keeps
     * its visibility from the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.principal, menu);
        MenuItem itemGestionTags = menu.findItem(R.id.gestionTags);
        MenuItem itemConfig = menu.findItem(R.id.config);

        if(crear == 0 && sustituir == 0){
            itemGestionTags.setVisible(false);
        }else{
            MenuItem itemNuevaEtiqueta = menu.findItem(R.id.newTag);
            MenuItem itemSustituirEtiqueta = menu.findItem(R.id.replaceTag);

            if(crear == 0){
                itemNuevaEtiqueta.setVisible(false);
                itemConfig.setVisible(false);
            }else{
                itemNuevaEtiqueta.setVisible(true);
                itemConfig.setVisible(true);
            }
            if(sustituir == 0){
                itemSustituirEtiqueta.setVisible(false);
            }else{
                itemSustituirEtiqueta.setVisible(true);
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // For the serial "v315", leaving is blocked until parteRealizado confirms a recent report.
        // Other serials get a plain confirmation dialog.
        if(sesion.getNserie().equalsIgnoreCase("v315") && !parteRealizado()){
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Parte de servicio")
                    .setMessage("Debes generar el parte de servicio antes de poder salir de la aplicación")
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }

                    }).show();
        }else{
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.volver_menu))
                    .setMessage(getString(R.string.estas_seguro))
                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
    }

    /**
     * Returns true when no client has been read yet. Otherwise it needs the client's latest stored
     * report to belong to the session user (case-insensitive) and to be under six hours old. For
     * example, a report at 08:00 counts until 14:00; at 14:01 it no longer does. A date that
     * cannot be parsed counts as no report.
     */
    public boolean parteRealizado(){
        if(clienteActual > 0){
            CAD cad = new CAD(this);
            Parte_Generado parte = cad.getUltimoParte(clienteActual);
            if(parte != null && parte.getUser().equalsIgnoreCase(sesion.getUser())){
                String fecha = parte.getFecha();
                Date hoy = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try{
                    Date fechaParte = sdf.parse(fecha);
                    Calendar calHoy = Calendar.getInstance();
                    calHoy.setTime(hoy);
                    Calendar calParte = Calendar.getInstance();
                    calParte.setTime(fechaParte);
                    calParte.add(Calendar.HOUR, 6);
                    if(calParte.after(calHoy)){
                        return true;
                    }else{
                        return false;
                    }
                }catch(Exception e){
                    return false;
                }

            }else{
                return false;
            }
        }else{
            return true;
        }
    }


    /**
     * Handles the options menu. Exit is blocked for "v315" without a recent report, the same way
     * as in onBackPressed; otherwise pending readings are uploaded without a dialog and the task
     * is closed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CAD cad = new CAD(this, imei, user);
        Intent intent;
        switch(item.getItemId()) {
            case R.id.salir:
                if(sesion.getNserie().equalsIgnoreCase("v315") && !parteRealizado()){
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Parte de servicio")
                            .setMessage("Debes generar el parte de servicio antes de poder salir de la aplicación")
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }

                            })
                            .show();
                    return true;
                }
                //Manejar el salir
                ArrayList<Lectura> pendientes = cad.getLecturasPendientesEnvio();
                // Starts the upload only when readings are pending. The task runs on after finish
                // because it holds its own reference to the activity.
                if(pendientes.size() > 0){
                    TareaEnviarLecturas tareaEnviarLecturas = new TareaEnviarLecturas(this, true);
                    tareaEnviarLecturas.execute(user, imei);
                }


                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }

                return true;

            case R.id.actualizar:
                // Full download of all reference data with a progress dialog, unlike the
                // incremental update in onCreate.
                TareaActualizarDatosBoton tareaActualizar = new TareaActualizarDatosBoton();
                tareaActualizar.execute();


                return true;

            case R.id.incidencias:
                intent = new Intent(this, IncidenciasProducidas.class);
                intent.putExtra("imei", imei);
                intent.putExtra("user", user);
                startActivity(intent);
                return true;

            case R.id.config:
                intent = new Intent(this, Config_Seguridad.class);
                intent.putExtra("crear", crear);
                startActivity(intent);
                return true;

            case R.id.newTag:
                intent = new Intent(this, NuevaEtiqueta.class);
                intent.putExtra("imei", imei);
                intent.putExtra("user", user);
                startActivity(intent);
                return true;

            case R.id.replaceTag:
                intent = new Intent(this, SustituirEtiqueta.class);
                intent.putExtra("imei", imei);
                intent.putExtra("user", user);
                startActivity(intent);
                return true;

            case R.id.tagsLeidas:
                intent = new Intent(this, TagsLeidas.class);
                intent.putExtra("imei", imei);
                intent.putExtra("user", user);
                startActivity(intent);
                return true;

            case R.id.infoRonda:
                // The ronda dialog opens only when rondaEnCurso has been set.
                if(rondaEnCurso != null){
                    DialogRonda dialogRonda = new DialogRonda(this, rondaEnCurso, cad);
                    dialogRonda.show();
                }

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * With SINGLE_TOP foreground dispatch, tag intents reach the running instance here instead of
     * starting a new screen.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getAction() != null) {
            // Crear un hilo para no realizar esta tarea en el MainThread
            NfcProcessThread ntf = new NfcProcessThread(intent);
            ntf.start();
        }
    }

    /**
     * Records a tag or QR reading (family 10 for NFC, 50 for QR). It may run on the NFC worker
     * thread, so UI work is posted. Steps: reject a repeat within the session delay, stamp local
     * and GMT times, attach a fresh position, save, send, then update the info dialog, novedades
     * contact, client panel, calendar and checklist for known non-incidence points.
     */
    public void procesarLecturaAutomatica(int familia, String id){
        Log.d("NfcWrite", "ID: "+id);
        CAD cad = new CAD(this, imei, user);
        // Rejects the same tag and family when it was read within sesion.getDelay() of now, and
        // clears procesandoTag before returning.
        if(cad.puntoLeidoRecientemente(id, familia, new Date().getTime(), sesion.getDelay())){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(Principal_Seguridad.this).setTitle(R.string.puntoLeidoRecientemente)
                            .setMessage(R.string.puntoLeidoRecientementeLong)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
            procesandoTag = false;
            return;
        }
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String fecha = simpleDateFormat.format(date);
        // The same Date is formatted twice: first in local time, then in GMT. For example, 10:00
        // local at GMT+2 gives a fechaGMT of 08:00.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        String fechaGMT = simpleDateFormat.format(date);
        // A one-element array so the dialog callbacks below can use the id assigned after them.
        final long[] idLectura = new long[1];
        Location posicion = Menu_Principal.getPosicion()
                ;
        // -999 marks "no position" for the stored reading.
        double latitud = -999;
        double longitud = -999;
        // The fix is used only while it is under 30 minutes old. A fix at 09:40 for a reading at
        // 10:05 gives 10:10, which is later, so it is used; a fix at 09:30 gives 10:00, which is
        // earlier, so -999 is kept.
        if(posicion != null && requiereGPS == 1){
            Calendar posCal = Calendar.getInstance();
            posCal.setTimeInMillis(posicion.getTime());
            posCal.add(Calendar.MINUTE, 30);
            if(posCal.getTime().after(date)){
                latitud = posicion.getLatitude();
                longitud = posicion.getLongitude();
            }
        }

        // null for a tag not registered as a point. The reading then takes the raw id as its name
        // and no point id.
        Punto p = cad.getPuntoTag(id, familia);
        // The boolean records whether the GPS provider was on at the time of the reading.
        Lectura l = new Lectura(id, familia, fecha, fechaGMT, latitud, longitud, user,
                "", locManager.isProviderEnabled(LocationManager.GPS_PROVIDER), "R");

        if(p != null){
            l.setNombre(p.getNombre());
            l.setPuntoID(p.getId());
        }else{
            l.setNombre(id);
        }

        // Any id above -1 counts as a successful save.
        idLectura[0] = cad.guardaLectura(l);

        Log.d("Lectura", "Insertada Lectura "+idLectura[0]+" con fecha "+fecha);

        if(idLectura[0] > -1){

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.tagLeida_OK, Toast.LENGTH_SHORT).show();

                }
            });

            // The observation question appears only for known non-incidence points while
            // novedadesActivo is on. Both answers update the status, and "yes" also opens the
            // observation form.
            if(novedadesActivo && p != null && p.getIncidencia()==0){
                final CAD finalCad = cad;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing())
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Seguridad.this);
                            builder.setMessage(R.string.novedad_question)
                                    .setTitle(R.string.novedades)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finalCad.actualizaStatus(idLectura[0], "");
                                            enviarObservaciones();
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finalCad.actualizaStatus(idLectura[0], "");
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
            }else{
                cad.actualizaStatus(idLectura[0], "");
            }

            // Only estado 0 is sent: while the novedades question is open, the reading goes later with the pending upload.
            // The panel only shows "sent" once TareaEnviarLectura reports success.
            TareaEnviarLectura tarea = new TareaEnviarLectura();
            tarea.execute(idLectura[0]+"", fecha, fechaGMT);

            // Incidence points get a toast here and fall through to the branch below that hides
            // the client panel.
            if(p != null && p.getIncidencia() == 1){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.incidencia_generada),
                                Toast.LENGTH_SHORT).show();
                    }
                });

            }


            if(p != null && p.getIncidencia() == 0){
                // The point's info dialog opens only when the point is flagged as a pop-up and its
                // info text is not empty.
                if(p.getEmergente() == 1 && p.getInfo() != null && !p.getInfo().equals("")){
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogInfo dialogInfo = new DialogInfo(Principal_Seguridad.this, p);
                            dialogInfo.show();
                        }
                    });
                }

                // Only known non-incidence points become the current point used by the SOS message
                // and by the incidence form.
                puntoActual = new PuntoActual(id, familia);
                nombrePuntoActual = p.getNombre();

                // An unknown client leaves the panel, calendar and clienteActual as they were.
                Cliente c = cad.getCliente(p.getCliente());
                Control_Novedades n;
                if(c != null){
                    n = cad.getNovedadesEnCurso(c.getId());
                    if(n != null){ //Si existen novedades en curso
                        // A control tied to one point accepts only a reading of that point; a
                        // control with point id -1 accepts any point. Either way the contact time
                        // is updated and the deadline countdown and text are cleared.
                        if(n.getPunto_id() != -1){
                            if(p.getId() == n.getPunto_id()){
                                cad.actualizaUltContactoNovedades(n.getId(), fecha);
                                if(countdown != null){
                                    countdown.cancel();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textNovedades.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }else{ //Nos valen todos los puntos
                            cad.actualizaUltContactoNovedades(n.getId(), fecha);
                            if(countdown != null){
                                countdown.cancel();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textNovedades.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    // A point of another client switches the client: its calendar is downloaded
                    // from now, fUltComprobacion restarts, any novedades countdown is dropped and
                    // a new panel is built.
                    if(clienteActual != c.getId()){
                        clienteActual = c.getId();

                        TareaObtenerCalendario tareaCalendario = new TareaObtenerCalendario();
                        tareaCalendario.execute(fecha);
                        try{
                            fUltComprobacion = date;
                        }catch(Exception e){

                        }
                        if(countdown != null){
                            countdown.cancel();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textNovedades.setVisibility(View.GONE);
                            }
                        });
                        // The panel's fragments are changed on the UI thread; this runs on the NFC thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verMenuCliente(false, true);
                            }
                        });

                    }else{
                        //Casos en que hace falta actualizar el calendario
                        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // The calendar for the next day is fetched once a reading comes within an
                        // hour of midnight. A reading at Monday 23:30 becomes Tuesday 00:30, whose
                        // day differs from a Monday check, so the calendar from 00:30 is
                        // downloaded. A reading at 10:00 stays Monday and is skipped. A null
                        // fUltComprobacion throws here and the catch skips the refresh.
                        Calendar cal = Calendar.getInstance();
                        try{
                            cal.setTime(s.parse(fecha));
                            cal.add(Calendar.MINUTE, 60);
                            Date fechaMasUnaHora = cal.getTime();
                            int dia = cal.get(Calendar.DAY_OF_WEEK);
                            cal.setTime(fUltComprobacion);
                            if(dia != cal.get(Calendar.DAY_OF_WEEK)){
                                TareaObtenerCalendario tareaCalendario = new TareaObtenerCalendario();
                                tareaCalendario.execute(s.format(fechaMasUnaHora));
                                fUltComprobacion = fechaMasUnaHora;
                            }
                        }catch(Exception e){

                        }
                        // The panel's fragments are changed on the UI thread; this runs on the NFC thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                verMenuCliente(false, false);
                            }
                        });
                    }

                    // The checklist opens for points that have one when the checklist module is
                    // on; its result comes back as REQUEST_CHECKLIST.
                    if(p.getCheckListId() > 0 && sesion.tieneModuloCheckLists()){
                        Intent i = new Intent(this, CheckListActivity.class);
                        i.putExtra("lecturaId", idLectura[0]);
                        i.putExtra("punto", p);
                        startActivityForResult(i, REQUEST_CHECKLIST);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FragmentClienteSeg clienteSeg = getFragmentCliente();
                            if(clienteSeg != null){
                                // The panel first shows the reading as not sent;
                                // TareaEnviarLectura switches it to sent when the server accepts
                                // it.
                                clienteSeg.actualizaLecturaEnviada(false);
                            }
                        }
                    });
                }else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            volverMenuCliente();
                        }
                    });
                }
            }

        }else{
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error: Vuelva a intentarlo",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

            // Runs for every saved or failed reading so the pending-uploads button matches the
            // database.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    comprobarLecturasPendientes(Principal_Seguridad.this, user);
                }
            });


    }

    /**
     * Two upper-case hex digits per byte, high nibble first. For example, {0x0A, (byte)0xFF} gives
     * "0AFF", and an empty array gives "". The & 0xff turns negative bytes into 0–255, so -1
     * becomes FF.
     */
    String ByteArrayToHexString(byte[] bytes){
        final String HEXES = "0123456789ABCDEF";
        String out= "";
        for(int j = 0 ; j < bytes.length ; ++j )
        {
            int srcByte = bytes[j] & 0xff;
            out += HEXES.substring(srcByte >> 4 & 0x0f,(srcByte >> 4 & 0x0f)+1);
            out += HEXES.substring(srcByte & 0x0f,(srcByte & 0x0f)+1);
        }
        return out;
    }



    /**
     * Starts the ZXing scanner with the orientation locked. The scan returns to onActivityResult
     * under IntentIntegrator.REQUEST_CODE; the View parameter matches a click-handler signature.
     */
    public void escanearQR(View view){
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(getString(R.string.lea_qr));
        integrator.setOrientationLocked(true);
        integrator.initiateScan();
    }

    /**
     * Lists the clients assigned to the user in a dialog for manual point selection.
     */
    public void seleccionarCliente(View view) {
        CAD cad = new CAD(this, imei, user);
        ArrayList<Cliente> listaClientes = cad.getClientesUsuario(user);
        DialogClientes dc = new DialogClientes(this, listaClientes, cad);
        dc.show();
    }



    /**
     * Manual version of procesarLecturaAutomatica. It differs in these ways: the current point is
     * set before the repeat check, the repeat check uses the point id, the reading is built from
     * the point id and family, the novedades contact is updated only with the novedades module,
     * incidence points are not treated apart, and verMenuCliente is called directly with
     * nuevoPunto true.
     */
    public void seleccionarPunto(Punto p) {
        puntoActual = new PuntoActual(p.getTag(), p.getFamilia());
        nombrePuntoActual = p.getNombre();
        final CAD cad = new CAD(this, imei, user);

        // Rejects the same point within the session delay, checked by point id rather than by tag.
        if(cad.puntoIDLeidoRecientemente(p.getId(), new Date().getTime(), sesion.getDelay())){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(Principal_Seguridad.this).setTitle(R.string.puntoLeidoRecientemente)
                            .setMessage(R.string.puntoLeidoRecientementeLong)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            });
            procesandoTag = false;
            return;
        }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(500);
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String fecha = simpleDateFormat.format(date);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
        String fechaGMT = simpleDateFormat.format(date);
        final long[] idLectura = new long[1];
        Location posicion = Menu_Principal.getPosicion();
        double latitud = -999;
        double longitud = -999;
        // Same 30-minute freshness rule for the position as in procesarLecturaAutomatica.
        if(posicion != null && requiereGPS == 1){
            Calendar posCal = Calendar.getInstance();
            posCal.setTimeInMillis(posicion.getTime());
            posCal.add(Calendar.MINUTE, 30);
            if(posCal.getTime().after(date)){
                latitud = posicion.getLatitude();
                longitud = posicion.getLongitude();
            }
        }

        // The reading is keyed by point id and family instead of by tag id.
        Lectura l = new Lectura(fecha, fechaGMT, latitud, longitud, user, p.getId(), p.getFamilia(), "R");
        l.setNombre(p.getNombre());

        idLectura[0] = cad.guardaLectura(l);

        Log.d("Lectura", "Insertada Lectura "+idLectura[0]+" con fecha "+fecha);

        if(idLectura[0] > -1){

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.tagLeida_OK, Toast.LENGTH_SHORT).show();
                }
            });

            // p is never null at this point, so only novedadesActivo and the incidence flag decide
            // whether the question appears.
            if(novedadesActivo && p != null && p.getIncidencia()==0){
                final CAD finalCad = cad;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Seguridad.this);
                        builder.setMessage(R.string.novedad_question)
                                .setTitle(R.string.novedades)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setCancelable(false)
                                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finalCad.actualizaStatus(idLectura[0], "");
                                        enviarObservaciones();
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        finalCad.actualizaStatus(idLectura[0], "");
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

            }else{
                cad.actualizaStatus(idLectura[0], "");
            }

            TareaEnviarLectura tarea = new TareaEnviarLectura();
            tarea.execute(idLectura[0]+"", fecha, fechaGMT);

            if(p != null && p.getEmergente() == 1 && p.getInfo() != null && !p.getInfo().equals("")){
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogInfo dialogInfo = new DialogInfo(Principal_Seguridad.this, p);
                        dialogInfo.show();
                    }
                });
            }
            Control_Novedades n;
            Cliente c = cad.getCliente(p.getCliente());
            if(c != null){
                // Unlike the automatic path, the novedades contact is updated here only when the
                // novedades module is enabled.
                if(sesion.tieneModuloNovedades()){
                    n = cad.getNovedadesEnCurso(c.getId());
                    if(n != null){ //Si existen novedades en curso
                        if(n.getPunto_id() != -1){
                            if(p.getId() == n.getPunto_id()){
                                cad.actualizaUltContactoNovedades(n.getId(), fecha);
                                if(countdown != null){
                                    countdown.cancel();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textNovedades.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }else{ //Nos valen todos los puntos
                            cad.actualizaUltContactoNovedades(n.getId(), fecha);
                            if(countdown != null){
                                countdown.cancel();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textNovedades.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }

                // A different client downloads the calendar and builds a new panel, as in the
                // automatic path.
                if(clienteActual != c.getId()){
                    clienteActual = c.getId();

                    TareaObtenerCalendario tareaCalendario = new TareaObtenerCalendario();
                    tareaCalendario.execute(fecha);
                    try{
                        fUltComprobacion = date;
                    }catch(Exception e){

                    }
                    if(countdown != null){
                        countdown.cancel();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textNovedades.setVisibility(View.GONE);
                        }
                    });
                    // Called directly, not through runOnUiThread, so this path relies on its
                    // caller's thread.
                    verMenuCliente(true, true);

                }else{
                    //Casos en que hace falta actualizar el calendario
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Same next-day calendar rule as in procesarLecturaAutomatica: the reading is
                    // shifted one hour ahead and its day of week compared with fUltComprobacion.
                    Calendar cal = Calendar.getInstance();
                    try{
                        cal.setTime(s.parse(fecha));
                        cal.add(Calendar.MINUTE, 60);
                        Date fechaMasUnaHora = cal.getTime();
                        int dia = cal.get(Calendar.DAY_OF_WEEK);
                        cal.setTime(fUltComprobacion);
                        if(dia != cal.get(Calendar.DAY_OF_WEEK)){
                            TareaObtenerCalendario tareaCalendario = new TareaObtenerCalendario();
                            tareaCalendario.execute(s.format(fechaMasUnaHora));
                            fUltComprobacion = fechaMasUnaHora;
                        }
                    }catch(Exception e){

                    }
                    verMenuCliente(true, false);
                }


                // The checklist opens only for points that have one and when the checklist module
                // is on.
                if(p.getCheckListId() > 0 && sesion.tieneModuloCheckLists()){
                    Intent i = new Intent(this, CheckListActivity.class);
                    i.putExtra("lecturaId", idLectura[0]);
                    i.putExtra("punto", p);
                    startActivityForResult(i, REQUEST_CHECKLIST);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FragmentClienteSeg clienteSeg = getFragmentCliente();
                        if(clienteSeg != null){
                            clienteSeg.actualizaLecturaEnviada(false);
                        }
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        volverMenuCliente();
                    }
                });
            }

        }else{
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "Error: Vuelva a intentarlo",
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Static entry point that forwards to the panel kept in fragmentCliente. It does nothing
     * before the first panel is built or after onDestroy clears the field.
     */
    public static void actualizaLecturaEnviada(boolean enviada){
        if(fragmentCliente != null){
            fragmentCliente.actualizaLecturaEnviada(enviada);
        }
    }

    private Uri getUriArchivoSalida()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return FileProvider.getUriForFile(Principal_Seguridad.this,
                    "com.midavex.nfc.provider",
                    getArchivoSalida());
        }else{
            return Uri.fromFile(getArchivoSalida());
        }
    }

    /**
     * Names each photo by the current second (yyyyMMdd_HHmmss.jpg) in the app's external files
     * directory, so two calls within the same second give the same file. It depends on the static
     * context set in onCreate.
     */
    private static File getArchivoSalida() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String strDate = sdf.format(date);
        File archivoSalida = new File(context.getExternalFilesDir(null).getAbsolutePath(), strDate+".jpg");
        return archivoSalida;
    }


    /**
     * With NFC on, every tag is routed to this screen (null filters and tech lists). With NFC off
     * or absent, a dialog appears unless the user's sin_tag flag is 1. The "NFC off" dialog offers
     * the NFC settings (wireless settings before API 16) or exit, and exit ends the process with
     * System.exit.
     */
    public void compruebaNFC(){
        if (nfcAdapter != null) {
            if (nfcAdapter.isEnabled()) {
                Log.d("NFC","Adapter activado");
                nfcAdapter.enableForegroundDispatch(this, pendingIntentNFC, null, null);
            }
            else{
                CAD cad = new CAD(this, imei, user);
                Usuario datosUsuario = cad.getDatosUsuario(user);
                if(datosUsuario == null || datosUsuario.getSin_tag() == 0){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder alertBox = new AlertDialog.Builder(Principal_Seguridad.this);
                            alertBox.setMessage(R.string.please_enable_nfc)
                                    .setTitle(R.string.nfc_desactivado)
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(R.string.activar_nfc, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                                startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                                            else
                                                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                                        }
                                    })
                                    .setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                finishAndRemoveTask();
                                            } else {
                                                finish();
                                            }
                                            System.exit(0);
                                        }
                                    });
                            alertBox.show();
                        }
                    });

                }
            }
        }else{
            CAD cad = new CAD(this, imei, user);
            Usuario datosUsuario = cad.getDatosUsuario(user);
            if(datosUsuario == null || datosUsuario.getSin_tag() == 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertBox = new AlertDialog.Builder(Principal_Seguridad.this);
                        alertBox.setMessage(R.string.no_nfc_error)
                                .setTitle(R.string.no_nfc)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        alertBox.show();

                    }
                });
            }
        }

    }

    public void loadPreferences() {

        if(sesion.tieneModuloObservaciones()){
            novedadesActivo = sesion.getPedirNovedades();
        }else{
            novedadesActivo = false;
        }

        if(sesion.tieneModuloNovedades()){
            controlNovedades = sesion.getControlNovedades();
        }else{
            controlNovedades = false;
        }

        nserie = sesion.getNserie();
        altavoz = sesion.getAltavoz();



        if(sesion.tieneModuloSOS()){
            inactividad = sesion.getInactividad();
            tiempoInactividad = sesion.getTiempoInactividad();
        }else{
            inactividad = false;
            tiempoInactividad = 0;
        }

        String url = sesion.getServidor();
        if(url.equals(""))
            url = "vigilant-server.example";

        URL_logo = "http://"+url+"/data/"+nserie+"/"+delegacion+"/logo.jpg";

        if(sesion.tieneModuloAcudas()){
            menuAcudas.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stops the countdown and the beep, then restores the normal screen. The View parameter
     * matches a click-handler signature.
     */
    public void cancelarSOS(View view) {
        if(timerCuentaAtrasSOS != null){
            timerCuentaAtrasSOS.cancel();
        }
        if(mPlayerSOS != null && mPlayerSOS.isPlaying()){
            mPlayerSOS.stop();
        }
        ocultarPantallaSOS();
    }

    /**
     * Resets the count text, shows the panel and the SOS button again, and hides the SOS screen.
     * It is posted to the UI thread so timer code can call it.
     */
    public void ocultarPantallaSOS(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tiempoSOS.setText(getString(R.string.diez));
                FragmentClienteSeg clienteSeg = getFragmentCliente();
                if(clienteSeg != null){
                    clienteSeg.mostrar();
                }
                layoutSOS.setVisibility(View.GONE);
                btSOS.setVisibility(View.VISIBLE);
                btSOS.setText("SOS");

            }
        });
    }

    /**
     * One tick per second. While the text is not "1", the count drops by one; an automatic
     * countdown is cancelled instead when movement was reported in the last 60 seconds. When the
     * text reads "1", it is reset and the alert is sent. For example, "3" shows "2", then "1", and
     * the next tick sends.
     */
    class TareaSOS extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!tiempoSOS.getText().toString().equals("1")){
                        if(timerAutomatico){
                            Date now = new Date();
                            // For example, movement 45 seconds ago gives 45 < 60 and cancels; 75
                            // seconds ago keeps counting.
                            if((Math.abs(now.getTime() - lastUpdate.getTime())/1000) < 60){
                                timerCuentaAtrasSOS.cancel();
                                ocultarPantallaSOS();
                                Toast.makeText(Principal_Seguridad.this,
                                        getString(R.string.se_cancela_sos)+" "+movidoPor+" -> "+cantMovido,
                                        Toast.LENGTH_LONG).show();
                                // The count was just reset for the next alarm.
                                return;
                            }
                        }
                        int t = Integer.parseInt(tiempoSOS.getText().toString()) - 1;
                        tiempoSOS.setText(""+t);

                    }else{
                        tiempoSOS.setText(getString(R.string.diez));
                        enviarSOS(null);
                    }
                }
            });

        }
    }

    /**
     * Counts down the hold on the SOS button. With 3 it shows 2 and then 1 with short vibrations,
     * and on the third tick shows 0, vibrates for a second, stops itself and opens the SOS
     * countdown with reason "B". That countdown cannot be cancelled by movement.
     */
    class TareaActualizarSOS extends TimerTask {
        private int segundos;

        public TareaActualizarSOS(int segundos){
            this.segundos = segundos;
        }
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Vibrator vibrator;
                    if(segundos > 1){
                        segundos--;
                        btSOS.setText(""+segundos);
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(100);
                    }else{
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        segundos--;
                        btSOS.setText("0");
                        vibrator.vibrate(1000);
                        timerSOS.cancel();

                        layoutSOS.setVisibility(View.VISIBLE);
                        FragmentClienteSeg clienteSeg = getFragmentCliente();
                        if(clienteSeg != null){
                            clienteSeg.ocultar();
                        }
                        btSOS.setVisibility(View.GONE);
                        TareaSOS tarea = new TareaSOS();
                        motivoSOS = "B";
                        timerCuentaAtrasSOS = new Timer();
                        timerCuentaAtrasSOS.schedule(tarea, 1000, 1000);
                        timerAutomatico = false;
                    }
                }
            });

        }
    }

    /**
     * Sets the acudas button three ways. With pending acudas it is red, with the pending count
     * and, if any, a second line for the acudas this operator has accepted. With only accepted
     * ones it is green with that count. With neither it is hidden and reset to blue with the
     * default text.
     */
    public void compruebaAcudas(){

        CAD cad = new CAD(this);
        int pendientes = cad.countAcudasPendientes();
        int aceptadas = cad.countAcudasAceptadasOperario(sesion.getUserID());

        if(pendientes > 0){
            btAcudas.setVisibility(View.VISIBLE);
            String acudasPendientes = String.format(getString(R.string.avisosAcudasA), pendientes);
            if(aceptadas > 0){
                acudasPendientes += "\r\n"+String.format(getString(R.string.avisosAcudasB), aceptadas);
            }
            setBackgroundText(acudasPendientes, btAcudas, R.drawable.red_button);
        }else{
            if(aceptadas > 0){
                btAcudas.setVisibility(View.VISIBLE);
                String acudasPendientes = String.format(getString(R.string.avisosAcudasB), aceptadas);
                setBackgroundText(acudasPendientes, btAcudas, R.drawable.green_button);
            }else{
                btAcudas.setVisibility(View.GONE);
                setBackgroundText(getString(R.string.menu_acudas), btAcudas, R.drawable.blue_button);
            }
        }
    }

    /**
     * setBackground exists from API 16; older versions use the deprecated setBackgroundDrawable.
     */
    private void setBackgroundText(String text, Button b, int color){
        b.setText(text);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            b.setBackground(this.getResources().getDrawable(color));
        } else {
            b.setBackgroundDrawable(this.getResources().getDrawable(color));
        }
    }

    /**
     * Chain of dialogs for the service report: confirm, then ask about observations, then an
     * optional text box, and finally FirmasActivity. The signatures return to onActivityResult,
     * which calls procesarFirmas, which stores and sends the report.
     */
    public void enviarParte() {
        new AlertDialog.Builder(this).setMessage(R.string.enviar_parte_question)
                .setTitle(R.string.atencion)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(false)
                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(R.string.enviar_parte, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Seguridad.this);
                                builder.setMessage(R.string.observaciones_question)
                                        .setTitle(R.string.observaciones)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                AlertDialog.Builder alertDialog =
                                                        new AlertDialog.Builder(Principal_Seguridad.this);

                                                alertDialog.setCancelable(false);
                                                alertDialog.setTitle(R.string.observaciones);


                                                // Set an EditText view to get user input
                                                final EditText input = new EditText(Principal_Seguridad.this);
                                                alertDialog.setView(input);

                                                alertDialog.setPositiveButton(R.string.aceptar,
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                String value = input.getText().toString();
                                                                // The typed text replaces any earlier observations
                                                                // before the signature screen opens.
                                                                observacionesParte = value;
                                                                dialog.dismiss();

                                                                FirmasActivity.start(Principal_Seguridad.this);
                                                            }
                                                        });
                                                alertDialog.show();

                                                // The question dialog is closed after the text box
                                                // has been shown, so the guard always sees one of
                                                // them.
                                                dialogoObservaciones.dismiss();

                                            }
                                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        observacionesParte = "";
                                        dialogoObservaciones.dismiss();

                                        FirmasActivity.start(Principal_Seguridad.this);
                                    }
                                });
                                dialogoObservaciones = builder.create();
                                dialogoObservaciones.show();
                            }
                        });

                    }
                })
                .show();
    }

    /**
     * Sends the SOS alert. The View parameter is null when TareaSOS calls it. It closes the SOS
     * screen, does nothing more if CAD reports a recent alert, and otherwise stores the alert with
     * its reason, sends it, texts the SMS contact and calls the phone contact when those channels
     * are configured.
     */
    public void enviarSOS(View view) {
        CAD cad = new CAD(this, imei, user);


        if(timerCuentaAtrasSOS != null){
            timerCuentaAtrasSOS.cancel();
            tiempoSOS.setText("0");
        }
        FragmentClienteSeg clienteSeg = getFragmentCliente();

        if(clienteSeg != null){
            clienteSeg.mostrar();
        }
        layoutSOS.setVisibility(View.GONE);
        btSOS.setText("SOS");
        btSOS.setVisibility(View.VISIBLE);
        tiempoSOS.setText(getString(R.string.diez));

        Date date = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String fecha = sdf.format(date);

        // cad.alertaReciente decides whether an alert at this time is too close to the last one;
        // in that case only a toast is shown.
        if(cad.alertaReciente(fecha)){
            Toast.makeText(this, getString(R.string.alerta_reciente), Toast.LENGTH_LONG).show();
        }else{



            Location posicion = Menu_Principal.getPosicion();
            double lat = 0, lon = 0;

            // -999 marks a missing position, the same way as in readings.
            if(posicion != null && requiereGPS == 1){
                lat = posicion.getLatitude();
                lon = posicion.getLongitude();
            }else{
                lat = -999;
                lon = -999;
            }

            // The alert is stored first, so its id can be marked as sent when TareaEnviarSOS
            // succeeds.
            long idAlerta = cad.guardaAlerta(user, fecha, lat, lon, motivoSOS);

            TareaEnviarSOS t = new TareaEnviarSOS();
            t.execute(""+idAlerta, fecha, ""+lat, ""+lon, motivoSOS);

            if(configSMS != null){

                // Message layout: user, the SOS text and the configured message, then the last
                // point and its client when known, then a map link built from latitude and
                // longitude when a position is available.
                String mensajeSMS = getString(R.string.el_usuario)+" "+user+" "+getString(R.string.enviado_sos);
                mensajeSMS += " "+configSMS.getMensaje();
                if(puntoActual != null){
                    mensajeSMS += " "+getString(R.string.ultimo_punto)+" "+nombrePuntoActual;
                    if(clienteActual > 0){
                        // clienteActual is a long but getCliente takes an int, hence the cast.
                        mensajeSMS += " "+getString(R.string.del_centro)+" "+cad.getCliente((int) clienteActual).getNombre()+".";
                    }
                }
                if(posicion != null && requiereGPS == 1){
                    mensajeSMS += " "+getString(R.string.ultima_posicion)+"  https://www.google.es/maps/place/"+posicion.getLatitude()+","+posicion.getLongitude();
                }

                // An SMS failure is only logged, so the phone call below still goes ahead.
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the SMS goes out only when SEND_SMS has already been
                        // granted; nothing here asks for it.
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
                            SmsManager smsManager = SmsManager.getDefault();
                            // divideMessage splits the text into parts that fit single SMS
                            // messages, so a long message is sent as one multipart SMS.
                            ArrayList<String> parts = smsManager.divideMessage(mensajeSMS);
                            // From Android 12 a PendingIntent must state its mutability.
                            PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), PendingIntent.FLAG_IMMUTABLE);
                            PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_RECEIVED"), PendingIntent.FLAG_IMMUTABLE);

                            ArrayList<PendingIntent> sentIntentList = new ArrayList<PendingIntent>();
                            ArrayList<PendingIntent> deliveredIntentList = new ArrayList<PendingIntent>();

                            sentIntentList.add(sentPI);
                            deliveredIntentList.add(deliveredPI);

                            smsManager.sendMultipartTextMessage(configSMS.getDestino(), null, parts, null, null);
                        }
                    }else{
                        SmsManager smsManager = SmsManager.getDefault();
                        ArrayList<String> parts = smsManager.divideMessage(mensajeSMS);
                        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"), 0);
                        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent("SMS_RECEIVED"), 0);

                        ArrayList<PendingIntent> sentIntentList = new ArrayList<PendingIntent>();
                        ArrayList<PendingIntent> deliveredIntentList = new ArrayList<PendingIntent>();

                        sentIntentList.add(sentPI);
                        deliveredIntentList.add(deliveredPI);

                        smsManager.sendMultipartTextMessage(configSMS.getDestino(), null, parts, null, null);
                    }
                }catch (Exception e){
                    Log.e("error", "No se puede enviar el SMS "+e.getMessage());
                }

            }

            // ACTION_CALL dials at once and needs CALL_PHONE, which is checked from API 23. With
            // the speaker option, the call-state listener is registered and callFromApp is set so
            // that OFFHOOK switches the speaker on.
            if(configLlamada != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(this,
                            android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intentLlamada = new Intent(Intent.ACTION_CALL);
                        intentLlamada.setData(Uri.parse("tel:"+configLlamada.getDestino()));
                        startActivity(intentLlamada);
                        if(altavoz){
                            manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                            callFromApp = true;

                        }
                    }
                }else{
                    Intent intentLlamada = new Intent(Intent.ACTION_CALL);
                    intentLlamada.setData(Uri.parse("tel:"+configLlamada.getDestino()));
                    startActivity(intentLlamada);
                    if(altavoz){
                        manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        callFromApp = true;
                    }
                }
            }
        }
    }

    /**
     * Uploads everything pending in the background: SOS alerts, readings and incidences, in that
     * order. Parameters are [user, imei]. saliendo=true skips the progress dialog for uploads made
     * while the screen is stopping or closing. Afterwards the pending count is refreshed.
     */
    class TareaEnviarLecturas extends AsyncTask<String, Void, Boolean> {

        protected ProgressDialog dialogoWait;
        private String user;
        private final Activity activity;
        private boolean saliendo;

        public TareaEnviarLecturas(Activity activity) {
            this.activity = activity;
            this.saliendo = false;
        }

        public TareaEnviarLecturas(Activity activity, boolean saliendo) {
            this.activity = activity;
            this.saliendo = saliendo;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            user = params[0];

            CAD cad = new CAD(activity, params[1], user);

            Log.i("EnviaLecturas","Enviando Lecturas");
                cad.recorreSOS();
                cad.recorreLecturas();
                cad.recorreIncidencias();

            // Always reports true; upload failures only show up in the pending count refreshed
            // afterwards.
            return true;
        }

        @Override
        protected void onPreExecute(){
            if(!saliendo){
                dialogoWait = ProgressDialog.show(activity, activity.getString(R.string.espere),
                        activity.getString(R.string.contactando), true);
            }

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(final Boolean param) {
            // Recounts the user's pending readings so the button reflects what is still unsent.
            comprobarLecturasPendientes(activity, user);
            if(!saliendo) {
                if (dialogoWait != null && dialogoWait.isShowing()) {
                    try {
                        dialogoWait.dismiss();
                    } catch (Exception e) {

                    }
                }
            }
            Log.d("DEBUG", "TareaEnviarLecturas Finalizada");
        }

    }

    /**
     * Sends one alert. Parameters are [idAlerta, fecha, lat, lon, motivo]. Status 1 marks the
     * stored alert as sent; any other status, or -1 from a parse or network exception, leaves it
     * as it was.
     */
    class TareaEnviarSOS extends AsyncTask<String, Void, Integer> {

        private long idAlerta;

        @Override
        protected Integer doInBackground(String... params) {
            int status = 0;

            try{
                idAlerta = Long.parseLong(params[0]);
                WebService ws = new WebService(Principal_Seguridad.this);
                status = ws.enviarSOS(user, imei, params[1], Double.parseDouble(params[2]), Double.parseDouble(params[3]), params[4]);
            }catch(Exception e){
                status = -1;
                Log.e("ERROR", e.getMessage());
            }

            return status;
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
        protected void onPostExecute(final Integer param) {
            if(param == 1){
                CAD cad = new CAD(Principal_Seguridad.this, imei, user);
                cad.actualizaSOS(idAlerta);

            }
        }

    }

    /**
     * Stores the service report with the current time, client, user, signature path and
     * observations, then uploads readings, incidences, observations and reports in that order. The
     * execute parameters are ignored and the fields are read directly. The report is stored before
     * any upload, so parteRealizado finds it even when the upload fails.
     */
    class TareaEnviarParte extends AsyncTask<String, Void, Void>{

        private Parte_Generado parte;

        @Override
        protected Void doInBackground(String... params) {
            try{
                CAD cad = new CAD(Principal_Seguridad.this, imei, user);
                Date date = new Date();
                String fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                parte = new Parte_Generado(fecha, clienteActual, user, firmaUri, observacionesParte);
                cad.guardaParte(parte);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Principal_Seguridad.this, getString(R.string.parte_generado), Toast.LENGTH_LONG).show();
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(500);
                    }
                });

                cad.recorreLecturas();
                cad.recorreIncidencias();
                cad.recorreObservaciones();
                cad.recorrePartes();

            }catch (Exception e){
                Log.e("ERROR", "Error al enviar el parte", e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Principal_Seguridad.this, "Error al enviar el parte", Toast.LENGTH_LONG).show();
                    }
                });
            }
            return null;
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
        protected void onPostExecute(final Void param) {

        }

    }

    /**
     * Opens the observation form without extras.
     */
    public void enviarObservaciones() {
        Intent intent = new Intent(this, NuevaObservacion.class);
        startActivity(intent);
    }

    /**
     * Static so that tasks and other screens can refresh the button. It counts the user's unsent
     * readings, shows the button only when there is at least one, and returns the count.
     */
    public static int comprobarLecturasPendientes(Context context, String user){
        CAD cad = new CAD(context);
        ArrayList<Lectura> pendientes = cad.getLecturasPendientesDeEnvio(user);
        int numPendientes = pendientes.size();
        if(numPendientes > 0){
            mostrarBotonPendientes(true, numPendientes, context);
        }else{
            mostrarBotonPendientes(false, numPendientes, context);
        }
        return numPendientes;
    }

    /**
     * botonPendientes is static and set in inicializarControlPendientes. For example, 3 pending
     * readings are formatted into the nlecturas_recientes text; 0 hides the button.
     */
    public static void mostrarBotonPendientes(final boolean mostrar, final int pendientes,
                                              final Context context){
        // Does nothing while no activity instance has been registered in instancia.
        if(instancia != null){

            instancia.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mostrar){
                        botonPendientes.setVisibility(View.VISIBLE);
                        String text = String.format(context.getString(R.string.nlecturas_recientes), pendientes);
                        botonPendientes.setText(text);
                    }else{
                        botonPendientes.setVisibility(View.GONE);
                    }
                }
            });

        }
    }


    /**
     * Full reference-data download started from the menu, behind a progress dialog. It fetches SOS
     * data, incidences, incidence types, clients, replaceable points, points, users, operators,
     * the user's clients and checklists; restores data when the server asks for it; and removes
     * old local data. Any exception shows a connection-error dialog.
     */
    class TareaActualizarDatosBoton extends AsyncTask<Void, Void, Void> {

        private ArrayList<Cliente> ac;
        private ArrayList<Punto> puntos;
        private ArrayList<Punto> puntosSustituir;
        private ArrayList<TipoIncidencia> tiposIncid;
        private ArrayList<Incid> tipos;
        private ArrayList<Usuario> usuarios;

        @Override
        protected Void doInBackground(Void... params) {
            String ultimaActualizacion = sesion.getUltimoLogin();
            try {
                CAD cad = new CAD(Principal_Seguridad.this, imei, user);
                WebService ws = new WebService(Principal_Seguridad.this);
                ws.getDatosSOS(user, imei);
                ws.getIncidencias(user, imei);
                ws.getTiposIncidencia(user, imei);
                ws.getClientes(imei);
                ws.getPuntosSustituir(imei);
                ws.getPuntos(imei);
                ws.getUsuarios(imei);
                ws.getOperarios(cad, ultimaActualizacion);
                ws.getClientesUser(imei, user);
                ws.getCheckLists();
                // A value of 1 from the server triggers a local data restore through CAD.
                int recuperar = ws.compruebaRecuperar(imei);
                if(recuperar == 1){
                    cad.recuperarDatos();
                }
                cad.eliminaDatosAntiguos();
                Date currentTime = new Date();
                SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The last update stamp is written in GMT+1:00 and only when every download
                // succeeded. After a failure, the next incremental update starts from the older
                // stamp.
                output.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
                String fecha = output.format(currentTime);
                if (!ws.getDescargaFallida())
                    sesion.setUltimoLogin(fecha);
            } catch (Exception e) {

                Log.e("ERROR ACTUALIZANDO", "No se actualiza");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(Principal_Seguridad.this).setMessage(R.string.error_conexion)
                                .setTitle(R.string.error)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();
                    }
                });

            }
            return null;
        }

        @Override
        protected void onPreExecute() {

            dialogoWait = ProgressDialog.show(Principal_Seguridad.this, getString(R.string.espere),
                    getString(R.string.actualizando), true);

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(final Void param) {

            if (dialogoWait != null) {
                try {
                    dialogoWait.dismiss();
                } catch (Exception e) {

                }
            }
            // The screen is refreshed whatever happened, so the SOS channels and NFC prompts
            // follow the new data.
            actualizarPantallaPrincipal();

        }


    }

    /**
     * Silent incremental update started from onCreate. The calls that accept a date fetch only
     * what changed since the last stored stamp, and the label shows while it runs. Errors are
     * swallowed; the stamp is only written at the end of the try block, so a failure keeps the
     * older stamp for the next run.
     */
    class TareaActualizarDatos extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String ultimaActualizacion = sesion.getUltimoLogin();
            try {
                CAD cad = new CAD(Principal_Seguridad.this, imei, user);
                WebService ws = new WebService(Principal_Seguridad.this);
                ws.getDatosSOS(user, imei);
                ws.getIncidencias(user, imei);
                ws.getTiposIncidencia(user, imei);
                ws.getClientesFecha(imei, ultimaActualizacion);
                ws.getPuntosSustituir(imei);
                ws.getPuntosFecha(imei, ultimaActualizacion);
                ws.getUsuariosFecha(imei, ultimaActualizacion);

                // Checklists follow the incremental rule here, while the full update fetches them
                // all.
                ws.getCheckListsFecha(ultimaActualizacion);
                ws.getOperarios(cad, ultimaActualizacion);
                ws.getClientesUser(imei, user);
                int recuperar = ws.compruebaRecuperar(imei);
                if(recuperar == 1){
                    cad.recuperarDatos();
                }
                cad.eliminaDatosAntiguos();
                Date currentTime = new Date();
                SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                output.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
                String fecha = output.format(currentTime);
                if (!ws.getDescargaFallida())
                    sesion.setUltimoLogin(fecha);
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textActualizando.setVisibility(View.VISIBLE);
                }
            });


        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(final Void param) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textActualizando.setVisibility(View.GONE);
                }
            });
            actualizarPantallaPrincipal();

        }

    }

    /**
     * Stores both dates for the reading and sends it. Parameters are [id, fecha, fechaGMT]. Status
     * 0 or -2 switches the panel to "sent"; any other status leaves it showing unsent.
     */
    class TareaEnviarLectura extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            Log.d("Obteniendo fecha", "Solicitando fecha para la lectura " + params[0]);
            String fecha = params[1];
            String fechaGMT = params[2];
            CAD cad = new CAD(Principal_Seguridad.this, imei, user);
            long idLectura = Long.parseLong(params[0]);
            cad.insertaFechaLectura(idLectura, fechaGMT, fecha, true);
            return cad.enviaLectura(idLectura);
        }

        @Override
        protected void onPostExecute(Integer status) {
            if(status.intValue() == 0 || status.intValue() == -2){
                final FragmentClienteSeg f = getFragmentCliente();
                if(f != null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            f.actualizaLecturaEnviada(true);
                        }
                    });
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Shows the client panel for clienteActual. A new client always gets a new fragment; otherwise
     * the existing fragment is reused with the new point, and a new one is built only when none
     * exists. The fragment is stored in the static field so actualizaLecturaEnviada can reach it,
     * and the logo is hidden while the panel is up.
     */
    public void verMenuCliente(boolean nuevoPunto, boolean nuevoCliente){
        CAD cad = new CAD(this);
        Cliente c = cad.getCliente((int) clienteActual);
        FragmentClienteSeg clienteSeg = null;
        if(nuevoCliente){
            clienteSeg = FragmentClienteSeg.newInstance(c, puntoActual, nuevoPunto);
        }else{
            clienteSeg = getFragmentCliente();
            if(clienteSeg == null){
                clienteSeg = FragmentClienteSeg.newInstance(c, puntoActual, nuevoPunto);
            }else{
                clienteSeg.setPuntoActual(puntoActual);
            }
        }

        fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.fragmentCliente, clienteSeg);
        // show undoes an earlier hide from volverMenuCliente when the same fragment instance is
        // put back.
        fragmentTransaction.show(clienteSeg);
        // commitNowAllowingStateLoss does not throw when called after the state was saved, and it
        // puts the panel in place at once, before the calls queued after this one.
        fragmentTransaction.commitNowAllowingStateLoss();

        // Runs after the synchronous commit, so the fragment is already attached when its menu is
        // set up.
        clienteSeg.mostrarMenuCliente(nuevoCliente);
        fragmentCliente = clienteSeg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imgDelegacion.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Hides the panel instead of removing it, so getFragmentCliente still finds it for the next
     * reading, and shows the logo again. This commit is asynchronous.
     */
    public void volverMenuCliente(){
        FragmentClienteSeg clienteSeg = getFragmentCliente();

        fragmentTransaction = fragmentManager.beginTransaction();
        if(clienteSeg != null){
            fragmentTransaction.hide(clienteSeg);
            fragmentTransaction.commitAllowingStateLoss();

        }
        runOnUiThread(new Runnable() {
            public void run() {
                imgDelegacion.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Looks up the fragment currently in the container. It is null before the first panel is
     * built, and it is looked up separately from the static fragmentCliente.
     */
    private FragmentClienteSeg getFragmentCliente(){
        return (FragmentClienteSeg) getSupportFragmentManager().findFragmentById(R.id.fragmentCliente);
    }

    /**
     * Escuchador del receptor de llamada
     */
    public class StatePhoneReceiver extends PhoneStateListener {

        Context context;

        public StatePhoneReceiver(Context context) {
            this.context = context;
        }

        /**
         * Reacts only to calls flagged by enviarSOS. OFFHOOK waits 1.5 seconds and then turns the
         * speaker on; the following IDLE restores normal mode, turns the speaker off and stops
         * listening. RINGING only logs.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch(state){
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d("LLAMADA", "Estoy llamando");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d("LLAMADA", "Ya no estoy llamando");
                    if(callFromOffHook){
                        callFromOffHook = false;
                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(false);
                        manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("LLAMADA", "Estoy llamando");
                    if(callFromApp){
                        callFromApp = false;
                        callFromOffHook = true;
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                        }
                        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setSpeakerphoneOn(true);
                    }
                    break;
            }
        }
    }

    public class NfcProcessThread extends Thread {
        private Intent intent;

        public NfcProcessThread(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // A tag that arrives while another is being processed is dropped. The finally block
            // always clears the flag, even when reading the tag throws. The flag is tested and set
            // under one lock, so two tags arriving together cannot both pass.
            boolean libre;
            synchronized (Principal_Seguridad.this) {
                libre = !procesandoTag;
                procesandoTag = true;
            }
            if(libre){
                try
                {
                    // The Tag extra carries the hardware id. It is read in hex and recorded under
                    // the NFC family NDEF_LIBRE.
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

                    byte[] tagId = tag.getId();

                    String ID = ByteArrayToHexString(tagId);

                    procesarLecturaAutomatica(NDEF_LIBRE, ID);

                    procesandoTag = false;

                } finally {
                    procesandoTag = false;
                }
            }

        }

        /**
         * Same conversion as the activity's ByteArrayToHexString: two upper-case hex digits per
         * byte.
         */
        String ByteArrayToHexString(byte[] bytes){
            final String HEXES = "0123456789ABCDEF";
            String out= "";
            for(int j = 0 ; j < bytes.length ; ++j )
            {
                int srcByte = bytes[j] & 0xff;
                out += HEXES.substring(srcByte >> 4 & 0x0f,(srcByte >> 4 & 0x0f)+1);
                out += HEXES.substring(srcByte & 0x0f,(srcByte & 0x0f)+1);
            }
            return out;
        }
    }




    /**
     * Runs once on a Timer thread and posts the whole check to the UI thread, where it can touch
     * views. The finally block schedules the next run 30 seconds later on a new Timer, as soon as
     * the body has been posted.
     */
    class TareaControlesTiempoReal extends TimerTask {
        @Override
        public void run() {
            try{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Tiempo real", "Entra en hilo tiempo real");
                        Log.d("Control Calendario", "Entra en hilo tiempo real");
                        CAD cad = new CAD(Principal_Seguridad.this, imei, user);
                        Date date = new Date();

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String fecha = sdf.format(date);

                        // The alarm fires only when all of these hold: the SOS module is on,
                        // inactivity is enabled, the limit is above 0, now is within the dead-man
                        // schedule, and no alarm has fired since the last movement.
                        if(sesion.tieneModuloSOS() && sesion.getInactividad() && sesion.getTiempoInactividad() > 0 &&
                                sesion.enHorarioHombreMuerto(new Date()) && !alertadoHombreMuerto){
                            Log.d("TIME", "" + date);
                            Log.d("LAST UPDATE", "" + lastUpdate);
                            // abs keeps the idle time positive even if the clock moved backwards.
                            // For example, a 5-minute limit and 301 seconds idle gives 301 >= 300,
                            // so the alarm fires.
                            long diff = Math.abs(date.getTime() - lastUpdate.getTime());
                            Log.d("DIFERENCIA", "" + diff);
                            long segundos = diff / 1000;
                            if (segundos >= (tiempoInactividad * 60)) {
                                try {
                                    // The previous alarm's player is released before a new one is made.
                                    if (mPlayerSOS != null) {
                                        mPlayerSOS.release();
                                    }
                                    // The beep replays itself on completion until the counter
                                    // reaches 10, so it plays 11 times in all unless movement
                                    // stops it.
                                    mPlayerSOS = MediaPlayer.create(Principal_Seguridad.this, R.raw.beep);
                                    final int[] contador = {0};
                                    mPlayerSOS.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        int maxCount = 10;

                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            if (contador[0] < maxCount) {
                                                contador[0]++;
                                                mp.seekTo(0);
                                                mp.start();
                                            }
                                        }
                                    });
                                    mPlayerSOS.start();
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    btSOS.setText("0");
                                    v.vibrate(1000);
                                    try {
                                        Thread.sleep(2000);
                                    } catch (Exception sleep) {
                                        Log.e("ERROR", "Error en el sleep del SOS");
                                    }
                                } catch (Exception e2) {
                                    // Aunque falle el aviso sonoro se lanza la alerta
                                } finally {
                                    layoutSOS.setVisibility(View.VISIBLE);
                                    FragmentClienteSeg clienteSeg = getFragmentCliente();
                                    if (clienteSeg != null) {
                                        clienteSeg.ocultar();
                                    }
                                    btSOS.setVisibility(View.GONE);
                                    // Starts the SOS countdown with reason "H". timerAutomatico
                                    // lets movement cancel it, and alertadoHombreMuerto blocks
                                    // another alarm until movement is reported.
                                    TareaSOS tarea = new TareaSOS();
                                    motivoSOS = "H";
                                    timerCuentaAtrasSOS = new Timer();
                                    timerCuentaAtrasSOS.schedule(tarea, 1000, 1000);
                                    timerAutomatico = true;
                                    alertadoHombreMuerto = true;
                                }
                            }
                        }


                        //Comprobación del calendario de eventos
                        ArrayList<EventoCalendario> eventos = cad.getEventosCalendario(fecha);

                        EventoCalendario e;
                        if(eventos != null){
                            for(int i = 0; i < eventos.size(); i++){
                                e = eventos.get(i);
                                switch(e.getTipo_control()){
                                    case "N"://Control de novedades
                                        if(sesion.tieneModuloNovedades()){
                                            new TareaObtenerNovedades().execute(e);
                                        }
                                        break;

                                    case "R"://Control de rondas
                                        if(sesion.tieneModuloRondas()){
                                            new TareaObtenerRonda().execute(e);
                                        }
                                        break;

                                    case "I": //Control de inventario
                                        break;
                                }
                            }
                        }

                        // Number of active controls shown on the panel: 1 for a running novedades
                        // control, plus each round that is running or has just started.
                        int controles = 0;

                        //Control de novedades
                        if(sesion.tieneModuloNovedades()){
                            Control_Novedades n;
                            // Only the novedades control of the current client is checked.
                            n = cad.getNovedadesEnCurso(clienteActual);
                            if(n != null){
                                Date now = new Date();
                                try{
                                    Date fin = sdf.parse(n.getFecha_fin());
                                    // Past its end time the control is closed locally and its
                                    // countdown and text are cleared.
                                    if(now.after(fin)){
                                        //Finalizado
                                        Log.d("Tiempo real", "El control ha finalizado");
                                        cad.finalizaNovedades(n.getId());
                                        if(countdown!= null){
                                            countdown.cancel();
                                        }
                                        textNovedades.setVisibility(View.GONE);
                                    }else{
                                        Date proxContacto = sdf.parse(n.getProx_contacto());
                                        // Per-point control: once the next contact time has
                                        // passed, the guard gets a grace period of margen minutes
                                        // (5 when margen is 0). For example, next contact 10:00
                                        // with margen 0 gives a deadline of 10:05: at 10:02 a
                                        // 3-minute countdown starts; at 10:06 the text shows
                                        // 00:00.
                                        if(n.getPunto_id() != -1){ //Control por punto
                                            if(proxContacto.after(now)){//El próximo contacto está por llegar
                                                Log.d("Tiempo real", "El proximo contacto está por llegar "+
                                                        n.getProx_contacto());
                                            }else{
                                                Calendar c = Calendar.getInstance();
                                                c.setTime(proxContacto);

                                                if(n.getMargen() != 0){
                                                    c.add(Calendar.MINUTE, n.getMargen()); //Le sumamos el margen
                                                }else{
                                                    c.add(Calendar.MINUTE, 5); //Le sumamos el margen
                                                }
                                                if(c.getTime().after(now)){//SE ENCUENTRA EN EL MARGEN
                                                    Log.d("Tiempo real", "Estamos dentro del margen");
                                                    // The countdown starts only once; while the text is
                                                    // visible, later runs leave the running countdown
                                                    // alone.
                                                    if(textNovedades.getVisibility() != View.VISIBLE){//Mostramos pantalla contador
                                                        final long diff = c.getTime().getTime() - now.getTime();
                                                        textNovedades.setVisibility(View.VISIBLE);
                                                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                        v.vibrate(300);
                                                        try{
                                                            Log.d("TiempoReal", "Reproduciendo sonido");
                                                            MediaPlayer beep = MediaPlayer.create(Principal_Seguridad.this, R.raw.beep);
                                                            // Released once played, or each beep would hold a player.
                                                            beep.setOnCompletionListener(MediaPlayer::release);
                                                            beep.start();
                                                        }catch(Exception e2){
                                                            Log.e("ERROR", "Error al reproducir el audio");
                                                        }
                                                        if(countdown!= null){
                                                            countdown.cancel();
                                                        }
                                                        countdown = new CountDownTimer(diff, 1000) {
                                                            @Override
                                                            public void onTick(long millisUntilFinished) {
                                                                // For example, 185000 ms left gives 3 minutes and 5
                                                                // seconds, shown as "03:05". On each whole minute
                                                                // (seconds 0) it beeps and vibrates again.
                                                                long minutes = (millisUntilFinished / 1000) / 60;
                                                                long seconds = (millisUntilFinished / 1000) % 60;
                                                                String min = "" + minutes;
                                                                if (minutes < 10) {
                                                                    min = "0" + min;
                                                                }
                                                                String sec = "" + seconds;
                                                                if (seconds < 10) {
                                                                    sec = "0" + sec;
                                                                }
                                                                if(seconds == 0){
                                                                    try{
                                                                        Log.d("TiempoReal", "Reproduciendo sonido");
                                                                        MediaPlayer beep = MediaPlayer.create(Principal_Seguridad.this, R.raw.beep);
                                                                        // Released once played, or each beep would hold a player.
                                                                        beep.setOnCompletionListener(MediaPlayer::release);
                                                                        beep.start();
                                                                    }catch(Exception e2){
                                                                        Log.e("ERROR", "Error al reproducir el audio");
                                                                    }
                                                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                                    v.vibrate(300);
                                                                    Log.d("Tiempo real", "Reproduciendo sonido");
                                                                }
                                                                if(n != null){
                                                                    if(n.getPunto_id() == -1){
                                                                        textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                getString(R.string.lea_un_punto)+" "+
                                                                                            getString(R.string.antes_de)+" "+min+":"+sec);
                                                                    }else{
                                                                        if(cad.getPuntoFromId(n.getPunto_id()) != null){
                                                                            textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                    getString(R.string.lea_el_punto)+" "+
                                                                                    cad.getPuntoFromId(n.getPunto_id()).getNombre()
                                                                                        +" "+getString(R.string.antes_de)+" "+min+":"+sec);
                                                                        }else{
                                                                            textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                    getString(R.string.lea_el_punto)+" "+
                                                                                    n.getPunto_id()
                                                                                    +" "+getString(R.string.antes_de)+" "+min+":"+sec);
                                                                        }
                                                                    }
                                                                }

                                                            }

                                                            @Override
                                                            public void onFinish() {
                                                                if(n != null){
                                                                    if(n.getPunto_id() == -1){
                                                                        textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                getString(R.string.lea_un_punto)+" "+
                                                                                getString(R.string.antes_de)+" 00:00");
                                                                    }else{
                                                                        if(cad.getPuntoFromId(n.getPunto_id()) != null){
                                                                            textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                    getString(R.string.lea_el_punto)+" "+
                                                                                    cad.getPuntoFromId(n.getPunto_id()).getNombre()
                                                                                    +" "+getString(R.string.antes_de)+" 00:00");
                                                                        }else{
                                                                            textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                    getString(R.string.lea_el_punto)+" "+
                                                                                    n.getPunto_id()
                                                                                    +" "+getString(R.string.antes_de)+" 00:00");
                                                                        }
                                                                    }
                                                                    //Si tiene SOS lanzamos la alerta
                                                                    if(n.getSos() > 0 && sesion.tieneModuloSOS() &&
                                                                            (configSMS != null || configLlamada != null || configEmail != null)){
                                                                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                                        v.vibrate(1000);
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                getFragmentCliente().ocultar();
                                                                                layoutSOS.setVisibility(View.VISIBLE);
                                                                                btSOS.setVisibility(View.GONE);
                                                                            }
                                                                        });


                                                                        TareaSOS tarea = new TareaSOS();
                                                                        motivoSOS = "N";
                                                                        timerCuentaAtrasSOS = new Timer();
                                                                        timerCuentaAtrasSOS.schedule(tarea, 1000, 1000);
                                                                        timerAutomatico = false;
                                                                    }
                                                                }
                                                            }
                                                        }.start();
                                                    }
                                                }else{//NOS HEMOS PASADO DEL MARGEN
                                                    Log.d("Tiempo real", "Nos hemos pasado del margen");
                                                    if(textNovedades.getVisibility() != View.VISIBLE){
                                                        if(n.getPunto_id() == -1){
                                                            textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                    getString(R.string.lea_un_punto)+" "+
                                                                    getString(R.string.antes_de)+" 00:00");
                                                        }else{
                                                            if(cad.getPuntoFromId(n.getPunto_id()) != null){
                                                                textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                        getString(R.string.lea_el_punto)+" "+
                                                                        cad.getPuntoFromId(n.getPunto_id()).getNombre()
                                                                        +" "+getString(R.string.antes_de)+" 00:00");
                                                            }else{
                                                                textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                        getString(R.string.lea_el_punto)+" "+
                                                                        n.getPunto_id()
                                                                        +" "+getString(R.string.antes_de)+" 00:00");
                                                            }
                                                            textNovedades.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                }

                                            }

                                        }else{//Control por tiempo
                                            if(proxContacto.after(now)){//El próximo contacto está por llegar
                                                Log.d("Tiempo real", "El proximo contacto está por llegar "+
                                                        n.getProx_contacto());
                                                Calendar c = Calendar.getInstance();
                                                c.setTime(proxContacto);
                                                c.add(Calendar.MINUTE, -5); //Le restamos el margen
                                                if(c.getTime().before(now)){//SE ENCUENTRA EN EL MARGEN
                                                    Log.d("Tiempo real", "Estamos dentro del margen");
                                                    if(textNovedades.getVisibility() != View.VISIBLE){//Mostramos pantalla contador
                                                        final long diff = proxContacto.getTime() - now.getTime();
                                                        textNovedades.setVisibility(View.VISIBLE);
                                                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                        v.vibrate(300);
                                                        try{
                                                            Log.d("TiempoReal", "Reproduciendo sonido");
                                                            MediaPlayer beep = MediaPlayer.create(Principal_Seguridad.this, R.raw.beep);
                                                            // Released once played, or each beep would hold a player.
                                                            beep.setOnCompletionListener(MediaPlayer::release);
                                                            beep.start();
                                                        }catch(Exception e2){
                                                            Log.e("ERROR", "Error al reproducir el audio");
                                                        }
                                                        if(countdown!= null){
                                                            countdown.cancel();
                                                        }
                                                        countdown = new CountDownTimer(diff, 1000) {
                                                            @Override
                                                            public void onTick(long millisUntilFinished) {
                                                                long minutes = (millisUntilFinished / 1000) / 60;
                                                                long seconds = (millisUntilFinished / 1000) % 60;
                                                                String min = "" + minutes;
                                                                if (minutes < 10) {
                                                                    min = "0" + min;
                                                                }
                                                                String sec = "" + seconds;
                                                                if (seconds < 10) {
                                                                    sec = "0" + sec;
                                                                }
                                                                if(seconds == 0){
                                                                    try{
                                                                        Log.d("TiempoReal", "Reproduciendo sonido");
                                                                        MediaPlayer beep = MediaPlayer.create(Principal_Seguridad.this, R.raw.beep);
                                                                        // Released once played, or each beep would hold a player.
                                                                        beep.setOnCompletionListener(MediaPlayer::release);
                                                                        beep.start();
                                                                    }catch(Exception e2){
                                                                        Log.e("ERROR", "Error al reproducir el audio");
                                                                    }
                                                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                                    v.vibrate(300);
                                                                    Log.d("Tiempo real", "Reproduciendo sonido");
                                                                }
                                                                if(n != null){
                                                                    if(n.getPunto_id() == -1){
                                                                        textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                getString(R.string.lea_un_punto)+" "+
                                                                                getString(R.string.antes_de)+" "+min+":"+sec);
                                                                    }else{
                                                                        textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                getString(R.string.lea_el_punto)+" "+
                                                                                cad.getPuntoFromId(n.getPunto_id()).getNombre()
                                                                                +" "+getString(R.string.antes_de)+" "+min+":"+sec);
                                                                    }
                                                                }

                                                            }

                                                            @Override
                                                            public void onFinish() {
                                                                if(n != null){
                                                                    if(n.getPunto_id() == -1){
                                                                        textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                getString(R.string.lea_un_punto)+" "+
                                                                                getString(R.string.antes_de)+" 00:00");
                                                                    }else{
                                                                        textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                                getString(R.string.lea_el_punto)+" "+
                                                                                cad.getPuntoFromId(n.getPunto_id()).getNombre()
                                                                                +" "+getString(R.string.antes_de)+" 00:00");
                                                                    }
                                                                    //Si tiene SOS lanzamos la alerta
                                                                    if(n.getSos() > 0 && sesion.tieneModuloSOS() &&
                                                                            (configSMS != null || configLlamada != null || configEmail != null)){
                                                                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                                        v.vibrate(1000);
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                getFragmentCliente().ocultar();
                                                                                layoutSOS.setVisibility(View.VISIBLE);
                                                                                btSOS.setVisibility(View.GONE);
                                                                            }
                                                                        });

                                                                        TareaSOS tarea = new TareaSOS();
                                                                        motivoSOS = "N";
                                                                        timerCuentaAtrasSOS = new Timer();
                                                                        timerCuentaAtrasSOS.schedule(tarea, 1000, 1000);
                                                                        timerAutomatico = false;
                                                                    }
                                                                }
                                                            }
                                                        }.start();
                                                    }
                                                }else{//Estamos todavia fuera del margen
                                                    Log.d("Tiempo real", "Estamos todavia fuera del margen");
                                                    textNovedades.setVisibility(View.GONE);
                                                }
                                            }else{//NOS HEMOS PASADO DEL MARGEN
                                                Log.d("Tiempo real", "Nos hemos pasado del margen");
                                                if(textNovedades.getVisibility() != View.VISIBLE){
                                                    textNovedades.setVisibility(View.VISIBLE);
                                                    if(n.getPunto_id() == -1){
                                                        textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                getString(R.string.lea_un_punto)+" "+
                                                                getString(R.string.antes_de)+" 00:00");
                                                    }else{
                                                        textNovedades.setText(getString(R.string.control_novedades)+"\n"+
                                                                getString(R.string.lea_el_punto)+" "+
                                                                cad.getPuntoFromId(n.getPunto_id()).getNombre()
                                                                +" "+getString(R.string.antes_de)+" 00:00");
                                                    }
                                                }
                                            }

                                        }
                                    }
                                }catch(ParseException ex){
                                    // Dates that cannot be parsed stop the countdown but still
                                    // count the control as active below.
                                    Log.e("ERROR", "Error al convertir fecha fin novedades");
                                    if(countdown != null){
                                        countdown.cancel();
                                    }
                                }
                                // Un control de novedades en curso cuenta como control activo
                                controles = 1;
                            }
                        }


                        FragmentClienteSeg cs = getFragmentCliente();

                        // Rounds of the current client are checked each run. A round not yet
                        // started is closed once its end plus margin has passed, and started once
                        // now is after its start minus margin. For example, 22:00–23:00 with
                        // margin 10 starts from 21:50 and closes after 23:10. A started round is
                        // counted until the same closing time.
                        if(sesion.tieneModuloRondas()){
                            if(clienteActual > 0){
                                ArrayList<Control_Rondas> controlesRondas = cad.getControlesRondasPendientes(clienteActual);
                                if(controlesRondas != null){
                                    for(int i = 0; i < controlesRondas.size(); i++){

                                        if(controlesRondas.get(i).getEstado() == 0){
                                            try{
                                                String fin = controlesRondas.get(i).getFin();
                                                String inicio = controlesRondas.get(i).getInicio();
                                                Date finDate = sdf.parse(fin);
                                                Date inicioDate = sdf.parse(inicio);

                                                int margen = controlesRondas.get(i).getMargen();
                                                Date now = new Date();
                                                Calendar c = Calendar.getInstance();
                                                if(margen > 0){
                                                    c.setTime(finDate);
                                                    c.add(Calendar.MINUTE, margen);
                                                    finDate = c.getTime();
                                                }

                                                if(now.after(finDate)){//Hemos pasado del margen de la hora de fin
                                                    //Ya no es posible iniciar la ronda -> se finaliza
                                                    cad.finalizaRonda(controlesRondas.get(i));

                                                }else{
                                                    c.setTime(inicioDate);
                                                    c.add(Calendar.MINUTE, -margen);
                                                    if(now.after(c.getTime())){
                                                        //Estamos en la zona dentro del margen
                                                        cad.iniciaRonda(controlesRondas.get(i));
                                                        // Starting a round counts it as active, posts a
                                                        // notification and vibrates for one second.
                                                        controles++;
                                                        Intent rondaIntent = new Intent(Principal_Seguridad.this, FirstTime.class);

                                                        rondaIntent.setAction(Intent.ACTION_MAIN);
                                                        rondaIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                                        rondaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        // Tapping the notification opens FirstTime as the
                                                        // launcher entry, bringing the app forward.
                                                        // FLAG_IMMUTABLE is required from Android 12.
                                                        PendingIntent pIntent = PendingIntent.getActivity(Principal_Seguridad.this, 0, rondaIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                                                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                                        String NOTIFICATION_CHANNEL_ID = "VIGNFCRondas";
                                                        // Notification channels exist from API 26, so only
                                                        // that branch creates one and attaches the
                                                        // notification to it.
                                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                                                            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Vigilant NFC", NotificationManager.IMPORTANCE_LOW);
                                                            // Configure the notification channel.
                                                            notificationChannel.setDescription(getString(R.string.volver_app));
                                                            notificationChannel.enableLights(false);
                                                            notificationManager.createNotificationChannel(notificationChannel);

                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(Principal_Seguridad.this)
                                                                    .setContentIntent(pIntent)
                                                                    .setSmallIcon(R.mipmap.ic_launcher)
                                                                    .setAutoCancel(true)
                                                                    .setContentTitle("Vigilant NFC")
                                                                    .setContentText(getString(R.string.comienza_ronda)+controlesRondas.get(i).getNombre())
                                                                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                                                                    .setGroup("RONDAS");

                                                            // The fixed id 2 makes each round notification
                                                            // replace the previous one.
                                                            notificationManager.notify(2, builder.build());
                                                        }else{
                                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(Principal_Seguridad.this)
                                                                    .setContentIntent(pIntent)
                                                                    .setSmallIcon(R.mipmap.ic_launcher)
                                                                    .setAutoCancel(true)
                                                                    .setContentTitle("Vigilant NFC")
                                                                    .setContentText(getString(R.string.comienza_ronda)+controlesRondas.get(i).getNombre());
                                                            notificationManager.notify(2, builder.build());
                                                        }


                                                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                        v.vibrate(1000);

                                                    }
                                                }
                                            }catch(Exception e2){
                                                Log.e("ERROR", "Error en ronda estado = 1");
                                            }
                                        }else{//La ronda ya empezo
                                            try{
                                                Date finDate = sdf.parse(controlesRondas.get(i).getFin());

                                                int margen = controlesRondas.get(i).getMargen();
                                                Date now = new Date();
                                                Calendar c = Calendar.getInstance();
                                                if(margen > 0){
                                                    c.setTime(finDate);
                                                    c.add(Calendar.MINUTE, margen);
                                                    finDate = c.getTime();
                                                }

                                                if(now.after(finDate)){//Hemos pasado del margen de la hora de fin
                                                    cad.finalizaRonda(controlesRondas.get(i));

                                                }else{
                                                    //Ronda en transcurso
                                                    controles++;
                                                }
                                            }catch(Exception e2){
                                                Log.e("ERROR", "Error en ronda estado = 1");
                                            }
                                        }
                                    }
                                }
                            }
                        }else{
                            Log.d("Tiempo real", "No hay controles en curso");
                        }


                        // The panel shows the control count, or clears it when there is none;
                        // nothing happens while no panel exists.
                        if(controles > 0){
                            if(cs != null){
                                cs.activaControles(controles);
                            }

                        }else{
                            if(cs != null){
                                cs.desactivaControles();
                            }
                        }
                    }
                });
            }catch (Exception e){
            }
            finally{
                timerTiempoReal = new Timer();
                TareaControlesTiempoReal tareaControlesTiempoReal = new TareaControlesTiempoReal();
                timerTiempoReal.schedule(tareaControlesTiempoReal, 30000);
            }

        }
    }

    /**
     * Downloads the calendar events of the current client from the given date and stores them
     * locally; a null list stores nothing. clienteActual is read when the background part runs,
     * not when the task is started.
     */
    private class TareaObtenerCalendario extends AsyncTask<String, Void, ArrayList<EventoCalendario>> {

        @Override
        protected ArrayList<EventoCalendario> doInBackground(String... fecha) {
            WebService service = new WebService(Principal_Seguridad.this);
            ArrayList<EventoCalendario> list = service.getCalendario(imei, clienteActual, fecha[0]);
            return list;
        }

        @Override
        protected void onCancelled() {
            dialogoWait.dismiss();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(ArrayList<EventoCalendario> list) {
            if(list != null){
                CAD cad = new CAD(Principal_Seguridad.this, imei, user);
                try{
                    cad.insertaCalendario(list);
                }catch(Exception e){
                    Log.e("Novedades", "Error al insertar calendario");
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... values){

        }
    }

    /**
     * Fetches the novedades control of a calendar event and works out its next contact before
     * storing it. A control that has not started yet gets its start time as the next contact. The
     * event is marked processed only when the insert returns an id above 0.
     */
    private class TareaObtenerNovedades extends AsyncTask<EventoCalendario, Void, Control_Novedades>{

        private EventoCalendario e;

        @Override
        protected Control_Novedades doInBackground(EventoCalendario... params) {
            WebService service = new WebService(Principal_Seguridad.this);
            e = params[0];
            Control_Novedades n = service.getNovedades(imei, e.getControl_id());
            return n;
        }

        @Override
        protected void onCancelled() {
            dialogoWait.dismiss();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Control_Novedades n) {
            if(n != null){
                Date date = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try{
                    CAD cad = new CAD(Principal_Seguridad.this, imei, user);
                    Date cInicio = sdf.parse(e.getFecha_inicio());
                    // Any-point control already started: with a reading in the centre after the
                    // start, the next contact is that reading plus minutos. For example, start
                    // 08:00, minutos 60 and a reading at 09:20 give 10:20. Otherwise the start
                    // time is used.
                    if(date.after(cInicio)){ //Control activo
                        n.setEstado(1);
                        if(n.getPunto_id() == -1){
                            Lectura lectura = cad.getUltimaLecturaCentro(n.getCliente_id());
                            Date lastLec = sdf.parse(lectura.getFechaLocal());
                            if(lastLec.after(cInicio)){
                                Calendar c = Calendar.getInstance();
                                c.setTime(lastLec);
                                c.add(Calendar.MINUTE, n.getMinutos());
                                n.setUlt_contacto(lectura.getFechaLocal());
                                n.setProx_contacto(sdf.format(c.getTime()));
                            }else{
                                n.setProx_contacto(e.getFecha_inicio());
                            }
                        }else{
                            // A per-point control uses the last reading of that point only.
                            // Readings of other points in the centre do not move its schedule.
                            // With no local reading of the point, the next contact is the start.
                            Lectura ultima = cad.getUltimaLecturaPunto(n.getPunto_id());
                            // For example, start 08:00, margen 10, minutos 60 and a last point
                            // reading at 09:05: c starts at 07:50, steps to 08:50 and then 09:50,
                            // which is no longer before 09:05, and adding the margin gives a next
                            // contact of 10:00.
                            Date lastLec = ultima == null ? cInicio : sdf.parse(ultima.getFechaLocal());
                            if(lastLec.after(cInicio)){
                                Calendar c = Calendar.getInstance();
                                c.setTime(cInicio);
                                c.add(Calendar.MINUTE, -n.getMargen());
                                while(lastLec.after(c.getTime())){
                                    c.add(Calendar.MINUTE, n.getMinutos());
                                }
                                //Hemos encontrado el control que no se ha pasado
                                c.add(Calendar.MINUTE, n.getMargen());
                                n.setProx_contacto(sdf.format(c.getTime()));

                            }else{//El proximo contacto se obtiene del inicio
                                n.setProx_contacto(e.getFecha_inicio());
                            }
                        }
                    }else{//Control no activo
                        n.setProx_contacto(e.getFecha_inicio());
                    }
                    n.setFecha_inicio(e.getFecha_inicio());
                    n.setFecha_fin(e.getFecha_fin());
                    long idNovedades = cad.insertaNovedades(n);
                    if(idNovedades > 0){
                        cad.procesaEventoCalendario(e.getId());
                    }
                }catch(Exception ex){
                    Log.e("Novedades", "Error al insertar control de novedades");
                }

            }
        }

        @Override
        protected void onProgressUpdate(Void... values){

        }
    }

    /**
     * Asks the server to fetch the round of a calendar event. A returned id above 0 marks the
     * event processed, so it is not fetched again.
     */
    private class TareaObtenerRonda extends AsyncTask<EventoCalendario, Void, Long> {

        private EventoCalendario e;

        @Override
        protected Long doInBackground(EventoCalendario... params) {
            WebService service = new WebService(Principal_Seguridad.this);
            e = params[0];
            return service.getRonda(imei, e);
        }

        @Override
        protected void onCancelled() {
            dialogoWait.dismiss();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Long idRonda) {
            CAD cad;
            if(idRonda > 0){
                cad = new CAD(Principal_Seguridad.this, imei, user);
                cad.procesaEventoCalendario(e.getId());
                Log.d("RONDAS", "Evento ronda de calendario procesado correctamente");
            }
        }

        @Override
        protected void onProgressUpdate(Void... values){

        }
    }

    /**
     * Family code given to NFC tag readings; QR readings use 50.
     */
    private final static int NDEF_LIBRE = 10;
}
