/*
 * Checks that CAD stores clients, points and readings in the app's SQLite database and reads them
 * back, starting from the state that Entorno.reiniciar sets up. The single test writes through
 * CAD's update and save methods and asserts only on what CAD's getters return.
 */
package com.midavex.auxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.midavex.Entorno;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Lectura;
import com.midavex.clases.Entidades.Punto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** CAD stores and reads back under Robolectric's SQLite. */
@RunWith(RobolectricTestRunner.class)
public class CADTest {
	@Test
	public void clientesPuntosYLectura() throws Exception {
		Application app = Entorno.reiniciar();
		CAD cad = new CAD(app, "a1b2c3d4e5f60718", "vigilante1");
		Cliente baja = new Cliente(3, "Almacén Este");
		cad.actualizaClientes(new ArrayList<>(Arrays.asList(new Cliente(1, "Centro Comercial Norte"), baja)));
		// Giving the client a removal date and sending it again is expected to drop it. The list
		// then holds two entries, and the first is "Sin asignar", a client this test never stored.
		baja.setFh_baja("2024-06-01 10:00:00");
		cad.actualizaClientes(new ArrayList<>(Arrays.asList(baja)));
		ArrayList<Cliente> clientes = cad.getClientes();
		assertEquals(2, clientes.size());
		assertEquals("Sin asignar", clientes.get(0).getNombre());
		assertEquals("Centro Comercial Norte", clientes.get(1).getNombre());

		Punto p = new Punto(1, 10, "Entrada principal", 1, "04A1B2C3D4E5F6", "Comprobar la puerta", 1, null);
		p.setCheckListId(1);
		cad.actualizaPuntos(new ArrayList<>(Arrays.asList(p)));
		// The lookup takes the tag together with the second value given to Punto (10). With 50
		// instead, the same tag finds nothing, so both arguments must match.
		Punto leido = cad.getPuntoTag("04A1B2C3D4E5F6", 10);
		assertEquals("Entrada principal", leido.getNombre());
		assertEquals(1, leido.getCheckListId());
		assertNull(cad.getPuntoTag("04A1B2C3D4E5F6", 50));

		Lectura l = new Lectura("04A1B2C3D4E5F6", 10, "2026-12-17 10:00:00", "2026-12-17 09:00:00", 40.4, -3.7, "vigilante1", "", false, "");
		l.setPuntoID(1);
		// The id returned by guardaLectura must be the one getUltimaLectura reports for the same
		// user, along with the tag and the point id set just before.
		long id = cad.guardaLectura(l);
		Lectura u = cad.getUltimaLectura("vigilante1");
		assertEquals(id, u.getId());
		assertEquals("04A1B2C3D4E5F6", u.getTag_id());
		assertEquals(1, u.getPuntoID());
	}
}
