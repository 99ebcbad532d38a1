package com.midavex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;


import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.VIGSQLiteHelper;
import com.midavex.nfc.Menu_Principal;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app's singletons cleared, the permissions granted, the session a login leaves, the
 * stand-in backend (stubs/backend, started by Maven) waited for, its journal read, and background work waited for.
 */
public final class Entorno {
	public static final String SERVIDOR = "sync-host.example";
	public static final String SERIE = "v315";
	public static final File DIARIO = new File("target/backend/journal.log");

	/** Screens with timers of their own (Principal_Seguridad's real-time check) that a test opened: cerrar() closes them. */
	private static final List<ActivityController<?>> ABIERTAS = new ArrayList<>();

	private Entorno() {
	}

	/**
	 * Clears the app's static singletons (Robolectric keeps statics between tests), grants the permissions and puts
	 * the stand-in backend's data back as its data file has it.
	 */
	public static Application reiniciar() throws Exception {
		esperarBackend();
		HttpURLConnection r = (HttpURLConnection) new URL("https://" + SERVIDOR + "/reiniciar").openConnection();
		r.setRequestMethod("POST");
		if (r.getResponseCode() != 204) throw new IllegalStateException("backend: " + r.getResponseCode());
		for (Class<?> c : new Class<?>[]{Sesion.class, VIGSQLiteHelper.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		// Made now on this test's app: work that an earlier test left (a GPSService cycle) would otherwise make them on its own
		Sesion.GetInstance(app);
		VIGSQLiteHelper.getInstance(app);
		// Android creates the manifest's providers at the app's start; Robolectric leaves that to the test
		Robolectric.setupContentProvider(PicassoProvider.class, "com.midavex.nfc.com.squareup.picasso");
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS);
		return app;
	}

	/** The session that FirstTime and Login leave behind for a user of the stand-in's data. */
	public static Sesion sesion(String user, String password, int userID) {
		Sesion s = Sesion.GetInstance(RuntimeEnvironment.getApplication());
		s.setServidor(SERVIDOR);
		s.setNserie(SERIE);
		s.setAndroidID("a1b2c3d4e5f60718");
		s.setUser(user);
		s.setPassword(password);
		s.setUserID(userID);
		return s;
	}

	/** The resultadoLogin JSON that Login hands on after a successful login (behind the licence check). */
	public static String resultadoLogin(String licencia, int modulos) throws Exception {
		JSONObject j = new JSONObject();
		j.put("resultado", 0).put("licencia", licencia).put("visitas_on", true).put("horario_on", true)
				.put("requerirGPS", 0).put("minsGPS", 2).put("distanciaGPS", 50).put("nombreOperario", "Ana García")
				.put("modulos", modulos).put("permisos", "1,1").put("idOperario", 1).put("gestorIncid", true).put("delegacion", 8);
		return j.toString();
	}

	/** Menu_Principal opened as Login opens it, for vigilante1 (stand-in data). */
	public static ActivityController<Menu_Principal> menuPrincipal(String licencia, int modulos) throws Exception {
		sesion("vigilante1", "clave1", 1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Menu_Principal.class);
		i.putExtra("resultadoLogin", resultadoLogin(licencia, modulos));
		return Robolectric.buildActivity(Menu_Principal.class, i).setup();
	}

	/** Keeps the screen to be closed by cerrar() when the test ends. */
	public static <T extends Activity> ActivityController<T> abierta(ActivityController<T> c) {
		ABIERTAS.add(c);
		return c;
	}

	/**
	 * Run after each test that opened screens with abierta(): closes them as Android does when they are left, and waits
	 * for the uploads this queues. Left open, their timers would run into the next test.
	 */
	public static void cerrar() throws Exception {
		for (ActivityController<?> c : ABIERTAS) c.close();
		ABIERTAS.clear();
		CountDownLatch fin = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(fin::countDown);
		fin.await(20, TimeUnit.SECONDS);
	}

	/** Waits (up to 30 s) until the stand-in backend takes connections. */
	public static void esperarBackend() throws Exception {
		long fin = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(SERVIDOR, 443), 1000);
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > fin) throw e;
				Thread.sleep(200);
			}
		}
	}

	/** Runs the main looper and waits for background threads until the condition holds (at most 20 s). */
	public static boolean esperar(BooleanSupplier condicion) throws Exception {
		long fin = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < fin) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condicion.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return condicion.getAsBoolean();
	}

	/** The stand-in backend's journal: one line per operation received. */
	public static String diario() throws Exception {
		return DIARIO.exists() ? new String(Files.readAllBytes(DIARIO.toPath()), StandardCharsets.UTF_8) : "";
	}
}
