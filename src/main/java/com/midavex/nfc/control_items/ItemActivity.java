/*
 * Shows one item and its client, both passed in the launching intent, and records a deposit or a
 * withdrawal of it. When estado is above zero the screen offers deposit and shows the holder;
 * otherwise it offers withdrawal. The action button opens DialogOperarios with type "D" or "R".
 * seleccionarOperario stores the chosen operator and type, then starts signature capture. A result
 * with request code 555 reaches procesarFirmas, which writes the event and the item update through
 * CAD and closes the screen. seleccionarOperario must therefore run before that result arrives.
 */
package com.midavex.nfc.control_items;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.clases.DialogOperarios;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Evento_Item;
import com.midavex.clases.Entidades.Firma;
import com.midavex.clases.Entidades.Item;
import com.midavex.clases.Entidades.Operario;
import com.midavex.nfc.FirmasActivity;
import com.midavex.nfc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ItemActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tvNombre,tvObservaciones,tvDesde,tvEstado;
    private AppCompatButton btAccion;
    private AppCompatImageView btAtras;
    private Item item;
    private Cliente cliente;
    private CAD cad;
    private Sesion sesion;
    private LinearLayout linearDesde;
    /**
     * Set by seleccionarOperario and read in procesarFirmas for the operator id and the item
     * update; null until an operator is chosen.
     */
    private Operario oper;
    /**
     * Event type handed to seleccionarOperario ("D" or "R" from the two dialogs), stored both in
     * the event row and in the item update.
     */
    private String tipoEvento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));
        tvNombre = findViewById(R.id.tvNombre);
        tvObservaciones = findViewById(R.id.textViewInfo);
        tvDesde = findViewById(R.id.tvFecha);
        tvEstado = findViewById(R.id.tvEstado);
        btAccion = findViewById(R.id.btAccion);
        btAtras = findViewById(R.id.btAtras);
        linearDesde = findViewById(R.id.linearDesde);
        btAtras.setOnClickListener(this);
        btAccion.setOnClickListener(this);
        // Both extras are required, because item and cliente are dereferenced below.
        item = (Item) getIntent().getSerializableExtra("item");
        cliente = (Cliente) getIntent().getSerializableExtra("cliente");
        cad = new CAD(this);
        tvNombre.setText(item.getNombre());
        tvObservaciones.setText(item.getObservaciones());
        sesion = Sesion.GetInstance(this);
        // A positive estado means the item is held by someone, so the holder and the since-date
        // are shown; zero or less hides the since row and shows it as available.
        if (item.getEstado() > 0) {
            btAccion.setText(getString(R.string.depositar_item));
            setTitle(getString(R.string.depositar_item)+" - "+cliente.getNombre());
            tvEstado.setText(getString(R.string.en_posesion)+" "+item.getNombrePoseedor());
            // "yyyy-MM-dd HH:mm:ss" -> "dd/MM/yyyy HH:mm"
            String[] fechaHora = item.getFechaDesde().split(" ");
            // The value must be a date and a time separated by one space, with the date as three
            // dash parts; they are joined in reverse as day/month/year, and substring(0,5) keeps
            // hours and minutes, throwing if the time part is shorter than five characters.
            String[] partesFecha = fechaHora[0].split("-");
            String fecha = partesFecha[2]+"/"+partesFecha[1]+"/"+partesFecha[0]+" "+fechaHora[1].substring(0,5);
            tvDesde.setText(fecha);
        } else {
            btAccion.setText(getString(R.string.retirar_item));
            setTitle(getString(R.string.retirar_item)+" - "+cliente.getNombre());
            linearDesde.setVisibility(View.GONE);
            tvEstado.setText(getString(R.string.disponible));
        }
    }

    @Override
    public void onBackPressed() {
        volver();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btAccion:
                realizarAccion();
                break;
            case R.id.btAtras:
                volver();
                break;
        }
    }

    public void realizarAccion() {
        // Uses the same estado test as onCreate, and item is only set there, so the action always
        // matches the button label.
        if (item.getEstado() > 0) {
            iniciarDeposito();
        } else {
            iniciarRetirada();
        }
    }

    public void iniciarDeposito() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // cad.getOperarios() is read on the UI thread just before the picker is shown; "D"
                // becomes the event type if an operator is chosen.
                DialogOperarios dlg = new DialogOperarios(ItemActivity.this,cad.getOperarios(),cad,item.getNombre(),"D");
                dlg.show();
            }
        });
    }

    public void iniciarRetirada() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same picker as the deposit path, but with type "R".
                DialogOperarios dlg = new DialogOperarios(ItemActivity.this,cad.getOperarios(),cad,item.getNombre(),"R");
                dlg.show();
            }
        });
    }

    public void seleccionarOperario(Operario oper, String tipo) {
        this.oper = oper;
        tipoEvento = tipo;
        // The fields are stored first because the signature result is handled later in
        // procesarFirmas, which reads both.
        FirmasActivity.startItem(this,oper);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 555 is handled here; any other code is left to the superclass.
        if (requestCode == 555) {
            procesarFirmas(data,resultCode);
        }
    }

    public void procesarFirmas(Intent data,int returnCode) {
        if (returnCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // Only the first signature's path is used, so an empty list under "FIRMA" would throw
            // here.
            ArrayList<Firma> firmas = (ArrayList<Firma>) bundle.getSerializable("FIRMA");
            String pathFirma = firmas.get(0).getPath();
            String observaciones ="";
            Date now = new Date();
            // Same pattern that onCreate splits apart for display, so a stored fechaDesde can be
            // shown later.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String ts = sdf.format(now);
            // Notes are empty and the second argument is 0; the event links the item, the chosen
            // operator, the logged-in session user and the signature file.
            Evento_Item ev = new Evento_Item(item.getId(),0,tipoEvento,ts,observaciones,oper.getId(),sesion.getUserID(),pathFirma);
            // The event row is inserted before the item row is updated, and both share the
            // timestamp ts.
            cad.insertaEventoItem(ev);
            cad.actualizaItem(item.getId(),tipoEvento,ts,oper,observaciones);
            Toast toast = Toast.makeText(this,getString(R.string.evento_registrado),Toast.LENGTH_LONG);
            toast.show();
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(500);

            finish();
        } else if (returnCode == RESULT_CANCELED) {
            Toast toast = Toast.makeText(this,getString(R.string.evento_cancelado),Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void volver() {
        finish();
    }
}
