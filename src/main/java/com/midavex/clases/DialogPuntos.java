/*
 * Lists one client's points with a name search and asks for confirmation before starting a reading
 * at the point tapped. Construction fills AdaptadorPuntos, wires the search field to its filter,
 * and shows the dialog. After a tap, this dialog closes and a yes/cancel prompt remains. Yes
 * passes the point to seleccionarPunto on the host when the host is Principal_Seguridad or
 * Principal_Servicios, and does nothing for any other host.
 */
package com.midavex.clases;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.midavex.auxlib.CAD;
import com.midavex.clases.Entidades.Punto;
import com.midavex.nfc.R;
import com.midavex.nfc.seguridad.Principal_Seguridad;
import com.midavex.nfc.servicios.Principal_Servicios;

import java.util.ArrayList;

public class DialogPuntos extends Dialog implements AdapterView.OnItemClickListener{

	private Activity context;
	private ListView listView;
	private EditText campoBusqueda;
	private ArrayList<Punto> puntos;
	private AdaptadorPuntos adaptador;
	private CAD cad;
	/**
	 * Used only in the confirmation text, for example ¿<desea_lectura> <point> <del_centro>
	 * <client>?
	 */
	private String nombreCliente;

	public DialogPuntos(Activity context, ArrayList<Punto> puntos, CAD cad, String nombreCliente) {
		super(context);

		this.context = context;
		this.puntos = puntos;
		this.cad = cad;
		this.nombreCliente = nombreCliente;
		construirDialogo();
	}

	private void construirDialogo() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the client-search layout, so the list view keeps the listClientes id.
		setContentView(R.layout.dialog_buscarcliente);

		campoBusqueda = findViewById(R.id.editFiltro);

		listView = findViewById(R.id.listClientes);
		cargarListView(listView);

		inicializarFiltro();

		show();
	}

	private void cargarListView(ListView listView) {
		adaptador = new AdaptadorPuntos(context, puntos);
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
				adaptador.getFilter().filter(s);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem reads the filtered list of AdaptadorPuntos, so the tapped position maps to the
		// visible point even after a search. It is final so the Yes listener can capture it.
		final Punto p = adaptador.getItem(position);

		new AlertDialog.Builder(getContext())
				.setMessage("¿" + getContext().getString(R.string.desea_lectura) +" "+ p.getNombre()+ " " + getContext().getString(R.string.del_centro)+" " + nombreCliente+"?")
				.setTitle(R.string.atencion)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setCancelable(false)
				.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(context instanceof Principal_Seguridad){
							((Principal_Seguridad) context).seleccionarPunto(p);
						}else if(context instanceof Principal_Servicios){
							((Principal_Servicios) context).seleccionarPunto(p);
						}
					}
				}).show();
		// Dismissed right after the prompt is shown. The prompt does not depend on this dialog
		// staying open.
		dismiss();
	}
}
