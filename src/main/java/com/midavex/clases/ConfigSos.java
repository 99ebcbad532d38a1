package com.midavex.clases;

/**
 * One SOS channel as configured on the server: tipo is "E" (email), "S" (SMS) or "L" (llamada),
 * destino the address or phone number and mensaje the text to send.
 */
public class ConfigSos {

	private String tipo;
	private String destino;
	private String mensaje;

	public ConfigSos(String tipo, String destino, String mensaje) {
		this.tipo = tipo;
		this.destino = destino;
		this.mensaje = mensaje;
	}

	public String getDestino() {
		return destino;
	}

	public String getMensaje() {
		return mensaje;
	}
}
