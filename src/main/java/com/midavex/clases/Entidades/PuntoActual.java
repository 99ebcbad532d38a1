/*
 * Serializable pair of a tag string and a family number for the current point, so it can be passed
 * as an Intent extra.
 */
package com.midavex.clases.Entidades;

import java.io.Serializable;

public class PuntoActual implements Serializable {

    /**
     * ETIQUETA DEL PUNTO ACTUAL
     */
    private String tag;
    /**
     * FAMILIA DEL PUNTO ACTUAL
     */
    private int familia;

    public PuntoActual(String tag, int familia) {
        this.tag = tag;
        this.familia = familia;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getFamilia() {
        return familia;
    }

    public void setFamilia(int familia) {
        this.familia = familia;
    }
}
