/*
 * Runs the main work screen where a guard records visits to points by NFC tag, QR code or manual
 * selection, stores each reading locally through CAD and pushes it to the web service. A reading
 * enters through onNewIntent (NFC, on a worker thread), onActivityResult (QR) or seleccionarPunto.
 * It is saved, TareaEnviarLectura is started, and when the point has a client the client panel
 * fragment is built, refreshed or hidden and that client's calendar is fetched. Inner AsyncTask
 * classes download master data, send pending readings and send signed reports. Static fields
 * (instancia, botonPendientes, fragmentCliente, context) let static helpers reach the live screen,
 * so onCreate and onResume must set them before those helpers run. Lifecycle methods check
 * location permission and GPS, automatic time, airplane mode and NFC.
 */
package com.midavex.nfc.servicios;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogClientes;
import com.midavex.clases.DialogInfo;
import com.midavex.clases.Entidades.Cliente;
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
import com.midavex.nfc.FirmasActivity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

public class Principal_Servicios extends AppCompatActivity {
	/**
	 * Request codes for the two location permission requests; onRequestPermissionsResult switches
	 * on them to chain the fine and coarse requests.
	 */
	private static final int MY_PERMISSION_ACCESS_FINE_LOCATION = 12;
	private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
	public static final String BROADCAST="com.midavex.nfc.android.action.broadcast";
	private static Drawable iconoEnviadoOK;
	private LocationManager locManager;
	private NfcAdapter nfcAdapter;
	private Menu menu;
	/**
	 * imei and user come from the launching Intent and are passed to most CAD and web-service
	 * calls; URL_logo is rebuilt by loadPreferences.
	 */
	private String imei, user, nserie, URL_logo;
	private Sesion sesion;
	/**
	 * Static handle to the client panel fragment, set by verMenuCliente and cleared in onDestroy,
	 * so the static actualizaLecturaEnviada can reach it without an instance.
	 */
	private static FragmentClienteServicios fragmentCliente;
	private boolean timerAutomatico;
	private boolean mostrandoMensajeGPS;
	private AlertDialog dialogGPS;
	/**
	 * True only when the session has the observations module and asks for novelties; then a
	 * reading of a non-incident point asks whether to add an observation.
	 */
	private boolean novedadesActivo;
	/**
	 * comprobandoPermisosGPS stays true while a permission request is outstanding, so compruebaGPS
	 * on a later onResume does not stack another request.
	 */
	private boolean modoAvion, comprobandoPermisosGPS;
	private AlertDialog dialogoObservaciones, dialogAvion;
	private boolean mostrandoMensajeAvion;

	private static Date lastUpdate;
	private BroadcastReceiver receiver;
	/**
	 * Live screen used by the static mostrarBotonPendientes; reassigned in onCreate and onResume.
	 */
	private static Principal_Servicios instancia;
	/**
	 * Flags from the launching Intent: crear and sustituir drive the tag-management menu,
	 * actualizar 1 (the default) starts a data download on create, and delegacion selects the logo
	 * and is stored in the session.
	 */
	private int crear, delegacion, sustituir,actualizar;
	/**
	 * Built in onCreate only when the session has the tags module; compruebaNFC passes it to
	 * foreground dispatch.
	 */
	private PendingIntent pendingIntentNFC;
	FragmentManager fragmentManager;
	FragmentTransaction fragmentTransaction;
	private static Button botonPendientes;
	/**
	 * Id of the client whose panel is shown; 0 until a reading of a client's point. Each new
	 * reading's client is compared with it to decide whether to build a new panel.
	 */
	private long clienteActual;
	protected ProgressDialog dialogoWait;
	/**
	 * observacionesParte holds the text typed in enviarParte and is read by TareaEnviarParte when
	 * it builds the report.
	 */
	private String observacionesParte, nombrePuntoActual;
	/**
	 * Set by NfcProcessThread while a tag is processed; volatile because the UI thread and worker
	 * threads both read and clear it.
	 */
	private volatile boolean procesandoTag;
	private Timer timerTiempoReal;
	private Button btCliente;
	/**
	 * Signatures returned by FirmasActivity; the first one's path becomes firmaUri for the report.
	 */
	private ArrayList<Firma> firmaParte;
	/**
	 * Tag id and type of the last point read, passed to the client panel and to NuevaIncidencia.
	 */
	private PuntoActual puntoActual;
	private String firmaUri;
	private ImageView imgDelegacion;
	private TextView textoOBien;
	private TextView textoMensajeNFC;
	/**
	 * Target file of a photo capture; procesarFoto rewrites the image at its path and links it to
	 * the user's last reading.
	 */
	private Uri fotoUri;
	private Bitmap bitmap;
	private Button btQR;
	/**
	 * Reference time for calendar refreshes; set when the client changes and when the day of the
	 * week moves on.
	 */
	private Date fUltComprobacion;
	/**
	 * Static so the static getArchivoSalida can resolve the external files directory; set in
	 * onCreate.
	 */
	private static Context context;
	/**
	 * 1 (the default) means readings carry a fresh GPS position and the GPS checks in onResume
	 * run; any other value stores -999 coordinates.
	 */
	private static int requiereGPS;

	private TextView textActualizando;

