/*
 * Holds one operario record and converts it between three forms: a SOAP response object, a
 * delimited string and a ContentValues row. newOperarioFromSoap and newOperarioFromString both
 * build through the private no-argument constructor, fill the fields directly and return null when
 * the key data is missing. toStringy writes the same id;:;nombre;:;departamento layout that
 * newOperarioFromString reads back, while getValues exposes only id, nombre and fh_baja for
 * storage.
 */
package com.midavex.clases.Entidades;

import android.content.ContentValues;

import org.ksoap2.serialization.SoapObject;

public class Operario {
    private static final String TAG = "Operario";
    private long id;
    private String nombre;
    private String departamento;
    private int departamento_id;
    private int puesto_id;
    private String fh_baja;
    private String agrup;
    private String agrup2;

    /**
     * Field delimiter shared by toStringy and newOperarioFromString; split treats it as a regex,
     * but none of its characters are special, so it matches literally.
     */
    static final String  SEPARATOR = ";:;";

    /**
     * Both public constructors set departamento to an empty string; this one leaves fh_baja null,
     * which getValues later stores as an empty string.
     */
    public Operario(long id, String nombre)
    {
        this.id=id;
        this.nombre=nombre;
        departamento="";
    }
    public Operario(long id, String nombre, String fh_baja)
    {
        this.id=id;
        this.nombre=nombre;
        departamento="";
        this.fh_baja=fh_baja;
    }

    public int getDepartamento_id() {
        return departamento_id;
    }

    public void setDepartamento_id(int departamento_id) {
        this.departamento_id = departamento_id;
    }

    public int getPuesto_id() {
        return puesto_id;
    }

    public void setPuesto_id(int puesto_id) {
        this.puesto_id = puesto_id;
    }

    public String getAgrup() {
        return agrup;
    }

    public void setAgrup(String agrup) {
        this.agrup = agrup;
    }
    public String getAgrup2() {
        return agrup2;
    }

    public void setAgrup2(String agrup2) {
        this.agrup2 = agrup2;
    }

    private Operario() {}

    /**
     * Crea un operario desde un objeto SoapObject
     * @param objeto SoapObject con los datos
     * @return Operario o null si la información es incorrecta
     */
    public static Operario newOperarioFromSoap(Object objeto){
        // A non-null argument must be a SoapObject or the cast throws; an object without an id
        // property yields null.
        if ( objeto != null ) {
            SoapObject soap = (SoapObject) objeto;
            Object object = soap.getProperty("id");
            if (object != null) {
                Operario op = new Operario();
                // id, nombre, departamento and departamento_id are read without null checks, so
                // the response must carry them; a non-numeric id or departamento_id throws
                // NumberFormatException.
                op.id = Long.parseLong(object.toString());
                object = soap.getProperty("nombre");
                op.nombre = object.toString();
                object = soap.getProperty("departamento");
                op.departamento = object.toString();
                object = soap.getProperty("departamento_id");
                op.departamento_id = Integer.parseInt(object.toString());
                object = soap.getProperty("puesto");
                if (object != null)
                    op.puesto_id = Integer.parseInt(object.toString());
                object = soap.getProperty("agrup");
                if (object != null)
                    op.agrup = object.toString();
                // The SOAP property agrup1 fills the agrup2 field.
                object = soap.getProperty("agrup1");
                if (object != null)
                    op.agrup2 = object.toString();
                return op;
            }
        }
        return null;
    }

    /**
     * Crea un nuevo operario desde un String
     * @param objeto String con los datos (id;:;nombre)
     * @return Operario o null si la información es incorrecta
     */
    public static Operario newOperarioFromString (String objeto){
        if (objeto != null)
        {
            Operario op = new Operario();
            // Example: "7;:;Ana;:;Taller" splits into three parts and sets all three fields; with
            // an empty departamento, as toStringy writes it, split drops the trailing empty part,
            // so only two parts remain and departamento stays null.
            String[] separate = objeto.split(SEPARATOR);
            // Fewer than two parts, such as a string with no delimiter, returns null; more than
            // three parts keeps only id and nombre.
            if ( separate.length > 1 )
            {
                op.id = Long.parseLong(separate[0]);
                op.nombre = separate[1];
                if ( separate.length == 3 )
                    op.departamento = separate[2];
                return op;
            }

        }
        return null;
    }

    /**
     * Obtienen el id del operario
     * @return id
     */
    public long getId() {
        return id;
    }

    /**
     * Obtener el nombre del operario
     * @return nombre
     */
    public String getNombre() {
        return nombre;
    }

    /**
     * Obtener los datos del operario en String
     * @return String completo
     */
    public String toStringy()
    {
        return this.id + SEPARATOR + this.nombre + SEPARATOR + departamento;
    }

    /**
     * Obtener el operario como String
     * @return nombre
     */
    @Override
    public String toString() {
        return nombre;
    }

    /**
     * Obtener lo valores del objeto ContentValues
     */
    public ContentValues getValues()
    {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("nombre", nombre);
        // fh_baja is written in both branches, as an empty string when unset, so the row always
        // carries that column.
        if ( fh_baja != null )
            cv.put("fh_baja", fh_baja);
        else
            cv.put("fh_baja", "");
        return cv;
    }

    public String getFh_baja() {
        return fh_baja;
    }

    public void setFh_baja(String fh_baja) {
        this.fh_baja = fh_baja;
    }
}
