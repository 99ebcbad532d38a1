/*
 * Mutable description of a patrol round for a client. It holds a name, start and end strings,
 * whether the round is ordered, total and per-point minimum and maximum times, a margin, a state
 * and free-text observations. The two constructors differ only in estado: one fixes it at 0, the
 * other takes it from the caller. Everything else is plain getters and setters. The class is
 * Serializable, so an instance can be serialized as a whole.
 */
package com.midavex.clases.Entidades;

import java.io.Serializable;

public class Control_Rondas implements Serializable {

    private String inicio, fin;
    /**
     * All timing values and the margin are ints in whatever unit the caller uses. Nothing here
     * checks that a minimum does not exceed its maximum.
     */
    private int ronda_id,ordenada,tiempoMaximo,tiempoMinimo,tiempoMinPunto,tiempoMaxPunto,margen, cliente_id,estado;
    private String nombre;
    private String observaciones;

    /**
     * The parameters take tiempoMinimo before tiempoMaximo, and tiempoMinPunto before
     * tiempoMaxPunto, unlike the order of the field declarations. Call sites must therefore pass
     * the minimums first. Rounds built this way start with estado 0.
     */
    public Control_Rondas(int ronda_id, String nombre, String inicio, String fin, int ordenada,int tiempoMinimo,
                          int tiempoMaximo,int tiempoMinPunto,int tiempoMaxPunto, int margen, int cliente_id, String observaciones) {
        this.estado=0;
        this.ronda_id = ronda_id;
        this.inicio = inicio;
        this.fin = fin;
        this.ordenada = ordenada;
        this.tiempoMaximo = tiempoMaximo;
        this.tiempoMinimo=tiempoMinimo;
        this.tiempoMaxPunto=tiempoMaxPunto;
        this.tiempoMinPunto=tiempoMinPunto;
        this.margen = margen;
        this.cliente_id = cliente_id;
        this.nombre = nombre;
        this.observaciones=observaciones;
    }

    /**
     * Takes the same arguments in the same order as the other constructor, with estado inserted
     * just before observaciones; it serves rounds whose state is already known.
     */
    public Control_Rondas(int ronda_id, String nombre, String inicio, String fin, int ordenada,int tiempoMinimo,
                          int tiempoMaximo,int tiempoMinPunto,int tiempoMaxPunto, int margen, int cliente_id, int estado, String observaciones) {
        this.estado=estado;
        this.ronda_id = ronda_id;
        this.inicio = inicio;
        this.fin = fin;
        this.ordenada = ordenada;
        this.tiempoMaximo = tiempoMaximo;
        this.tiempoMinimo=tiempoMinimo;
        this.tiempoMaxPunto=tiempoMaxPunto;
        this.tiempoMinPunto=tiempoMinPunto;
        this.margen = margen;
        this.cliente_id = cliente_id;
        this.nombre = nombre;
        this.observaciones=observaciones;
    }


    public int getRonda_id() {
        return ronda_id;
    }

    public void setRonda_id(int ronda_id) {
        this.ronda_id = ronda_id;
    }

    public String getInicio() {
        return inicio;
    }

    public void setInicio(String inicio) {
        this.inicio = inicio;
    }

    public String getFin() {
        return fin;
    }

    public void setFin(String fin) {
        this.fin = fin;
    }

    /**
     * ordenada is returned as stored; no method here turns it into a boolean.
     */
    public int getOrdenada() {
        return ordenada;
    }

    public void setOrdenada(int ordenada) {
        this.ordenada = ordenada;
    }

    public int getTiempoMinimo() {
        return tiempoMinimo;
    }

    public void setTiempoMinimo(int tiempoMinimo) {
        this.tiempoMinimo = tiempoMinimo;
    }

    public int getTiempoMaximo() {
        return tiempoMaximo;
    }

    public void setTiempoMaximo(int tiempoMaximo) {
        this.tiempoMaximo = tiempoMaximo;
    }

    public int getTiempoMinPunto() {
        return tiempoMinPunto;
    }

    public void setTiempoMinPunto(int tiempoMinPunto) {
        this.tiempoMinPunto = tiempoMinPunto;
    }

    public int getTiempoMaxPunto() {
        return tiempoMaxPunto;
    }

    public void setTiempoMaxPunto(int tiempoMaxPunto) {
        this.tiempoMaxPunto = tiempoMaxPunto;
    }

    public int getMargen() {
        return margen;
    }

    public void setMargen(int margen) {
        this.margen = margen;
    }

    public int getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(int cliente_id) {
        this.cliente_id = cliente_id;
    }

    /**
     * estado defaults to 0 only through the first constructor; setEstado overwrites it with any
     * value and rejects none.
     */
    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
}
