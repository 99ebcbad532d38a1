/*
 * Event recorded against an item, holding a state, type, date, observations, operator, user and a
 * signature string, and stored as a database row. newItemFromCursor rebuilds an event by column
 * name using the full constructor, and getValues produces the values for writing one, leaving out
 * id. The shorter constructor is for events that have no id yet. The empty one leaves every field
 * at its default until setters fill it.
 */
package com.midavex.clases.Entidades;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class Evento_Item implements Serializable {
    private int id,item,user,estado;
    /**
     * operario is a long while item, user and estado are ints; the cursor reader uses getLong for
     * operario so its full range is kept.
     */
    private long operario;
    private String tipo,fecha,observaciones;
    private String firma;

    /**
     * Leaves the numeric fields at 0 and the strings null, so setters must fill whatever the
     * caller needs before getValues is used.
     */
    public Evento_Item() {
    }

    public Evento_Item(int id,int item,int estado,String tipo,String fecha,String observaciones,long operario,int user,String firma) {
        this.id=id;
        this.item= item;
        this.tipo= tipo;
        this.fecha=fecha;
        this.operario=operario;
        this.user=user;
        this.estado=estado;
        this.observaciones=observaciones;
        this.firma=firma;
    }

    /**
     * Omits id, which stays 0 until setId is called or the event is reloaded from the cursor.
     */
    public Evento_Item(int item,int estado,String tipo,String fecha,String observaciones,long operario,int user,String firma) {
        this.item= item;
        this.tipo= tipo;
        this.fecha=fecha;
        this.operario=operario;
        this.user=user;
        this.estado=estado;
        this.observaciones=observaciones;
        this.firma=firma;
    }

    /**
     * Each column is looked up by name, so the query must include all nine columns. The arguments
     * follow the full constructor's order: id, item, estado, tipo, fecha, observaciones, operario,
     * user, firma.
     */
    public static Evento_Item newItemFromCursor(Cursor cursor){
        return new Evento_Item(cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getInt(cursor.getColumnIndex("item")),
                cursor.getInt(cursor.getColumnIndex("estado")),
                cursor.getString(cursor.getColumnIndex("tipo")),
                cursor.getString(cursor.getColumnIndex("fecha")),
                cursor.getString(cursor.getColumnIndex("observaciones")),
                cursor.getLong(cursor.getColumnIndex("operario")),
                cursor.getInt(cursor.getColumnIndex("user")),
                cursor.getString(cursor.getColumnIndex("firma")));
    }

    public ContentValues getValues() {
        ContentValues c = new ContentValues();
        c.put("item", this.item);
        c.put("estado", this.estado);
        c.put("fecha", this.fecha);
        c.put("tipo", this.tipo);
        c.put("observaciones", this.observaciones);
        c.put("operario", this.operario);
        c.put("user", this.user);
        c.put("firma", this.firma);
        return c;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItem() {
        return item;
    }

    public void setItem(int item) {
        this.item = item;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public long getOperario() {
        return operario;
    }

    public void setOperario(long operario) {
        this.operario = operario;
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public String getFirma() {
        return firma;
    }

    public void setFirma(String firma) {
        this.firma = firma;
    }
}
