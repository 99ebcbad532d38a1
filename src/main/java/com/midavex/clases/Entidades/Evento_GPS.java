/*
 * GPS event for an operator, with a date string and a type, that maps to and from a database row.
 * newItemFromCursor reads the columns by name, and getValues writes back every field except id.
 */
package com.midavex.clases.Entidades;

import android.content.ContentValues;
import android.database.Cursor;

public class Evento_GPS {
    private int id,operario_id;
    private String fecha,tipo;

    /**
     * id stays 0 until setId is called or the event is reloaded through newItemFromCursor.
     */
    public Evento_GPS(int operario_id, String fecha, String tipo) {
        this.operario_id = operario_id;
        this.fecha = fecha;
        this.tipo = tipo;
    }

    public Evento_GPS(int id,int operario_id, String fecha, String tipo) {
        this.operario_id = operario_id;
        this.fecha = fecha;
        this.tipo = tipo;
        this.id=id;
    }

    public static Evento_GPS newItemFromCursor(Cursor cursor){
        return new Evento_GPS(cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getInt(cursor.getColumnIndex("operario_id")),
                cursor.getString(cursor.getColumnIndex("fecha")),
                cursor.getString(cursor.getColumnIndex("tipo")));
    }

    /**
     * id is left out, so these values can neither set nor change a row's id. The cursor's column
     * names must match these keys for a round trip to work.
     */
    public ContentValues getValues() {
        ContentValues c = new ContentValues();
        c.put("operario_id", this.operario_id);
        c.put("fecha", this.fecha);
        c.put("tipo", this.tipo);
        return c;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOperario_id() {
        return operario_id;
    }

    public void setOperario_id(int operario_id) {
        this.operario_id = operario_id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
