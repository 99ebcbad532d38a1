/*
 * Stores and reads the app's local SQLite data and pushes pending rows to the server. Every method
 * asks the shared helper for a readable or writable handle, keeps it in the `db` field and runs
 * its SQL there; most methods log errors instead of throwing them. Locally captured records
 * (readings, incidents, SOS alerts, positions, reports, observations, checklists, interventions,
 * GPS and item events) are inserted with estado 0. The recorre* methods later send each such row
 * through WebService and set its estado to 1 on success, or to -1 when the server replies -2.
 * Reference data downloaded from the server (users, points, clients, items, checklists, incident
 * types, servers, operarios, acudas) is upserted or replaced, and round and novedades controls
 * hold the time windows that new readings are matched against.
 */
package com.midavex.auxlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.midavex.clases.ConfigSos;
import com.midavex.clases.Entidades.Acuda;
import com.midavex.clases.Entidades.CheckList;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Control_Novedades;
import com.midavex.clases.Entidades.Control_Rondas;
import com.midavex.clases.Entidades.EventoCalendario;
import com.midavex.clases.Entidades.Evento_GPS;
import com.midavex.clases.Entidades.Evento_Item;
import com.midavex.clases.Entidades.Foto_Lectura;
import com.midavex.clases.Entidades.Incid;
import com.midavex.clases.Entidades.Incidencia;
import com.midavex.clases.Entidades.Intervencion;
import com.midavex.clases.Entidades.Item;
import com.midavex.clases.Entidades.Lectura;
import com.midavex.clases.Entidades.Lectura_Ronda;
import com.midavex.clases.Entidades.Observacion;
import com.midavex.clases.Entidades.Operario;
import com.midavex.clases.Entidades.Parte_Generado;
import com.midavex.clases.Entidades.Posicion;
import com.midavex.clases.Entidades.Punto;
import com.midavex.clases.Entidades.Servidor;
import com.midavex.clases.Entidades.TipoIncidencia;
import com.midavex.clases.Entidades.Usuario;
import com.midavex.nfc.seguridad.Principal_Seguridad;
import com.midavex.nfc.servicios.Principal_Servicios;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * CAD object instances represent connections to the database. Contains several useful methods
 * for creating, reading, updating and deleting data from the database.
 */
public class CAD {
	/**
	 * Reassigned at the start of almost every method, so it holds whatever handle the most recent
	 * call opened rather than one owned by a single operation.
	 */
	SQLiteDatabase db;
	SQLiteOpenHelper dbhelper;
	/**
	 * Supplies the user ID, the current operario and the serial number that the acuda queries and
	 * actualizaTiposIncidencia read at call time.
	 */
	Sesion sesion;
	Context ctx;
	/**
	 * Both stay empty when the one-argument constructor is used; the recent-read checks then look
	 * up readings for an empty user and the senders send an empty imei.
	 */
	String imei = "";
	String user = "";

	/**
	 * Key a caller may add to ContentValues to ask insertOrReplace for a REPLACE instead of a
	 * plain INSERT; insertOrReplace removes it before writing, so it never reaches a table.
	 */
	public static final String SQL_INSERT_OR_REPLACE = "__sql_insert_or_replace__";

	/**
	 * Leaves imei and user empty, so use this form only for callers that do not depend on the
	 * per-user queries or on sending rows.
	 */
	public CAD(Context ctx) {
		dbhelper = VIGSQLiteHelper.getInstance(ctx);
		sesion = Sesion.GetInstance(ctx);
		this.ctx = ctx;
	}

	/**
	 * imei and user are sent with each outgoing reading, SOS and position, and user is the default
	 * filter for puntoLeidoRecientemente, puntoIDLeidoRecientemente and alertaReciente.
	 */
	public CAD(Context ctx, String imei, String user) {
		dbhelper = VIGSQLiteHelper.getInstance(ctx);
		this.imei = imei;
		this.user = user;
		sesion = Sesion.GetInstance(ctx);
		this.ctx = ctx;
	}

