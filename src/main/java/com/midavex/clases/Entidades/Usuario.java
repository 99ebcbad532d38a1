/*
 * Serializable user record with credentials, four integer flags (crear, sustituir, sin_tag, gps),
 * an operario string and fh_baja. All access goes through plain getters and setters, and
 * Serializable lets instances be passed as Intent extras.
 */
package com.midavex.clases.Entidades;

import java.io.Serializable;

public class Usuario implements Serializable {
    /**
     * id is an int here, while Operario keeps a long id.
     */
    private  int id;
    private String user;
    private String pass;
    private int crear;
    private int sustituir;
    private int sin_tag;
    private String operario;
    private int gps;
    private String fh_baja;

    /**
     * The constructor sets fh_baja to an empty string rather than null and leaves operario null
     * until setOperario is called; the int flags are stored as given, with no range check.
     */
    public Usuario(int id,String user, String pass, int crear, int sustituir, int sin_tag, int gps ) {
        this.id=id;
        this.user = user;
        this.pass = pass;
        this.crear = crear;
        this.sustituir = sustituir;
        this.sin_tag = sin_tag;
        this.gps = gps;
        fh_baja="";
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public int getCrear() {
        return crear;
    }

    public void setCrear(int crear) {
        this.crear = crear;
    }

    public int getSustituir() {
        return sustituir;
    }

    public void setSustituir(int sustituir) {
        this.sustituir = sustituir;
    }

    public int getSin_tag() {
        return sin_tag;
    }

    public void setSin_tag(int sin_tag) {
        this.sin_tag = sin_tag;
    }

    public String getOperario() {
        return operario;
    }

    public void setOperario(String operario) {
        this.operario = operario;
    }

    public int getGps() {
        return gps;
    }

    public void setGps(int gps) {
        this.gps = gps;
    }

    public String getFh_baja() {
        return fh_baja;
    }

    public void setFh_baja(String fh_baja) {
        this.fh_baja = fh_baja;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
