/*
 * Tests the tag jobs reached from Principal_Seguridad's menu: putting a new point on a new tag,
 * moving that tag to another point, and both screens on a device with no NFC. The static helpers
 * are also used by other test classes. They reset the backend and switch NFC on, open the security
 * screen from the main menu, follow the next started activity and fake a foreground-dispatch tag
 * intent. They also read the backend log from an offset. Each test records the log length before
 * it acts, so its assertions only see calls made afterwards.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midavex.Entorno;
import com.midavex.auxlib.CAD;
import com.midavex.nfc.seguridad.Principal_Seguridad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: a new point on a new tag (NuevaEtiqueta) and a point's tag replaced (SustituirEtiqueta), from Principal_Seguridad's menu. */
@RunWith(RobolectricTestRunner.class)
public class EtiquetasTest {
	@Before
	public void antes() throws Exception {
		preparar();
	}

	@After
	public void despues() throws Exception {
		Entorno.cerrar();
	}

	/** The app as a guard finds it: backend up, Picasso's provider started, NFC on. */
	static void preparar() throws Exception {
		Entorno.reiniciar();
		// The hardware flag, the package feature and the adapter's enabled state are separate
		// settings in Robolectric, so all three are set; sustituirSinNfc later clears only the
		// hardware flag.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
	}

	/** Menu_Principal -> btSeguridad -> Principal_Seguridad (tags, observations, incidents, acudas), once its sync is over. */
	static ActivityController<Principal_Seguridad> seguridad() throws Exception {
		Menu_Principal m = Entorno.menuPrincipal("R", 1 | 4 | 8 | 512).get();
		m.findViewById(R.id.btSeguridad).performClick();
		ActivityController<Principal_Seguridad> pc = Entorno.abierta(abrir(m, Principal_Seguridad.class));
		// The screen counts as ready once textActualizando is GONE, which the tests take as the
		// end of its sync; acting earlier could race that sync.
		assertTrue(Entorno.esperar(() -> pc.get().findViewById(R.id.textActualizando).getVisibility() == View.GONE));
		return pc;
	}

	static <T extends Activity> ActivityController<T> abrir(Activity desde, Class<T> c) {
		// getNextStartedActivity consumes the pending intent, so each abrir call matches exactly
		// one startActivity. The class check fails at once if a different screen was started, and
		// the same intent is reused so its extras reach the new activity.
		Intent i = shadowOf(desde).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup();
	}