	/**
	 * Overwrites the comentario of one point chosen by id alone; familia is not part of the WHERE
	 * clause, and the text is bound as a parameter.
	 */
	public void actualizaInfoPunto(long idPunto, int familia, String info) {
		db = dbhelper.getWritableDatabase();
		if (db != null) {
			try {
				db.execSQL("UPDATE puntos set comentario = ? where id =" + idPunto, new Object[]{String.valueOf(info)});
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al actualizar datos punto " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Decides whether a new NFC read repeats the last stored reading of this.user (the field, not
	 * a parameter). It counts as a repeat only when the tag matches and the familia equals modo.
	 * If the previous reading has estado 2 or more it is a repeat at any time; otherwise it is a
	 * repeat while the new time is within margenRepeticion minutes of the previous one. Returns
	 * false when the user has no readings or the last reading has no tag.
	 */
	public boolean puntoLeidoRecientemente(String tagId, int modo, long fecha, int margenRepeticion) {
		boolean isRecent = false;
		Lectura ultimaLectura = getUltimaLectura(user);
		if (ultimaLectura != null) {
			Log.d("LECTURAS", ultimaLectura.getTag_id() + " - " + ultimaLectura.getFamilia() + " - " + ultimaLectura.getFechaLocal() + " - " + ultimaLectura.getEstado());
			if (ultimaLectura.getTag_id() != null) {
				// A matching tag read under a different familia counts as a different point, so
				// reading the same tag in another mode is never treated as a repeat.
				Boolean misma = ultimaLectura.getTag_id().equals(tagId);
				if (misma == true) {
					if (modo != ultimaLectura.getFamilia()) {
						misma = false;
					}
				}
				// Readings with estado 2 or more are treated as repeats without any time check;
				// only lower estados go through the time window below.
				Boolean isTwo = ultimaLectura.getEstado() >= 2;
				if (misma == true) //LECTURA LOCAL
				{
					Log.d("RECIENTE", "Es la misma TAG");
					if (isTwo == true) {
						Log.d("RECIENTE", "El estado es 2");
						isRecent = true;
					} else {
						// The multiplication is int arithmetic, so margins above 35791 minutes
						// wrap around. Example: previous read at T ms, margen 2 and new read at
						// T+90000 gives T+120000 >= T+90000, a repeat; a new read at T+150000 is
						// not.
						Long fechaLectura = Lectura.StringToDateTime(ultimaLectura.getFechaLocal());
						Boolean isBefore = fechaLectura + margenRepeticion * 60000 >= fecha;
						if (isBefore == true) {
							Log.d("RECIENTE", "La lectura ha pasado hace menos de un minuto");
							isRecent = true;
						}
					}
				}
			}
		}

		return isRecent;
	}

	/**
	 * Inserts the alert with estado 0 so recorreSOS will send it, and returns the new row id or
	 * -1. The user stored is this parameter, which hides the field of the same name;
	 * alertaReciente filters by the field instead.
	 */
	public long guardaAlerta(String user, String fecha, double latitud, double longitud, String origen) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("usuario", user);
		values.put("fecha", fecha);
        values.put("estado", 0);
		values.put("latitud", latitud);
		values.put("longitud", longitud);
		values.put("origen", origen);
		long res = -1;
		if (db != null) {
			try {
				res = db.insert("AlertasSos", null, values);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar alerta " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

		return res;
	}

	/**
	 * Returns true if this.user has any alert whose fecha is at or after five minutes before the
	 * given fecha. For a fecha of 10:07:00 on some day, alerts from 10:02:00 onward on that day
	 * count. The comparison is text against datetime() output, so stored fechas need the
	 * 'YYYY-MM-DD HH:MM:SS' form to compare correctly.
	 */
	public boolean alertaReciente(String fecha) {
		db = dbhelper.getReadableDatabase();
		boolean isRecent = false;

		String consulta = "SELECT id, fecha FROM AlertasSOS where usuario = ? and fecha >= datetime(?,'-5 minute')";
		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(user), String.valueOf(fecha)});

		try {
			if (cursor.moveToFirst()) {
				isRecent = true;
				// The loop only walks the rows; the value read from each one is discarded, and
				// finding a first row is enough to return true.
				do {
					cursor.getString(1);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return isRecent;
	}

	/**
	 * No estado is set here, so the row takes the column's default; recorrePosiciones only sends
	 * rows whose estado is 0.
	 */
	public void guardaPosicion(Posicion posicion) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("user", posicion.getUser());
		values.put("fecha", posicion.getFecha());
		values.put("latitud", posicion.getLatitud());
		values.put("longitud", posicion.getLongitud());
		values.put("precision", posicion.getPrecision());

		if (db != null) {
			try {
				db.insert("Posiciones", null, values);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar posicion " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Returns 0 once the UPDATE runs and -1 if it throws or no database was opened. estado 1 keeps
	 * recorreSOS from sending the alert again.
	 */
	public long actualizaSOS(Long id) {
		db = dbhelper.getWritableDatabase();

		long res = -1;
		if (db != null) {
			try {
				db.execSQL("UPDATE AlertasSos SET estado = 1 where id = " + id);
				res = 0;
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al actualizar el SOS " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

		return res;
	}

	/**
	 * Sets estado 3, which takes the control out of getNovedadesEnCurso, because that query only
	 * returns rows with estado below 3.
	 */
	public void finalizaNovedades(int idNovedades) {
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			try {
				db.execSQL("UPDATE Control_Novedades SET estado = 3 where id = " + idNovedades);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al finalizar control novedades " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * A round is identified by ronda_id together with fecha_inicio, since the same round can have
	 * several scheduled occurrences. estado 2 drops it from getControlesRondasPendientes, which
	 * lists estado below 2.
	 */
	public void finalizaRonda(Control_Rondas ronda) {
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			try {
				db.execSQL("UPDATE Control_Rondas SET estado = 2 where ronda_id = " + ronda.getRonda_id() + " and fecha_inicio = ?", new Object[]{String.valueOf(ronda.getInicio())});
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al finalizar control ronda " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Only rounds with estado 1 are returned by getRondaEnCurso and getRondasEnCurso, so this call
	 * is what makes an occurrence visible to them.
	 */
	public void iniciaRonda(Control_Rondas ronda) {
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			try {
				db.execSQL("UPDATE Control_Rondas SET estado = 1 where ronda_id = " + ronda.getRonda_id() + " and fecha_inicio = ?", new Object[]{String.valueOf(ronda.getInicio())});
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al iniciar control ronda " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Records a contact for a novedades control and moves its next expected contact. If the
	 * control is not found, getNovedades returns null and the resulting NullPointerException is
	 * caught and logged below, with no update.
	 */
	public void actualizaUltContactoNovedades(long idNovedades, String fechaLectura) {
		Control_Novedades control = getNovedades(idNovedades);
		db = dbhelper.getWritableDatabase();
		if (db != null) {
			try {
				// Controls tied to a point keep their fixed schedule: prox_contacto moves forward
				// in steps of minutos. Controls with punto_id -1 instead restart the interval from
				// the reading time.
				if (control.getPunto_id() != -1) {
					int mins = control.getMinutos();
					int margen = control.getMargen();
					String prox_contacto = control.getProx_contacto();
					SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					try {
						Date proximoContacto = formateador.parse(prox_contacto);
						Calendar cal = Calendar.getInstance();
						cal.setTime(proximoContacto);
						cal.add(Calendar.MINUTE, -margen);
						Date lectura = formateador.parse(fechaLectura);

						// The window opens margen minutes before each scheduled contact; the loop
						// advances by minutos until the reading is no longer after the window
						// start. Example: prox 10:30, margen 5, minutos 30 and a reading at 10:40
						// give a start of 10:25, then 10:55; adding margen back yields 11:00. A
						// reading at 10:20 leaves prox at 10:30. minutos must be positive, because
						// with 0 and a reading after the window start the loop never ends.
						while (lectura.after(cal.getTime())) {
							cal.add(Calendar.MINUTE, mins);
						}

						cal.add(Calendar.MINUTE, margen);
						prox_contacto = formateador.format(cal.getTime());

						db.execSQL("UPDATE Control_Novedades SET ult_contacto = ?, prox_contacto = ? where id = " + idNovedades, new Object[]{String.valueOf(fechaLectura), prox_contacto});
					} catch (Exception ex) {
						Log.e("CAD", "Error parseando fecha novedades");
					}
				} else {
					// Example: a reading at 10:40 with minutos 30 sets prox_contacto to 10:40 + 30
					// minutes = 11:10 on the same day, computed by SQLite.
					db.execSQL("UPDATE Control_Novedades SET ult_contacto = ?, prox_contacto = DATETIME(?, '+" + control.getMinutos() + " minute') where id = " + idNovedades, new Object[]{String.valueOf(fechaLectura), String.valueOf(fechaLectura)});
				}

			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al finalizar control novedades " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Clears every SOS configuration row; guardaConfigSos can then write the new set.
	 */
	public void borraConfigSOS() {
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			try {
				db.execSQL("delete from SosConfig");
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al borrar datos config" + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Same repeat test as puntoLeidoRecientemente, but for readings without a tag: it compares
	 * point ids and ignores familia. A last reading with punto id -1 is never a repeat.
	 */
	public boolean puntoIDLeidoRecientemente(int punto, long fecha, int margenRepeticion) {
		boolean isRecent = false;
		Lectura ultimaLectura = getUltimaLectura(user);
		if (ultimaLectura != null) {
			Log.d("LECTURAS", ultimaLectura.getTag_id() + " - " + ultimaLectura.getFechaLocal() + " - " + ultimaLectura.getEstado());
			if (ultimaLectura.getPuntoID() != -1) {
				Boolean misma = ultimaLectura.getPuntoID() == punto;
				Boolean isTwo = ultimaLectura.getEstado() >= 2;
				if (misma == true) //LECTURA LOCAL
				{
					Log.d("RECIENTE", "Es la misma TAG");
					if (isTwo == true) {
						Log.d("RECIENTE", "El estado es 2");
						isRecent = true;
					} else {
						Long fechaLectura = Lectura.StringToDateTime(ultimaLectura.getFechaLocal());
						Boolean isBefore = fechaLectura + margenRepeticion * 60000 >= fecha;
						if (isBefore == true) {
							Log.d("RECIENTE", "La lectura ha pasado hace menos de un minuto");
							isRecent = true;
						}
					}
				}
			}
		}
		return isRecent;
	}

	/**
	 * Matches the user name case-insensitively. The password matches when it equals the stored
	 * value ignoring case, or equals exactly what CifradoUtils.cifrarContraseña returns for it.
	 * Returns null if nothing matches; if several rows match, the last one read wins.
	 */
	public Usuario getUsuario(String user, String contrasena) {
		Usuario usuario = null;
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT id,user,pass,crear,sustituir,sin_tag,nombreOper,gps FROM usuarios where lower(user) = lower(?) and " +
				"(lower(pass) = lower(?) or pass = ?)";
		String[] args = new String[]{String.valueOf(user), String.valueOf(contrasena), String.valueOf(CifradoUtils.cifrarContraseña(ctx, contrasena))};
		Cursor cursor = db.rawQuery(consulta, args);

		try {
			if (cursor.moveToFirst()) {
				do {
					// gps (column 7) goes to the constructor and nombreOper (column 6) is set
					// afterwards, so the column order here must follow the SELECT list.
					usuario = new Usuario(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(7));
					usuario.setOperario(cursor.getString(6));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return usuario;
	}

	/**
	 * Same lookup as getUsuario without any password check; returns null for an unknown user.
	 */
	public Usuario getDatosUsuario(String user) {
		Usuario usuario = null;
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT id,user,pass,crear,sustituir,sin_tag,nombreOper,gps FROM usuarios where lower(user) = lower(?)";
		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(user)});

		try {
			if (cursor.moveToFirst()) {
				do {
					usuario = new Usuario(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(7));
					usuario.setOperario(cursor.getString(6));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return usuario;
	}

	/**
	 * Inserts the reading and returns its row id, or -1 when the insert fails or throws. isGPS is
	 * stored as 1 or 0.
	 */
	public long guardaLectura(Lectura lectura) {
		db = dbhelper.getWritableDatabase();
		Log.d("Estado lectura", "Antes de guardarse el estado de la lectura es: " + lectura.getEstado());
		ContentValues values = new ContentValues();
		values.put("etiqueta_id", lectura.getTag_id());
		values.put("fecha", lectura.getFechaLocal());
		values.put("fechaGMT", lectura.getFechaGMT());
		values.put("latitud", lectura.getLatitud());
		values.put("longitud", lectura.getLongitud());
		values.put("usuario", lectura.getUsuario());
		values.put("estado", lectura.getEstado());
		values.put("status", lectura.getStatus());
		values.put("nombre", lectura.getNombre());
		values.put("punto_id", lectura.getPuntoID());
		values.put("familia", lectura.getFamilia());
		values.put("portal", lectura.getPortal());
		if (lectura.isGps()) {
			values.put("isGPS", 1);
		} else {
			values.put("isGPS", 0);
		}

		long lecturaID = -1;
		if (db != null) {
			try {
				long insertado = db.insert("LECTURAS", null, values);
				// The new id is set on the object before compruebaLecturaRonda runs, because that
				// method writes lectura.getId() into lecturas_rondas.idLectura; insert reports
				// failure as -1, which this test skips.
				if (insertado > 0) {
					lectura.setId(insertado);
					compruebaLecturaRonda(lectura);
				}
				lecturaID = insertado;
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar lectura " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

		return lecturaID;
	}

	/**
	 * Returns the new report's row id or -1. The stored estado decides whether recorrePartes sends
	 * it, since that method only picks rows with estado 0.
	 */
	public long guardaParte(Parte_Generado parte) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fecha", parte.getFecha());
		values.put("cliente", parte.getCliente());
		values.put("user", parte.getUser());
		values.put("observaciones", parte.getObservaciones());
		values.put("firma", parte.getFirmaUri());
		values.put("estado", parte.getEstado());

		long parteId = -1;
		if (db != null) {
			try {
				parteId = db.insert("Partes_Generados", null, values);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar lectura " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

		return parteId;
	}

	/**
	 * With CONFLICT_REPLACE, a row that clashes on a unique or primary key is deleted and this one
	 * is inserted in its place. Returns the row id or -1.
	 */
	public long insertaNovedades(Control_Novedades novedades) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("cliente_id", novedades.getCliente_id());
		values.put("fecha_inicio", novedades.getFecha_inicio());
		values.put("fecha_fin", novedades.getFecha_fin());
		values.put("minutos", novedades.getMinutos());
		values.put("margen", novedades.getMargen());
		values.put("punto_id", novedades.getPunto_id());
		values.put("ult_contacto", novedades.getUlt_contacto());
		values.put("prox_contacto", novedades.getProx_contacto());
		values.put("estado", novedades.getEstado());
		values.put("sos", novedades.getSos());

		long res = -1;
		if (db != null) {
			try {
				res = db.insertWithOnConflict("Control_Novedades", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar control novedades " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

		return res;
	}

	/**
	 * Links a just-saved reading to the first pending round point it satisfies. A candidate must
	 * have the same punto_id, familia 10 and no fecha_leido, and its window, widened by the
	 * control's margen on both sides, must contain the reading's local time. Example: 22:00 to
	 * 23:00 with margen 10 accepts readings from 21:50 to 23:10. Because of the LIMIT 1, one
	 * reading marks at most one round point; SQL errors are only logged.
	 */
	public void compruebaLecturaRonda(Lectura lectura) {
		db = dbhelper.getWritableDatabase();

		try {
			// If no control_rondas row matches, cr.margen is NULL, the concatenated modifier
			// becomes NULL and DATETIME returns NULL, so the comparison fails and that round point
			// is never matched.
			String consulta = "SELECT l.id from lecturas_rondas l left join control_rondas cr on l.ronda_id = cr.ronda_id and l.fecha_inicio = cr.fecha_inicio where l.punto_id = " + lectura.getPuntoID() + " and l.familia = 10  and " +
					"DATETIME(l.fecha_inicio, '-' || cr.margen || ' minute') <= DATETIME(?) and DATETIME(l.fecha_fin, '+' || cr.margen || ' minute') >= DATETIME(?) and l.fecha_leido is null order by l.id asc limit 1";
			Log.d("Check Lectura Ronda", consulta);
			Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(lectura.getFechaLocal()), String.valueOf(lectura.getFechaLocal())});
			try {
				if (cursor.moveToFirst()) {
					do {
						long idLectura = cursor.getLong(0);
						db.execSQL("update lecturas_rondas set fecha_leido = ?, idLectura = " + lectura.getId() + " where id = " + idLectura, new Object[]{String.valueOf(lectura.getFechaLocal())});
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		} catch (Exception ex) {
			Log.e("Error SQL", "Fallo al comprobar lectura ronda");
		}

	}

	/**
	 * Returns every point of one round occurrence, or the rows read so far if the query fails. An
	 * unread point (fecha_leido NULL or '0') comes back with leido 'vigilant'. Sorting that text
	 * ascending puts read points first, in order of their reading time, since digits sort before
	 * letters, and unread points last.
	 */
	public ArrayList<Lectura_Ronda> getLecturasRonda(Control_Rondas ronda) {
		ArrayList<Lectura_Ronda> rondas = new ArrayList<>();
		db = dbhelper.getReadableDatabase();

		try {
			String consulta = "SELECT id, case when fecha_leido = '0' then 'vigilant' when fecha_leido is null then 'vigilant' else fecha_leido end leido, punto_id, familia, orden, nombrepunto from lecturas_rondas where ronda_id = " + ronda.getRonda_id() + " and fecha_inicio= ? order by leido asc";
			Log.d("Obtener Lecturas Ronda", consulta);
			Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(ronda.getInicio())});
			try {
				if (cursor.moveToFirst()) {
					do {
						int id = cursor.getInt(0);
						int ordenada = cursor.getInt(4);
						int punto = cursor.getInt(2);
						int familia = cursor.getInt(3);
						String leido = cursor.getString(1);
						String nombrepunto = cursor.getString(5);

						// The round id and the start and end times are taken from the ronda
						// argument rather than from the row, so the returned objects carry the
						// caller's values.
						Lectura_Ronda lectura = new Lectura_Ronda(id, ronda.getRonda_id(), ronda.getInicio(), ronda.getFin(), ordenada, punto, familia, nombrepunto, leido);
						rondas.add(lectura);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		} catch (Exception ex) {
			Log.e("Error SQL", "Fallo al obtener lecturas ronda");
		}
		return rondas;
	}

	/**
	 * Finds a started round (estado 1) for the client whose window, widened by margen minutes on
	 * each side, contains fecha. Returns null if there is none; if several overlap, the last row
	 * read is returned, which is why getRondasEnCurso exists.
	 */
	public Control_Rondas getRondaEnCurso(long cliente, String fecha) {
		Control_Rondas ronda = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT ronda_id, nombre, fecha_inicio, fecha_fin, ordenada, minimo, maximo, minimo_punto, maximo_punto, margen, cliente_id, estado, observaciones FROM Control_rondas where cliente_id = " + cliente + " and estado = 1 and DATETIME(fecha_inicio, '-' || margen || ' minute') <= DATETIME(?) and DATETIME(fecha_fin, '+' || margen || ' minute') >= DATETIME(?)";
		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(fecha), String.valueOf(fecha)});
		try {
			if (cursor.moveToFirst()) {
				do {
					int ronda_id = cursor.getInt(0);
					String nombre = cursor.getString(1);
					String fecha_inicio = cursor.getString(2);
					String fecha_fin = cursor.getString(3);
					int ordenada = cursor.getInt(4);
					int minimo = cursor.getInt(5);
					int maximo = cursor.getInt(6);
					int minimo_punto = cursor.getInt(7);
					int maximo_punto = cursor.getInt(8);
					int margen = cursor.getInt(9);
					int cliente_id = cursor.getInt(10);
					int estado = cursor.getInt(11);
					String observaciones = cursor.getString(12);
					ronda = new Control_Rondas(ronda_id, nombre, fecha_inicio, fecha_fin, ordenada, minimo, maximo, minimo_punto, maximo_punto, margen, cliente_id, estado, observaciones);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return ronda;
	}

	/**
	 * Same filter as getRondaEnCurso, but returns every overlapping started round; the list is
	 * empty when none match.
	 */
	public ArrayList<Control_Rondas> getRondasEnCurso(long cliente, String fecha) {
		ArrayList<Control_Rondas> rondas = new ArrayList<>();
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT ronda_id, nombre, fecha_inicio, fecha_fin, ordenada, minimo, maximo, minimo_punto, maximo_punto, margen, cliente_id, estado, observaciones FROM Control_rondas where cliente_id = " + cliente + " and estado = 1 and DATETIME(fecha_inicio, '-' || margen || ' minute') <= DATETIME(?) and DATETIME(fecha_fin, '+' || margen || ' minute') >= DATETIME(?)";
		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(fecha), String.valueOf(fecha)});
		try {
			if (cursor.moveToFirst()) {
				do {
					int ronda_id = cursor.getInt(0);
					String nombre = cursor.getString(1);
					String fecha_inicio = cursor.getString(2);
					String fecha_fin = cursor.getString(3);
					int ordenada = cursor.getInt(4);
					int minimo = cursor.getInt(5);
					int maximo = cursor.getInt(6);
					int minimo_punto = cursor.getInt(7);
					int maximo_punto = cursor.getInt(8);
					int margen = cursor.getInt(9);
					int cliente_id = cursor.getInt(10);
					int estado = cursor.getInt(11);
					String observaciones = cursor.getString(12);
					Control_Rondas ronda = new Control_Rondas(ronda_id, nombre, fecha_inicio, fecha_fin, ordenada, minimo, maximo, minimo_punto, maximo_punto, margen, cliente_id, estado, observaciones);
					rondas.add(ronda);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return rondas;
	}

	/**
	 * Upserts one round occurrence with CONFLICT_REPLACE and returns the row id or -1. Columns
	 * left out are reset to their defaults when an existing row is replaced.
	 */
	public long insertaRonda(Control_Rondas ronda) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("ronda_id", ronda.getRonda_id());
		values.put("fecha_inicio", ronda.getInicio());
		values.put("fecha_fin", ronda.getFin());
		values.put("cliente_id", ronda.getCliente_id());
		values.put("margen", ronda.getMargen());
		values.put("minimo", ronda.getTiempoMinimo());
		values.put("maximo", ronda.getTiempoMaximo());
		values.put("minimo_punto", ronda.getTiempoMinPunto());
		values.put("maximo_punto", ronda.getTiempoMaxPunto());
		values.put("ordenada", ronda.getOrdenada());
		values.put("nombre", ronda.getNombre());
		values.put("estado", ronda.getEstado());
		values.put("observaciones", ronda.getObservaciones());

		long res = -1;
		if (db != null) {
			try {
				res = db.insertWithOnConflict("Control_Rondas", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar ronda " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
		return res;
	}

	/**
	 * Saves the photo path for a reading and returns the row id or -1; a conflicting row is
	 * replaced.
	 */
	public long insertaFotoLectura(Foto_Lectura foto) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("lectura_id", foto.getLectura_id());
		values.put("foto", foto.getFoto());
		values.put("estado", foto.getEstado());

		long res = -1;
		if (db != null) {
			try {
				res = db.insertWithOnConflict("Fotos_Lecturas", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar foto de la lectura " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
		return res;
	}

	/**
	 * Returns the photo for the reading, the last of several if more exist, or null when there is
	 * none.
	 */
	public Foto_Lectura getFotoLectura(long lectura_id) {
		Foto_Lectura foto = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT lectura_id,foto,estado FROM FOTOS_LECTURAS where lectura_id = " + lectura_id;

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					foto = new Foto_Lectura(cursor.getLong(0), cursor.getString(1), cursor.getInt(2));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return foto;
	}

	/**
	 * Returns the client's report with the greatest fecha, compared as text, or null. If opening
	 * the database or running the query throws, null is returned; errors while reading the row are
	 * swallowed and whatever was built is returned.
	 */
	public Parte_Generado getUltimoParte(long cliente) {
		Parte_Generado parte = null;
		Cursor cursor;

		// Cualquier error de lectura devuelve el parte obtenido hasta ese momento
		try {
			db = dbhelper.getWritableDatabase();
			String consulta = "SELECT id, fecha, cliente, user, firma, observaciones FROM PARTES_GENERADOS WHERE cliente = " + cliente + " order by fecha desc limit 1";
			cursor = db.rawQuery(consulta, null);
		} catch (Exception ex) {
			return parte;
		}

		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String hora = cursor.getString(1);
					String usr = cursor.getString(3);
					long clienteID = cursor.getLong(2);
					String firmaURI = cursor.getString(4);
					String observaciones = cursor.getString(5);
					// estado is not selected and is passed as 0, so the returned object does not
					// reflect whether the report has already been sent.
					parte = new Parte_Generado(id, hora, clienteID, usr, 0, firmaURI, observaciones);
				} while (cursor.moveToNext());
			}
		} catch (Exception ex) {
		} finally {
			cursor.close();
		}
		return parte;
	}

	/**
	 * Inserts calendar events, keeping existing rows on an id conflict so their procesado flag
	 * survives a new download. The return value reflects only the last event: its row id, or -1 on
	 * conflict, error or an empty list.
	 */
	public long insertaCalendario(ArrayList<EventoCalendario> eventos) {
		db = dbhelper.getWritableDatabase();
		ContentValues values;
		long lastID = -1;
		for (int i = 0; i < eventos.size(); i++) {
			values = new ContentValues();
			values.put("cliente_id", eventos.get(i).getCliente_id());
			values.put("inicio", eventos.get(i).getFecha_inicio());
			values.put("fin", eventos.get(i).getFecha_fin());
			values.put("id", eventos.get(i).getId());
			values.put("control_id", eventos.get(i).getControl_id());
			values.put("tipo_control", eventos.get(i).getTipo_control());
			values.put("nombre", eventos.get(i).getNombre());
			values.put("color", eventos.get(i).getColor());

			if (db != null) {
				try {
					lastID = db.insertWithOnConflict("Calendario", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				} catch (Exception ex) {
					Log.e("NFC_Error", "Error al insertar lectura " + ex.getMessage());
					lastID = -1;
				}
			} else {
				Log.e("NFC_Error", "La base de datos no existe.");
				lastID = -1;
			}
		}
		return lastID;
	}

	/**
	 * Replaces the point list of one round occurrence: it deletes the occurrence's rows, then
	 * inserts the new ones. An empty or null list returns 1 and leaves the table untouched;
	 * otherwise the result of the last insert is returned. If the delete throws, the exception is
	 * swallowed and -1 is returned.
	 */
	public long insertaLecturasRonda(Control_Rondas ronda, ArrayList<Lectura_Ronda> lecturas) {
		long res = -1;
		if (lecturas != null && lecturas.size() > 0) {
			db = dbhelper.getWritableDatabase();
			if (db != null) {
				try {
					db.execSQL("delete from lecturas_rondas where ronda_id = " + ronda.getRonda_id() + " and fecha_inicio = ?", new Object[]{String.valueOf(ronda.getInicio())});

					ContentValues values;
					long lastID = -1;
					for (int i = 0; i < lecturas.size(); i++) {
						values = new ContentValues();
						values.put("ronda_id", lecturas.get(i).getRonda_id());
						values.put("fecha_inicio", lecturas.get(i).getInicio());
						values.put("fecha_fin", lecturas.get(i).getFin());
						// fecha_leido is written only when it has content, so unread points keep
						// NULL, and that NULL is what compruebaLecturaRonda looks for.
						if (lecturas.get(i).getFecha_leido() != null && !lecturas.get(i).getFecha_leido().equals("")) {
							values.put("fecha_leido", lecturas.get(i).getFecha_leido());
						}
						values.put("punto_id", lecturas.get(i).getPunto_id());
						values.put("familia", lecturas.get(i).getFamilia());
						values.put("orden", lecturas.get(i).getOrden());
						values.put("nombrePunto", lecturas.get(i).getNombrePunto());
						try {
							lastID = db.insertWithOnConflict("Lecturas_Rondas", null, values, SQLiteDatabase.CONFLICT_IGNORE);
						} catch (Exception ex) {
							Log.e("NFC_Error", "Error al insertar lectura " + ex.getMessage());
							lastID = -1;
						}
					}
					res = lastID;
				} catch (Exception ex) {
				}
			} else {
				Log.e("NFC_Error", "La base de datos no existe.");
			}
		} else {
			res = 1;
		}


		return res;
	}

	/**
	 * procesado 1 keeps the event out of getEventosCalendario.
	 */
	public void procesaEventoCalendario(int id) {
		db = dbhelper.getWritableDatabase();
		db.execSQL("update calendario set procesado = 1 where id = " + id);

	}

	/**
	 * The token goes into the tipo column, which getConfigSos uses as the lookup key; a
	 * conflicting row is replaced.
	 */
	public void guardaConfigSos(String token, String destino, String mensaje) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("tipo", token);
		values.put("destino", destino);
		values.put("mensaje",mensaje);

		if (db != null) {
			try {
				db.insertWithOnConflict("SosConfig", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar config sos " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

	}

	/**
	 * Returns the SOS configuration stored for the given tipo (the last one if several exist), or
	 * null.
	 */
	public ConfigSos getConfigSos(String tipo) {
		ConfigSos config = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT tipo,destino,mensaje FROM SosConfig where tipo = ?";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(tipo)});
		try {
			if (cursor.moveToFirst()) {
				do {
					config = new ConfigSos(cursor.getString(0), cursor.getString(1),cursor.getString(2));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return config;
	}

	/**
	 * Returns the client's control with estado below 3, meaning not finished by finalizaNovedades,
	 * or null. estado is selected but not passed on; only sos is copied after construction.
	 */
	public Control_Novedades getNovedadesEnCurso(long cliente) {
		Control_Novedades novedades = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT id,fecha_inicio,fecha_fin,minutos,cliente_id,ult_contacto,prox_contacto,margen,punto_id,estado,sos FROM Control_novedades where cliente_id = " + cliente + " and estado < 3";
		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					novedades = new Control_Novedades(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7), cursor.getInt(8));
					novedades.setSos(cursor.getInt(10));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return novedades;
	}

	/**
	 * Returns rounds with estado below 2 (not yet finished) for the client, or null, not an empty
	 * list, when there are none, so callers must check for null.
	 */
	public ArrayList<Control_Rondas> getControlesRondasPendientes(long cliente) {
		ArrayList<Control_Rondas> controles = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT ronda_id, nombre, fecha_inicio, fecha_fin, ordenada, minimo, maximo, minimo_punto, maximo_punto, margen, cliente_id, estado, observaciones FROM Control_rondas where cliente_id = " + cliente + " and estado < 2";
		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				controles = new ArrayList<>();
				do {
					Control_Rondas control = new Control_Rondas(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getString(12));
					controles.add(control);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return controles;
	}

	/**
	 * Looks up one round occurrence by id and start time; only the first matching row is used.
	 */
	public Control_Rondas getControlRonda(int id, String fecha) {
		Control_Rondas control = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT ronda_id, nombre, fecha_inicio, fecha_fin, ordenada, minimo, maximo, minimo_punto, maximo_punto, margen, cliente_id, estado, observaciones FROM Control_rondas where ronda_id = " + id + " and fecha_inicio = ?";
		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(fecha)});
		try {
			if (cursor.moveToFirst()) {
				control = new Control_Rondas(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getString(12));
			}
		} finally {
			cursor.close();
		}
		return control;
	}

	/**
	 * Returns the control with this id or null; actualizaUltContactoNovedades relies on it for
	 * minutos, margen, prox_contacto and punto_id.
	 */
	public Control_Novedades getNovedades(long id) {
		Control_Novedades novedades = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT id,fecha_inicio,fecha_fin,minutos,cliente_id,ult_contacto,prox_contacto,margen,punto_id,estado,sos FROM Control_novedades where id = " + id;
		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					novedades = new Control_Novedades(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getInt(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7), cursor.getInt(8));
					novedades.setSos(cursor.getInt(10));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return novedades;
	}

	/**
	 * Inserts an incident and returns its row id or -1. fiable is stored from the boolean
	 * argument; punto_id is only written for ids 0 and up, otherwise the column keeps its default.
	 */
	public long guardaIncidencia(Incidencia inc, boolean fiable) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fecha", inc.getFechaLocal());
		values.put("fechaGMT", inc.getFechaGMT());
		values.put("latitud", inc.getLatitud());
		values.put("longitud", inc.getLongitud());
		values.put("descripcion", inc.getIncidencia());
		values.put("foto", inc.getUrlFoto());
		values.put("usuario", inc.getUsuario());
		values.put("estado", inc.getEstado());
		values.put("tag", inc.getTag());
		values.put("tipo", inc.getTipo());
		values.put("fiable", fiable);
		values.put("urgente", inc.getUrgente());
		values.put("cliente", inc.getCliente());
		values.put("familia", inc.getFamilia());
		if (inc.getIdPunto() > -1) {
			values.put("punto_id", inc.getIdPunto());
		}

		long incidenciaID = -1;
		if (db != null) {
			try {
				incidenciaID = db.insert("INCIDENCIAS", null, values);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar incidencia " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

		return incidenciaID;
	}

	/**
	 * Rebuilds Incids from the server list. It deletes all rows and first adds a placeholder with
	 * id 0, so a default choice exists even for an empty list; a server entry with id 0 then
	 * replaces it. The placeholder is inserted by position and so follows the table's column
	 * order.
	 */
	public void actualizaIncids(ArrayList<Incid> incs) {
		db = dbhelper.getWritableDatabase();
		db.execSQL("delete from Incids");
		db.execSQL("insert into Incids values (0,'No especificado',0,0)");
		ContentValues values;
		for (int i = 0; i < incs.size(); i++) {
			values = new ContentValues();
			values.put("id", incs.get(i).getId());
			values.put("tipo", incs.get(i).getTipo());
			values.put("tipoID", incs.get(i).getTipoId());
			values.put("ligar_punto", incs.get(i).getLigarPunto());

			if (db != null) {
				try {
					db.insertWithOnConflict("Incids", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception ex) {
					Log.e("NFC_Error", "Error al insertar Incidencias " + ex.getMessage());
				}
			} else {
				Log.e("NFC_Error", "La base de datos no existe.");
			}
		}
	}

	/**
	 * Rebuilds TiposIncidencia the same way; the 'No especificado' entry with id 0 is skipped when
	 * the session's serial number is "vdec".
	 */
	public void actualizaTiposIncidencia(ArrayList<TipoIncidencia> incs) {
		db = dbhelper.getWritableDatabase();
		db.execSQL("delete from TiposIncidencia");
		if(!sesion.getNserie().equals("vdec")) {
			db.execSQL("insert into TiposIncidencia values (0, 'No especificado')");
		}
		ContentValues values;
		for (int i = 0; i < incs.size(); i++) {
			values = new ContentValues();
			values.put("id", incs.get(i).getId());
			values.put("nombre", incs.get(i).getNombre());

			if (db != null) {
				try {
					db.insertWithOnConflict("TiposIncidencia", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception ex) {
					Log.e("NFC_Error", "Error al insertar TipoIncidencia " + ex.getMessage());
				}
			} else {
				Log.e("NFC_Error", "La base de datos no existe.");
			}
		}
	}

	/**
	 * Returns the incident entries of one type, sorted by their tipo text; the list is empty when
	 * none match.
	 */
	public ArrayList<Incid> getIncidenciasTipo(int tipo) {
		db = dbhelper.getReadableDatabase();
		ArrayList<Incid> incs = new ArrayList<Incid>();
		String consulta = "SELECT id, tipo, tipoId, ligar_punto FROM Incids where tipoId = " + tipo + " order by tipo";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String tipoInc = cursor.getString(1);
					int tipoID = cursor.getInt(2);
					int ligarPunto = cursor.getInt(3);
					Incid inc = new Incid(id, tipoInc, tipoID, ligarPunto);
					incs.add(inc);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return incs;
	}

	/**
	 * Looks up a single Incids row by its own id, not by tipoId, and returns null if it is absent.
	 */
	public Incid getTipoIncidencia(int tipo) {
		db = dbhelper.getReadableDatabase();
		Incid inc = null;
		String consulta = "SELECT id, tipo, tipoId, ligar_punto FROM Incids where id = " + tipo;

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String tipoInc = cursor.getString(1);
					int tipoID = cursor.getInt(2);
					int ligarPunto = cursor.getInt(3);
					inc = new Incid(id, tipoInc, tipoID, ligarPunto);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return inc;
	}

	/**
	 * Only returns types that at least one Incids row refers to, so types without entries do not
	 * appear in the list.
	 */
	public ArrayList<TipoIncidencia> getTiposIncidencia() {
		db = dbhelper.getReadableDatabase();
		ArrayList<TipoIncidencia> incs = new ArrayList<TipoIncidencia>();
		String consulta = "SELECT id, nombre FROM TiposIncidencia WHERE id IN (SELECT tipoId FROM Incids) order by nombre";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String nombre = cursor.getString(1);
					TipoIncidencia inc = new TipoIncidencia(id, nombre);
					incs.add(inc);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return incs;
	}

	/**
	 * Sends one reading now if it is new (estado 0), or has estado 3 and was inserted more than 60
	 * seconds ago; otherwise nothing is sent and -1 is returned. Returns the reply code: 0 on
	 * success, -2 when the server rejects it, and other codes leave the row unchanged for a later
	 * retry.
	 */
	public int enviaLectura(long idLectura) {
		db = dbhelper.getWritableDatabase();

		String query = "SELECT id, etiqueta_id, fecha, fechaGMT, latitud, longitud, usuario, status, isGPS, fiable, estado, punto_id, familia, portal FROM lecturas WHERE ((estado = 0) OR ((estado = 3) AND (DATETIME(fh_insercion, '+60 second') < CURRENT_TIMESTAMP))) and id = " + idLectura;
		Cursor cursor = db.rawQuery(query, null);
		int res = -1;
		try {
			if (cursor.moveToFirst()) {
				String nombrePunto = "";
				do {
					int id = cursor.getInt(0);
					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double latitud = cursor.getDouble(4);
					double longitud = cursor.getDouble(5);
					String usuario = cursor.getString(6);
					String status = cursor.getString(7);
					int isGPS = cursor.getInt(8);
					int fiable = cursor.getInt(9);
					int estado = cursor.getInt(10);
					int idPunto = cursor.getInt(11);
					int familia = cursor.getInt(12);
					String portal = cursor.getString(13);

					Log.d("Lectura", "Enviando lectura -> " + tagID);
					WebService ws;
					// Readings without a tag are sent by point id and familia; tagged readings are
					// sent by tag, and the server may then resolve the point.
					if (tagID == null) {
						ws = new WebService(ctx);
						String resulttmp = ws.enviaLecturaSinTag(user, idPunto, familia, fecha, fechaGmt, latitud, longitud, usuario, status, isGPS, imei, fiable, portal);
						Log.d("Lectura", "Lectura enviada -> " + tagID);
						int punto = -1;
						String[] resultParts = resulttmp.split(",");

						// A comma-separated reply means success: part 1 is the point name and part
						// 2 the point id, read only when the local id is -1. Example:
						// "x,Entrada,57" gives res 0, name "Entrada" and point 57. Any other reply
						// must parse as an int; otherwise NumberFormatException leaves the method
						// after the cursor is closed.
						if (resultParts.length > 1) {
							res = 0;
							nombrePunto = resultParts[1];
							if (idPunto == -1) {
								punto = Integer.parseInt(resultParts[2]);
							}
						} else {
							res = Integer.parseInt(resulttmp);
						}

						// -2 marks the reading estado -1, which none of the pending-reading
						// queries select, so it is never resent.
						if (res == -2) {
							String update = "UPDATE lecturas SET estado = -1 where id = " + id;
							db.execSQL(update);
							Log.d("Estado lectura", "El estado de la lectura " + id + " ahora es -1");
							break;
						} else {
							if (res == 0) { //La lectura se ha enviado correctamente
								String update = "UPDATE lecturas SET estado = 1, nombre = ? where id = " + id;
								db.execSQL(update, new Object[]{nombrePunto});
								Log.d("Estado lectura", "El estado de la lectura " + id + " ahora es 1");
							}
						}
					} else {
						ws = new WebService(ctx);

						String result = ws.enviaLectura(user, tagID, familia, fecha, fechaGmt, latitud, longitud, usuario, status, isGPS, imei, fiable, portal);
						Log.d("Lectura", "Lectura enviada -> " + tagID);
						String[] resultParts = result.split(",");
						int punto = idPunto;
						if (resultParts.length > 1) {
							res = 0;
							nombrePunto = resultParts[1];
							if (idPunto == -1) {
								punto = Integer.parseInt(resultParts[2]);
							}
						} else {
							res = Integer.parseInt(result);
						}

						if (res == -2) {
							String update = "UPDATE lecturas SET estado = -1 where id = " + id;
							db.execSQL(update);
							Log.d("Estado lectura", "El estado de la lectura " + id + " ahora es -1");
							break;
						} else {
							if (res == 0) { //La lectura se ha enviado correctamente
								// For tagged readings the point id from the reply is stored too,
								// so a reading saved with punto_id -1 gets its point after
								// sending.
								String update = "UPDATE lecturas SET estado = 1, nombre = ?, punto_id = " + punto + " where id = " + id;
								db.execSQL(update, new Object[]{nombrePunto});
								Log.d("Estado lectura", "El estado de la lectura " + id + " ahora es 1");
							}
						}
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return res;
	}

	/**
	 * Copies the database file byte by byte into a storage folder, under a name suffixed with the
	 * current time in ddMMyyyy_HHmmss form. mkdir creates only the last folder level. Any
	 * IOException reaches the caller, and both streams are closed in the finally blocks.
	 */
	public void backupDB() throws IOException {
		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
		File sd;
		File data = new File("/data/data/com.midavex.nfc/databases/DBNFC");

		FileInputStream inStream = new FileInputStream(data);
		try {
			sd = new File("/sdcard/storage");
			if (!sd.exists()) {
				sd.mkdir();
			}
			OutputStream output = new FileOutputStream("/sdcard/storage/DBNFC_" + timeStamp);
			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = inStream.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}


				output.flush();
			} finally {
				output.close();
			}
		} finally {
			inStream.close();
		}
	}

	/**
	 * Returns the user's readings dated after the start of today, newest first. date('now') is
	 * worked out in UTC while fecha holds the local time, so near midnight the cut-off can differ
	 * from the local day.
	 */
	public ArrayList<Lectura> getLecturas(String user) {
		db = dbhelper.getWritableDatabase();
		ArrayList<Lectura> lecturas = new ArrayList<Lectura>();
		String consulta = "SELECT id, etiqueta_id, fecha, fechaGMT, latitud, longitud, estado, nombre, status, fiable, punto_id FROM lecturas WHERE usuario = ? and fecha > date('now','start of day') order by id desc";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(user)});
		try {
			if (cursor.moveToFirst()) {
				do {
					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double lat = cursor.getDouble(4);
					double lon = cursor.getDouble(5);
					int estado = cursor.getInt(6);
					int fiable = cursor.getInt(9);
					String punto = cursor.getString(7);
					String status = cursor.getString(8);
					Lectura lectura = new Lectura(tagID, fecha, fechaGmt, lat, lon, user, estado, punto, status);
					lectura.setFiable(fiable);
					lectura.setId(cursor.getInt(0));
					lectura.setPuntoID(cursor.getInt(10));
					lecturas.add(lectura);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return lecturas;
	}

	/**
	 * Same day filter as getLecturas, applied to incidents. Each incident's estado is copied after
	 * construction.
	 */
	public ArrayList<Incidencia> getIncidencias(String user) {
		db = dbhelper.getWritableDatabase();
		ArrayList<Incidencia> incs = new ArrayList<Incidencia>();
		String consulta = "SELECT id, descripcion, fecha, fechaGMT, latitud, longitud, usuario, foto, tag, tipo, fiable, urgente, cliente, punto_id, familia, estado FROM incidencias WHERE usuario = ? and fecha > date('now','start of day') order by id desc";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(user)});
		try {
			if (cursor.moveToFirst()) {
				do {
					String rutaFoto = cursor.getString(7);
					String incidencia = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					String tag = cursor.getString(8);
					double lat = cursor.getDouble(4);
					double lon = cursor.getDouble(5);
					int tipo = cursor.getInt(9);
					int urgente = cursor.getInt(11);
					long cliente = cursor.getLong(12);
					long idPunto = cursor.getLong(13);
					Incidencia inc;
					inc = new Incidencia(tipo, incidencia, fecha, fechaGmt, lat, lon, cursor.getString(6), rutaFoto, tag, cursor.getInt(14), urgente, cliente, idPunto);
					inc.setEstado(cursor.getInt(15));
					incs.add(inc);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return incs;
	}

	/**
	 * Returns the reading with the highest id for the user, meaning the one inserted most
	 * recently, or null. It is the only one of these lookups that also sets familia, which
	 * puntoLeidoRecientemente compares.
	 */
	public Lectura getUltimaLectura(String user) {
		this.db = dbhelper.getReadableDatabase();
		ArrayList<Lectura> lecturas = new ArrayList<Lectura>();
		Lectura lectura = null;
		String consulta = "SELECT id, etiqueta_id, fecha, fechaGMT, latitud, longitud, estado, nombre, status, fiable, punto_id, familia FROM lecturas WHERE usuario = ? order by id desc limit 1";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(user)});
		try {
			if (cursor.moveToFirst()) {
				do {
					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double lat = cursor.getDouble(4);
					double lon = cursor.getDouble(5);
					int estado = cursor.getInt(6);
					int fiable = cursor.getInt(9);
					String punto = cursor.getString(7);
					String status = cursor.getString(8);
					lectura = new Lectura(tagID, fecha, fechaGmt, lat, lon, user, estado, punto, status);
					lectura.setFiable(fiable);
					lectura.setId(cursor.getInt(0));
					lectura.setPuntoID(cursor.getInt(10));
					lectura.setFamilia(cursor.getInt(11));
					lecturas.add(lectura);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return lectura;
	}

	/**
	 * Latest reading for a point from any user; the user comes from the row, and familia is not
	 * set.
	 */
	public Lectura getUltimaLecturaPunto(int punto_id) {
		this.db = dbhelper.getReadableDatabase();
		ArrayList<Lectura> lecturas = new ArrayList<Lectura>();
		Lectura lectura = null;
		String consulta = "SELECT id, etiqueta_id, fecha, fechaGMT, latitud, longitud, estado, nombre, status, fiable, punto_id, usuario FROM lecturas WHERE punto_id = " + punto_id + " order by id desc limit 1";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double lat = cursor.getDouble(4);
					double lon = cursor.getDouble(5);
					int estado = cursor.getInt(6);
					int fiable = cursor.getInt(9);
					String punto = cursor.getString(7);
					String status = cursor.getString(8);
					String user = cursor.getString(11);
					lectura = new Lectura(tagID, fecha, fechaGmt, lat, lon, user, estado, punto, status);
					lectura.setFiable(fiable);
					lectura.setId(cursor.getInt(0));
					lectura.setPuntoID(cursor.getInt(10));
					lecturas.add(lectura);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return lectura;
	}

	/**
	 * The WHERE clause on p.cliente drops readings with no matching point, so the left join
	 * behaves like an inner join. Returns the latest reading at any point of the client, or null.
	 */
	public Lectura getUltimaLecturaCentro(long centro) {
		this.db = dbhelper.getReadableDatabase();
		ArrayList<Lectura> lecturas = new ArrayList<Lectura>();
		Lectura lectura = null;
		String consulta = "SELECT l.id, l.etiqueta_id, l.fecha, l.fechaGMT, l.latitud, l.longitud, l.estado, l.nombre, l.status, l.fiable, l.punto_id, l.usuario FROM lecturas l left join puntos p on p.id = l.punto_id WHERE p.cliente = " + centro + " order by l.id desc limit 1";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double lat = cursor.getDouble(4);
					double lon = cursor.getDouble(5);
					int estado = cursor.getInt(6);
					int fiable = cursor.getInt(9);
					String punto = cursor.getString(7);
					String status = cursor.getString(8);
					String user = cursor.getString(11);
					lectura = new Lectura(tagID, fecha, fechaGmt, lat, lon, user, estado, punto, status);
					lectura.setFiable(fiable);
					lectura.setId(cursor.getInt(0));
					lectura.setPuntoID(cursor.getInt(10));
					lecturas.add(lectura);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return lectura;
	}

	/**
	 * Returns the user's latest reading that is not on a point flagged incidencia = 1, matching by
	 * tag when the reading has one and by punto_id otherwise. If any flagged point has a NULL tag,
	 * NOT IN yields NULL for every tagged reading, and none of them qualify.
	 */
	public Lectura getUltimoPuntoControlLeido(String user) {
		this.db = dbhelper.getReadableDatabase();
		ArrayList<Lectura> lecturas = new ArrayList<Lectura>();
		Lectura lectura = null;
		String consulta = "SELECT id, etiqueta_id, fecha, fechaGMT, latitud, longitud, estado, nombre, status, fiable, punto_id FROM lecturas WHERE usuario = ? and CASE WHEN etiqueta_id is not null THEN (etiqueta_id not in (select tag from puntos where incidencia = 1)) ELSE (punto_id not in (select id from puntos where incidencia = 1)) END order by id desc limit 1";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(user)});
		try {
			if (cursor.moveToFirst()) {
				do {
					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double lat = cursor.getDouble(4);
					double lon = cursor.getDouble(5);
					int estado = cursor.getInt(6);
					int fiable = cursor.getInt(9);
					String punto = cursor.getString(7);
					String status = cursor.getString(8);
					lectura = new Lectura(tagID, fecha, fechaGmt, lat, lon, user, estado, punto, status);
					lectura.setFiable(fiable);
					lectura.setId(cursor.getInt(0));
					lectura.setPuntoID(cursor.getInt(10));
					lecturas.add(lectura);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return lectura;

	}

	/**
	 * Lists the user's readings with estado 0, 2, 3 or 5, newest first, with no time condition.
	 */
	public ArrayList<Lectura> getLecturasPendientes(String user) {
		db = dbhelper.getReadableDatabase();
		ArrayList<Lectura> lecturas = new ArrayList<>();
		Lectura lectura;
		String consulta = "SELECT id, etiqueta_id, fecha, fechaGMT, latitud, longitud, estado, nombre, status, fiable, punto_id FROM lecturas WHERE usuario = ? and estado in (0,2,3,5) order by id desc";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(user)});
		try {
			if (cursor.moveToFirst()) {
				do {
					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double lat = cursor.getDouble(4);
					double lon = cursor.getDouble(5);
					int estado = cursor.getInt(6);
					int fiable = cursor.getInt(9);
					String punto = cursor.getString(7);
					String status = cursor.getString(8);

					lectura = new Lectura(tagID, fecha, fechaGmt, lat, lon, user, estado, punto, status);
					lectura.setFiable(fiable);
					lectura.setPuntoID(cursor.getInt(10));
					lectura.setId(cursor.getInt(0));
					lecturas.add(lectura);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return lecturas;
	}

	/**
	 * Selects unsent readings from all users: estado 0 at once, estado 2 or 5 once inserted more
	 * than 300 seconds ago, and estado 3 after 60 seconds. This is the same filter as
	 * recorreLecturas, with newest first.
	 */
	public ArrayList<Lectura> getLecturasPendientesEnvio() {
		db = dbhelper.getReadableDatabase();
		ArrayList<Lectura> lecturas = new ArrayList<>();
		Lectura lectura;
		String consulta = "SELECT id, etiqueta_id, fecha, fechaGMT, latitud, longitud, estado, nombre, status, fiable, punto_id, usuario FROM lecturas WHERE estado = 0 OR ((estado in (2,5)) AND (DATETIME(fh_insercion, '+300 second') < CURRENT_TIMESTAMP)) OR " +
				"((estado = 3) AND (DATETIME(fh_insercion, '+60 second') < CURRENT_TIMESTAMP))order by id desc";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double lat = cursor.getDouble(4);
					double lon = cursor.getDouble(5);
					int estado = cursor.getInt(6);
					int fiable = cursor.getInt(9);
					String punto = cursor.getString(7);
					String status = cursor.getString(8);
					String user = cursor.getString(11);

					lectura = new Lectura(tagID, fecha, fechaGmt, lat, lon, user, estado, punto, status);
					lectura.setFiable(fiable);
					lectura.setPuntoID(cursor.getInt(10));
					lectura.setId(cursor.getInt(0));
					lecturas.add(lectura);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return lecturas;
	}

	/**
	 * Uses a different timing from getLecturasPendientesEnvio: estado 0 also waits 60 seconds, and
	 * estado 2 is never selected. The readings are built without their id or point id.
	 */
	public ArrayList<Lectura> getLecturasPendientesDeEnvio(String user) {
		ArrayList<Lectura> lecturas = new ArrayList<>();
		db = dbhelper.getReadableDatabase();
		Lectura lectura;
		String consulta = "SELECT id, etiqueta_id, fecha, fechaGMT, latitud, longitud, estado, nombre, status, fh_insercion, CURRENT_TIMESTAMP, estado as current FROM lecturas " +
				"WHERE usuario = ? and ((estado = 0 AND (DATETIME(fh_insercion, '+60 second') < CURRENT_TIMESTAMP)) OR ((estado = 5) AND (DATETIME(fh_insercion, '+300 second') < " +
				"CURRENT_TIMESTAMP)) OR ((estado = 3) AND (DATETIME(fh_insercion, '+60 second') < " +
				"CURRENT_TIMESTAMP))) order by id desc";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(user)});
		try {
			if (cursor.moveToFirst()) {
				do {
					String fhInsercion = cursor.getString(9);
					String fechaActual = cursor.getString(10);
					int estadoActual = cursor.getInt(11);

					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double lat = cursor.getDouble(4);
					double lon = cursor.getDouble(5);
					int estado = cursor.getInt(6);
					String punto = cursor.getString(7);
					String status = cursor.getString(8);

					lectura = new Lectura(tagID, fecha, fechaGmt, lat, lon, user, estado, punto, status);
					lecturas.add(lectura);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return lecturas;
	}

	/**
	 * Sends every pending reading, oldest first; which readings are pending, by estado and age, is
	 * decided by the query. Each reply is handled as in enviaLectura, but a null reply leaves the
	 * row untouched and the loop continues. A -2 reply no longer stops the loop.
	 */
	public void recorreLecturas() {
		db = dbhelper.getWritableDatabase();

		// fh_insercion is compared with CURRENT_TIMESTAMP, which is UTC, so the 60 and 300 second
		// waits assume fh_insercion was stored in UTC.
		String query = "SELECT id, etiqueta_id, fecha, fechaGMT, latitud, longitud, usuario, status, isGPS, fiable, estado, punto_id, familia, portal FROM lecturas WHERE estado = 0 OR ((estado in (2,5)) AND (DATETIME(fh_insercion, '+300 second') < CURRENT_TIMESTAMP)) OR ((estado = 3) AND (DATETIME(fh_insercion, '+60 second') < CURRENT_TIMESTAMP)) order by id asc";
		Cursor cursor = db.rawQuery(query, null);
		try {
			if (cursor.moveToFirst()) {
				String nombrePunto = "";
				do {
					int id = cursor.getInt(0);
					String tagID = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double latitud = cursor.getDouble(4);
					double longitud = cursor.getDouble(5);
					String usuario = cursor.getString(6);
					String status = cursor.getString(7);
					int isGPS = cursor.getInt(8);
					int fiable = cursor.getInt(9);
					int estado = cursor.getInt(10);
					int idPunto = cursor.getInt(11);
					int familia = cursor.getInt(12);
					String portal = cursor.getString(13);

					WebService ws;
					if (tagID == null) {
						ws = new WebService(ctx);
						String resulttmp = ws.enviaLecturaSinTag(user, idPunto, familia, fecha, fechaGmt, latitud, longitud, usuario, status, isGPS, imei, fiable, portal);
						int res;
						if (resulttmp != null) {
							String[] resultParts = resulttmp.split(",");

							// Only the point name is kept from a successful reply here; the point
							// id is updated only in the tagged branch below.
							if (resultParts.length > 1) {
								res = 0;
								nombrePunto = resultParts[1];
							} else {
								res = Integer.parseInt(resulttmp);
							}

							if (res == -2) {
								String update = "UPDATE lecturas SET estado = -1 where id = " + id;
								db.execSQL(update);
								Log.d("Estado lectura", "El estado de la lectura " + id + " ahora es -1");
							} else {
								if (res == 0) { //La lectura se ha enviado correctamente
									String update = "UPDATE lecturas SET estado = 1, nombre = ? where id = " + id;
									db.execSQL(update, new Object[]{nombrePunto});
									Log.d("Estado lectura", "El estado de la lectura " + id + " ahora es 1");
								}
							}
						}
					} else {
						ws = new WebService(ctx);

						String result = ws.enviaLectura(user, tagID, familia, fecha, fechaGmt, latitud, longitud, usuario, status, isGPS, imei, fiable, portal);
						int punto = -1;
						int res;
						if (result != null) {
							String[] resultParts = result.split(",");
							if (resultParts.length > 1) {
								res = 0;
								nombrePunto = resultParts[1];
								if (idPunto == -1) {
									punto = Integer.parseInt(resultParts[2]);
								} else {
									punto = idPunto;
								}
							} else {
								res = Integer.parseInt(result);
								punto = idPunto;
							}

							if (res == -2) {
								String update = "UPDATE lecturas SET estado = -1 where id = " + id;
								db.execSQL(update);
								Log.d("Estado lectura", "El estado de la lectura " + id + " ahora es -1");
							} else {
								if (res == 0) { //La lectura se ha enviado correctamente
									String update = "UPDATE lecturas SET estado = 1, nombre = ?, punto_id = " + punto + " where id = " + id;
									db.execSQL(update, new Object[]{nombrePunto});
									Log.d("Estado lectura", "El estado de la lectura " + id + " ahora es 1");
								}
							}
						}
					}
				} while (cursor.moveToNext());
			} else {
				// Sin lecturas pendientes
				try {
					// When nothing is pending, both main screens are told every reading has been
					// sent; any exception from these static calls is ignored.
					Principal_Servicios.actualizaLecturaEnviada(true);
					Principal_Seguridad.actualizaLecturaEnviada(true);
				} catch (Exception ex) {
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Sends each checklist result with estado 0, using its reading's fecha and usuario, in
	 * reading-id order. Because of the left join, a checklist whose reading was deleted is sent
	 * with NULL fecha and usuario. Reply 0 sets estado 1, -2 sets estado -1, and anything else
	 * leaves it for the next pass.
	 */
	public void recorreCheckLists() {
		db = dbhelper.getWritableDatabase();

		String query = "select c.lectura, c.checklist, l.fecha, l.usuario from checklists_realizados c left join lecturas l on l.id = c.lectura where c.estado = 0 order by c.lectura asc";

		Cursor cursor = db.rawQuery(query, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String checklist = cursor.getString(1);
					String fecha = cursor.getString(2);
					String usuario = cursor.getString(3);

					int res = new WebService(ctx).enviaCheckList(usuario, fecha, checklist);
					if (res == -2) {
						String update = "UPDATE checklists_realizados SET estado = -1 where lectura = " + id;
						db.execSQL(update);
						Log.d("Estado checklist realizado", "El estado de checklist realizado " + id + " ahora es -1");
					} else {
						if (res == 0) { //El checklist se ha enviado correctamente
							String update = "UPDATE checklists_realizados SET estado = 1 where lectura = " + id;
							db.execSQL(update);
							Log.d("Estado checklist realizado", "El estado checklist realizado " + id + " ahora es 1");
						}
					}
				} while (cursor.moveToNext());
			} else {
				// Sends the same all-sent notification as recorreLecturas when no checklist is
				// pending.
				try {
					Principal_Servicios.actualizaLecturaEnviada(true);
					Principal_Seguridad.actualizaLecturaEnviada(true);
				} catch (Exception ex) {
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Sends pending interventions oldest first. Intervencion.newItemFromCursor reads the row of
	 * SELECT *, so it depends on the table's column set. Only reply 0 marks a row sent; other
	 * replies are retried on the next pass.
	 */
	public void recorreIntervenciones() {
		db = dbhelper.getWritableDatabase();

		String query = "SELECT * FROM intervenciones WHERE estado = 0 order by fecha asc";
		Cursor cursor = db.rawQuery(query, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					Intervencion intervencion = Intervencion.newItemFromCursor(cursor);
					WebService ws = new WebService(ctx);

					int res = ws.enviarIntervencion(intervencion);

					if (res == 0) {
						String update = "UPDATE intervenciones SET estado = 1 where id = " + intervencion.getId();
						db.execSQL(update);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Same pattern as recorreIntervenciones, for GPS events.
	 */
	public void recorreEventosGPS() {
		db = dbhelper.getWritableDatabase();

		String query = "SELECT * FROM eventos_gps WHERE estado = 0 order by fecha asc";
		Cursor cursor = db.rawQuery(query, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					Evento_GPS ev = Evento_GPS.newItemFromCursor(cursor);
					WebService ws = new WebService(ctx);

					int res = ws.enviarEventoGPS(ev);

					if (res == 0) {
						String update = "UPDATE eventos_gps SET estado = 1 where id = " + ev.getId();
						db.execSQL(update);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Sends pending SOS alerts with this.imei. Success here is reply 1, not 0, and any other reply
	 * leaves estado 0 so the alert is retried.
	 */
	public void recorreSOS() {
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT id, fecha, usuario, latitud, longitud, origen FROM AlertasSOS WHERE estado = 0";
		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String fecha = cursor.getString(1);
					String user = cursor.getString(2);
					double latitud = cursor.getDouble(3);
					double longitud = cursor.getDouble(4);
					String origen = cursor.getString(5);

					WebService ws = new WebService(ctx);
					int resultado = ws.enviarSOS(user, this.imei, fecha, latitud, longitud, origen);

					if (resultado == 1) { //El SOS se ha enviado
						String update = "UPDATE AlertasSos SET estado = 1 where id = " + id;
						db.execSQL(update);
						Log.d("Estado SOS", "El estado del sos " + id + " ahora es 1");
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Sends pending positions; any reply other than -1 counts as delivered. The row is marked by
	 * its fecha, so every position sharing that fecha string is marked at once. Any exception,
	 * including one from opening the database, is swallowed.
	 */
	public void recorrePosiciones() {
		try {
			db = dbhelper.getWritableDatabase();
			String consulta = "SELECT user, latitud, longitud, precision, fecha FROM Posiciones where estado = 0";
			Cursor cursor = db.rawQuery(consulta, null);
			try {
				if (cursor.moveToFirst()) {
					do {
						Posicion pos = new Posicion(cursor.getString(0), cursor.getDouble(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getString(4));
						WebService ws = new WebService(ctx);
						int resultado = ws.enviarPosicion(pos, imei);

						if (resultado != -1) {
							db.execSQL("update posiciones set estado = 1 where fecha = ?", new Object[]{String.valueOf(pos.getFecha())});
						}
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Resets estado to 0 on rows dated within the last month so the recorre* methods send them
	 * again. Photos are reset regardless of date.
	 */
	public void recuperarDatos() {
		db = dbhelper.getWritableDatabase();
		db.execSQL("update lecturas set estado = 0 where fecha > date('now','-1 month')");
		db.execSQL("update fotos_lecturas set estado = 0");
		db.execSQL("update incidencias set estado = 0 where fecha > date('now','-1 month')");
		db.execSQL("update partes_generados set estado = 0 where fecha > date('now','-1 month')");
		db.execSQL("update observaciones set estado = 0 where fecha > date('now','-1 month')");
		db.execSQL("update posiciones set estado = 0 where fecha > date('now','-1 month')");
	}

	/**
	 * Deletes sent readings (estado 1) inserted more than 60 days ago, and sent incidents more
	 * than 60 days old measured by their fecha.
	 */
	public void eliminaDatosAntiguos() {
		db = dbhelper.getWritableDatabase();
		db.execSQL("delete from lecturas where estado = 1 AND (DATETIME(fh_insercion, '+60 day') < CURRENT_TIMESTAMP)");
		db.execSQL("delete from incidencias where estado = 1 AND (DATETIME(fecha, '+60 day') < CURRENT_TIMESTAMP)");
	}

	/**
	 * Sends pending incidents oldest first. The reply must parse as an int: a non-numeric reply
	 * throws NumberFormatException out of the method after the cursor closes, and the remaining
	 * rows wait for the next call.
	 */
	public void recorreIncidencias() {
		db = dbhelper.getWritableDatabase();

		String query = "SELECT id, descripcion, fecha, fechaGMT, latitud, longitud, usuario, foto, tag, tipo, fiable, urgente, cliente, punto_id, familia FROM incidencias WHERE estado = 0 order by fecha asc";
		Cursor cursor = db.rawQuery(query, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String incidencia = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double latitud = cursor.getDouble(4);
					double longitud = cursor.getDouble(5);
					String usuario = cursor.getString(6);
					String foto = cursor.getString(7);
					String tag = cursor.getString(8);
					int tipo = cursor.getInt(9);
					int fiable = cursor.getInt(10);
					int urgente = cursor.getInt(11);
					int cliente = cursor.getInt(12);
					int punto = cursor.getInt(13);
					int familia = cursor.getInt(14);

					WebService ws = new WebService(ctx);

					String result = ws.enviaIncidencia(usuario, incidencia, fecha, fechaGmt, foto, latitud, longitud, tag, imei, tipo, fiable, urgente, cliente, punto, familia);
					int res = Integer.parseInt(result);

					if (res == 0) {
						String update = "UPDATE incidencias SET estado = 1 where id = " + id;
						db.execSQL(update);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}


	/**
	 * Sends pending reports, collects the ids of those answered 0, and marks them in one UPDATE
	 * after the loop. Example: ids 4 and 7 succeed, so the statement ends with "where id in
	 * (4,7)". If a reply fails to parse mid-loop, the exception skips that UPDATE and none of the
	 * reports sent earlier in this pass are marked.
	 */
	public void recorrePartes() {
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT id, fecha, cliente, user, firma, observaciones FROM PARTES_GENERADOS WHERE estado = 0 order by fecha asc";
		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				String sql = "";
				do {
					int id = cursor.getInt(0);
					String fecha = cursor.getString(1);
					String usuario = cursor.getString(3);
					long cliente = cursor.getLong(2);
					String firma = cursor.getString(4);
					String observaciones = cursor.getString(5);
					WebService ws = new WebService(ctx);
					int resultado = Integer.parseInt(ws.generarParte(usuario, fecha, cliente, observaciones, imei, firma));

					if (resultado == 0) {
						if (!sql.equals("")) {
							sql += "," + id;
						} else {
							sql += id;
						}
					}
				} while (cursor.moveToNext());

				if (!sql.equals("")) {
					sql = "UPDATE partes_generados SET estado = 1 where id in (" + sql + ")";
					db.execSQL(sql);
				}
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Same pattern as recorreIncidencias for item events: a non-numeric reply stops the pass.
	 */
	public void recorreEventosItem() {
		db = dbhelper.getWritableDatabase();

		String query = "SELECT * FROM EVENTOS_ITEM WHERE estado = 0 order by fecha asc";
		Cursor cursor = db.rawQuery(query, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					Evento_Item ev = Evento_Item.newItemFromCursor(cursor);
					WebService ws = new WebService(ctx);
					String result = ws.enviarEventoItem(ev);

					int res = Integer.parseInt(result);
					if (res == 0) {
						String update = "UPDATE eventos_item SET estado = 1 where id = " + ev.getId();
						db.execSQL(update);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

	}


	/**
	 * Removes a point from the to-replace list once it has been replaced.
	 */
	public void puntoSustituido(long idPunto) {
		db = dbhelper.getWritableDatabase();
		db.execSQL("Delete from PuntosSustituir where id = " + idPunto);
	}

	/**
	 * Synchronises clients from the server. It first upserts the placeholder client 0 'Sin
	 * asignar', then upserts each client with an empty fh_baja and deletes each client that has
	 * one. fh_baja must not be null, since equals is called on it.
	 */
	public void actualizaClientes(ArrayList<Cliente> clientes) {
		db = dbhelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("id", 0);
		values.put("nombre", "Sin asignar");
		if (db != null) {
			try {
				db.insertWithOnConflict("Clientes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar Cliente " + ex.getMessage());
			}

			for (int i = 0; i < clientes.size(); i++) {
				if (clientes.get(i).getFh_baja().equals("")) {
					values = new ContentValues();
					values.put("id", clientes.get(i).getId());
					values.put("nombre", clientes.get(i).getNombre());
					if (db != null) {
						try {
							db.insertWithOnConflict("Clientes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
						} catch (Exception ex) {
							Log.e("NFC_Error", "Error al insertar Cliente " + ex.getMessage());
						}
					} else {
						Log.e("NFC_Error", "La base de datos no existe.");
					}
				} else {
					if (db != null) {
						try {
							db.execSQL("delete from clientes where id = " + clientes.get(i).getId());
						} catch (Exception ex) {
							Log.e("NFC_Error", "Error al insertar Cliente " + ex.getMessage());
						}
					} else {
						Log.e("NFC_Error", "La base de datos no existe.");
					}
				}
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

	}

	/**
	 * Upserts checklists by id; checklists absent from the list are not deleted.
	 */
	public void actualizaCheckLists(ArrayList<CheckList> checks) {
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			ContentValues values;
			for (int i = 0; i < checks.size(); i++) {
				values = new ContentValues();
				values.put("id", checks.get(i).getId());
				values.put("nombre", checks.get(i).getNombre());
				values.put("elementos", checks.get(i).getElementosAsString());
				values.put("descripcion", checks.get(i).getDescripcion());
				if (db != null) {
					try {
						db.insertWithOnConflict("Checklists", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					} catch (Exception ex) {
						Log.e("NFC_Error", "Error al insertar Checklists " + ex.getMessage());
					}
				} else {
					Log.e("NFC_Error", "La base de datos no existe.");
				}
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}


	}

	/**
	 * Each item supplies its own ContentValues, so the columns written depend on Item.getValues;
	 * rows are replaced on conflict.
	 */
	public void insertaItems(ArrayList<Item> items) {
		db = dbhelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		if (db != null) {
			for (int i = 0; i < items.size(); i++) {
				values = items.get(i).getValues();
				if (db != null) {
					try {
						db.insertWithOnConflict("Items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					} catch (Exception ex) {
						Log.e("NFC_Error", "Error al insertar Item " + ex.getMessage());
					}
				} else {
					Log.e("NFC_Error", "La base de datos no existe.");
				}
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Returns the row id from insertWithOnConflict, which is -1 if the insert fails inside it. It
	 * returns 0 when an exception is thrown or no database was opened.
	 */
	public long guardaIntervencion(Intervencion intervencion) {
		db = dbhelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		if (db != null) {
			values = intervencion.getValues();
			if (db != null) {
				try {
					return db.insertWithOnConflict("Intervenciones", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception ex) {
					Log.e("NFC_Error", "Error al insertar Item " + ex.getMessage());
				}
			} else {
				Log.e("NFC_Error", "La base de datos no existe.");
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
		return 0;
	}

	/**
	 * Same return rules as guardaIntervencion: row id, -1 from the insert itself, or 0 on
	 * exception.
	 */
	public long guardaEventoGPS(Evento_GPS evento) {
		db = dbhelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		if (db != null) {
			values = evento.getValues();
			if (db != null) {
				try {
					return db.insertWithOnConflict("Eventos_GPS", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception ex) {
					Log.e("NFC_Error", "Error al insertar Evento_GPS " + ex.getMessage());
				}
			} else {
				Log.e("NFC_Error", "La base de datos no existe.");
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
		return 0;
	}

	/**
	 * Stores an item event with estado as given by its values; recorreEventosItem sends only rows
	 * with estado 0.
	 */
	public void insertaEventoItem(Evento_Item eventoItem) {
		db = dbhelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		if (db != null) {
			values = eventoItem.getValues();
			if (db != null) {
				try {
					db.insertWithOnConflict("eventos_item", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception ex) {
					Log.e("NFC_Error", "Error al insertar Evento_Item " + ex.getMessage());
				}
			} else {
				Log.e("NFC_Error", "La base de datos no existe.");
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Replaces the set of clients assigned to a user: it deletes the user's rows, then inserts one
	 * row per client id. The inserts still run if the delete failed.
	 */
	public void insertaClientesUsuario(ArrayList<Integer> clientes, String user) {
		db = dbhelper.getWritableDatabase();

		ContentValues values;
		if (db != null) {
			try {
				db.execSQL("delete from operarios_centros where user = ?", new Object[]{String.valueOf(user)});
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar operarios_centros " + ex.getMessage());
			}
			for (int i = 0; i < clientes.size(); i++) {
				values = new ContentValues();
				values.put("user", user);
				values.put("cliente_id", clientes.get(i));
				if (db != null) {
					try {
						db.insertWithOnConflict("operarios_centros", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					} catch (Exception ex) {
						Log.e("NFC_Error", "Error al operarios_centros " + ex.getMessage());
					}
				} else {
					Log.e("NFC_Error", "La base de datos no existe.");
				}
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Upserts active points and deletes those with fh_baja set; fh_baja must not be null. With
	 * REPLACE the old row is deleted first, so any column not listed here falls back to its
	 * default.
	 */
	public void actualizaPuntos(ArrayList<Punto> puntos) {
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			ContentValues values;
			for (int i = 0; i < puntos.size(); i++) {
				if (puntos.get(i).getFh_baja().equals("")) {
					values = new ContentValues();
					values.put("id", puntos.get(i).getId());
					values.put("familia", puntos.get(i).getFamilia());
					values.put("nombre", puntos.get(i).getNombre());
					values.put("cliente", puntos.get(i).getCliente());
					values.put("tag", puntos.get(i).getTag());
					values.put("incidencia", puntos.get(i).getIncidencia());
					values.put("comentario", puntos.get(i).getInfo());
					values.put("emergente", puntos.get(i).getEmergente());
					values.put("url", puntos.get(i).getUrl());
					values.put("checklist_id", puntos.get(i).getCheckListId());

					try {
						db.insertWithOnConflict("Puntos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					} catch (Exception ex) {
						Log.e("NFC_Error", "Error al insertar Punto " + ex.getMessage());
					}
				} else {
					try {
						db.execSQL("delete from puntos where id = " + puntos.get(i).getId());
					} catch (Exception ex) {
						Log.e("NFC_Error", "Error al insertar Punto " + ex.getMessage());
					}
				}
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

	}

	/**
	 * Moves a point to a new tag. Stored readings that used the point's current tag are rewritten
	 * first, using the tag read before the point row changes, and then the point itself is
	 * updated. Nothing happens if the point id does not exist.
	 */
	public void actualizaTagPunto(String tag, int idPunto) {
		Punto punto = getPuntoFromId(idPunto);
		if (punto != null) {
			String tagActual = punto.getTag();

			db = dbhelper.getWritableDatabase();
			db.execSQL("update lecturas set etiqueta_id = ? where etiqueta_id = ?", new Object[]{String.valueOf(tag), String.valueOf(tagActual)});
			db.execSQL("update puntos set tag = ? where id = " + idPunto, new Object[]{String.valueOf(tag)});
		}
	}

	/**
	 * Detaches the tag from every point that uses it; items keep theirs (borraTagId clears both).
	 */
	public void eliminaTagId(String tagId)
	{
		db = dbhelper.getWritableDatabase();
		db.execSQL("update puntos set tag = null where tag = ?", new Object[]{String.valueOf(tagId)});
	}

	/**
	 * Because of REPLACE, an existing point with this id loses familia, incidencia, comentario and
	 * the other columns not given here, which revert to their defaults.
	 */
	public void insertaPuntoCliente(int id, String tag, String nombre, long clienteID) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("nombre", nombre);
		values.put("cliente", clienteID);
		values.put("tag", tag);

		if (db != null) {
			try {
				db.insertWithOnConflict("Puntos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar Punto " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Clears the to-replace list and refills it from the server list.
	 */
	public void actualizaPuntosSustituir(ArrayList<Punto> puntos) {
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			db.execSQL("delete from PuntosSustituir");
			ContentValues values;
			for (int i = 0; i < puntos.size(); i++) {
				values = new ContentValues();
				values.put("id", puntos.get(i).getId());
				values.put("familia", puntos.get(i).getFamilia());
				values.put("nombre", puntos.get(i).getNombre());
				values.put("cliente", puntos.get(i).getCliente());

				try {
					db.insertWithOnConflict("PuntosSustituir", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception ex) {
					Log.e("NFC_Error", "Error al insertar Punto " + ex.getMessage());
				}
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

	}

	/**
	 * Upserts active users and deletes users with fh_baja set. Deletion is by user name, while the
	 * upsert depends on the table's key; fh_baja must not be null.
	 */
	public void actualizaUsuarios(ArrayList<Usuario> usuarios) {
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			ContentValues values;
			for (int i = 0; i < usuarios.size(); i++) {
				if (usuarios.get(i).getFh_baja().equals("")) {
					values = new ContentValues();
					values.put("id", usuarios.get(i).getId());
					values.put("user", usuarios.get(i).getUser());
					values.put("pass", usuarios.get(i).getPass());
					values.put("crear", usuarios.get(i).getCrear());
					values.put("sustituir", usuarios.get(i).getSustituir());
					values.put("sin_tag", usuarios.get(i).getSin_tag());
					values.put("nombreOper", usuarios.get(i).getOperario());
					values.put("gps", usuarios.get(i).getGps());

					if (db != null) {
						try {
							db.insertWithOnConflict("Usuarios", null, values, SQLiteDatabase.CONFLICT_REPLACE);
						} catch (Exception ex) {
							Log.e("NFC_Error", "Error al insertar Usuario " + ex.getMessage());
						}
					} else {
						Log.e("NFC_Error", "La base de datos no existe.");
					}
				} else {
					try {
						db.execSQL("delete from usuarios where user = ?", new Object[]{String.valueOf(usuarios.get(i).getUser())});
					} catch (Exception ex) {
						Log.e("NFC_Error", "Error al insertar Usuario " + ex.getMessage());
					}
				}
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

	}

	/**
	 * Returns the client's points sorted by name; checklist_id and incidencia are set after
	 * construction.
	 */
	public ArrayList<Punto> getPuntosCliente(long cliente) {
		ArrayList<Punto> arrListPunto = new ArrayList<>();
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT id, familia, nombre, cliente, tag, comentario, emergente, url, checklist_id, incidencia FROM Puntos where cliente = " + cliente + " order by nombre";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					Punto punto = new Punto(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getString(7));
					punto.setCheckListId(cursor.getInt(8));
					punto.setIncidencia(cursor.getInt(9));
					arrListPunto.add(punto);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return arrListPunto;
	}

	/**
	 * Includes the placeholder client 0 written by actualizaClientes, which sorts first by id.
	 */
	public ArrayList<Cliente> getClientes() {
		db = dbhelper.getReadableDatabase();
		ArrayList<Cliente> arrListCliente = new ArrayList<Cliente>();
		String consulta = "SELECT id, nombre FROM Clientes order by id";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					Cliente cli = new Cliente(cursor.getInt(0), cursor.getString(1));
					arrListCliente.add(cli);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return arrListCliente;
	}

	/**
	 * Returns only items of the centre with no fh_baja (NULL or empty); each is built from the
	 * full row.
	 */
	public ArrayList<Item> getItemsCliente(long centro) {
		db = dbhelper.getReadableDatabase();
		ArrayList<Item> arrListItems = new ArrayList<Item>();

		Cursor cursor = db.rawQuery("select * from items where cliente = " + centro + " and (fh_baja is null OR fh_baja = '')", null);
		try {
			if (cursor.moveToFirst()) {
				do {
					Item item = Item.newItemFromCursor(cursor);
					arrListItems.add(item);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return arrListItems;
	}

	/**
	 * Returns only operarios with no fh_baja, sorted by name.
	 */
	public ArrayList<Operario> getOperarios() {
		db = dbhelper.getReadableDatabase();
		ArrayList<Operario> arrListOperario = new ArrayList<Operario>();
		String consulta = "SELECT id, nombre FROM operarios where fh_baja = '' OR fh_baja is null order by nombre";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					Operario oper = new Operario(cursor.getInt(0), cursor.getString(1));
					arrListOperario.add(oper);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return arrListOperario;
	}

	/**
	 * Filtering on o.user makes the left join act as an inner join, so only clients assigned to
	 * the user are returned.
	 */
	public ArrayList<Cliente> getClientesUsuario(String user) {
		db = dbhelper.getReadableDatabase();
		ArrayList<Cliente> arrListCliente = new ArrayList<Cliente>();
		String consulta = "SELECT c.id, c.nombre FROM Clientes c left join operarios_centros o on c.id = o.cliente_id where o.user = ?  order by c.id";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(user)});
		try {
			if (cursor.moveToFirst()) {
				do {
					Cliente cli = new Cliente(cursor.getInt(0), cursor.getString(1));
					arrListCliente.add(cli);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return arrListCliente;
	}

	/**
	 * Applies a confirmed time to a reading in estado 3 or 5 by subtracting 3 (5 becomes 2, 3
	 * becomes 0) and stores fiable as 1 or 0. With a non-empty fecha it also overwrites both dates
	 * and the linked round point's fecha_leido. Together with actualizaStatus, a reading in estado
	 * 5 reaches 0 in either order: 5, 3, 0 or 5, 2, 0. A null fecha throws inside the try and is
	 * only logged.
	 */
	public void insertaFechaLectura(long lectura, String fechaGMT, String fecha, boolean fiable) {
		try {
			int fi = 0;
			if (fiable) {
				fi = 1;
			} else {
				fi = 0;
			}
			db = dbhelper.getWritableDatabase();
			if (!fecha.equals("")) {
				Log.d("Lectura", "La nueva fecha de la lectura " + lectura + " es " + fecha);
				db.execSQL("update lecturas set estado = estado - 3, fechaGMT = ?, fecha = ?, fiable = " + fi + " where id = " + lectura + " and estado in(3,5)", new Object[]{String.valueOf(fechaGMT), fecha});
				db.execSQL("update lecturas_rondas set fecha_leido = ? where idLectura = " + lectura, new Object[]{fecha});
			} else {
				Log.d("Lectura", "No se ha podido obtener la fecha de la lectura " + lectura);
				db.execSQL("update lecturas set estado = estado - 3, fiable = " + fi + " where id = " + lectura + " and estado in(3,5)");
			}
		} catch (Exception ex) {
			Log.e("BD", "Error al cambiar fecha");
		}
	}

	public void cambiarEstadoFiableLectura(long lectura, boolean fiable) {
	}

	/**
	 * Stores the server status text and subtracts 2 from estado unless it is already 1. Example: 2
	 * becomes 0, 3 becomes 1, 5 becomes 3.
	 */
	public void actualizaStatus(long lectura, String status) {
		db = dbhelper.getWritableDatabase();

		// status is placed inside a quoted SQL literal, so a single quote would end the literal
		// early; it is swapped for a backtick first.
		status = status.replaceAll("'", "`");
		db.execSQL("update lecturas set estado = case when estado = 1 then 1 else estado - 2 END, status = '" + status + "' where id = " + lectura);

		// The estado is read back only to log it; nothing is returned.
		String consulta = "SELECT estado from lecturas where id = " + lectura;

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			Log.d("Lectura", "Actualizado status Lectura " + lectura);
			if (cursor.moveToFirst()) {
				do {
					long estadoLectura = cursor.getLong(0);
					Log.d("Lectura", "El estado actual de la lectura " + lectura + " es " + estadoLectura);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Lists, once each and by name, the clients that have at least one point waiting to be
	 * replaced.
	 */
	public ArrayList<Cliente> getClientesSustituir() {
		db = dbhelper.getReadableDatabase();
		ArrayList<Cliente> arrListCliente = new ArrayList<Cliente>();
		String consulta = "SELECT distinct c.id, c.nombre FROM Clientes c left join PuntosSustituir p on p.cliente = c.id where p.cliente is not null order by c.nombre";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					Cliente cli = new Cliente(cursor.getInt(0), cursor.getString(1));
					arrListCliente.add(cli);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return arrListCliente;
	}

	/**
	 * Returns the client with this id, or null.
	 */
	public Cliente getCliente(int id) {
		Cliente cliente = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT id,nombre FROM clientes where id = " + id;

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					cliente = new Cliente(cursor.getInt(0), cursor.getString(1));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return cliente;
	}

	/**
	 * Returns the checklist with this id, or null; elementos is passed on as the stored text.
	 */
	public CheckList getCheckList(int id) {
		CheckList check = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT id,nombre, elementos, descripcion FROM checklists where id = " + id;

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					check = new CheckList(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return check;
	}

	/**
	 * Returns the point's comentario looked up by point id alone, or null if the point or its
	 * comment is missing.
	 */
	public String getInfoPunto(long punto, int familia) {
		String info = null;
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT comentario FROM puntos where id = " + punto;

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					info = cursor.getString(0);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return info;
	}

	/**
	 * Looks up a point by tag and familia; the same tag under another familia is a different
	 * point. If several rows match, the last one read wins.
	 */
	public Punto getPuntoTag(String tagid, int modalidad) {
		Punto punto = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT id,familia,nombre,cliente,tag,incidencia,comentario,emergente,url,checklist_id FROM puntos where tag = ? and familia = " + modalidad;

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(tagid)});
		try {
			if (cursor.moveToFirst()) {
				do {
					// Column 5 (incidencia) is skipped in the constructor and set afterwards, so
					// the indexes here do not run in order.
					punto = new Punto(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(6), cursor.getInt(7), cursor.getString(8));
					punto.setIncidencia(cursor.getInt(5));
					punto.setCheckListId(cursor.getInt(9));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return punto;
	}

	/**
	 * Matches the code against either codigo or codigo_alt, ignoring case, and returns the last
	 * matching item or null.
	 */
	public Item getItemTag(String tagid) {
		Item item = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT * FROM items where upper(codigo) = upper(?) OR upper(codigo_alt) = upper(?)";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(tagid), String.valueOf(tagid)});
		try {
			if (cursor.moveToFirst()) {
				do {
					item = Item.newItemFromCursor(cursor);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return item;
	}

	/**
	 * checklist_id is not selected, so the returned point has no checklist set by this method,
	 * unlike getPuntoTag.
	 */
	public Punto getPuntoFromId(int id) {
		Punto punto = null;
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT id,familia,nombre,cliente,tag,incidencia,comentario,emergente,url FROM puntos where id = " + id;

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					punto = new Punto(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(6), cursor.getInt(7), cursor.getString(8));
					punto.setIncidencia(cursor.getInt(5));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return punto;
	}

	/**
	 * Returns the client's points waiting to be replaced, built with id, familia, name and client
	 * only.
	 */
	public ArrayList<Punto> getPuntosSustituirCliente(long cliente) {
		ArrayList<Punto> arrListPunto = new ArrayList<>();
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT id, familia, nombre, cliente FROM PuntosSustituir where cliente = " + cliente + " order by nombre";

		Cursor cursor = db.rawQuery(consulta, null);
		try {
			if (cursor.moveToFirst()) {
				do {
					arrListPunto.add(new Punto(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3)));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return arrListPunto;
	}

	/**
	 * Inserts or replaces one row. A null db opens the writable database; the marker key, when
	 * present and true, selects replace. The values are copied before the marker is removed, so
	 * the caller's object keeps it. Returns the row id, or -1 when SQLite reports a failure.
	 */
	public long insertOrReplace(ContentValues values, String tabla, SQLiteDatabase db) throws SQLException {
		if (db == null)
			db = dbhelper.getWritableDatabase();

		long rowid = -1;
		boolean replace = false;

		if (values.containsKey(SQL_INSERT_OR_REPLACE)) {
			replace = values.getAsBoolean(SQL_INSERT_OR_REPLACE);
			ContentValues temp = new ContentValues(values);
			temp.remove(SQL_INSERT_OR_REPLACE);
			values = temp;
		}

		if (!replace) {
			rowid = db.insert(tabla, null, values);
		} else {
			rowid = db.replace(tabla, null, values);
		}

		return rowid;
	}

	/**
	 * Returns unprocessed events that start before fecha plus 60 minutes, including ones already
	 * past. For a fecha of 08:00, events starting before 09:00 on that day are returned.
	 */
	public ArrayList<EventoCalendario> getEventosCalendario(String fecha) {
		db = dbhelper.getWritableDatabase();

		ArrayList<EventoCalendario> eventos = new ArrayList<EventoCalendario>();
		String consulta = "SELECT id, control_id, tipo_control, cliente_id, inicio, fin, nombre, color from calendario where procesado = 0 and inicio < DATETIME(?, '+60 minute')";

		Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(fecha)});
		try {
			if (cursor.moveToFirst()) {
				do {
					EventoCalendario evento = new EventoCalendario(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7));
					eventos.add(evento);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return eventos;
	}

	/**
	 * Replaces all stored servers: it deletes them, then inserts each one through insertOrReplace
	 * with getValues(true). If a SQLException is thrown part way, the rows inserted so far stay
	 * and false is returned.
	 */
	boolean guardarServidores(ArrayList<Servidor> servidores) {
		Log.i("CAD", "Guardando " + servidores.size() + " servidores en la bdd local");
		db = dbhelper.getWritableDatabase();
		boolean result = true;

		try {
			db.execSQL("delete from servidores");
			for (Servidor servidor : servidores) {
				insertOrReplace(servidor.getValues(true), "Servidores", db);
			}
		} catch (SQLException ex) {
			Log.e("CAD", "Error al guardar los servidores: " + ex);
			result = false;
		}

		return result;
	}

	/**
	 * Upserts operarios through insertOrReplace without deleting any first; returns false if a
	 * SQLException is thrown.
	 */
	boolean actualizarOperarios(ArrayList<Operario> operarios) {
		Log.i("CAD", "Guardando " + operarios.size() + " operarios en la bdd local");
		db = dbhelper.getWritableDatabase();
		boolean result = true;

		try {
			for (Operario oper : operarios) {
				insertOrReplace(oper.getValues(), "operarios", db);
			}
		} catch (SQLException ex) {
			Log.e("CAD", "Error al guardar los servidores: " + ex);
			result = false;
		}

		return result;
	}

	/**
	 * Returns the server stored for this ip (the last one if several match) or null, logging when
	 * none exists.
	 */
	public Servidor getServidorIp(String ip) {
		db = dbhelper.getWritableDatabase();
		String query = "select * from servidores where ip = ?";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(ip)});
		Servidor servidor = null;
		try {
			if (cursor.moveToFirst()) {
				do {
					servidor = Servidor.newServidorFromCursor(cursor);
					Log.d("CAD", "getServidor -> " + "Servidor: " + servidor.getDominio());
				} while (cursor.moveToNext());
			} else {
				Log.d("CAD", "getServidor -> La ip no existe");
			}
		} catch (SQLException ex) {
			Log.e("CAD", "getServidor", ex);
		} finally {
			cursor.close();
		}

		return servidor;
	}

	/**
	 * Returns all stored servers, or an empty list.
	 */
	public ArrayList<Servidor> getServidores() {
		db = dbhelper.getWritableDatabase();
		String query = "select * from servidores";
		Cursor cursor = db.rawQuery(query, null);
		ArrayList<Servidor> servidores = new ArrayList<Servidor>();

		try {
			if (cursor.moveToFirst()) {
				do {
					servidores.add(Servidor.newServidorFromCursor(cursor));
				} while (cursor.moveToNext());
			} else {
				Log.d("CAD", "getServidor -> la ip no existe");
			}
		} catch (SQLException ex) {
			Log.e("CAD", "getServidor", ex);
		} finally {
			cursor.close();
		}

		return servidores;
	}

	/**
	 * An aggregate query returns one row even on an empty table; the value read from it is
	 * returned, and 0 is kept only if no row is read.
	 */
	public long getMaxIdAcuda() {
		db = dbhelper.getReadableDatabase();
		String consulta = "SELECT max(id) FROM acudas";
		Cursor cursor = db.rawQuery(consulta, null);
		long res = 0;
		if (cursor.moveToFirst()) {
			do {
				res = cursor.getLong(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return res;
	}

	/**
	 * Upserts downloaded acudas; a row that fails is skipped without logging.
	 */
	public void actualizaAcudas(ArrayList<Acuda> acudas) {
		db = dbhelper.getWritableDatabase();

		ContentValues values;
		for (Acuda acuda : acudas) {
			values = acuda.getValues();
			try {
				db.insertWithOnConflict("Acudas", null, values, SQLiteDatabase.CONFLICT_REPLACE);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * iniciaAcuda stores operarioActivo as "<userID>;:;<operario>", so this LIKE prefix selects
	 * the started acudas held by the session user. With user ID 12, the pattern '12;:;%' matches
	 * "12;:;..." but not "112;:;...". Returns null rather than an empty list when none match.
	 */
	public ArrayList<Acuda> getAcudasEnCurso() {
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT * from acudas WHERE estado = 1 and operarioActivo like '" + sesion.getUserID() + ";:;%' ORDER BY fecha ASC";
		Cursor cursor = db.rawQuery(consulta, null);
		ArrayList<Acuda> acudas = null;
		if (cursor.moveToFirst()) {
			acudas = new ArrayList<Acuda>();
			do {
				Acuda acuda = new Acuda(cursor);
				acudas.add(acuda);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return acudas;
	}

	/**
	 * Same as getAcudasEnCurso, limited to one client; null when none match.
	 */
	public ArrayList<Acuda> getAcudasEnCursoCliente(long clienteId) {
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT * from acudas WHERE estado = 1 and cliente = " + clienteId + " and operarioActivo like '" + sesion.getUserID() + ";:;%' ORDER BY fecha ASC";
		Cursor cursor = db.rawQuery(consulta, null);
		ArrayList<Acuda> acudas = null;
		if (cursor.moveToFirst()) {
			acudas = new ArrayList<Acuda>();
			do {
				Acuda acuda = new Acuda(cursor);
				acudas.add(acuda);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return acudas;
	}

	/**
	 * Counts acudas with estado 0 that are assigned to nobody (operario 0) or to the session user.
	 */
	public int countAcudasPendientes() {
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT count(*) from acudas where estado in (0) and operario in (0," + sesion.getUserID() + ")";
		Cursor cursor = db.rawQuery(consulta, null);
		int total = 0;
		if (cursor.moveToFirst()) {
			do {
				total = cursor.getInt(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return total;
	}

	/**
	 * Devuelve el número de acudas que están siendo atendidas por un operario.
	 * El ID del operario que está en la acuda debe coincidir con el parámetro operarioId
	 * El estado de la acuda debe ser 1 (atendida)
	 *
	 * @param operarioID ID del operario.
	 * @return Número de acudas
	 */
	public int countAcudasAceptadasOperario(int operarioID) {
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT operarioActivo FROM acudas WHERE estado in (1)";
		Cursor cursor = db.rawQuery(consulta, null);
		int total = 0;
		if (cursor.moveToFirst()) {
			do {
				// operarioActivo must not be NULL for rows with estado 1, since split is called on
				// it directly.
				String operarioActivo = cursor.getString(0);
				String[] s = operarioActivo.split(";:;");
				int opID = -1;

				// Intentamos obtener el ID del usuario que está resolviendo la acuda
				try {
					// A non-numeric prefix leaves opID at -1, so that row is only counted when
					// operarioID itself is -1.
					opID = Integer.parseInt(s[0]);
				} catch (NumberFormatException ex) {
				}

				if (opID == operarioID) {
					total++;
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return total;
	}

	/**
	 * Returns open acudas (estado 0) for nobody or for the session user, oldest first, or null
	 * when there are none.
	 */
	public ArrayList<Acuda> getAcudasPendientes() {
		db = dbhelper.getWritableDatabase();
		String consulta = "SELECT * from acudas where estado = 0 and operario in (0," + sesion.getUserID() + ") ORDER BY fecha ASC";
		Cursor cursor = db.rawQuery(consulta, null);
		ArrayList<Acuda> acudas = null;
		if (cursor.moveToFirst()) {
			acudas = new ArrayList<Acuda>();
			do {
				Acuda acuda = new Acuda(cursor);
				acudas.add(acuda);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return acudas;
	}

	/**
	 * Marks the acuda taken (estado 1) and records who took it as user ID and operario joined by
	 * ";:;", the format the getAcudasEnCurso queries and countAcudasAceptadasOperario read.
	 */
	public void iniciaAcuda(Acuda acuda) {
		String operarioActivo = sesion.getUserID() + ";:;" + sesion.getOperarioActual();
		db = dbhelper.getWritableDatabase();
		Log.d("iniciaAcuda", "Actualizando acuda, estado = 1, operarioActivo = " + operarioActivo + " (ID acuda: " + acuda.getId() + ")");
		String sql = "UPDATE Acudas set estado = 1, operarioActivo = ? where id = " + acuda.getId();
		Log.d("iniciaAcuda", sql);
		db.execSQL(sql, new Object[]{operarioActivo});
	}

	/**
	 * estado 2 takes the acuda out of the in-progress queries, which select estado 1.
	 */
	public void finalizaAcuda(Acuda acuda) {
		Log.d("finalizaAcuda", "Finalizando acuda" + acuda.getId());
		db = dbhelper.getWritableDatabase();
		db.execSQL("UPDATE Acudas set estado = 2 where id =" + acuda.getId());
	}

	/**
	 * estado -1 removes it from both the pending (estado 0) and in-progress (estado 1) queries
	 * without deleting the row.
	 */
	public void rechazaAcuda(Acuda acuda) {
		db = dbhelper.getWritableDatabase();
		db.execSQL("UPDATE Acudas set estado = -1 where id =" + acuda.getId());
	}

	/**
	 * Removes the acuda row outright, unlike finalizaAcuda and rechazaAcuda, which keep it with a
	 * new estado.
	 */
	public void borraAcuda(long id) {
		db = dbhelper.getWritableDatabase();
		if (db != null)
			db.execSQL("delete from acudas where id = " + id);
		else
			Log.w("borraAcuda", "La base de datos no existe");
	}

	/**
	 * Returns true when the query finds at least one asigns row for the acuda's client that refers
	 * to an Etiquetas row with this tag. For familia 10 that Etiquetas row's id must also equal
	 * the acuda's punto. Query errors are logged and false is returned.
	 */
	public Boolean tagAsignadaAPunto(String tag, Acuda acuda) {
		Boolean resultado = false;
		long cliente = acuda.getCliente();
		int familia = acuda.getFamilia();
		long punto = acuda.getPunto();
		String consulta;
		if (familia == 10) {
			consulta = "SELECT * FROM asigns a WHERE a.TS = 2 AND a.CS = " + cliente + " AND a.CE IN (SELECT ID FROM Etiquetas WHERE tag_id = ? AND id = " + punto + ") AND a.fh = (SELECT MAX(b.fh) " +
					"from asigns b where b.ce = a.ce and b.fh <= a.fh)";
		} else {
			consulta = "SELECT * FROM asigns a WHERE a.TS = 2 AND a.CS = " + cliente + " AND a.CE IN (SELECT ID FROM Etiquetas WHERE tag_id = ?) AND a.fh = (SELECT MAX(b.fh) " +
					"from asigns b where b.ce = a.ce and b.fh <= a.fh)";
		}
		Log.d("tagAsignadaAPunto", consulta);
		db = dbhelper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery(consulta, new String[]{String.valueOf(tag)});
			if (cursor.moveToFirst()) {
				do {
					resultado = true;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex) {
			Log.e("tagAsignadaAPunto", ex.getMessage());
		}

		return resultado;
	}

	/**
	 * Sends pending observations oldest first; the reply must parse as an int, and only 0 marks
	 * the row sent.
	 */
	public void recorreObservaciones() {
		db = dbhelper.getWritableDatabase();

		String query = "SELECT id, texto, fecha, fechaGMT, latitud, longitud, usuario, fotos, fh_lectura FROM observaciones WHERE estado = 0 order by fecha asc";
		Cursor cursor = db.rawQuery(query, null);

		try {
			if (cursor.moveToFirst()) {
				do {
					int id = cursor.getInt(0);
					String texto = cursor.getString(1);
					String fecha = cursor.getString(2);
					String fechaGmt = cursor.getString(3);
					double latitud = cursor.getDouble(4);
					double longitud = cursor.getDouble(5);
					String usuario = cursor.getString(6);
					String fotos = cursor.getString(7);
					String fh_lectura = cursor.getString(8);

					WebService ws = new WebService(ctx);

					String result = ws.enviaObservaciones(usuario, texto, fecha, fechaGmt, fotos, latitud, longitud, fh_lectura);
					int res = Integer.parseInt(result);

					if (res == 0) {
						String update = "UPDATE observaciones SET estado = 1 where id = " + id;
						db.execSQL(update);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Inserts the observation with estado 0 so recorreObservaciones will send it; returns the row
	 * id or -1.
	 */
	public long guardaObservacion(Observacion obs) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("fecha", obs.getFecha());
		values.put("fechaGMT", obs.getFechaGMT());
		values.put("latitud", obs.getLatitud());
		values.put("longitud", obs.getLongitud());
		values.put("texto", obs.getTexto());
		values.put("fotos", obs.getFotos());
		values.put("usuario", obs.getUser());
		values.put("fh_lectura", obs.getFechaLectura());
		values.put("estado", 0);

		long res = -1;
		if (db != null) {
			try {
				res = db.insert("Observaciones", null, values);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar Observaciones " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

		return res;
	}

	/**
	 * Estado "R" marks the item held: estado 1, the since date, and the operario's name and id.
	 * Any other value releases it and clears those fields. operario is only read in the "R"
	 * branch, so it may be null otherwise.
	 */
	public void actualizaItem(int id, String estado, String fechaDesde, Operario operario, String observaciones) {
		String update;
		Object[] args;

		if (estado.equals("R")) {
			update = "update items set estado = 1, fechaDesde = ?, nombrePoseedor = ?, idPoseedor = " + operario.getId() + ", observaciones = ? where id = " + id;
			args = new Object[]{String.valueOf(fechaDesde), String.valueOf(operario.getNombre()), String.valueOf(observaciones)};
		} else {
			update = "update items set estado = 0, fechaDesde = null, nombrePoseedor = '', " + "idPoseedor = 0, observaciones = ? where id = " + id;
			args = new Object[]{String.valueOf(observaciones)};
		}

		db = dbhelper.getWritableDatabase();

		if (db != null) {
			try {
				db.execSQL(update, args);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al actualizar Item " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Detaches a tag from both item code columns and from points. The three updates run in order,
	 * and a failure skips the ones after it.
	 */
	public void borraTagId(String tag)
	{
		String updateCodigo = "UPDATE items set codigo = null where codigo = ?";
		String updateCodigoAlt = "UPDATE items set codigo_alt = null where codigo_alt = ?";
		String updatePuntos = "UPDATE puntos set tag = null where tag = ?";
		Object[] args = new Object[]{String.valueOf(tag)};

		db = dbhelper.getWritableDatabase();

		if (db != null) {
			try {
				db.execSQL(updateCodigo, args);
				db.execSQL(updateCodigoAlt, args);
				db.execSQL(updatePuntos, args);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al actualizar Item " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}
	}

	/**
	 * Stores a checklist result with estado 0 for recorreCheckLists. lectura must be the reading's
	 * row id, since the send query joins on lecturas.id to get the date and user.
	 */
	public long guardarResultadoCheckList(long lectura, String checks) {
		db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("lectura", lectura);
		values.put("checklist", checks);
		values.put("estado", 0);

		long res = -1;
		if (db != null) {
			try {
				res = db.insert("checklists_realizados", null, values);
			} catch (Exception ex) {
				Log.e("NFC_Error", "Error al insertar guardarResultadoCheckList " + ex.getMessage());
			}
		} else {
			Log.e("NFC_Error", "La base de datos no existe.");
		}

		return res;
	}
}
