/*
 * Shows the details of one notice (an Acuda received as the serialized "aviso" extra) and lets the
 * user start it or move on to finishing it. onCreate fills the labels, resolving the point name
 * through the local CAD database, then wires the buttons according to the notice's state.
 * TareaIniciarAcuda reports the start to the WebService and updates the local database from the
 * returned code, while TareaObtenerInfoCliente fetches client information. Both tasks share the
 * dialogoWait field, which onPreExecute sets and onPostExecute dismisses.
 */
package com.midavex.nfc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.Utils;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Acuda;
import com.midavex.clases.Entidades.InfoCliente;
import com.midavex.clases.Entidades.Operario;
import com.midavex.clases.Entidades.Punto;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DetallesAviso extends AppCompatActivity {
	private Acuda acuda;
	private Sesion sesion;
	/**
	 * Holds the progress dialog shown by whichever task ran onPreExecute last; both tasks write
	 * and dismiss this same reference.
	 */
	protected ProgressDialog dialogoWait;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detalles_aviso);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));

		Intent intent = getIntent();
		// Precondition: the starting Intent must carry an Acuda under "aviso", because acuda is
		// dereferenced right away with no null check.
		acuda = (Acuda)intent.getSerializableExtra("aviso");

		sesion = Sesion.GetInstance(this);

		// May yield null; the finalize branch checks for that before comparing operator ids.
		Operario operario = Operario.newOperarioFromString(acuda.getOperarioActivo());

		final TextView textCliente    = (TextView) findViewById(R.id.textViewCliente);
		final TextView textFecha      = (TextView) findViewById(R.id.textViewFecha);
		final TextView textIncidencia = (TextView) findViewById(R.id.textViewIncidencia);
		final TextView textContacto   = (TextView) findViewById(R.id.textViewContacto);
		final TextView textPunto      = (TextView) findViewById(R.id.textViewPunto);
		final TextView textId         = (TextView) findViewById(R.id.textID);
		final Button   botonOk        = (Button) findViewById(R.id.dialogButtonOK);
		final LinearLayout linearUrgente = findViewById(R.id.linearUrgente);

		CAD cad = new CAD(this);

		if (acuda.esUrgente()) {
			linearUrgente.setVisibility(View.VISIBLE);
		}

		textId.setText(String.valueOf(acuda.getId()));

		textCliente.setText(acuda.getNombreCliente());

		// The default text stays unless the point id is positive and the local database finds it,
		// so a point of 0 or an id missing from CAD both show this text.
		textPunto.setText(getString(R.string.punto_no_especificado));

		if (acuda.getPunto() > 0) {
			Punto punto = cad.getPuntoFromId((int)acuda.getPunto());

			if (punto != null) {
				textPunto.setText(punto.getNombre());
			}
		}
		
		// Date and time are joined with a single space before Utils.parseaFecha formats them.
		textFecha.setText(Utils.parseaFecha(acuda.getFecha() + " " + acuda.getHora()));
		textIncidencia.setText(acuda.getComentario());

		// "-" is the fallback, replaced only when the contact is not the empty string; getContacto
		// must not return null for the equals call below.
		textContacto.setText("-");

		if (!acuda.getContacto().equals("")) {
			textContacto.setText(acuda.getContacto());
		}

		// State 0 arms the OK button to start the notice, and state 1 hides it in favour of the
		// finalize button; any other state leaves the OK button visible with no listener set here.
		switch (acuda.getEstado()) {
			case 0:
				botonOk.setOnClickListener((View v) -> {
					new TareaIniciarAcuda().execute();
				});
				break;
			case 1:
				botonOk.setVisibility(View.GONE);

				Button botonFinalizar = findViewById(R.id.btFinalizar);
				botonFinalizar.setVisibility(View.VISIBLE);

				// The finalize button is disabled only when a known operator other than the
				// session user holds the notice; with no parsable operator it stays enabled.
				if (operario != null) {
					if (operario.getId() != sesion.getUserID()) {
						botonFinalizar.setEnabled(false);
					}
				}

				botonFinalizar.setOnClickListener((View v) -> {
					Intent i = new Intent(DetallesAviso.this, FinalizarAviso.class);
					i.putExtra("aviso", acuda);
					startActivity(i);

					// Closes this screen so that returning from FinalizarAviso does not land back
					// on the stale details.
					finish();
				});
				break;
		}
	}
	
	/**
	 * The View parameter is unused; the signature fits an XML onClick handler.
	 */
	public void mostrarInfoCliente(View view) {
		new TareaObtenerInfoCliente().execute();
	}
	

	private class TareaObtenerInfoCliente extends AsyncTask<Void,Void,InfoCliente> {	
		@Override
		protected InfoCliente doInBackground(Void... params) {
			WebService ws = new WebService(DetallesAviso.this);
			// Runs the network lookup off the UI thread; a null result is handled in onPostExecute
			// as a connection error.
			InfoCliente info = ws.getInfoCliente(acuda.getCliente());
			
			return info;
		}
		
		@Override
		protected void onPreExecute() {
			dialogoWait = ProgressDialog.show(DetallesAviso.this, getString(R.string.espere), getString(R.string.contactando), true);
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
		}
		
		@Override
		protected void onCancelled() {
			if(dialogoWait != null && dialogoWait.isShowing()) {
				dialogoWait.dismiss();
			}	
		}
		
		@Override
		protected void onPostExecute(InfoCliente result) {
			if(dialogoWait != null && dialogoWait.isShowing()) {
				dialogoWait.dismiss();
			}
			
			if (result != null) {
				String textoInfo = result.getInfo(DetallesAviso.this);
			
				// The info text decides the outcome: an empty string means no information, "-1"
				// means a connection failure, and anything else opens InfoActivity.
				if (textoInfo.equals("")) {
							//Mensaje de no hay información
				    		AlertDialog.Builder builder = new AlertDialog.Builder(DetallesAviso.this);
				    		builder.setTitle(R.string.noInfo);
				    		builder.setMessage(R.string.noInfoDetalle);
				    		builder.setIcon(android.R.drawable.ic_dialog_info);
				    		builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}  	
				    		});
				    		builder.setCancelable(false); 
				        
				    		AlertDialog infoDialog = builder.create();
				    		infoDialog.show();
				} else if (textoInfo.equals("-1")) {
					//Mensaje de error de conexión
					AlertDialog.Builder builder = new AlertDialog.Builder(DetallesAviso.this);
		    		builder.setTitle(R.string.error);
		    		builder.setMessage(R.string.error_conexion);
		    		builder.setIcon(android.R.drawable.ic_dialog_alert);
		    		builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}  	
		    		});
		    		builder.setCancelable(false); 
		        
		    		AlertDialog infoDialog = builder.create();
		    		infoDialog.show();
				} else {
					//Ir a actividad Información
					CAD cad = new CAD(DetallesAviso.this);
					// The notice id is passed as a String, matching what textId displays.
					InfoActivity.start(DetallesAviso.this, acuda.getNombreCliente(), result, String.valueOf(acuda.getId()));
				}
			} else {
				//Mensaje de error de conexión
				AlertDialog.Builder builder = new AlertDialog.Builder(DetallesAviso.this);
	    		builder.setTitle(R.string.error);
	    		builder.setMessage(R.string.error_conexion);
	    		builder.setIcon(android.R.drawable.ic_dialog_alert);
	    		builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}  	
	    		});
	    		builder.setCancelable(false); 
	        
	    		AlertDialog infoDialog = builder.create();
	    		infoDialog.show();
			}
		}
	}

	class TareaIniciarAcuda extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			Log.d("Acudas", "Iniciando acuda");

			// Obtenemos la fecha y hora actual
			Date ahora = new Date();
			int valorRetorno;

			// Obtenemos la fecha/hora local y en GMT
			SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// The same Date instance is formatted twice: first in the device's default zone, then
			// after the formatter is switched to GMT. For example, 14:00 local time on a UTC+2
			// device gives "...14:00:00" and then "...12:00:00".
			String fechaHora = formato.format(ahora);

			formato.setTimeZone(TimeZone.getTimeZone("gmt"));

			String fechaHoraGMT = formato.format(ahora);

			WebService webservice = new WebService(DetallesAviso.this);
			// The returned code is interpreted in onPostExecute: 0 means success, -2 and 2 are
			// specific failures, and any other value is a generic error.
			valorRetorno = webservice.iniciaAcuda(fechaHora, fechaHoraGMT, acuda.getId());

			return valorRetorno;
		}

		@Override
		protected void onPreExecute() {
			dialogoWait = ProgressDialog.show(DetallesAviso.this
					, getString(R.string.espere)
					, getString(R.string.reanudandoAviso), true);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onCancelled() {
			//No se va a cancelar desde la interfaz
		}

		@Override
		protected void onPostExecute(Integer valorRetorno) {
			// No null check is needed because onPreExecute always assigns dialogoWait before this
			// runs.
			dialogoWait.dismiss();

			if (valorRetorno == 0) {
				// Tenemos que guardar el aviso en la base de datos
				CAD cad = new CAD(DetallesAviso.this);

				// The local copy is marked as started only after the server accepted the start;
				// the activity closes when the confirmation is accepted.
				cad.iniciaAcuda(acuda);

				new MaterialDialog.Builder(DetallesAviso.this)
						.content(R.string.avisoIniciadoCorrectamente)
						.title(R.string.aviso_aceptado)
						.positiveText(R.string.aceptar)
						.onPositive(((dialog, which) -> {
							dialog.dismiss();

							finish();
						}))
						.show();
			} else {
				final int mensaje_error;

				// Code -2 (deleted) and code 2 (already started) both remove the local copy so the
				// list no longer offers the notice; any other error keeps it so the start can be
				// retried.
				if (valorRetorno == -2) {
					mensaje_error = R.string.acudaBorrada;

					//La borramos de la base de datos
					new CAD(DetallesAviso.this).borraAcuda(acuda.getId());
				} else if (valorRetorno == 2) {
					mensaje_error = R.string.acudaYaIniciada;

					//Lo borramos de la base de datos
					new CAD(DetallesAviso.this).borraAcuda(acuda.getId());
				} else {
					mensaje_error = R.string.avisoIniciadoError;
				}

				// The error dialog has no positive callback, so unlike the success case the
				// activity stays open after it is dismissed.
				runOnUiThread(()-> new MaterialDialog.Builder(DetallesAviso.this)
						.content(mensaje_error)
						.title(R.string.error)
						.positiveText(R.string.aceptar)
						.show());
			}
		}
	}
}
