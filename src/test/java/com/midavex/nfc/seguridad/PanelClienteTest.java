/*
 * Drives Principal_Seguridad and its client panel, which a point tag reading fills in, then the
 * screens that the panel and the options menu open. These cover point and client info, open
 * incidents and their management entries, the visits page, items, rounds, partes with a signature,
 * interventions, settings, lists of incidents and readings, and a client and point chosen by hand.
 * antes resets the app state and despues calls Entorno.cerrar. abrir and enPanel build the screen,
 * and siguiente builds whatever a screen started and keeps its controller in pantallas so tests
 * can pause, resume or recreate it. Outcomes are read from views, dialogs, CAD, Sesion and
 * Entorno's journal of requests.
 */
package com.midavex.nfc.seguridad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Parte_Generado;
import com.midavex.nfc.CapturaFirma;
import com.midavex.nfc.FirmasActivity;
import com.midavex.nfc.IncidenciasProducidas;
import com.midavex.nfc.NuevaIncidencia;
import com.midavex.nfc.TagsLeidas;
import com.midavex.nfc.Fragments.Intervencion1;
import com.midavex.nfc.Fragments.Intervencion2;
import com.midavex.nfc.Fragments.Intervencion3;
import com.midavex.clases.DialogInfo;
import com.midavex.clases.DialogRonda;
import com.midavex.clases.Entidades.EventoCalendario;
import com.midavex.clases.Entidades.IncidenciaCliente;
import com.midavex.nfc.DetalleGestion;
import com.midavex.nfc.ListadoGestiones;
import com.midavex.nfc.ListadoIncidenciasCliente;
import com.midavex.nfc.NuevaGestion;
import com.midavex.nfc.VisitasActivity;
import com.midavex.nfc.control_items.ControlItemsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.view.View;
import android.widget.TextView;

