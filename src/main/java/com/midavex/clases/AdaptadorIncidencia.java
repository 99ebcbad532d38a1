/*
 * ArrayAdapter that lists incident types by their getTipo text in the cliente_desp layout, using
 * the same row for the closed view and the drop-down; getIncidencias returns the list it was
 * given.
 */
package com.midavex.clases;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavex.clases.Entidades.Incid;
import com.midavex.nfc.R;

import java.util.ArrayList;

public class AdaptadorIncidencia extends ArrayAdapter {
	  ArrayList<Incid> tipos;
	  Activity context;
	  
	  public AdaptadorIncidencia(Activity context, ArrayList<Incid> cs) {
	    super(context, R.layout.cliente_desp, cs);
	    this.context = context;
	    this.tipos=cs;
	  }

	  /**
	   * Inflates a fresh row on each call and ignores convertView; the text comes from tipos at
	   * the given position.
	   */
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = context.getLayoutInflater();
	    LinearLayout item = (LinearLayout) inflater.inflate(R.layout.cliente_desp, null);
	    TextView lblTitulo = (TextView)item.findViewById(R.id.lbNombre);
	    lblTitulo.setText(tipos.get(position).getTipo());
	    return(item);
	  }
	  
	  public View getDropDownView(int position, View convertView, ViewGroup parent) {
		  return getView(position, convertView, parent);
	  }
	  
	  public ArrayList<Incid> getIncidencias() {
		  return tipos;
	  }
}
