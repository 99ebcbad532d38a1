package com.midavex.clases.Entidades;

import java.io.Serializable;

/**
 * An incident of a client as the server lists it. Serializable so a list of them can travel in
 * Intent extras. tipo is the server's "categoria", nombre its "nombre", detalles its "detalles"
 * and operario its "autor".
 */
public class IncidenciaCliente implements Serializable {
    private int id;
    private String fecha;
    private String tipo;
    private String nombre;
    private String detalles;
    private long idCliente;
    private String nombrePunto;
    private String operario;
    private String fotos;

    public IncidenciaCliente(int id, String fecha, String tipo, String nombre, String detalles, long idCliente, String nombrePunto, String operario, String fotos) {
        this.id = id;
        this.fecha = fecha;
        this.tipo = tipo;
        this.nombre = nombre;
        this.detalles = detalles;
        this.idCliente = idCliente;
        this.nombrePunto = nombrePunto;
        this.operario = operario;
        this.fotos = fotos;
    }

    public int getId() {
        return id;
    }

    public String getFecha() {
        return fecha;
    }

    public String getTipo() {
        return tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDetalles() {
        return detalles;
    }

    public String getNombrePunto() {
        return nombrePunto;
    }

    public String getOperario() {
        return operario;
    }
}
