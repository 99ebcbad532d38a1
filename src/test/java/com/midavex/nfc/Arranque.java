package com.midavex.nfc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The app's start under Robolectric, its host here (README: the start command). It does the host's part, launching
 * the launcher activity FirstTime, and prints what the screen shows. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
	@Test
	public void arrancar() {
		FirstTime pantalla = Robolectric.buildActivity(FirstTime.class).setup().get();
		System.out.println("== " + pantalla.getClass().getSimpleName() + ": " + pantalla.getTitle());
		imprimir(pantalla.getWindow().getDecorView());
		String permiso = Shadows.shadowOf(pantalla).getLastRequestedPermission() == null ? null
				: String.join(", ", Shadows.shadowOf(pantalla).getLastRequestedPermission().requestedPermissions);
		System.out.println("permiso pedido: " + permiso);
	}

	private static void imprimir(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println("[" + v.getClass().getSimpleName() + "] " + t.getText() + (t.getHint() != null ? " (" + t.getHint() + ")" : ""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
		}
	}
}
