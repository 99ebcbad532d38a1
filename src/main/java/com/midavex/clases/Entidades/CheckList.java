package com.midavex.clases.Entidades;

import com.midavex.auxlib.Utils;

import java.util.ArrayList;

/**
 * A check-list as stored in the checklists table. Once filled in, the whole object is turned into
 * JSON with Gson and sent as is, so its non-transient fields (id, nombre, descripcion, elementos,
 * observaciones) are the format the server receives. elementosJson, the JSON text of the elements
 * as downloaded, is transient and stays out of that JSON.
 */
public class CheckList {
    private int id;
    private String nombre;
    private String descripcion;
    private ArrayList<ElementoCheckList> elementos;
    private String observaciones;
    private transient String elementosJson;

    /**
     * elementos is left null and parsed from elementosJson on the first getElementos.
     */
    public CheckList(int id, String nombre, String elementosJson, String descripcion) {
        this.id = id;
        this.nombre = nombre;
        this.elementosJson = elementosJson;
        this.descripcion = descripcion;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    /**
     * The JSON text of the elements as given to the constructor.
     */
    public String getElementosAsString() {
        return elementosJson;
    }

    public ArrayList<ElementoCheckList> getElementos() {
        if (elementos == null)
            elementos = Utils.getElementosFromJSON(elementosJson);
        return elementos;
    }

    public void setElementos(ArrayList<ElementoCheckList> elementos) {
        this.elementos = elementos;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
}
