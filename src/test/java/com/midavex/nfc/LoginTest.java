/*
 * Drives the Login activity under Robolectric from a cleared app state with an empty session. Each
 * test fills the user and password fields, clicks the view that follows the password field, and
 * then reads either the alert message or the started activity. The online test checks the error
 * messages, the device ID row and the request Entorno writes to its journal. The offline test
 * depends on users cached by an earlier WebService call while the server is unreachable, and it
 * carries the returned user into Menu_Principal. The menu test covers the tag reader screen and
 * the licence dialog.
 */
package com.midavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.midavex.Entorno;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Usuario;
import com.midavex.clases.LeerEtiqueta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2-4: logging in online and offline, and the login menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Entorno.reiniciar();
		// Every test starts with an empty user, an empty password and an id of -1, so the user id
		// read after an offline login can only have come from that login.
		Entorno.sesion("", "", -1);
	}

	private Login login() {
		// setup() runs create, start and resume, so the views exist before the fields are typed
		// into.
		return Robolectric.buildActivity(Login.class, new Intent(app, Login.class)).setup().get();
	}

	/** Types user and password, presses the button below them and waits for the error dialog or the next screen. */
	private String entrar(Login l, String user, String pass) throws Exception {
		// Clears the latest dialog, so that a dialog from an earlier call in the same test is not
		// taken as this attempt's answer.
		ShadowAlertDialog.reset();
		((EditText) l.findViewById(R.id.editUser)).setText(user);
		EditText p = l.findViewById(R.id.editPassword);
		p.setText(pass);
		ViewGroup g = (ViewGroup) p.getParent();
		// The button is found by position: it is the child right after the password field in the
		// same parent. If the layout moves it, this click lands on another view.
		g.getChildAt(g.indexOfChild(p) + 1).performClick();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded here. Otherwise the wait
		// would end as soon as the request's progress dialog appeared.
		assertTrue(Entorno.esperar(() -> shadowOf(l).peekNextStartedActivity() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives null when the attempt opened a screen instead of showing an error, so callers
		// compare with null for success.
		return d == null || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void loginOnline() throws Exception {
		Login l = login();
		// Keeps the journal length first, so that only the entries written by this test are
		// searched afterwards.
		int antes = Entorno.diario().length();
		assertEquals(l.getString(R.string.error_usuario), entrar(l, "vigilante1", "clave2"));
		assertEquals(View.GONE, l.findViewById(R.id.linearAndroidID).getVisibility());
		// The padded name still gets past the user check: the error becomes the device one, and
		// the journal line checked below carries user=vigilante1 without the spaces.
		assertEquals(l.getString(R.string.error_imei), entrar(l, " vigilante1 ", "clave1"));
		assertEquals(View.VISIBLE, l.findViewById(R.id.linearAndroidID).getVisibility());
		assertEquals("a1b2c3d4e5f60718", ((TextView) l.findViewById(R.id.textAndroidID)).getText().toString());
		String diario = Entorno.diario().substring(antes);
		assertTrue(diario, diario.contains("doLoginModulos\tuser=vigilante1\tpassword=clave1\timei=a1b2c3d4e5f60718\tandroidID=a1b2c3d4e5f60718\tbd=v315"));
	}

	@Test
	public void loginOffline() throws Exception {
		// Fetches the user list while the default server still answers, so the later offline
		// attempts have local users to compare against.
		new WebService(app).getUsuarios("v315");
		Sesion.GetInstance(app).setServidor("sin-servicio.example");
		Login l = login();
		// With the server unreachable, a wrong password gives the connection error rather than the
		// user error.
		assertEquals(l.getString(R.string.error_conexion), entrar(l, "vigilante1", "clave2"));
		// A user name that differs only in letter case is accepted offline, and null means a
		// screen was opened instead of an error dialog.
		assertEquals(null, entrar(l, "Vigilante1", "clave1"));
		Intent i = shadowOf(l).getNextStartedActivity();
		assertEquals(Menu_Principal.class.getName(), i.getComponent().getClassName());
		Usuario u = (Usuario) i.getSerializableExtra("usuario");
		assertEquals(1, u.getId());
		assertEquals("Ana García", u.getOperario());
		assertEquals(1, Sesion.GetInstance(app).getUserID());
		// Builds the menu from the very intent Login sent, so the user shown there comes from the
		// extras Login passed on.
		Menu_Principal m = Robolectric.buildActivity(Menu_Principal.class, i).setup().get();
		assertEquals("vigilante1", ((TextView) m.findViewById(R.id.textUsuario)).getText().toString());
	}

	@Test
	public void menuLogin() throws Exception {
		Login l = login();
		shadowOf(l).clickMenuItem(R.id.getTagId);
		Intent i = shadowOf(l).getNextStartedActivity();
		assertEquals(LeerEtiqueta.class.getName(), i.getComponent().getClassName());
		ActivityController<LeerEtiqueta> c = Robolectric.buildActivity(LeerEtiqueta.class, i).setup();
		Tag tag = Tag.createMockTag(new byte[]{4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6},
				new int[]{1}, new Bundle[]{new Bundle()}, 0);
		// newIntent hands the tag over as NFC foreground dispatch would.
		c.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
		TextView t = c.get().findViewById(R.id.textViewTag);
		assertTrue(Entorno.esperar(() -> t.getText().toString().equals("04A1B2C3D4E5F6")));
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.resultadoTAG).getVisibility());

		// The licence item shows the same device ID that the online test saw in the device row.
		shadowOf(l).clickMenuItem(R.id.licenciaId);
		assertEquals("a1b2c3d4e5f60718", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
