/*
 * Exercises the item control screens reached from Principal_Seguridad: withdrawing and depositing
 * an item with a signature, creating items on tags, reassigning a tag to another item, and the
 * connection error path. Each test first goes through abrirItems, which opens the main menu and
 * the security screen, reads a point tag, presses the items button, and waits until
 * ControlItemsActivity has put the client's items into the local store read through CAD. Tag
 * readings are delivered with newIntent to the controller of the screen that holds foreground
 * dispatch. Outcomes are read from CAD, from the local database and from the part of Entorno's
 * journal written after the offset d0 taken in antes.
 */
package com.midavex.nfc.control_items;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.midavex.Entorno;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.VIGSQLiteHelper;
import com.midavex.clases.Entidades.Item;
import com.midavex.nfc.CapturaFirma;
import com.midavex.nfc.FirmasActivity;
import com.midavex.nfc.Menu_Principal;
import com.midavex.nfc.R;
import com.midavex.nfc.seguridad.Principal_Seguridad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Job 22: the items of a client, from the items button of Principal_Seguridad's client panel. */
@RunWith(RobolectricTestRunner.class)
public class ControlItemsTest {
	/**
	 * Journal length at the start of the test; diario(d0) returns only what was written after it.
	 */
	private int d0;
	/**
	 * The controller is kept so that newIntent delivers tags to the same ControlItemsActivity
	 * instance the test clicks on.
	 */
	private ActivityController<ControlItemsActivity> cc;
	private ControlItemsActivity ci;

	/** The host's part: app state cleared, stand-in up, Picasso's provider, automatic time, NFC on. Returns the journal's length. */
	public static int preparar() throws Exception {
		Application app = Entorno.reiniciar();
		// Turns on the global automatic-time setting and reports an NFC feature with an enabled
		// default adapter, all before any screen is built.
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
		return Entorno.diario().length();
	}

	@Before
	public void antes() throws Exception {
		d0 = preparar();
	}

	@After
	public void despues() throws Exception {
		Entorno.cerrar();
	}

	/** What the stand-in journalled during this test. */
	public static String diario(int d0) {
		try {
			return Entorno.diario().substring(d0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A tag with this UID as foreground dispatch hands it on. */
	public static Intent tag(String hex) {
		byte[] b = new byte[hex.length() / 2];
		// Two hex digits make one byte, so "04D4" gives 0x04 and then 0xD4. An odd trailing digit
		// is dropped because length / 2 truncates.
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(b, new int[0], new Bundle[0], 0));
	}

	public static ShadowNfcAdapter nfc(Activity a) {
		return shadowOf(NfcAdapter.getDefaultAdapter(a));
	}

	/** The last screen of class c started (Robolectric keeps one queue for all activities). */
	public static Intent abierta(Activity a, Class<?> c) {
		Intent i, r = null;
		// Idling the main looper first queues any start that was posted from a handler.
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the whole queue and keeps the last match. Non-matching intents are thrown away,
		// so a later call will not see them.
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) r = i;
		return r;
	}

	public static void si() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles after the click so that the work the dialog's button posted has run before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs as the user does: FirmasActivity's row opens CapturaFirma, a stroke is drawn and saved, then validated. */
	public static void firmar(Activity host) {
		Intent fi = abierta(host, FirmasActivity.class);
		FirmasActivity f = Robolectric.buildActivity(FirmasActivity.class, fi).setup().get();
		// The first row's image starts CapturaFirma.
		f.getListView().getChildAt(0).findViewById(R.id.imagen).performClick();
		Intent ci = abierta(f, CapturaFirma.class);
		CapturaFirma cf = Robolectric.buildActivity(CapturaFirma.class, ci).setup().get();
		View l = ((ViewGroup) cf.findViewById(R.id.contenedorFirma)).getChildAt(0);
		for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			l.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10 + 40 * a, 30 + 20 * a, 0));
		cf.findViewById(R.id.btGuardar).performClick();
		// Results are handed back explicitly with receiveResult, first from the capture screen to
		// FirmasActivity, then from FirmasActivity to the host.
		shadowOf(f).receiveResult(ci, shadowOf(cf).getResultCode(), shadowOf(cf).getResultIntent());
		f.findViewById(R.id.btMenu).performClick();
		shadowOf(host).receiveResult(fi, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
	}

