/*
 * Shows each TipoIncidencia by name in a list or spinner, inflating the cliente_desp row layout
 * for both the closed view and the drop-down entries. getTipos returns the list passed in, so
 * callers can map a selected position back to its type.
 */
package com.midavex.clases;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midavex.clases.Entidades.TipoIncidencia;
import com.midavex.nfc.R;

import java.util.ArrayList;

public class AdaptadorTiposIncidencia extends ArrayAdapter {
	Activity context;
	ArrayList<TipoIncidencia> tipos;
	
	public AdaptadorTiposIncidencia(Activity context, ArrayList<TipoIncidencia> tipos) {
        super(context, R.layout.cliente_desp, tipos);
		this.context = context;
		this.tipos = tipos;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View item = inflater.inflate(R.layout.cliente_desp, null);
		
		TextView lbNombre = item.findViewById(R.id.lbNombre);
		// position indexes tipos directly, so it must be below tipos.size().
		lbNombre.setText(tipos.get(position).getNombre());

		return item;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View item = inflater.inflate(R.layout.cliente_desp, null);
		
		TextView lbNombre = item.findViewById(R.id.lbNombre); 	
		lbNombre.setText(tipos.get(position).getNombre());

		return item;
	}

	public ArrayList<TipoIncidencia> getTipos() {
		return tipos;
	}
}
