/*
 * First page of the Intervencion form: two radio groups pick the intervention source ("CCTV" or
 * "VS") and its type ("Robo", "Hurto", "Olvido/Fraude" or "Mal pesaje"). onCreateView binds the
 * views, so it must run before onClick reads them. Pressing btSiguiente passes both choices to the
 * host activity through its setters. It then either asks the activity to advance a page or shows a
 * toast when a group is left blank.
 */
package com.midavex.nfc.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.midavex.nfc.R;
import com.midavex.nfc.seguridad.Intervencion;

public class Intervencion1 extends Fragment implements View.OnClickListener {

    Button btSiguiente;
    private RadioButton radioPesaje, radioCCTV, radioVS, radioRobo, radioHurto, radioFraude;

    /**
     * These fields are only assigned when a button is checked, so a click with a blank group keeps
     * the value from an earlier click.
     */
    private String intervencion, tipoIntervencion;

    public static Intervencion1 newInstance(String param1, String param2) {
        Intervencion1 fragment = new Intervencion1();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.intervencion1, container, false);

        btSiguiente = view.findViewById(R.id.btSiguiente);
        radioPesaje = view.findViewById(R.id.radioPesaje);
        radioCCTV = view.findViewById(R.id.radioCCTV);
        radioVS = view.findViewById(R.id.radioVS);
        radioRobo = view.findViewById(R.id.radioRobo);
        radioHurto = view.findViewById(R.id.radioHurto);
        radioFraude = view.findViewById(R.id.radioFraude);

        // The fragment itself is the listener, so onClick filters on the view id.
        btSiguiente.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btSiguiente) {
            // The host activity must be Intervencion, or the cast throws ClassCastException.
            Intervencion activity = (Intervencion) (getActivity());
            boolean error=false;

            // A blank group only sets error; the second group is still read, so one click reports
            // both groups together.
            if(radioCCTV.isChecked())
                intervencion = "CCTV";
            else if(radioVS.isChecked())
                intervencion = "VS";
            else
                error = true;

            // This runs even when error is set, passing the field's previous value, which is null
            // if no source was ever chosen.
            activity.setIntervencion(intervencion);

            if(radioRobo.isChecked())
                tipoIntervencion = "Robo";
            else if(radioHurto.isChecked())
                tipoIntervencion = "Hurto";
            else if(radioFraude.isChecked())
                tipoIntervencion = "Olvido/Fraude";
            else if(radioPesaje.isChecked())
                tipoIntervencion = "Mal pesaje";
            else
                error = true;

            activity.setTipo_intervencion(tipoIntervencion);

            // The setters above have already run either way, so the activity may hold partial
            // values when the toast appears.
            if(!error){
                activity.avanzarPagina();
            }else{
                Toast.makeText(getContext(),"Todos los campos son obligatorios.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
