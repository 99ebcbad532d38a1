/*
 * Checks the first run from the launcher activity. It covers the chain of permission requests, the
 * device id shown, serial verification against the backend and the move to Login, plus the failure
 * paths of an unknown serial and a refused permission. Before each test the backend is reset
 * through Entorno and a fixed ANDROID_ID is written, so the id label has a known value.
 */
package com.midavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.midavex.Entorno;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the first run, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeTest {
	/**
	 * The order in which the first run is expected to ask, one permission per request; the loop in
	 * primerArranqueAbreLogin depends on this order.
	 */
	private static final String[] PERMISOS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
			Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS};
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Entorno.reiniciar();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
	}

	/** Types the serial and presses the button below it (creaConfig). */
	static void continuar(FirstTime ft, String serie) {
		EditText e = ft.findViewById(R.id.editNserie);
		e.setText(serie);
		// The button is taken as the sibling right after the serial field, so it depends on that
		// layout order.
		ViewGroup g = (ViewGroup) e.getParent();
		g.getChildAt(g.indexOfChild(e) + 1).performClick();
	}

	@Test
	public void primerArranqueAbreLogin() throws Exception {
		// Every permission is denied at the start so that FirstTime has to ask for each one.
		shadowOf(app).denyPermissions(PERMISOS);
		FirstTime ft = Robolectric.buildActivity(FirstTime.class).setup().get();
		// Each pass checks that the pending request is for the next permission, grants it in the
		// shadow and reports the grant, which makes the activity ask for the following one.
		for (String p : PERMISOS) {
			ShadowActivity.PermissionsRequest r = shadowOf(ft).getLastRequestedPermission();
			assertEquals(p, r.requestedPermissions[0]);
			shadowOf(app).grantPermissions(p);
			ft.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		}
		assertEquals("a1b2c3d4e5f60718", ((TextView) ft.findViewById(R.id.textAndroidID)).getText().toString());
		continuar(ft, "V315");
		assertTrue(Entorno.esperar(() -> shadowOf(ft).peekNextStartedActivity() != null));
		Intent i = shadowOf(ft).getNextStartedActivity();
		assertEquals(Login.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("primeraVez", false));
		Sesion s = Sesion.GetInstance(app);
		assertEquals("sync-host.example", s.getServidor());
		// The serial typed as "V315" is stored in lower case as "v315", and the two servers from
		// verification are saved locally.
		assertEquals("v315", s.getNserie());
		assertEquals(2, new CAD(app).getServidores().size());
		assertTrue(ft.isFinishing());
	}

	@Test
	public void serieDesconocidaYPermisoDenegado() throws Exception {
		FirstTime ft = Robolectric.buildActivity(FirstTime.class).setup().get();
		continuar(ft, "x999");
		// An unverified serial shows a toast and starts nothing, and the stored serial stays
		// "none".
		assertTrue(Entorno.esperar(() -> ShadowToast.getLatestToast() != null));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se ha podido verificar el numero de serie"));
		assertNull(shadowOf(ft).getNextStartedActivity());
		assertEquals("none", Sesion.GetInstance(app).getNserie());

		// Only the camera is denied, so the new screen's pending request is for the camera alone.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		FirstTime f2 = Robolectric.buildActivity(FirstTime.class).setup().get();
		ShadowActivity.PermissionsRequest r = shadowOf(f2).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, r.requestedPermissions[0]);
		// Refusing it shows error_permisos, and that dialog's positive button finishes the
		// activity.
		f2.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(f2.getString(R.string.error_permisos), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Entorno.esperar(f2::isFinishing));
	}
}
