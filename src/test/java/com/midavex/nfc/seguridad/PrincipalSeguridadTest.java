/*
 * Robolectric tests drive Principal_Seguridad through its jobs: sync on entry, reading points by
 * NFC, QR or by hand, uploading pending readings, SOS alerts, the inactivity alarm and calendar
 * controls. Each test resets the environment in antes and opens the screen through abrir, the way
 * Menu_Principal launches it. It then acts through views, intents and dialogs and checks the
 * SQLite database with valor and sql. Backend calls are found in the text Entorno's log gained
 * since antes, which nuevo returns. Background work is awaited with tareas, Entorno.esperar and
 * main-looper idling, and despues stops any GPSService that arrancarGps started.
 */
package com.midavex.nfc.seguridad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.midavex.Entorno;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.VIGSQLiteHelper;
import com.midavex.clases.DialogInfo;
import com.midavex.clases.Entidades.EventoCalendario;
import com.midavex.clases.Entidades.Usuario;
import com.midavex.clases.GPSService;
import com.midavex.nfc.Menu_Principal;
import com.midavex.nfc.NuevaObservacion;
import com.midavex.nfc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

/** Principal_Seguridad's jobs (JOBS.md 6-11), reached from Menu_Principal's btSeguridad with the stand-in backend up. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalSeguridadTest {
	/**
	 * Module bit flags; tests OR them into the mask that abrir passes to Entorno.resultadoLogin,
	 * so TAGS | CHECK is 2049.
	 */
	static final int TAGS = 1, OBS = 4, RONDAS = 32, NOV = 64, SOS = 128, QR = 256, CHECK = 2048;
	/**
	 * Tag ids as hex text. leerNfc turns them into tag bytes, and the Lecturas rows store them
	 * under etiqueta_id.
	 */
	static final String P1 = "04A1B2C3D4E5F6", P4 = "04B2C3D4E5F6A7";
	/**
	 * Set by abrir, or directly by the offline-entry test; tick, leerNfc and leerQr all need ps to
	 * be set first.
	 */
	ActivityController<Principal_Seguridad> ctl;
	/**
	 * Only set when a test calls arrancarGps; despues uses a non-null value to know it must wait
	 * and destroy.
	 */
	ServiceController<GPSService> gps;
	/**
	 * The static GPSService timer as it was right after create, kept so despues can see when it
	 * has been replaced.
	 */
	Object gpsTimer;
	Principal_Seguridad ps;
	Context app;
	/**
	 * Log text before the test runs, so nuevo can return only what the test added.
	 */
	String diario0;

	@Before
	public void antes() throws Exception {
		// Each test starts from a fresh environment and takes the application context from it.
		app = Entorno.reiniciar();
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Taken after the reset and settings, so entry-sync calls made in abrir count as new.
		diario0 = Entorno.diario();
	}

	@After
	public void despues() throws Exception {
		// Only needed when a GPSService was started, because no service exists to stop otherwise.
		if (gps != null) {
			// its first upload pass re-arms its timer when it ends: destroyed before that, the new timer would outlive the test
			assertTrue(Entorno.esperar(() -> campo(GPSService.class, null, "timer") != gpsTimer));
			// Destroyed only after the timer reference has changed, which shows the first upload
			// pass has finished and re-armed.
			gps.destroy();
		}
		Entorno.cerrar();
	}

	/** Menu_Principal as Login leaves it, btSeguridad clicked, the screen started with its intent and its sync waited for. */
	private void abrir(String user, int modulos) throws Exception {
		// vigilante1 gets its own password and id 1; every other user gets the second password and
		// id 2.
		Entorno.sesion(user, user.equals("vigilante1") ? "clave1" : "clave2", user.equals("vigilante1") ? 1 : 2);
		// The login result carries licence "R" and the module mask, which decide which buttons the
		// screen shows.
		Intent i = new Intent(app, Menu_Principal.class).putExtra("resultadoLogin", Entorno.resultadoLogin("R", modulos));
		Menu_Principal m = Robolectric.buildActivity(Menu_Principal.class, i).setup().get();
		// The click does not start the screen itself; it is read back as the next started activity
		// and built from that intent.
		m.findViewById(R.id.btSeguridad).performClick();
		ctl = Entorno.abierta(Robolectric.buildActivity(Principal_Seguridad.class, shadowOf(m).getNextStartedActivity()).setup());
		ps = ctl.get();
		// The screen's entry sync is over once its "updating" label is hidden; tests run only
		// after that.
		assertTrue(Entorno.esperar(() -> ps.findViewById(R.id.textActualizando).getVisibility() == View.GONE));
	}

	private String nuevo() throws Exception {
		// Works because the log only grows: with diario0 of length 100, this returns everything
		// from character 100 on.
		return Entorno.diario().substring(diario0.length());
	}

	/** Waits for the AsyncTasks queued so far (they share one serial executor) and the main looper. */
	private void tareas() throws Exception {
		// The latch runnable goes onto the same serial executor, so it runs only after every task
		// queued before it.
		CountDownLatch l = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(l::countDown);
		assertTrue(Entorno.esperar(() -> l.getCount() == 0));
		// Results that tasks post back to the main thread run only once the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String valor(String sql) {
		try (Cursor c = VIGSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
			// A query with no rows gives null; count(*) always gives one row, so its result is
			// never null.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static void sql(String sql) {
		VIGSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(sql);
	}

	/** Readings are one a second (Lecturas is unique by user and fecha): waits for the next second. */
	private void otroSegundo() throws Exception {
		// Holds until the current second differs from the newest reading's fecha. With an empty
		// table max is null, and the wait ends at once.
		assertTrue(Entorno.esperar(() -> !new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).equals(valor("select max(fecha) from Lecturas"))));
	}

	private void leerNfc(String hex) throws Exception {
		otroSegundo();
		// BigInteger drops leading zero bytes and adds a zero byte when the top bit is set, so the
		// bytes match the hex only when its first byte is 01 to 7F.
		byte[] id = new java.math.BigInteger(hex, 16).toByteArray();
		// Row count before the read, so the wait below can see a new reading stored.
		String antes = valor("select count(*) from Lecturas");
		// A mock tag with no technologies, delivered as a new intent, the way the system passes a
		// scanned tag to a running activity.
		ctl.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
				Tag.createMockTag(id, new int[0], new Bundle[0], 0)));
		// the tag thread ends after queueing the send
		assertTrue(Entorno.esperar(() -> (!valor("select count(*) from Lecturas").equals(antes) || alerta(R.string.puntoLeidoRecientementeLong) != null)
				&& !(Boolean) campo(Principal_Seguridad.class, ps, "procesandoTag")));
		// The send queued by the tag thread runs on the serial executor, so tareas waits for it.
		tareas();
	}

	private void leerQr(String texto) throws Exception {
		otroSegundo();
		// The QR button launches the scanner through an intent, and the test answers it with
		// receiveResult.
		ps.findViewById(R.id.btQR).performClick();
		Intent scan = shadowOf(ps).getNextStartedActivity();
		// The scan intent uses the ZXing scanner action, and SCAN_RESULT below is that scanner's
		// result extra.
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(ps).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", texto));
		// Processing the scanned text queues an AsyncTask, which tareas waits for.
		tareas();
	}

	/**
	 * Reads a private field by reflection; passing null as the object reads a static field.
	 */
	private static Object campo(Class<?> c, Object o, String nombre) {
		try {
			Field f = c.getDeclaredField(nombre);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field turns into a test failure, not a checked exception.
			throw new AssertionError(e);
		}
	}

	private void arrancarGps() {
		gps = Robolectric.buildService(GPSService.class).create();
		// Read straight after create, before the first upload pass can replace the timer.
		gpsTimer = campo(GPSService.class, null, "timer");
	}

	/** One tick of the 30 s timer, run now instead of after 30 s of real time. */
	private void tick() throws Exception {
		((Timer) campo(Principal_Seguridad.class, ps, "timerTiempoReal")).cancel();
		// Runs the timer's task body on the test thread; the scheduled timer is cancelled just
		// before, so it cannot also fire.
		ps.new TareaControlesTiempoReal().run();
		tareas();
	}

	private FragmentClienteSeg panel() {
		// The client panel fragment that shows the current client, point and number of active
		// controls.
		return (FragmentClienteSeg) ps.getSupportFragmentManager().findFragmentById(R.id.fragmentCliente);
	}

	private String texto(View raiz, int id) {
		return ((TextView) raiz.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first showing AlertDialog whose message equals the given string resource, or
	 * null if there is none.
	 */
	private AlertDialog alerta(int mensaje) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && app.getString(mensaje).contentEquals(shadowOf((AlertDialog) d).getMessage()))
				return (AlertDialog) d;
		return null;
	}

	// 6. Sync on entry (actualizar=1) and from the menu's "actualizar"
	@Test
	public void sincronizaAlEntrarYDesdeElMenu() throws Exception {
		// A reading 61 days old, which the entry sync is expected to purge.
		sql("insert into Lecturas (etiqueta_id, usuario, estado, fh_insercion) values ('VIEJA', 'vigilante1', 1, datetime('now', '-61 day'))");
		abrir("vigilante1", TAGS);
		// Every download operation of the entry sync must appear in the new log text, each as its
		// own tab-delimited field.
		for (String op : new String[]{"getConfigSosApp", "getIncidenciasApp", "getTiposIncidenciaApp", "getClientesFechaApp", "getPuntosSustituirApp",
				"getPuntosFechaApp", "getUsuariosFechaApp", "getCheckListsFechaApp", "getOperariosApp", "getClientesUsuarioApp", "recuperarDatos"})
			assertTrue(op, nuevo().contains("\t" + op + "\t"));
		assertEquals("Oficinas Sur", valor("select nombre from Clientes where id=2"));
		assertEquals("6", valor("select count(*) from Puntos"));
		assertEquals("1", valor("select sin_tag from Usuarios where user='vigilante2'"));
		assertEquals("+34600000003", valor("select destino from SosConfig where tipo='L'"));
		assertEquals("2", valor("select count(*) from checklists"));
		assertEquals("3", valor("select count(*) from operarios"));
		assertEquals("2", valor("select count(*) from operarios_centros where user='vigilante1'"));
		assertEquals("Puerta forzada", valor("select tipo from Incids where id=1"));
		assertEquals("0", valor("select count(*) from Lecturas where etiqueta_id='VIEJA'"));
		// The sync moves the last-login mark off its initial value, and later updates start from
		// that mark.
		assertNotEquals("2000-01-01 00:00:00", Sesion.GetInstance(app).getUltimoLogin());

		// The menu's update shows a progress dialog that stays up until the sync ends.
		shadowOf(ps).clickMenuItem(R.id.actualizar);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(Entorno.esperar(() -> !ShadowDialog.getLatestDialog().isShowing()));
		// A menu update calls the full-list operations, not the by-date ones used on entry.
		for (String op : new String[]{"getClientesApp", "getPuntosApp", "getUsuariosApp", "getCheckListsApp"})
			assertTrue(op, nuevo().contains("\t" + op + "\t"));
		// with no connection nothing is downloaded, and the next update starts from the same date
		Sesion.GetInstance(app).setUltimoLogin("2026-01-01 00:00:00");
		Sesion.GetInstance(app).setServidor("caido.example");
		// An unreachable server makes the update end with no download.
		shadowOf(ps).clickMenuItem(R.id.actualizar);
		assertTrue(Entorno.esperar(() -> !ShadowDialog.getLatestDialog().isShowing()));
		// The mark is kept because nothing was fetched.
		assertEquals("2026-01-01 00:00:00", Sesion.GetInstance(app).getUltimoLogin());
	}

	// 7. Read a point by NFC: stored, sent, pop-up info, client panel, calendar, checklist answered, stored and sent later
	@Test
	public void leePuntoNfc() throws Exception {
		abrir("vigilante1", TAGS | CHECK);
		leerNfc(P1);
		// One concatenated query checks family, point, name and estado together; estado 1 follows
		// the successful send.
		assertEquals("10|1|Entrada principal|1", valor("select familia||'|'||punto_id||'|'||nombre||'|'||estado from Lecturas where etiqueta_id='" + P1 + "'"));
		assertTrue(nuevo().contains("\tsendReadingFiable\t"));
		// (?s) lets .* cross lines, while [^\n]* keeps idCliente=1 on the same log line as the
		// calendar call.
		assertTrue(nuevo().matches("(?s).*\tgetCalendarioClienteApp\t[^\n]*idCliente=1\t.*"));
		assertNotEquals("0", valor("select count(*) from Calendario where cliente_id=1"));
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DialogInfo));
		assertEquals("Centro Comercial Norte", texto(panel().getView(), R.id.textCliente));
		assertEquals("Entrada principal", texto(panel().getView(), R.id.textPunto));

		// With CHECK enabled, reading a point with a checklist launches CheckListActivity for that
		// reading.
		Intent ci = shadowOf(ps).getNextStartedActivity();
		assertEquals(CheckListActivity.class.getName(), ci.getComponent().getClassName());
		String lectura = valor("select id from Lecturas where etiqueta_id='" + P1 + "'");
		assertEquals(Long.parseLong(lectura), ci.getLongExtra("lecturaId", -1));
		CheckListActivity cl = Robolectric.buildActivity(CheckListActivity.class, ci).setup().get();
		RecyclerView rv = cl.findViewById(R.id.listValores);
		// Two rows answered; the second opens a MaterialDialog that takes an observation.
		rv.getChildAt(0).performClick();
		rv.getChildAt(1).performClick();
		MaterialDialog md = (MaterialDialog) ShadowDialog.getLatestDialog();
		md.getInputEditText().setText("Conectada a las 22:00");
		md.getActionButton(DialogAction.POSITIVE).performClick();
		// a holder bound again (scrolled off and back) shows its row's observation, and none once recycled for another row
		RecyclerView.Adapter a = rv.getAdapter();
		// A fresh holder bound by hand stands in for a scrolled view, checking that binding sets
		// or clears the observation each time.
		RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
		a.bindViewHolder(h, 1);
		assertEquals("(Conectada a las 22:00)", texto(h.itemView, R.id.textViewObservacionesItem));
		a.bindViewHolder(h, 2);
		assertEquals("", texto(h.itemView, R.id.textViewObservacionesItem));
		cl.findViewById(R.id.btValidar).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cl).getResultCode());
		assertTrue(valor("select checklist from checklists_realizados where lectura=" + lectura).contains("Conectada a las 22:00"));
		// Hands the checklist result back to the screen as its activity result.
		shadowOf(ps).receiveResult(ci, Activity.RESULT_OK, shadowOf(cl).getResultIntent());

		arrancarGps();
		// GPSService's upload pass sends the stored checklist and marks it estado 1.
		assertTrue(Entorno.esperar(() -> valor("select estado from checklists_realizados where lectura=" + lectura).equals("1")));
		assertTrue(nuevo().contains("\tsendCheckList\t"));
	}

	// 7. The novedades question: "yes" opens NuevaObservacion
	@Test
	public void preguntaNovedadesAbreObservacion() throws Exception {
		// With novedades requests on, a read asks whether there is anything to report.
		Sesion.GetInstance(app).setPedirNovedades(true);
		abrir("vigilante1", TAGS | OBS);
		leerNfc(P4);
		alerta(R.string.novedad_question).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(NuevaObservacion.class.getName(), shadowOf(ps).getNextStartedActivity().getComponent().getClassName());
		// After "yes", the reading stays at estado 0 while the observation is taken.
		assertEquals("0", valor("select estado from Lecturas where etiqueta_id='" + P4 + "'"));
	}

	// 7. A repeat within the delay gives the dialog and is not stored (CAD.getUltimaLectura reads familia);
	// the same code by QR is another family; an unknown tag is stored under its id
	@Test
	public void repetidoEnElPlazoYEtiquetaDesconocida() throws Exception {
		abrir("vigilante1", TAGS | QR);
		leerNfc(P4);
		// The second read falls within the repeat delay; leerNfc's wait also accepts the repeat
		// dialog in place of a new row.
		leerNfc(P4);
		alerta(R.string.puntoLeidoRecientementeLong).dismiss();
		assertEquals("1", valor("select count(*) from Lecturas where etiqueta_id='" + P4 + "'"));
		// The same code by QR counts as another family, so the delay does not block it.
		leerQr("x&COD=" + P4);
		assertEquals("2", valor("select count(*) from Lecturas where etiqueta_id='" + P4 + "'"));
		leerNfc("0102030405");
		// A tag with no known point is stored with its id as the name and point 0.
		assertEquals("0102030405|0", valor("select nombre||'|'||punto_id from Lecturas where etiqueta_id='0102030405'"));
	}

	// 7. QR: the text after "&COD=", uppercased, is the code (family 50); text without the marker is ignored
	@Test
	public void qrTomaElCodigoTrasCod() throws Exception {
		abrir("vigilante1", QR);
		// The marker here is lowercase, yet the code is still taken and stored uppercased.
		leerQr("https://sync-host.example/p?x=1&cod=qr-v315-0003");
		assertEquals("50|3", valor("select familia||'|'||punto_id from Lecturas where etiqueta_id='QR-V315-0003'"));
		assertTrue(nuevo().contains("tagId=QR-V315-0003"));
		// With no marker the text is ignored, so the count stays at the single QR reading.
		leerQr("QR-V315-0003");
		assertEquals("1", valor("select count(*) from Lecturas"));
	}

	// 7. A sin_tag user picks client and point by hand; an incident point (CAD.getPuntosCliente reads incidencia) asks no novedades
	@Test
	public void puntoElegidoAMano() throws Exception {
		Sesion.GetInstance(app).setPedirNovedades(true);
		abrir("vigilante2", OBS);
		ps.findViewById(R.id.btCliente).performClick();
		ListView clientes = ShadowDialog.getLatestDialog().findViewById(R.id.listClientes);
		// The second client in the list; the point dialog that follows reuses the same ListView
		// id.
		shadowOf(clientes).performItemClick(1);
		ListView puntos = ShadowDialog.getLatestDialog().findViewById(R.id.listClientes);
		shadowOf(puntos).performItemClick(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tareas();
		// A hand-picked reading has no tag id, so it is found by etiqueta_id being null.
		assertEquals("6|1", valor("select punto_id||'|'||estado from Lecturas where etiqueta_id is null"));
		assertTrue(nuevo().matches("(?s).*\tsendReadingSinTag\t[^\n]*puntoID=6\t.*"));
		assertNull(alerta(R.string.novedad_question));
		assertEquals("Almacén Este", texto(panel().getView(), R.id.textCliente));
		// For a hand-picked point, the panel offers the change-point button.
		assertEquals(View.VISIBLE, panel().getView().findViewById(R.id.btCambiarPunto).getVisibility());
	}

	// 8. Upload pending readings: the button shows the count, no connection gives the dialog, pressing sends
	@Test
	public void subeLecturasPendientes() throws Exception {
		Sesion.GetInstance(app).setPedirNovedades(true);
		abrir("vigilante1", TAGS | OBS);
		leerNfc(P4);
		// "No" leaves the reading stored but unsent, so it counts as pending.
		alerta(R.string.novedad_question).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// a minute later (the count leaves out readings younger than 60 s)
		sql("update Lecturas set fh_insercion = datetime('now', '-61 second')");
		// Static recount that updates the upload button's label and visibility.
		Principal_Seguridad.comprobarLecturasPendientes(ps, "vigilante1");
		shadowOf(Looper.getMainLooper()).idle();
		TextView boton = ps.findViewById(R.id.btSubirLecturas);
		assertEquals("1 lecturas pendientes de enviar", boton.getText().toString());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo red = cm.getActiveNetworkInfo();
		// No active network: pressing the button must show the no-internet dialog and send
		// nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		boton.performClick();
		assertNotNull(alerta(R.string.internet_off));
		assertFalse(nuevo().contains("\tsendReadingFiable\t"));
		// Network restored, so the next press sends and hides the button.
		shadowOf(cm).setActiveNetworkInfo(red);
		boton.performClick();
		tareas();
		assertTrue(nuevo().matches("(?s).*\tsendReadingFiable\t[^\n]*tagId=" + P4 + "\t.*"));
		assertEquals(View.GONE, boton.getVisibility());
	}

	// 9. SOS: hold 3 s, 10 s countdown, alert stored and sent, SMS and call to the configured numbers, speaker on
	@Test
	public void sosPorBoton() throws Exception {
		// Robolectric's default SmsManager has no subscription to divide messages with; give it one
		Field sub = SmsManager.class.getDeclaredField("mSubId");
		sub.setAccessible(true);
		// Any non-default subscription id lets the shadow SmsManager split and send the text.
		sub.setInt(SmsManager.getDefault(), 1);
		abrir("vigilante1", SOS);
		View bt = ps.findViewById(R.id.btSOS);
		// Touch down starts the hold, and the SOS layout appears once the hold time has passed.
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(Entorno.esperar(() -> ps.findViewById(R.id.layoutSOS).getVisibility() == View.VISIBLE));
		// Releasing after the layout shows starts the countdown, whose first shown value is 9.
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertTrue(Entorno.esperar(() -> texto(ps.getWindow().getDecorView(), R.id.tiempoSOS).equals("9")));
		// The alert is stored when the countdown ends, with origin B for the button.
		assertTrue(Entorno.esperar(() -> "1".equals(valor("select count(*) from AlertasSos"))));
		assertEquals("B|vigilante1", valor("select origen||'|'||usuario from AlertasSos"));
		tareas();
		assertTrue(nuevo().matches("(?s).*\tsendSOSApp\t[^\n]*origen=B.*"));
		// estado 1 once the send has run.
		assertEquals("1", valor("select estado from AlertasSos"));
		org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		// The SMS goes to the configured SMS number; the call goes to the tipo 'L' number the sync
		// stored.
		assertEquals("+34600000002", sms.getDestinationAddress());
		assertTrue(String.join("", sms.getParts()).contains("vigilante1 ha enviado una alerta SOS. SOS: emergencia sanitaria"));
		Intent llamada = shadowOf(ps).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, llamada.getAction());
		assertEquals("tel:+34600000003", llamada.getDataString());
		// Two phone-state broadcasts reach the app's receiver; the log check below expects one "En
		// llamada" entry from them.
		for (int k = 0; k < 2; k++) app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)); // to PhoneStateBroadcastReceiver
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		// The speaker is on after the call goes off-hook.
		assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		assertEquals(1, org.robolectric.shadows.ShadowLog.getLogsForTag("LLAMADA_T").stream().filter(l -> l.msg.equals("En llamada")).count());
	}

	// 9. Cancel stops the countdown; another alert within 5 minutes is refused; without any config there is no button
	@Test
	public void sosCancelarRepetidoYSinConfig() throws Exception {
		abrir("vigilante1", SOS);
		View bt = ps.findViewById(R.id.btSOS);
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(Entorno.esperar(() -> ps.findViewById(R.id.layoutSOS).getVisibility() == View.VISIBLE));
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Cancel during the countdown must stop it before any alert is stored.
		ps.cancelarSOS(null);
		// Advances both the looper clock and real time past the countdown's ticks, so any pending
		// step has a chance to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(2500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, ps.findViewById(R.id.layoutSOS).getVisibility());
		assertEquals("0", valor("select count(*) from AlertasSos"));
		ps.enviarSOS(null);
		// The second alert within 5 minutes is refused, so only one row is stored.
		ps.enviarSOS(null);
		assertEquals("1", valor("select count(*) from AlertasSos"));
		// With every SOS config row gone, redrawing the main screen hides the SOS button.
		sql("delete from SosConfig");
		ps.actualizarPantallaPrincipal();
		assertEquals(View.GONE, bt.getVisibility());
	}

	// 10. Dead-man alarm: no movement for the set minutes gives the beep and SOS screen; GPSService's accelerometer cancels it
	@Test
	public void hombreMuertoYMovimiento() throws Exception {
		// The shadow MediaPlayer needs media info for any source; a 60 s duration keeps the beep
		// playing during the test.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		abrir("vigilante1", SOS);
		Sesion s = Sesion.GetInstance(app);
		assertTrue(s.getInactividad());
		// Clears any SOS start time, so the alarm check is not blocked by an earlier one.
		s.setInicioSOS("");
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer must exist for GPSService to register its listener.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		arrancarGps();
		Field f = Principal_Seguridad.class.getDeclaredField("lastUpdate");
		f.setAccessible(true);
		// Last movement set one minute past the limit: with 5 minutes of inactivity, that is 6 ×
		// 60000 = 360000 ms ago.
		f.set(null, new Date(System.currentTimeMillis() - (s.getTiempoInactividad() + 1) * 60000L));
		tick();
		assertEquals(View.VISIBLE, ps.findViewById(R.id.layoutSOS).getVisibility());
		assertTrue(((android.media.MediaPlayer) campo(Principal_Seguridad.class, null, "mPlayerSOS")).isPlaying());
		// A 15 on the z axis counts as movement; it stops the beep and hides the SOS screen.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 0, 15}).build());
		assertFalse(((android.media.MediaPlayer) campo(Principal_Seguridad.class, null, "mPlayerSOS")).isPlaying());
		assertTrue(Entorno.esperar(() -> ps.findViewById(R.id.layoutSOS).getVisibility() == View.GONE));
		assertEquals("0", valor("select count(*) from AlertasSos"));
		// Dismissing resets the countdown text to its start value without storing an alert.
		assertEquals("10", texto(ps.getWindow().getDecorView(), R.id.tiempoSOS));
	}

	/** Client 1 current (its QR point 3 read), and its calendar: a novedades control and a round running now, a round past. */
	private void calendarioCliente1(int modulos) throws Exception {
		// The NOV and RONDAS modules turn on the calendar controls; QR is needed for the read
		// below.
		abrir("vigilante1", modulos | TAGS | QR | NOV | RONDAS);
		// Reading point 3 makes client 1 current.
		leerQr("&COD=QR-V315-0003");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long t = System.currentTimeMillis();
		ArrayList<EventoCalendario> ev = new ArrayList<>();
		// A novedades control running from a minute ago for 2 h (7200000 ms) and a round running
		// for 1 h, both for client 1.
		ev.add(new EventoCalendario(101, 1, "N", 1, f.format(new Date(t - 60000)), f.format(new Date(t + 7200000)), "Control", ""));
		ev.add(new EventoCalendario(102, 2, "R", 1, f.format(new Date(t - 60000)), f.format(new Date(t + 3600000)), "Ronda", ""));
		// A round that ran from 3 h to 2 h ago, which the tick must mark as finished.
		ev.add(new EventoCalendario(103, 2, "R", 1, f.format(new Date(t - 10800000)), f.format(new Date(t - 7200000)), "Ronda", ""));
		sql("delete from Calendario");
		new CAD(app).insertaCalendario(ev);
		// The tick turns the calendar into control rows; the novedades control gets point 1.
		tick();
		assertEquals("1", valor("select punto_id from Control_Novedades where cliente_id=1"));
	}

	// 11. Calendar controls: novedades countdown reset by reading its point; round started with notification, past round finished; count on the panel
	@Test
	public void controlesDelCalendario() throws Exception {
		calendarioCliente1(0);
		// A second tick fills in the novedades countdown text.
		tick();
		TextView nov = ps.findViewById(R.id.textNovedades);
		assertEquals(View.VISIBLE, nov.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(nov.getText().toString(), nov.getText().toString().matches("(?s)Control de novedades\nLea el punto Entrada principal antes de 0[89]:\\d\\d"));
		String ahora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		// Running round at estado 1, finished round at estado 2, split by comparing fecha_fin with
		// now.
		assertEquals("1", valor("select estado from Control_Rondas where fecha_fin > '" + ahora + "'"));
		assertEquals("2", valor("select estado from Control_Rondas where fecha_fin < '" + ahora + "'"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Starting a round posts notification 2, whose text names the round.
		assertEquals("Comienza la ronda: Ronda de mañana", shadowOf(nm).getNotification(2).extras.getCharSequence("android.text").toString());
		// The two running events count as active controls on the panel.
		assertEquals("2", texto(panel().getView(), R.id.controles_activos));
		// Reading the control's point hides the countdown and records the contact time.
		leerNfc(P1);
		assertEquals(View.GONE, nov.getVisibility());
		assertNotNull(valor("select ult_contacto from Control_Novedades where cliente_id=1"));
	}

	// 11. A per-point novedades control with SOS that runs out raises the SOS screen with reason "N"
	@Test
	public void novedadesVencidoLanzaSosConMotivoN() throws Exception {
		calendarioCliente1(SOS);
		// Marks the control as raising SOS when it runs out.
		sql("update Control_Novedades set sos=1");
		tick();
		// Eleven minutes of looper time let the countdown run out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		assertEquals(View.VISIBLE, ps.findViewById(R.id.layoutSOS).getVisibility());
		ps.enviarSOS(null);
		// An alert sent from that screen is stored with origin N, not B.
		assertEquals("N", valor("select origen from AlertasSos"));
	}

	// Airplane mode switched off is noticed by the registered receiver; the online login's requerirGPS=0 asks for no GPS
	@Test
	public void modoAvionApagadoYSinGps() throws Exception {
		// Airplane mode on and GPS off before the screen opens, so entry shows the airplane
		// dialog.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		abrir("vigilante1", TAGS);
		// No GPS dialog, even with GPS off.
		assertNull(alerta(R.string.gps_off));
		// Found by the text of its message, since it has no string resource to match.
		AlertDialog avion = (AlertDialog) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("modo avión")).findFirst().get();
		avion.dismiss();
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		// The broadcast reaches the screen's registered receiver.
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing and resuming re-checks the device state; no new airplane dialog may appear.
		ctl.pause().resume();
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d != avion
				&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("modo avión")));
	}

	// Offline entry (Menu_Principal with the synced user) keeps the delegation an online login stored
	@Test
	public void entradaSinConexionConservaDelegacion() throws Exception {
		Sesion s = Entorno.sesion("vigilante1", "clave1", 1);
		s.setLicencia("R");
		// A delegation that an online login would have stored.
		s.setDelegacion(8);
		Usuario u = new Usuario(1, "vigilante1", "x", 1, 1, 0, 0);
		u.setOperario("Ana García");
		// A Usuario extra in place of a login result takes Menu_Principal's offline path.
		Menu_Principal m = Robolectric.buildActivity(Menu_Principal.class, new Intent(app, Menu_Principal.class).putExtra("usuario", u)).setup().get();
		m.findViewById(R.id.btSeguridad).performClick();
		ctl = Entorno.abierta(Robolectric.buildActivity(Principal_Seguridad.class, shadowOf(m).getNextStartedActivity()).setup());
		ps = ctl.get();
		// Offline entry leaves the stored delegation unchanged.
		assertEquals(8, s.getDelegacion());
	}
}
