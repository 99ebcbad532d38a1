package com.midavex.auxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.midavex.Entorno;
import com.midavex.clases.Entidades.Punto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** The ksoap2 replacement's round trip through WebService against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
	@Test
	public void listaRegistroEscalarYBytes() throws Exception {
		Application app = Entorno.reiniciar();
		Entorno.sesion("vigilante1", "clave1", 1);
		WebService ws = new WebService(app);

		ws.getPuntos("v315");
		// getPuntos's result is not read directly: the points are read back through a new CAD, so
		// the check covers what landed in the database.
		ArrayList<Punto> puntos = new CAD(app).getPuntosCliente(1);
		assertEquals(3, puntos.size());
		assertEquals("QR-V315-0003", puntos.get(2).getTag());
		assertEquals("https://sync-host.example/data/v315/1/cuadro.png", puntos.get(2).getUrl());
		assertEquals("Ronda cada 2 horas; cierre a las 22:00", ws.getInfoCliente(1).getOperativa());
		assertEquals(0, ws.compruebaRecuperar("v315"));

		File foto = new File(app.getFilesDir(), "foto.jpg");
		Files.write(foto.toPath(), new byte[]{1, 2, 3, 4, 5});
		// The journal's length before the call marks where this call's lines begin;
		// substring(antes) keeps only what the upload appended.
		int antes = Entorno.diario().length();
		assertEquals("0", ws.enviaIncidencia("vigilante1", "Puerta abierta", "2026-12-17 10:00:00", "2026-12-17 09:00:00",
				Uri.fromFile(foto).toString(), 40.4, -3.7, "04A1B2C3D4E5F7", "", 1, 1, 0, 1, 2, 10));
		String d = Entorno.diario().substring(antes);
		assertTrue(d, d.contains("sendIncidentApp\tuser=vigilante1\tdescripcion=Puerta abierta\t"));
		// The five bytes written to foto.jpg arrive as foto1, and the other three photo slots
		// arrive as nil.
		assertTrue(d, d.contains("\tfoto1=<5 bytes>\tfoto2=<nil>\tfoto3=<nil>\tfoto4=<nil>\tesUnaFoto=true\tcliente=1\tpunto_id=2"));
	}
}
