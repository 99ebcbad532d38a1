package com.midavex.nfc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown by Menu_Principal when the work-day clock app cannot be opened. The app has no clock of
 * its own: this screen only says so and offers the store page of the clock app.
 */
public class ControlHorarioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_horario);
    }

    public void abrirTienda(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=vigilant.com.horariopersonal"));
        startActivity(i);
    }
}
