/*
 * Lists one client's items from the local store, one row each, showing whether each item is in use
 * and, if so, who holds it and since when. The client comes in the "cliente" extra, and the list
 * is read once in onCreate and bound to the inner adapter, so it does not change while the screen
 * stays open.
 */
package com.midavex.nfc.control_items;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.midavex.auxlib.CAD;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Item;
import com.midavex.nfc.R;

import java.util.ArrayList;

public class EstadoItemsActivity extends AppCompatActivity {

    private Cliente cliente;
    private ListView listViewItems;
    private ArrayList<Item> listaItems;
    private AdaptadorItems adapter;
    private Dialog dialogoWait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estado_items);
        listViewItems=(ListView)this.findViewById(R.id.listaItems);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));

        Intent intent = getIntent();
        cliente=(Cliente)intent.getSerializableExtra("cliente");

        CAD cad= new CAD(this);
        // The rows reflect the local store as it stands when the screen opens, not the server.
        listaItems=cad.getItemsCliente(cliente.getId());

        adapter = new AdaptadorItems(this,listaItems);
        listViewItems.setAdapter(adapter);

        setTitle(getString(R.string.items)+" - "+cliente.getNombre());
    }

    public void volver(View v){
        finish();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        volver(null);
    }

    /**
     * Each getView call inflates a new estado_item row, so visibility changes made for an
     * available item never carry over to another row.
     */
    class AdaptadorItems extends ArrayAdapter {

        Activity context;
        ArrayList<Item> items;

        AdaptadorItems(Activity context, ArrayList<Item> items) {
            super(context, R.layout.estado_item, items);
            this.context=context;
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.estado_item, null);
            TextView tvNombre=(TextView)convertView.findViewById(R.id.tvNombre);
            TextView tvEstado=(TextView)convertView.findViewById(R.id.tvEstado);
            TextView tvPoseedor=(TextView)convertView.findViewById(R.id.tvPoseedor);
            TextView tvInicio = (TextView)convertView.findViewById(R.id.tvInicio);
            TextView labelFecha=(TextView)convertView.findViewById(R.id.labelFechaDesde);

            ImageView img = (ImageView)convertView.findViewById(R.id.imgPoseedor);

            Item item=items.get(position);

            tvNombre.setText(item.getNombre());
            // Any estado above zero counts as in use; zero or below shows as available.
            if(item.getEstado()>0){
                tvEstado.setText(getString(R.string.en_uso));

                //Formateo por fecha
                String fechaHora[]=item.getFechaDesde().split(" ");
                String partesFecha[]=fechaHora[0].split("-");
                // fechaDesde must be a dash-separated date, a space, and a time of at least five
                // characters; the date is reordered to day/month/year and the time cut to hours
                // and minutes, so "YYYY-MM-DD hh:mm:ss" becomes "DD/MM/YYYY hh:mm". A value
                // without the space or with fewer date parts throws.
                tvInicio.setText(partesFecha[2]+"/"+partesFecha[1]+"/"+partesFecha[0]+" "+fechaHora[1].substring(0,5));

                tvPoseedor.setText(item.getNombrePoseedor());
                convertView.setBackgroundColor(ResourcesCompat.getColor(getResources(),R.color.color_blue_dark, null));
            }else{
                tvEstado.setText(getString(R.string.disponible));
                // Available items hide the holder icon, the holder, the start time and its label.
                img.setVisibility(View.GONE);
                labelFecha.setVisibility(View.GONE);
                tvPoseedor.setVisibility(View.GONE);
                tvInicio.setVisibility(View.GONE);
            }



            return (convertView);
        }
    }

}