import com.midavex.Entorno;
import com.midavex.nfc.InfoActivity;
import com.midavex.nfc.Menu_Principal;
import com.midavex.nfc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PanelClienteTest {
	/**
	 * The mask adds up to 5245. ajustes adds 128 to it, giving 5373.
	 */
	static final int MODULOS = 1 | 4 | 8 | 16 | 32 | 64 | 1024 | 4096;
	/**
	 * Controller of the screen under test. leer and panel both go through it, so abrir must run
	 * first.
	 */
	ActivityController<Principal_Seguridad> ps;
	/**
	 * Keyed by the instance siguiente returned. A recreated activity is not added under its new
	 * instance.
	 */
	final Map<Activity, ActivityController<?>> pantallas = new HashMap<>();

	@Before
	public void antes() throws Exception {
		Entorno.reiniciar();
	}

	@After
	public void despues() throws Exception {
		Entorno.cerrar();
	}

	Principal_Seguridad abrir(int modulos) throws Exception {
		return abrir(Entorno.menuPrincipal("R", modulos).get());
	}

	Principal_Seguridad abrir(Menu_Principal m) throws Exception {
		m.findViewById(R.id.btSeguridad).performClick();
		// Uses the intent the menu queued, then waits for the updating label to be hidden before
		// handing the screen back.
		ps = Entorno.abierta(Robolectric.buildActivity(Principal_Seguridad.class, shadowOf(m).getNextStartedActivity()).setup());
		View t = ps.get().findViewById(R.id.textActualizando);
		assertTrue(Entorno.esperar(() -> t.getVisibility() == View.GONE));
		return ps.get();
	}

	void leer(String uid) throws Exception {
		byte[] id = new byte[uid.length() / 2];
		// Two hex digits make one byte, as in ControlItemsTest.tag.
		for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
		Intent i = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
		i.putExtra(NfcAdapter.EXTRA_TAG, Tag.createMockTag(id, new int[0], new Bundle[0], 0L));
		ps.newIntent(i);
	}

	View panel(int id) {
		return ps.get().findViewById(id);
	}

	/** The next screen started from a, built as Android would (asserting its class). */
	<T extends Activity> T siguiente(Activity a, Class<T> c) throws Exception {
		// Waits because the start can be posted, checks the class, then builds the screen and
		// records its controller.
		assertTrue(Entorno.esperar(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
		pantallas.put(ac.get(), ac);
		return ac.get();
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void fila(ListView l, int pos) throws Exception {
		// Waits until the adapter has more than pos rows, then clicks the row with a null view.
		assertTrue(Entorno.esperar(() -> l.getAdapter() != null && l.getAdapter().getCount() > pos));
		l.performItemClick(null, pos, pos);
	}

	/** ShadowWebView keeps no record of postUrl: this one does. */
	@Implements(WebView.class)
	public static class WebViewPost extends ShadowWebView {
		String enviado;

		@Implementation
		protected void postUrl(String url, byte[] datos) {
			// Records the URL and the body joined by a space; the body is decoded with the
			// platform default charset.
			enviado = url + " " + new String(datos);
		}
	}

	@Test
	@Config(shadows = WebViewPost.class)
	public void panelDelCliente() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Principal_Seguridad p = abrir(MODULOS);
		// an open incident of point 1, as the office leaves it on the server
		new WebService(app).enviaIncidencia("vigilante1", "Cristal roto", "2024-05-10 10:00:00", "2024-05-10 09:00:00", "",
				-999, -999, "04A1B2C3D4E5F6", "", 2, 1, 0, 1, 1, 10);
		leer("04A1B2C3D4E5F6");
		assertTrue(Entorno.esperar(() -> panel(R.id.textCliente) != null && "Centro Comercial Norte".equals(texto(p, R.id.textCliente))));
		assertEquals("Entrada principal", texto(p, R.id.textPunto));
		// The change-point button stays hidden when the point was read by tag; puntoElegidoAMano
		// shows it visible after a choice by hand.
		assertEquals(View.GONE, panel(R.id.btCambiarPunto).getVisibility()); // read by tag, not chosen by hand
		// point info (the reading's pop-up first)
		Dialog emergente = ShadowDialog.getLatestDialog();
		// The reading's pop-up is dismissed, so that the info dialog opened next is a different
		// latest dialog; that wait's result is not asserted.
		emergente.dismiss();
		panel(R.id.textPunto).performClick();
		Entorno.esperar(() -> ShadowDialog.getLatestDialog() != emergente);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogInfo);
		assertEquals("Comprobar que la puerta queda cerrada", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewInfo)).getText().toString());
		// client info and its operativa
		panel(R.id.textCliente).performClick();
		InfoActivity info = siguiente(p, InfoActivity.class);
		assertTrue(texto(info, R.id.textViewInfo).contains("Calle Mayor 1"));
		info.findViewById(R.id.btOperativa).performClick();
		// Idling runs the fragment transaction the button started.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment op = info.getSupportFragmentManager().findFragmentById(R.id.fragmentOperativa);
		assertEquals("Ronda cada 2 horas; cierre a las 22:00", ((TextView) op.getView().findViewById(R.id.textViewInfo)).getText().toString());
		((ViewGroup) op.getView()).getChildAt(1).performClick(); // "Volver"
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(op.isHidden());
		assertEquals(View.VISIBLE, info.findViewById(R.id.btOperativa).getVisibility());
		info.findViewById(R.id.btOperativa).performClick(); // shown again, then the device is rotated
		shadowOf(Looper.getMainLooper()).idle();
		// Recreating shows what rotation does. Afterwards there must be exactly one fragment,
		// still shown, with the button hidden.
		info = (InfoActivity) pantallas.get(info).recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, info.getSupportFragmentManager().getFragments().size());
		op = info.getSupportFragmentManager().findFragmentById(R.id.fragmentOperativa);
		assertTrue(!op.isHidden() && info.findViewById(R.id.btOperativa).getVisibility() == View.GONE);
		assertEquals("Ronda cada 2 horas; cierre a las 22:00", ((TextView) op.getView().findViewById(R.id.textViewInfo)).getText().toString());
		// open incidents -> their management entries -> a new one with a picked file and a photo
		assertTrue(Entorno.esperar(() -> panel(R.id.btIncidenciasCliente).getVisibility() == View.VISIBLE));
		panel(R.id.btIncidenciasCliente).performClick();
		ListadoIncidenciasCliente lic = siguiente(p, ListadoIncidenciasCliente.class);
		ListView li = lic.findViewById(R.id.listaIncidencias);
		// The count on the panel equals the rows in the list of open incidents.
		assertEquals(texto(p, R.id.incids_abiertas), "" + li.getAdapter().getCount());
		int n = 0;
		while (!"Cristal roto".equals(((IncidenciaCliente) li.getAdapter().getItem(n)).getNombre())) n++;
		fila(li, n);
		ListadoGestiones lg = siguiente(lic, ListadoGestiones.class);
		lg.nuevaGestion(null);
		NuevaGestion ng = siguiente(lg, NuevaGestion.class);
		// Registers the FileProvider for this authority, so that the URI returned below resolves.
		Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
				.resolveContentProvider("com.midavex.nfc.provider", PackageManager.GET_META_DATA));
		File f = new File(app.getExternalFilesDir(null), "informe.pdf");
		// "%PDF-1.4" is 8 bytes, which is why the journal later expects f0=<8 bytes>.
		Files.write(f.toPath(), "%PDF-1.4".getBytes());
		ng.addFichero(null);
		shadowOf(ng).receiveResult(shadowOf(ng).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(app, "com.midavex.nfc.provider", f)));
		ng.hacerFoto(null);
		Intent camara = shadowOf(ng).getNextStartedActivity();
		// NuevaGestion is recreated while the camera is in front, so the result must reach the new
		// instance with its attachments kept.
		ng = (NuevaGestion) pantallas.get(ng).recreate().get(); // made anew while the camera is in front
		Uri foto = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writes an 8 × 8 JPEG to the output URI's path, which stands for what the camera would
		// do.
		try (FileOutputStream o = new FileOutputStream(foto.getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(ng).receiveResult(camara, Activity.RESULT_OK, null);
		// Two attachments, the PDF and the photo, out of the four the screen counts.
		assertEquals("(2/4)", texto(ng, R.id.textViewCantAdjuntos));
		((EditText) ng.findViewById(R.id.editTextDetalle)).setText("Cristal cambiado");
		int antes = diario().length();
		ng.enviarGestion(null);
		assertTrue(Entorno.esperar(ng::isFinishing));
		String envio = diario().substring(antes);
		assertTrue(envio, envio.contains("enviaGestionApp") && envio.contains("detalles=Cristal cambiado") && envio.contains("n0=informe.pdf")
				&& envio.matches("(?s).*\tf0=<8 bytes>.*\tn1=[^\t]+[.]jpg.*"));
		java.util.concurrent.CountDownLatch lento = new java.util.concurrent.CountDownLatch(1); // a slow network: the loads wait
		// Blocks AsyncTask's serial executor until countDown, so the loads queued by the two
		// resumes wait behind it.
		android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { lento.await(); } catch (InterruptedException e) { } });
		pantallas.get(lg).pause().resume(); // back on the list, which reloads
		pantallas.get(lg).pause().resume(); // screen off and on while it loads: each load closes its own dialog
		lento.countDown();
		fila(lg.findViewById(R.id.listaGestiones), 0);
		// Once the loads finish, no dialog that is still showing may belong to the list screen.
		assertTrue(Entorno.esperar(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && ((android.content.ContextWrapper) d.getContext()).getBaseContext() == lg)));
		DetalleGestion dg = siguiente(lg, DetalleGestion.class);
		assertEquals("Cristal cambiado", texto(dg, R.id.lbComentario));
		assertEquals("informe.pdf", ((ListView) dg.findViewById(R.id.listaArchivos)).getAdapter().getItem(0));
		// visits: the login posted to the visits page
		panel(R.id.btVisitas).performClick();
		VisitasActivity v = siguiente(p, VisitasActivity.class);
		WebViewPost w = Shadow.extract(v.findViewById(R.id.webView));
		// The body is form-encoded, so the spaces in the client name become +.
		assertEquals("https://sync-host.example/visitas/index.php/login/index/validateUserApp " + "nserie=v315&user=vigilante1&pass=clave1"
				+ "&clienteId=1&nombreCliente=Centro+Comercial+Norte", w.enviado);
		// items
		panel(R.id.btControlItems).performClick();
		siguiente(p, ControlItemsActivity.class);
		// rounds: the day's controls, another day, a round's detail
		panel(R.id.btRondas).performClick();
		Controles_Seguridad cs = siguiente(p, Controles_Seguridad.class);
		ListView lc = cs.findViewById(R.id.listaControles);
		fila(lc, 1);
		assertTrue(Entorno.esperar(() -> cs.findViewById(R.id.fragmentMenu).getVisibility() == View.VISIBLE));
		// The title holds the round's name with a done count from 0 to 3 out of 3.
		assertTrue(cs.getTitle().toString().matches("Ronda de mañana \\([0-3]/3\\)"));
		assertEquals(3, ((ListView) cs.findViewById(R.id.listaLecturas)).getAdapter().getCount()); // its points
		shadowOf(cs).clickMenuItem(R.id.infoRonda);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogRonda);
		cs.volverFragment(null);
		assertTrue(Entorno.esperar(() -> cs.findViewById(R.id.fragmentMenu).getVisibility() == View.GONE));
		fila(lc, 0); // a novedades control: not offered here
		assertEquals("Elemento en desarrollo", ShadowToast.getTextOfLatestToast());
		cs.findViewById(R.id.etFecha).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from zero, so 4 picks the fifth month, shown as 05 in the
		// field.
		dp.updateDate(2024, 4, 10);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first control listed must start on the chosen day.
		assertTrue(Entorno.esperar(() -> ((EventoCalendario) lc.getAdapter().getItem(0)).getFecha_inicio().startsWith("2024-05-10")));
		assertEquals("10/05/2024", texto(cs, R.id.etFecha));
	}

	Principal_Seguridad enPanel(int modulos) throws Exception {
		Principal_Seguridad p = abrir(modulos);
		leer("04A1B2C3D4E5F6");
		assertTrue(Entorno.esperar(() -> panel(R.id.textCliente) != null && "Centro Comercial Norte".equals(texto(p, R.id.textCliente))));
		// Dismisses the reading's pop-up, so later dialog lookups find the test's own dialogs.
		ShadowDialog.getLatestDialog().dismiss();
		return p;
	}

	/** Hands the finished child's result back to the activity that started it. */
	static void devolver(Activity padre, Activity hija) {
		// The child's own intent serves as the request intent that the parent matches.
		shadowOf(padre).receiveResult(hija.getIntent(), shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
	}

	static String diario() {
		// Wraps the checked exception for use inside esperar lambdas.
		try {
			return Entorno.diario();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void aceptar() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void toque(View v, int accion, float x, float y) {
		// One event, with both down time and event time set to 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, accion, x, y, 0));
	}

	@Test
	public void parteConFirma() throws Exception {
		Principal_Seguridad p = enPanel(MODULOS);
		shadowOf(p).clickMenuItem(R.id.salir);
		// Leaving before a parte is made keeps the screen open.
		assertFalse(p.isFinishing()); // v315: no leaving without a parte
		int antes = diario().length();
		panel(R.id.btPar).performClick();
		aceptar();
		aceptar();
		// After two confirmations, the observations dialog's view is the text field.
		EditText obs = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		obs.setText("Sin novedad");
		aceptar();
		FirmasActivity f = siguiente(p, FirmasActivity.class);
		f.getListView().getChildAt(0).findViewById(R.id.imagen).performClick();
		CapturaFirma cf = siguiente(f, CapturaFirma.class);
		View lienzo = ((ViewGroup) cf.findViewById(R.id.contenedorFirma)).getChildAt(0);
		toque(lienzo, MotionEvent.ACTION_DOWN, 10, 10);
		toque(lienzo, MotionEvent.ACTION_MOVE, 60, 40);
		toque(lienzo, MotionEvent.ACTION_UP, 90, 80);
		cf.findViewById(R.id.btGuardar).performClick();
		devolver(f, cf);
		f.findViewById(R.id.btMenu).performClick();
		devolver(p, f);
		// indexOf from antes skips any generarParteApp lines written before this test's parte.
		assertTrue(Entorno.esperar(() -> diario().indexOf("generarParteApp", antes) > 0));
		// Only the first line of the parte request is checked.
		String envio = diario().substring(diario().indexOf("generarParteApp", antes)).split("\n")[0];
		assertTrue(envio, envio.contains("\tcliente=1\t") && envio.contains("\tobservaciones=Sin novedad") && envio.matches(".*\tfirma=<[1-9][0-9]* bytes>.*"));
		Parte_Generado parte = new CAD(p).getUltimoParte(1);
		assertEquals("Sin novedad", parte.getObservaciones());
		// The stored signature file is not empty.
		assertTrue(new File(parte.getFirmaUri()).length() > 0);
		shadowOf(p).clickMenuItem(R.id.salir);
		// Once a parte is stored, leaving finishes the screen.
		assertTrue(p.isFinishing());
	}

	View pagina(Intervencion iv, Class<?> c, int id) throws Exception {
		// A one-element array lets the lambda hand the view out. The loop waits until a fragment
		// of the wanted page has a view.
		View[] v = new View[1];
		assertTrue(Entorno.esperar(() -> {
			for (Fragment f : iv.getSupportFragmentManager().getFragments())
				if (c.isInstance(f) && f.getView() != null) v[0] = f.getView().findViewById(id);
			return v[0] != null;
		}));
		return v[0];
	}

	@Test
	public void intervencion() throws Exception {
		Principal_Seguridad p = enPanel(MODULOS);
		assertEquals(View.VISIBLE, panel(R.id.btIntervencion).getVisibility());
		panel(R.id.btIntervencion).performClick();
		Intervencion iv = siguiente(p, Intervencion.class);
		pagina(iv, Intervencion1.class, R.id.radioCCTV).performClick();
		pagina(iv, Intervencion1.class, R.id.radioHurto).performClick();
		pagina(iv, Intervencion1.class, R.id.btSiguiente).performClick();
		((EditText) pagina(iv, Intervencion2.class, R.id.editDescripcion)).setText("Botella de aceite");
		((EditText) pagina(iv, Intervencion2.class, R.id.editImporte)).setText("12,50");
		pagina(iv, Intervencion2.class, R.id.radioRecuperadoSi).performClick();
		pagina(iv, Intervencion2.class, R.id.btSiguiente).performClick();
		((EditText) pagina(iv, Intervencion3.class, R.id.editObservaciones)).setText("Entregado a la policía");
		pagina(iv, Intervencion3.class, R.id.radioDenunciaNo).performClick();
		pagina(iv, Intervencion3.class, R.id.radioAgresionSi).performClick();
		int antes = diario().length();
		pagina(iv, Intervencion3.class, R.id.btSiguiente).performClick();
		// The screen is finishing right after the last click, while the request reaches the
		// journal asynchronously.
		assertTrue(iv.isFinishing());
		assertTrue(Entorno.esperar(() -> diario().indexOf("sendIntervencionApp", antes) > 0));
		String envio = diario().substring(antes);
		// The radio choices are sent as 1 and 0: aggression yes gives amenaza=1, report no gives
		// denuncia=0 and recovered yes gives recuperado=1.
		assertTrue(envio, envio.matches("(?s).*sendIntervencionApp\tcliente_id=1\toperario_id=1\tfecha=[^\t]+\tintervencion=CCTV\ttipo=Hurto"
				+ "\tamenaza=1\tdenuncia=0\trecuperado=1\tdescripcion=Botella de aceite\timporte=12,50\tobservaciones=Entregado a la policía\t.*"));
	}

	@Test
	public void ajustes() throws Exception {
		// Leaves the novedades question off before the screen opens.
		Sesion.GetInstance(RuntimeEnvironment.getApplication()).setPedirNovedades(false); // Login's first-run answer
		Principal_Seguridad p = abrir(MODULOS | 128);
		shadowOf(p).clickMenuItem(R.id.config);
		Config_Seguridad c = siguiente(p, Config_Seguridad.class);
		CheckBox novedades = c.findViewById(R.id.checkBoxNovedades), altavoz = c.findViewById(R.id.checkBoxAltavoz);
		// The initial state has novedades unchecked, the speaker checked and a delay of 1.
		assertTrue(!novedades.isChecked() && altavoz.isChecked());
		assertEquals("1", texto(c, R.id.editDelay));
		novedades.setChecked(true);
		altavoz.setChecked(false);
		((EditText) c.findViewById(R.id.editDelay)).setText("5");
		((EditText) c.findViewById(R.id.editDistancia)).setText("80");
		((EditText) c.findViewById(R.id.editTiempo)).setText("4");
		c.guardar(null);
		assertTrue(c.isFinishing());
		assertEquals(5, Sesion.GetInstance(p).getDelay());
		// crear=1 (the login's permisos) lets distance and GPS time be edited, and they are saved
		assertEquals(80, Sesion.GetInstance(p).getDistancia());
		assertEquals(4, Sesion.GetInstance(p).getTiempoGPS());
		// The security screen is paused and resumed after the settings screen closes, as returning
		// to it would do.
		ps.pause().resume();
		// the novedades question after a reading
		leer("04A1B2C3D4E5F6");
		assertTrue(Entorno.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(p.getString(R.string.novedad_question))));
		// Answers no, so the second reading below reaches the recently-read check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// the same point again within 5 minutes
		leer("04A1B2C3D4E5F6");
		assertTrue(Entorno.esperar(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(p.getString(R.string.puntoLeidoRecientemente))));
		// no speaker on the SOS call: the call is made, its state not listened to
		shadowOf(p).clearNextStartedActivities();
		p.enviarSOS(null);
		assertEquals(Intent.ACTION_CALL, shadowOf(p).getNextStartedActivity().getAction());
		// With the speaker off, no telephony listener is registered.
		assertNull(shadowOf((TelephonyManager) p.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
	}

	@Test
	public void listas() throws Exception {
		Principal_Seguridad p = enPanel(MODULOS);
		panel(R.id.btNotificarIncid).performClick();
		NuevaIncidencia ni = siguiente(p, NuevaIncidencia.class);
		((EditText) ni.findViewById(R.id.editTextIncidencia)).setText("Fluorescente roto");
		ni.notificarIncidencia(null);
		assertTrue(Entorno.esperar(ni::isFinishing));
		shadowOf(p).clickMenuItem(R.id.incidencias);
		IncidenciasProducidas ip = siguiente(p, IncidenciasProducidas.class);
		View fila = ((ListView) ip.findViewById(R.id.listIncidencias)).getAdapter().getView(0, null, null);
		assertEquals("Luz fundida", ((TextView) fila.findViewById(R.id.lbTag)).getText().toString());
		shadowOf(p).clickMenuItem(R.id.tagsLeidas);
		TagsLeidas tl = siguiente(p, TagsLeidas.class);
		ListView hoy = tl.findViewById(R.id.listLecturas), pendientes = tl.findViewById(R.id.listPendientes);
		fila = hoy.getAdapter().getView(0, null, null);
		assertEquals("Entrada principal", ((TextView) fila.findViewById(R.id.lbTag)).getText().toString());
		assertEquals("Centro Comercial Norte", ((TextView) fila.findViewById(R.id.lbCliente)).getText().toString());
		// The pending list's rows equal CAD's pending readings for the user; a null adapter counts
		// as 0 rows.
		int n = new CAD(p).getLecturasPendientes("vigilante1").size();
		assertEquals(n, pendientes.getAdapter() == null ? 0 : pendientes.getAdapter().getCount());
	}

	/** Picks the row named so in the latest dialog's list (DialogClientes, DialogPuntos). */
	static void elegir(String nombre) throws Exception {
		// Both dialogs use the listClientes id. Rows are matched through a reflective getNombre
		// call, because their classes differ.
		ListView l = ShadowDialog.getLatestDialog().findViewById(R.id.listClientes);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			Object o = l.getAdapter().getItem(i);
			if (nombre.equals(o.getClass().getMethod("getNombre").invoke(o))) {
				l.performItemClick(null, i, i);
				return;
			}
		}
		// Fails with the name that no row carried.
		fail(nombre);
	}

	@Test
	public void puntoElegidoAMano() throws Exception {
		// vigilante2 works without tags: client and point chosen by hand, then another point of the client
		Entorno.sesion("vigilante2", "clave2", 2);
		// The menu is built straight from a login result for this user, with the same mask.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Menu_Principal.class).putExtra("resultadoLogin", Entorno.resultadoLogin("R", MODULOS));
		Principal_Seguridad p = abrir(Robolectric.buildActivity(Menu_Principal.class, i).setup().get());
		p.findViewById(R.id.btCliente).performClick();
		elegir("Oficinas Sur");
		elegir("Recepción");
		aceptar();
		assertTrue(Entorno.esperar(() -> panel(R.id.textPunto) != null && "Recepción".equals(texto(p, R.id.textPunto))));
		assertEquals(View.VISIBLE, panel(R.id.btCambiarPunto).getVisibility());
		long s = System.currentTimeMillis() / 1000;
		// Waits until the whole-second count moves past s; the wait's result is not asserted.
		Entorno.esperar(() -> System.currentTimeMillis() / 1000 > s); // readings are kept one a second per user
		panel(R.id.btCambiarPunto).performClick();
		elegir("Planta primera");
		aceptar();
		assertTrue(Entorno.esperar(() -> "Planta primera".equals(texto(p, R.id.textPunto))));
		assertEquals("Oficinas Sur", texto(p, R.id.textCliente));
	}

	@Test
	public void infoDelClienteSinConexion() throws Exception {
		Principal_Seguridad p = enPanel(MODULOS);
		// Changing the server after the panel has loaded makes only the client info request fail.
		Sesion.GetInstance(p).setServidor("otro-host.example");
		panel(R.id.textCliente).performClick();
		assertTrue(Entorno.esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& p.getString(R.string.error_conexion).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		// No screen was opened.
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void parteSinFirmaNoSeGuarda() throws Exception {
		Principal_Seguridad p = enPanel(MODULOS);
		panel(R.id.btPar).performClick();
		aceptar();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // no observations
		FirmasActivity f = siguiente(p, FirmasActivity.class);
		// The validate button stays disabled until something has been signed.
		assertFalse(f.findViewById(R.id.btMenu).isEnabled()); // nothing signed yet
		f.findViewById(R.id.btAtras).performClick();
		devolver(p, f);
		shadowOf(Looper.getMainLooper()).idle();
		// Going back without a signature stores no parte, so leaving is still refused.
		assertNull(new CAD(p).getUltimoParte(1));
		shadowOf(p).clickMenuItem(R.id.salir);
		assertFalse(p.isFinishing());
	}

	@Test
	public void intervencionIncompleta() throws Exception {
		Principal_Seguridad p = enPanel(MODULOS);
		panel(R.id.btIntervencion).performClick();
		Intervencion iv = siguiente(p, Intervencion.class);
		pagina(iv, Intervencion1.class, R.id.radioVS).performClick();
		// Only the intervention option is chosen, with no type: a toast is shown and the pager
		// stays on page 0.
		pagina(iv, Intervencion1.class, R.id.btSiguiente).performClick(); // no type chosen
		assertEquals("Todos los campos son obligatorios.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ViewPager) iv.findViewById(R.id.vpPager)).getCurrentItem());
	}

	@Test
	public void retrasoNoNumerico() throws Exception {
		Entorno.reiniciar();
		Sesion s = Entorno.sesion("vigilante1", "clave1", 1);
		// Built without an intent, with only the session set above.
		Config_Seguridad c = Robolectric.buildActivity(Config_Seguridad.class).setup().get();
		((EditText) c.findViewById(R.id.editDelay)).setText("");
		((CheckBox) c.findViewById(R.id.checkBoxNovedades)).setChecked(true);
		c.guardar(null);
		// An empty delay keeps the previous value of 1, while the novedades box is still saved.
		assertEquals(1, s.getDelay());
		assertTrue(s.getPedirNovedades());
	}
}
