/*
 * Records one reading: the tag or point read, local and GMT timestamps as strings, the GPS
 * position and whether it came from GPS, the user, status codes, family, reliability and portal.
 * Four constructors cover different reading kinds. Two fix estado at 5 with an empty nombre, and
 * the point-based one leaves tag_id null. StringToDateTime is a standalone static helper that
 * turns a timestamp string into epoch milliseconds.
 */
package com.midavex.clases.Entidades;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Lectura {

    /**
     * No constructor sets it. It is 0 until setId is called.
     */
    private long id;
    private String tag_id;
    private String fechaLocal;
    private String fechaGMT;
    private double latitud;
    private double longitud;
    private String usuario;
    private int estado;
    private String nombre;
    private String status;
    private long puntoID;
    /**
     * Only the first constructor sets it. The others leave it false.
     */
    private boolean isGps;
    private int familia;
    /**
     * No constructor sets it. It stays 0 until setFiable is called.
     */
    private int fiable;
    private String portal;

    public boolean isGps() {
        return isGps;
    }

    public void setIsGps(boolean isGps) {
        this.isGps = isGps;
    }

    /**
     * Constructor for a tag reading. estado is fixed at 5, nombre is empty and puntoID stays 0.
     */
    public Lectura(String tag_id, int familia, String fechaLocal, String fechaGMT, double latitud, double longitud, String usuario, String status,boolean isGps,String portal){
        this.tag_id     = tag_id;
        this.fechaLocal = fechaLocal;
        this.fechaGMT   = fechaGMT;
        this.latitud    = latitud;
        this.longitud   = longitud;
        this.usuario    = usuario;
        this.estado     = 5;
        this.nombre     = "";
        this.status     = status;
        this.isGps      = isGps;
        this.familia    = familia;
        this.portal     = portal;
    }

    /**
     * Takes estado and nombre from the caller and sets status to empty. familia stays 0 and isGps
     * stays false.
     */
    public Lectura(String tag_id, String fechaLocal, String fechaGMT, double latitud, double longitud, String usuario, int estado, String nombre,String portal){
        this.tag_id = tag_id;
        this.fechaLocal = fechaLocal;
        this.fechaGMT = fechaGMT;
        this.latitud = latitud;
        this.longitud = longitud;
        this.usuario = usuario;
        this.estado = estado;
        this.nombre = nombre;
        this.status = "";
        this.portal = portal;
    }

    /**
     * Same as the constructor above, but status comes from the caller.
     */
    public Lectura(String tag_id, String fechaLocal, String fechaGMT, double latitud, double longitud, String usuario, int estado, String nombre, String status, String portal){
        this.tag_id = tag_id;
        this.fechaLocal = fechaLocal;
        this.fechaGMT = fechaGMT;
        this.latitud = latitud;
        this.longitud = longitud;
        this.usuario = usuario;
        this.estado = estado;
        this.nombre = nombre;
        this.status = status;
        this.portal = portal;
    }

    /**
     * Constructor for a reading of a point rather than a tag. tag_id stays null, status and nombre
     * are empty, and estado is fixed at 5.
     */
    public Lectura(String fechaLocal, String fechaGMT, double latitud, double longitud, String usuario, long puntoID, int familia,String portal){
        this.puntoID = puntoID;
        this.fechaLocal = fechaLocal;
        this.fechaGMT = fechaGMT;
        this.latitud = latitud;
        this.longitud = longitud;
        this.usuario = usuario;
        this.estado = 5;
        this.nombre = "";
        this.status = "";
        this.familia = familia;
        this.portal = portal;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getTag_id() {
        return tag_id;
    }

    public void setTag_id(String tag_id) {
        this.tag_id = tag_id;
    }

    public String getFechaLocal() {
        return fechaLocal;
    }

    public void setFechaLocal(String fechaLocal) {
        this.fechaLocal = fechaLocal;
    }

    public String getFechaGMT() {
        return fechaGMT;
    }

    public void setFechaGMT(String fechaGMT) {
        this.fechaGMT = fechaGMT;
    }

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

    public String getStatus() {
        return status;
    }

    public void setFiable(int fiable) {
        this.fiable = fiable;
    }

    public int getFiable() {
        return fiable;
    }

    /**
     * Parses the pattern yyyy-MM-dd HH:mm:ss in the device's default time zone and returns
     * milliseconds since the epoch. On a ParseException it returns -1 and prints the stack trace.
     * The parsed Date is also printed to standard output.
     */
    public static long StringToDateTime(String requestedDateTime) {

        long lmsec = -1;
        // A new formatter is made per call, so no SimpleDateFormat instance is shared between
        // calls or threads. It is lenient by default, so month 13 rolls into January of the next
        // year instead of failing.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {

            Date mDate = formatter.parse(requestedDateTime);
            System.out.println(mDate);
            long timeInMilliseconds = mDate.getTime();
            lmsec = timeInMilliseconds;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return lmsec;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPuntoID() {
        return puntoID;
    }

    public void setPuntoID(long puntoID) {
        this.puntoID = puntoID;
    }

    public int getFamilia() {
        return familia;
    }

    public void setFamilia(int familia) {
        this.familia = familia;
    }

    public String getPortal() {
        return portal;
    }

    public void setPortal(String portal) {
        this.portal = portal;
    }
}
