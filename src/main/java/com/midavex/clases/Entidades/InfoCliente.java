/*
 * Builds a client's details from a SOAP response object and renders them as an HTML fragment for
 * display. The constructor reads each named property as text. getInfo then emits a bold, localized
 * label and the value for every field that passes valid, and appends a map search link when both
 * the address and the municipality are present. The class implements Serializable.
 */
package com.midavex.clases.Entidades;

import android.content.Context;
import android.net.Uri;

import com.midavex.nfc.R;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class InfoCliente implements Serializable{
    private int id;
    private String nombre;
    private String pais;
    private String municipio;
    private String direccion;
    private String codpostal;
    private String telefono;
    private String observaciones;
    /**
     * Not part of getInfo's output. It is read only through getOperativa.
     */
    private String operativa;
    /**
     * Filled from the SOAP property named email_acudas; the setter can replace it after
     * construction.
     */
    private String mailAcudas;


    /**
     * Each property is read with getProperty(...).toString() and no check, so every one must hold
     * a value. id must also parse as an int, or parseInt throws NumberFormatException.
     */
    public InfoCliente(SoapObject soapCliente){
        this.id   = Integer.parseInt(soapCliente.getProperty("id").toString());
        this.nombre = soapCliente.getProperty("nombre").toString();
        this.pais = soapCliente.getProperty("pais").toString();
        this.municipio = soapCliente.getProperty("municipio").toString();
        this.direccion = soapCliente.getProperty("direccion").toString();
        this.codpostal = soapCliente.getProperty("codpostal").toString();
        this.telefono = soapCliente.getProperty("telefono").toString();
        this.observaciones = soapCliente.getProperty("observaciones").toString();
        this.operativa = soapCliente.getProperty("operativa").toString();
        this.mailAcudas = soapCliente.getProperty("email_acudas").toString();
    }

    public void setMailAcudas(String mailAcudas) {
        this.mailAcudas = mailAcudas;
    }

    /**
     * The result uses <b> and <br><br> markup, so the caller must render it as HTML. When every
     * field is invalid it returns an empty string.
     */
    public String getInfo(Context context){
        StringBuilder s = new StringBuilder();

        if(valid(this.nombre)) {
            s.append("<b>").append(context.getString(R.string.nombre)).append(": ").append("</b>").append(this.nombre).append("<br><br>");
        }

        if(valid(this.pais)){
            s.append("<b>").append(context.getString(R.string.pais)).append(": ").append("</b>").append(this.pais).append("<br><br>");
        }

        if(valid(this.municipio)){
            s.append("<b>").append(context.getString(R.string.municipio)).append(": ").append("</b>").append(this.municipio).append("<br><br>");
        }

        if(valid(this.direccion)){
            s.append("<b>").append(context.getString(R.string.direccion)).append(": ").append("</b>").append(this.direccion).append("<br><br>");
        }

        if(valid(this.codpostal)){
            s.append("<b>").append(context.getString(R.string.codigo_postal)).append(": ").append("</b>").append(this.codpostal).append("<br><br>");
        }

        if(valid(this.telefono)){
            s.append("<b>").append(context.getString(R.string.telefono)).append(": ").append("</b>").append(this.telefono).append("<br><br>");
        }

        if(valid(this.observaciones)){
            s.append("<b>").append(context.getString(R.string.observaciones)).append(": ").append("</b>").append(this.observaciones).append("<br><br>");
        }

        // The e-mail label is a fixed literal, not a string resource, so it is not localized like
        // the other labels.
        if(valid(this.mailAcudas)){
            s.append("<b>").append("e-mail").append(": ").append("</b>").append(this.mailAcudas).append("<br><br>");
        }

        // Address and municipality are joined with a comma and URI-encoded as the query. For
        // example, "A B" and "C" become A%20B%2CC, so spaces, commas and accents survive inside
        // the href.
        if(valid(this.direccion) && valid(this.municipio))
                s.append("<a href=\"" + "https://maps.google.com/?q=" + Uri.encode(this.direccion + "," + this.municipio) + "\">Ver localizaci\u00f3n</a>");

        return s.toString();
    }

    public String getOperativa() {
        return operativa;
    }

    /**
     * Treats both the empty string and the literal text "false" as missing. The value must be
     * non-null, because equals is called on it.
     */
    public boolean valid(String value){
        return !value.equals("") && !value.equals("false");
    }
}
