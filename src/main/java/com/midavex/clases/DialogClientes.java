/*
 * Shows a searchable list of clients and acts on the one tapped. Building the dialog loads the
 * list into AdaptadorClientes, ties the search field to the adapter's filter, and shows the
 * dialog, so creating an instance is enough to display it. A tap from Principal_Seguridad or
 * Principal_Servicios loads that client's points through CAD and opens DialogPuntos for them. From
 * any other activity, the client is handed back to NuevaEtiqueta. In both cases this dialog then
 * closes.
 */
package com.midavex.clases;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.midavex.auxlib.CAD;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Punto;
import com.midavex.nfc.NuevaEtiqueta;
import com.midavex.nfc.R;
import com.midavex.nfc.seguridad.Principal_Seguridad;
import com.midavex.nfc.servicios.Principal_Servicios;

import java.util.ArrayList;

public class DialogClientes extends Dialog implements AdapterView.OnItemClickListener{

	private Activity context;
	private ListView listView;
	private EditText campoBusqueda;
	private ArrayList<Cliente> clientes;
	private AdaptadorClientes adaptador;
	/**
	 * Only the three-argument constructor sets this. It is read only in the
	 * Principal_Seguridad/Principal_Servicios branch of onItemClick.
	 */
	private CAD cad;

	public DialogClientes(Activity context, ArrayList<Cliente> clientes) {
		super(context);

		this.context = context;
		this.clientes = clientes;
		construirDialogo();
	}

	public DialogClientes(Activity context, ArrayList<Cliente> clientes, CAD cad) {
		super(context);

		this.context = context;
		this.clientes = clientes;
		this.cad = cad;
		construirDialogo();
	}

	private void construirDialogo() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_buscarcliente);

		campoBusqueda = findViewById(R.id.editFiltro);

		listView = findViewById(R.id.listClientes);
		cargarListView(listView);

		inicializarFiltro();

		show();
	}

	private void cargarListView(ListView listView) {
		adaptador = new AdaptadorClientes(context, clientes);
		listView.setAdapter(adaptador);
		listView.setOnItemClickListener(this);
	}

	private void inicializarFiltro() {
		campoBusqueda.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke filters again using the whole text of the field.
				adaptador.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Any host activity other than these two must be a NuevaEtiqueta, or the cast in the else
		// branch fails.
		if(context instanceof Principal_Seguridad || context instanceof Principal_Servicios){
			ArrayList<Punto> puntos = cad.getPuntosCliente(adaptador.getItem(position).getId());

			DialogPuntos dialogo = new DialogPuntos(context, puntos, cad, adaptador.getItem(position).getNombre());
			dialogo.show();
			dismiss();
		}
		else {
			((NuevaEtiqueta) context).setClienteSeleccionado(adaptador.getItem(position));
			dismiss();
		}
	}

}