	/**
	 * Posts toasts to the main looper from the NFC worker thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private String notification_channel_id = "canal_vigilant";


	private LocationManager supervisorLocation;




	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("DEBUG", "SE HA LLAMADO A DESTROY");

		Log.d("DEBUG", "ENVIANDO LECTURAS ANTES DE CERRAR");
		// Sends whatever is still pending with saliendo true, so no progress dialog is attached to
		// a closing screen.
		new TareaEnviarLecturas(this,true).execute(user, imei);


		// Removes every notification this app has posted.
		NotificationManager mNotify = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNotify.cancelAll();
		if(dialogGPS!=null)
			dialogGPS.dismiss();

		if(dialogAvion!=null)
			dialogAvion.dismiss();

		// Stops the real-time timer when one exists.
		if(timerTiempoReal!=null) {
			Log.d("Tiempo Real", "Se ha llamado automaticamente a onStop");
			timerTiempoReal.cancel();
		}
		// Registered in onCreate.
		unregisterReceiver(receiver);
		// The static panel would keep this screen reachable after it is gone.
		fragmentCliente = null;
		Log.d("ACTIVO","FALSE");

	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ACTIVO","TRUE");

		setContentView(R.layout.activity_principal_servicios);
		setTitle(getString(R.string.servicios));
		textActualizando = findViewById(R.id.textActualizando);
		mostrandoMensajeGPS =false;
		mostrandoMensajeAvion = false;
		bitmap=null;
		fUltComprobacion = null;
		// Reads the current airplane setting once; the receiver registered below keeps modoAvion
		// current afterwards, and onResume shows the warning while it is true.
		modoAvion = isAirplaneModeOn(this);
		observacionesParte="";


		timerAutomatico=false;
		// Set early so static helpers reached from the tasks started below find this screen.
		instancia=this;
		iconoEnviadoOK =getDrawable(R.drawable.baseline_check_24);

		sesion = Sesion.GetInstance(this);
		Intent anterior=getIntent();
		this.imei=anterior.getStringExtra("imei");
		this.user=anterior.getStringExtra("user");
		this.crear=anterior.getIntExtra("crear", 0);
		this.sustituir=anterior.getIntExtra("sustituir", 0);
		// actualizar defaults to 1, so a launch without the extra downloads data; requiereGPS
		// likewise defaults to 1.
		this.actualizar=anterior.getIntExtra("actualizar", 1);
		this.requiereGPS=anterior.getIntExtra("requiereGPS",1);
		this.delegacion=anterior.getIntExtra("delegacion", 0);
		sesion.setDelegacion(this.delegacion);

		fragmentManager = getSupportFragmentManager();

		imgDelegacion =(ImageView) this.findViewById(R.id.imgDelegacion);
		context = this;



		// Incremental download in the background; its onPostExecute refreshes the screen.
		if (actualizar == 1) {
			TareaActualizarDatos tad=new TareaActualizarDatos();
			tad.execute();
		}


		String nombreOper = anterior.getStringExtra("nombreOper");
		sesion.setOperarioActual(nombreOper);

		// 0 means no client is selected yet, so the first reading of a client's point builds a
		// fresh panel.
		clienteActual = 0;

		procesandoTag = false;

		// Must follow the delegacion read above because the logo URL is built from it.
		loadPreferences();

		// A logo is fetched only for a positive delegation. The downloaded bitmap is written as a
		// JPEG at quality 90 to vigilant_nfc/logo.jpg under the app's external files directory and
		// shown from that file. Any error while writing hides the image view, and a failed
		// download leaves the view as the layout set it.
		if(this.delegacion>0){
			Picasso.get().load(URL_logo).into(new Target() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					try {
						String ruta_fichero = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
						File carpeta = new File(ruta_fichero + "/vigilant_nfc");
						if (!carpeta.exists()) {
							carpeta.mkdirs();
						}

						File archivo = new File(carpeta, "logo.jpg");
						FileOutputStream foutputstream = new FileOutputStream(archivo);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, foutputstream);

						imgDelegacion.setImageURI(Uri.fromFile(archivo));
						imgDelegacion.setVisibility(View.VISIBLE);
						foutputstream.flush();
						foutputstream.close();
					} catch (Exception e) {
						imgDelegacion.setVisibility(View.GONE);
					}
				}

				@Override
				public void onBitmapFailed(Exception e, Drawable errorDrawable) {
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}
			});
		}

		// Null on devices without NFC; compruebaNFC and actualizarPantallaPrincipal handle that
		// case.
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		locManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		btCliente = findViewById(R.id.btCliente);

		textoMensajeNFC =findViewById(R.id.message);
		textoMensajeNFC.setText(getString(R.string.leer_etiqueta) + "\n" + getString(R.string.o_bien));

		btQR = findViewById(R.id.btQR);

		// SINGLE_TOP makes a scanned tag come back to this instance through onNewIntent instead of
		// stacking a new screen. From Android 12 a mutability flag is required, and the intent
		// must be mutable so the system can add the tag extras.
		if(sesion.tieneModuloTags()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntentNFC = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
			} else {
				pendingIntentNFC = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			}
		}
		if(!sesion.tieneModuloQR()){
			btQR.setVisibility(View.GONE);
		}

		// Must run after the layout is set and before any pending-count refresh, because
		// mostrarBotonPendientes uses the static botonPendientes assigned there.
		inicializarControlPendientes();




		lastUpdate = new Date();

		// Airplane broadcasts carry the new state in the state extra. Turning airplane mode on
		// shows the blocking warning at once; turning it off only clears the flag, and an open
		// dialog stays.
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
								modoAvion = intent.getBooleanExtra("state",false);
								if(modoAvion){
									muestraMensajeModoAvion();
								}
							}
		};
		// Unregistered in onDestroy.
		registerReceiver(receiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));

	}

	public Menu getMenu(){
		return this.menu;
	}

	private void ocultaTextosNFC(){

			textoMensajeNFC.setVisibility(View.GONE);

	}


	private void muestraTextosNFC(){

			textoMensajeNFC.setVisibility(View.VISIBLE);

	}

	/**
	 * Opens NuevaIncidencia with the current client and point; the last known position from
	 * Menu_Principal is attached only when GPS is required and a fix exists.
	 */
	public void abrirIncidencias(){
		Intent i=new Intent(this,NuevaIncidencia.class);
		i.putExtra("imei",imei);
		i.putExtra("user",user);
		i.putExtra("clienteActual",clienteActual);
		i.putExtra("puntoActual",puntoActual);
		Location posicion= Menu_Principal.getPosicion();
		if (posicion!=null && this.requiereGPS==1)
			i.putExtra("posicion", posicion);
		startActivity(i);
	}

