// Small replacement for the ksoap2 class SoapEnvelope, written for this app because ksoap2 is
// served by no registry. Only what the app uses: the VER11 constant, and the two steps
// HttpTransportSE needs (write the request, read the reply). Wire format: see SoapSerializationEnvelope.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
	public static final int VER11 = 110;

	/** The SOAP 1.1 request, UTF-8 encoded. */
	public abstract byte[] escribePeticion() throws IOException;

	/** Reads the SOAP reply (status 200 or 500). */
	public abstract void leeRespuesta(InputStream in) throws IOException;
}
