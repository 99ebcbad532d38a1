/*
 * Searchable picker over a list of items, opened by ControlItemsActivity for re-tagging. Text
 * typed in the search field filters the adapter, and tapping a row hands that item to
 * ControlItemsActivity.procesoReasignar, which starts re-tag mode, before the dialog closes.
 */
package com.midavex.nfc.control_items;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.midavex.clases.Entidades.Item;
import com.midavex.nfc.R;

import java.util.ArrayList;

/**
 * The Activity passed in must be a ControlItemsActivity, because a tap casts it to one.
 */
public class DialogItems extends Dialog implements AdapterView.OnItemClickListener{

    private Activity context;
    private ListView listView;
    private AdaptadorItems adaptador;
    private EditText campoBusqueda;
    private ArrayList<Item> items;

    public DialogItems(Activity c, ArrayList<Item> items){
        super(c);
        this.context=c;
        this.items=items;

        construirDialogo();
    }

    private void construirDialogo(){

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_buscaritem);

        campoBusqueda=(EditText)this.findViewById(R.id.editFiltro);

        listView=(ListView)this.findViewById(R.id.listItems);
        // The layout must be set before the list and search field can be found.
        cargarListView(listView);

        inicializarFiltro();

        this.show();
    }

    private void cargarListView(ListView lv){
        adaptador = new AdaptadorItems(context,items);
        lv.setAdapter(adaptador);
        lv.setOnItemClickListener(this);
    }

    private void inicializarFiltro(){
        // Capturar texto del Buscador
        campoBusqueda.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Filtrar la lista según el texto de búsqueda
                adaptador.getFilter().filter(cs);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        // The item comes from the adapter, so the position matches the filtered rows on screen
        // rather than the original list.
        Item item=adaptador.getItem(position);
        ControlItemsActivity a = (ControlItemsActivity)context;
        a.procesoReasignar(item);

        //Cerrar el diálogo
        DialogItems.this.dismiss();


    }
}