	/** Principal_Seguridad from the menu, point 1 read by NFC, then the client panel's items button. */
	private void abrirItems() throws Exception {
		// The module mask is 1 + 1024 = 1025.
		Menu_Principal m = Entorno.menuPrincipal("R", 1 + 1024).get();
		m.findViewById(R.id.btSeguridad).performClick();
		ActivityController<Principal_Seguridad> cs = Entorno.abierta(Robolectric.buildActivity(Principal_Seguridad.class, abierta(m, Principal_Seguridad.class)).setup());
		Principal_Seguridad ps = cs.get();
		// The tag is delivered only after the screen's updating label has been hidden.
		assertTrue(Entorno.esperar(() -> ps.findViewById(R.id.textActualizando).getVisibility() == View.GONE));
		cs.newIntent(tag("04A1B2C3D4E5F6"));
		// The button is null until the client panel exists, hence the null check before isShown.
		assertTrue(Entorno.esperar(() -> ps.findViewById(R.id.btControlItems) != null && ps.findViewById(R.id.btControlItems).isShown()));
		ps.findViewById(R.id.btControlItems).performClick();
		cc = Robolectric.buildActivity(ControlItemsActivity.class, abierta(ps, ControlItemsActivity.class)).setup();
		ci = cc.get();
		// Waits until the item with this tag is in the local store, so the steps that follow can
		// find it.
		assertTrue(Entorno.esperar(() -> new CAD(ci).getItemTag("04D4E5F6A7B8C9") != null));
	}

