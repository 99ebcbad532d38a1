/*
 * Holds an incident type's id and name, the group an Incid points to through tipoId.
 */
package com.midavex.clases.Entidades;

public class TipoIncidencia {
    private int id;
    private String nombre;

    public TipoIncidencia(int id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }
}
