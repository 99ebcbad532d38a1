/*
 * One checklist entry: a name, an incidence code, int flags for whether observations or a photo
 * are required, the observation text, and whether the entry is checked or mandatory. isChecked and
 * obligatorio are public fields, so other code can change them without going through the setters.
 */
package com.midavex.clases.Entidades;

public class ElementoCheckList {

    private String nombre;
    private  int incidencia;
    /**
     * The requirement flags are kept as ints with no check; unlike obligatorio, they have no
     * boolean accessor.
     */
    private int reqObservaciones;
    private int reqFoto;
    public boolean isChecked;
    private String observaciones;
    /**
     * Stored as an int. isObligatorio treats only 1 as mandatory, so a direct write of any other
     * value reads as not mandatory.
     */
    public int obligatorio;

    public ElementoCheckList(String nombre, int incidencia, int reqObservaciones, int reqFoto, String observaciones, boolean isChecked, int obligatorio) {
        this.nombre = nombre;
        this.incidencia = incidencia;
        this.reqObservaciones = reqObservaciones;
        this.reqFoto = reqFoto;
        this.observaciones = observaciones;
        this.isChecked=isChecked;
        this.obligatorio=obligatorio;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getIncidencia() {
        return incidencia;
    }

    public void setIncidencia(int incidencia) {
        this.incidencia = incidencia;
    }

    public int getReqObservaciones() {
        return reqObservaciones;
    }

    public void setReqObservaciones(int reqObservaciones) {
        this.reqObservaciones = reqObservaciones;
    }

    public int getReqFoto() {
        return reqFoto;
    }

    public void setReqFoto(int reqFoto) {
        this.reqFoto = reqFoto;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public boolean isObligatorio() {
        return obligatorio==1;
    }

    /**
     * Maps true to 1 and false to 0, the two values that isObligatorio distinguishes.
     */
    public void setObligatorio(boolean obligatorio) {
        if(obligatorio)
            this.obligatorio=1;
        else
            this.obligatorio=0;
    }
}
