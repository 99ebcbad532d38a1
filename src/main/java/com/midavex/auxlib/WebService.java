/*
 * Wraps the app's SOAP 1.1 calls to its sync server: each network method builds its own request
 * object, envelope and HTTP transport against the URL assembled in the constructor, and most of
 * them send the device identifier and serial number as "imei" and "bd". doLogin authenticates and,
 * on a first login or a recovery, chains the catalog downloads (clients, incident types, points,
 * users, checklists, servers, operators and SOS settings); these parse the reply into entity
 * objects and write them to local storage through CAD, while the get...Fecha variants take a date
 * for later updates. The send methods push readings, incidents, positions, signatures and photos
 * and return the server's answer, or -1 or "-1" when anything along the way throws. Download
 * methods absorb their errors but record them in descargaFallida, which callers read to decide
 * whether the last update date may move forward.
 */
package com.midavex.auxlib;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.util.Log;

import com.midavex.clases.Entidades.Acuda;
import com.midavex.clases.Entidades.ArchivoAdjunto;
import com.midavex.clases.Entidades.CheckList;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Control_Novedades;
import com.midavex.clases.Entidades.Control_Rondas;
import com.midavex.clases.Entidades.EventoCalendario;
import com.midavex.clases.Entidades.Evento_GPS;
import com.midavex.clases.Entidades.Evento_Item;
import com.midavex.clases.Entidades.Firma;
import com.midavex.clases.Entidades.Gestion;
import com.midavex.clases.Entidades.Incid;
import com.midavex.clases.Entidades.IncidenciaCliente;
import com.midavex.clases.Entidades.InfoCliente;
import com.midavex.clases.Entidades.Intervencion;
import com.midavex.clases.Entidades.Item;
import com.midavex.clases.Entidades.Lectura_Ronda;
import com.midavex.clases.Entidades.Operario;
import com.midavex.clases.Entidades.Posicion;
import com.midavex.clases.Entidades.Punto;
import com.midavex.clases.Entidades.Servidor;
import com.midavex.clases.Entidades.TipoIncidencia;
import com.midavex.clases.Entidades.Usuario;
import com.midavex.nfc.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebService {
	
	/**
	 * Used to open content streams for attachments, to read string resources and to build the
	 * extra CAD instances some methods create.
	 */
	private Context ctx;
	/**
	 * Local data access built with the context only; most catalog downloads write through it,
	 * while doLogin, getRonda, getDatosSOS and createTag build their own CAD with serial and user,
	 * and getServidores and getOperarios write to a CAD passed in by the caller.
	 */
	private CAD cad;
	private String URL = "/vignfc-service/vigilant-profesional/v4/servicio.php";
	/**
	 * Used both as the namespace of every request object and as the SOAP action header of every
	 * call; the two values are equal.
	 */
	private final String SOAP_ACTION = "urn:vigilantnfc";
	private final String NAMESPACE = "urn:vigilantnfc";
	/**
	 * Session singleton: the source of server, serial, device ids, user and last login, and the
	 * sink for SOS settings and sync timestamps.
	 */
	private Sesion sesion;
	/**
	 * Read from the session once at construction; doLogin compares it with the first-login
	 * sentinel and overwrites it after a full download.
	 */
	private String ultimoLogin;
	/**
	 * Device identifier sent as "imei" in most requests; falls back to the Android ID when the
	 * session holds no IMEI.
	 */
	private String mImei;
	/**
	 * Session serial number sent as "bd"; it is read once, so a serial changed after construction
	 * only reaches iniciaAcuda and finalizaAcuda, which read the session directly.
	 */
	private String dbname;
	/** Set when one of the downloads swallows an error, so doLogin and the screens' updates keep the last update date. */
	private boolean descargaFallida;
	
	/**
	 * Only ever set to true inside this class and a new instance starts false, so callers check it
	 * on the same instance that ran doLogin or the update downloads.
	 */
	public boolean getDescargaFallida() {
		return descargaFallida;
	}

	/**
	 * Reads everything it needs from the session once; later changes to server, IMEI or last login
	 * in the session are not seen by an existing instance.
	 */
	public WebService(Context context) {
		ctx = context;
		sesion = Sesion.GetInstance(ctx);
		dbname = sesion.getNserie();
		String servidor = sesion.getServidor();
		cad = new CAD(ctx);
		// A default host is used when no server has been configured, so URL is never built from an
		// empty host.
		if (servidor.equals(""))
			servidor = "sync-host.example";
		mImei = sesion.getImei();
		// An empty IMEI is replaced with the Android ID so requests still carry a device
		// identifier.
		if(mImei.equals(""))
		{
			mImei = sesion.getAndroidID();
		}
		ultimoLogin = sesion.getUltimoLogin();
		URL = "https://"+servidor+URL;
	}
	
	/**
	 * Sends credentials plus device, serial and Android version to doLoginModulos and parses the
	 * reply as JSON. Returns null when the call or parsing fails; otherwise returns the server
	 * object, with "actualizar" added only when "resultado" is 0. The nserie argument selects
	 * local storage and the downloads, while the request's "bd" comes from the dbname field.
	 */
	public JSONObject doLogin(String user,String password,String nserie,String androidID)
	{
		SoapObject request = new SoapObject(NAMESPACE, "doLoginModulos");
		
		request.addProperty("user", user);
		request.addProperty("password", password);
		request.addProperty("imei",mImei);
		request.addProperty("androidID",androidID);
		request.addProperty("bd",dbname);
		request.addProperty("vandroid",Build.VERSION.RELEASE);
		//version de la app
		request.addProperty("vapp", "10.1");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		// Login gets 30 seconds, longer than the 10 seconds used for most catalog reads, because
		// it is followed by the whole download chain.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		JSONObject res=null;
		try {
			// Every call here asks the server to close the connection, so each request opens a
			// fresh one.
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			String r = envelope.getResponse().toString();
			// res is assigned before "resultado" is read, so a reply without that key throws
			// inside the try and the parsed object is still returned, with no "actualizar" key.
			res = new JSONObject(r);
			
			//Cargamos los datos sincronizables si el resultado es 0
			if(res.getInt("resultado")==0)
			{
				// This CAD is bound to the serial and user and is used for recovery, cleanup,
				// servers and operators; the catalog methods keep writing through the field cad.
				CAD cadBD = new CAD(ctx,nserie,user);
				// Runs on every successful login, not only the first, so the user's client list is
				// refreshed each time.
				getClientesUser(nserie,user);
				
				//si es el primer login o una recuperación se descargan todos los datos
				if(ultimoLogin.equals("2000-01-01 00:00:00"))
				{
					//incidencias
					getIncidencias(user,nserie);
					//tipos de incidencia
					getTiposIncidencia(user,nserie);
					//clientes
					getClientes(nserie);
					//puntos sustituir
					getPuntosSustituir(nserie);
					//puntos
					getPuntos(nserie);
					//usuarios
					getUsuarios(nserie);
					//lectura recuperar
					if(compruebaRecuperar(nserie)==1)
					{
						cadBD.recuperarDatos();
					}
					//carga CheckLists
					getCheckLists();

					//Borramos datos antiguos
					cadBD.eliminaDatosAntiguos();

					//recibimos los servidores
					getServidores(cadBD);

					//recibimos los operarios
					getOperarios(cadBD,ultimoLogin);

					//datos sos
					getDatosSOS(user,nserie);
					// The login time is formatted at a fixed offset one hour ahead of GMT,
					// whatever the device zone; for example 10:00:00 GMT is stored as 11:00:00.
					Date date = new Date() ;
					SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
					dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
					ultimoLogin = dateFormat.format(date);
					// The session keeps the sentinel if any download failed, so the next login
					// repeats the full download; the field is updated either way but only lives in
					// this instance.
					if (!descargaFallida)
						sesion.setUltimoLogin(ultimoLogin);
					// 0 tells the caller the full download has just been done; 1 in the else
					// branch tells it data already existed and an update is due.
					res.accumulate("actualizar",0);
					
				}
				else
				{
					res.accumulate("actualizar",1);
				}
			}
			
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor");
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Downloads every client as id and name and hands the whole list to actualizaClientes. The
	 * local write happens only after the loop, so one unparsable id aborts the batch and nothing
	 * is written; a null reply leaves local clients untouched.
	 */
	public void getClientes(String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getClientesApp");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			// The reply is cast to a Vector; if it is not one the cast throws and the catch below
			// records the failure.
			Vector<SoapObject> clientes = (Vector<SoapObject>) envelope.getResponse();
			if(clientes!=null)
			{
				ArrayList<Cliente> arrayClientes = new ArrayList<Cliente>();
				for(SoapObject s:clientes)
				{
					int idcliente = Integer.parseInt(s.getProperty("id").toString());
					String nombre = s.getProperty("nombre").toString();
					Cliente c = new Cliente(idcliente, nombre);
					arrayClientes.add(c);
				}
				cad.actualizaClientes(arrayClientes);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}
	/**
	 * Downloads all checklists with id, name, elements and description and replaces the local copy
	 * through actualizaCheckLists; the write happens only after every entry parsed.
	 */
	public void getCheckLists(){
		SoapObject request = new SoapObject(NAMESPACE, "getCheckListsApp");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> checklists = (Vector<SoapObject>) envelope.getResponse();
			if(checklists != null){
				ArrayList<CheckList> arrayCheckList = new ArrayList<>();
				for(SoapObject s:checklists)
				{
					int id = Integer.parseInt(s.getProperty("id").toString());
					String nombre = s.getProperty("nombre").toString();
					String elementos = s.getProperty("elementos").toString();
					String descripcion = s.getProperty("descripcion").toString();
					CheckList checkList = new CheckList(id, nombre,elementos, descripcion );
					arrayCheckList.add(checkList);
				}
				cad.actualizaCheckLists(arrayCheckList);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}
	/**
	 * Same parsing and storage as getCheckLists; the only difference is the extra "fecha" property
	 * sent to getCheckListsFechaApp.
	 */
	public void getCheckListsFecha(String fecha){
		SoapObject request = new SoapObject(NAMESPACE, "getCheckListsFechaApp");
		request.addProperty("imei", mImei);
		request.addProperty("fecha",fecha);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> checklists = (Vector<SoapObject>) envelope.getResponse();
			if(checklists != null){
				ArrayList<CheckList> arrayCheckList = new ArrayList<>();
				for(SoapObject s:checklists)
				{
					int id = Integer.parseInt(s.getProperty("id").toString());
					String nombre = s.getProperty("nombre").toString();
					String elementos = s.getProperty("elementos").toString();
					String descripcion = s.getProperty("descripcion").toString();
					CheckList checkList = new CheckList(id, nombre,elementos, descripcion );
					arrayCheckList.add(checkList);
				}
				cad.actualizaCheckLists(arrayCheckList);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}

	/**
	 * Requests the server list without device or serial properties and without the Connection
	 * header, builds each entry with Servidor.newServidorFromSoapObject and stores them through
	 * the CAD argument rather than the field.
	 */
	public void getServidores(CAD cad)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getServidoresApp");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
			androidHttpTransport.debug = true;
			androidHttpTransport.call(SOAP_ACTION, envelope, headers);
			Vector<SoapObject> servidores = (Vector<SoapObject>) envelope.getResponse();
			if(servidores != null)
			{
				ArrayList<Servidor> listaservidores = new ArrayList<Servidor>();
				for(SoapObject s : servidores)
				{
					Servidor servidor = Servidor.newServidorFromSoapObject(s);
					listaservidores.add(servidor);
				}
				cad.guardarServidores(listaservidores);
			}
		}catch (Exception e){
			descargaFallida = true;
			Log.e("getServidores","GetClientes: No hay conexión con el servidor "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Sends the given date with device and serial and stores each operator's id, name and fh_baja
	 * through the CAD argument. getPropertyAsString is used here instead of
	 * getProperty(...).toString().
	 */
	public void getOperarios(CAD cad, String ultimaFecha)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getOperariosApp");
		request.addProperty("imei", mImei);
		request.addProperty("fecha", ultimaFecha);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
			HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
			androidHttpTransport.debug = true;
			androidHttpTransport.call(SOAP_ACTION, envelope, headers);
			Vector<SoapObject> operarios = (Vector<SoapObject>) envelope.getResponse();
			if(operarios != null)
			{
				ArrayList<Operario> listaoperarios = new ArrayList<Operario>();
				for(SoapObject s : operarios)
				{
					// A non-numeric id throws and abandons the whole list before
					// actualizarOperarios runs.
					Operario operario = new Operario(Integer.parseInt(s.getPropertyAsString("id")),s.getPropertyAsString("nombre"),s.getPropertyAsString("fh_baja"));
					listaoperarios.add(operario);
				}
				cad.actualizarOperarios(listaoperarios);
			}
		}catch (Exception e){
			descargaFallida = true;
			Log.e("getServidores","GetClientes: No hay conexión con el servidor "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the ids of the clients linked to the user and stores them with that user through
	 * insertaClientesUsuario.
	 */
	public void getClientesUser(String nserie, String user)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getClientesUsuarioApp");
		request.addProperty("imei", mImei);
		request.addProperty("user", user);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			// The reply is read as a list of strings, each parsed into an Integer; for example "7"
			// becomes 7, and any non-numeric entry aborts the insert.
			Vector<String> clientesUser = (Vector<String>) envelope.getResponse();
			if(clientesUser!=null)
			{
				ArrayList<Integer> arrayClientesUser = new ArrayList<Integer>();
				for(int i=0;i<clientesUser.size();i++)
				{
					Integer idcliente = Integer.parseInt(clientesUser.get(i));
					arrayClientesUser.add(idcliente);
				}
				cad.insertaClientesUsuario(arrayClientesUser,user);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}
	
	/**
	 * Like getClientes but sends "fecha" and also reads fh_baja into each Cliente before the same
	 * actualizaClientes call.
	 */
	public void getClientesFecha(String nserie, String fecha)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getClientesFechaApp");
		request.addProperty("imei", mImei);
		request.addProperty("fecha", fecha);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> clientes = (Vector<SoapObject>) envelope.getResponse();
			if(clientes!=null)
			{
				ArrayList<Cliente> arrayClientes = new ArrayList<Cliente>();
				for(SoapObject s:clientes)
				{
					int idcliente = Integer.parseInt(s.getProperty("id").toString());
					String nombre = s.getProperty("nombre").toString();
					Cliente c = new Cliente(idcliente, nombre);
					c.setFh_baja(s.getProperty("fh_baja").toString());
					arrayClientes.add(c);
				}
				cad.actualizaClientes(arrayClientes);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}
	
	/**
	 * Returns the InfoCliente built from the reply object, or null when the call or construction
	 * throws.
	 */
	public InfoCliente getInfoCliente(long idCliente)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getInfoCliente");
		request.addProperty("imei", mImei);
		request.addProperty("idCliente", idCliente);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		InfoCliente res = null;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			SoapObject rs = (SoapObject)envelope.getResponse();
			res = new InfoCliente(rs);
		} catch (Exception e) {
			Log.e("WebService","[getInfoCliente] No hay conexión con el servidor -> "+e.toString());
			res=null;
		}
		return res;
	}
	
	/**
	 * Returns the client's incidents for the given point; the list is never null, and is empty
	 * when the call fails. Entries parsed before a failure stay in the returned list, since each
	 * is added as it is built.
	 */
	public ArrayList<IncidenciaCliente> getIncidenciasCliente(long idCliente, int puntoID, String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getIncidenciasClienteApp");
		request.addProperty("imei", mImei);
		request.addProperty("idCliente", idCliente);
		request.addProperty("puntoId", puntoID);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		ArrayList<IncidenciaCliente> res = new ArrayList<IncidenciaCliente>();
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> incidenciasCliente = (Vector<SoapObject>) envelope.getResponse();
			// A null reply makes this loop throw, which the catch turns into the empty list.
			for(SoapObject inc:incidenciasCliente)
			{
				int idIncid = Integer.parseInt(inc.getProperty("id").toString());
				String tipo = inc.getProperty("categoria").toString();
				String descripcion = inc.getProperty("nombre").toString();
				String observaciones = inc.getProperty("detalles").toString();
				String nombre = inc.getProperty("autor").toString();
				String fecha = inc.getProperty("fecha").toString();
				String foto = inc.getProperty("fotos").toString();
				// When the reply has no "punto" the localized not-specified text is shown instead.
				String sPuntoNombre = ctx.getString(R.string.punto_no_especificado);
				if((inc.getProperty("punto")!=null))
				{
					sPuntoNombre = inc.getProperty("punto").toString();
				}
				IncidenciaCliente I = new IncidenciaCliente(idIncid, fecha, tipo, descripcion, observaciones, idCliente,sPuntoNombre,  nombre, foto);
				res.add(I);
			}
		} catch (Exception e) {
			Log.e("WebService","[getInfoCliente] No hay conexión con el servidor -> "+e.toString());
		}
		return res;
	}
	
	/**
	 * Returns the follow-ups of one incident, empty on failure; sends no device identifier.
	 */
	public ArrayList<Gestion> getGestionesIncidencia(long idIncid)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getGestionesIncidenciaApp");
		request.addProperty("idIncid",idIncid);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		ArrayList<Gestion> res = new ArrayList<Gestion>();
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> listaGestiones = (Vector<SoapObject>) envelope.getResponse();
			for(SoapObject gestion:listaGestiones)
			{
				int id = Integer.parseInt(gestion.getProperty("id").toString());
				String comentario = gestion.getProperty("comentario").toString();
				String archivos = gestion.getProperty("archivos").toString();
				String autor = gestion.getProperty("autor").toString();
				// ult_actualizacion goes into fecha and the reply's "fecha" into fechaCreacion,
				// matching the Gestion constructor's order.
				String fecha = gestion.getProperty("ult_actualizacion").toString();
				String fechaCreacion = gestion.getProperty("fecha").toString();
				int estado = Integer.parseInt(gestion.getProperty("estado").toString());
				Gestion g = new Gestion(id, comentario, archivos, autor, estado, fechaCreacion, fecha);
				res.add(g);
			}
		} catch (Exception e) {
			Log.e("WebService","[getGestionesIncidencia] No hay conexión con el servidor -> "+e.toString());
		}
		return res;
	}

	/**
	 * Downloads all users with their password, operator name and four integer permission flags and
	 * replaces local users through actualizaUsuarios.
	 */
	public void getUsuarios(String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getUsuariosApp");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> usuarios = (Vector<SoapObject>) envelope.getResponse();
			if(usuarios!=null)
			{
				ArrayList<Usuario> arrayUsuarios = new ArrayList<Usuario>();
				for(SoapObject s:usuarios)
				{
					String user = s.getProperty("user").toString();
					String pass = s.getProperty("pass").toString();
					String nombre = s.getProperty("nombreOper").toString();
					// crear, sustituir, sin_tags and req_gps arrive as numeric strings; any
					// non-numeric one aborts the whole list.
					int crear = Integer.parseInt(s.getProperty("crear").toString());
					int sustituir = Integer.parseInt(s.getProperty("sustituir").toString());
					int sin_tags = Integer.parseInt(s.getProperty("sin_tags").toString());
					int req_gps = Integer.parseInt(s.getProperty("req_gps").toString());
					int id = Integer.parseInt(s.getProperty("id").toString());
					Usuario u = new Usuario(id,user, pass, crear, sustituir,sin_tags,req_gps);
					u.setOperario(nombre);
					arrayUsuarios.add(u);
				}
				cad.actualizaUsuarios(arrayUsuarios);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}
	
	/**
	 * Identical to getUsuarios except that it calls getUsuariosFechaApp with the extra "fecha"
	 * property.
	 */
	public void getUsuariosFecha(String nserie, String fecha)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getUsuariosFechaApp");
		request.addProperty("imei", mImei);
		request.addProperty("fecha", fecha);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> usuarios = (Vector<SoapObject>) envelope.getResponse();
			if(usuarios!=null)
			{
				ArrayList<Usuario> arrayUsuarios = new ArrayList<Usuario>();
				for(SoapObject s:usuarios)
				{
					String user = s.getProperty("user").toString();
					String pass = s.getProperty("pass").toString();
					String nombre = s.getProperty("nombreOper").toString();
					int crear = Integer.parseInt(s.getProperty("crear").toString());
					int sustituir = Integer.parseInt(s.getProperty("sustituir").toString());
					int sin_tags = Integer.parseInt(s.getProperty("sin_tags").toString());
					int req_gps = Integer.parseInt(s.getProperty("req_gps").toString());
					int id = Integer.parseInt(s.getProperty("id").toString());
					Usuario u = new Usuario(id,user, pass, crear, sustituir,sin_tags,req_gps);
					u.setOperario(nombre);
					arrayUsuarios.add(u);
				}
				cad.actualizaUsuarios(arrayUsuarios);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}
	
	/**
	 * Downloads the points available for substitution with id, family, name and client only,
	 * stored apart from regular points through actualizaPuntosSustituir.
	 */
	public void getPuntosSustituir(String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getPuntosSustituirApp");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> puntoss = (Vector<SoapObject>) envelope.getResponse();
			if(puntoss!=null)
			{
				ArrayList<Punto> arrayPuntos = new ArrayList<Punto>();
				for(SoapObject s:puntoss)
				{
					int id = Integer.parseInt(s.getProperty("id").toString());
					int familia = Integer.parseInt(s.getProperty("familia").toString());
					String nombre = s.getProperty("nombre").toString();
					int cliente = Integer.parseInt(s.getProperty("cliente").toString());
					Punto p = new Punto(id, familia, nombre, cliente);
					arrayPuntos.add(p);
				}
				cad.actualizaPuntosSustituir(arrayPuntos);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}

	/**
	 * Downloads all points with tag, comment and popup flag; "url" and "checklist_id" are optional
	 * and left unset when absent, while "incidencia" is required and a missing one aborts the
	 * list.
	 */
	public void getPuntos(String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getPuntosApp");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> puntoss = (Vector<SoapObject>) envelope.getResponse();
			if(puntoss!=null)
			{
				ArrayList<Punto> arrayPuntos = new ArrayList<Punto>();
				for(SoapObject s:puntoss)
				{
					int id = Integer.parseInt(s.getProperty("id").toString());
					int familia = Integer.parseInt(s.getProperty("familia").toString());
					String nombre = s.getProperty("nombre").toString();
					int cliente = Integer.parseInt(s.getProperty("cliente").toString());
					String tag = s.getProperty("tag").toString();
					String comentario = s.getProperty("comentario").toString();
					int emergente = Integer.parseInt(s.getProperty("emergente").toString());
					// Stays null when the reply omits "url".
					String url = null;
					if(s.getProperty("url")!=null)
					{
						url = s.getProperty("url").toString();
					}
					Punto p = new Punto(id, familia, nombre, cliente,tag,comentario,emergente, url);
					p.setIncidencia(Integer.parseInt(s.getProperty("incidencia").toString()));
					if(s.getProperty("checklist_id") !=null)
					{
						p.setCheckListId(Integer.parseInt(s.getProperty("checklist_id").toString()));
					}
					arrayPuntos.add(p);
				}
				cad.actualizaPuntos(arrayPuntos);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}
	
	/**
	 * Like getPuntos but sends "fecha" and also reads fh_baja; fh_baja is required here, so an
	 * entry without it aborts the update.
	 */
	public void getPuntosFecha(String nserie, String fecha)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getPuntosFechaApp");
		request.addProperty("imei", mImei);
		request.addProperty("fecha", fecha);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;

		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> puntoss = (Vector<SoapObject>) envelope.getResponse();
			if(puntoss!=null)
			{
				ArrayList<Punto> arrayPuntos = new ArrayList<Punto>();
				for(SoapObject s:puntoss)
				{
					int id = Integer.parseInt(s.getProperty("id").toString());
					int familia = Integer.parseInt(s.getProperty("familia").toString());
					String nombre = s.getProperty("nombre").toString();
					int cliente = Integer.parseInt(s.getProperty("cliente").toString());
					String tag = s.getProperty("tag").toString();
					String comentario = s.getProperty("comentario").toString();
					int emergente = Integer.parseInt(s.getProperty("emergente").toString());
					String foto = null;
					if(s.getProperty("url") != null)
					{
						foto = s.getProperty("url").toString();
					}
					Punto p = new Punto(id, familia, nombre, cliente,tag,comentario,emergente,foto);
					p.setIncidencia(Integer.parseInt(s.getProperty("incidencia").toString()));
					p.setFh_baja(s.getProperty("fh_baja").toString());
					if(s.getProperty("checklist_id") !=null)
					{
						p.setCheckListId(Integer.parseInt(s.getProperty("checklist_id").toString()));
					}
					arrayPuntos.add(p);
				}
				cad.actualizaPuntos(arrayPuntos);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}
	
	/**
	 * Returns the running news-control settings for idControl, or null when the server sends none
	 * or the call fails; the sos flag is set after construction because the constructor does not
	 * take it.
	 */
	public Control_Novedades getNovedades(String nserie, int idControl)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getControlNovedadesApp");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		request.addProperty("idControl",idControl);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		Control_Novedades res = null;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			SoapObject novedades = (SoapObject) envelope.getResponse();
			if(novedades != null)
			{
				Log.d("Novedades","hay novedades em curso");
				int minutos = Integer.parseInt(novedades.getProperty("minutos").toString());
				int margen = Integer.parseInt(novedades.getProperty("margen").toString());
				int puntoIntervalo = Integer.parseInt(novedades.getProperty("punto_id").toString());
				int clienteId = Integer.parseInt(novedades.getProperty("cliente_id").toString());
				int lectorId = Integer.parseInt(novedades.getProperty("lector_id").toString());
				int sos = Integer.parseInt(novedades.getProperty("sos").toString());
				res = new Control_Novedades(idControl, minutos, clienteId, margen, puntoIntervalo, lectorId);
				res.setSos(sos);
			}
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor");
		}
		return res;
	}
	
	/**
	 * Fetches a round's settings and readings for a calendar event and stores both locally.
	 * Returns -1 on failure, on a null reply, or when insertaRonda returns 0 or less; otherwise
	 * returns what insertaLecturasRonda returns.
	 */
	public long getRonda(String nserie, EventoCalendario e)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getControlRondasApp");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		request.addProperty("idControl",e.getControl_id());
		request.addProperty("inicio",e.getFecha_inicio());
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		long res=-1;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			SoapObject control_ronda = (SoapObject) envelope.getResponse();
			if(control_ronda != null)
			{
				int idControl_Rondas = Integer.parseInt(control_ronda.getProperty("ronda_id").toString());
				int tiempoMinimo = Integer.parseInt(control_ronda.getProperty("tiempoMinimo").toString());
				int tiempoMaximo = Integer.parseInt(control_ronda.getProperty("tiempoMaximo").toString());
				int tiempoMinimoPunto = Integer.parseInt(control_ronda.getProperty("tiempoMinimoPunto").toString());
				int tiempoMaximoPunto = Integer.parseInt(control_ronda.getProperty("tiempoMaximoPunto").toString());
				int margen = Integer.parseInt(control_ronda.getProperty("margen").toString());
				int ordenada = Integer.parseInt(control_ronda.getProperty("ordenada").toString());
				int clienteId = Integer.parseInt(control_ronda.getProperty("cliente_id").toString());
				String nombre = control_ronda.getProperty("nombre").toString();
				String observaciones = control_ronda.getProperty("observaciones").toString();
				String fechaInicio = e.getFecha_inicio();
				String fechaFin = e.getFecha_fin();
				// The readings come nested in the reply under "lecturas"; each becomes a
				// Lectura_Ronda keyed by the event's control id and its start and end dates.
				Vector<SoapObject> lecturas = (Vector<SoapObject>) control_ronda.getProperty("lecturas");
				ArrayList<Lectura_Ronda> lecturasRonda = new ArrayList<Lectura_Ronda>();
				for(SoapObject s:lecturas)
				{
					int punto_id = Integer.parseInt(s.getProperty("punto_id").toString());
					int familia = Integer.parseInt(s.getProperty("familia").toString());
					String nombre_punto = s.getProperty("nombrepunto").toString();
					String fecha_leido = s.getProperty("fecha_leido").toString();
					int orden = Integer.parseInt(s.getProperty("orden").toString());
					Lectura_Ronda lectura = new Lectura_Ronda(e.getControl_id(), e.getFecha_inicio(), e.getFecha_fin(), orden, punto_id, familia, nombre_punto, fecha_leido);
					lecturasRonda.add(lectura);
				}
				Control_Rondas ronda = new Control_Rondas(idControl_Rondas, nombre, fechaInicio, fechaFin, ordenada, tiempoMinimo, tiempoMaximo, tiempoMinimoPunto, tiempoMaximoPunto, margen, clienteId, observaciones);
				CAD cadl = new CAD(ctx);
				// Readings are inserted only after the round row succeeds, so a failed round
				// insert leaves no orphan readings.
				long resRonda = cadl.insertaRonda(ronda);
				if(resRonda>0)
				{
					res = cadl.insertaLecturasRonda(ronda, lecturasRonda);
				}
			}
		} catch (Exception ee) {
			Log.e("WebService","No hay conexión con el servidor");
		}
		return res;
	}
	
	/**
	 * Returns the client's calendar events from the given date; null when the call fails or the
	 * server sends nothing.
	 */
	public ArrayList<EventoCalendario> getCalendario(String nserie, long idCliente, String fecha)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getCalendarioClienteApp");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		request.addProperty("idCliente",idCliente);
		request.addProperty("fecha",fecha);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		ArrayList<EventoCalendario> calendario = null;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> eventosCalendario = (Vector<SoapObject>) envelope.getResponse();
			if(eventosCalendario != null)
			{
				calendario = new ArrayList<EventoCalendario>();
				for(SoapObject s:eventosCalendario)
				{
					Log.d("Calendario","hay eventos en el calendario");
					int id = Integer.parseInt(s.getProperty("id").toString());
					String fecha_inicio = s.getProperty("fecha_inicio").toString();
					String fecha_fin = s.getProperty("fecha_fin").toString();
					String tipoControl = s.getProperty("tipo_control").toString();
					int cliente_id = Integer.parseInt(s.getProperty("cliente_id").toString());
					int control_id = Integer.parseInt(s.getProperty("control_id").toString());
					String nombre = s.getProperty("nombre").toString();
					String color = s.getProperty("color").toString();
					EventoCalendario eventoCalendario = new EventoCalendario(id, control_id, tipoControl, cliente_id, fecha_inicio, fecha_fin, nombre, color);
					calendario.add(eventoCalendario);
				}
			}
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor");
		}
		return calendario;
	}
	
	/**
	 * Stores the emergency (E), health (S) and L alert targets, then sets up inactivity monitoring
	 * from HM. The stored SOS configuration is cleared first, so a section missing from the reply
	 * leaves no row for that type.
	 */
	public void getDatosSOS(String user, String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getConfigSosApp");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			SoapObject datosSOS = (SoapObject) envelope.getResponse();
			if(datosSOS != null)
			{
				CAD cadl = new CAD(ctx,nserie,user);
				String destino;
				cadl.borraConfigSOS();
				SoapObject emergencias = (SoapObject) datosSOS.getProperty("E");
				// destino is reset before each section so a value from one section never leaks
				// into the next.
				destino = "";
				if(emergencias != null)
				{
					destino = (emergencias.getProperty("destino")!=null ? emergencias.getProperty("destino").toString() : "");
					String mensaje = (emergencias.getProperty("mensaje")!=null ? emergencias.getProperty("mensaje").toString() : "");
					cadl.guardaConfigSos("E", destino, mensaje);
				}
				SoapObject sanitario = (SoapObject) datosSOS.getProperty("S");
				destino = "";
				if(sanitario != null)
				{
					destino = (sanitario.getProperty("destino")!=null ? sanitario.getProperty("destino").toString() : "");
					String mensaje = (sanitario.getProperty("mensaje")!=null ? sanitario.getProperty("mensaje").toString() : "");
					cadl.guardaConfigSos("S", destino, mensaje);
				}
				SoapObject verbal = (SoapObject) datosSOS.getProperty("L");
				destino = "";
				if(verbal != null)
				{
					destino = (verbal.getProperty("destino")!=null ? verbal.getProperty("destino").toString() : "");
					String mensaje = "";
					// The L alert is stored with a destination and an empty message.
					cadl.guardaConfigSos("L", destino, mensaje);
				}
				
				//datos de control de jornada
				int hm = Integer.parseInt(datosSOS.getProperty("HM").toString());
				
				String hInicio = "";
				String hFinal = "";
				// For example HM 5 turns inactivity on with time 5 and reads the SOS window if
				// INI_SOS is present; HM 2 turns it off with time 0.
				if(hm >= 3)
				{
					// When INI_SOS is present FIN_SOS is read too; without INI_SOS both window
					// ends are stored as empty strings.
					if(datosSOS.getProperty("INI_SOS") != null)
					{
						hInicio = datosSOS.getProperty("INI_SOS").toString();
						hFinal = datosSOS.getProperty("FIN_SOS").toString();
					}
					sesion.setTiempoInactividad(hm);
					sesion.setInactividad(true);
				}
				else
				{
					sesion.setInactividad(false);
					sesion.setTiempoInactividad(0);

				}
				sesion.setInicioSOS(hInicio);
				sesion.setFinSOS(hFinal);
				Log.d("prueba","prueba");
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}
	
	/**
	 * Sends one GPS position with coordinates and precision as strings. Returns the server's
	 * integer reply, or -1 when the call fails or the reply is not a number.
	 */
	public int enviarPosicion(Posicion p, String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "sendPositionApp");
		request.addProperty("user", p.getUser());
		request.addProperty("latitud", String.valueOf(p.getLatitud()));
		request.addProperty("longitud", String.valueOf(p.getLongitud()));
		request.addProperty("precision",String.valueOf(p.getPrecision()));
		request.addProperty("fecha", p.getFecha());
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		int res = -1;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			String r = envelope.getResponse().toString();
			res = Integer.parseInt(r);
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor");
		}
		return res;
	}

	/**
	 * Sends a follow-up to an incident with optional attachments. Returns the server's integer, or
	 * -1 if anything throws, including reading an attachment, so no partial submission is made.
	 */
	public int enviaGestion(int incidenciaID, String detalles,String fecha,double lat,double lon,
			ArrayList<ArchivoAdjunto> adjuntos)
	{
		int res=-1;
		try {
		SoapObject request = new SoapObject(NAMESPACE, "enviaGestionApp");
		request.addProperty("user",sesion.getUser());
		request.addProperty("idIncidencia",incidenciaID);
		request.addProperty("detalles", detalles);
		request.addProperty("latitud",String.valueOf(lat));
		request.addProperty("longitud", String.valueOf(lon));
		request.addProperty("fecha", fecha);
		request.addProperty("delegacion", sesion.getDelegacion());
		request.addProperty("bd", dbname);
			// Attachments are numbered from 0: two files become f0 and n0, then f1 and n1, each
			// pairing file bytes with its name.
			if(adjuntos!=null && adjuntos.size()>0)
			{
				for(int i=0;i<adjuntos.size();i++)
				{
					InputStream is;
					// Virtual documents have no direct byte stream, so they are opened through a
					// typed stream instead of openInputStream.
					if(isVirtualFile(adjuntos.get(i).getUri())) {
						is = getInputStreamForVirtualFile(adjuntos.get(i).getUri());
					}
					else
					{
						is = ctx.getContentResolver().openInputStream(adjuntos.get(i).getUri());
                	}
					byte[] bytes = streamToBytes(is);
					is.close();
					request.addProperty("f"+i, bytes);
					request.addProperty("n"+i, adjuntos.get(i).getNombre());
				}
			}
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			(new MarshalBase64()).register(envelope);
			envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
		androidHttpTransport.call(SOAP_ACTION, envelope,headers);
		String r = envelope.getResponse().toString();
		res = Integer.parseInt(r);
	} catch (Exception e) {
		res=-1;
			Log.e("WebService", "No hay conexión con el servidor");
		}
		return res;
	}
	
	/**
	 * Sends a tag reading to sendReadingFiable and returns the server's reply text, or "-1" on
	 * failure. comentario must not be null; an empty one is sent as a null "status". urgente
	 * travels as "isGPS".
	 */
	public String enviaLectura(String user, String tagId, int familia, String fhLocal,
			String fhGMT, double latitud, double longitud, String usuario,String comentario,
			int urgente,String reserva,int fiable,String url)
	{
		SoapObject request;
		if(!comentario.equals(""))
		{
			request = new SoapObject(NAMESPACE, "sendReadingFiable");
			request.addProperty("user", user);
			request.addProperty("tagId", tagId);
			request.addProperty("familia",familia);
			request.addProperty("fhLocal", fhLocal);
			request.addProperty("fhGMT",fhGMT);
			request.addProperty("latitud",String.valueOf(latitud));
			request.addProperty("longitud",String.valueOf(longitud));
			request.addProperty("usuario",usuario);
			request.addProperty("status",comentario);
			request.addProperty("imei",mImei);
			request.addProperty("bd",dbname);
			request.addProperty("isGPS", urgente);
			request.addProperty("fiable",fiable);
			request.addProperty("portal",url);
		}
		else
		{
			request = new SoapObject(NAMESPACE, "sendReadingFiable");
			request.addProperty("user", user);
			request.addProperty("tagId", tagId);
			request.addProperty("familia",familia);
			request.addProperty("fhLocal", fhLocal);
			request.addProperty("fhGMT",fhGMT);
			request.addProperty("latitud",String.valueOf(latitud));
			request.addProperty("longitud",String.valueOf(longitud));
			request.addProperty("usuario",usuario);
			request.addProperty("status", null);
			request.addProperty("imei",mImei);
			request.addProperty("bd",dbname);
			request.addProperty("isGPS", urgente);
			request.addProperty("fiable",fiable);
			request.addProperty("portal",url);
		}
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		// Readings get 30 seconds before the call is given up and "-1" is returned.
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		String res = "-1";
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
			
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor"+e.getMessage());
		}
		return res;
	}
	
	/**
	 * Sends a filled-in checklist as the given string; returns the server's integer, or -1 on
	 * failure or a non-numeric reply.
	 */
	public int enviaCheckList(String usuario,String fecha,String checklist)
	{
		SoapObject request = new SoapObject(NAMESPACE, "sendCheckList");
		request.addProperty("usuario",usuario);
		request.addProperty("fecha", fecha);
		request.addProperty("checklist", checklist);
		request.addProperty("imei",mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		int res = -1;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			String r = envelope.getResponse().toString();
			res = Integer.parseInt(r);
			
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor"+e.getMessage());
		}
		return res;
	}

	/**
	 * Raises an SOS alert with the user, local time and origin. Returns the server's integer, or
	 * -1 on failure.
	 */
	public int enviarSOS(String user,String status, String fhLocal,double latitud,double longitud,String origen)
	{
		SoapObject request = new SoapObject(NAMESPACE, "sendSOSApp");
		request.addProperty("user", user);
		request.addProperty("imei", mImei);
		request.addProperty("fecha", fhLocal);
		request.addProperty("bd",dbname);
		// -999 marks a missing GPS fix, in which case both coordinates go as empty strings;
		// otherwise a latitude of 40.5 is sent as "40.5".
		if(latitud!=-999)
		{
			request.addProperty("latitud", ""+latitud);
			request.addProperty("longitud", ""+longitud);
		}
		else
		{
			request.addProperty("latitud", "");
			request.addProperty("longitud", "");
		}
		request.addProperty("origen",origen);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		int res = -1;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			String r = envelope.getResponse().toString();
			res = Integer.parseInt(r);
			
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor"+e.getMessage());
		}
		return res;
	}
	
	/**
	 * Same as enviaLectura but identifies the point by puntoID and calls sendReadingSinTag, for
	 * readings made without a physical tag.
	 */
	public String enviaLecturaSinTag(String user, int puntoId, int familia, String fhLocal,
			String fhGMT, double latitud, double longitud, String usuario,String comentario,
			int urgente,String reserva,int fiable,String url)
	{
		SoapObject request;
		if(!comentario.equals(""))
		{
			request = new SoapObject(NAMESPACE, "sendReadingSinTag");
			request.addProperty("user", user);
			request.addProperty("puntoID", puntoId);
			request.addProperty("familia",familia);
			request.addProperty("fhLocal", fhLocal);
			request.addProperty("fhGMT",fhGMT);
			request.addProperty("latitud",String.valueOf(latitud));
			request.addProperty("longitud",String.valueOf(longitud));
			request.addProperty("usuario",usuario);
			request.addProperty("status",comentario);
			request.addProperty("imei",mImei);
			request.addProperty("bd",dbname);
			request.addProperty("isGPS", urgente);
			request.addProperty("fiable",fiable);
			request.addProperty("portal",url);
		}
		else
		{
			request = new SoapObject(NAMESPACE, "sendReadingSinTag");
			request.addProperty("user", user);
			request.addProperty("puntoID", puntoId);
			request.addProperty("familia",familia);
			request.addProperty("fhLocal", fhLocal);
			request.addProperty("fhGMT",fhGMT);
			request.addProperty("latitud",String.valueOf(latitud));
			request.addProperty("longitud",String.valueOf(longitud));
			request.addProperty("usuario",usuario);
			request.addProperty("status", null);
			request.addProperty("imei",mImei);
			request.addProperty("bd",dbname);
			request.addProperty("isGPS", urgente);
			request.addProperty("fiable",fiable);
			request.addProperty("portal",url);
		}
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		String res = "-1";
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
			
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor"+e.getMessage());
		}
		return res;
	}
	
	/**
	 * Generates a report for a client with optional observations and signature. Returns the
	 * server's reply text, or "-1" when the call fails. With no signature path the request simply
	 * has no "firma" property.
	 */
	public String generarParte(String user, String fecha, long idcliente,String observaciones, String reserva, String firma){
		SoapObject request = new SoapObject(NAMESPACE, "generarParteApp");
		request.addProperty("user", user);
		request.addProperty("fecha", fecha);
		request.addProperty("cliente", idcliente);
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);

		request.addProperty("observaciones",observaciones);
		if(firma!=null && !firma.equals(""))
		{
			InputStream inputStream;
			try {
				// The signature is a local file path read fully into bytes; the stream is closed
				// in the finally block whether or not the read succeeded.
				File f = new File(firma);
				inputStream = new FileInputStream(f);
				byte[] byteArray = null;
				try {
					byteArray = streamToBytes(inputStream);
					request.addProperty("firma", byteArray);
				} finally {
					inputStream.close();
				}
				} catch (Exception e) {
				e.printStackTrace();
				try {
					throw new IOException("Unable to open R.raw.");
				} catch (IOException ee) {
					ee.printStackTrace();
				}
				// Without its signature the parte is not sent; it stays pending.
				return "-1";
			}
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		(new MarshalBase64()).register(envelope);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		String res= "-1";
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
		    androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor");
		}
		return res;
	}
	
	/**
	 * Sends an incident with up to four photos given as a semicolon-separated list of content
	 * URIs. Returns the server's reply text, or "-1" when the call fails.
	 */
	public String enviaIncidencia(String user, String descripcion, String fhLocal,
			String fhGMT,String fotos,double latitud,double longitud,String tag,String reserva,int id,int fiable,int urgente,int cliente,int puntoID,int familia)
	{
		SoapObject request = new SoapObject(NAMESPACE, "sendIncidentApp");
		request.addProperty("user",user);
		request.addProperty("descripcion", descripcion);
		request.addProperty("fhLocal", fhLocal);
		request.addProperty("fhGMT", fhGMT);
		request.addProperty("latitud", String.valueOf(latitud));
		request.addProperty("longitud", String.valueOf(longitud));
		request.addProperty("imei", mImei);
		request.addProperty("tag", tag);
		request.addProperty("bd", dbname);
		request.addProperty("id", id);
		request.addProperty("fiable", fiable);
		request.addProperty("urgente",urgente);

		try {
			// Photos fill foto1 to foto4: none gives four nulls, one URI gives foto1 plus three
			// nulls, and several go in order.
			if(fotos!=null && !fotos.equals("")) {
				String[] uris = null;
				int fotoNum=1;

				uris = fotos.split(";");
				// Several URIs: a photo that fails to read is skipped without advancing fotoNum,
				// so later photos move up one slot.
				if(uris.length>1) {
					for (String uri : uris) {
						try {

							Log.d("Incidencia", "Uri del archivo: " + uri);
							InputStream is;
							if(isVirtualFile(Uri.parse(uri))) {
								 is = getInputStreamForVirtualFile(Uri.parse(uri));
							}
							else
							{
								 is = ctx.getContentResolver().openInputStream(Uri.parse(uri));
							}
							byte[] bytes = streamToBytes(is);
							request.addProperty("foto" + fotoNum, bytes);
							fotoNum++;
							is.close();
						} catch (Exception e) {
						}
					}

					// huecos restantes hasta foto4 a null
					if(uris.length<4)
					{
						for(int i = 1;i<=4-uris.length;i++)
						{
							request.addProperty("foto" + (uris.length+i), null);
						}
					}
				}
				else
				{
					// Single URI: a read failure here jumps to the outer catch, and the request
					// goes out without any foto properties.
					InputStream is;
					if(isVirtualFile(Uri.parse(fotos))) {
						 is = getInputStreamForVirtualFile(Uri.parse(fotos));
					}
					else
					{
						 is = ctx.getContentResolver().openInputStream(Uri.parse(fotos));
					}
					byte[] bytes = streamToBytes(is);
					request.addProperty("foto1", bytes);
					request.addProperty("foto2", null);
					request.addProperty("foto3", null);
					request.addProperty("foto4", null);
					is.close();
				}
			}
			else
			{
				request.addProperty("foto1", null);
				request.addProperty("foto2", null);
				request.addProperty("foto3", null);
				request.addProperty("foto4", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				throw new IOException("Unable to open R.raw.");
			} catch (IOException ee) {
				ee.printStackTrace();
			}
		}
		// Sent as true in every request from this method.
		request.addProperty("esUnaFoto",true);
		request.addProperty("cliente",cliente);
		request.addProperty("punto_id", puntoID);
		request.addProperty("familia", familia);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		(new MarshalBase64()).register(envelope);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		String res = "-1";
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
		} catch (Exception e) {
			Log.e("WebService","Error:"+e.getMessage());
		}
		return res;
	}
	
	/**
	 * Downloads incident types for the user as id and name and replaces the local list through
	 * actualizaTiposIncidencia.
	 */
	public void getTiposIncidencia(String usuario,String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getTiposIncidenciaApp");
		request.addProperty("usuario", usuario);
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> tipos = (Vector<SoapObject>) envelope.getResponse();
			if(tipos!=null)
			{
				ArrayList<TipoIncidencia> arrayTipos = new ArrayList<TipoIncidencia>();
				for(SoapObject s:tipos)
				{
					int idtipo = Integer.parseInt(s.getProperty("id").toString());
					String tipo = s.getProperty("tipo").toString();
					TipoIncidencia p = new TipoIncidencia(idtipo, tipo);
					arrayTipos.add(p);
				}
				cad.actualizaTiposIncidencia(arrayTipos);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor: "+e.getMessage());
		}
	}
	
	/**
	 * Fetches the user's callouts since the session's last callout date and returns them, or null
	 * on failure or an empty reply. The session date is advanced only after the call and parsing
	 * succeed, so a failure asks for the same window next time.
	 */
	public ArrayList<Acuda> getAcudas(String user,String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getAcudasApp");
		request.addProperty("user", user);
		request.addProperty("imei", mImei);
		request.addProperty("ultFecha",sesion.getUltFechaAcudasUser());
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		ArrayList<Acuda> arrayAcudas = null;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> acudas = (Vector<SoapObject>) envelope.getResponse();
			if(acudas!=null)
			{
				arrayAcudas = new ArrayList<Acuda>();
				for(SoapObject s:acudas)
				{
					Acuda a = new Acuda(s);
					arrayAcudas.add(a);
				}
			}
			Date date = new Date() ;
			SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
			// Uses the same fixed offset one hour ahead of GMT as the login timestamp, so the
			// stored date is comparable with it.
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+1:00"));
			String fecha = dateFormat.format(date);
			sesion.setUltFechaAcudasUser(fecha);
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor: "+e.getMessage());
		}
		return arrayAcudas;
	}
	
	/**
	 * Downloads the incidents available to the user, each with its id, text, type id and
	 * point-link flag, and replaces local data through actualizaIncids.
	 */
	public void getIncidencias(String usuario,String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getIncidenciasApp");
		request.addProperty("usuario", usuario);
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> incids = (Vector<SoapObject>) envelope.getResponse();
			if(incids!=null)
			{
				ArrayList<Incid> arrayIncids = new ArrayList<Incid>();
				for(SoapObject s:incids)
				{
					int idtipo = Integer.parseInt(s.getProperty("id").toString());
					String tipo = s.getProperty("tipo").toString();
					int idIncid = Integer.parseInt(s.getProperty("tipoID").toString());
					int ligar_punto = Integer.parseInt(s.getProperty("ligar_punto").toString());
					Incid p = new Incid(idtipo, tipo, idIncid,ligar_punto);
					arrayIncids.add(p);
				}
				cad.actualizaIncids(arrayIncids);
			}
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
	}

	/**
	 * Registers a new tag for a client and mirrors it locally. Returns the raw server reply, or
	 * "-1" if the call or the local write throws.
	 */
	public String createTag(String user, String tagID, String nombre, long cliente, String nserie, int sobrescribir)
	{
		SoapObject request = new SoapObject(NAMESPACE, "createTagApp");
		request.addProperty("user", user);
		request.addProperty("tagId", tagID);
		request.addProperty("nombre", nombre);
		request.addProperty("imei", mImei);
		request.addProperty("cliente", cliente);
		request.addProperty("sobrescribir",sobrescribir);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		String res = "-1";
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
			// The reply is fields joined by ";:;"; the first is "0" on success and the fourth is
			// the new point id, so "0;:;a;:;b;:;57" stores point 57 with this tag and name.
			String[]respuesta = res.split(";:;");
			if(respuesta[0].equals("0"))
			{
				CAD cadl = new CAD(ctx,nserie,user);
				// With overwrite requested, the old local row for this tag is deleted first so the
				// tag is not stored twice.
				if(sobrescribir == 1)
					cadl.eliminaTagId(tagID);
				cadl.insertaPuntoCliente(Integer.parseInt(respuesta[3]),tagID, nombre, cliente);
			}
		} catch (Exception e) {
			Log.e("WebService", "No hay conexión con el servidor");
			res="-1";
		}
		return res;
	}

	/**
	 * Asks the server to move a tag to a new id and returns its reply text, or "-1" on failure;
	 * the device id sent is mImei.
	 */
	public String replaceTag(String user, String tag_id, String tagNewId, String imei, int sobrescribir)
	{
		SoapObject request = new SoapObject(NAMESPACE, "reemplazarTagApp");
		request.addProperty("user",user);
		request.addProperty("id",tag_id);
		request.addProperty("tagId",tagNewId);
		request.addProperty("imei",mImei);
		request.addProperty("sobrescribir",sobrescribir);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		String res = "-1";
		try{
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
		}
		catch(Exception ex)
		{
			Log.e("WebService", "No hay conexión con el servidor");
		}
		return res;
	}
	
	/**
	 * Asks whether this device has data to recover; returns the server's integer, where doLogin
	 * treats 1 as yes, and -1 on failure, which also sets descargaFallida.
	 */
	public int compruebaRecuperar(String nserie)
	{
		SoapObject request = new SoapObject(NAMESPACE, "recuperarDatos");
		request.addProperty("imei", mImei);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		int res = -1;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			String r = envelope.getResponse().toString();
			res = Integer.parseInt(r);
		} catch (Exception e) {
			descargaFallida = true;
			Log.e("WebService","No hay conexión con el servidor");
		}
		return res;
	}
	
	/**
	 * Marks a callout as started; returns the server's integer or -1. The serial is read from the
	 * session at call time rather than from dbname.
	 */
	public int iniciaAcuda(String fhLocal,String fhGMT, long idAcuda)
	{
		SoapObject request = new SoapObject(NAMESPACE, "iniciaAcuda");
		request.addProperty("user", sesion.getUser());
		request.addProperty("fhLocal",fhLocal);
		request.addProperty("fhGMT",fhGMT);
		request.addProperty("idAcuda", idAcuda);
		request.addProperty("imei",mImei);
		request.addProperty("bd",sesion.getNserie());
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		int res =-1;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = Integer.parseInt(envelope.getResponse().toString());
		} catch (Exception e) {
			res = -1;
			Log.e("WebService","No hay conexión con el servidor");
		 }
		return res;
	}

	/**
	 * Closes a callout with outcome, text, position, photos and signatures; returns the server's
	 * integer or -1. listaFotos must not be null, because it is read before any try.
	 */
	public int finalizaAcuda(String fhLocal, String fhGMT, long idAcuda,int estado,String texto,
			double latitud,double longitud, ArrayList<Uri> listaFotos,ArrayList<Firma> firmas )
	{
		SoapObject request = new SoapObject(NAMESPACE, "finalizaAcuda");
		// Fields are joined with the broken-bar character: idAcuda 12, estado 3 and texto "ok"
		// give "12¦2¦3¦ok".
		String evento = idAcuda+"¦"+"2"+"¦"+estado+"¦"+texto;
		request.addProperty("user",sesion.getUser());
		request.addProperty("fhLocal",fhLocal);
		request.addProperty("fhGMT", fhGMT);
		request.addProperty("idAcuda", idAcuda);
		request.addProperty("evento", evento);
		request.addProperty("latitud", String.valueOf(latitud));
		request.addProperty("longitud", String.valueOf(longitud));
		// Each photo URI is turned into bytes by Utils.getBase64From and the bytes are sent
		// together as one vector property.
		Vector fotosb64 = new Vector();
		for(int i =0;i<listaFotos.size();i++)
        {
        	byte[] foto = Utils.getBase64From(listaFotos.get(i));
        	fotosb64.add(foto);
        }
		request.addProperty("fotos",fotosb64);
		for(int i=0;firmas!=null && i<firmas.size();i++)
		{
			// Each signature is sent as "firma" followed by its type; a null entry, or one whose
			// file cannot be read, is sent as an empty string, under the bare name "firma" when
			// the entry is null.
			String tipoFirma = firmas.get(i) != null ? firmas.get(i).getTipo().toString() : "";
			if(firmas.get(i)!=null)
			{
				InputStream inputStream;
				try {
					File f = new File(firmas.get(i).getPath());
					inputStream = new FileInputStream(f);
					byte[] byteArray = null;
					try {
						byteArray = streamToBytes(inputStream);
						request.addProperty("firma"+tipoFirma, byteArray);
					} finally {
						inputStream.close();
					}
					} catch (Exception e) {
					e.printStackTrace();
					request.addProperty("firma"+tipoFirma, "");
					try {
						throw new IOException("Unable to open R.raw.");
					} catch (IOException ee) {
						ee.printStackTrace();
					}
				}
			}
			else
			{
				request.addProperty("firma"+tipoFirma, "");
			}
			
		}
		request.addProperty("imei",mImei);
		request.addProperty("bd",sesion.getNserie());
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		(new MarshalBase64()).register(envelope);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		int res =-1;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = Integer.parseInt(envelope.getResponse().toString());
		} catch (Exception e) {
			res = -1;
			Log.e("WebService","No hay conexión con el servidor");
		}
		return res;
	}

	/**
	 * Returns a byte array from a stream
	 * @param is The input stream to read
	 * @return The byte data array
	 * @throws IOException when a read fails, so that no truncated data is sent as whole
	 */
	public static byte[] streamToBytes(InputStream is) throws IOException {
		// Copies the stream in 1 KB chunks until read returns -1; a 2500-byte stream takes reads
		// of 1024, 1024 and 452. Closing the stream is left to the caller.
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024]; int len;
		while ((len = is.read(buffer)) >= 0) {
			os.write(buffer, 0, len);
		}
		return os.toByteArray();
	}
	/**
	 * Only document URIs can be virtual; any other URI, an empty cursor or any exception while
	 * querying gives false, so the caller falls back to openInputStream.
	 */
	private boolean isVirtualFile(Uri uri)  {
		try {
			if (!DocumentsContract.isDocumentUri(ctx , uri)) {
				return false;
			}

			Cursor cursor = ctx.getContentResolver().query(
					uri,
					new String[] { DocumentsContract.Document.COLUMN_FLAGS },
					null, null, null);

			int flags = 0;
			if (cursor.moveToFirst()) {
				flags = cursor.getInt(0);
			}

			cursor.close();

			// The document's flags column is checked for the virtual-document bit.
			return (flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0;
		} catch (Exception e) {
			return false;
		}

	}
	/**
	 * Opens a virtual document as the first MIME type its provider can stream; throws
	 * FileNotFoundException when the provider offers none.
	 */
	private InputStream getInputStreamForVirtualFile(Uri uri)
			throws IOException {

		ContentResolver resolver = ctx.getContentResolver();

		String[] openableMimeTypes = resolver.getStreamTypes(uri, "*/*");

		if (openableMimeTypes == null ||
				openableMimeTypes.length < 1) {
			throw new FileNotFoundException();
		}

		return resolver
				.openTypedAssetFileDescriptor(uri, openableMimeTypes[0], null)
				.createInputStream();
	}
	
	/**
	 * Sends an observation tied to a reading time, using the same photo slots foto1 to foto4 as
	 * enviaIncidencia. Returns the server's reply text or "-1".
	 */
	public String enviaObservaciones(String user, String texto,
			String fechaLocal, String fechaGMT, String fotos, double latitud,
			double longitud, String fhLectura) {
		
		SoapObject request = new SoapObject(NAMESPACE, "sendObservacionesApp");
		request.addProperty("user",user);
		request.addProperty("descripcion", texto);
		request.addProperty("fhLocal", fechaLocal);
		request.addProperty("fhGMT", fechaGMT);
		request.addProperty("latitud", String.valueOf(latitud));
		request.addProperty("longitud", String.valueOf(longitud));
		request.addProperty("imei", mImei);
		request.addProperty("fhLectura",fhLectura);
		request.addProperty("bd", dbname);

		try {
			if(fotos!=null && !fotos.equals("")) {
				String[] uris = null;
				int fotoNum=1;

				uris = fotos.split(";");
				// As in enviaIncidencia, failed photos are skipped without using a slot, and the
				// null padding starts after the number of URIs given.
				if(uris.length>1) {
					for (String uri : uris) {
						try {

							Log.d("Incidencia", "Uri del archivo: " + uri);
							InputStream is;
							if(isVirtualFile(Uri.parse(uri))) {
								is = getInputStreamForVirtualFile(Uri.parse(uri));
							}
							else
							{
								is = ctx.getContentResolver().openInputStream(Uri.parse(uri));
							}
							byte[] bytes = streamToBytes(is);
							request.addProperty("foto" + fotoNum, bytes);
							fotoNum++;
							is.close();
						} catch (Exception e) {
						}
					}

					// huecos restantes hasta foto4 a null
					if(uris.length<4)
					{
						for(int i = 1;i<=4-uris.length;i++)
						{
							request.addProperty("foto" + (uris.length+i), null);
						}
					}
				}
				else
				{
					InputStream is;
					if(isVirtualFile(Uri.parse(fotos))) {
						is = getInputStreamForVirtualFile(Uri.parse(fotos));
					}
					else
					{
						is = ctx.getContentResolver().openInputStream(Uri.parse(fotos));
					}
					byte[] bytes = streamToBytes(is);
					request.addProperty("foto1", bytes);
					request.addProperty("foto2", null);
					request.addProperty("foto3", null);
					request.addProperty("foto4", null);
					is.close();
				}
			}
			else
			{
				request.addProperty("foto1", null);
				request.addProperty("foto2", null);
				request.addProperty("foto3", null);
				request.addProperty("foto4", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				throw new IOException("Unable to open R.raw.");
			} catch (IOException ee) {
				ee.printStackTrace();
			}
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		(new MarshalBase64()).register(envelope);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		String res = "-1";
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
		} catch (Exception e) {
			Log.e("WebService","Error:"+e.getMessage());
		}
		return res;
	}

	/**
	 * Fetches a client's items changed since ultima, stores them through insertaItems and returns
	 * them; null on failure or an empty reply. The list is built before the insert, so it is still
	 * returned when only the insert throws.
	 */
	public ArrayList<Item> getItemsClienteFecha(long cliente,String ultima)
	{
		SoapObject request = new SoapObject(NAMESPACE, "getItemsFechaApp");
		request.addProperty("imei", mImei);
		request.addProperty("clienteId", cliente);
		request.addProperty("fecha", ultima);
		request.addProperty("bd",dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		ArrayList<Item>res = null;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			Vector<SoapObject> items = (Vector<SoapObject>) envelope.getResponse();
			if(items!=null)
			{
				res = new ArrayList<Item>();
				for(SoapObject s:items)
				{
					Item i = Item.newItemFromSoap(s);
					res.add(i);
				}
				cad.insertaItems(res);
			}
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor");
		}
		return res;
	}
	
	/**
	 * Sends an item event with optional signature; returns the server's reply text or "-1". A
	 * signature that cannot be read is logged and the event goes without it.
	 */
	public String enviarEventoItem(Evento_Item eventoItem)
	{
		SoapObject request = new SoapObject(NAMESPACE, "sendEventoItemApp");
		request.addProperty("user", eventoItem.getUser());
		request.addProperty("fecha", eventoItem.getFecha());
		request.addProperty("operario", eventoItem.getOperario());
		request.addProperty("item", eventoItem.getItem());
		request.addProperty("observaciones", eventoItem.getObservaciones());
		request.addProperty("tipo", eventoItem.getTipo());
		request.addProperty("imei", mImei);
		request.addProperty("bd", dbname);
		if(eventoItem.getFirma()!=null && !eventoItem.getFirma().equals(""))
		{
			InputStream inputStream;
			try {
				File f = new File(eventoItem.getFirma());
				inputStream = new FileInputStream(f);
				byte[] byteArray = null;
				try {
					byteArray = streamToBytes(inputStream);
					request.addProperty("firma", byteArray);
				} finally {
					inputStream.close();
				}
				} catch (Exception e) {
				e.printStackTrace();
				try {
					throw new IOException("Unable to open R.raw.");
				} catch (IOException ee) {
					ee.printStackTrace();
				}
			}
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		(new MarshalBase64()).register(envelope);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		String res= "-1";
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
		    androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor"+e.getMessage());
		}
		return res;
	}
	
	/**
	 * Creates an item bound to a tag for a client; user is the session's user id, and sobrescribir
	 * is sent as a boolean.
	 */
	public String crearItem (String tagId, String nombre, long cliente, String observaciones, boolean sobrescribir)
	{
		SoapObject request = new SoapObject(NAMESPACE, "crearItemApp");
		request.addProperty("user", sesion.getUserID());
		request.addProperty("tagId", tagId);
		request.addProperty("nombre",nombre);
		request.addProperty("cliente", cliente);
		request.addProperty("observaciones", observaciones);
		request.addProperty("sobrescribir",sobrescribir);
		request.addProperty("imei", mImei);
		request.addProperty("bd", dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		String res= "-1";
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
		    androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor"+e.getMessage());
		}
		return res;
	}
	
	/**
	 * Moves an item to another tag, with sobrescribir sent as a boolean; returns the server's
	 * reply text or "-1".
	 */
	public String reasignarItem(String tagID, int item, boolean sobrescribir)
	{
		SoapObject request = new SoapObject(NAMESPACE, "reasignarItemApp");
		request.addProperty("user", sesion.getUserID());
		request.addProperty("tagId",tagID);
		request.addProperty("item", item);
		request.addProperty("sobrescribir", sobrescribir);
		request.addProperty("imei", mImei);
		request.addProperty("bd", dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,30000);
		androidHttpTransport.debug = true;
		String res= "-1";
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
		    androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			res = envelope.getResponse().toString();
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor"+e.getMessage());
		}
		return res;
	}
	
	/**
	 * Sends an intervention report field by field; returns the server's integer, or -1 on failure
	 * or a non-numeric reply.
	 */
	public int enviarIntervencion(Intervencion intervencion)
	{
		SoapObject request = new SoapObject(NAMESPACE, "sendIntervencionApp");
		request.addProperty("cliente_id", intervencion.getCliente_id());
		request.addProperty("operario_id", intervencion.getOperario_id());
		request.addProperty("fecha", intervencion.getFecha());
		request.addProperty("intervencion", intervencion.getIntervencion());
		request.addProperty("tipo",intervencion.getTipo());
		request.addProperty("amenaza",intervencion.getAmenaza());
		request.addProperty("denuncia", intervencion.getDenuncia());
		request.addProperty("recuperado", intervencion.getRecuperado());
		request.addProperty("descripcion", intervencion.getDescripcion());
		request.addProperty("importe", intervencion.getImporte());
		request.addProperty("observaciones", intervencion.getObservaciones());
		request.addProperty("imei", mImei);
		request.addProperty("bd", dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		int res = -1;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			String r = envelope.getResponse().toString();
			res = Integer.parseInt(r);
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor");
		}
		return res;
	}
	
	/**
	 * Sends a GPS event with operator, date and type; returns the server's integer, or -1 on
	 * failure or a non-numeric reply.
	 */
	public int enviarEventoGPS(Evento_GPS eventoGPS)
	{
		SoapObject request = new SoapObject(NAMESPACE, "sendEventoGPSApp");
		request.addProperty("operario_id", eventoGPS.getOperario_id());
		request.addProperty("fecha", eventoGPS.getFecha());
		request.addProperty("tipo", eventoGPS.getTipo());
		request.addProperty("imei", mImei);
		request.addProperty("bd", dbname);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(request);
		HttpTransportSE androidHttpTransport = new HttpTransportSE(URL,10000);
		androidHttpTransport.debug = true;
		int res = -1;
		try {
			ArrayList<HeaderProperty> headers = new ArrayList<HeaderProperty>();
            headers.add(new HeaderProperty("Connection", "close"));
			androidHttpTransport.call(SOAP_ACTION, envelope,headers);
			String r = envelope.getResponse().toString();
			res = Integer.parseInt(r);
		} catch (Exception e) {
			Log.e("WebService","No hay conexión con el servidor");
		}
		return res;
	}

}
