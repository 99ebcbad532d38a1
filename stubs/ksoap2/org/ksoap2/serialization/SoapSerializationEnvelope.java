// Small replacement for the ksoap2 class SoapSerializationEnvelope, written for this app because
// ksoap2 is served by no registry. It writes the request and decodes the reply by the wire
// convention shared with the stand-in backend:
// - request: each property is an unqualified element typed with xsi:type (String xsd:string,
//   Integer xsd:int, Long xsd:long, Boolean xsd:boolean, byte[] xsd:base64Binary once
//   MarshalBase64 is registered, null xsi:nil, Vector soapenc:Array of <item>, else toString());
// - reply: getResponse() is the decoded first child of the response element: xsi:nil -> null,
//   xsi:type "...:Array" -> Vector, element with children -> SoapObject, leaf -> String text.
//   A Fault makes getResponse() throw SoapFault. Elements and attributes match by local name.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
	boolean base64;
	private Object salida;
	private Object respuesta;
	private String fallo;

	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		salida = soapObject;
	}

	public Object getResponse() throws SoapFault {
		if (fallo != null)
			throw new SoapFault(fallo);
		return respuesta;
	}

	@Override
	public byte[] escribePeticion() throws IOException {
		SoapObject so = (SoapObject) salida;
		StringBuilder sb = new StringBuilder();
		sb.append("<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"")
				.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><v:Body>")
				.append("<n0:").append(so.name).append(" xmlns:n0=\"").append(escapa(so.namespace)).append("\">");
		for (int i = 0; i < so.nombres.size(); i++)
			escribe(sb, so.nombres.get(i), so.valores.get(i));
		sb.append("</n0:").append(so.name).append("></v:Body></v:Envelope>");
		return sb.toString().getBytes("UTF-8");
	}

	private void escribe(StringBuilder sb, String nombre, Object valor) {
		if (valor == null) {
			sb.append('<').append(nombre).append(" xsi:nil=\"true\"/>");
			return;
		}
		if (valor instanceof Vector) {
			sb.append('<').append(nombre).append(" xsi:type=\"soapenc:Array\">");
			for (Object item : (Vector<?>) valor)
				escribe(sb, "item", item);
			sb.append("</").append(nombre).append('>');
			return;
		}
		String tipo;
		String texto;
		if (valor instanceof byte[]) {
			if (!base64)
				throw new RuntimeException("Cannot serialize byte[] " + nombre + ": MarshalBase64 not registered");
			tipo = "xsd:base64Binary";
			texto = Base64.encodeToString((byte[]) valor, Base64.NO_WRAP);
		} else {
			if (valor instanceof Integer)
				tipo = "xsd:int";
			else if (valor instanceof Long)
				tipo = "xsd:long";
			else if (valor instanceof Boolean)
				tipo = "xsd:boolean";
			else
				tipo = "xsd:string";
			texto = escapa(valor.toString());
		}
		sb.append('<').append(nombre).append(" xsi:type=\"").append(tipo).append("\">")
				.append(texto).append("</").append(nombre).append('>');
	}

	private static String escapa(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public void leeRespuesta(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			doc = dbf.newDocumentBuilder().parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Respuesta SOAP no válida: " + e.getMessage(), e);
		}
		respuesta = null;
		fallo = null;
		Element body = (Element) doc.getElementsByTagNameNS("*", "Body").item(0);
		if (body == null)
			throw new IOException("Respuesta SOAP sin Body");
		List<Element> hijos = hijos(body);
		if (hijos.isEmpty())
			return;
		Element contenido = hijos.get(0);
		if ("Fault".equals(contenido.getLocalName())) {
			Node fs = contenido.getElementsByTagNameNS("*", "faultstring").item(0);
			fallo = fs == null ? "" : fs.getTextContent();
			return;
		}
		List<Element> ret = hijos(contenido);
		if (!ret.isEmpty())
			respuesta = decodifica(ret.get(0));
	}

	private static Object decodifica(Element e) {
		if ("true".equals(atributo(e, "nil")))
			return null;
		List<Element> hijos = hijos(e);
		String tipo = atributo(e, "type");
		if (tipo != null && tipo.endsWith(":Array")) {
			Vector<Object> v = new Vector<Object>();
			for (Element h : hijos)
				v.add(decodifica(h));
			return v;
		}
		if (!hijos.isEmpty()) {
			SoapObject so = new SoapObject(e.getNamespaceURI(), e.getLocalName());
			for (Element h : hijos)
				so.addProperty(h.getLocalName(), decodifica(h));
			return so;
		}
		return e.getTextContent();
	}

	/** Value of the attribute with that local name, whatever its prefix; null when absent. */
	private static String atributo(Element e, String local) {
		NamedNodeMap atrs = e.getAttributes();
		for (int i = 0; i < atrs.getLength(); i++) {
			Node a = atrs.item(i);
			if (local.equals(a.getLocalName()))
				return a.getNodeValue();
		}
		return null;
	}

	private static List<Element> hijos(Element e) {
		List<Element> res = new ArrayList<Element>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i) instanceof Element)
				res.add((Element) nl.item(i));
		}
		return res;
	}
}
