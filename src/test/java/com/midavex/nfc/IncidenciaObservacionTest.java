/*
 * Tests sending incidents and observations from the client panel that opens when a tag is read in
 * Principal_Seguridad. Setup reuses EtiquetasTest's helpers, registers FileProvider and reads a
 * tag. It then waits until both the panel button and the stored last read exist. The helpers take
 * camera photos through the shadow's for-result intents, handle an activity recreated between
 * request and result, press the form's last view to send and choose spinner entries by name. Each
 * test checks the send line in the backend log, counted from the offset taken in setup.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.midavex.Entorno;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.VIGSQLiteHelper;
import com.midavex.clases.Entidades.Incid;
import com.midavex.clases.Entidades.TipoIncidencia;
import com.midavex.nfc.seguridad.Principal_Seguridad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.midavex.nfc.AcudasTest.clic;
import static com.midavex.nfc.AcudasTest.imagen;
import static com.midavex.nfc.EtiquetasTest.abrir;
import static com.midavex.nfc.EtiquetasTest.diario;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 and 20: a new incident and a new observation from the client panel that a tag read opens in Principal_Seguridad. */
@RunWith(RobolectricTestRunner.class)
public class IncidenciaObservacionTest {
	private Principal_Seguridad p;
	private int desde;

	@Before
	public void antes() throws Exception {
		EtiquetasTest.preparar();
		Robolectric.setupContentProvider(FileProvider.class);
		ActivityController<Principal_Seguridad> pc = EtiquetasTest.seguridad();
		p = pc.get();
		// The offset is taken before the read, so later checks only see calls made by this test.
		desde = Entorno.diario().length();
		// Entrada principal (client 1) read: the client panel opens
		pc.newIntent(EtiquetasTest.tag("04A1B2C3D4E5F6"));
		// Both conditions are needed: the sends below use the panel's buttons and the stored last
		// read.
		assertTrue(Entorno.esperar(() -> p.findViewById(R.id.btNotificarIncid) != null && new CAD(p).getUltimaLectura("vigilante1") != null));
	}

	@After
	public void despues() throws Exception {
		Entorno.cerrar();
	}

