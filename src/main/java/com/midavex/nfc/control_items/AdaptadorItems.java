/*
 * Adapter that shows Item names in R.layout.cliente_desp rows, both in the closed view and in the
 * dropdown. It supports case-insensitive substring filtering on the name. items holds the full
 * list, and itemsFiltrados is the list that getCount, getItem and both view methods read. The
 * Filter computes matches from items in performFiltering, which runs off the UI thread.
 * publishResults then swaps itemsFiltrados on the UI thread and notifies the view. Both fields
 * start as the same list object.
 */
package com.midavex.nfc.control_items;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.midavex.clases.Entidades.Item;
import com.midavex.nfc.R;

import java.util.ArrayList;

class AdaptadorItems extends ArrayAdapter<Item> implements Filterable {
    private Activity context;
    /**
     * The full source list; the Filter always starts from it, so narrowing then widening a search
     * still finds every item.
     */
    private ArrayList<Item> items;
    /**
     * Replaced wholesale by publishResults; positions in the other methods index into this list,
     * not into items.
     */
    public ArrayList<Item> itemsFiltrados;

    AdaptadorItems(Activity context, ArrayList<Item> items) {
        super(context, R.layout.cliente_desp, items);
        this.context = context;
        this.items = items;
        this.itemsFiltrados = items;
    }

    @Override
    public int getCount() {
        return itemsFiltrados.size();
    }

    public Item getItem(int position) {
        return itemsFiltrados.get(position);
    }

    /**
     * The id is the position in the current filtered list, so the same Item can get a different id
     * after filtering.
     */
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View item = context.getLayoutInflater().inflate(R.layout.cliente_desp, null);

        TextView lbNombre = item.findViewById(R.id.lbNombre);
        // position must be below getCount(), which matches itemsFiltrados.
        lbNombre.setText(itemsFiltrados.get(position).getNombre());

        return (item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View item = context.getLayoutInflater().inflate(R.layout.cliente_desp, null);

        TextView lbNombre = item.findViewById(R.id.lbNombre);
        lbNombre.setText(itemsFiltrados.get(position).getNombre());
        return item;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null or empty constraint shows everything.
                if(constraint != null && constraint.length() != 0) {
                    //Si esta rellenado el campo y no esta vacio
                    //metemos los items cuyo nombre contenga el valor introducido por el usuario
                    //en el ArrayList filtrado
                    ArrayList<Item> listaFiltrado = new ArrayList<>();

                    for(Item item : items) {
                        // Items with a null name never match a search, but they do appear when the
                        // filter is empty.
                        if(item.getNombre() != null) {
                            String nombre = item.getNombre();
                            // Both sides are lowercased with the default locale, so "AN" matches
                            // "Juana".
                            if(nombre.toLowerCase().contains(constraint.toString().toLowerCase()))
                                listaFiltrado.add(item);
                        }
                    }

                    results.values = listaFiltrado;
                    results.count = listaFiltrado.size();
                } else {
                    //En caso de que no se este usando el filtro se rellenan los datos con todas las opciones
                    results.values = items;
                    results.count = items.size();
                }

                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The cast holds because performFiltering always stores an ArrayList<Item> in
                // values.
                itemsFiltrados = (ArrayList<Item>)results.values;
                notifyDataSetChanged();
            }
        };
    }
}
