/*
 * Immutable record of an acuda that is built either from a local database row, read by column
 * position, or from a SOAP response, read by property name. getValues turns it back into
 * ContentValues for storing. Both booleans travel as integer 1/0 in each direction. The active
 * operator is kept as one delimited string, and getNombreOperarioActivo splits it on demand;
 * toString depends on that split.
 */
package com.midavex.clases.Entidades;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Acuda implements Serializable {
    private static final String TAG = "Acuda";
    private final long id, operario;
    private final String nombreUsuario, fecha, hora;
    private final long cliente;
    private final String comentario;
    private final int estado;//Si el acuda tiene algun estado
    private final boolean urgente;
    private final String contacto;
    private final String nombreCliente;
    private final String operarioActivo;
    private final boolean requiereTag;
    private final int familia;
    private final long punto;
    private final String fechaBaja;

    /**
     * Reads columns by position, so the query feeding this cursor must select them in this order:
     * 0 id through 10 nombreCliente, then 11 operarioActivo, 12 requiereTag, 13 familia, 14 punto.
     * The assignments run in a different order from the columns, which is harmless because each
     * one reads its own index.
     */
    public Acuda(Cursor c) {
        this.operarioActivo = c.getString(11);
        // Only a stored 1 counts as true. A 0 or any other integer gives false, which matches the
        // 1/0 that getValues writes.
        this.requiereTag = c.getInt(12) == 1;
        this.familia = c.getInt(13);
        this.punto = c.getLong(14);
        this.id = c.getLong(0);
        this.operario = c.getLong(1);
        this.nombreUsuario = c.getString(2);
        this.fecha = c.getString(3);
        this.hora = c.getString(4);
        this.cliente = c.getLong(5);
        this.comentario = c.getString(6);
        this.estado = c.getInt(7);
        this.urgente = c.getInt(8) == 1;
        this.contacto = c.getString(9);
        this.nombreCliente = c.getString(10);
        this.fechaBaja = "";// La fecha de baja no se guarda en la base de datos
    }

    /**
     * Numeric properties are parsed from their string form, so a non-numeric value throws
     * NumberFormatException and no object is built. comentario, contacto and nombreCliente fall
     * back to an empty string when absent; the other properties are converted without a null
     * check.
     */
    public Acuda(SoapObject acud) {
        this.id = Long.parseLong(acud.getProperty("id").toString());
        this.operario = Long.parseLong(acud.getProperty("operario").toString());
        this.nombreUsuario = acud.getProperty("nombreUsuario").toString();
        this.hora = acud.getProperty("hora").toString();
        this.fecha = acud.getProperty("fecha").toString();
        this.cliente = Long.parseLong(acud.getProperty("cliente").toString());
        if (acud.getProperty("comentario") == null)
            this.comentario = "";
        else
            this.comentario = acud.getProperty("comentario").toString();
        estado = Integer.parseInt(acud.getProperty("estado").toString());
        this.urgente = Integer.parseInt(acud.getProperty("urgente").toString()) == 1;
        if (acud.getProperty("contacto") == null)
            this.contacto = "";
        else
            this.contacto = acud.getProperty("contacto").toString();
        if (acud.getProperty("nombreCliente") == null)
            this.nombreCliente = "";
        else
            this.nombreCliente = acud.getProperty("nombreCliente").toString();
        // The active operator is flattened to a string through Operario. If no operator is
        // produced, the field stays null, and getNombreOperarioActivo then fails when called.
        Operario o = Operario.newOperarioFromSoap(acud.getProperty("operarioActivo"));
        if (o != null)
            this.operarioActivo = o.toStringy();
        else
            this.operarioActivo = null;
        this.requiereTag = Integer.parseInt(acud.getProperty("requiereTag").toString()) == 1;
        this.familia = Integer.parseInt(acud.getProperty("familia").toString());
        this.punto = Long.parseLong(acud.getProperty("punto").toString());
        this.fechaBaja = acud.getProperty("fechaBaja").toString();
    }

    public long getId() {
        return id;
    }

    public long getOperario() {
        return operario;
    }

    public String getFecha() {
        return fecha;
    }

    public String getHora() {
        return hora;
    }


    public String getComentario() {
        return comentario;
    }

    public int getEstado() {
        return estado;
    }

    public long getCliente() {
        return cliente;
    }

    public boolean esUrgente() {
        return urgente;
    }

    public String getContacto() {
        return contacto;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public String getOperarioActivo() {
        return operarioActivo;
    }

    public String getNombreOperarioActivo() {
        // Returns the second segment of the ";:;"-separated string, so "x;:;y" gives "y". It
        // throws NullPointerException when operarioActivo is null and
        // ArrayIndexOutOfBoundsException when the separator is absent.
        return operarioActivo.split(";:;")[1];
    }

    public boolean requiereTag() {
        return requiereTag;
    }

    public int getFamilia() {
        return familia;
    }

    public long getPunto() {
        return punto;
    }

    public String getFechaBaja() {
        return fechaBaja;
    }

    @Override
    public String toString() {
        // Any exception from getNombreOperarioActivo, such as one caused by a null active
        // operator, yields an empty string instead of propagating.
        try {
            return "ACUDA: " + id + " (" + fecha + ") - OP ACTIVO?" + getNombreOperarioActivo();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keys match the column names the table uses. fechaBaja is never written, and both booleans
     * are stored as 1/0 so the cursor constructor can read them back.
     */
    public ContentValues getValues() {
        ContentValues valores = new ContentValues();
        valores.put("id", id);
        valores.put("operario", operario);
        valores.put("nombreUsuario", nombreUsuario);
        valores.put("fecha", fecha);
        valores.put("hora", hora);
        valores.put("cliente", cliente);
        valores.put("comentario", comentario);
        valores.put("estado", estado);
        if (esUrgente())
            valores.put("urgente", 1);
        else
            valores.put("urgente", 0);

        valores.put("contacto", contacto);
        valores.put("nombreCliente", nombreCliente);
        valores.put("operarioActivo", operarioActivo);
        valores.put("familia", familia);
        valores.put("punto", punto);
        valores.put("requiereTag", requiereTag() ? 1 : 0);

        return valores;
    }

}
