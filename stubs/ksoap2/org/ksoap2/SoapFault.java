// Small replacement for the ksoap2 class SoapFault, written for this app because ksoap2 is
// served by no registry: thrown by getResponse() when the reply is a SOAP Fault; the message is
// its faultstring.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public SoapFault(String faultstring) {
		super(faultstring);
	}
}
