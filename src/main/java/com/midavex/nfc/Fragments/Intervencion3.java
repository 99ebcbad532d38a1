/*
 * Third page of the Intervencion form: it reads a free-text observaciones field and two yes/no
 * choices, denuncia and agresion. Each choice is encoded as 1 for Si and 0 for No. On btSiguiente
 * the values go to the host Intervencion activity, with agresion handed to setAmenaza. The
 * activity advances a page only if nothing was left blank; otherwise a toast is shown and the page
 * stays.
 */
package com.midavex.nfc.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.midavex.nfc.R;
import com.midavex.nfc.seguridad.Intervencion;

public class Intervencion3 extends Fragment implements View.OnClickListener {


    private EditText editObservaciones;
    Button btSiguiente;
    private RadioButton radioDenunciaNo, radioDenunciaSi, radioAgresionNo, radioAgresionSi;

    private String observaciones;
    /**
     * Both start at 0 and keep the value of the last click that had a button checked.
     */
    private int denuncia, agresion;

    public static Intervencion3 newInstance(String param1, String param2) {
        Intervencion3 fragment = new Intervencion3();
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
        View view = inflater.inflate(R.layout.intervencion3, container, false);

        btSiguiente = view.findViewById(R.id.btSiguiente);

        editObservaciones = view.findViewById(R.id.editObservaciones);
        radioAgresionNo = view.findViewById(R.id.radioAgresionNo);
        radioAgresionSi = view.findViewById(R.id.radioAgresionSi);
        radioDenunciaNo = view.findViewById(R.id.radioDenunciaNo);
        radioDenunciaSi = view.findViewById(R.id.radioDenunciaSi);

        btSiguiente.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btSiguiente) {
            Intervencion activity = (Intervencion) (getActivity());
            boolean error=false;

            // The text is read into a local so the observaciones field changes only when something
            // was typed.
            String aux = editObservaciones.getText().toString();

            if(!aux.equals("")){
                observaciones = aux;
                activity.setObservaciones(observaciones);
            }
            else
                error = true;

            // Si is tested first and yields 1; only if it is not checked is No tested.
            if(radioDenunciaSi.isChecked())
                denuncia = 1;
            else if(radioDenunciaNo.isChecked())
                denuncia = 0;
            else
                error=true;

            // This is called even if neither button is checked, sending 0 on the first click or
            // the earlier click's value after that.
            activity.setDenuncia(denuncia);

            if(radioAgresionSi.isChecked())
                agresion = 1;
            else if(radioAgresionNo.isChecked())
                agresion = 0;
            else
                error=true;

            // The agresion value is stored through setAmenaza; the activity has no separate
            // agresion setter in this code.
            activity.setAmenaza(agresion);

            // As on the other pages, the setters have run before this check, so a failed click can
            // still change the activity's data.
            if(!error){
                activity.avanzarPagina();
            }else{
                Toast.makeText(getContext(),"Todos los campos son obligatorios.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
