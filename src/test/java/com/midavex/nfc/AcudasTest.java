package com.midavex.nfc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.midavex.Entorno;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.VIGSQLiteHelper;
import com.midavex.clases.Entidades.Acuda;
import com.midavex.clases.GPSService;
import com.midavex.nfc.seguridad.Principal_Seguridad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import static com.midavex.nfc.EtiquetasTest.abrir;
import static com.midavex.nfc.EtiquetasTest.diario;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: acudas polled by GPSService, listed, started (DetallesAviso) and finished (FinalizarAviso, FirmasActivity, CapturaFirma). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AcudasTest.TabHostReal.class, AcudasTest.TabSpecReal.class})
public class AcudasTest {
	/** Robolectric's TabHost shadow adds no tab views, which AcudasPendientes reads: the real TabHost instead. */
	@Implements(TabHost.class)
	public static class TabHostReal extends ShadowViewGroup {
	}

	// An empty shadow paired with TabHostReal, so TabSpec's own code runs as well.
	@Implements(TabHost.TabSpec.class)
	public static class TabSpecReal {
	}

	// Principal_Seguridad as EtiquetasTest.seguridad() opens it; every test starts from its acudas
	// button.
	private Principal_Seguridad p;
	private CAD cad;

	@Before
	public void antes() throws Exception {
		EtiquetasTest.preparar();
		// FileProvider is set up because the gallery photo in acudaListadaIniciadaYFinalizada is
		// returned as a content URI from it.
		Robolectric.setupContentProvider(FileProvider.class);
		p = EtiquetasTest.seguridad().get();
		cad = new CAD(p);
		// GPSService, started by Menu_Principal, polls the acudas on its first run; then it is stopped
		ServiceController<GPSService> gps = Robolectric.buildService(GPSService.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// The static timer field is read before the poll. The wait ends when acudas has rows and
		// the field no longer holds the object read here, showing that the service has moved past
		// its first run.
		Field f = GPSService.class.getDeclaredField("timer");
		f.setAccessible(true);
		Object t = f.get(null);
		assertTrue(Entorno.esperar(() -> {
			try {
				return !"0".equals(sql("select count(*) from acudas")) && f.get(null) != t;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}));
		// The service is destroyed so no further poll changes the acudas table during the test.
		gps.destroy();
	}

	@After
	public void despues() throws Exception {
		Entorno.cerrar();
	}

	static String sql(String consulta) {
		Cursor c = VIGSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(consulta, null);
		// Returns the first column of the first row as a string, or null when the query returns no
		// rows.
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}

	static void pulsar(ListView l, long acuda) {
		// Clicks every position whose Acuda has the given id; an id that is not listed clicks
		// nothing.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((Acuda) l.getAdapter().getItem(i)).getId() == acuda) l.performItemClick(null, i, i);
	}

	/** A tap in its own frame (ButterKnife's listeners ignore a second tap until the main looper runs). */
	static void clic(View v) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		v.performClick();
	}

	static void material(DialogAction boton) {
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(boton).performClick();
		// Idling lets the button's handler, and any dialog it opens, run before the caller goes
		// on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String pestana(TabWidget t, int i) {
		// Each tab's title ends with a count in parentheses, which iniciar compares before and
		// after starting an acuda.
		return ((TextView) t.getChildAt(i).findViewById(android.R.id.title)).getText().toString();
	}

	/** What the camera or the gallery leaves: a JPEG in the given file. */
	static void imagen(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			// A blank 40×30 bitmap compressed to JPEG at quality 90 is enough to count as a photo.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
	}

	static void firmar(Activity firmas, int fila) {
		((ListView) firmas.findViewById(android.R.id.list)).getChildAt(fila).findViewById(R.id.imagen).performClick();
		ShadowActivity.IntentForResult i = shadowOf(firmas).getNextStartedActivityForResult();
		CapturaFirma c = Robolectric.buildActivity(CapturaFirma.class, i.intent).setup().get();
		View lienzo = ((ViewGroup) c.findViewById(R.id.contenedorFirma)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// A down, move and up gesture draws a stroke on the canvas before saving. The code and
		// intent CapturaFirma set are then relayed to FirmasActivity.
		lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
		lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 20, 0));
		c.findViewById(R.id.btGuardar).performClick();
		shadowOf(firmas).receiveResult(i.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
	}

	/** AcudasPendientes from Principal_Seguridad's button; the acuda started there (DetallesAviso), then opened in progress up to FinalizarAviso. */
	private ActivityController<FinalizarAviso> iniciar(long acuda) throws Exception {
		assertEquals(View.VISIBLE, p.findViewById(R.id.btAcudas).getVisibility());
		p.findViewById(R.id.btAcudas).performClick();
		ActivityController<AcudasPendientes> ac = abrir(p, AcudasPendientes.class);
		AcudasPendientes a = ac.get();
		TabWidget tabs = ((TabHost) a.findViewById(R.id.tabHost)).getTabWidget();
		int pendientes = cad.getAcudasPendientes().size();
		// The pending tab shows the count CAD reports, and the in-progress tab shows zero.
		assertTrue(pestana(tabs, 0).endsWith("(" + pendientes + ")") && pestana(tabs, 1).endsWith("(0)"));
		pulsar(a.findViewById(R.id.listPendientes), acuda);
		DetallesAviso d = abrir(a, DetallesAviso.class).get();
		d.findViewById(R.id.dialogButtonOK).performClick();
		// Accepting in DetallesAviso sets estado to 1. The positive button of the dialog that
		// follows then finishes DetallesAviso.
		assertTrue(Entorno.esperar(() -> "1".equals(sql("select estado from acudas where id = " + acuda))));
		material(DialogAction.POSITIVE);
		assertTrue(d.isFinishing());
		// Pausing and resuming AcudasPendientes is expected to refresh its tabs: one fewer pending
		// and one in progress.
		ac.pause().resume();
		assertTrue(pestana(tabs, 0).endsWith("(" + (pendientes - 1) + ")") && pestana(tabs, 1).endsWith("(1)"));
		pulsar(a.findViewById(R.id.listaEnCurso), acuda);
		d = abrir(a, DetallesAviso.class).get();
		d.findViewById(R.id.btFinalizar).performClick();
		return abrir(d, FinalizarAviso.class);
	}

	@Test
	public void acudaListadaIniciadaYFinalizada() throws Exception {
		// Journal offset taken before anything is sent; diario(desde) reads only this test's
		// operations.
		int desde = Entorno.diario().length();
		// Acuda 2 (no tag required): observations, a camera photo, a gallery one and one that reaches the screen made anew,
		// the user's and the client's signatures
		ActivityController<FinalizarAviso> fc = iniciar(2);
		FinalizarAviso f = fc.get();
		assertTrue(diario(desde).contains("\tiniciaAcuda\tuser=vigilante1\t"));
		((EditText) f.findViewById(R.id.editTextObservaciones)).setText("Persiana revisada");
		f.findViewById(R.id.btFoto).performClick();
		ShadowActivity.IntentForResult foto = shadowOf(f).getNextStartedActivityForResult();
		// The camera intent carries EXTRA_OUTPUT. The JPEG is written to that path before
		// RESULT_OK is returned, as a camera app would do.
		Uri salida = foto.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		imagen(new File(salida.getPath()));
		shadowOf(f).receiveResult(foto.intent, Activity.RESULT_OK, null);
		// Each accepted photo reveals the next slot, so photo 1 makes linearFoto2 visible.
		assertEquals(View.VISIBLE, f.findViewById(R.id.linearFoto2).getVisibility());
		clic(f.findViewById(R.id.btFoto2));
		foto = shadowOf(f).getNextStartedActivityForResult();
		File galeria = new File(f.getCacheDir(), "galeria.jpg");
		imagen(galeria);
		// The gallery result hands the image back as its data URI, built by the FileProvider under
		// this authority.
		shadowOf(f).receiveResult(foto.intent, Activity.RESULT_OK, new Intent().setData(FileProvider.getUriForFile(f, "com.midavex.nfc.provider", galeria)));
		assertEquals(View.VISIBLE, f.findViewById(R.id.linearFoto3).getVisibility());
		// f is replaced because the helper returns the activity as it stands after being
		// recreated.
		f = IncidenciaObservacionTest.fotoTrasRecrear(fc, R.id.btFoto3);

		f.findViewById(R.id.dialogButtonOK).performClick();
		// OK opens FirmasActivity for a result. Both rows are signed, btMenu sets its result, and
		// that result is relayed to FinalizarAviso.
		ShadowActivity.IntentForResult fi = shadowOf(f).getNextStartedActivityForResult();
		Activity firmas = Robolectric.buildActivity(FirmasActivity.class, fi.intent).setup().get();
		firmar(firmas, 0);
		firmar(firmas, 1);
		clic(firmas.findViewById(R.id.btMenu));
		shadowOf(f).receiveResult(fi.intent, shadowOf(firmas).getResultCode(), shadowOf(firmas).getResultIntent());
		// estado 2 marks the acuda as finished in the local table.
		assertTrue(Entorno.esperar(() -> "2".equals(sql("select estado from acudas where id = 2"))));
		// The journal is cut at the finalizaAcuda operation. The regex expects the observation
		// text, three photos and both signatures, each with a byte count.
		String envio = diario(desde).substring(diario(desde).indexOf("\tfinalizaAcuda\t"));
		assertTrue(envio, envio.matches("(?s)[^\n]*idAcuda=2\tevento=2¦2¦0¦Persiana revisada\t[^\n]*fotos=\\[<\\d+ bytes>,<\\d+ bytes>,<\\d+ bytes>]\tfirmaUSUARIO=<\\d+ bytes>\tfirmaCLIENTE=<\\d+ bytes>.*"));
	}

	/** No NFC hardware (asked to turn it on), a cancelled photo and a failed one, a stale position (not sent), the tag check (another client's tag refused), empty observations refused, "No" to the signature: sent without them. */
	@Test
	public void acudaConEtiquetaFinalizadaSinFirma() throws Exception {
		int desde = Entorno.diario().length();
		ActivityController<FinalizarAviso> fc = iniciar(1);
		FinalizarAviso f = fc.get();
		// on a device without NFC the tag can't be read: asked to turn NFC on, as with NFC off
		ShadowNfcAdapter.setNfcHardwareExists(false);
		// A second instance is built from the same intent while NFC hardware is off. Hardware is
		// restored right after, so only this instance sees it missing.
		FinalizarAviso sinNfc = Robolectric.buildActivity(FinalizarAviso.class, f.getIntent()).setup().get();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		clic(sinNfc.findViewById(R.id.dialogButtonOK));
		assertEquals(f.getString(R.string.please_enable_nfc), contenido());
		material(DialogAction.NEGATIVE);
		// a fix taken two hours ago is not sent as the position
		Field posicion = Menu_Principal.class.getDeclaredField("lastLocation");
		posicion.setAccessible(true);
		Location vieja = new Location("gps");
		vieja.setLatitude(40.4);
		vieja.setLongitude(-3.7);
		// The fix's time is set 2 × 3600 × 1000 = 7,200,000 ms before now.
		vieja.setTime(System.currentTimeMillis() - 2 * 3600 * 1000);
		posicion.set(null, vieja);
		clic(f.findViewById(R.id.btFoto));
		// The first photo is cancelled and the second returns RESULT_FIRST_USER, so neither is
		// expected to add a photo, which matches fotos=[] in the journal.
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		clic(f.findViewById(R.id.btFoto2));
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
		// Two rounds. In each, OK enables NFC foreground dispatch for f. The tag 04B2… is refused
		// with etiquetaNoEncontrada and 04A1… is accepted, then "No" is given to the signature. In
		// the empty-text round the val_intr_obs message follows, and nothing is sent.
		for (String texto : new String[]{"", "Alarma revisada"}) {
			((EditText) f.findViewById(R.id.editTextObservaciones)).setText(texto);
			clic(f.findViewById(R.id.dialogButtonOK));
			assertSame(f, shadowOf(NfcAdapter.getDefaultAdapter(f)).getEnabledActivity());
			fc.newIntent(EtiquetasTest.tag("04B2C3D4E5F6A7"));
			assertTrue(Entorno.esperar(() -> contenido().equals(f.getString(R.string.etiquetaNoEncontrada))));
			material(DialogAction.POSITIVE);
			fc.newIntent(EtiquetasTest.tag("04A1B2C3D4E5F6"));
			assertTrue(Entorno.esperar(() -> contenido().startsWith("¿Introducir firma")));
			material(DialogAction.NEGATIVE);
			if (texto.isEmpty()) {
				assertEquals(f.getString(R.string.val_intr_obs), contenido());
				material(DialogAction.POSITIVE);
			}
		}
		assertTrue(Entorno.esperar(() -> "2".equals(sql("select estado from acudas where id = 1"))));
		// lastLocation is static, and Robolectric keeps statics between tests, so the stale fix is
		// cleared here.
		posicion.set(null, null);
		// Splitting on the operation and subtracting one counts its occurrences. Exactly one means
		// the empty-observation round sent nothing.
		assertEquals(1, diario(desde).split("\tfinalizaAcuda\t").length - 1);
		// With only the two-hour-old fix available, both coordinates are sent as -999.0.
		assertTrue(diario(desde).matches("(?s).*\tfinalizaAcuda\t[^\n]*idAcuda=1\tevento=1¦2¦0¦Alarma revisada\tlatitud=-999.0\tlongitud=-999.0\t[^\n]*fotos=\\[]\timei=.*"));
	}

	/** Started elsewhere meanwhile (2) or deleted (-2): the acuda is taken off the list. */
	@Test
	public void acudaYaIniciadaOBorradaSeQuita() throws Exception {
		// Acudas 2 and 4 are made pending, and 2 is then renumbered to 3 in the local table. The
		// case table pairs 4 with acudaYaIniciada and 3 with acudaBorrada.
		VIGSQLiteHelper.getInstance(p).getWritableDatabase().execSQL("update acudas set estado = 0 where id in (2, 4)");
		VIGSQLiteHelper.getInstance(p).getWritableDatabase().execSQL("update acudas set id = 3 where id = 2");
		p.findViewById(R.id.btAcudas).performClick();
		AcudasPendientes a = abrir(p, AcudasPendientes.class).get();
		for (int[] caso : new int[][]{{4, R.string.acudaYaIniciada}, {3, R.string.acudaBorrada}}) {
			pulsar(a.findViewById(R.id.listPendientes), caso[0]);
			abrir(a, DetallesAviso.class).get().findViewById(R.id.dialogButtonOK).performClick();
			assertTrue(Entorno.esperar(() -> contenido().equals(a.getString(caso[1]))));
			// After the message, the acuda's row is gone from the local table.
			assertEquals("0", sql("select count(*) from acudas where id = " + caso[0]));
		}
	}

	/** Many pending acudas scrolled through: a row view reused from the urgent one shows no warning for a plain one. */
	@Test
	public void filasReusadasAlDesplazar() throws Exception {
		// Twenty extra non-urgent acudas, ids 10 to 29, so the list holds more rows than fit on
		// the screen.
		for (int id = 10; id < 30; id++)
			VIGSQLiteHelper.getInstance(p).getWritableDatabase().execSQL("insert into acudas (id, operario, fecha, hora, cliente, nombreCliente, estado, urgente)"
					+ " values (?, 0, '2024-05-11', '08:00:00', 2, 'Oficinas Sur', 0, 0)", new Object[]{id});
		p.findViewById(R.id.btAcudas).performClick();
		ListView l = abrir(p, AcudasPendientes.class).get().findViewById(R.id.listPendientes);
		// Some rows must be visible and the last one must be off screen; otherwise no row view
		// would be reused.
		assertTrue(l.getChildCount() > 2 && l.getLastVisiblePosition() < l.getAdapter().getCount() - 1);
		for (int vuelta = 0; vuelta < 20; vuelta++) {
			// On each step, every visible row's warning image must be present exactly when its
			// acuda is urgent.
			for (int i = 0; i < l.getChildCount(); i++)
				assertEquals(((Acuda) l.getAdapter().getItem(l.getFirstVisiblePosition() + i)).esUrgente(),
						((ImageView) l.getChildAt(i).findViewById(R.id.imageUrgente)).getDrawable() != null);
			// The test passes once the last item is visible. If 20 half-height scrolls never reach
			// it, the test fails.
			if (l.getLastVisiblePosition() == l.getAdapter().getCount() - 1) return;
			l.scrollListBy(l.getHeight() / 2);
		}
		fail("the list did not scroll to its end");
	}

	static String contenido() {
		Dialog d = ShadowDialog.getLatestDialog();
		// The text is empty when the latest dialog is not a MaterialDialog or is not showing, so
		// waits on it keep polling until one appears.
		return d instanceof MaterialDialog && d.isShowing() ? ((MaterialDialog) d).getContentView().getText().toString() : "";
	}
}
