// Small replacement for the ksoap2 class MarshalBase64, written for this app because ksoap2 is
// served by no registry: once registered, byte[] properties go out as xsd:base64Binary.
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
		envelope.base64 = true;
	}
}
