package com.midavex.clases.Entidades;

/**
 * A free-text observation with position and photos. fotos holds the photo URIs as one string.
 */
public class Observacion {
    private String texto;
    private String fecha;
    private String fechaGMT;
    private double latitud;
    private double longitud;
    private String user;
    private String fotos;
    private String fechaLectura;

    /**
     * fechaLectura is the local date of ultimoPunto, the last point read before the observation,
     * or null when there is none.
     */
    public Observacion(String texto, String fecha, String fechaGMT, double latitud, double longitud, String user, String fotos, Lectura ultimoPunto) {
        this.texto = texto;
        this.fecha = fecha;
        this.fechaGMT = fechaGMT;
        this.latitud = latitud;
        this.longitud = longitud;
        this.user = user;
        this.fotos = fotos;
        if (ultimoPunto != null)
            this.fechaLectura = ultimoPunto.getFechaLocal();
    }

    public String getTexto() {
        return texto;
    }

    public String getFecha() {
        return fecha;
    }

    public String getFechaGMT() {
        return fechaGMT;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public String getUser() {
        return user;
    }

    public String getFotos() {
        return fotos;
    }

    public String getFechaLectura() {
        return fechaLectura;
    }
}
