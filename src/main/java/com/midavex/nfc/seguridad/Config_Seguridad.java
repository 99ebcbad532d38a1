/*
 * Reads the settings from the shared Sesion instance into checkboxes and text fields in onCreate,
 * and guardar() writes them back before closing the screen. The crear value from the session
 * decides whether the GPS distance and time fields can be edited, and guardar() reads that enabled
 * state to decide whether to save those two fields.
 */
package com.midavex.nfc.seguridad;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.Sesion;
import com.midavex.nfc.R;

/**
 * Shows the session settings and saves the checkboxes, the delay and, when editable, distance and
 * GPS time. The serial is only shown.
 */
public class Config_Seguridad extends AppCompatActivity {

    private CheckBox cbNovedad, cbVideo, cbControlNovedades, cbAltavoz;
    private EditText editNserie, editDistancia, editTiempo, editDelay;
    /**
     * The same Sesion object is read in onCreate and written in guardar(), so changes saved here
     * go to the shared session store.
     */
    private Sesion sesion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_seguridad);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));
        sesion = Sesion.GetInstance(this);

        cbNovedad = findViewById(R.id.checkBoxNovedades);
        cbVideo = findViewById(R.id.checkBoxVideo);
        cbControlNovedades = findViewById(R.id.checkBoxControlNovedades);
        cbAltavoz = findViewById(R.id.checkBoxAltavoz);
        editNserie = findViewById(R.id.editTextNSerie);
        editTiempo = findViewById(R.id.editTiempo);
        editDistancia = findViewById(R.id.editDistancia);
        editDelay = findViewById(R.id.editDelay);

        String nserie = sesion.getNserie();
        boolean pedirNovedades = sesion.getPedirNovedades();
        boolean controlNovedades = sesion.getControlNovedades();
        boolean grabarVideo = sesion.getHacerVideo();
        boolean altavoz = sesion.getAltavoz();

        sesion.tieneLicenciaHorario();
        sesion.getInactividad();
        int tiempoGPS = sesion.getTiempoGPS();
        int distanciaGPS = sesion.getDistancia();
        int delay = sesion.getDelay();
        int crear = sesion.getCrear();
        sesion.getTiempoInactividad();
        // Any crear value other than 1 locks the GPS fields. Their current values are still shown,
        // and guardar() leaves them unsaved because the fields are disabled.
        if (crear != 1){
            editDistancia.setEnabled(false);
            editTiempo.setEnabled(false);
        }
        editDistancia.setText(String.valueOf(distanciaGPS));
        editTiempo.setText(String.valueOf(tiempoGPS));
        editDelay.setText(String.valueOf(delay));

        if (!nserie.equals("none"))
            editNserie.setText(nserie);
        else {
            editNserie.setText(nserie);
        }

        cbNovedad.setChecked(pedirNovedades);
        cbControlNovedades.setChecked(controlNovedades);
        cbVideo.setChecked(grabarVideo);
        cbAltavoz.setChecked(altavoz);
    }

    /**
     * Checkbox states are always saved. The numeric fields are saved only when their text parses
     * as an int.
     */
    public void guardar(View v){

        sesion.setPedirNovedades(cbNovedad.isChecked());
        sesion.setHacerVideo(cbVideo.isChecked());
        sesion.setControlNovedades(cbControlNovedades.isChecked());
        sesion.setAltavoz(cbAltavoz.isChecked());

        // Empty or non-numeric text makes parseInt throw. The empty catch then keeps the delay
        // already stored; for example, "" leaves the old value unchanged.
        try {
            sesion.setDelay(Integer.parseInt(editDelay.getText().toString()));
        }catch (Exception ex){
        }
        // Distance and GPS time are saved only while editable; bad text keeps the stored value, as above.
        if (editDistancia.isEnabled()) {
            try {
                sesion.setDistancia(Integer.parseInt(editDistancia.getText().toString()));
            }catch (Exception ex){
            }
            try {
                sesion.setTiempoGPS(Integer.parseInt(editTiempo.getText().toString()));
            }catch (Exception ex){
            }
        }

        // Closes the screen right after saving, so there is no confirmation step.
        finish();
    }
}
