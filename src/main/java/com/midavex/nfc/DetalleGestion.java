/*
 * Reads the client name, point name, incident type and Gestion from the Intent extras and fills
 * the labels from them. It splits the gestion's attachment string into the archivos list, which
 * feeds the ListView, and onItemClick looks taps up in that same list.
 */
package com.midavex.nfc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.Utils;
import com.midavex.clases.Entidades.Gestion;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows one gestion of an incident, as ListadoGestiones passes it, with its attachments in a list.
 * Tapping an attachment that is a web address opens it.
 */
public class DetalleGestion extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Backs the adapter and is indexed by onItemClick, so a row's position maps straight to its
     * entry.
     */
    private ArrayList<String> archivos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_gestion);

        Intent i = getIntent();
        String nombreCliente = i.getStringExtra("nombreCliente");
        String nombrePunto = i.getStringExtra("nombrePunto");
        String tipoIncid = i.getStringExtra("tipoIncid");
        // The gestion extra must be present, or the first getter call below fails.
        Gestion gestion = (Gestion) i.getSerializableExtra("gestion");

        ((TextView) findViewById(R.id.lbCliente)).setText(nombreCliente + " - " + nombrePunto);
        ((TextView) findViewById(R.id.lbTipoIncid)).setText(tipoIncid);
        ((TextView) findViewById(R.id.lbComentario)).setText(gestion.getComentario());
        ((TextView) findViewById(R.id.lbAutor)).setText(gestion.getAutor());
        // The fecha comes as "yyyy-MM-dd HH:mm:ss" and is shown as "dd-MM-yyyy HH:mm".
        ((TextView) findViewById(R.id.lbFecha)).setText(Utils.parseaFecha(gestion.getFecha()));
        ((TextView) findViewById(R.id.lbEstado)).setText(String.valueOf(gestion.getEstado()));

        // Attachments are separated by "||", as ListadoGestiones counts them.
        archivos = new ArrayList<String>();
        // Skipped for null or "" because splitting "" would yield [""] and show one blank row.
        if (gestion.getArchivos() != null && !gestion.getArchivos().equals("")) {
            // split takes a regex, so the pipes are escaped. For example, "a.pdf||b.jpg" gives
            // ["a.pdf", "b.jpg"], and trailing empty pieces are dropped.
            archivos.addAll(Arrays.asList(gestion.getArchivos().split("\\|\\|")));
        }

        ListView lista = (ListView) findViewById(R.id.listaArchivos);
        lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, archivos));
        lista.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String archivo = archivos.get(position);
        // Only http or https entries open. Tapping a plain file name does nothing.
        if (URLUtil.isNetworkUrl(archivo)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(archivo)));
        }
    }

    public void volver(View v) {
        finish();
    }
}
