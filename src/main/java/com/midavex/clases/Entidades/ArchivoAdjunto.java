package com.midavex.clases.Entidades;

import android.net.Uri;

/**
 * A file attached to a gestion: where to read it and the name it is sent with.
 */
public class ArchivoAdjunto {
    private Uri uri;
    private String nombre;

    public ArchivoAdjunto(Uri uri, String nombre) {
        this.uri = uri;
        this.nombre = nombre;
    }

    public Uri getUri() {
        return uri;
    }

    public String getNombre() {
        return nombre;
    }
}
