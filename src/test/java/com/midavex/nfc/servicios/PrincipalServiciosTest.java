/*
 * Robolectric tests of the Servicios screen, opened through Menu_Principal's button after
 * ControlItemsTest.preparar has reset the environment. The tests drive the screen with NFC tag
 * intents, QR scan results, list dialogs and menu items. They check the outcome against the text
 * diario returns, the app's SQLite tables through cuenta, and the dialogs, toasts and intents that
 * were shown or started. Most checks go through esperar because syncs and uploads finish on
 * background tasks. abrir must run first, since it sets ctl and ps, which every helper reads.
 */
package com.midavex.nfc.servicios;

import static com.midavex.nfc.control_items.ControlItemsTest.abierta;
import static com.midavex.nfc.control_items.ControlItemsTest.si;
import static com.midavex.nfc.control_items.ControlItemsTest.tag;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.midavex.Entorno;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.VIGSQLiteHelper;
import com.midavex.clases.DialogInfo;
import com.midavex.nfc.IncidenciasProducidas;
import com.midavex.nfc.InfoActivity;
import com.midavex.nfc.Menu_Principal;
import com.midavex.nfc.NuevaEtiqueta;
import com.midavex.nfc.NuevaIncidencia;
import com.midavex.nfc.NuevaObservacion;
import com.midavex.nfc.R;
import com.midavex.nfc.SustituirEtiqueta;
import com.midavex.nfc.TagsLeidas;
import com.midavex.nfc.control_items.ControlItemsTest;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job 21: the Servicios screen, opened from Menu_Principal's btServicios. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalServiciosTest {
	/**
	 * Set by preparar before each test and handed back to ControlItemsTest.diario on every read.
	 */
	private int d0;
	/**
	 * Both are set by abrir; every helper below reads ps, so abrir must be called before them.
	 */
	private ActivityController<Principal_Servicios> ctl;
	private Principal_Servicios ps;

	@Before
	public void antes() throws Exception {
		d0 = ControlItemsTest.preparar();
	}

	private String diario() {
		return ControlItemsTest.diario(d0);
	}

	/** Principal_Servicios as Menu_Principal's btServicios opens it for the user, once the entry sync has ended. */
	private void abrir(String user, String clave, int id) throws Exception {
		Menu_Principal m = Entorno.menuPrincipal("S", 1 + 4 + 8 + 16 + 256).get();
		Entorno.sesion(user, clave, id);
		m.findViewById(R.id.btServicios).performClick();
		ctl = Robolectric.buildActivity(Principal_Servicios.class, abierta(m, Principal_Servicios.class)).setup();
		ps = ctl.get();
		esperar(() -> ps.findViewById(R.id.textActualizando).getVisibility() == View.GONE);
	}

	/** Waits for the condition; says what the stand-in received and the panel shows when it does not come. */
	private void esperar(BooleanSupplier c) throws Exception {
		View p = ps.findViewById(R.id.textPunto);
		// On timeout the failure message carries the diario text, plus the client/point panel text
		// when the panel's view exists (p is null otherwise).
		assertTrue(diario() + (p == null ? "" : texto(R.id.textCliente) + "/" + texto(R.id.textPunto)), Entorno.esperar(c));
	}

	private String texto(int id) {
		return ((TextView) ps.findViewById(id)).getText().toString();
	}

	private boolean panel(String cliente, String punto) {
		View f = ps.findViewById(R.id.textCliente);
		// Requires the panel to be visible as well as both texts to match exactly, so a hidden
		// panel with stale text does not count.
		return f != null && f.isShown() && texto(R.id.textCliente).equals(cliente) && texto(R.id.textPunto).equals(punto);
	}

	private void elegir(int lista, String texto) {
		ListView lv = ShadowDialog.getLatestDialog().findViewById(lista);
		// The list's rows are only created once populateItems runs, and the click needs them; si
		// then confirms the dialog.
		shadowOf(lv).populateItems();
		shadowOf(lv).clickFirstItemContainingText(texto);
		si();
	}

	private void leerPunto1() throws Exception {
		// The screen must hold NFC foreground dispatch before a tag intent is delivered to it
		// through newIntent.
		assertSame(ps, ControlItemsTest.nfc(ps).getEnabledActivity());
		ctl.newIntent(tag("04A1B2C3D4E5F6"));
		esperar(() -> panel("Centro Comercial Norte", "Entrada principal"));
	}

	/** A user's readings are one a second at most (Lecturas is unique on fecha, usuario): the next one comes a second later. */
	private void otroSegundo() throws Exception {
		// s is whole seconds since the epoch; the wait ends at the first millisecond of the next
		// second.
		long s = System.currentTimeMillis() / 1000;
		assertTrue(Entorno.esperar(() -> System.currentTimeMillis() / 1000 > s));
	}

	private long cuenta(String sql) {
		return DatabaseUtils.longForQuery(VIGSQLiteHelper.getInstance(ps).getReadableDatabase(), sql, null);
	}

	/**
	 * A reading is sent at once only when its status was set before the send task ran; otherwise it waits as pending.
	 * Once both steps are done, a minute passes and the screen is left: onStop sends whatever is pending.
	 */
	private void salirTrasUnMinuto() throws Exception {
		// Waits until no reading has a status other than 0 or 1, so none is still mid-send when
		// onStop runs.
		esperar(() -> cuenta("select count(*) from lecturas where estado not in (0, 1)") == 0);
		// Every reading's insertion time is moved six minutes back, so onStop counts them as old
		// enough to send.
		VIGSQLiteHelper.getInstance(ps).getWritableDatabase().execSQL("update lecturas set fh_insercion = datetime('now', '-6 minutes')");
		ctl.pause().stop();
	}

	@Test
	public void sincronizaYLeePuntoPorNfc() throws Exception {
		abrir("vigilante1", "clave1", 1);
		// Opening the screen runs the entry sync, which fetches points.
		assertTrue(diario().contains("getPuntosFechaApp"));
		leerPunto1();
		// Reading a point of client 1 asks for that client's calendar, with the device imei and
		// the bd value.
		esperar(() -> diario().contains("getCalendarioClienteApp\timei=a1b2c3d4e5f60718\tbd=v315\tidCliente=1"));
		salirTrasUnMinuto();
		esperar(() -> diario().contains("sendReadingFiable\tuser=vigilante1\ttagId=04A1B2C3D4E5F6\tfamilia=10"));
		// The local row is marked 1 once the backend has accepted the tag reading.
		esperar(() -> cuenta("select count(*) from lecturas where estado = 1 and etiqueta_id = '04A1B2C3D4E5F6'") == 1);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof DialogInfo));
	}

	@Test
	public void qrYPuntoElegidoAMano() throws Exception {
		abrir("vigilante2", "clave2", 2);
		// The refresh menu item fetches the user's clients under a progress dialog; the wait ends
		// when that dialog is no longer showing.
		shadowOf(ps).clickMenuItem(R.id.actualizar);
		esperar(() -> diario().contains("getClientesUsuarioApp") && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ps.findViewById(R.id.btCliente).isShown());

		ps.findViewById(R.id.btQR).performClick();
		shadowOf(ps).receiveResult(abierta(ps, CaptureActivity.class), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://x.example/p?a=1&cod=qr-v315-0003"));
		esperar(() -> panel("Centro Comercial Norte", "Sala de máquinas"));

		// Each manual change of point makes a new reading, so each one must fall in a new second.
		otroSegundo();
		ps.findViewById(R.id.btCliente).performClick();
		ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listClientes);
		shadowOf(lv).populateItems();
		shadowOf(lv).clickFirstItemContainingText("Oficinas Sur");
		// tasks run as soon as they are started: the calendar is asked for the client as it is at that moment
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		elegir(R.id.listClientes, "Recepción");
		ShadowPausedAsyncTask.overrideExecutor(null);
		esperar(() -> panel("Oficinas Sur", "Recepción"));
		assertTrue(diario().contains("idCliente=2\tfecha"));

		otroSegundo();
		ps.findViewById(R.id.btCambiarPunto).performClick();
		elegir(R.id.listClientes, "Planta primera");
		esperar(() -> panel("Oficinas Sur", "Planta primera"));
		salirTrasUnMinuto();
		// Points chosen by hand are sent as sendReadingSinTag with their ids (4 and 5), while the
		// QR reading is sent with its tag.
		esperar(() -> diario().contains("tagId=QR-V315-0003\tfamilia=50") && diario().contains("sendReadingSinTag\tuser=vigilante2\tpuntoID=4")
				&& diario().contains("sendReadingSinTag\tuser=vigilante2\tpuntoID=5"));
	}

	@Test
	public void panelDelClienteYParteFirmado() throws Exception {
		abrir("vigilante1", "clave1", 1);
		leerPunto1();
		// Tapping the client name opens InfoActivity with the client's name as the nombre extra.
		ps.findViewById(R.id.textCliente).performClick();
		esperar(() -> shadowOf(ps).peekNextStartedActivity() != null);
		assertEquals("Centro Comercial Norte", abierta(ps, InfoActivity.class).getStringExtra("nombre"));
		// Clearing the shown dialogs lets the next wait tell apart the DialogInfo opened by the
		// point name.
		ShadowDialog.reset();
		ps.findViewById(R.id.textPunto).performClick();
		esperar(() -> ShadowDialog.getLatestDialog() instanceof DialogInfo);
		// The stand-in holds no open incident at point 1, so the panel's open-incidents button stays hidden
		esperar(() -> diario().contains("getIncidenciasClienteApp\timei=a1b2c3d4e5f60718\tidCliente=1\tpuntoId=1"));
		assertFalse(ps.findViewById(R.id.btIncidenciasCliente).isShown());
		ps.findViewById(R.id.btObservaciones).performClick();
		assertNotNull(abierta(ps, NuevaObservacion.class));
		ps.findViewById(R.id.btNotificarIncid).performClick();
		// The incident screen gets the current client's id, 1 here, as clienteActual.
		assertEquals(1L, abierta(ps, NuevaIncidencia.class).getLongExtra("clienteActual", 0));
		ps.findViewById(R.id.btRondas).performClick();
		assertEquals("Elemento en desarrollo", ShadowToast.getTextOfLatestToast());

		// The signed report asks for two confirmations and then an observation text before the
		// signature.
		ps.findViewById(R.id.btPar).performClick();
		si();
		si();
		AlertDialog obs = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(obs).getView()).setText("Sin novedad en la ronda");
		si();
		ControlItemsTest.firmar(ps);
		// (?s) lets .* cross the journal's line breaks, while [^\t] and [^\n] keep fecha and the
		// fields between inside the one generarParteApp line.
		esperar(() -> diario().matches("(?s).*generarParteApp\tuser=vigilante1\tfecha=[^\t]*\tcliente=1\t[^\n]*observaciones=Sin novedad en la ronda.*"));
		ps.findViewById(R.id.btVolver).performClick();
		// btVolver hides the client/point panel.
		assertFalse(ps.findViewById(R.id.textCliente).isShown());
	}

	@Test
	public void pendientesYMenu() throws Exception {
		abrir("vigilante1", "clave1", 1);
		Sesion s = Sesion.GetInstance(ps);
		// Pointing the session at another server makes the upload fail, so the reading stays
		// pending.
		s.setServidor("caido.example");
		leerPunto1();
		// the tasks run one after another: once this one has run, the failed send has ended
		AtomicBoolean fin = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> fin.set(true));
		esperar(fin::get);
		// Moved two minutes back and read again on resume, the reading is listed on
		// btSubirLecturas as one recent pending reading.
		VIGSQLiteHelper.getInstance(ps).getWritableDatabase().execSQL("update lecturas set fh_insercion = datetime('now', '-2 minutes')");
		ctl.pause().resume();
		assertEquals(String.format(ps.getString(R.string.nlecturas_recientes), 1), texto(R.id.btSubirLecturas));
		s.setServidor(Entorno.SERVIDOR);
		// With the server restored, the button uploads the pending reading and hides once nothing
		// is left.
		ps.findViewById(R.id.btSubirLecturas).performClick();
		esperar(() -> !ps.findViewById(R.id.btSubirLecturas).isShown() && diario().contains("tagId=04A1B2C3D4E5F6"));

		// pantallas and menu are paired by index: each menu item must open the screen at the same
		// position.
		Class<?>[] pantallas = {NuevaEtiqueta.class, SustituirEtiqueta.class, IncidenciasProducidas.class, TagsLeidas.class};
		int[] menu = {R.id.newTag, R.id.replaceTag, R.id.incidencias, R.id.tagsLeidas};
		for (int i = 0; i < menu.length; i++) {
			shadowOf(ps).clickMenuItem(menu[i]);
			assertNotNull(pantallas[i].getSimpleName(), abierta(ps, pantallas[i]));
		}
		shadowOf(ps).clickMenuItem(R.id.config);
		Intent i = abierta(ps, ConfigServicios.class);
		assertNotNull(i);
		// ConfigServicios is built from the intent the menu started, so it reads the same Sesion
		// instance s.
		ConfigServicios cf = Robolectric.buildActivity(ConfigServicios.class, i).setup().get();
		((EditText) cf.findViewById(R.id.editDelay)).setText("45");
		((EditText) cf.findViewById(R.id.editDistancia)).setText("80");
		((EditText) cf.findViewById(R.id.editTiempo)).setText("4");
		CheckBox nov = cf.findViewById(R.id.checkBoxNovedades);
		nov.setChecked(!nov.isChecked());
		ViewGroup g = (ViewGroup) nov.getParent();
		// The checkbox's parent's last child is clicked as the save control; afterwards the screen
		// is finishing and the session holds the new values.
		g.getChildAt(g.getChildCount() - 1).performClick();
		assertTrue(cf.isFinishing());
		assertEquals(45, s.getDelay());
		assertEquals(nov.isChecked(), s.getPedirNovedades());
		// crear=1: distance and GPS time are editable, and saved
		assertEquals(80, s.getDistancia());
		assertEquals(4, s.getTiempoGPS());

		shadowOf(ps).clickMenuItem(R.id.salir);
		assertTrue(ps.isFinishing());
	}

	// A second point of the same client, not near midnight, asks for no new calendar: the first reading's day is taken in the device's zone
	@Test
	public void mismoClienteSinNuevoCalendario() throws Exception {
		TimeZone zona = TimeZone.getDefault();
		// The default zone is replaced for this test only and restored in finally, even when an
		// assertion fails.
		TimeZone.setDefault(zonaQueCambiaDeDia());
		try {
			abrir("vigilante1", "clave1", 1);
			leerPunto1();
			otroSegundo();
			ps.findViewById(R.id.btQR).performClick();
			// A scan result with only &COD=, in capitals, still resolves to the QR point of the
			// same client.
			shadowOf(ps).receiveResult(abierta(ps, CaptureActivity.class), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "&COD=QR-V315-0003"));
			esperar(() -> panel("Centro Comercial Norte", "Sala de máquinas"));
			AtomicBoolean fin = new AtomicBoolean();
			// The marker task runs after every task queued before it on the serial executor, so
			// any calendar request from the second reading has been made by then.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> fin.set(true));
			esperar(fin::get);
			// A split with limit -1 keeps trailing empty strings, so parts minus one is the number
			// of occurrences. For example, "xCyC" split on C gives ["x","y",""], which counts 2.
			assertEquals(1, diario().split("getCalendarioClienteApp", -1).length - 1);
		} finally {
			TimeZone.setDefault(zona);
		}
	}

	/** A zone in which, now and for some minutes, the day does not change within the hour but a shift by its own offset changes it. */
	private static TimeZone zonaQueCambiaDeDia() {
		// ahora is minutes since midnight UTC, from 0 to 1439.
		long ahora = System.currentTimeMillis() / 60000 % 1440;
		for (int h = 14; h >= -12; h--) {
			// local is the minute of the day in GMT+h. floorMod keeps it in 0..1439 for negative
			// offsets as well.
			long local = Math.floorMod(ahora + 60 * h, 1440);
			// The local day must not change in the next 70 minutes, and shifting local time by the
			// same offset again must cross midnight by more than 10 minutes. At 10:00 UTC, h=14
			// gives 00:00 and a shift to 14:00, the same day. h=13 gives 23:00, within 70 minutes
			// of midnight. h=12 gives 22:00, and 22:00 plus 12 hours is the next day, so the zone
			// returned is GMT+12:00.
			if (h != 0 && local + 70 < 1440 && (local + 60 * h >= 1450 || local + 60 * h < -10))
				return TimeZone.getTimeZone(String.format("GMT%+03d:00", h));
		}
		// Reached only when no whole-hour offset from +14 to -12 (skipping 0) meets the
		// conditions.
		throw new AssertionError();
	}
}
