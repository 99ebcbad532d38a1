/*
 * Second page of the Intervencion form: it reads the descripcion and importe text fields and a
 * yes/no recuperado choice. It hands them to the host Intervencion activity when btSiguiente is
 * pressed. Each value is checked and sent on its own, so a single click can store some values and
 * still fail. The page only advances when all three are present. Otherwise a toast asks for every
 * field and the user stays on the page.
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

public class Intervencion2 extends Fragment implements View.OnClickListener {

    Button btSiguiente;
    private RadioButton radioRecuperadoNo,radioRecuperadoSi;
    private EditText editDescripcion,editImporte;

    private String descripcion, importe;
    /**
     * Encoded as 0 for No and 1 for Si; as an int field it starts at 0.
     */
    private int recuperado;

    public static Intervencion2 newInstance(String param1, String param2) {
        Intervencion2 fragment = new Intervencion2();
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
        View view = inflater.inflate(R.layout.intervencion2, container, false);

        btSiguiente = view.findViewById(R.id.btSiguiente);

        editDescripcion = view.findViewById(R.id.editDescripcion);
        editImporte = view.findViewById(R.id.editImporte);
        radioRecuperadoNo = view.findViewById(R.id.radioRecuperadoNo);
        radioRecuperadoSi = view.findViewById(R.id.radioRecuperadoSi);

        btSiguiente.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btSiguiente) {
            Intervencion activity = (Intervencion) (getActivity());
            boolean error=false;

            // Only the exact empty string counts as missing, so text of spaces passes and is
            // stored as typed.
            descripcion = editDescripcion.getText().toString();
            importe = editImporte.getText().toString();

            // Empty text fields are not sent at all, unlike recuperado below, which is always
            // sent.
            if(!descripcion.equals(""))
                activity.setDescripcion(descripcion);
            else
                error = true;

            if(!importe.equals(""))
                activity.setImporte(importe);
            else
                error = true;

            // For example, with neither button checked on the first click, error is set and the
            // activity still receives recuperado = 0.
            if(radioRecuperadoNo.isChecked())
                recuperado = 0;
            else if(radioRecuperadoSi.isChecked())
                recuperado = 1;
            else
                error=true;

            activity.setRecuperado(recuperado);

            // Advancing depends on all three checks above, but the activity keeps whatever setters
            // already ran.
            if(!error){
                activity.avanzarPagina();
            }else{
                Toast.makeText(getContext(),"Todos los campos son obligatorios.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
