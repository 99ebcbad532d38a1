package com.midavex.clases.Entidades;

import android.content.ContentValues;
import android.database.Cursor;

import org.ksoap2.serialization.SoapObject;

/**
 * Row of the "Servidores" table. The IP and DOMINIO constants name both the columns and the SOAP
 * properties.
 */
public class Servidor {
    public static final String TABLE_NAME = "Servidores";
    public static final String IP = "ip";
    public static final String DOMINIO = "dominio";
    private String ip;
    private String dominio;

    public Servidor(String ip, String dominio)
    {
        this.ip=ip;
        this.dominio=dominio;
    }

    /**
     * Obtener lo valores del objeto ContentValues
     * @return Contenedor con lo valores
     */
    public ContentValues getValues(Boolean replace)
    {
        ContentValues cv = new ContentValues();
        // replace is a boxed Boolean, so null throws NullPointerException. When true, a marker key
        // travels with the column values.
        if ( replace )
            cv.put("__sql_insert_or_replace__", true);
        cv.put(IP, ip);
        cv.put(DOMINIO, dominio);
        return cv;
    }

    /**
     * Crea un Servidor desde un cursor
     * @param c Cursor con los datos
     * @return Servidor creado
     */
    public static Servidor newServidorFromCursor(Cursor c)
    {
        // The cursor must be positioned on a row. If a column is absent, getColumnIndex returns -1
        // and getString fails.
        return new Servidor(
                c.getString(c.getColumnIndex(IP)),
                c.getString(c.getColumnIndex(DOMINIO))
        );
    }

    /**
     * Crea un Servidor desde un SoapObject
     * @param servidor SoapOject con los datos
     * @return Servidor creado
     */
    public static Servidor newServidorFromSoapObject(SoapObject servidor)
    {
        // Calling toString on a missing property throws NullPointerException.
        return new Servidor(
                servidor.getProperty(IP).toString(),
                servidor.getProperty(DOMINIO).toString()
        );
    }

    /**
     * Obtiene el dominio del Servidor
     * @return Dominio
     */
    public String getDominio() {
        return dominio;
    }

    /**
     * Obtiene la IP del servidor
     * @return IP
     */
    public String getIp() {
        return ip;
    }
}
