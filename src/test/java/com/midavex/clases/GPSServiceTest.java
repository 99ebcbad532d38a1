package com.midavex.clases;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.midavex.Entorno;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.VIGSQLiteHelper;
import com.midavex.clases.Entidades.Evento_Item;
import com.midavex.clases.Entidades.Incidencia;
import com.midavex.clases.Entidades.Intervencion;
import com.midavex.clases.Entidades.Lectura;
import com.midavex.clases.Entidades.Observacion;
import com.midavex.clases.Entidades.Parte_Generado;
import com.midavex.nfc.Menu_Principal;
import com.midavex.nfc.R;
import com.midavex.nfc.seguridad.Principal_Seguridad;
import com.midavex.nfc.servicios.Principal_Servicios;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** GPSService as Menu_Principal starts it, with the stand-in backend (JOBS.md 23). */
@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {
	/**
	 * One fixed timestamp, used as both dates of every record stored in
	 * subidaPeriodicaYPendientesDeServicios.
	 */
	private static final String F = "2026-01-10 10:00:00";
	private Application app;
	private ActivityController<Menu_Principal> menu;
	private ServiceController<GPSService> servicio;
	private ShadowLocationManager lm;
	/**
	 * Journal length taken in setUp; nuevo() returns only the text appended after it, so
	 * operations from earlier tests never match.
	 */
	private int antes;

	@Before
	public void setUp() throws Exception {
		app = Entorno.reiniciar();
		lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		antes = Entorno.diario().length();
	}

	@After
	public void tearDown() throws Exception {
		// servicio is null when a test never started the service or already destroyed it and
		// cleared the field, as salirQuitaActualizaciones does.
		if (servicio != null) servicio.destroy();
		Entorno.cerrar();
	}

	/** Menu_Principal opened as Login opens it; returns the service intent it started. */
	private Intent menu(int modulos, int requerirGPS, int minsGPS) throws Exception {
		Entorno.sesion("vigilante1", "clave1", 1);
		// Starts from Entorno's login JSON and overrides the GPS fields and delegacion.
		// distanciaGPS follows minsGPS at 25 per minute, so minsGPS 2 gives 50 and minsGPS 0 gives
		// 0.
		String login = new JSONObject(Entorno.resultadoLogin("RS", modulos)).put("requerirGPS", requerirGPS)
				.put("minsGPS", minsGPS).put("distanciaGPS", minsGPS * 25).put("delegacion", 0).toString();
		menu = Robolectric.buildActivity(Menu_Principal.class, new Intent(app, Menu_Principal.class).putExtra("resultadoLogin", login)).setup();
		// The menu starts the service itself, but Robolectric does not run it. Its intent is taken
		// off the app's started-service queue and later handed to arrancar.
		return shadowOf(app).getNextStartedService();
	}

	private GPSService arrancar(Intent i) {
		// create followed by startCommand mirrors a real start. The controller is kept in servicio
		// so tearDown, or the test, can destroy it.
		servicio = Robolectric.buildService(GPSService.class, i).create().startCommand(0, 1);
		return servicio.get();
	}

	/** A screen opened from Menu_Principal's button, once its start-up sync is over. */
	private <T extends Activity> T pantalla(int boton, Class<T> c) throws Exception {
		menu.get().findViewById(boton).performClick();
		// The screen is registered with Entorno.abierta so cerrar() closes it after the test. The
		// wait then blocks until the screen hides textActualizando once its start-up sync ends.
		T a = Entorno.abierta(Robolectric.buildActivity(c, shadowOf(menu.get()).getNextStartedActivity()).setup()).get();
		assertTrue(Entorno.esperar(() -> a.findViewById(R.id.textActualizando).getVisibility() == View.GONE));
		return a;
	}

	private String nuevo() {
		try {
			// Reading the journal can throw a checked exception, which is wrapped because nuevo()
			// is called inside BooleanSupplier lambdas.
			return Entorno.diario().substring(antes);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Up to two sync cycles (15 s apart). */
	private static boolean esperar(BooleanSupplier c) throws Exception {
		// The second 20 s wait runs only if the first one returns false, so a condition that
		// misses one sync cycle gets another.
		return Entorno.esperar(c) || Entorno.esperar(c);
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		// Wall-clock and elapsed-realtime stamps are both set to now, with 5 m accuracy.
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void avisoYPosiciones() throws Exception {
		GPSService s = arrancar(menu(2, 1, 2));
		assertEquals("VIG_GPS", shadowOf(s).getLastForegroundNotification().getChannelId());
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
		LocationRequest r = lm.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		// minsGPS 2 gives a requested interval of 2 × 60000 = 120000 ms.
		assertEquals(120000, r.getIntervalMillis());
		lm.simulateLocation(fix(40.4168, -3.7038));
		assertTrue(Entorno.esperar(() -> nuevo().contains("sendPositionApp\tuser=vigilante1\tlatitud=40.4168\tlongitud=-3.7038")));
		assertEquals(40.4168, Menu_Principal.getPosicion().getLatitude(), 0);
		// The main looper is moved ahead by the two-minute interval before the second fix is
		// simulated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		lm.simulateLocation(fix(40.42, -3.71));
		assertTrue(Entorno.esperar(() -> nuevo().contains("latitud=40.42\tlongitud=-3.71")));
		assertEquals(-3.71, Menu_Principal.getPosicion().getLongitude(), 0);
	}

	@Test
	public void posicionNoAceptadaSeReenvia() throws Exception {
		arrancar(menu(2, 1, 2));
		Sesion.GetInstance(app).setNserie("x999");
		lm.simulateLocation(fix(41.5, -4.5));
		assertTrue(Entorno.esperar(() -> DatabaseUtils.queryNumEntries(VIGSQLiteHelper.getInstance(app).getReadableDatabase(), "posiciones") == 1));
		Sesion.GetInstance(app).setNserie(Entorno.SERIE);
		assertTrue(esperar(() -> nuevo().matches("(?s).*sendPositionApp\tuser=vigilante1\tlatitud=41.5\tlongitud=-4.5\t[^\n]*bd=v315.*")));
	}

	@Test
	public void proveedorApagadoYEncendido() throws Exception {
		arrancar(menu(2, 1, 2));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Idling between the two switches lets the disable be handled before the enable. The loop
		// then expects a D event and an A event, each within two cycles.
		shadowOf(Looper.getMainLooper()).idle();
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		for (String tipo : new String[]{"D", "A"})
			assertTrue(tipo, esperar(() -> nuevo().matches("(?s).*sendEventoGPSApp\toperario_id=1\t[^\n]*tipo=" + tipo + "\t.*")));
	}

	@Test
	public void subidaPeriodicaYPendientesDeServicios() throws Exception {
		// The module bits ORed together make 2+4+8+16+128+1024+2048 = 3230. requerirGPS is 0 here.
		Intent i = menu(2 | 4 | 8 | 16 | 128 | 1024 | 2048, 0, 2);
		CAD cad = new CAD(app, "", "vigilante1");
		// One record of each pending kind is stored before the service starts. The loop at the end
		// expects one journal operation per kind.
		long l = cad.guardaLectura(new Lectura("04A1B2C3D4E5F6", 10, F, F, -999, -999, "vigilante1", "", false, "S"));
		cad.insertaFechaLectura(l, F, F, true);
		cad.actualizaStatus(l, "");
		// read two minutes ago, when the backend could not be reached
		VIGSQLiteHelper.getInstance(app).getWritableDatabase().execSQL("update lecturas set fh_insercion = datetime('now', '-2 minutes')");
		cad.guardaAlerta("vigilante1", F, -999, -999, "E");
		cad.guardaIncidencia(new Incidencia(2, "Luz fundida", F, F, -999, -999, "vigilante1", "", "", 0, 0, 1, -1), true);
		cad.guardaObservacion(new Observacion("Todo en orden", F, F, -999, -999, "vigilante1", "", null));
		cad.guardaParte(new Parte_Generado(F, 1, "vigilante1", "", "Sin novedad"));
		cad.guardarResultadoCheckList(l, "{\"id\":1,\"nombre\":\"Cierre de puerta\"}");
		cad.guardaIntervencion(new Intervencion(1, 1, F, "Robo", "Hurto", 0, 1, 0, "Descripción", "", "10"));
		cad.insertaEventoItem(new Evento_Item(1, 0, "R", F, "", 1, 1, ""));
		// btSubirLecturas shows while records are pending. It is read before the service starts,
		// so its later change to GONE shows that the service's upload emptied the queue.
		TextView pendientes = pantalla(R.id.btServicios, Principal_Servicios.class).findViewById(R.id.btSubirLecturas);
		assertEquals(View.VISIBLE, pendientes.getVisibility());
		arrancar(i);
		assertTrue(Entorno.esperar(() -> pendientes.getVisibility() == View.GONE));
		for (String op : new String[]{"sendReadingFiable", "sendSOSApp", "sendIncidentApp", "sendObservacionesApp", "generarParteApp",
				"sendCheckList", "sendIntervencionApp", "sendEventoItemApp"})
			assertTrue(op, nuevo().contains("\t" + op + "\t"));
	}

	@Test
	public void acudasNuevos() throws Exception {
		// Modules 2|128|512 = 642.
		Intent i = menu(2 | 128 | 512, 0, 2);
		TextView acudas = pantalla(R.id.btSeguridad, Principal_Seguridad.class).findViewById(R.id.btAcudas);
		// The service has not polled yet, so the acudas button is still hidden.
		assertEquals(View.GONE, acudas.getVisibility());
		arrancar(i);
		assertTrue(Entorno.esperar(() -> acudas.getVisibility() == View.VISIBLE));
		// After the poll, the button's text counts 2 acudas, the same number countAcudasPendientes
		// gives, and notification id 2 carries the new-acuda title.
		assertEquals(app.getString(R.string.avisosAcudasA, 2), acudas.getText().toString());
		assertEquals(2, new CAD(app).countAcudasPendientes());
		assertEquals(app.getString(R.string.nuevoAvisoAcuda), shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(2)).getContentTitle());
	}

	@Test
	public void movimientoReiniciaCuentaAtras() throws Exception {
		Intent i = menu(2 | 128, 0, 2);
		TextView cuenta = pantalla(R.id.btSeguridad, Principal_Seguridad.class).findViewById(R.id.textCuentaAtras);
		// the stand-in's dead-man window is 22:00-06:00: all day here
		Sesion.GetInstance(app).setInicioSOS("");
		ShadowSensorManager sm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor acel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), giro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sm.addSensor(acel);
		sm.addSensor(giro);
		arrancar(i);
		// An acceleration of 13 on z resets the countdown, so 10 s later it reads 29:50. A
		// gyroscope value of 0.9 on y resets it again, so it still reads 29:50 after another 10 s.
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acel).setValues(new float[]{0, 0, 13}).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("29:50", cuenta.getText().toString());
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(giro).setValues(new float[]{0, 0.9f, 0}).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("29:50", cuenta.getText().toString());
		// At rest, or turning the other way: no reset
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acel).setValues(new float[]{0, 0, 9.8f}).build());
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(giro).setValues(new float[]{-2, -2, -2}).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Neither event resets the countdown, so 10 more seconds take it from 29:50 to 29:40.
		assertEquals("29:40", cuenta.getText().toString());
	}

	@Test
	public void salirQuitaActualizaciones() throws Exception {
		Intent i = menu(2 | 128, 1, 2);
		// With inactivity on and requerirGPS 1, the started service is expected to listen to the
		// accelerometer and hold two location listeners.
		Sesion.GetInstance(app).setInactividad(true);
		ShadowSensorManager sm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		GPSService s = arrancar(i);
		assertTrue(sm.hasListener(s));
		assertEquals(2, lm.getLocationUpdateListeners().size());
		// Exit is confirmed with the dialog's positive button. The menu then stops the service,
		// and destroying the service must remove every location and sensor listener.
		menu.get().findViewById(R.id.btSalir).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		servicio.destroy();
		// Cleared so tearDown does not destroy the same service a second time.
		servicio = null;
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
		assertFalse(sm.hasListener(s));
	}

	@Test
	public void intervaloPorDefectoYSinPermiso() throws Exception {
		Intent i = menu(2, 1, 0);
		arrancar(i);
		LocationRequest r = lm.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		// With minsGPS 0, and so distanciaGPS 0, the request is expected to use 5000 ms and a
		// minimum distance of 50 m.
		assertEquals(5000, r.getIntervalMillis());
		assertEquals(50, r.getMinUpdateDistanceMeters(), 0);
		servicio.destroy();
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// arrancar replaces servicio with a new service. With both location permissions revoked,
		// that start registers no location listener.
		arrancar(i);
		assertTrue(lm.getLocationUpdateListeners().isEmpty());
	}
}
