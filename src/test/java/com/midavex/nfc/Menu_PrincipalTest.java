/*
 * Checks Menu_Principal, built either through Entorno.menuPrincipal or directly from a login
 * result JSON. The first test follows the GPSService started on creation, each of the four buttons
 * opening its screen, the extras passed to the security screen, and the exit confirmation that
 * finishes the activity and stops the service. The second test shows that a smaller module mask
 * together with horario_on set to false leaves only the first button visible, and that the user
 * name is taken from the login result.
 */
package com.midavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.midavex.Entorno;
import com.midavex.clases.GPSService;
import com.midavex.nfc.seguridad.Principal_Seguridad;
import com.midavex.nfc.servicios.Principal_Servicios;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5: the main menu that Login opens. */
@RunWith(RobolectricTestRunner.class)
public class Menu_PrincipalTest {
	/**
	 * The order here must match the pantallas and visibles arrays, which are read with the same
	 * index.
	 */
	private static final int[] BOTONES = {R.id.btSeguridad, R.id.btServicios, R.id.btIncidencia, R.id.btJornada};
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = Entorno.reiniciar();
	}

	/** Clicks the button and gives the screen it opened. */
	private static Intent pulsar(Menu_Principal m, int id) {
		m.findViewById(id).performClick();
		// getNextStartedActivity takes the intent off the queue, so each click's intent is read
		// exactly once.
		return shadowOf(m).getNextStartedActivity();
	}

	@Test
	public void menuAbrePantallasYSalirParaGps() throws Exception {
		Menu_Principal m = Entorno.menuPrincipal("RS", 255).get();
		// Creating the menu starts GPSService, here with requiereGPS set to 0.
		Intent gps = shadowOf(app).getNextStartedService();
		assertEquals(GPSService.class.getName(), gps.getComponent().getClassName());
		assertEquals(0, gps.getIntExtra("requiereGPS", -1));
		Class<?>[] pantallas = {Principal_Seguridad.class, Principal_Servicios.class, NuevaIncidencia.class, ControlHorarioActivity.class};
		for (int i = 0; i < BOTONES.length; i++) {
			assertEquals(View.VISIBLE, m.findViewById(BOTONES[i]).getVisibility());
			assertEquals(pantallas[i].getName(), pulsar(m, BOTONES[i]).getComponent().getClassName());
		}
		// A second click on the security button, made after the loop, so that its intent can be
		// inspected for extras.
		Intent s = pulsar(m, R.id.btSeguridad);
		assertEquals(1, s.getIntExtra("actualizar", -1));
		assertEquals(1, s.getIntExtra("crear", -1));
		assertEquals("vigilante1", s.getStringExtra("user"));
		assertEquals(8, s.getIntExtra("delegacion", -1));

		m.findViewById(R.id.btSalir).performClick();
		// Confirms the exit dialog; the activity finishes afterwards, which is why the next line
		// waits.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Entorno.esperar(m::isFinishing));
		assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void licenciaYModulosOcultanBotones() throws Exception {
		Entorno.sesion("vigilante1", "clave1", 1);
		// The mask 255 - 8 = 247 is 255 with the 8 bit cleared. horario_on is overwritten to false
		// in the JSON the test builds.
		String r = new JSONObject(Entorno.resultadoLogin("R", 255 - 8)).put("horario_on", false).toString();
		Menu_Principal m = Robolectric.buildActivity(Menu_Principal.class,
				new Intent(app, Menu_Principal.class).putExtra("resultadoLogin", r)).setup().get();
		int[] visibles = {View.VISIBLE, View.GONE, View.GONE, View.GONE};
		for (int i = 0; i < BOTONES.length; i++)
			assertEquals(visibles[i], m.findViewById(BOTONES[i]).getVisibility());
		assertEquals("Ana García", ((android.widget.TextView) m.findViewById(R.id.textUsuario)).getText().toString());
	}
}
