/*
 * Backend.java: a small stand-in for the app's SOAP backend, which can't be had.
 *
 * It serves the app's 43 SOAP operations (SOAP 1.1, namespace and SOAPAction urn:vigilantnfc) at
 * https://HOST:PORT/vignfc-service/vigilant-profesional/v4/servicio.php from the data in
 * datos.txt (beside this file), keeps in memory what the app sends (so later answers change), and
 * appends a journal of every operation received to DIR/journal.log. HOST is a loopback address of
 * DIR's own (127.x.y.z, from DIR's path), so that two builds side by side each reach their own; in
 * datos.txt and in the hosts file beside it, 127.0.0.1 stands for it.
 * JDK 17 only, run with the single-file launcher:
 *
 *   java stubs/backend/Backend.java --cert DIR          creates DIR/server.p12 and DIR/truststore.p12
 *                                                       (if missing; password "changeit"), writes
 *                                                       DIR/hosts and exits
 *   java stubs/backend/Backend.java --serve DIR [PORT]  serves on HOST:PORT (default port 443)
 *
 * The client JVM needs -Djdk.net.hosts.file=DIR/hosts
 * -Djavax.net.ssl.trustStore=DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * Journal: one line per operation received, fields separated by tabs:
 *   timestamp <TAB> operation <TAB> name=value <TAB> name=value ...
 * Values: text with \ , tab, CR and LF written as \\ \t \r \n; nil as <nil>; byte[] as <N bytes>;
 * an Array as [value,value,...].
 *
 * No device is ever licensed: doLoginModulos answers resultado -2 (unknown user or wrong password)
 * or -4 (device not licensed), never 0.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Backend {

	static final String RUTA = "/vignfc-service/vigilant-profesional/v4/servicio.php";
	static final String CLAVE = "changeit";

	public static void main(String[] args) throws Exception {
		if (args.length >= 2 && args[0].equals("--cert")) {
			certificado(new File(args[1]));
		} else if (args.length >= 2 && args[0].equals("--serve")) {
			servir(new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
		} else {
			System.err.println("uso: java Backend.java --cert DIR | --serve DIR [PUERTO]");
			System.exit(2);
		}
	}

	/** The loopback address of this DIR: 127.x.y.z from its path. */
	static String direccion(File dir) throws IOException {
		int h = dir.getCanonicalPath().hashCode();
		return "127." + (h >>> 16 & 0xff) + "." + (h >>> 8 & 0xff) + "." + (1 + (h & 0x7f));
	}

	static File fuente() throws Exception {
		return new File(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
	}

	/** Creates DIR/server.p12 and DIR/truststore.p12 when they are missing, and DIR/hosts. */
	static void certificado(File dir) throws Exception {
		dir.mkdirs();
		Files.writeString(new File(dir, "hosts").toPath(), Files.readString(new File(fuente(), "hosts").toPath())
				.replaceAll("(?m)^127\\.0\\.0\\.1", direccion(dir)));
		File ks = new File(dir, "server.p12");
		File ts = new File(dir, "truststore.p12");
		File cer = new File(dir, "server.cer");
		if (!ks.exists()) {
			// A new key needs a new trust store
			ts.delete();
			keytool("-genkeypair", "-alias", "servidor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=sync-host.example", "-ext", "SAN=dns:sync-host.example,dns:localhost,ip:127.0.0.1",
					"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", CLAVE, "-keypass", CLAVE);
		}
		if (!ts.exists()) {
			keytool("-exportcert", "-alias", "servidor", "-keystore", ks.getPath(), "-storetype", "PKCS12",
					"-storepass", CLAVE, "-file", cer.getPath());
			keytool("-importcert", "-noprompt", "-alias", "servidor", "-file", cer.getPath(),
					"-keystore", ts.getPath(), "-storetype", "PKCS12", "-storepass", CLAVE);
			cer.delete();
		}
	}

	static void keytool(String... argumentos) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		cmd.addAll(Arrays.asList(argumentos));
		Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		if (p.waitFor() != 0)
			throw new IOException("keytool " + argumentos[0] + " ha fallado");
	}

	static void servir(File dir, int puerto) throws Exception {
		certificado(dir);
		String host = direccion(dir);
		File archivo = new File(fuente(), "datos.txt");
		Datos datos = Datos.cargar(archivo, host);
		Servicio servicio = new Servicio(datos, new Diario(new File(dir, "journal.log")));

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
			ks.load(in, CLAVE.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, CLAVE.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer srv = HttpsServer.create(new InetSocketAddress(host, puerto), 0);
		srv.setHttpsConfigurator(new HttpsConfigurator(ssl));
		srv.createContext(RUTA, servicio::soap);
		// For the tests: POST /reiniciar puts the data back as datos.txt has it
		srv.createContext("/reiniciar", ex -> {
			synchronized (datos) {
				datos.tablas.clear();
				datos.tablas.putAll(Datos.cargar(archivo, host).tablas);
			}
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		// Logos and other files under /data/ are not kept: Picasso gets a 404
		srv.createContext("/data/", ex -> {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		srv.setExecutor(Executors.newFixedThreadPool(4));
		srv.start();
		System.out.println("Backend: https://" + host + ":" + puerto + RUTA + " (serie " + datos.serie() + ")");
	}
}

/** The request and answer XML, per the shared wire convention. */
class Soap {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	static final String XSD = "http://www.w3.org/2001/XMLSchema";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	record Peticion(String op, Map<String, Object> props) {}

	/** Operation name and its properties by name: String, byte[], List (an Array) or null (nil). */
	static Peticion leer(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document d = f.newDocumentBuilder().parse(in);
		Element body = null;
		for (Element e : hijos(d.getDocumentElement()))
			if (e.getLocalName().equals("Body"))
				body = e;
		if (body == null || hijos(body).isEmpty())
			throw new IllegalArgumentException("Sin cuerpo SOAP");
		Element op = hijos(body).get(0);
		Map<String, Object> props = new LinkedHashMap<>();
		for (Element e : hijos(op))
			props.put(e.getLocalName(), valor(e));
		return new Peticion(op.getLocalName(), props);
	}

	static Object valor(Element e) {
		if ("true".equals(e.getAttributeNS(XSI, "nil")))
			return null;
		String tipo = e.getAttributeNS(XSI, "type");
		if (tipo.endsWith(":Array") || tipo.equals("Array")) {
			List<Object> l = new ArrayList<>();
			for (Element h : hijos(e))
				l.add(valor(h));
			return l;
		}
		if (tipo.endsWith("base64Binary"))
			return Base64.getMimeDecoder().decode(e.getTextContent().trim());
		return e.getTextContent();
	}

	static List<Element> hijos(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				l.add((Element) n);
		return l;
	}

	static String sobre(String cuerpo) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + ENV
				+ "\" xmlns:SOAP-ENC=\"" + ENC + "\" xmlns:xsd=\"" + XSD + "\" xmlns:xsi=\"" + XSI
				+ "\" SOAP-ENV:encodingStyle=\"" + ENC + "\"><SOAP-ENV:Body>" + cuerpo + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	static String respuesta(String op, Object valor) {
		return sobre("<ns1:" + op + "Response xmlns:ns1=\"urn:vigilantnfc\">" + xml("return", valor) + "</ns1:" + op + "Response>");
	}

	static String fallo(String mensaje) {
		return sobre("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + esc(mensaje)
				+ "</faultstring></SOAP-ENV:Fault>");
	}

	/** null -> nil; List -> Array of item; Map -> structure; anything else -> leaf text. */
	static String xml(String nombre, Object v) {
		if (v == null)
			return "<" + nombre + " xsi:nil=\"true\"/>";
		StringBuilder sb = new StringBuilder();
		if (v instanceof List<?> l) {
			sb.append('<').append(nombre).append(" xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:anyType[")
					.append(l.size()).append("]\">");
			for (Object o : l)
				sb.append(xml("item", o));
		} else if (v instanceof Map<?, ?> m) {
			sb.append('<').append(nombre).append('>');
			for (Map.Entry<?, ?> e : m.entrySet())
				sb.append(xml(e.getKey().toString(), e.getValue()));
		} else {
			sb.append('<').append(nombre).append(" xsi:type=\"xsd:string\">").append(esc(v.toString()));
		}
		return sb.append("</").append(nombre).append('>').toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

/** The data: one list of rows per table, each row a map of field to text. */
class Datos {
	final Map<String, List<Map<String, String>>> tablas = new HashMap<>();

	/**
	 * Lines "tabla<TAB>campo=valor<TAB>..."; blank lines and lines starting with # are skipped.
	 * 127.0.0.1 in the data stands for the backend's own address, direccion.
	 */
	static Datos cargar(File f, String direccion) throws IOException {
		Datos d = new Datos();
		for (String linea : Files.readString(f.toPath(), StandardCharsets.UTF_8).replace("127.0.0.1", direccion).split("\\R")) {
			if (linea.isBlank() || linea.startsWith("#"))
				continue;
			String[] partes = linea.split("\t");
			Map<String, String> fila = new LinkedHashMap<>();
			for (int i = 1; i < partes.length; i++) {
				int igual = partes[i].indexOf('=');
				if (igual > 0)
					fila.put(partes[i].substring(0, igual), partes[i].substring(igual + 1));
			}
			d.tabla(partes[0].trim()).add(fila);
		}
		return d;
	}

	List<Map<String, String>> tabla(String nombre) {
		return tablas.computeIfAbsent(nombre, k -> new ArrayList<>());
	}

	String serie() {
		return tabla("empresa").get(0).get("serial");
	}

	Map<String, String> uno(String tabla, String campo, String valor) {
		for (Map<String, String> f : tabla(tabla))
			if (valor != null && valor.equals(f.get(campo)))
				return f;
		return null;
	}

	List<Map<String, String>> donde(String tabla, String campo, String valor) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> f : tabla(tabla))
			if (valor != null && valor.equals(f.get(campo)))
				l.add(f);
		return l;
	}

	int siguienteId(String tabla) {
		int max = 0;
		for (Map<String, String> f : tabla(tabla))
			max = Math.max(max, Integer.parseInt(f.getOrDefault("id", "0")));
		return max + 1;
	}
}

/** The journal file: one line per operation received, flushed at once. */
class Diario {
	private final PrintWriter out;
	private static final DateTimeFormatter FORMATO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	Diario(File f) throws IOException {
		out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8));
	}

	synchronized void anota(String op, Map<String, Object> props) {
		StringBuilder sb = new StringBuilder(LocalDateTime.now().format(FORMATO)).append('\t').append(op);
		for (Map.Entry<String, Object> e : props.entrySet())
			sb.append('\t').append(e.getKey()).append('=').append(texto(e.getValue()));
		out.println(sb);
		out.flush();
	}

	static String texto(Object v) {
		if (v == null)
			return "<nil>";
		if (v instanceof byte[] b)
			return "<" + b.length + " bytes>";
		if (v instanceof List<?> l) {
			List<String> partes = new ArrayList<>();
			for (Object o : l)
				partes.add(texto(o));
			return "[" + String.join(",", partes) + "]";
		}
		return v.toString().replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
	}
}

/** The operations: what each answers from the data, and what each keeps. */
class Servicio {
	private final Datos datos;
	private final Diario diario;

	static final Set<String> LISTAS = Set.of("getServidoresApp", "getClientesApp", "getCheckListsApp",
			"getCheckListsFechaApp", "getOperariosApp", "getClientesUsuarioApp", "getClientesFechaApp",
			"getIncidenciasClienteApp", "getGestionesIncidenciaApp", "getUsuariosApp", "getUsuariosFechaApp",
			"getPuntosSustituirApp", "getPuntosApp", "getPuntosFechaApp", "getCalendarioClienteApp",
			"getTiposIncidenciaApp", "getAcudasApp", "getIncidenciasApp", "getItemsFechaApp");
	static final Set<String> REGISTROS = Set.of("getInfoCliente", "getControlNovedadesApp", "getControlRondasApp",
			"getConfigSosApp");
	static final Set<String> JSON = Set.of("doLoginModulos", "crearItemApp", "reasignarItemApp");
	static final Set<String> ESCALARES = Set.of("recuperarDatos", "sendPositionApp", "enviaGestionApp",
			"sendReadingFiable", "sendReadingSinTag", "sendCheckList", "sendSOSApp", "generarParteApp",
			"sendIncidentApp", "createTagApp", "reemplazarTagApp", "iniciaAcuda", "finalizaAcuda",
			"sendObservacionesApp", "sendEventoItemApp", "sendIntervencionApp", "sendEventoGPSApp");

	Servicio(Datos datos, Diario diario) {
		this.datos = datos;
		this.diario = diario;
	}

	void soap(HttpExchange ex) throws IOException {
		try {
			if (!ex.getRequestURI().getPath().equals(Backend.RUTA) || !ex.getRequestMethod().equals("POST")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			int codigo = 200;
			String cuerpo;
			try {
				Soap.Peticion pet = Soap.leer(ex.getRequestBody());
				diario.anota(pet.op(), pet.props());
				Object r;
				synchronized (datos) {
					r = atiende(pet.op(), pet.props());
				}
				cuerpo = Soap.respuesta(pet.op(), r);
			} catch (Exception e) {
				codigo = 500;
				cuerpo = Soap.fallo(e.toString());
			}
			byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The app asks for "Connection: close" and the server closes; saying so keeps the client from reusing a closed connection
			ex.getResponseHeaders().set("Connection", "close");
			ex.sendResponseHeaders(codigo, b.length);
			ex.getResponseBody().write(b);
		} finally {
			ex.close();
		}
	}

	/** The answer of a request whose bd is not the company serial: empty or failed. */
	static Object fallido(String op) {
		if (LISTAS.contains(op))
			return new ArrayList<>();
		if (REGISTROS.contains(op))
			return null;
		if (op.equals("doLoginModulos"))
			return json("resultado", -3);
		if (JSON.contains(op))
			return json("resultado", -1);
		return "-1";
	}

	Object atiende(String op, Map<String, Object> p) {
		if (!LISTAS.contains(op) && !REGISTROS.contains(op) && !JSON.contains(op) && !ESCALARES.contains(op))
			throw new IllegalArgumentException("Operación desconocida: " + op);
		if (!op.equals("getServidoresApp") && !datos.serie().equals(str(p, "bd")))
			return fallido(op);
		switch (op) {
			case "getServidoresApp":
				return lista(datos.tabla("servidores"), "ip", "dominio");
			case "doLoginModulos": {
				Map<String, String> u = usuario(str(p, "user"));
				if (u == null || !sha256(str(p, "password")).equals(u.get("pass")))
					return json("resultado", -2);
				// Right credentials, but no device is licensed by the stand-in
				return json("resultado", -4);
			}
			case "getClientesApp":
				return lista(activos(datos.tabla("clientes")), "id", "nombre");
			case "getClientesFechaApp":
				return lista(desde(datos.tabla("clientes"), str(p, "fecha")), "id", "nombre", "fh_baja");
			case "getClientesUsuarioApp": {
				List<Object> ids = new ArrayList<>();
				for (Map<String, String> oc : datos.tabla("operarios_centros"))
					if (oc.get("user").equalsIgnoreCase(str(p, "user")) && activo(datos.uno("clientes", "id", oc.get("cliente_id"))))
						ids.add(oc.get("cliente_id"));
				return ids;
			}
			case "getInfoCliente": {
				Map<String, String> c = datos.uno("clientes", "id", str(p, "idCliente"));
				if (c == null)
					return null;
				return registro(c, "id", "nombre", "pais", "municipio", "direccion", "codpostal", "telefono",
						"observaciones", "operativa", "email_acudas");
			}
			case "getCheckListsApp":
				return lista(datos.tabla("checklists"), "id", "nombre", "elementos", "descripcion");
			case "getCheckListsFechaApp":
				return lista(desde(datos.tabla("checklists"), str(p, "fecha")), "id", "nombre", "elementos", "descripcion");
			case "getOperariosApp":
				return lista(desde(datos.tabla("operarios"), str(p, "fecha")), "id", "nombre", "fh_baja");
			case "getUsuariosApp":
				return lista(activos(datos.tabla("usuarios")), "user", "pass", "nombreOper", "crear", "sustituir",
						"sin_tags", "req_gps", "id");
			case "getUsuariosFechaApp":
				return lista(desde(datos.tabla("usuarios"), str(p, "fecha")), "user", "pass", "nombreOper", "crear",
						"sustituir", "sin_tags", "req_gps", "id", "fh_baja");
			case "getPuntosSustituirApp":
				return lista(datos.tabla("puntos_sustituir"), "id", "familia", "nombre", "cliente");
			case "getPuntosApp":
				return lista(activos(datos.tabla("puntos")), "id", "familia", "nombre", "cliente", "tag", "comentario",
						"emergente", "url?", "incidencia", "checklist_id?");
			case "getPuntosFechaApp":
				return lista(desde(datos.tabla("puntos"), str(p, "fecha")), "id", "familia", "nombre", "cliente", "tag",
						"comentario", "emergente", "url?", "incidencia", "checklist_id?", "fh_baja");
			case "getTiposIncidenciaApp":
				return lista(datos.tabla("tipos_incidencia"), "id", "tipo");
			case "getIncidenciasApp":
				return lista(datos.tabla("incids"), "id", "tipo", "tipoID", "ligar_punto");
			case "recuperarDatos":
				return "0";
			case "getConfigSosApp":
				return configSos();
			case "getControlNovedadesApp": {
				Map<String, String> n = datos.uno("novedades", "id", str(p, "idControl"));
				return n == null ? null : registro(n, "minutos", "margen", "punto_id", "cliente_id", "lector_id", "sos");
			}
			case "getControlRondasApp":
				return ronda(str(p, "idControl"), str(p, "inicio"));
			case "getCalendarioClienteApp":
				return calendario(str(p, "idCliente"), str(p, "fecha"));
			case "getAcudasApp":
				return acudas(str(p, "user"), str(p, "ultFecha"));
			case "iniciaAcuda":
				return iniciaAcuda(p);
			case "finalizaAcuda":
				return finalizaAcuda(p);
			case "getItemsFechaApp": {
				// The client's items as they stand at fecha (the app sends the current time), not a "since" query
				List<Map<String, String>> items = datos.donde("items", "cliente", str(p, "clienteId"));
				return lista(items, "id", "nombre", "tag_id", "tag_id2", "estado", "desde", "nombrePoseedor", "poseedor",
						"observaciones", "cliente");
			}
			case "getIncidenciasClienteApp":
				return incidenciasCliente(str(p, "idCliente"), num(p, "puntoId"));
			case "getGestionesIncidenciaApp":
				return lista(datos.donde("gestiones", "incidencia", str(p, "idIncid")), "id", "comentario", "archivos",
						"autor", "ult_actualizacion", "fecha", "estado");
			case "sendReadingFiable":
			case "sendReadingSinTag":
				return lectura(op, p);
			case "sendSOSApp":
				guarda(op, p);
				return "1";
			case "sendPositionApp":
			case "sendObservacionesApp":
			case "sendIntervencionApp":
			case "sendEventoGPSApp":
				guarda(op, p);
				return "0";
			case "sendCheckList": {
				Matcher m = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(str(p, "checklist"));
				if (!m.find() || datos.uno("checklists", "id", m.group(1)) == null)
					return "-2";
				guarda(op, p);
				return "0";
			}
			case "generarParteApp":
				if (datos.uno("clientes", "id", str(p, "cliente")) == null)
					return "-2";
				guarda(op, p);
				return "0";
			case "sendIncidentApp":
				return incidencia(p);
			case "enviaGestionApp":
				return gestion(p);
			case "createTagApp":
				return creaTag(p);
			case "reemplazarTagApp":
				return reemplazaTag(p);
			case "crearItemApp":
				return creaItem(p);
			case "reasignarItemApp":
				return reasignaItem(p);
			case "sendEventoItemApp":
				return eventoItem(p);
			default:
				throw new IllegalArgumentException("Operación desconocida: " + op);
		}
	}

	// ---- gets ----

	Map<String, Object> configSos() {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String tipo : new String[]{"E", "S", "L"}) {
			Map<String, String> s = datos.uno("sos", "tipo", tipo);
			r.put(tipo, s == null ? null : registro(s, "destino?", "mensaje?"));
		}
		Map<String, String> hm = datos.tabla("hombre_muerto").isEmpty() ? Map.of() : datos.tabla("hombre_muerto").get(0);
		r.put("HM", hm.getOrDefault("HM", "0"));
		r.put("INI_SOS", nulo(hm.get("INI_SOS")));
		r.put("FIN_SOS", nulo(hm.get("FIN_SOS")));
		return r;
	}

	/** ronda_id is the control id asked for, as the app keys its slots by control id. */
	Object ronda(String idControl, String inicio) {
		Map<String, String> r = datos.uno("rondas", "id", idControl);
		if (r == null)
			return null;
		Map<String, Object> res = registro(r, "tiempoMinimo", "tiempoMaximo", "tiempoMinimoPunto", "tiempoMaximoPunto",
				"margen", "ordenada", "cliente_id", "nombre", "observaciones");
		res.put("ronda_id", idControl);
		List<Object> lecturas = new ArrayList<>();
		String[] puntos = r.get("puntos").split(",");
		for (int i = 0; i < puntos.length; i++) {
			Map<String, String> pt = datos.uno("puntos", "id", puntos[i].trim());
			if (pt == null)
				continue;
			// The latest reading of the point since the round started, or "" (not read)
			String leido = "";
			for (Map<String, String> l : datos.donde("lecturas", "punto", pt.get("id")))
				if (l.get("fecha").compareTo(inicio) >= 0 && l.get("fecha").compareTo(leido) > 0)
					leido = l.get("fecha");
			Map<String, Object> lec = new LinkedHashMap<>();
			lec.put("punto_id", pt.get("id"));
			lec.put("familia", pt.get("familia"));
			lec.put("nombrepunto", pt.get("nombre"));
			lec.put("fecha_leido", leido);
			lec.put("orden", String.valueOf(i + 1));
			lecturas.add(lec);
		}
		res.put("lecturas", lecturas);
		return res;
	}

	/** The client's events on the day of fecha; the data gives times of day, every day. */
	List<Object> calendario(String cliente, String fecha) {
		LocalDate dia;
		try {
			dia = LocalDate.parse(fecha.substring(0, 10));
		} catch (Exception e) {
			dia = LocalDate.now();
		}
		List<Object> l = new ArrayList<>();
		for (Map<String, String> ev : datos.donde("calendario", "cliente_id", cliente)) {
			String ini = ev.get("inicio"), fin = ev.get("fin");
			Map<String, Object> r = registro(ev, "tipo_control", "cliente_id", "control_id", "nombre", "color");
			// One id per event and day, as the app ignores an event id it already has
			r.put("id", String.valueOf(Integer.parseInt(ev.get("id")) * 100000 + dia.toEpochDay() % 100000));
			r.put("fecha_inicio", dia + " " + ini);
			r.put("fecha_fin", (fin.compareTo(ini) <= 0 ? dia.plusDays(1) : dia) + " " + fin);
			l.add(r);
		}
		return l;
	}

	/** Acudas of the user's clients changed after ultFecha; deleted ones are left out. */
	List<Object> acudas(String user, String ultFecha) {
		List<Object> l = new ArrayList<>();
		for (Map<String, String> a : desde(datos.tabla("acudas"), ultFecha)) {
			if (!a.get("fechaBaja").isEmpty() || !veCliente(user, a.get("cliente")))
				continue;
			Map<String, Object> r = registro(a, "id", "operario", "nombreUsuario", "hora", "fecha", "cliente",
					"comentario?", "estado", "urgente", "contacto?", "nombreCliente?", "requiereTag", "familia", "punto",
					"fechaBaja");
			Map<String, String> activo = datos.uno("usuarios", "id", a.get("operarioActivo"));
			Map<String, Object> op = null;
			if (activo != null) {
				op = new LinkedHashMap<>();
				op.put("id", activo.get("id"));
				op.put("nombre", activo.get("nombreOper"));
				op.put("departamento", "");
				op.put("departamento_id", "0");
			}
			r.put("operarioActivo", op);
			l.add(r);
		}
		return l;
	}

	/** The client's open incidents; with a point id, only those of that point. */
	List<Object> incidenciasCliente(String cliente, long puntoId) {
		List<Object> l = new ArrayList<>();
		for (Map<String, String> inc : datos.donde("incidencias_cliente", "cliente", cliente)) {
			if (!inc.get("estado").equals("0") || (puntoId > 0 && !inc.get("punto_id").equals(String.valueOf(puntoId))))
				continue;
			Map<String, Object> r = registro(inc, "id", "categoria", "nombre", "detalles", "autor", "fecha", "fotos");
			Map<String, String> pt = datos.uno("puntos", "id", inc.get("punto_id"));
			r.put("punto", pt == null ? null : pt.get("nombre"));
			l.add(r);
		}
		return l;
	}

	// ---- uploads ----

	/** "0,nombrePunto,idPunto" for a point of this serial, -2 (rejected) for an unknown tag or point. */
	String lectura(String op, Map<String, Object> p) {
		Map<String, String> pt = op.equals("sendReadingFiable") ? puntoConTag(str(p, "tagId"))
				: datos.uno("puntos", "id", str(p, "puntoID"));
		if (!activo(pt))
			return "-2";
		Map<String, String> l = guarda(op, p);
		l.put("punto", pt.get("id"));
		l.put("fecha", str(p, "fhLocal"));
		return "0," + pt.get("nombre") + "," + pt.get("id");
	}

	/** Kept as an open incident of its client, so getIncidenciasClienteApp shows it. */
	String incidencia(Map<String, Object> p) {
		guarda("sendIncidentApp", p);
		Map<String, String> c = datos.uno("clientes", "id", str(p, "cliente"));
		if (c != null) {
			Map<String, String> tipo = datos.uno("incids", "id", str(p, "id"));
			if (tipo == null)
				tipo = datos.uno("tipos_incidencia", "id", str(p, "id"));
			Map<String, String> inc = new LinkedHashMap<>();
			inc.put("id", String.valueOf(datos.siguienteId("incidencias_cliente")));
			inc.put("cliente", c.get("id"));
			inc.put("punto_id", str(p, "punto_id"));
			inc.put("categoria", tipo == null ? "" : tipo.get("tipo"));
			inc.put("nombre", str(p, "descripcion"));
			inc.put("detalles", str(p, "descripcion"));
			inc.put("autor", autor(str(p, "user")));
			inc.put("fecha", str(p, "fhLocal"));
			inc.put("fotos", "");
			inc.put("estado", "0");
			datos.tabla("incidencias_cliente").add(inc);
		}
		return "0";
	}

	/** A management entry of a known incident; attachments f<i> named by n<i>. */
	String gestion(Map<String, Object> p) {
		if (datos.uno("incidencias_cliente", "id", str(p, "idIncidencia")) == null)
			return "-2";
		guarda("enviaGestionApp", p);
		List<String> nombres = new ArrayList<>();
		for (int i = 0; p.containsKey("n" + i); i++)
			nombres.add(str(p, "n" + i));
		Map<String, String> g = new LinkedHashMap<>();
		g.put("id", String.valueOf(datos.siguienteId("gestiones")));
		g.put("incidencia", str(p, "idIncidencia"));
		g.put("comentario", str(p, "detalles"));
		g.put("archivos", String.join("||", nombres));
		g.put("autor", autor(str(p, "user")));
		g.put("fecha", str(p, "fecha"));
		g.put("ult_actualizacion", str(p, "fecha"));
		g.put("estado", "0");
		datos.tabla("gestiones").add(g);
		return "0";
	}

	/** 0 started; -2 unknown or deleted; 2 already started or closed. */
	String iniciaAcuda(Map<String, Object> p) {
		Map<String, String> a = datos.uno("acudas", "id", str(p, "idAcuda"));
		if (a == null || !a.get("fechaBaja").isEmpty() || a.get("estado").equals("-1"))
			return "-2";
		if (!a.get("estado").equals("0"))
			return "2";
		Map<String, String> u = usuario(str(p, "user"));
		if (u == null)
			return "-1";
		guarda("iniciaAcuda", p);
		a.put("estado", "1");
		a.put("operarioActivo", u.get("id"));
		a.put("cambio", ahora());
		return "0";
	}

	/** 0 closed; -2 unknown or deleted; -1 not in progress. */
	String finalizaAcuda(Map<String, Object> p) {
		Map<String, String> a = datos.uno("acudas", "id", str(p, "idAcuda"));
		if (a == null || !a.get("fechaBaja").isEmpty())
			return "-2";
		if (!a.get("estado").equals("1"))
			return "-1";
		guarda("finalizaAcuda", p);
		a.put("estado", "2");
		a.put("cambio", ahora());
		return "0";
	}

	/** "0;:;nombre;:;centro;:;idPunto"; "-2;:;nombre;:;centro" when the tag is on a point. */
	String creaTag(Map<String, Object> p) {
		Map<String, String> c = datos.uno("clientes", "id", str(p, "cliente"));
		String tag = str(p, "tagId");
		if (c == null || tag.isEmpty())
			return "-1";
		Map<String, String> otro = puntoConTag(tag);
		if (otro != null) {
			if (num(p, "sobrescribir") != 1)
				return "-2;:;" + otro.get("nombre") + ";:;" + nombreCliente(otro.get("cliente"));
			quitaTag(otro, "tag");
		}
		guarda("createTagApp", p);
		Map<String, String> pt = new LinkedHashMap<>();
		pt.put("id", String.valueOf(datos.siguienteId("puntos")));
		pt.put("familia", "10");
		pt.put("nombre", str(p, "nombre"));
		pt.put("cliente", c.get("id"));
		pt.put("tag", tag);
		pt.put("comentario", "");
		pt.put("emergente", "0");
		pt.put("url", "");
		pt.put("incidencia", "0");
		pt.put("checklist_id", "");
		pt.put("fh_baja", "");
		pt.put("cambio", ahora());
		datos.tabla("puntos").add(pt);
		return "0;:;" + pt.get("nombre") + ";:;" + c.get("nombre") + ";:;" + pt.get("id");
	}

	/** "0;:;nombre;:;centro" with the point's new tag; "-2;:;nombre;:;centro" when the tag is on another point. */
	String reemplazaTag(Map<String, Object> p) {
		Map<String, String> pt = datos.uno("puntos", "id", str(p, "id"));
		String tag = str(p, "tagId");
		if (!activo(pt) || tag.isEmpty())
			return "-1";
		Map<String, String> otro = puntoConTag(tag);
		if (otro != null && otro != pt) {
			if (num(p, "sobrescribir") != 1)
				return "-2;:;" + otro.get("nombre") + ";:;" + nombreCliente(otro.get("cliente"));
			quitaTag(otro, "tag");
		}
		guarda("reemplazarTagApp", p);
		pt.put("tag", tag);
		pt.put("cambio", ahora());
		datos.tabla("puntos_sustituir").removeIf(s -> s.get("id").equals(pt.get("id")));
		return "0;:;" + pt.get("nombre") + ";:;" + nombreCliente(pt.get("cliente"));
	}

	/** {"resultado":0,"itemId":N}; {"resultado":-2,"tipo":"I"|"P",...} when the tag is in use. */
	String creaItem(Map<String, Object> p) {
		Map<String, String> c = datos.uno("clientes", "id", str(p, "cliente"));
		String tag = str(p, "tagId");
		if (c == null || tag.isEmpty())
			return json("resultado", -1);
		String ocupado = tagOcupado(tag, null, str(p, "sobrescribir"));
		if (ocupado != null)
			return ocupado;
		guarda("crearItemApp", p);
		Map<String, String> it = new LinkedHashMap<>();
		int id = datos.siguienteId("items");
		it.put("id", String.valueOf(id));
		it.put("nombre", str(p, "nombre"));
		it.put("tag_id", tag);
		it.put("tag_id2", "");
		it.put("estado", "0");
		it.put("desde", "");
		it.put("nombrePoseedor", "");
		it.put("poseedor", "0");
		it.put("observaciones", str(p, "observaciones"));
		it.put("cliente", c.get("id"));
		it.put("cambio", ahora());
		datos.tabla("items").add(it);
		return json("resultado", 0, "itemId", id);
	}

	String reasignaItem(Map<String, Object> p) {
		Map<String, String> it = datos.uno("items", "id", str(p, "item"));
		String tag = str(p, "tagId");
		if (it == null || tag.isEmpty())
			return json("resultado", -1);
		String ocupado = tagOcupado(tag, it, str(p, "sobrescribir"));
		if (ocupado != null)
			return ocupado;
		guarda("reasignarItemApp", p);
		it.put("tag_id", tag);
		it.put("cambio", ahora());
		return json("resultado", 0);
	}

	/**
	 * The -2 answer when the tag is on another item or a point and overwriting was not asked for;
	 * with overwriting, the tag is taken off them and null is returned.
	 */
	String tagOcupado(String tag, Map<String, String> item, String sobrescribir) {
		boolean forzar = sobrescribir.equals("true") || sobrescribir.equals("1");
		for (Map<String, String> otro : datos.tabla("items")) {
			if (otro == item || !(tag.equals(otro.get("tag_id")) || tag.equals(otro.get("tag_id2"))))
				continue;
			if (!forzar)
				return json("resultado", -2, "tipo", "I", "nombre", otro.get("nombre"), "cliente", nombreCliente(otro.get("cliente")));
			quitaTag(otro, tag.equals(otro.get("tag_id")) ? "tag_id" : "tag_id2");
		}
		Map<String, String> pt = puntoConTag(tag);
		if (pt != null) {
			if (!forzar)
				return json("resultado", -2, "tipo", "P", "nombre", pt.get("nombre"), "cliente", nombreCliente(pt.get("cliente")));
			quitaTag(pt, "tag");
		}
		return null;
	}

	/** R (taken): held by the operator since fecha; D (deposited): free. */
	String eventoItem(Map<String, Object> p) {
		Map<String, String> it = datos.uno("items", "id", str(p, "item"));
		if (it == null)
			return "-2";
		guarda("sendEventoItemApp", p);
		if (str(p, "tipo").equals("R")) {
			Map<String, String> op = datos.uno("operarios", "id", str(p, "operario"));
			it.put("estado", "1");
			it.put("poseedor", str(p, "operario"));
			it.put("nombrePoseedor", op == null ? "" : op.get("nombre"));
			it.put("desde", str(p, "fecha"));
		} else {
			it.put("estado", "0");
			it.put("poseedor", "0");
			it.put("nombrePoseedor", "");
			it.put("desde", "");
		}
		it.put("cambio", ahora());
		return "0";
	}

	// ---- helpers ----

	/** Keeps what was sent (as text) in the table named after the operation, and returns the row. */
	Map<String, String> guarda(String op, Map<String, Object> p) {
		Map<String, String> fila = new LinkedHashMap<>();
		p.forEach((k, v) -> fila.put(k, Diario.texto(v)));
		datos.tabla(op.startsWith("sendReading") ? "lecturas" : op).add(fila);
		return fila;
	}

	void quitaTag(Map<String, String> fila, String campo) {
		fila.put(campo, "");
		fila.put("cambio", ahora());
	}

	Map<String, String> puntoConTag(String tag) {
		for (Map<String, String> pt : activos(datos.tabla("puntos")))
			if (!tag.isEmpty() && tag.equals(pt.get("tag")))
				return pt;
		return null;
	}

	Map<String, String> usuario(String user) {
		for (Map<String, String> u : activos(datos.tabla("usuarios")))
			if (u.get("user").equalsIgnoreCase(user))
				return u;
		return null;
	}

	String autor(String user) {
		Map<String, String> u = usuario(user);
		return u == null ? user : u.get("nombreOper");
	}

	boolean veCliente(String user, String cliente) {
		for (Map<String, String> oc : datos.donde("operarios_centros", "cliente_id", cliente))
			if (oc.get("user").equalsIgnoreCase(user))
				return true;
		return false;
	}

	String nombreCliente(String id) {
		Map<String, String> c = datos.uno("clientes", "id", id);
		return c == null ? "" : c.get("nombre");
	}

	static boolean activo(Map<String, String> fila) {
		return fila != null && fila.getOrDefault("fh_baja", "").isEmpty();
	}

	static List<Map<String, String>> activos(List<Map<String, String>> filas) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> f : filas)
			if (activo(f))
				l.add(f);
		return l;
	}

	/** Rows changed after fecha (their "cambio", "2001-01-01 00:00:00" when the data gives none). */
	static List<Map<String, String>> desde(List<Map<String, String>> filas, String fecha) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> f : filas)
			if (f.getOrDefault("cambio", "2001-01-01 00:00:00").compareTo(fecha) > 0)
				l.add(f);
		return l;
	}

	/** A list of structures with the given fields; a field ending in "?" is nil when empty. */
	static List<Object> lista(List<Map<String, String>> filas, String... campos) {
		List<Object> l = new ArrayList<>();
		for (Map<String, String> f : filas)
			l.add(registro(f, campos));
		return l;
	}

	static Map<String, Object> registro(Map<String, String> fila, String... campos) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (String c : campos) {
			if (c.endsWith("?")) {
				c = c.substring(0, c.length() - 1);
				r.put(c, nulo(fila.get(c)));
			} else {
				r.put(c, fila.getOrDefault(c, ""));
			}
		}
		return r;
	}

	static String nulo(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	static String str(Map<String, Object> p, String k) {
		Object v = p.get(k);
		return v == null ? "" : v.toString();
	}

	static long num(Map<String, Object> p, String k) {
		try {
			return Long.parseLong(str(p, k).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The time as the app writes its "since" dates: GMT+1, "yyyy-MM-dd HH:mm:ss". */
	static String ahora() {
		return LocalDateTime.now(ZoneOffset.ofHours(1)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	static String sha256(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A JSON object from name, value pairs; numbers stay numbers. */
	static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			if (i > 0)
				sb.append(',');
			sb.append('"').append(kv[i]).append("\":");
			if (kv[i + 1] instanceof Number)
				sb.append(kv[i + 1]);
			else
				sb.append('"').append(kv[i + 1].toString().replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")).append('"');
		}
		return sb.append('}').toString();
	}
}