	/**
	 * Non-cancelable warning whose only button opens airplane settings before Android 4.2 and
	 * wireless settings from then on. It is wrapped in runOnUiThread so callers on any thread can
	 * use it.
	 */
	private void muestraMensajeModoAvion(){
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Servicios.this);
				builder.setMessage("Debe desactivar el modo avión para poder trabajar con la aplicación.")
						.setTitle(R.string.atencion)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setCancelable(false)
						.setPositiveButton("Desactivar modo avión", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
									try {
										Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									} catch (ActivityNotFoundException e) {
										Log.e("exception", "" + e);
									}
								} else
								{
									Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}

							}
						});
				dialogAvion = builder.create();
				dialogAvion.show();
				mostrandoMensajeAvion =true;
			}
		});

	}


	/**
	 * Wires the upload button: with an active connection it sends pending data under a progress
	 * dialog, otherwise it offers Wi-Fi settings. The dialog is kept in dialogGPS so onStop and
	 * onDestroy dismiss it.
	 */
	private void inicializarControlPendientes(){
		botonPendientes = (Button)findViewById(R.id.btSubirLecturas);
		botonPendientes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
				if ((activeNetwork != null) && (activeNetwork.isConnected())) {
					TareaEnviarLecturas tel = new TareaEnviarLecturas(Principal_Servicios.this);
					tel.execute(user, imei);
				}else{
					AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Servicios.this);
					builder.setMessage(R.string.internet_off)
							.setTitle(R.string.atencion)
							.setIcon(android.R.drawable.ic_dialog_info)
							.setCancelable(false)
							.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id)
								{dialog.cancel();}
							})
							.setPositiveButton(R.string.activar_internet, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
								}
							});
					dialogGPS = builder.create();
					dialogGPS.show();
				}
			}
		});

		// Initial count; user is already set by onCreate at this point.
		comprobarLecturasPendientes(this, user);
	}

	/**
	 * Asks for fine location first, then coarse, one request at a time, and checks that the GPS
	 * provider is on only when both are granted. mostrandoMensajeGPS stops repeated onResume calls
	 * from stacking GPS dialogs; it is cleared when the user taps to open settings and in onStop.
	 */
	private void compruebaGPS() {
		// comprobación de permisos GPS
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if(!comprobandoPermisosGPS) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
				comprobandoPermisosGPS=true;
			}
		} else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if(!comprobandoPermisosGPS) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
					comprobandoPermisosGPS=true;
				}
			} else{


				if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					if (!mostrandoMensajeGPS) {
						mostrandoMensajeGPS = true;

						runOnUiThread(new Runnable() {
							public void run() {
								if (!isFinishing()) {
									AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Servicios.this);
									builder.setMessage(R.string.gps_off)
											.setTitle(R.string.atencion)
											.setIcon(android.R.drawable.ic_dialog_info)
											.setCancelable(false)
											.setPositiveButton(R.string.activar_gps, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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
			}
		}
	}

	/**
	 * Foreground dispatch must be disabled before the activity leaves the foreground; compruebaNFC
	 * enables it again in onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			Log.d("NFC", "Adapter pausado");
			this.nfcAdapter.disableForegroundDispatch(this);

		}

	}

	/**
	 * Sends pending data without a dialog and resets the dialog flags, so the GPS and airplane
	 * warnings can show again when the screen returns.
	 */
	@Override
	public void onStop() {
		super.onStop();
		new TareaEnviarLecturas(this,true).execute(user, imei);

		mostrandoMensajeGPS =false;
		mostrandoMensajeAvion =false;
		if(dialogGPS!=null)
			dialogGPS.dismiss();

		if(dialogAvion!=null)
			dialogAvion.dismiss();

	}

	@Override
	public void onResume() {
		// Each return to the screen re-checks the device: preferences and pending count, automatic
		// time, GPS when required, airplane mode, and NFC when the tags module is active.
		super.onResume();
		// Restores the static reference in case another instance replaced it.
		instancia=this;
		actualizarPantallaPrincipal();
		compruebaPhoneTime();

		if(requiereGPS==1)
			compruebaGPS();


		if(modoAvion){
			muestraMensajeModoAvion();
		}



		if(sesion.tieneModuloTags()) {
			compruebaNFC();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		// Request code 1 handles a single signature, 2 a camera photo, FirmasActivity's code a
		// signature list, and the ZXing code a scanned QR. The signature paths both end in
		// TareaEnviarParte.
		switch (requestCode){
			case 1:
				if (resultCode==RESULT_OK)
				{
					Toast toast= Toast.makeText(this,getString(R.string.firma_capturada),Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 105, 50);
					toast.show();
					firmaUri=data.getStringExtra("firmaUri");
					TareaEnviarParte tepc=new TareaEnviarParte();
					tepc.execute(""+clienteActual, observacionesParte);

				}
				break;
			case 2:
				procesarFoto(resultCode);
				break;
			case FirmasActivity.REQUEST_CODE:
				procesarFirmas(data, resultCode);
				break;
			case IntentIntegrator.REQUEST_CODE:
				IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
				if (scanResult != null) {
					if (scanResult.getContents() == null) {
						Toast toast = Toast.makeText(this.getBaseContext(),
								"Cancelled", Toast.LENGTH_SHORT);
						toast.show();
					} else {
						// The code is the text after the first &COD= in the upper-cased content;
						// for A=1&cod=ab12 the marker is at index 3, so substring(8) gives AB12.
						// Content without the marker is ignored. QR readings use type 50, tags use
						// 10.
						String codigo=scanResult.getContents().toUpperCase();
						int posCod = codigo.indexOf("&COD=");
						if (posCod >= 0) {
							codigo = codigo.substring(posCod+5);
							procesarLecturaAutomatica(50,codigo);
						}
					}
				}
				break;
		}
	}

	/**
	 * Requires a non-empty list in the FIRMA extra; only the first signature's path is stored with
	 * the report. The report uses the client and observations current at this moment.
	 */
	private void procesarFirmas(Intent data, int resultCode) {
		if (resultCode==RESULT_OK)
		{
			ArrayList<Firma> lista = (ArrayList<Firma>) data.getExtras().getSerializable("FIRMA");
			firmaParte = lista;

			Toast toast= Toast.makeText(this,getString(R.string.firma_capturada),Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 105, 50);
			toast.show();

			firmaUri=firmaParte.get(0).getPath();

			TareaEnviarParte tepc=new TareaEnviarParte();
			tepc.execute(""+clienteActual, observacionesParte);

		}
	}
	/**
	 * Recycles the previous bitmap, loads the captured image, re-encodes it as JPEG at quality 70
	 * over the same path and records it against the user's most recent reading. Any exception ends
	 * in the conversion-error toast.
	 */
	private void procesarFoto(int resultCode) {
		if (resultCode == RESULT_OK) {
			if(bitmap!=null)
				bitmap.recycle();
			try {
				Uri selectedImage = this.fotoUri;
				getContentResolver().notifyChange(selectedImage, null);
				ContentResolver cr = this.getContentResolver();
				bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);

				bitmap= Bitmap.createScaledBitmap(bitmap, bitmap.getWidth()*1, bitmap.getHeight()*1, true);
				FileOutputStream out = new FileOutputStream(selectedImage.getPath());
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
				out.close();
				bitmap.recycle();

				CAD cadAux = new CAD(this, imei, user);
				cadAux.insertaFotoLectura(new Foto_Lectura(cadAux.getUltimaLectura(user).getId(), this.fotoUri.getPath(),0));
				Toast toast= Toast.makeText(this, getString(R.string.foto_enviada),Toast.LENGTH_SHORT);
				toast.show();


			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.error_transformar), Toast.LENGTH_SHORT).show();
			}
		} else if (resultCode == RESULT_CANCELED) {
			Toast.makeText(this, getString(R.string.foto_cancelada), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.error_foto), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reloads preferences and the pending count, closes the screen when no user is known, and
	 * decides what the NFC prompt and the manual client button show.
	 */
	public void actualizarPantallaPrincipal(){
		loadPreferences();
		comprobarLecturasPendientes(this, user);
		if(user==null){
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				finishAndRemoveTask();
			} else {
				finish();
			}
		}
		CAD cad= new CAD(this);
		Usuario u = cad.getDatosUsuario(user);
		// Without an adapter or tags module the NFC prompt is hidden. In both branches a user with
		// sin_tag 1 gets the manual client button, and the NFC branch hides it for other users.
		if(nfcAdapter==null || !sesion.tieneModuloTags()) {
			ocultaTextosNFC();

			if (u!=null && u.getSin_tag() == 1) {
				btCliente.setVisibility(View.VISIBLE);
			}
		}else {
			if (sesion.tieneModuloTags()) {
				muestraTextosNFC();
			}
			if (u != null && u.getSin_tag() == 1) {
				btCliente.setVisibility(View.VISIBLE);
			} else {
				btCliente.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSION_ACCESS_FINE_LOCATION: {
				if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					// Comprobamos/pedimos el siguiente permiso
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
						comprobandoPermisosGPS=true;
					} else {
						comprobandoPermisosGPS=false;
					}
				} else {
					comprobandoPermisosGPS=false;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
						//No se vuelve a mostrar la petición desde el sistema
						comprobandoPermisosGPS = true;
						AlertDialog.Builder builder ;
						builder = new AlertDialog.Builder(Principal_Servicios.this);
						builder.setMessage(R.string.error_permisos)
								.setTitle(R.string.error_permisos_title)
								.setCancelable(false)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
			case MY_PERMISSION_ACCESS_COARSE_LOCATION: {
				if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					// Comprobamos/pedimos el siguiente permiso
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
						comprobandoPermisosGPS=true;
					} else {
						comprobandoPermisosGPS=false;
					}
				}else {
					comprobandoPermisosGPS=false;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
						//No se vuelve a mostrar la petición desde el sistema
						comprobandoPermisosGPS = true;
						AlertDialog.Builder builder ;
						builder = new AlertDialog.Builder(Principal_Servicios.this);
						builder.setMessage(R.string.error_permisos)
								.setTitle(R.string.error_permisos_title)
								.setCancelable(false)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
											finishAndRemoveTask();
										} else {
											finish();
										}
									}
								});
						builder.show();
					}
				}
			}
		}
	}


	@SuppressWarnings("deprecation")
	private static boolean isAirplaneModeOn(Context context) {
		boolean resultado =false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			resultado = Settings.Global.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		} else {
			resultado = Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}

		return resultado;
	}



	/**
	 * Readings are stamped with the device clock, so a device without automatic time gets a
	 * non-cancelable prompt to the date settings on each resume.
	 */
	private void compruebaPhoneTime(){
		int autoDate;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			autoDate=Settings.Global.getInt(this.getContentResolver(), Settings.Global.AUTO_TIME,0);
		} else {
			 autoDate=Settings.System.getInt(this.getContentResolver(), Settings.System.AUTO_TIME,0);
		}
		if(autoDate!=1){
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(Principal_Servicios.this).setMessage(R.string.autodate_off).setTitle(R.string.
							atencion).setIcon(android.R.drawable.ic_dialog_info)
							.setCancelable(false)
							.setPositiveButton(R.string.activar_autodate, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
								}
							})
							.show();
				}
			});
		}
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu=menu;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.principal, menu);
		// Tag management is hidden when both crear and sustituir are 0. Otherwise newTag and
		// config follow crear and replaceTag follows sustituir: for crear 1 and sustituir 0, new
		// tag and config show and replace stays hidden.
		MenuItem gestionTags=menu.findItem(R.id.gestionTags);
		MenuItem config=menu.findItem(R.id.config);
		if (crear==0&&sustituir==0){
			gestionTags.setVisible(false);
		}else {
			MenuItem newTag=menu.findItem(R.id.newTag);
			MenuItem replaceTag=menu.findItem(R.id.replaceTag);

			if (crear==0){
				newTag.setVisible(false);
				config.setVisible(false);
			}else{
				newTag.setVisible(true);
				config.setVisible(true);
			}
			if (sustituir==0){
				replaceTag.setVisible(false);
			}else{
				replaceTag.setVisible(true);
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getString(R.string.volver_menu))
				.setMessage(getString(R.string.estas_seguro))
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		CAD cad=new CAD(this, imei, user);
		Intent intent;

		switch (item.getItemId()) {
			case R.id.config:
				intent = new Intent(this, ConfigServicios.class);
				intent.putExtra("crear", this.crear);
				startActivity(intent);
				return true;
			case R.id.newTag:
				intent = new Intent(this, NuevaEtiqueta.class);
				intent.putExtra("imei", this.imei);
				intent.putExtra("user", this.user);
				startActivity(intent);
				return true;
			case R.id.incidencias:
				intent = new Intent(this, IncidenciasProducidas.class);
				intent.putExtra("imei", this.imei);
				intent.putExtra("user", this.user);
				startActivity(intent);
				return true;
			case R.id.tagsLeidas:
				intent = new Intent(this, TagsLeidas.class);
				intent.putExtra("imei", this.imei);
				intent.putExtra("user", this.user);
				startActivity(intent);
				return true;
			case R.id.replaceTag:
				intent = new Intent(this, SustituirEtiqueta.class);
				intent.putExtra("imei", this.imei);
				intent.putExtra("user", this.user);
				startActivity(intent);
				return true;
			case R.id.actualizar:
				TareaActualizarDatosBoton tadb = new TareaActualizarDatosBoton();
				tadb.execute();
				return true;
			case R.id.salir:
				if (cad.getLecturasPendientesEnvio().size() > 0) {
					TareaEnviarLecturas tea = new TareaEnviarLecturas(this,true);
					tea.execute(user, imei);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					finishAndRemoveTask();
				} else {
					finish();
				}
				return true;


			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Incremental download: incidents and their types, replaceable points, and clients, points and
	 * users changed since the last successful login mark, then optional recovery and cleanup of
	 * old data. Errors are swallowed silently.
	 */
	class TareaActualizarDatos extends AsyncTask<Void, Void, Void> {
		private ArrayList<Incid> tipos;
		private ArrayList<Cliente> ac;
		private ArrayList<Punto> puntos;
		private ArrayList<Punto> puntosSustituir;
		private ArrayList<Usuario> usuarios;
		private ArrayList<TipoIncidencia> tiposIncid;

		@Override
		protected Void doInBackground(Void... params) {
			String ultimoLogin=sesion.getUltimoLogin();
			try {
				CAD cad = new CAD(Principal_Servicios.this, imei, user);
				WebService ws = new WebService(Principal_Servicios.this);
				ws.getIncidencias(user, imei);
				ws.getTiposIncidencia(user, imei);
				ws.getClientesFecha(imei, ultimoLogin);
				ws.getPuntosSustituir(imei);
				ws.getPuntosFecha(imei, ultimoLogin);
				ws.getUsuariosFecha(imei, ultimoLogin);
				if (ws.compruebaRecuperar(imei) == 1) {
					cad.recuperarDatos();
				}
				cad.eliminaDatosAntiguos();
				Date date = new Date();
				// The new mark is taken in GMT+1 and saved only when no download failed, so a
				// failed run is retried from the previous mark next time.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
				String stringUltimoLogin = sdf.format(date);
				if (!ws.getDescargaFallida())
					sesion.setUltimoLogin(stringUltimoLogin);

			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				public void run() {
					textActualizando.setVisibility(View.VISIBLE);
				}
			});

		}

		@Override
		protected void onPostExecute(Void result) {
			runOnUiThread(new Runnable() {
				public void run() {
					textActualizando.setVisibility(View.GONE);
				}
			});

			actualizarPantallaPrincipal();
		}


		@Override
		protected void onCancelled() {
		}


		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Full download started from the menu: complete client, point and user lists plus the user's
	 * own clients, under a progress dialog. An exception shows a connection-error dialog, and the
	 * login mark follows the same rule as the incremental task.
	 */
	class TareaActualizarDatosBoton extends AsyncTask<Void, Void, Void> {
		private ArrayList<Incid> tipos;
		private ArrayList<Cliente> ac;
		private ArrayList<Punto> puntos;
		private ArrayList<Punto> puntosSustituir;
		private ArrayList<Usuario> usuarios;
		private ArrayList<TipoIncidencia> tiposIncid;
		@Override
		protected Void doInBackground(Void... params) {

			String ultimoLogin = sesion.getUltimoLogin();

			try{
				CAD cad=new CAD(Principal_Servicios.this,imei,user);
				WebService ws= new WebService(Principal_Servicios.this);
				ws.getIncidencias(user, imei);
				ws.getTiposIncidencia(user, imei);
				ws.getClientes(imei);
				ws.getPuntosSustituir(imei);
				ws.getPuntos(imei);
				ws.getUsuarios(imei);
				ws.getClientesUser(imei, user); //Cogemos los clientes del usuario.
				if(ws.compruebaRecuperar(imei)==1){
					cad.recuperarDatos();
				}
				cad.eliminaDatosAntiguos();
				Date date = new Date();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
				String stringUltimoLogin=sdf.format(date);
				if (!ws.getDescargaFallida())
					sesion.setUltimoLogin(stringUltimoLogin);
			}
			catch(Exception e){
				Log.e("ERROR ACTUALIZANDO", "No se actualiza");
				runOnUiThread(new Runnable() {
					public void run() {
						new AlertDialog.Builder(Principal_Servicios.this).setMessage(R.string.error_conexion).setTitle(R.string.error).
								setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {dialog.cancel();}
						}).show();
					}
				});
			}
			return null;
		}
		@Override
		protected void onPreExecute() {
			dialogoWait =ProgressDialog.show(Principal_Servicios.this, getString(R.string.espere), getString(R.string.actualizando), true);
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialogoWait !=null)
				dialogoWait.dismiss();
			actualizarPantallaPrincipal();
		}


		@Override
		protected void onCancelled() {
		}


		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Pushes pending SOS, readings and incidents in that order; parameters are user then imei.
	 * With saliendo true, as from onStop, onDestroy and exit, no progress dialog is shown; either
	 * way the pending counter is refreshed afterwards.
	 */
	class TareaEnviarLecturas extends AsyncTask<String, Void, Boolean> {
		private final Activity activity;
		private String user;
		protected ProgressDialog dialogoWait;
		private boolean saliendo;

			public TareaEnviarLecturas(Activity activity) {
				this.activity = activity;
				saliendo=false;
			}


		public TareaEnviarLecturas(Activity activity, boolean saliendo) {
			this.activity = activity;
			this.saliendo=saliendo;

		}

		protected Boolean doInBackground(String... params) {
			this.user=params[0];

			// CAD takes imei before user, the reverse of this task's parameter order.
			CAD cad=new CAD(activity,params[1],user);
			Log.i("EnviaLecturas", "Enviando Lecturas");

			cad.recorreSOS();
			cad.recorreLecturas();
			cad.recorreIncidencias();

			return true;
		}

		@Override
		protected void onPreExecute() {
			if(!saliendo)
				dialogoWait =ProgressDialog.show(this.activity, activity.getString(R.string.espere), activity.getString(R.string.contactando), true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			comprobarLecturasPendientes(this.activity,user);
			if(!saliendo) {
				if (this.dialogoWait != null && this.dialogoWait.isShowing())
					try {
						dialogoWait.dismiss();
					} catch (Exception e) {
					}
			}
			Log.d("DEBUG", "TareaEnviarLecturas Finalizada");

		}

		@Override
		protected void onProgressUpdate(Void... values) {}

		@Override
		protected void onCancelled() {}
	}

	/**
	 * Takes the reading id, its local date and its GMT date, stores both dates on the reading and
	 * sends that one reading; the result code of enviaLectura decides whether the panel marks it
	 * sent.
	 */
	class TareaEnviarLectura extends AsyncTask<String, Void, Integer> {

		protected Integer doInBackground(String... params) {
			Log.d("Obteniendo fecha", "Solicitando fecha para la lectura " + params[0]);

			String fechaLectura = params[1];
			String fechaLecturaGmt = params[2];

			CAD cad=new CAD(Principal_Servicios.this,imei,user);
			// The id arrives as text from procesarLecturaAutomatica or seleccionarPunto.
			long id_lectura=Long.parseLong(params[0]);
			cad.insertaFechaLectura(id_lectura,fechaLecturaGmt,fechaLectura,true);
			return cad.enviaLectura(id_lectura);

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Integer resultado) {
			// 0 y -2 marcan la lectura como enviada en el fragmento del cliente
			if (resultado==0|| resultado==-2) {
				FragmentClienteServicios f = getFragmentCliente();

				if(f!=null) {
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
		protected void onProgressUpdate(Void... values) {}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Builds the report, saves it, confirms with a toast and a vibration, then flushes readings,
	 * incidents, observations and reports to the service in that order. Any exception shows an
	 * error toast.
	 */
	class TareaEnviarParte extends AsyncTask<String, Void, Void> {


		private Parte_Generado parte;

		@Override
		protected Void doInBackground(String... params) {
			try {
				//Insertar Parte en bd
				CAD cad = new CAD(Principal_Servicios.this, imei, user);
				Date date = new Date();
				// Stamped in local time, with no zone set.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String s = sdf.format(date);
				// The client, signature path and observations are read from the fields when the
				// task runs, not from the execute parameters.
				parte = new Parte_Generado(s, clienteActual, user,firmaUri, observacionesParte);
				cad.guardaParte(parte);


				//Mostramos el Toast de Parte Generado y vibramos.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Principal_Servicios.this, getString(R.string.parte_generado), Toast.LENGTH_LONG).show();
						Vibrator vibra = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						vibra.vibrate(500);

					}
				});

				//Intentamos enviarlo inmediatamente con todos los datos al servicio web.
				cad.recorreLecturas();
				cad.recorreIncidencias();
				cad.recorreObservaciones();
				cad.recorrePartes();

					return null;

			}catch (Exception e) {
				Log.e("ERROR", "Error al enviar el parte", e);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Principal_Servicios.this, "Error al enviar el parte", Toast.LENGTH_LONG).show();
					}
				});
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void result) {}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onCancelled() {
		}
	}


	/**
	 * The scan result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE.
	 */
	public void escanearQR(View view) {
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.setPrompt(getString(R.string.lea_qr));
		integrator.setOrientationLocked(true);
		integrator.initiateScan();


	}

	/**
	 * Tag intents from foreground dispatch arrive here because of SINGLE_TOP. Processing runs on a
	 * separate thread so database work stays off the UI thread; intents without an action are
	 * ignored.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);


		if (intent.getAction() != null) {
			NfcProcessThread th = new NfcProcessThread(intent);
			th.start();
		}


	}

	/**
	 * Records one reading of a tag (type 10) or QR code (type 50) and updates the screen. It may
	 * run on the NFC worker thread, so UI work goes through runOnUiThread or mHandler. A point
	 * read again within the session delay is rejected with a dialog. Otherwise the reading is
	 * saved with local and GMT times and, if fresh, a position, then sent in the background, and
	 * the client panel is built, refreshed or hidden according to the point's client.
	 */
	public void procesarLecturaAutomatica(int tipo, String id) {
		Log.d("NfcWrite", "ID: " + id);

		CAD cadLectura = new CAD(this, this.imei, this.user);
		// CHEQUEO
		if (cadLectura.puntoLeidoRecientemente(id, tipo, new Date().getTime(), sesion.getDelay())) {
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(Principal_Servicios.this).setTitle(R.string.puntoLeidoRecientemente).setMessage(R.string.puntoLeidoRecientementeLong).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
				}
			});
			// Clears the busy flag here too; NfcProcessThread's finally block also clears it.
			this.procesandoTag = false;
			return;
		}
		// FIN CHEQUEO
		Vibrator vibra = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibra.vibrate(500);
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = sdf.format(date);
		// The second format of the same instant is in GMT, so s and sgmt describe one moment in
		// two zones.
		sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
		String sgmt = sdf.format(date);
		final long[] idLectura = new long[1];
		double lat, lon;
		Location posicion=Menu_Principal.getPosicion();
		// A fix is used only if it is under 30 minutes old: a fix at 10:00 is accepted for a
		// reading at 10:20 (10:30 is after 10:20) and rejected at 10:45. Otherwise, or when GPS is
		// not required, -999 marks missing coordinates.
		if (posicion!=null&& requiereGPS==1){
			Calendar cali=Calendar.getInstance();
			cali.setTimeInMillis(posicion.getTime());
			cali.add(Calendar.MINUTE, 30);
			if(cali.getTime().after(date)) {
				lat = posicion.getLatitude();
				lon = posicion.getLongitude();
			}
			else{
				lat = -999;
				lon = -999;
			}
		}else{
			lat = -999;
			lon = -999;
		}
		// An unknown id still produces a reading named by the raw id, but no panel change follows.
		Punto p=cadLectura.getPuntoTag(id,tipo);
		// The GPS provider state at this moment is stored with the reading.
		Lectura l = new Lectura(id, tipo, s, sgmt, lat, lon, this.user, "", this.locManager.isProviderEnabled(LocationManager.GPS_PROVIDER), "S");
		if (p!=null){
			l.setNombre(p.getNombre());
			l.setPuntoID(p.getId());
		}else{
			l.setNombre(id);
		}
		idLectura[0] = cadLectura.guardaLectura(l);
		Log.d("Lectura", "Insertada Lectura " + idLectura[0] + " con fecha " + s);

		// An id of -1 or less is treated as a failed save: it shows the retry toast and nothing is
		// sent.
		if (idLectura[0] > -1) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.tagLeida_OK, Toast.LENGTH_SHORT).show();
				}
			});

			// With novelties on, the status update waits for the user's answer, and Yes also opens
			// NuevaObservacion; in every other case the status is updated at once.
			if(novedadesActivo && p!=null&&p.getIncidencia()==0) {
				runOnUiThread(new Runnable() {
					public void run() {
						if (!isFinishing()){
							AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Servicios.this);
							builder.setMessage(R.string.novedad_question)
									.setTitle(R.string.novedades)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setCancelable(false)
									.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											cadLectura.actualizaStatus(idLectura[0], "");
											enviarObservaciones();
											dialog.cancel();
										}
									})
									.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											cadLectura.actualizaStatus(idLectura[0], "");
											dialog.cancel();
										}
									});
							AlertDialog dialogo = builder.create();
							dialogo.show();
						}
					}
				});
			}else{
				cadLectura.actualizaStatus(idLectura[0], "");
			}
			TareaEnviarLectura tel=new TareaEnviarLectura();
			// Parameter order is id, local time, GMT time, as TareaEnviarLectura expects.
			String[] datosTareaEnviar={""+idLectura[0],s,sgmt};
			tel.execute(datosTareaEnviar);
			// Incident points only show a toast; they do not change the current point or touch the
			// client panel.
			if(p!=null && p.getIncidencia()==1){
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), getString(R.string.incidencia_generada), Toast.LENGTH_SHORT).show();
					}
				});

			}

			if(p!=null && p.getIncidencia()==0) {
				if(p.getEmergente()==1){
					if(p.getInfo()!=null && !p.getInfo().equals("")) {
						mHandler.post(new Runnable() {
							public void run() {
								new DialogInfo(Principal_Servicios.this, p).show();
							}
						});
					}
				}
				// Set before the panel is shown, because verMenuCliente and NuevaIncidencia read
				// these fields.
				this.puntoActual = new PuntoActual(id, tipo);
				this.nombrePuntoActual=p.getNombre();
				Cliente cliente= cadLectura.getCliente(p.getCliente());
				if(cliente!=null){
					// A different client resets fUltComprobacion to this reading's time, fetches
					// that client's calendar from now and builds a new panel.
					if(this.clienteActual!=cliente.getId()){
						this.clienteActual=cliente.getId();
						TareaObtenerCalendario toc=new TareaObtenerCalendario();
						toc.execute(s);
						try {
							fUltComprobacion = date;
						}catch(Exception e){

						}
						// The panel's fragments are changed on the UI thread; this runs on the NFC thread.
						runOnUiThread(new Runnable() {
							public void run() {
								verMenuCliente(false,true);
							}
						});

					}else{
						// Same client: the calendar is fetched again when this reading plus 60
						// minutes falls on another weekday than fUltComprobacion. With the last
						// check on Monday and a reading at 23:30 Monday, 00:30 Tuesday differs, so
						// the calendar is fetched from 00:30 and that becomes the new reference. A
						// null reference throws inside the try and skips the check.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Calendar calendar = Calendar.getInstance();
						try {
							calendar.setTime(format.parse(s));
							calendar.add(Calendar.MINUTE, 60);

							Date fechaComprobacion=calendar.getTime();
							int dia1 = calendar.get(Calendar.DAY_OF_WEEK);
							calendar.setTime(fUltComprobacion);
							int dia2=calendar.get(Calendar.DAY_OF_WEEK);
							if(dia1!= dia2){
								TareaObtenerCalendario toc=new TareaObtenerCalendario();
								toc.execute(format.format(fechaComprobacion));
								fUltComprobacion=fechaComprobacion;
							}

						}catch (Exception e){

						}
						// The panel's fragments are changed on the UI thread; this runs on the NFC thread.
						runOnUiThread(new Runnable() {
							public void run() {
								verMenuCliente(false, false);
							}
						});
					}

					// Each new reading starts as not yet sent on the panel; TareaEnviarLectura
					// sets the sent mark on success.
					runOnUiThread(new Runnable() {
						public void run() {
							FragmentClienteServicios f = getFragmentCliente();
							if(f!=null) {
								f.actualizaLecturaEnviada(false);
							}
						}
					});
				}else{
						// A point whose client is not found hides the panel.
						runOnUiThread(new Runnable() {
							public void run() {
								volverMenuCliente();
							}
						});
				}

			}
		} else {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Error: Vuelva a intentarlo", Toast.LENGTH_SHORT).show();
				}
			});
		}
		// Refreshes the pending counter after each saved or failed attempt.
		runOnUiThread(new Runnable() {
			public void run() {
				comprobarLecturasPendientes(Principal_Servicios.this, user);
			}
		});

	}
	public void seleccionarCliente(View v){
		// Lists the user's clients in DialogClientes, giving it this CAD.
		CAD cadLectura = new CAD(this, this.imei, this.user);
		ArrayList<Cliente> lista=cadLectura.getClientesUsuario(this.user);
		DialogClientes dc=new DialogClientes(this, lista, cadLectura);
		dc.show();
	}
	/**
	 * This is the manual counterpart of procesarLecturaAutomatica. It keys the duplicate check and
	 * the stored reading on the point ID instead of the tag, and always opens the client view with
	 * manual set to true.
	 */
	public void seleccionarPunto(Punto p){
		// Stored before the duplicate check, so a rejected selection still changes the current
		// point.
		this.puntoActual = new PuntoActual(p.getTag(), p.getFamilia());
		this.nombrePuntoActual=p.getNombre();
		CAD cadLectura = new CAD(this, this.imei, this.user);

		// CHEQUEO
		if (cadLectura.puntoIDLeidoRecientemente(p.getId(), new Date().getTime(), sesion.getDelay())) {
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(Principal_Servicios.this).setTitle(R.string.puntoLeidoRecientemente).setMessage(R.string.puntoLeidoRecientementeLong).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
				}
			});
			this.procesandoTag = false;
			return;
		}
		// FIN CHEQUEO
		Vibrator vibra = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibra.vibrate(500);
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String s = sdf.format(date);
		sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
		String sgmt = sdf.format(date);
		final long[] idLectura = new long[1];
		final double lat, lon;
		Location posicion=Menu_Principal.getPosicion();
		// Same 30-minute freshness rule as the tag path.
		if (posicion!=null&& requiereGPS ==1){
			Calendar cali=Calendar.getInstance();
			cali.setTimeInMillis(posicion.getTime());
			cali.add(Calendar.MINUTE, 30);
			if(cali.getTime().after(date)) {
				lat = posicion.getLatitude();
				lon = posicion.getLongitude();
			}
			else {
				lat = -999;
				lon = -999;
			}
		}else{
			lat = -999;
			lon = -999;
		}
		// This constructor takes the point id and family instead of a tag id and type.
		Lectura l = new Lectura(s, sgmt, lat, lon, this.user, p.getId(),p.getFamilia(), "S");
		l.setNombre(p.getNombre());
		idLectura[0] = cadLectura.guardaLectura(l);
		Log.d("Lectura", "Insertada Lectura " + idLectura[0] + " con fecha " + s);

		if (idLectura[0] > -1) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), R.string.tagLeida_OK, Toast.LENGTH_SHORT).show();
				}
			});

			// Unlike the tag path, the client panel below is updated for incident points too.
			if(novedadesActivo && p!=null&&p.getIncidencia()==0) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Servicios.this);
						builder.setMessage(R.string.novedad_question)
								.setTitle(R.string.novedades)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setCancelable(false)
								.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										cadLectura.actualizaStatus(idLectura[0], "");
										enviarObservaciones();
										dialog.cancel();
									}
								})
								.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										cadLectura.actualizaStatus(idLectura[0], "");
										dialog.cancel();
									}
								});
						AlertDialog dialogo = builder.create();
						dialogo.show();
					}
				});
			}else {
				cadLectura.actualizaStatus(idLectura[0], "");
			}
			TareaEnviarLectura tel=new TareaEnviarLectura();
			final String[] datosTareaEnviar={""+idLectura[0],s,sgmt};
			tel.execute(datosTareaEnviar);
			if(p!=null && p.getEmergente()==1){
				if(p.getInfo()!=null && !p.getInfo().equals("")) {
					mHandler.post(new Runnable() {
						public void run() {
							new DialogInfo(Principal_Servicios.this, p).show();
						}
					});
				}
			}
			Cliente cliente= cadLectura.getCliente(p.getCliente());
			if(cliente!=null){
				if(this.clienteActual!=cliente.getId()){
					this.clienteActual=cliente.getId();
					TareaObtenerCalendario toc=new TareaObtenerCalendario();
					toc.execute(s);
					try {
						fUltComprobacion = date;
					}catch(Exception e){

					}
					// Called directly, not through runOnUiThread, so this method must run on the
					// UI thread, where commitNow in verMenuCliente has to run.
					verMenuCliente(true,true);
				}else{
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Calendar calendar = Calendar.getInstance();
					try {
						calendar.setTime(format.parse(s));
						calendar.add(Calendar.MINUTE, 60);

						Date fechaComprobacion=calendar.getTime();
						int dia1 = calendar.get(Calendar.DAY_OF_WEEK);
						calendar.setTime(fUltComprobacion);
						int dia2=calendar.get(Calendar.DAY_OF_WEEK);
						if(dia1!= dia2){
							TareaObtenerCalendario toc=new TareaObtenerCalendario();
							toc.execute(format.format(fechaComprobacion));
							fUltComprobacion=fechaComprobacion;
						}

					}catch (Exception e){

					}
					verMenuCliente(true,false);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						FragmentClienteServicios f = getFragmentCliente();
						if(f!=null) {
							f.actualizaLecturaEnviada(false);
						}
					}
				});
			}else{
				runOnUiThread(new Runnable() {
					public void run() {
						volverMenuCliente();
					}
				});

			}

		} else {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(), "Error: Vuelva a intentarlo", Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	/**
	 * Static entry for callers without an instance; does nothing when no panel is shown.
	 */
	public static void actualizaLecturaEnviada(boolean enviada){

		if(fragmentCliente!=null){
			fragmentCliente.actualizaLecturaEnviada(enviada);
		}
	}
	/**
	 * Hides but keeps the panel fragment; verMenuCliente later replaces or shows it.
	 */
	public void volverMenuCliente(){
		FragmentClienteServicios f =getFragmentCliente();
		fragmentTransaction = fragmentManager.beginTransaction();
		if(f!=null){
			fragmentTransaction.hide(f);
			fragmentTransaction.commit();
		}
	}

	/**
	 * From Android 7 a file URI handed to another app throws, so a content URI from the
	 * FileProvider is used; its authority must match the provider declared in the manifest.
	 */
	private Uri getUriArchivoSalida(){
		Uri uri=null;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
			uri= FileProvider.getUriForFile(this,"com.midavex.nfc.provider", this.getArchivoSalida());
		}else{
			uri= Uri.fromFile(this.getArchivoSalida());
		}
		return uri;
	}


	/**
	 * Names the file by the current time as yyyyMMdd_HHmmss plus .jpg in the app's external files
	 * directory, so two calls within one second return the same file. Needs the static context set
	 * in onCreate.
	 */
	private static File getArchivoSalida() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String s = sdf.format(date);
		String ruta_fichero = context.getExternalFilesDir(null).getAbsolutePath();

		File carpeta= new File(ruta_fichero);
		File archivo = new File(carpeta, s+".jpg");
		return archivo;
	}


	/**
	 * Dispatch with null filters sends every tag to this activity while it is resumed. When NFC is
	 * off or missing, only users with sin_tag 0 or no user record are warned.
	 */
	public void compruebaNFC() {

		if (this.nfcAdapter != null) {
			if (nfcAdapter.isEnabled()) {
				Log.d("NFC","Adapter activado");
				nfcAdapter.enableForegroundDispatch(this, pendingIntentNFC, null, null);
			} else {

				CAD cadAux = new CAD(this, this.imei, this.user);
				Usuario u = cadAux.getDatosUsuario(this.user);
				if (u == null || u.getSin_tag() == 0) {
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Servicios.this);
							builder.setMessage(R.string.please_enable_nfc)
									.setTitle(R.string.nfc_desactivado)
									.setCancelable(false)
									.setIcon(android.R.drawable.ic_dialog_alert)
									.setPositiveButton(R.string.activar_nfc, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
											} else {
												startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
											}
										}
									})
									.setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
												finishAndRemoveTask();
											} else {
												finish();
											}
											// Ends the process after closing the task.
											System.exit(0);
										}
									});
							builder.show();
						}
					});
				}
			}

		} else {
			CAD cadAux = new CAD(this, this.imei, this.user);
			Usuario u = cadAux.getDatosUsuario(this.user);

			if (u == null || u.getSin_tag() == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(Principal_Servicios.this);
						builder.setMessage(R.string.no_nfc_error)
								.setTitle(R.string.no_nfc)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setCancelable(false)
								.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						builder.show();
					}
				});
			}
		}
	}


		/**
		 * novedadesActivo follows the session only with the observations module. The logo URL is
		 * https, the session server, then data, the serial number, the delegation and logo.jpg as
		 * path segments; an empty server falls back to a fixed default host.
		 */
		public void loadPreferences() {

			if (this.sesion.tieneModuloObservaciones()) {
				this.novedadesActivo = sesion.getPedirNovedades();
			} else {
				this.novedadesActivo = false;
			}
			this.nserie = sesion.getNserie();
			String servidor=sesion.getServidor();
			if (servidor.equals("")){
				servidor="servidor-app.example";
			}

			this.URL_logo="https://"+servidor+"/data/"+this.nserie+"/"+this.delegacion+"/logo.jpg";
		}

		/**
		 * Sets a button's text and background drawable; setBackground exists from API 16, and
		 * older versions use the deprecated setter.
		 */
		private void setBackgroundText(String texto, Button boton, int resourceid){
			boton.setText(texto);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				boton.setBackground(getDrawable(resourceid));
			}
			else{
				boton.setBackgroundDrawable(getDrawable(resourceid));
			}
		}

		/**
		 * Report flow: confirm, ask whether to add observations, optionally collect text, then
		 * open FirmasActivity. The signature result returns through onActivityResult to
		 * procesarFirmas, which starts TareaEnviarParte with the observations stored here.
		 */
		public void enviarParte(){
			new AlertDialog.Builder(this).setMessage(R.string.enviar_parte_question).setTitle(R.string.atencion).
					setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {dialog.cancel();}}).setPositiveButton(R.string.enviar_parte, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
				runOnUiThread(new Runnable(){
					public void run(){
					AlertDialog.Builder builder= new AlertDialog.Builder(Principal_Servicios.this)
							.setMessage(R.string.observaciones_question).setTitle(R.string.observaciones).
								setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id)
									{
										AlertDialog.Builder builderObservaciones= new AlertDialog.Builder(Principal_Servicios.this);
										builderObservaciones.setCancelable(false);
										builderObservaciones.setTitle(R.string.observaciones);
										final EditText etMensaje=new EditText(Principal_Servicios.this);
										builderObservaciones.setView(etMensaje);
										builderObservaciones.setPositiveButton(
												R.string.aceptar, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int id) {
														observacionesParte = etMensaje.getText().toString();
														dialog.dismiss();
														FirmasActivity.start(Principal_Servicios.this);
													}
												});
										builderObservaciones.show();
										// dialogoObservaciones holds the yes/no dialog so its
										// button handlers can close it.
										dialogoObservaciones.dismiss();
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Clears text left from an earlier report.
										observacionesParte = "";
										dialogoObservaciones.dismiss();
										FirmasActivity.start(Principal_Servicios.this);

									}
								});



						dialogoObservaciones=builder.create();
						dialogoObservaciones.show();

					}

				});
				}
			}).show();


		}

		/**
		 * Counts the user's unsent readings, shows or hides the upload button accordingly and
		 * returns the count; 0 hides it.
		 */
		public static int comprobarLecturasPendientes(Context context, String user){
			CAD cad= new CAD(context);
			ArrayList<Lectura> listaPendientes = cad.getLecturasPendientesDeEnvio(user);
			int pendientes=listaPendientes.size();
			if(pendientes>0) {
				mostrarBotonPendientes(true,pendientes,context);
			}else{
				mostrarBotonPendientes(false,pendientes,context);
			}
			return pendientes;
		}

		/**
		 * Does nothing without a live instance. The text is the nlecturas_recientes format filled
		 * with the count, built on the UI thread.
		 */
		public static void mostrarBotonPendientes(final boolean mostrar, final int pendientes,final Context context){
			if(instancia!=null) {
				instancia.runOnUiThread(new Runnable() {
					public void run() {
						if (mostrar) {
							botonPendientes.setVisibility(View.VISIBLE);
							String texto = String.format(context.getString(R.string.nlecturas_recientes), pendientes);
							botonPendientes.setText(texto);
						} else {
							botonPendientes.setVisibility(View.GONE);
						}
					}
				});
			}
		}
		public void enviarObservaciones(){
			Intent i= new Intent(Principal_Servicios.this,NuevaObservacion.class);
			startActivity(i);
		}

	/**
	 * Downloads the calendar of clienteActual as it is when the task runs, starting at the given
	 * date, and stores the events on the UI thread; a null list stores nothing and an insert error
	 * is only logged.
	 */
	private class TareaObtenerCalendario extends AsyncTask<String, Void, ArrayList<EventoCalendario>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<EventoCalendario> doInBackground(String... fechas) {
			WebService ws = new WebService(Principal_Servicios.this);
			ArrayList<EventoCalendario> lista = ws.getCalendario(imei, clienteActual, fechas[0]);

			return lista;
		}

		@Override
		protected void onPostExecute(ArrayList<EventoCalendario> eventos) {
			if (eventos != null) {
				CAD cad = new CAD(Principal_Servicios.this, imei, user);
				try {
					cad.insertaCalendario(eventos);
				} catch (Exception e) {
					Log.e("Novedades", "Error al insertar calendario");

				}
			}
		}

		@Override
		protected void onCancelled() {
			dialogoWait.dismiss();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}


	/**
	 * A new client gets a fresh fragment built from the client, the current point and the manual
	 * flag; the same client reuses the shown fragment with the new point. commitNow attaches it
	 * synchronously so mostrarMenuCliente can use its views at once, and the static
	 * fragmentCliente then follows the shown fragment.
	 */
	public void verMenuCliente(boolean manual, boolean siguienteCliente){


		Cliente cliente= new CAD(this).getCliente((int) this.clienteActual);
		FragmentClienteServicios f=null;
		if(siguienteCliente) {
			f = FragmentClienteServicios.newInstance(cliente, this.puntoActual, manual);

		}
		else {
			f = getFragmentCliente();
			if(f!=null) {

				f.setPuntoActual(this.puntoActual);
			}
		}
		fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(R.id.fragmentCliente,f);

		fragmentTransaction.show(f);
		fragmentTransaction.commitNow();
		f.mostrarMenuCliente(siguienteCliente);
		fragmentCliente=f;

	}
	private FragmentClienteServicios getFragmentCliente(){
		// Looks the panel up by its container id in the fragment manager rather than by the static
		// field.
		return (FragmentClienteServicios) getSupportFragmentManager().findFragmentById(R.id.fragmentCliente);
	}

		public class NfcProcessThread extends Thread {

			private Intent intent;

			public NfcProcessThread(Intent i) {
				this.intent = i;
			}

			public void run() {
				// Only one tag is processed at a time. A tag that arrives while procesandoTag is
				// true is dropped, not queued. The finally block clears the flag even when the tag
				// is missing or processing throws. The flag is tested and set under one lock, so two
				// tags arriving together cannot both pass.
				boolean libre;
				synchronized (Principal_Servicios.this) {
					libre = !procesandoTag;
					procesandoTag = true;
				}
				if (libre) {
					try {
						Tag tag = this.intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

						// Tag ids become uppercase hex and are processed as type 10.
						String tagID = this.ByteArrayToHexString(tag.getId());
						procesarLecturaAutomatica(10, tagID);
						procesandoTag = false;
					} finally {
						procesandoTag = false;
					}
				}
			}

			/**
			 * Each byte becomes two uppercase hex digits, high nibble first; masking with 0xFF
			 * turns negative bytes into 0 to 255. Byte 0x3A (58) gives 3 and 10, so 3A; byte -1
			 * gives 255, so FF. An empty id yields an empty string.
			 */
			String ByteArrayToHexString(byte[] bytes) {    //converts byte arrays to string
				final String HEXES = "0123456789ABCDEF";
				String out = "";
				for (int j = 0; j < bytes.length; ++j) {
					int value = bytes[j] & 0xFF;
					out = out + HEXES.charAt((value >> 4) & 0x0F) + HEXES.charAt(value & 0x0F);
				}
				return out;
			}


		}


}
