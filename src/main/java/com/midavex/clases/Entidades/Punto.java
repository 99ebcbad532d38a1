/*
 * Holds a point of a client. The constructors fix its identity and display data, while the
 * incidence, checklist and removal date are attached later through the only three setters.
 */
package com.midavex.clases.Entidades;

import java.io.Serializable;

/**
 * Serializable so it can travel in Intent extras. fh_baja starts as "" instead of null, and
 * incidencia and checkListId start at 0 until set.
 */
public class Punto implements Serializable {
    private int id;
    private int familia;
    private String nombre;
    private int cliente;
    private String tag;
    private String info;
    private int emergente;
    private String url;
    /**
     * Both stay 0 in every constructor, so until a setter runs, 0 means that no incidence or
     * checklist is linked.
     */
    private int incidencia;
    private int checkListId;
    private String fh_baja;

    /**
     * tag, info and url stay null and emergente 0.
     */
    public Punto(int id, int familia, String nombre, int cliente) {
        this.id = id;
        this.familia = familia;
        this.nombre = nombre;
        this.cliente = cliente;
        incidencia = 0;
        checkListId = 0;
        fh_baja = "";
    }

    /**
     * Same defaults as the short constructor, but it also fills in the tag, info, emergente and
     * url fields that the short one leaves unset.
     */
    public Punto(int id, int familia, String nombre, int cliente, String tag, String info, int emergente, String url) {
        this.id = id;
        this.familia = familia;
        this.nombre = nombre;
        this.cliente = cliente;
        this.tag = tag;
        this.info = info;
        this.emergente = emergente;
        this.url = url;
        incidencia = 0;
        checkListId = 0;
        fh_baja = "";
    }

    public int getId() {
        return id;
    }

    public int getFamilia() {
        return familia;
    }

    public String getNombre() {
        return nombre;
    }

    public int getCliente() {
        return cliente;
    }

    public String getTag() {
        return tag;
    }

    public String getInfo() {
        return info;
    }

    public int getEmergente() {
        return emergente;
    }

    public String getUrl() {
        return url;
    }

    public int getIncidencia() {
        return incidencia;
    }

    /**
     * incidencia, checkListId and fh_baja are the only fields that can change after construction.
     * The others are fixed when the object is built.
     */
    public void setIncidencia(int incidencia) {
        this.incidencia = incidencia;
    }

    public int getCheckListId() {
        return checkListId;
    }

    public void setCheckListId(int checkListId) {
        this.checkListId = checkListId;
    }

    public String getFh_baja() {
        return fh_baja;
    }

    /**
     * A value set here replaces the "" default, so readers should treat "" as the absence of a
     * removal date.
     */
    public void setFh_baja(String fh_baja) {
        this.fh_baja = fh_baja;
    }
}
