/*
 * Drop-down adapter that lists Operario entries by name and narrows them by typed text. The full
 * list stays in operarios, while operariosFiltrados holds what is shown. getCount, getItem,
 * getView and getDropDownView all read the shown list, and the Filter replaces it with a list of
 * matches and refreshes the view.
 */
package com.midavex.clases;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midavex.clases.Entidades.Operario;
import com.midavex.nfc.R;

import java.util.ArrayList;

class AdaptadorOperarios extends ArrayAdapter<Operario> implements
		Filterable {
	private Activity context;
	private ArrayList<Operario> operarios;
	/**
	 * Initially the very list passed in; each filter run replaces the reference instead of
	 * changing the list.
	 */
	public ArrayList<Operario> operariosFiltrados;

	AdaptadorOperarios(Activity context,
			ArrayList<Operario> operarios) {
		super(context, R.layout.cliente_desp, operarios);
		this.context = context;
		this.operarios = operarios;
		this.operariosFiltrados = operarios;
	}

	@Override
	public int getCount() {
		return operariosFiltrados.size();
	}

	public Operario getItem(int i) {
		return operariosFiltrados.get(i);
	}

	/**
	 * The id is only the position in the filtered list, so it shifts when the filter changes.
	 */
	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// No view recycling: convertView is ignored and a new row is inflated on each call.
		LinearLayout item = (LinearLayout) inflater.inflate(R.layout.cliente_desp, null);
		TextView lblTitulo = (TextView) item.findViewById(R.id.lbNombre);
		lblTitulo.setText(operariosFiltrados.get(position).getNombre());
		return (item);
	}

	// The drop-down list shows the filtered operators, as getView and getItem do
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		LinearLayout item = (LinearLayout) inflater.inflate(R.layout.cliente_desp, null);
		TextView lblTitulo = (TextView) item.findViewById(R.id.lbNombre);
		lblTitulo.setText(operariosFiltrados.get(position).getNombre());
		return (item);
	}

	@Override
	public Filter getFilter() {
		// performFiltering runs off the UI thread and reads only operarios; publishResults runs on
		// the UI thread, where the shown list is swapped.
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				operariosFiltrados = (ArrayList<Operario>) results.values; // has
																			// the
																			// filtered
																			// values
				notifyDataSetChanged(); // notifies the data with new filtered
										// values
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults(); // Holds the
																// results of a
																// filtering
																// operation in
																// values
				ArrayList<Operario> FilteredArrList = new ArrayList<Operario>();

				/********
				 * 
				 * If constraint is null or empty returns the original values,
				 * else does the filtering and returns FilteredArrList
				 *
				 ********/
				if (constraint == null || constraint.length() == 0) {

					// set the Original result to return
					results.count = operarios.size();
					// Empty or null text restores the full list object itself, so
					// operariosFiltrados == operarios again.
					results.values = operarios;
				} else {
					// Lower-casing both sides with the default locale makes the match
					// case-insensitive: "an" keeps "Ana" and "Juan". Entries whose name is null
					// are skipped.
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < operarios.size(); i++) {
						Operario data = operarios.get(i);
						if (data.getNombre() != null
								&& data.getNombre().toLowerCase()
										.contains(constraint.toString())) {
							FilteredArrList.add(data);
						}
					}
					// set the Filtered result to return
					results.count = FilteredArrList.size();
					results.values = FilteredArrList;
				}
				return results;
			}
		};
		return filter;
	}

}
