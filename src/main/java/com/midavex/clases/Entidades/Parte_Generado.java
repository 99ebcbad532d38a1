package com.midavex.clases.Entidades;

/**
 * A report generated for a client, with the path of its signature image. estado 0 means not yet
 * sent.
 */
public class Parte_Generado {
    private int id;
    private String fecha;
    private long cliente;
    private String user;
    private int estado;
    private String firmaUri;
    private String observaciones;

    /**
     * Constructor for a new report: the id stays 0 and estado is 0.
     */
    public Parte_Generado(String fecha, long cliente, String user, String firmaUri, String observaciones) {
        this.fecha = fecha;
        this.cliente = cliente;
        this.user = user;
        this.estado = 0;
        this.firmaUri = firmaUri;
        this.observaciones = observaciones;
    }

    public Parte_Generado(int id, String fecha, long cliente, String user, int estado, String firmaUri, String observaciones) {
        this.id = id;
        this.fecha = fecha;
        this.cliente = cliente;
        this.user = user;
        this.estado = estado;
        this.firmaUri = firmaUri;
        this.observaciones = observaciones;
    }

    public String getFecha() {
        return fecha;
    }

    public long getCliente() {
        return cliente;
    }

    public String getUser() {
        return user;
    }

    public int getEstado() {
        return estado;
    }

    public String getFirmaUri() {
        return firmaUri;
    }

    public String getObservaciones() {
        return observaciones;
    }
}