	/** A tag as foreground dispatch hands it on. */
	static Intent tag(String hex) {
		// Each pair of hex digits becomes one byte: "04F1E2D3C4B5A6" has 14 characters and gives a
		// 7-byte id whose first byte is 0x04. With an odd length the last digit is dropped by the
		// integer division.
		byte[] id = new byte[hex.length() / 2];
		for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		// A mock tag with one tech entry and an empty extras bundle; the tests only assert on its
		// id.
		Tag t = Tag.createMockTag(id, new int[]{1}, new Bundle[]{new Bundle()}, 0);
		return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, t);
	}

	/**
	 * Wraps the checked exception so the log can be read inside esperar lambdas and string
	 * matches; desde is the offset taken before the test acted.
	 */
	static String diario(int desde) {
		try {
			return Entorno.diario().substring(desde);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * False when there is no alert, when it is dismissed or when its title differs, so it can be
	 * polled with esperar until the wanted dialog shows.
	 */
	static boolean alerta(int titulo) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && shadowOf(d).getTitle().toString().equals(RuntimeEnvironment.getApplication().getString(titulo));
	}

	static void si() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the click handler run before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void etiquetaNuevaLeidaYSustituida() throws Exception {
		ActivityController<Principal_Seguridad> pc = seguridad();
		Principal_Seguridad p = pc.get();
		int desde = Entorno.diario().length();
		CAD cad = new CAD(p);
		String x = "04F1E2D3C4B5A6";

		shadowOf(p).clickMenuItem(R.id.newTag);
		ActivityController<NuevaEtiqueta> nc = abrir(p, NuevaEtiqueta.class);
		NuevaEtiqueta n = nc.get();
		n.findViewById(R.id.btCliente).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listClientes)).performItemClick(null, 1, 0);
		assertEquals("Centro Comercial Norte", ((TextView) n.findViewById(R.id.lbCliente)).getText().toString());
		((EditText) n.findViewById(R.id.etNombre)).setText("Garita");
		n.findViewById(R.id.btLeerTag).performClick();
		// Pressing read must enable foreground dispatch for this activity, which is how the tag
		// intent below would reach it on a device.
		assertSame(n, shadowOf(NfcAdapter.getDefaultAdapter(n)).getEnabledActivity());
		nc.newIntent(tag(x));
		assertTrue(Entorno.esperar(() -> alerta(R.string.etiqueta_creada)));
		// A fresh tag is created with the typed name, client 1 and sobrescribir=0.
		assertTrue(diario(desde).matches("(?s).*\tcreateTagApp\tuser=vigilante1\ttagId=" + x + "\tnombre=Garita\t.*cliente=1\tsobrescribir=0.*"));
		si();
		assertTrue(n.isFinishing());

		// Read afterwards in Principal_Seguridad, the tag is the new point
		pc.newIntent(tag(x));
		// The read is stored in the background, so the test waits for the user's last read before
		// using it.
		assertTrue(Entorno.esperar(() -> cad.getUltimaLectura("vigilante1") != null));
		assertEquals("Garita", cad.getUltimaLectura("vigilante1").getNombre());
		int garita = (int) cad.getUltimaLectura("vigilante1").getPuntoID();

		// Muelle de carga (Almacén Este, first by name) takes the tag: -2, the question, "yes" sends it with overwrite
		shadowOf(p).clickMenuItem(R.id.replaceTag);
		ActivityController<SustituirEtiqueta> sc = abrir(p, SustituirEtiqueta.class);
		Entorno.esperar(() -> ((ListView) sc.get().findViewById(R.id.listaPuntos)).getAdapter() != null);
		((ListView) sc.get().findViewById(R.id.listaPuntos)).performItemClick(null, 0, 0);
		String pregunta = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(pregunta, pregunta.endsWith(" Muelle de carga?"));
		si();
		sc.newIntent(tag(x));
		// The first replace call goes out for point 6 without overwrite and brings up the atencion
		// alert; accepting it sends a second call with sobrescribir=1.
		assertTrue(Entorno.esperar(() -> alerta(R.string.atencion)));
		assertTrue(diario(desde).contains("\treemplazarTagApp\tuser=vigilante1\tid=6\ttagId=" + x));
		si();
		assertTrue(Entorno.esperar(() -> alerta(R.string.etiqueta_sustituida)));
		assertTrue(diario(desde).matches("(?s).*\treemplazarTagApp\t[^\n]*id=6\t[^\n]*sobrescribir=1.*"));
		// After the overwrite the tag belongs to point 6 alone, and the replacement list for
		// client 3 comes back empty.
		assertEquals(x, cad.getPuntoFromId(6).getTag());
		assertNull(cad.getPuntoFromId(garita).getTag()); // the tag left Garita
		assertFalse(cad.getPuntosSustituirCliente(3).size() > 0);
	}

	/** A device without NFC: a point picked for replacement and confirmed, the screen stays up and asks for no NFC. */
	@Test
	public void sustituirSinNfc() throws Exception {
		Principal_Seguridad p = seguridad().get();
		// The flag is cleared only after the security screen is up, so only the replace and
		// new-tag screens see a device without NFC.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		shadowOf(p).clickMenuItem(R.id.replaceTag);
		ActivityController<SustituirEtiqueta> sc = abrir(p, SustituirEtiqueta.class);
		Entorno.esperar(() -> ((ListView) sc.get().findViewById(R.id.listaPuntos)).getAdapter() != null);
		((ListView) sc.get().findViewById(R.id.listaPuntos)).performItemClick(null, 0, 0);
		si();
		// Neither the nfc_desactivado alert shows nor does the activity finish; the screen just
		// stays up.
		assertFalse(alerta(R.string.nfc_desactivado) || sc.get().isFinishing());
		// nor when a new tag's point is named
		shadowOf(p).clickMenuItem(R.id.newTag);
		NuevaEtiqueta n = abrir(p, NuevaEtiqueta.class).get();
		n.findViewById(R.id.btCliente).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listClientes)).performItemClick(null, 1, 0);
		((EditText) n.findViewById(R.id.etNombre)).setText("Garita");
		n.findViewById(R.id.btLeerTag).performClick();
		assertFalse(alerta(R.string.nfc_desactivado) || n.isFinishing());
	}
}
