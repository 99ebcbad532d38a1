/*
 * Holds one incidence report as a plain mutable record: a type code, the report text, local and
 * GMT timestamps kept as strings, the GPS position, the user, a photo URL, a tag, an urgency value
 * and the client, point and family ids. It has no logic of its own. Callers build it through one
 * of two constructors and then read or change fields through the getters and setters.
 */
package com.midavex.clases.Entidades;

public class Incidencia {

    private int tipo;
    private String fechaLocal;
    private String fechaGMT;
    private double latitud;
    private double longitud;
    private String usuario;
    /**
     * Status code. The first constructor always starts it at 0, while the second takes it from the
     * caller.
     */
    private int estado;
    private String incidencia;
    private String urlFoto;
    private String tag;
    private int urgente;
    /**
     * Held as a long, but setCliente takes an int, which widens into this field.
     */
    private long cliente;
    private long idPunto;
    private int familia;

    /**
     * Constructor for a report tied to a point. It fixes estado at 0 and stores idPunto and
     * familia. In the argument order the report text comes second, before the dates, and familia
     * comes before urgente.
     */
    public Incidencia(int tipo, String incidencia, String fechaLocal, String fechaGMT, double latitud, double longitud, String usuario, String urlFoto, String tag, int familia, int urgente, long cliente, long idPunto) {
        this.tipo = tipo;
        this.fechaLocal = fechaLocal;
        this.fechaGMT = fechaGMT;
        this.latitud = latitud;
        this.longitud = longitud;
        this.usuario = usuario;
        this.estado = 0;
        this.incidencia = incidencia;
        this.urlFoto = urlFoto;
        this.tag = tag;
        this.urgente = urgente;
        this.cliente = cliente;
        this.idPunto = idPunto;
        this.familia = familia;
    }

    /**
     * Takes estado from the caller but has no point or family parameters, so idPunto and familia
     * stay at Java's default of 0.
     */
    public Incidencia(int tipo, String incidencia, String fechaLocal, String fechaGMT, double latitud, double longitud, String usuario, String urlFoto, int estado, String tag, int urgente, long cliente) {
        this.tipo = tipo;
        this.fechaLocal = fechaLocal;
        this.fechaGMT = fechaGMT;
        this.latitud = latitud;
        this.longitud = longitud;
        this.usuario = usuario;
        this.estado = estado;
        this.incidencia = incidencia;
        this.urlFoto = urlFoto;
        this.tag = tag;
        this.urgente = urgente;
        this.cliente = cliente;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getFechaLocal() {
        return fechaLocal;
    }

    public void setFechaLocal(String fechaLocal) {
        this.fechaLocal = fechaLocal;
    }

    public String getFechaGMT() {
        return fechaGMT;
    }

    public void setFechaGMT(String fechaGMT) {
        this.fechaGMT = fechaGMT;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getIncidencia() {
        return incidencia;
    }

    public void setIncidencia(String incidencia) {
        this.incidencia = incidencia;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public int getUrgente() {
        return urgente;
    }

    public void setUrgente(int urgente) {
        this.urgente = urgente;
    }

    public long getCliente() {
        return cliente;
    }

    /**
     * Only int values can be passed here, so client ids beyond int range cannot be set after
     * construction.
     */
    public void setCliente(int cliente) {
        this.cliente = cliente;
    }

    public long getIdPunto() {
        return idPunto;
    }

    public void setIdPunto(long idPunto) {
        this.idPunto = idPunto;
    }

    public int getFamilia() {
        return familia;
    }

    public void setFamilia(int familia) {
        this.familia = familia;
    }
}
