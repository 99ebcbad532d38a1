package com.midavex.clases.Entidades;

/**
 * A calendar slot of a client. tipo_control is "N" (novedades), "R" (ronda) or "I" (inicio/fin
 * de servicio), and control_id points to that control. color is "" or "#RRGGBB".
 */
public class EventoCalendario {
    private int id;
    private int control_id;
    private String tipo_control;
    private int cliente_id;
    private String fecha_inicio;
    private String fecha_fin;
    private String nombre;
    private String color;

    public EventoCalendario(int id, int control_id, String tipo_control, int cliente_id, String fecha_inicio, String fecha_fin, String nombre, String color) {
        this.id = id;
        this.control_id = control_id;
        this.tipo_control = tipo_control;
        this.cliente_id = cliente_id;
        this.fecha_inicio = fecha_inicio;
        this.fecha_fin = fecha_fin;
        this.nombre = nombre;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public int getControl_id() {
        return control_id;
    }

    public String getTipo_control() {
        return tipo_control;
    }

    public int getCliente_id() {
        return cliente_id;
    }

    public String getFecha_inicio() {
        return fecha_inicio;
    }

    public String getFecha_fin() {
        return fecha_fin;
    }

    public String getNombre() {
        return nombre;
    }

    public String getColor() {
        return color;
    }
}
