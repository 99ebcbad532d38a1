/*
 * Maps an intervention record between an Android database cursor row and ContentValues.
 * newItemFromCursor reads every column, including id. getValues writes every column except id, so
 * inserting or updating with those values never sets the key column, and setId stores the key on
 * the object separately. The amenaza, denuncia and recuperado fields are int flags, while importe
 * is kept as text rather than a number.
 */
package com.midavex.clases.Entidades;

import android.content.ContentValues;
import android.database.Cursor;

public class Intervencion {

    /**
     * Zero unless set by the id constructor, by newItemFromCursor or by setId.
     */
    private int id;
    private int operario_id;
    /**
     * A long, although setCliente_id accepts only an int.
     */
    private long cliente_id;
    private String fecha;
    private String intervencion;
    private String tipo;
    private int amenaza;
    private int denuncia;
    private int recuperado;
    private String descripcion;
    private String observaciones;
    private String importe;

    /**
     * Constructor for a record not yet stored. id is left at 0.
     */
    public Intervencion(int operario_id,long cliente_id,String fecha,String intervencion,String tipo,int amenaza, int denuncia, int recuperado,String descripcion,String observaciones,String importe){
        this.operario_id   = operario_id;
        this.cliente_id    = cliente_id;
        this.fecha         = fecha;
        this.intervencion  = intervencion;
        this.tipo          = tipo;
        this.amenaza       = amenaza;
        this.denuncia      = denuncia;
        this.recuperado    = recuperado;
        this.descripcion   = descripcion;
        this.observaciones = observaciones;
        this.importe       = importe;
    }

    /**
     * Same field mapping as the constructor above, plus the stored id. newItemFromCursor uses it.
     */
    public Intervencion(int id,int operario_id,long cliente_id,String fecha,String intervencion,String tipo,int amenaza, int denuncia, int recuperado,String descripcion,String observaciones,String importe){
        this.operario_id   = operario_id;
        this.cliente_id    = cliente_id;
        this.fecha         = fecha;
        this.intervencion  = intervencion;
        this.tipo          = tipo;
        this.amenaza       = amenaza;
        this.denuncia      = denuncia;
        this.recuperado    = recuperado;
        this.descripcion   = descripcion;
        this.observaciones = observaciones;
        this.importe       = importe;
        this.id            = id;
    }

    /**
     * getColumnIndex returns -1 for a column the cursor lacks, and reading index -1 fails. The
     * cursor must therefore contain all twelve columns named here, positioned on a valid row.
     * Column names match the field names exactly, including cliente_id.
     */
    public static Intervencion newItemFromCursor(Cursor cursor){
        return new Intervencion(
                cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getInt(cursor.getColumnIndex("operario_id")),
                cursor.getLong(cursor.getColumnIndex("cliente_id")),
                cursor.getString(cursor.getColumnIndex("fecha")),
                cursor.getString(cursor.getColumnIndex("intervencion")),
                cursor.getString(cursor.getColumnIndex("tipo")),
                cursor.getInt(cursor.getColumnIndex("amenaza")),
                cursor.getInt(cursor.getColumnIndex("denuncia")),
                cursor.getInt(cursor.getColumnIndex("recuperado")),
                cursor.getString(cursor.getColumnIndex("descripcion")),
                cursor.getString(cursor.getColumnIndex("observaciones")),
                cursor.getString(cursor.getColumnIndex("importe")));
    }

    /**
     * The keys are the same column names that newItemFromCursor reads. A row written with these
     * values therefore reads back into an object with the same field values and its own stored id.
     */
    public ContentValues getValues(){
        ContentValues values = new ContentValues();
        values.put("operario_id",    operario_id);
        values.put("cliente_id",     cliente_id);
        values.put("fecha",          fecha);
        values.put("intervencion",   intervencion);
        values.put("tipo",           tipo);
        values.put("amenaza",        amenaza);
        values.put("denuncia",       denuncia);
        values.put("recuperado",     recuperado);
        values.put("descripcion",    descripcion);
        values.put("observaciones",  observaciones);
        values.put("importe",        importe);

        return values;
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

    public long getCliente_id() {
        return cliente_id;
    }

    /**
     * Takes an int although the field is long, so values widen on assignment.
     */
    public void setCliente_id(int cliente_id) {
        this.cliente_id = cliente_id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getIntervencion() {
        return intervencion;
    }

    public void setIntervencion(String intervencion) {
        this.intervencion = intervencion;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public int getAmenaza() {
        return amenaza;
    }

    public void setAmenaza(int amenaza) {
        this.amenaza = amenaza;
    }

    public int getDenuncia() {
        return denuncia;
    }

    public void setDenuncia(int denuncia) {
        this.denuncia = denuncia;
    }

    public int getRecuperado() {
        return recuperado;
    }

    public void setRecuperado(int recuperado) {
        this.recuperado = recuperado;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public String getImporte() {
        return importe;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }
}
