package com.midavex.clases.Entidades;

import java.io.Serializable;

/**
 * A follow-up entry on a client incident. Serializable so it can travel in Intent extras.
 * archivos holds the attachment names separated by "||".
 */
public class Gestion implements Serializable {
    private int id;
    private String comentario;
    private String archivos;
    private String autor;
    private int estado;
    private String fechaCreacion;
    private String fechaUltAct;

    public Gestion(int id, String comentario, String archivos, String autor, int estado, String fechaCreacion, String fechaUltAct) {
        this.id = id;
        this.comentario = comentario;
        this.archivos = archivos;
        this.autor = autor;
        this.estado = estado;
        this.fechaCreacion = fechaCreacion;
        this.fechaUltAct = fechaUltAct;
    }

    public String getComentario() {
        return comentario;
    }

    public String getArchivos() {
        return archivos;
    }

    public String getAutor() {
        return autor;
    }

    public int getEstado() {
        return estado;
    }

    /**
     * The creation date ("yyyy-MM-dd HH:mm:ss"), not the date of the last update.
     */
    public String getFecha() {
        return fechaCreacion;
    }
}
