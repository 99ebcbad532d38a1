/*
 * Holds a client's id and name, plus a fh_baja string that starts empty and changes only through
 * setFh_baja. The id can be replaced later, but setId takes an int while the field is a long.
 */
package com.midavex.clases.Entidades;

import java.io.Serializable;

public class Cliente implements Serializable {
    private long id;
    private String nombre;
    private String fh_baja;

    public Cliente(long id, String nombre) {
        this.id = id;
        this.nombre = nombre;
        fh_baja="";
    }

    public String getNombre() {
        return nombre;
    }

    public long getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFh_baja() {
        return fh_baja;
    }

    public void setFh_baja(String fh_baja) {
        this.fh_baja = fh_baja;
    }
}
