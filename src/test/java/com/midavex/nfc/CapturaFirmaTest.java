/*
 * Drives the signature screen from start to finish. It opens CapturaFirma with a Firma in the
 * intent, draws one stroke on the canvas and presses save. It then checks for RESULT_OK and a
 * returned Firma with the same worker name and a non-empty file on disk.
 */
package com.midavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.midavex.Entorno;
import com.midavex.clases.Entidades.Firma;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** CapturaFirma: a stroke drawn and saved comes back as a Firma whose file exists. */
@RunWith(RobolectricTestRunner.class)
public class CapturaFirmaTest {
	@Test
	public void trazoGuardadoDevuelveFirma() throws Exception {
		Entorno.reiniciar();
		Intent i = new Intent().putExtra(Firma.KEY, new Firma("U", "Ana García"));
		CapturaFirma c = Robolectric.buildActivity(CapturaFirma.class, i).setup().visible().get();
		// The canvas is found by position, as the first child of contenedorFirma, so changing that
		// container's children changes what gets touched.
		View lienzo = ((ViewGroup) c.findViewById(R.id.contenedorFirma)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		float[][] puntos = {{10, 10}, {60, 40}, {90, 80}};
		int[] acciones = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Down, move and up are sent in that order, one millisecond apart, and form a single
		// stroke; each dispatch must report the event as consumed.
		for (int k = 0; k < 3; k++)
			assertTrue(lienzo.dispatchTouchEvent(MotionEvent.obtain(t, t + k, acciones[k], puntos[k][0], puntos[k][1], 0)));
		c.findViewById(R.id.btGuardar).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		Firma f = (Firma) shadowOf(c).getResultIntent().getSerializableExtra(Firma.KEY);
		assertEquals("Ana García", f.getNombreTrabajador());
		assertTrue(new File(f.getPath()).length() > 0);
	}
}
