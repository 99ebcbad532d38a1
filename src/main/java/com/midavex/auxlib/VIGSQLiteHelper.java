/*
 * Creates and upgrades the app's local SQLite database "DBNFC", which holds tables such as
 * Lecturas, Incidencias, Puntos, Usuarios and Control_Rondas. getInstance hands out one shared
 * helper built on the application context. The framework calls onCreate on a new database, which
 * runs every statement in sqlCreate in array order. It calls onUpgrade when the stored schema
 * version is lower than VERSION; that method drops the listed tables, calls Sesion to reset the
 * last login and rebuilds through onCreate, so an upgrade discards the rows of every dropped
 * table.
 */
package com.midavex.auxlib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VIGSQLiteHelper extends SQLiteOpenHelper{

	/**
	 * File name passed to SQLiteOpenHelper; the database is kept under this name in the app's
	 * databases directory, so renaming it opens an empty database and leaves the old file where it
	 * is.
	 */
	private static final String DATABASE_NAME = "DBNFC"; 
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file. Raising it
	 * makes the next open run onUpgrade, which wipes and rebuilds most tables. A value lower than
	 * the stored one goes to onDowngrade, which by default throws.
	 */
	private static final int VERSION = 98;
	/**
	 * Kept for onUpgrade, which needs it to reach Sesion; when built through getInstance it is the
	 * application context.
	 */
	private Context context;
	
	/**
	 * Shared helper, created lazily by getInstance and then kept for the life of the process.
	 */
	private static VIGSQLiteHelper vInstance;
	
	/**
	 * Each call builds a separate helper; code that wants the shared one goes through getInstance.
	 * A null cursorFactory makes queries use the default cursor.
	 */
	public VIGSQLiteHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory){ 
		super(context, DATABASE_NAME, cursorFactory, VERSION); 	
		this.context = context;
	}
	
	/**
	 * synchronized so that two threads calling at once cannot both see null and build two helpers.
	 * Only the first ctx matters: later calls return the existing helper whatever context they
	 * pass.
	 */
	public static synchronized VIGSQLiteHelper getInstance(Context ctx) {

	    /** 
	     * Use the application context so that an Activity's
	     * context is not accidentally leaked.
	     */
	    if (vInstance == null) {
	    	vInstance = new VIGSQLiteHelper(ctx.getApplicationContext(), null);
	    }
	    return vInstance;
	  }

	/**
	 * onCreate runs these statements in array order. Most use IF NOT EXISTS, but Acudas, Items,
	 * eventos_item, checklists, checklists_realizados, intervenciones and eventos_gps do not, so
	 * running them where those tables exist throws; onUpgrade drops each of them first. Composite
	 * keys let one id appear once per familia in Puntos and PuntosSustituir, once per fecha_inicio
	 * in Control_Rondas, and once per checklist in checklists_realizados. Under SQLite's affinity
	 * rules LONG gets NUMERIC affinity, so "id LONG PRIMARY KEY" is a unique key but not a rowid
	 * alias.
	 */
	String[] sqlCreate ={"CREATE TABLE IF NOT EXISTS Lecturas (id INTEGER PRIMARY KEY AUTOINCREMENT, "+  
							     	       "Etiqueta_id TEXT, "+ 
							     	       "nombre TEXT, "+ 
							     	       "fecha datetime, "+ 
							     	       "fechaGMT datetime, "+
							     	       "estado INTEGER, "+ 
							     	       "latitud DOUBLE, "+ 
							     	       "longitud DOUBLE, " +
							     	       "usuario TEXT, "+
							     	       "status TEXT, "+
							     	       "isGPS INTEGER, " +
							     	       "fiable INTEGER, " +
							     	       "fh_insercion DATETIME DEFAULT CURRENT_TIMESTAMP, " +
							     	       "punto_id INTEGER DEFAULT NULL, "+
							     	       "familia INTEGER DEFAULT 10, "+
							     	       "portal TEXT)"
							     	       ,
    						     
						    			   "CREATE TABLE IF NOT EXISTS Incidencias (id INTEGER PRIMARY KEY AUTOINCREMENT, "+  
							     	       "descripcion TEXT, "+ 
							     	       "foto TEXT, "+ 
							     	       "fecha datetime, "+ 
							     	       "fechaGMT datetime, "+
							     	       "estado INTEGER, "+ 
							     	       "latitud DOUBLE, "+ 
							     	       "longitud DOUBLE, " +
							     	       "usuario TEXT, "+
							     	       "tag TEXT, "+
							     	       "tipo INTEGER, " +
							     	       "fiable INTEGER, " +
							     	       "urgente INTEGER, " +
							     	       "cliente INTEGER, " +
							     	       "punto_id INTEGER DEFAULT NULL, "+
							     	       "familia INTEGER DEFAULT 10)"
							     	       ,
    						    
							     	       "CREATE TABLE IF NOT EXISTS Incids (id INTEGER PRIMARY KEY, "+  
								     	       "tipo TEXT, "+
								     	       "tipoID INTEGER, "+
								     	       "ligar_punto INTEGER)"
							     	       ,
    						    
							     	       "CREATE TABLE IF NOT EXISTS Clientes (id LONG PRIMARY KEY, "+   
										   "nombre TEXT)"
										   ,
										   
										   "CREATE TABLE IF NOT EXISTS Puntos (id LONG, "+   
										   "nombre TEXT, "+
										   "cliente INTEGER, "+
										   "tag TEXT, "+
										   "incidencia INT, "+
										   "comentario TEXT, "+
										   "emergente INT DEFAULT 1, "+
										   "url TEXT default null, "+
										   "familia INTEGER DEFAULT 10, "+
										   "checkList_id INTEGER DEFAULT NULL, "+
										   "PRIMARY KEY (id, familia))"
										   ,
										   
										   "CREATE TABLE IF NOT EXISTS PuntosSustituir (id LONG, "+   
											   "nombre TEXT, "+
											   "cliente INTEGER, "+
											   "familia INTEGER DEFAULT 10, "+
											   "PRIMARY KEY (id, familia))"
											   ,
										   
										   "CREATE TABLE IF NOT EXISTS TiposIncidencia (id LONG PRIMARY KEY, "+   
											   "nombre TEXT)"
											   ,
										   
										   
										   "CREATE TABLE IF NOT EXISTS Usuarios (id INT, "+
								    		   "user TEXT PRIMARY KEY, "+
								    		   "pass TEXT, "+
								    		   "crear INT, "+
								    		   "sustituir INT, "+
								    		   "sin_tag INT, " +
								    		   "nombreOper TEXT, " +
								    		   "gps INT)"
								    		   , 
								    		   
								    		   "CREATE TABLE IF NOT EXISTS SosConfig (tipo TEXT, "+   
												   "destino TEXT, "+
												   "mensaje TEXT)"
												   ,
										   
										   
												   "CREATE TABLE IF NOT EXISTS Partes_Generados (id INTEGER PRIMARY KEY AUTOINCREMENT, "+   
												   "fecha DATETIME, "+
												   "cliente INT, "+
												   "user TEXT, " +
												   "observaciones TEXT, " +
												   "firma TEXT, " +
												   "ESTADO INT DEFAULT 0)"
												   ,
												   
												   "CREATE TABLE IF NOT EXISTS AlertasSos (id INTEGER PRIMARY KEY AUTOINCREMENT, "+   
												   "fecha DATETIME, "+
												   "usuario TEXT, "+
												   "estado INTEGER, "+
												   "latitud DOUBLE, "+
												   "longitud DOUBLE, " +
												   "origen TEXT)"
												   ,
										   
								    		   "CREATE TABLE IF NOT EXISTS Control_Novedades (id INTEGER PRIMARY KEY AUTOINCREMENT, "+   
												   "fecha_inicio DATETIME, "+
												   "fecha_fin DATETIME, "+
												   "cliente_id INTEGER, "+
												   "minutos INTEGER, "+
												   "margen INTEGER, " +
												   "ult_contacto DATETIME, " +
												   "prox_contacto DATETIME, " +
												   "punto_id INTEGER, "+
												   "estado INTEGER, " +
												   "sos INTEGER, " +
												   "familia INTEGER DEFAULT 10)"
												   ,
						    			   "CREATE TABLE IF NOT EXISTS Calendario (id INTEGER PRIMARY KEY, "+   
												   "control_id INTEGER, "+
												   "tipo_control TEXT, "+
												   "cliente_id INTEGER, "+
												   "inicio DATETIME, "+
												   "fin DATETIME, " +
												   "procesado INTEGER DEFAULT 0, " +
												   "nombre TEXT, "+
												   "color TEXT)"
												   ,
												   
												   "CREATE TABLE IF NOT EXISTS Control_Rondas (ronda_id INTEGER, "+   
												   "nombre TEXT, "+
												   "fecha_inicio DATETIME, "+
												   "fecha_fin DATETIME, "+
												   "cliente_id INTEGER, "+
												   "minimo INTEGER, " +
												   "maximo INTEGER, "+
												   "margen INTEGER, " +
												   "minimo_punto INTEGER, "+
												   "maximo_punto INTEGER, "+
												   "estado INTEGER, " +
												   "ordenada INTEGER, " +
												   "observaciones TEXT, "+
												   "PRIMARY KEY (ronda_id, fecha_inicio))"
												   ,
												   
								    		   "CREATE TABLE IF NOT EXISTS Lecturas_rondas (id INTEGER PRIMARY KEY AUTOINCREMENT, "+   
												   "ronda_id INTEGER, "+
												   "fecha_inicio DATETIME, "+
												   "fecha_fin DATETIME, "+
												   "fecha_leido DATETIME, "+
												   "punto_id INTEGER, "+
												   "familia INTEGER, "+
												   "orden INTEGER, " +
												   "nombrepunto TEXT, " +
												   "idLectura LONG DEFAULT NULL)"
												   ,
												   
												   
									   			   "CREATE UNIQUE INDEX IF NOT EXISTS lectura_fh ON Lecturas(fecha, usuario)"
									   			   ,
									   			   "CREATE UNIQUE INDEX IF NOT EXISTS cliente_fecha ON Control_Novedades(fecha_inicio,cliente_id)"
									   			   ,
									   			   
									   			   "CREATE TABLE IF NOT EXISTS Posiciones (user TEXT, latitud DOUBLE, longitud DOUBLE, precision DOUBLE, fecha DATETIME, estado INTEGER DEFAULT 0)"
    						    				   ,
									   			   
									   			   "CREATE TABLE IF NOT EXISTS Fotos_Lecturas (lectura_id INTEGER, foto TEXT, estado INTEGER DEFAULT 0)"
									   			   ,
     						    
										    	   "CREATE TABLE IF NOT EXISTS operarios_centros (user TEXT, cliente_id INTEGER)"
										    	   ,
										    	   
										    	   
										    	   "CREATE TABLE IF NOT EXISTS operarios (id INTEGER PRIMARY KEY, nombre TEXT, fh_baja DATETIME DEFAULT NULL)"
										    	   , 
										    	   
										    	   "CREATE TABLE Acudas (id INTEGER PRIMARY KEY, operario LONG, nombreUsuario TEXT, fecha TEXT, hora TEXT, cliente LONG, comentario TEXT, estado INT DEFAULT 0, " +
												   "urgente INT DEFAULT 0, contacto TEXT, nombreCliente TEXT, operarioActivo INT, requiereTag INT DEFAULT 0, "+
										    	   "familia int default 0, punto LONG default 0)"
										    	   ,
										    	   
										    	   "CREATE TABLE IF NOT EXISTS Servidores(ip TEXT PRIMARY KEY, " +
												    "dominio TEXT NOT NULL)"
												    ,
												    
												   "CREATE TABLE IF NOT EXISTS Observaciones (id INTEGER PRIMARY KEY AUTOINCREMENT, "+   
												   "fecha datetime, "+ 
												   "fechaGMT datetime, "+
												   "texto TEXT, " +
												   "fotos TEXT, " +
												   "latitud DOUBLE, "+ 
												   "longitud DOUBLE, " +
												   " usuario TEXT, "+
								    			   "estado INTEGER, " +
								    			   "fh_lectura datetime)"
												   ,
												   
												   "CREATE TABLE Items (id INTEGER PRIMARY KEY, codigo TEXT, codigo_alt TEXT, nombre TEXT, " +
												   		"estado INTEGER, fechaDesde TEXT, nombrePoseedor TEXT, idPoseedor INT DEFAULT 0, " +
												   		"cliente LONG, observaciones TEXT, fh_baja DATETIME)"
												   , 
   
												   "CREATE TABLE eventos_item ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
												   	"item INTEGER, estado INTEGER, tipo TEXT, fecha DATETIME, observaciones TEXT DEFAULT NULL, operario INTEGER, user INTEGER, " +
												   	"firma TEXT)"
												   ,
								    		   
												  "CREATE TABLE checklists ( id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, elementos TEXT, descripcion TEXT)"
												  ,
												  "CREATE TABLE checklists_realizados ( lectura INTEGER, checklist TEXT, "+
												  	  "estado INTEGER DEFAULT 0, "+
												  	  "PRIMARY KEY (lectura, checklist))"
												  ,
												 "CREATE TABLE intervenciones ( id INTEGER PRIMARY KEY AUTOINCREMENT, cliente_id INTEGER, operario_id INTEGER, fecha TEXT, intervencion TEXT, "+
										    	  "tipo TEXT, amenaza INTEGER, denuncia INTEGER, recuperado INTEGER, descripcion TEXT, importe TEXT, observaciones TEXT, "+
										    	  "estado INTEGER DEFAULT 0)" 
										    	  ,
										    	"CREATE TABLE eventos_gps ( id INTEGER PRIMARY KEY AUTOINCREMENT, operario_id INTEGER, fecha TEXT, tipo TEXT, "+
											    	"estado INTEGER DEFAULT 0)" 
								    	};
	
	/**
	 * SQLiteOpenHelper calls this only when the file has no schema version yet, inside a
	 * transaction it opens itself. If any statement throws, the whole creation rolls back, no
	 * version is recorded, and the next open runs onCreate again.
	 */
	@Override 
	public void onCreate(SQLiteDatabase db) { 
		// Order matters for the two unique indexes: each comes after its table. They reject a
		// second Lecturas row with the same fecha and usuario, and a second Control_Novedades row
		// with the same fecha_inicio and cliente_id.
		for (int i=0; i<sqlCreate.length; i++){
			db.execSQL(sqlCreate[i]);
		}
	}

	/**
	 * Called when the stored version is below VERSION, for example a file at 97 opened with
	 * VERSION 98. No data is migrated: the tables below are dropped and the full schema is
	 * recreated. Partes_Generados, Posiciones and Observaciones are not in the list, so they keep
	 * their rows. Because their statements use IF NOT EXISTS, they also keep whatever columns they
	 * already had.
	 */
	@Override 
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) { 
	  // With IF EXISTS each drop does nothing when the table is absent. Dropping a table also
	  // removes its indexes, such as lectura_fh, which onCreate then builds again.
	  db.execSQL("DROP TABLE IF EXISTS Lecturas");
      db.execSQL("DROP TABLE IF EXISTS Fotos_Lecturas");
      db.execSQL("DROP TABLE IF EXISTS Incidencias");
      db.execSQL("DROP TABLE IF EXISTS Incids");
      db.execSQL("DROP TABLE IF EXISTS TiposIncidencia");
      db.execSQL("DROP TABLE IF EXISTS Clientes");
      db.execSQL("DROP TABLE IF EXISTS Control_Novedades");
      db.execSQL("DROP TABLE IF EXISTS Puntos");
      db.execSQL("DROP TABLE IF EXISTS PuntosSustituir");
      db.execSQL("DROP TABLE IF EXISTS Usuarios");
      db.execSQL("DROP TABLE IF EXISTS Referncias"); //MAL NOMBRE TABLA
      db.execSQL("DROP TABLE IF EXISTS SosConfig");
      db.execSQL("DROP TABLE IF EXISTS AlertasSos");
      db.execSQL("DROP TABLE IF EXISTS Calendario");
      // SQLite matches table names without regard to case, so this removes the Lecturas_rondas
      // table that sqlCreate makes; the same holds for acudas and items below.
      db.execSQL("DROP TABLE IF EXISTS Lecturas_Rondas");
      db.execSQL("DROP TABLE IF EXISTS Control_Rondas");
      db.execSQL("DROP TABLE IF EXISTS Servidores");
      db.execSQL("DROP TABLE IF EXISTS operarios_centros");
      db.execSQL("DROP TABLE IF EXISTS acudas");
      db.execSQL("DROP TABLE IF EXISTS operarios");
      db.execSQL("DROP TABLE IF EXISTS eventos_item");
      db.execSQL("DROP TABLE IF EXISTS items");
      db.execSQL("DROP TABLE IF EXISTS checklists");
      db.execSQL("DROP TABLE IF EXISTS checklists_realizados");
      db.execSQL("DROP TABLE IF EXISTS intervenciones");
      db.execSQL("DROP TABLE IF EXISTS eventos_gps");
      
      // Runs after the drops and before the tables are recreated, using the context stored by the
      // constructor.
      Sesion.GetInstance(context).resetUltimoLogin();
      
      //Se crean de nuevo las tablas.
      onCreate(db); 
	}
	
}
