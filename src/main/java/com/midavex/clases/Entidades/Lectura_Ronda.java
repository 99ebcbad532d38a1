/*
 * Holds one checkpoint entry of a round: the round id, the time window start and end as strings,
 * the planned order and the order actually read, the point id, name and family, and when it was
 * read. The static comparator LtRondaOrden sorts entries by planned order, ascending.
 */
package com.midavex.clases.Entidades;

import java.util.Comparator;

public class Lectura_Ronda {
    private int id;
    private int ronda_id;
    private String inicio;
    private String fin;
    private int orden;
    /**
     * No constructor sets it. It stays 0 until setOrden_leido is called.
     */
    private int orden_leido;
    private int punto_id;
    private String nombrePunto;
    private int familia;
    private String fecha_leido;

    /**
     * Returns o1's orden minus o2's, so a negative result puts o1 first. For example, orden 2
     * against 5 gives -3 and 2 sorts before 5. Equal orders give 0 and keep their input order
     * under a stable sort such as Collections.sort.
     */
    public static Comparator<Lectura_Ronda> LtRondaOrden = new Comparator<Lectura_Ronda>() {
        @Override
        public int compare(Lectura_Ronda o1, Lectura_Ronda o2) {

            int resU1, resU2;

            resU1 = o1.getOrden();
            resU2 = o2.getOrden();

            return resU1 - resU2;
        }

    };

    /**
     * Constructor for an entry not yet stored. id stays 0.
     */
    public Lectura_Ronda(int ronda_id, String inicio, String fin, int orden, int punto_id, int familia,String nombrePunto, String fecha_leido){
        this.ronda_id   = ronda_id;
        this.inicio     = inicio;
        this.fin        = fin;
        this.orden      = orden;
        this.punto_id   = punto_id;
        this.familia    = familia;
        this.fecha_leido= fecha_leido;
        this.nombrePunto= nombrePunto;
    }

    /**
     * Same as the constructor above, plus the stored id.
     */
    public Lectura_Ronda(int id,int ronda_id, String inicio, String fin, int orden, int punto_id, int familia,String nombrePunto, String fecha_leido){
        this.id         = id;
        this.ronda_id   = ronda_id;
        this.inicio     = inicio;
        this.fin        = fin;
        this.orden      = orden;
        this.punto_id   = punto_id;
        this.nombrePunto= nombrePunto;
        this.fecha_leido= fecha_leido;
        this.familia    = familia;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getFecha_leido() {
        return fecha_leido;
    }

    public void setFecha_leido(String fecha_leido) {
        this.fecha_leido = fecha_leido;
    }

    public int getOrden() {
        return orden;
    }

    public void setOrden(int orden) {
        this.orden = orden;
    }

    public int getPunto_id() {
        return punto_id;
    }

    public void setPunto_id(int punto_id) {
        this.punto_id = punto_id;
    }

    public String getNombrePunto() {
        return nombrePunto;
    }

    public void setNombrePunto(String nombrePunto) {
        this.nombrePunto = nombrePunto;
    }

    public int getFamilia() {
        return familia;
    }

    public void setFamilia(int familia) {
        this.familia = familia;
    }

    public int getOrden_leido() {
        return orden_leido;
    }

    public void setOrden_leido(int orden_leido) {
        this.orden_leido = orden_leido;
    }
}
