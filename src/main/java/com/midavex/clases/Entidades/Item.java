/*
 * Represents a tracked item identified by a primary and an alternate tag code, with its status,
 * current holder, client, notes and deactivation date. It moves between three forms: a SOAP
 * response, a local database row and ContentValues. newItemFromSoap and newItemFromCursor build
 * instances, and getValues writes them back using the same column names that newItemFromCursor
 * reads. The class implements Serializable.
 */
package com.midavex.clases.Entidades;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class Item implements Serializable{

    /**
     * Positive once stored. getValues relies on that to decide whether to include it.
     */
    private int    id;
    private String nombre;
    private String codigo;
    private String codigo_alt;
    private int    estado;
    private String fechaDesde;
    private String nombrePoseedor;
    /**
     * Set to -1 when the item has no holder.
     */
    private int    idPoseedor;
    private String observaciones;
    private long   cliente_id;
    private String fh_baja;

    /**
     * Leaves every field at its Java default. newItemFromSoap fills the fields afterwards.
     */
    public Item() {}

    /**
     * Builds an item without holder data. The holder name, the since-date and fh_baja become empty
     * strings, and the holder id becomes -1. getValues stores these as they are.
     */
    public Item(int id, String tag_id, String tag_id2, String nombre, int estado, String observaciones, long cliente_id){
        this.id         = id;
        this.codigo     = tag_id;
        this.estado     = estado;
        this.nombre     = nombre;
        this.codigo_alt = tag_id2;
        this.observaciones = observaciones;
        this.cliente_id = cliente_id;

        this.fechaDesde     = "";
        this.nombrePoseedor = "";
        this.idPoseedor     = -1;
        this.fh_baja        = "";
    }

    /**
     * Full constructor used by newItemFromCursor. The tag_id and tag_id2 arguments go into codigo
     * and codigo_alt.
     */
    public Item(int id, String tag_id,String tag_id2, String nombre, int estado, String observaciones, long cliente_id,String fechaDesde, String nombrePoseedor,int idPoseedor,String fh_baja){
        this.id         = id;
        this.codigo     = tag_id;
        this.codigo_alt = tag_id2;
        this.estado     = estado;
        this.fechaDesde = fechaDesde;
        this.nombrePoseedor= nombrePoseedor;
        this.idPoseedor = idPoseedor;
        this.cliente_id = cliente_id;
        this.nombre     = nombre;
        this.observaciones = observaciones;
        this.fh_baja    = fh_baja;
    }

    /**
     * Returns null when data is null or when the value of its id property is null. Otherwise data
     * must be a SoapObject, every other listed property must be present, and estado, poseedor and
     * cliente must parse as numbers. fh_baja is not read here, so it stays null and getValues puts
     * null for it.
     */
    public static Item newItemFromSoap(Object data) {

        if(data != null) {
            SoapObject soapItem = (SoapObject) data;
            Object keySoap = soapItem.getProperty("id");

            if (keySoap != null) {
                Item itemObject = new Item();
                itemObject.id = Integer.parseInt(keySoap.toString());
                itemObject.nombre = soapItem.getProperty("nombre").toString();
                itemObject.codigo = soapItem.getProperty("tag_id").toString();
                itemObject.codigo_alt = soapItem.getProperty("tag_id2").toString();
                itemObject.estado = Integer.parseInt(soapItem.getProperty("estado").toString());
                itemObject.fechaDesde = soapItem.getProperty("desde").toString();
                itemObject.nombrePoseedor = soapItem.getProperty("nombrePoseedor").toString();
                itemObject.idPoseedor = Integer.parseInt(soapItem.getProperty("poseedor").toString());
                itemObject.observaciones = soapItem.getProperty("observaciones").toString();
                itemObject.cliente_id = Long.parseLong(soapItem.getProperty("cliente").toString());

                return itemObject;
            }else return null;
        }else return null;
    }

    /**
     * Reads eleven columns, and each must exist in the cursor. The column is named cliente, not
     * cliente_id, and the codes come from codigo and codigo_alt.
     */
    public static Item newItemFromCursor(Cursor cursor){
		    return new Item(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("codigo")),
                    cursor.getString(cursor.getColumnIndex("codigo_alt")),
                    cursor.getString(cursor.getColumnIndex("nombre")),
                    cursor.getInt(cursor.getColumnIndex("estado")),
                    cursor.getString(cursor.getColumnIndex("observaciones")),
                    cursor.getLong(cursor.getColumnIndex("cliente")),
                    cursor.getString(cursor.getColumnIndex("fechaDesde")),
                    cursor.getString(cursor.getColumnIndex("nombrePoseedor")),
                    cursor.getInt(cursor.getColumnIndex("idPoseedor")),
                    cursor.getString(cursor.getColumnIndex("fh_baja")));
    }

    /**
     * Column names match those read by newItemFromCursor, with cliente_id written as cliente.
     */
    public ContentValues getValues(){

        ContentValues values = new ContentValues();

        // id is put only when positive. An item with id 7 writes id=7, while one with id 0 or -1
        // writes no id key, so the row's key is not set from these values.
        if(this.id > 0)  values.put("id",  id);
        // nombre is omitted when null. An update with these values therefore leaves the stored
        // name unchanged, and an insert leaves the column to its table default.
        if(this.nombre != null  )    values.put("nombre",  nombre);

        values.put("codigo",           codigo);
        values.put("codigo_alt",       codigo_alt);
        values.put("estado",           estado);
        values.put("fechaDesde",       fechaDesde);
        values.put("nombrePoseedor",   nombrePoseedor);
        values.put("idPoseedor",       idPoseedor);
        values.put("cliente",          cliente_id);
        values.put("observaciones",    observaciones);
        values.put("fh_baja",          fh_baja);

        return values;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public int getEstado() {
        return estado;
    }

    public void setEstado(int estado) {
        this.estado = estado;
    }

    public String getFechaDesde() {
        return fechaDesde;
    }

    public void setFechaDesde(String fechaDesde) {
        this.fechaDesde = fechaDesde;
    }

    public String getNombrePoseedor() {
        return nombrePoseedor;
    }

    public void setNombrePoseedor(String nombrePoseedor) {
        this.nombrePoseedor = nombrePoseedor;
    }

    public int getIdPoseedor() {
        return idPoseedor;
    }

    public void setIdPoseedor(int idPoseedor) {
        this.idPoseedor = idPoseedor;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCodigo_alt() {
        return codigo_alt;
    }

    public void setCodigo_alt(String codigo_alt) {
        this.codigo_alt = codigo_alt;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public long getCliente_id() {
        return cliente_id;
    }

    public void setCliente_id(long cliente_id) {
        this.cliente_id = cliente_id;
    }

    public String getFh_baja() {
        return fh_baja;
    }

    public void setFh_baja(String fh_baja) {
        this.fh_baja = fh_baja;
    }
}
