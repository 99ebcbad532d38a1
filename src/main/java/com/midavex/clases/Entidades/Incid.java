package com.midavex.clases.Entidades;

/**
 * An incident that can be reported, grouped under the TipoIncidencia tipoId. ligarPunto is 1 when
 * the incident must be tied to a point.
 */
public class Incid {
    private int id;
    private String tipo;
    private int tipoId;
    private int ligarPunto;

    public Incid(int id, String tipo, int tipoId, int ligarPunto) {
        this.id = id;
        this.tipo = tipo;
        this.tipoId = tipoId;
        this.ligarPunto = ligarPunto;
    }

    public int getId() {
        return id;
    }

    public String getTipo() {
        return tipo;
    }

    public int getTipoId() {
        return tipoId;
    }

    public int getLigarPunto() {
        return ligarPunto;
    }
}
