/*
 * Holds one location reading of a user. The constructor sets all five fields, each getter returns
 * one of them, and there are no setters, so a Posicion never changes after it is built.
 */
package com.midavex.clases.Entidades;

/**
 * A GPS fix of a user. precision is the accuracy in metres.
 */
public class Posicion {
    private String user;
    private double latitud;
    private double longitud;
    private double precision;
    /**
     * Kept as the string it was given; nothing here parses or checks it.
     */
    private String fecha;

    public Posicion(String user, double latitud, double longitud, double precision, String fecha) {
        this.user = user;
        this.latitud = latitud;
        this.longitud = longitud;
        this.precision = precision;
        this.fecha = fecha;
    }

    public String getUser() {
        return user;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public double getPrecision() {
        return precision;
    }

    public String getFecha() {
        return fecha;
    }
}
