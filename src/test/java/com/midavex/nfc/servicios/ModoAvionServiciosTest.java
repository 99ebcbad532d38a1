/*
 * Checks that Principal_Servicios shows its airplane-mode alert once when opened with airplane
 * mode on. It then checks that, after the setting is cleared and the change is broadcast, pausing
 * and resuming the screen shows no second alert. avisos counts the alerts after idling the main
 * looper.
 */
package com.midavex.nfc.servicios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.midavex.Entorno;
import com.midavex.nfc.Menu_Principal;
import com.midavex.nfc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Principal_Servicios' airplane-mode receiver is registered: switching airplane mode off stops the dialog coming back. */
@RunWith(RobolectricTestRunner.class)
public class ModoAvionServiciosTest {
	@Test
	public void apagarModoAvionSeNota() throws Exception {
		Application app = Entorno.reiniciar();
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		Menu_Principal m = Entorno.menuPrincipal("S", 0).get();
		m.findViewById(R.id.btServicios).performClick();
		// The screen is built from the intent Menu_Principal's click started, and setup runs it
		// through create, start and resume.
		ActivityController<Principal_Servicios> c = Robolectric.buildActivity(Principal_Servicios.class, shadowOf(m).getNextStartedActivity()).setup();
		assertEquals(1, avisos());
		Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
		// The broadcast's state extra matches the setting just written, and idling the looper
		// delivers it to the screen's registered receiver before pause and resume.
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		shadowOf(Looper.getMainLooper()).idle();
		c.pause().resume();
		// getShownDialogs keeps every dialog shown since the last reset, so a second alert on
		// resume would make this 2.
		assertEquals(1, avisos());
		c.pause().stop().destroy();
	}

	/**
	 * Idles the main looper first so that posted dialogs are shown, then counts AlertDialogs whose
	 * message contains "modo avión".
	 */
	private static long avisos() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("modo avión")).count();
	}
}
