/*
 * Shows two tabs, one listing the user's readings and one listing pending readings, both loaded
 * once from CAD in onCreate. When a list is empty, its view is hidden and the matching "none" text
 * stays visible. AdaptadorLecturas builds each row by looking up the reading's point and that
 * point's client through CAD. It shows the reading's name, or the tag id when there is no name,
 * plus a status icon and the local date.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.CAD;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Lectura;
import com.midavex.clases.Entidades.Punto;

import java.util.ArrayList;

public class TagsLeidas extends AppCompatActivity {

    private static final String TAG = "TagsLeidas";

    private String imei;
    private String user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_leidas);

        TabHost tabs = (TabHost)findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost is found by id rather than provided by a
        // TabActivity.
        tabs.setup();

        // Each tab's tag is the same localized string as its label.
        TabHost.TabSpec spec = tabs.newTabSpec(getString(R.string.leidos_hoy));
        spec.setContent(R.id.tabLeidas);
        spec.setIndicator(getString(R.string.leidos_hoy),
                getResources().getDrawable(android.R.drawable.ic_menu_agenda));
        TabHost.TabSpec spec2 = tabs.newTabSpec(getString(R.string.pendientes));
        spec2.setIndicator(getString(R.string.pendientes),
                getResources().getDrawable(android.R.drawable.ic_menu_recent_history));
        spec2.setContent(R.id.tabPendientes);
        tabs.addTab(spec);
        tabs.addTab(spec2);

        Intent i = getIntent();
        imei = i.getStringExtra("imei");
        user = i.getStringExtra("user");

        // Both lists are read once here, so they are not refreshed if the user comes back to this
        // screen.
        CAD cad = new CAD(TagsLeidas.this, imei, user);
        ArrayList<Lectura> lecturas = cad.getLecturas(user);
        ArrayList<Lectura> lecturasPendientes = cad.getLecturasPendientes(user);

        ListView xml_lecturas = (ListView)findViewById(R.id.listLecturas);
        ListView xml_pendientes = (ListView)findViewById(R.id.listPendientes);
        TextView xml_textNoLecturas = (TextView)findViewById(R.id.textNoLecturas);
        TextView xml_textNoPendientes = (TextView)findViewById(R.id.textNoPendientes);

        // Exactly one of the list and its empty-state text stays visible.
        if(lecturas.size() > 0){
            xml_lecturas.setAdapter(new AdaptadorLecturas(TagsLeidas.this, lecturas));
            xml_textNoLecturas.setVisibility(View.GONE);
        }
        else{
            xml_lecturas.setVisibility(View.GONE);
        }

        if(lecturasPendientes.size() > 0){
            xml_pendientes.setAdapter(new AdaptadorLecturas(TagsLeidas.this, lecturasPendientes));
            xml_textNoPendientes.setVisibility(View.GONE);
        }
        else{
            xml_pendientes.setVisibility(View.GONE);
        }

    }

    /**
     * Inflates a new lectura row for every position, without reusing convertView. Each row makes
     * its own CAD lookups.
     */
    class AdaptadorLecturas extends ArrayAdapter {
        Activity context;
        ArrayList<Lectura> lecturas;

        AdaptadorLecturas(Activity context, ArrayList<Lectura> lecturas) {
            super(context, R.layout.lectura, lecturas);
            this.context = context;
            this.lecturas = lecturas;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View item = inflater.inflate(R.layout.lectura, null);
            TextView tagView = (TextView)item.findViewById(R.id.lbTag);
            TextView cliente = (TextView)item.findViewById(R.id.lbCliente);
            ImageView imgSent = (ImageView)item.findViewById(R.id.imgSent);
            Lectura lectura = lecturas.get(position);

            // A new CAD and up to two lookups are made for each row as it is drawn.
            CAD cad = new CAD(context, imei, user);
            Punto punto = cad.getPuntoFromId((int)lectura.getPuntoID());
            // The client line is shown only when both the point and its client are found;
            // otherwise it is hidden.
            if(punto != null){
                cliente.setVisibility(View.VISIBLE);
                Cliente c = cad.getCliente(punto.getCliente());
                if(c != null){
                    cliente.setText(c.getNombre());
                } else{
                    cliente.setVisibility(View.GONE);
                }
            } else{
                cliente.setVisibility(View.GONE);
            }

            Resources res = getResources();
            // A reading without a name shows its raw tag id instead.
            if(lectura.getNombre() == null)
                tagView.setText(lectura.getTag_id());
            else
                tagView.setText(lectura.getNombre());
            tagView.setTextColor(res.getColor(R.color.tertiary));
            int estado = lectura.getEstado();
            // Status 1 shows the success icon; 0, 2, 3 and 5 show the warning icon; any other
            // value, such as 4 or a negative number, shows the error icon.
            switch(estado){
                case 0:
                case 2:
                case 3:
                case 5:
                    imgSent.setImageDrawable(res.getDrawable(R.drawable.warning));
                    break;
                case 1:
                    imgSent.setImageDrawable(res.getDrawable(R.drawable.success));
                    break;
                default:
                    imgSent.setImageDrawable(res.getDrawable(R.drawable.error));
                    break;
            }

            TextView fecha = (TextView)item.findViewById(R.id.lbFecha);
            fecha.setText(lectura.getFechaLocal());

            return(item);
        }

    }

}
