package com.midavex.nfc.seguridad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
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

import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogInfo;
import com.midavex.clases.DialogRonda;
import com.midavex.clases.Entidades.EventoCalendario;
import com.midavex.nfc.DetalleGestion;
import com.midavex.nfc.ListadoGestiones;
import com.midavex.nfc.ListadoIncidenciasCliente;
import com.midavex.nfc.NuevaGestion;
import com.midavex.nfc.VisitasActivity;
import com.midavex.nfc.control_items.ControlItemsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.midavex.Entorno;
import com.midavex.nfc.InfoActivity;
import com.midavex.nfc.Menu_Principal;
import com.midavex.nfc.R;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PanelClienteTest {
	static final int MODULOS = 1 | 4 | 8 | 16 | 32 | 64 | 1024 | 4096;
	ActivityController<Principal_Seguridad> ps;

	@Before
	public void antes() throws Exception {
		Entorno.reiniciar();
		Entorno.esperarBackend();
		// Android creates the manifest's providers at start; Robolectric doesn't (Picasso's gives it its context)
		Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
		org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	Principal_Seguridad abrir(int modulos) throws Exception {
		Menu_Principal m = Entorno.menuPrincipal("R", modulos).get();
		m.findViewById(R.id.btSeguridad).performClick();
		ps = Robolectric.buildActivity(Principal_Seguridad.class, shadowOf(m).getNextStartedActivity()).setup();
		View t = ps.get().findViewById(R.id.textActualizando);
		assertTrue(Entorno.esperar(() -> t.getVisibility() == View.GONE));
		return ps.get();
	}

	void leer(String uid) throws Exception {
		byte[] id = new byte[uid.length() / 2];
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
		assertTrue(Entorno.esperar(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static String texto(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void fila(ListView l, int pos) throws Exception {
		assertTrue(Entorno.esperar(() -> l.getAdapter() != null && l.getAdapter().getCount() > pos));
		l.performItemClick(null, pos, pos);
	}

	/** ShadowWebView keeps no record of postUrl: this one does. */
	@Implements(WebView.class)
	public static class WebViewPost extends ShadowWebView {
		String enviado;

		@Implementation
		protected void postUrl(String url, byte[] datos) {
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
		// point info (the reading's pop-up first)
		Dialog emergente = ShadowDialog.getLatestDialog();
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
		shadowOf(Looper.getMainLooper()).idle();
		Fragment op = info.getSupportFragmentManager().findFragmentById(R.id.fragmentOperativa);
		assertEquals("Ronda cada 2 horas; cierre a las 22:00", ((TextView) op.getView().findViewById(R.id.textViewInfo)).getText().toString());
		// open incidents -> their management entries -> a new one with a picked file and a photo
		assertTrue(Entorno.esperar(() -> panel(R.id.btIncidenciasCliente).getVisibility() == View.VISIBLE));
		assertEquals("1", texto(p, R.id.incids_abiertas));
		panel(R.id.btIncidenciasCliente).performClick();
		ListadoIncidenciasCliente lic = siguiente(p, ListadoIncidenciasCliente.class);
		fila(lic.findViewById(R.id.listaIncidencias), 0);
		ListadoGestiones lg = siguiente(lic, ListadoGestiones.class);
		lg.nuevaGestion(null);
		NuevaGestion ng = siguiente(lg, NuevaGestion.class);
		Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
				.resolveContentProvider("com.midavex.nfc.provider", PackageManager.GET_META_DATA));
		File f = new File(app.getExternalFilesDir(null), "informe.pdf");
		Files.write(f.toPath(), "%PDF-1.4".getBytes());
		ng.addFichero(null);
		shadowOf(ng).receiveResult(shadowOf(ng).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(FileProvider.getUriForFile(app, "com.midavex.nfc.provider", f)));
		ng.hacerFoto(null);
		Intent camara = shadowOf(ng).getNextStartedActivity();
		Uri foto = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream o = new FileOutputStream(foto.getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(ng).receiveResult(camara, Activity.RESULT_OK, null);
		assertEquals("(2/4)", texto(ng, R.id.textViewCantAdjuntos));
		((EditText) ng.findViewById(R.id.editTextDetalle)).setText("Cristal cambiado");
		int antes = Entorno.diario().length();
		ng.enviarGestion(null);
		assertTrue(Entorno.esperar(ng::isFinishing));
		String envio = Entorno.diario().substring(antes);
		assertTrue(envio, envio.contains("enviaGestionApp") && envio.contains("detalles=Cristal cambiado") && envio.contains("n0=informe.pdf")
				&& envio.matches("(?s).*\tf0=<8 bytes>.*\tn1=[^\t]+[.]jpg.*"));
		Robolectric.buildActivity(ListadoGestiones.class, lg.getIntent()).setup();
		ListadoGestiones lg2 = Robolectric.buildActivity(ListadoGestiones.class, lg.getIntent()).setup().get();
		fila(lg2.findViewById(R.id.listaGestiones), 0);
		DetalleGestion dg = siguiente(lg2, DetalleGestion.class);
		assertEquals("Cristal cambiado", texto(dg, R.id.lbComentario));
		assertEquals("informe.pdf", ((ListView) dg.findViewById(R.id.listaArchivos)).getAdapter().getItem(0));
		// visits: the login posted to the visits page
		panel(R.id.btVisitas).performClick();
		VisitasActivity v = siguiente(p, VisitasActivity.class);
		WebViewPost w = Shadow.extract(v.findViewById(R.id.webView));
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
		System.out.println("EVENTOS " + lc.getAdapter().getCount());
		assertTrue(Entorno.esperar(() -> cs.findViewById(R.id.fragmentMenu).getVisibility() == View.VISIBLE));
		assertEquals("Ronda de mañana (0/3)", cs.getTitle().toString());
		shadowOf(cs).clickMenuItem(R.id.infoRonda);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogRonda);
		cs.onBackPressed();
		cs.findViewById(R.id.etFecha).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(2024, 4, 10);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Entorno.esperar(() -> ((EventoCalendario) lc.getAdapter().getItem(0)).getFecha_inicio().startsWith("2024-05-10")));
		assertEquals("10/05/2024", texto(cs, R.id.etFecha));
	}
}