	/** Withdraws or deposits the item with this tag for the operator, with a signature. */
	private ItemActivity moverItem(int boton, String tag, String operario) throws Exception {
		ci.findViewById(boton).performClick();
		// After the button press, ControlItemsActivity must hold foreground dispatch, or the tag
		// below would reach no screen.
		assertSame(ci, nfc(ci).getEnabledActivity());
		cc.newIntent(tag(tag));
		assertTrue(Entorno.esperar(() -> shadowOf(ci).peekNextStartedActivity() != null));
		ItemActivity it = Robolectric.buildActivity(ItemActivity.class, abierta(ci, ItemActivity.class)).setup().get();
		it.findViewById(R.id.btAccion).performClick();
		ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listClientes);
		// populateItems renders the rows so that they can be searched by text; the operator row is
		// then picked by name.
		shadowOf(lv).populateItems();
		shadowOf(lv).clickFirstItemContainingText(operario);
		// Confirms the move, then signs; once the signature comes back, ItemActivity is finishing.
		si();
		firmar(it);
		assertTrue(it.isFinishing());
		return it;
	}

	@Test
	public void retirarYDepositarConFirma() throws Exception {
		abrirItems();
		// Opening the screen requested the items by date (getItemsFechaApp).
		assertTrue(diario(d0).contains("getItemsFechaApp"));
		moverItem(R.id.retirarItem, "04D4E5F6A7B8C9", "Marta Ruiz");
		Item i = new CAD(ci).getItemTag("04D4E5F6A7B8C9");
		assertEquals(1, i.getEstado());
		assertEquals("Marta Ruiz", i.getNombrePoseedor());
		ci.findViewById(R.id.estadoActual).performClick();
		EstadoItemsActivity ei = Robolectric.buildActivity(EstadoItemsActivity.class, abierta(ci, EstadoItemsActivity.class)).setup().get();
		ListView lv = ei.findViewById(R.id.listaItems);
		shadowOf(lv).populateItems();
		assertNotNull(shadowOf(lv).findItemContainingText("Marta Ruiz"));
		assertNotNull(shadowOf(lv).findItemContainingText("Ana García"));

		ItemActivity it = moverItem(R.id.depositarItem, "04D4E5F6A7B8C9", "Marta Ruiz");
		assertEquals(it.getString(R.string.depositar_item), ((android.widget.TextView) it.findViewById(R.id.btAccion)).getText().toString());
		assertEquals(0, new CAD(ci).getItemTag("04D4E5F6A7B8C9").getEstado());
		// The background upload (GPSService's cycle) sends the stored events
		new CAD(ci).recorreEventosItem();
		String d = diario(d0);
		// (?s) lets .* span lines, while [^\n]* keeps every field on the one sendEventoItemApp
		// line. The signature must be at least one byte.
		assertTrue(d, d.matches("(?s).*sendEventoItemApp\tuser=1\tfecha=[^\t]*\toperario=3\titem=1\t[^\n]*tipo=R[^\n]*firma=<[1-9][0-9]* bytes>.*"));
		assertTrue(d.matches("(?s).*sendEventoItemApp[^\n]*item=1\t[^\n]*tipo=D.*"));
		// After the upload, no item event is left with estado 0.
		assertEquals(0, VIGSQLiteHelper.getInstance(ci).getReadableDatabase().rawQuery("select * from eventos_item where estado = 0", null).getCount());
	}

	/** Creates an item on the tag, as the user does, and waits for the answer dialog. */
	private NuevoItemActivity crear(String nombre, String tag) throws Exception {
		// Remembers the current dialog, so that the wait at the end only stops on a new one.
		AlertDialog antes = ShadowAlertDialog.getLatestAlertDialog();
		ci.findViewById(R.id.crearItem).performClick();
		ActivityController<NuevoItemActivity> nc = Robolectric.buildActivity(NuevoItemActivity.class, abierta(ci, NuevoItemActivity.class)).setup();
		NuevoItemActivity n = nc.get();
		((EditText) n.findViewById(R.id.nombreItem)).setText(nombre);
		n.findViewById(R.id.btAccion).performClick();
		// A null tag skips the reading, as for the empty-name case, where the answer comes without
		// any tag.
		if (tag != null) {
			assertSame(n, nfc(n).getEnabledActivity());
			nc.newIntent(tag(tag));
		}
		assertTrue(Entorno.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != antes && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		return n;
	}

	@Test
	public void crearItemVacioNuevoYSobrescrito() throws Exception {
		abrirItems();
		// An empty name gets an error dialog with an accept button, and no crearItemApp request is
		// sent.
		crear("", null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ci.getString(R.string.nombre_vacio), shadowOf(d).getMessage().toString());
		assertEquals(ci.getString(R.string.aceptar), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(diario(d0).contains("crearItemApp"));

		crear("Radio 7", "04AA0000000007");
		assertEquals(ci.getString(R.string.item_creado), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Radio 7", new CAD(ci).getItemTag("04AA0000000007").getNombre());

		// The same tag again: the dialog names the item it already holds, and si() accepts
		// overwriting it.
		NuevoItemActivity n = crear("Radio 8", "04AA0000000007");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Radio 7"));
		si();
		assertTrue(Entorno.esperar(() -> "Radio 8".equals(new CAD(ci).getItemTag("04AA0000000007").getNombre())));
		// The journal line must carry the new name and sobrescribir=true.
		assertTrue(diario(d0).matches("(?s).*crearItemApp[^\n]*tagId=04AA0000000007\tnombre=Radio 8[^\n]*sobrescribir=true.*"));
		// The second si() closes the answer dialog, after which NuevoItemActivity is finishing.
		si();
		assertTrue(n.isFinishing());
	}

	@Test
	public void reasignarTrasRetiradaSinItemYSobrescribir() throws Exception {
		abrirItems();
		ci.findViewById(R.id.retirarItem).performClick();
		// A tag that holds no item: foreground dispatch is turned off and no ItemActivity is
		// opened.
		cc.newIntent(tag("04BB0000000001"));
		assertTrue(Entorno.esperar(() -> nfc(ci).getDisabledActivity() == ci));
		assertNull(abierta(ci, ItemActivity.class));

		ci.findViewById(R.id.reasignarTtag).performClick();
		ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listItems);
		shadowOf(lv).populateItems();
		shadowOf(lv).clickFirstItemContainingText("Walkie 1");
		// This tag already holds another item, so the reassignment asks before overwriting.
		cc.newIntent(tag("04E5F6A7B8C9DA"));
		assertTrue(Entorno.esperar(() -> diario(d0).contains("reasignarItemApp")));
		assertTrue(Entorno.esperar(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Linterna")));
		si();
		assertTrue(Entorno.esperar(() -> new CAD(ci).getItemTag("04E5F6A7B8C9DA") != null));
		assertEquals("Walkie 1", new CAD(ci).getItemTag("04E5F6A7B8C9DA").getNombre());
		// Walkie 1 is sent as item=2 with sobrescribir=true.
		assertTrue(diario(d0).matches("(?s).*reasignarItemApp[^\n]*tagId=04E5F6A7B8C9DA\titem=2\tsobrescribir=true.*"));
		si();
		// Closing the last dialog finishes ControlItemsActivity itself.
		assertTrue(ci.isFinishing());
	}

	/** With the backend unreachable, creating and reassigning an item say so. */
	@Test
	public void sinConexionAvisa() throws Exception {
		abrirItems();
		// The server is changed only after the items are loaded, so only the requests made later
		// fail.
		Sesion.GetInstance(ci).setServidor("caido.example");
		crear("Radio 9", "04AA0000000009");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ci.getString(R.string.error_conexion), shadowOf(d).getMessage().toString());
		ci.findViewById(R.id.reasignarTtag).performClick();
		ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.listItems);
		shadowOf(lv).populateItems();
		shadowOf(lv).clickFirstItemContainingText("Walkie 1");
		cc.newIntent(tag("04E5F6A7B8C9DA"));
		// Waits for a new dialog other than the creation's error, skipping any progress dialog.
		assertTrue(Entorno.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != d && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		assertEquals(ci.getString(R.string.error_conexion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