	/** Photos 1 to n taken with the camera. */
	static void fotos(Activity a, int n) throws Exception {
		// Slots follow button order, so n above 4 runs past the array.
		int[] botones = {R.id.btFoto, R.id.btFoto2, R.id.btFoto3, R.id.btFoto4};
		for (int i = 0; i < n; i++) {
			clic(a.findViewById(botones[i]));
			ShadowActivity.IntentForResult foto = shadowOf(a).getNextStartedActivityForResult();
			// Writes an image at the path the camera was told to use, then returns RESULT_OK with
			// no data, as after a camera saved to EXTRA_OUTPUT.
			imagen(new File(((Uri) foto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			shadowOf(a).receiveResult(foto.intent, Activity.RESULT_OK, null);
		}
	}

	/** A camera photo whose result reaches the screen made anew (as after a rotation), in an intent without data as some camera apps return it. */
	static <T extends Activity> T fotoTrasRecrear(ActivityController<T> c, int boton) throws Exception {
		clic(c.get().findViewById(boton));
		ShadowActivity.IntentForResult foto = shadowOf(c.get()).getNextStartedActivityForResult();
		// The recreation falls between the photo request and its result, so the new instance has
		// to keep track of the pending slot. The result carries an empty Intent rather than null.
		T a = c.recreate().get();
		imagen(new File(((Uri) foto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(foto.intent, Activity.RESULT_OK, new Intent());
		return a;
	}

	/** The screen's send button, the last view of its form. */
	static void enviar(Activity a) {
		// The form is the first child of scrollView and its last child is taken as the send
		// button, so adding a view after it changes what gets clicked.
		ViewGroup g = (ViewGroup) ((ViewGroup) a.findViewById(R.id.scrollView)).getChildAt(0);
		g.getChildAt(g.getChildCount() - 1).performClick();
	}

	static void elegir(Spinner s, String nombre) {
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			Object o = s.getAdapter().getItem(i);
			// Entries are matched as Incid by tipo, otherwise as TipoIncidencia by nombre. The
			// loop does not stop at a match, so with duplicate names the last one wins.
			if (nombre.equals(o instanceof Incid ? ((Incid) o).getTipo() : ((TipoIncidencia) o).getNombre())) s.setSelection(i);
		}
	}

	@Test
	public void incidenciaLigadaAlPuntoConFotos() throws Exception {
		p.findViewById(R.id.btNotificarIncid).performClick();
		ActivityController<NuevaIncidencia> nc = abrir(p, NuevaIncidencia.class);
		fotos(nc.get(), 3);
		NuevaIncidencia n = fotoTrasRecrear(nc, R.id.btFoto4);
		Spinner incidencias = n.findViewById(R.id.spinnerIncidencia);
		elegir(n.findViewById(R.id.spinnerTipoIncidencia), "Seguridad");
		// The incident spinner fills in the background after a type is chosen; Seguridad is
		// expected to give two entries.
		assertTrue(Entorno.esperar(() -> incidencias.getAdapter() != null && incidencias.getAdapter().getCount() == 2));
		elegir(incidencias, "Puerta forzada");
		((EditText) n.findViewById(R.id.editTextIncidencia)).setText("Cerradura rota");
		((CheckBox) n.findViewById(R.id.cbUrgente)).setChecked(true);
		enviar(n);
		// Sending an incident asks for confirmation first, and si accepts it.
		assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
		EtiquetasTest.si();
		assertTrue(Entorno.esperar(() -> diario(desde).contains("\tsendIncidentApp\t")));
		String envio = diario(desde).substring(diario(desde).indexOf("\tsendIncidentApp\t"));
		// All four photos appear as byte counts with urgente=1, and the send is tied to the read
		// tag, client 1 and point 1.
		assertTrue(envio, envio.matches("(?s)\tsendIncidentApp\tuser=vigilante1\tdescripcion=Cerradura rota\t[^\n]*\ttag=04A1B2C3D4E5F6\t[^\n]*\tid=1\t[^\n]*\turgente=1\tfoto1=<\\d+ bytes>\tfoto2=<\\d+ bytes>\tfoto3=<\\d+ bytes>\tfoto4=<\\d+ bytes>\t[^\n]*\tcliente=1\tpunto_id=1\t.*"));
		assertTrue(n.isFinishing());

		shadowOf(p).clickMenuItem(R.id.incidencias);
		ListView lista = abrir(p, IncidenciasProducidas.class).get().findViewById(R.id.listIncidencias);
		// One incident is listed; its row shows the incident name and the point and client joined
		// by " - ".
		assertEquals(1, lista.getAdapter().getCount());
		View fila = lista.getAdapter().getView(0, null, lista);
		assertEquals("Puerta forzada", ((TextView) fila.findViewById(R.id.lbTag)).getText().toString());
		assertEquals("Entrada principal - Centro Comercial Norte", ((TextView) fila.findViewById(R.id.lbCliente)).getText().toString());
	}

	/** Three photos (the third reaching the screen made anew) and a fourth cancelled, then failed: three sent. */
	@Test
	public void observacionConFotosYUltimoPunto() throws Exception {
		// fhLectura in the send has to equal the last read's local time, which is taken here
		// before the screen opens.
		String leida = new CAD(p).getUltimaLectura("vigilante1").getFechaLocal();
		p.findViewById(R.id.btObservaciones).performClick();
		ActivityController<NuevaObservacion> oc = abrir(p, NuevaObservacion.class);
		fotos(oc.get(), 2);
		NuevaObservacion o = fotoTrasRecrear(oc, R.id.btFoto3);
		((EditText) o.findViewById(R.id.editTextObservaciones)).setText("Sin novedad");
		clic(o.findViewById(R.id.btFoto4));
		// Neither a cancel nor RESULT_FIRST_USER is RESULT_OK, so slot four stays empty and is
		// sent as <nil>.
		shadowOf(o).receiveResult(shadowOf(o).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		clic(o.findViewById(R.id.btFoto4));
		shadowOf(o).receiveResult(shadowOf(o).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
		enviar(o);
		// Unlike incidents, the observation finishes right after send with no confirmation dialog.
		assertTrue(o.isFinishing());
		assertTrue(Entorno.esperar(() -> diario(desde).contains("\tsendObservacionesApp\t")));
		String envio = diario(desde).substring(diario(desde).indexOf("\tsendObservacionesApp\t"));
		assertTrue(envio, envio.matches("(?s)\tsendObservacionesApp\tuser=vigilante1\tdescripcion=Sin novedad\t[^\n]*\tfhLectura=" + leida + "\t[^\n]*\tfoto1=<\\d+ bytes>\tfoto2=<\\d+ bytes>\tfoto3=<\\d+ bytes>\tfoto4=<nil>.*"));
	}

	/** Linked to a point whose tag is no longer in the local data: sent with its tag and no point; then, with no incidents synced, sent unlinked. */
	@Test
	public void incidenciaConPuntoNoEncontradoYSinIncidencias() throws Exception {
		// Giving point 1 another tag in the local database means the read tag no longer matches
		// any point.
		VIGSQLiteHelper.getInstance(p).getWritableDatabase().execSQL("update puntos set tag = '04FFFFFFFFFFFF' where id = 1");
		p.findViewById(R.id.btNotificarIncid).performClick();
		NuevaIncidencia n = abrir(p, NuevaIncidencia.class).get();
		Spinner incidencias = n.findViewById(R.id.spinnerIncidencia);
		elegir(n.findViewById(R.id.spinnerTipoIncidencia), "Seguridad");
		assertTrue(Entorno.esperar(() -> incidencias.getAdapter() != null && incidencias.getAdapter().getCount() == 2));
		elegir(incidencias, "Puerta forzada");
		((EditText) n.findViewById(R.id.editTextIncidencia)).setText("Ligada");
		enviar(n);
		EtiquetasTest.si();
		assertTrue(n.isFinishing());
		VIGSQLiteHelper.getInstance(p).getWritableDatabase().execSQL("delete from Incids");
		p.findViewById(R.id.btNotificarIncid).performClick();
		NuevaIncidencia sin = abrir(p, NuevaIncidencia.class).get();
		((EditText) sin.findViewById(R.id.editTextIncidencia)).setText("Sin tipo");
		enviar(sin);
		assertTrue(sin.isFinishing());
		// Splitting on the marker gives 3 pieces when the log holds exactly two sendIncidentApp
		// calls.
		assertTrue(Entorno.esperar(() -> diario(desde).split("\tsendIncidentApp\t").length == 3));
		String envio = diario(desde);
		// The first send keeps tag, incident id 1 and client 1 but has punto_id=0. With Incids
		// empty, the second is sent with an empty tag, id=-1 and cliente=0.
		assertTrue(envio, envio.matches("(?s).*\tdescripcion=Ligada\t[^\n]*\ttag=04A1B2C3D4E5F6\t[^\n]*\tid=1\t[^\n]*\tcliente=1\tpunto_id=0\t.*"));
		assertTrue(envio, envio.matches("(?s).*\tdescripcion=Sin tipo\t[^\n]*\ttag=\t[^\n]*\tid=-1\t[^\n]*\tcliente=0\tpunto_id=0\t.*"));
	}
}
