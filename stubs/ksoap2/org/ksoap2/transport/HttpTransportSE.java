// Small replacement for the ksoap2 class HttpTransportSE, written for this app because ksoap2 is
// served by no registry: POSTs the envelope's SOAP 1.1 request with HttpURLConnection (https via
// the default SSL context) and hands the reply to the envelope.
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HttpTransportSE {
	private final String url;
	private final int timeout;
	/** Kept because the app sets it; nothing is recorded. */
	public boolean debug;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/** Throws IOException on a network failure or an HTTP status other than 200/500. */
	public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException {
		byte[] peticion = envelope.escribePeticion();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			if (headers != null) {
				for (HeaderProperty h : headers)
					con.setRequestProperty(h.getKey(), h.getValue());
			}
			con.setFixedLengthStreamingMode(peticion.length);
			OutputStream os = con.getOutputStream();
			try {
				os.write(peticion);
			} finally {
				os.close();
			}
			int estado = con.getResponseCode();
			InputStream is;
			if (estado == HttpURLConnection.HTTP_OK)
				is = con.getInputStream();
			else if (estado == HttpURLConnection.HTTP_INTERNAL_ERROR)
				is = con.getErrorStream();
			else
				throw new IOException("HTTP " + estado);
			if (is == null)
				throw new IOException("HTTP " + estado + " sin cuerpo");
			try {
				envelope.leeRespuesta(is);
			} finally {
				is.close();
			}
		} finally {
			con.disconnect();
		}
	}
}
