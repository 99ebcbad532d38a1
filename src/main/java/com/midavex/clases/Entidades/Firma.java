/*
 * Signature record tied to a type, either user or client, with an optional worker name and the
 * location of the saved image. The type is fixed at construction from a one-letter code, and
 * setUri later stores both the URI string and its path. Two signatures are equal whenever their
 * types match, regardless of worker or file.
 */
package com.midavex.clases.Entidades;

import android.content.Context;
import android.net.Uri;

import com.midavex.auxlib.Sesion;
import com.midavex.nfc.R;

import java.io.Serializable;

public class Firma implements Serializable {

    public static final String KEY = "FIRMA";

    private String uri;
    private String path;
    private final TipoFirma tipo;
    private String nombreTrabajador;

    /**
     * TipoFirma.fromString accepts only "U" or "C". Any other code throws RuntimeException, and a
     * null code throws NullPointerException from the switch.
     */
    public Firma(String tipo, String nombreTrabajador) {
        this.tipo = TipoFirma.fromString(tipo);
        this.nombreTrabajador = nombreTrabajador;
    }

    public Firma(String tipo) {
        this.tipo = TipoFirma.fromString(tipo);
        this.nombreTrabajador = "";
    }

    public String getUri() {
        return uri;
    }
    public String getPath() {
        return path;
    }

    public String getNombreTrabajador() {
        return nombreTrabajador;
    }

    public void setNombreTrabajador(String nombreTrabajador) {
        this.nombreTrabajador = nombreTrabajador;
    }

    /**
     * uri and path both come from the same Uri, so they change together; before the first call,
     * both are null.
     */
    public void setUri(Uri savedUri) {
        this.uri = savedUri.toString();
        this.path = savedUri.getPath();
    }

    public TipoFirma getTipo() {
        return tipo;
    }

    @Override
    public boolean equals(Object o) {
        boolean isequals = false;
        if (o != null && o.getClass() == this.getClass()) {
            Firma f = (Firma) o;
            isequals = this.tipo == f.tipo;
        }
        return isequals;
    }

    @Override
    public int hashCode() {
        // Equal signatures share their tipo, so they hash alike.
        return tipo.hashCode();
    }

    public enum TipoFirma {
        /**
         * Each constant pairs a string resource id, used for its display name, with the one-letter
         * code that fromString accepts.
         */
        USUARIO(R.string.usuario, "U"), CLIENTE(R.string.cliente, "C");

        private final int tipo;
        private final String sn;

        private String nserie;

        TipoFirma(int tipo, String sn) {
            this.tipo = tipo;
            this.sn = sn;
        }

        public static TipoFirma fromString(String tipo) {
            switch (tipo) {
                case "U":
                    return USUARIO;
                case "C":
                    return CLIENTE;
                default:
                    throw new RuntimeException("Si no existe no va a ir nunca");
            }
        }

        public int getTipo() {
            return tipo;
        }

        public String getSn() {
            return sn;
        }

        /**
         * When the session's serial equals "v830", ignoring case, fixed Spanish labels replace the
         * localized resource. The label is chosen by comparing this constant's resource id with
         * the user one.
         */
        public String getNombre(Context c) {
            String nombre;
            Sesion sesion = Sesion.GetInstance(c);
            if (sesion.getNserie().equalsIgnoreCase("v830")) {
                nombre = (tipo == R.string.usuario) ? "quién realiza la intervención" : "representante abonado presente";
            } else {
                nombre = c.getString(tipo);
            }
            return nombre;
        }
    }
}
