/*
 * Mutable holder for one novedades control: a time window given by fecha_inicio and fecha_fin, the
 * last and next contact times, an interval in minutes, a margin, and the client and point it
 * belongs to. Three constructors set the starting state: a new record not yet stored, a record
 * loaded with a known id, and an SOS variant without dates. After construction, all state is read
 * and changed through plain getters and setters; nothing here validates the fields or links them
 * to one another.
 */
package com.midavex.clases.Entidades;

public class Control_Novedades {

    private String fecha_inicio, fecha_fin, ult_contacto, prox_contacto;
    /**
     * estado is 1 for regular controls and 0 for the SOS variant, and sos starts at 0 in every
     * constructor. lector_id is set only by the SOS constructor and is 0 otherwise.
     */
    private int id,estado,margen,minutos,punto_id,lector_id,sos;
    private long cliente_id;

    /**
     * Contructor para la creacion del control de novedades en la base de datos
     * */
    public Control_Novedades(String fecha_inicio, String fecha_fin, int minutos, long cliente_id, String ult_contacto, String prox_contacto, int margen, int punto_id) {
        this.fecha_inicio = fecha_inicio;
        this.fecha_fin = fecha_fin;
        this.minutos = minutos;
        this.cliente_id = cliente_id;
        this.ult_contacto = ult_contacto;
        this.prox_contacto = prox_contacto;
        this.margen = margen;
        this.punto_id = punto_id;
        this.estado =1;
        // -1 marks an object that has no database id yet; callers can assign the real one later
        // with setId.
        id=-1;
        sos=0;
    }

    /**
     * Contructor para la creacion de un objeto de tipo Control_Novedades desde la base de datos o el servicio
     * */
    public Control_Novedades(int id, String fecha_inicio, String fecha_fin, int minutos, long cliente_id, String ult_contacto, String prox_contacto, int margen, int punto_id) {
        // Behaves like the creation constructor, except that it keeps the id the caller supplies
        // instead of using -1.
        this.fecha_inicio = fecha_inicio;
        this.fecha_fin = fecha_fin;
        this.minutos = minutos;
        this.cliente_id = cliente_id;
        this.ult_contacto = ult_contacto;
        this.prox_contacto = prox_contacto;
        this.margen = margen;
        this.punto_id = punto_id;
        this.estado =1;
        this.id=id;
        sos=0;
    }

    /**
     * Constructor para la creacion del Control_Novedades como el SOS
     * */

    public Control_Novedades(int id,int minutos, long cliente_id, int margen, int punto_id,int lector_id) {
        this.minutos = minutos;
        this.cliente_id = cliente_id;
        this.margen = margen;
        this.punto_id = punto_id;
        this.id=id;
        this.lector_id=lector_id;
        // The SOS variant leaves all four date strings null, so callers must handle null when they
        // read them.
        fecha_inicio=null;
        fecha_fin=null;
        ult_contacto=null;
        prox_contacto=null;
        this.estado =0;//estado 0 significa que es el estado de Sos
        sos=0;
    }


    public String getFecha_inicio() {
        return fecha_inicio;
    }

    public void setFecha_inicio(String fecha_inicio) {
        this.fecha_inicio = fecha_inicio;
    }

    public String getFecha_fin() {
        return fecha_fin;
    }

    public void setFecha_fin(String fecha_fin) {
        this.fecha_fin = fecha_fin;
    }

    public int getMinutos() {
        return minutos;
    }

    public void setMinutos(int minutos) {
        this.minutos = minutos;
    }

    public long getCliente_id() {
        return cliente_id;
    }

    /**
     * There are two setCliente_id overloads, one for int and one for long. Both store into the
     * same long field, and an int argument resolves to this one.
     */
    public void setCliente_id(int cliente_id) {
        this.cliente_id = cliente_id;
    }

    public String getUlt_contacto() {
        return ult_contacto;
    }

    public void setUlt_contacto(String ult_contacto) {
        this.ult_contacto = ult_contacto;
    }

    public String getProx_contacto() {
        return prox_contacto;
    }

    public void setProx_contacto(String prox_contacto) {
        this.prox_contacto = prox_contacto;
    }

    public int getMargen() {
        return margen;
    }

    public void setMargen(int margen) {
        this.margen = margen;
    }

    public int getPunto_id() {
        return punto_id;
    }

    public void setPunto_id(int punto_id) {
        this.punto_id = punto_id;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCliente_id(long cliente_id) {
        this.cliente_id = cliente_id;
    }

    public int getLector_id() {
        return lector_id;
    }

    public void setLector_id(int lector_id) {
        this.lector_id = lector_id;
    }

    public int getSos() {
        return sos;
    }

    public void setSos(int sos) {
        this.sos = sos;
    }
}
