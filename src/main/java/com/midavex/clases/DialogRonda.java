/*
 * Shows a read-only summary of one Control_Rondas: its name, the client's name looked up through
 * CAD, its start and end, its four time limits, and its ordenada flag as yes or no. The
 * constructor fills the detalles_ronda layout and shows it, and the back button dismisses it.
 */
package com.midavex.clases;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.midavex.auxlib.CAD;
import com.midavex.clases.Entidades.Control_Rondas;
import com.midavex.nfc.R;

public class DialogRonda extends Dialog {

	private Activity context;
	private Control_Rondas cr;
	private CAD cad;

	public DialogRonda(Activity context, Control_Rondas cr, CAD cad) {
		super(context);

		this.context = context;
		this.cr = cr;
		this.cad = cad;
		construirDialogo();
	}

	private void construirDialogo() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.detalles_ronda);

        TextView tvRonda = findViewById(R.id.textRonda);
        TextView tvCliente = findViewById(R.id.textCliente);
        TextView tvInicio = findViewById(R.id.textInicio);
        TextView tvFin = findViewById(R.id.textFin);
        TextView tvMinimo = findViewById(R.id.textMinimo);
        TextView tvMaximo = findViewById(R.id.textMaximo);
        TextView tvMinimoPunto = findViewById(R.id.textMinimoPunto);
        TextView tvMaximoPunto = findViewById(R.id.textMaximoPunto);
        TextView tvOrdenada = findViewById(R.id.textOrdenada);
        Button btVolver = findViewById(R.id.btVolver);

        tvRonda.setText(cr.getNombre());
        // The client name is looked up from CAD by the round's client id each time the dialog is
        // built.
        tvCliente.setText(cad.getCliente(cr.getCliente_id()).getNombre());
        tvInicio.setText(cr.getInicio());
        tvFin.setText(cr.getFin());
        // A value of -1 marks a limit that is not set. Each of the four limits shows either the
        // number followed by the minutos text, for example 15 becomes "15 minutos", or the not-set
        // text.
        if(cr.getTiempoMinimo()!=-1)
        	tvMinimo.setText(cr.getTiempoMinimo()+" "+context.getString(R.string.minutos));
        else
        	tvMinimo.setText(context.getString(R.string.no_establecida));
        if(cr.getTiempoMaximo()!=-1)
        	tvMaximo.setText(cr.getTiempoMaximo()+" "+context.getString(R.string.minutos));
        else
        	tvMaximo.setText(context.getString(R.string.no_establecida));
        if(cr.getTiempoMaxPunto()!=-1)
        	tvMaximoPunto.setText(cr.getTiempoMaxPunto()+" "+context.getString(R.string.minutos));
        else
        	tvMaximoPunto.setText(context.getString(R.string.no_establecido));
        if(cr.getTiempoMinPunto()!=-1)
        	tvMinimoPunto.setText(cr.getTiempoMinPunto()+" "+context.getString(R.string.minutos));
        else
        	tvMinimoPunto.setText(context.getString(R.string.no_establecida));
        // Only the value 1 shows yes. Zero or any other value shows no.
        if(cr.getOrdenada()==1){
            tvOrdenada.setText(context.getString(R.string.si));
        }
        else
            tvOrdenada.setText(context.getString(R.string.no));        
		
		btVolver.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		show();
	}

}
