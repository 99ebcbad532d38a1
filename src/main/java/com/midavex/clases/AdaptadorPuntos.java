/*
 * Supplies Punto rows to a list or spinner, showing each point's name, and narrows them with a
 * case-insensitive name search. The adapter holds the full list and a filtered view of it.
 * getCount, getItem and both view methods read only the filtered view, so positions match what is
 * on screen. The Filter builds a new list from the full one, swaps it in when results are
 * published, and then redraws.
 */
package com.midavex.clases;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.midavex.clases.Entidades.Punto;
import com.midavex.nfc.R;

import java.util.ArrayList;

class AdaptadorPuntos extends ArrayAdapter<Punto> implements Filterable {
	private Activity context;
	/**
	 * Full, unfiltered source list. The filter always searches this list and not the previous
	 * result, so deleting characters widens the match again.
	 */
	private ArrayList<Punto> puntos;
	/**
	 * Starts as the same list object as puntos and is replaced by each published filter result.
	 */
	public ArrayList<Punto> puntosFiltrados;

    AdaptadorPuntos(Activity context, ArrayList<Punto> puntos) {
        super(context, R.layout.cliente_desp, puntos);
		this.context = context;
		this.puntos = puntos;
		puntosFiltrados = puntos;
	}

	@Override
	public int getCount() {
		return puntosFiltrados.size();
	}

	@Override
	public Punto getItem(int position) {
		return puntosFiltrados.get(position);
	}

	/**
	 * Ids are positions in the filtered list, so an item's id changes whenever the filter changes.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View item = inflater.inflate(R.layout.cliente_desp, null);

		TextView lbNombre = item.findViewById(R.id.lbNombre);
        lbNombre.setText(puntosFiltrados.get(position).getNombre());

		return item;
	}
	
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View item = inflater.inflate(R.layout.cliente_desp, null);

		TextView lbNombre = item.findViewById(R.id.lbNombre);

        lbNombre.setText(puntosFiltrados.get(position).getNombre());

		return item;
	}

	public Filter getFilter(){
		Filter filtro = new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<Punto> itemsFiltrados = new ArrayList<Punto>();

				// Null or empty text means no filter, so the full list comes back.
				if (constraint != null && constraint.length() != 0) {
					for(Punto p : puntos) {
						// Points without a name are never matched. For example, "ENT" matches
						// "Puerta entrada" because both sides are lowercased before contains.
						if(p.getNombre() != null)
							if(p.getNombre().toLowerCase().contains(constraint.toString().toLowerCase())) {
								itemsFiltrados.add(p);
							}
					}

					results.values = itemsFiltrados;
					results.count = itemsFiltrados.size();

				}
				else {
					results.values = puntos;
					results.count = puntos.size();
				}
				
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
                puntosFiltrados = (ArrayList<Punto>) results.values;
				notifyDataSetChanged();
				
			}
			
		};
		return filtro;
	}
}
