/*
 * Lets the user pick a worker from a searchable list and confirm a withdrawal or deposit of a
 * named item for that worker. The constructor builds the list over AdaptadorOperarios, links the
 * search field to its filter, and shows itself. Tapping a worker closes this dialog and opens a
 * yes/cancel confirmation. Only Yes calls seleccionarOperario on the hosting ItemActivity, passing
 * the worker and the same tipo.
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
import com.midavex.clases.Entidades.Operario;
import com.midavex.nfc.R;
import com.midavex.nfc.control_items.ItemActivity;

import java.util.ArrayList;

public class DialogOperarios extends Dialog implements AdapterView.OnItemClickListener{

	private Activity context;
	private ListView listView;
	private EditText campoBusqueda;
	private ArrayList<Operario> operarios;
	private AdaptadorOperarios adaptador;
	private CAD cad;
	private String nombreItem;
	/**
	 * "R" selects the withdrawal wording, and any other value, including lowercase "r", selects
	 * the deposit wording. The value is passed unchanged to seleccionarOperario.
	 */
	private String tipo;

	public DialogOperarios(Activity context, ArrayList<Operario> operarios, CAD cad, String nombreItem, String tipo) {
		super(context);

		this.context = context;
		this.operarios = operarios;
		this.cad = cad;
		this.nombreItem = nombreItem;
		this.tipo = tipo;
		construirDialogo();
	}

	private void construirDialogo() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_buscartrabajador);

		campoBusqueda = findViewById(R.id.editFiltro);

		listView = findViewById(R.id.listClientes);
		cargarListView(listView);

		inicializarFiltro();

		show();
	}

	private void cargarListView(ListView listView) {
		adaptador = new AdaptadorOperarios(context, operarios);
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
		// Declared final so the Yes listener can capture the chosen worker.
		final Operario operario = adaptador.getItem(position);

		String mensaje;

		// The question is built from string resources around the two names, for example
		// ¿<desea_retirada> <item> <por_trabajador> <worker>? when tipo is "R".
		if(tipo.equals("R"))
			mensaje = "¿" + getContext().getString(R.string.desea_retirada) +" "+ nombreItem+" " + getContext().getString(R.string.por_trabajador)+ " "+ operario.getNombre() +"?";
		else
			mensaje = "¿" + getContext().getString(R.string.desea_deposito) +" "+ nombreItem+" " + getContext().getString(R.string.por_trabajador)+ " "+ operario.getNombre() +"?";

		new AlertDialog.Builder(getContext())
				.setMessage(mensaje)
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
						((ItemActivity)context).seleccionarOperario(operario, tipo);
					}
				}).show();
		// This dialog closes at once while the confirmation stays open on its own. Its Yes
		// listener still casts context, so the host must be an ItemActivity.
		dismiss();
	}

}
