package com.midavex.clases.Entidades;

/**
 * A photo attached to a reading. foto is the path of the image file.
 */
public class Foto_Lectura {
    private long lectura_id;
    private String foto;
    private int estado;

    public Foto_Lectura(long lectura_id, String foto, int estado) {
        this.lectura_id = lectura_id;
        this.foto = foto;
        this.estado = estado;
    }

    public long getLectura_id() {
        return lectura_id;
    }

    public String getFoto() {
        return foto;
    }

    public int getEstado() {
        return estado;
    }
}
