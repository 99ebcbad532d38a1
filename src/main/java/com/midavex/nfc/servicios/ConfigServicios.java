/*
 * Loads the GPS time, distance, delay, serial number and news flag from the Sesion singleton into
 * the form. Distance and time are editable only when getCrear returns 1. guardar writes the edited
 * values back through the same Sesion and closes the screen.
 */
package com.midavex.nfc.servicios;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.Sesion;
import com.midavex.nfc.R;

/**
 * Shows device service settings held in Sesion and saves those that can be edited.
 */
public class ConfigServicios extends AppCompatActivity {

    private EditText editDistancia;
    private EditText editTiempo;
    private EditText editDelay;
    private Sesion sesion;
    private CheckBox cbNovedad;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config_servicios);

        sesion= Sesion.GetInstance(this);
        cbNovedad= (CheckBox) findViewById(R.id.checkBoxNovedades);



        EditText editNserie=(EditText)findViewById(R.id.editTextNSerie);
        editTiempo=(EditText)findViewById(R.id.editTiempo);
        editDistancia=(EditText)findViewById(R.id.editDistancia);
        editDelay=(EditText)findViewById(R.id.editDelay);
        String nserie=sesion.getNserie();



        boolean pedirNovedades=sesion.getPedirNovedades();
        int tiempoGPS=sesion.getTiempoGPS();
        int distancia=sesion.getDistancia();
        int delay=sesion.getDelay();

        // The enabled state set here later decides in guardar whether distance and time are saved.
        if(sesion.getCrear()!=1){
            editDistancia.setEnabled(false);
            editTiempo.setEnabled(false);
        }


        editDistancia.setText(String.valueOf(distancia));;
        editTiempo.setText(String.valueOf(tiempoGPS));
        editDelay.setText(String.valueOf(delay));
        if(!nserie.equals("none")){
            editNserie.setText(nserie);
        }else{
            editNserie.setText(nserie);
        }
        cbNovedad.setChecked(pedirNovedades);
    }

    /**
     * The novedades flag, the delay and, when editable, distance and time are written back. The
     * serial is display only here.
     */
    public void guardar(View view) {


        sesion.setPedirNovedades(cbNovedad.isChecked());
        try {
            // Empty or non-numeric input throws before the setter runs, so the stored delay stays
            // as it was. Distance and time below follow the same rule, each on its own.
            sesion.setDelay(Integer.parseInt(editDelay.getText().toString()));
        }catch (Exception e){
        }
        // Disabled fields are not read, so a user without create rights cannot change these
        // values.
        if (editDistancia.isEnabled()) {
            try {
                sesion.setDistancia(Integer.parseInt(editDistancia.getText().toString()));
            }catch (Exception e){
            }
            try {
                sesion.setTiempoGPS(Integer.parseInt(editTiempo.getText().toString()));
            }catch (Exception e){
            }
        }
        // Closes without confirmation, even if some inputs were ignored.
        finish();
    }
}
