/*
 * Shows the checkpoint readings of one round: the round arrives as a serialized argument, its
 * readings are loaded from the local store, and each is numbered by read position, counted, sorted
 * and shown through the inner adapter. The title shows the round name with read/total counts. The
 * adapter colours read rows and, for ordered rounds, compares expected and actual order. volver
 * hands control back to the hosting activity later through the handler.
 */
package com.midavex.nfc.seguridad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.midavex.auxlib.CAD;
import com.midavex.clases.Entidades.Control_Rondas;
import com.midavex.clases.Entidades.Lectura_Ronda;
import com.midavex.nfc.R;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentRonda extends Fragment {
    /**
     * Bundle key shared by newInstance, which writes the round, and onCreate, which reads it back.
     */
    private static String CONTROL = "control";
    private Control_Rondas cr;
    private Handler mHandler = new Handler();
    private Context ctx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments cr stays null, and onCreateView dereferences it, so the fragment
            // must be built with newInstance.
            cr = (Control_Rondas) getArguments().getSerializable(CONTROL);
        }
        ctx=getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Pedir todas las entradas del control
        View view = inflater.inflate(R.layout.fragment_ronda, container, false);
        CAD bd=new CAD(ctx);
        ArrayList<Lectura_Ronda> lecturas=bd.getLecturasRonda(cr);

        //Crear la lista
        ListView listaLecturas=(ListView)view.findViewById(R.id.listaLecturas);
        TextView lbCabecera=(TextView)view.findViewById(R.id.lbOrdenLeido);
        int total = lecturas.size();

        // The read-order header only makes sense for ordered rounds; for any other value of
        // getOrdenada it is blanked.
        if (cr.getOrdenada() != 1) {
            lbCabecera.setText("");
        }

        // With no readings the adapter is never set, so the list stays empty and the activity
        // title is not changed.
        if(total>0) {
            int leidos = 0;

            // Each read entry gets its 1-based position in the list as loaded, and unread ones get
            // 0. For example, with three readings where only the second is unread, the values are
            // 1, 0, 3 and the title ends in "(2/3)".
            for (int i = 0; i < total; i++) {
                //Miramos si está leido
                if (!lecturas.get(i).getFecha_leido().equals("vigilant")) {
                    leidos += 1;
                    lecturas.get(i).setOrden_leido((i + 1));
                } else {
                    lecturas.get(i).setOrden_leido(0);
                }
            }
            // Sorting happens after numbering, so orden_leido keeps the position from the loaded
            // order whatever order the comparator shows.
            Collections.sort(lecturas, Lectura_Ronda.LtRondaOrden);
            // se ordena con el comparador
            getActivity().setTitle(cr.getNombre()+" ("+leidos+"/"+total+")");

            //Rellenamos el adaptador
           listaLecturas.setAdapter(new AdaptadorLecturasRonda(getActivity(), lecturas,cr));
        }
        return view;
    }
    class AdaptadorLecturasRonda extends ArrayAdapter{
        Activity context;
        ArrayList<Lectura_Ronda> lecturas;
        Control_Rondas cr;
        AdaptadorLecturasRonda(Activity context, ArrayList<Lectura_Ronda> lecturas,Control_Rondas cr) {
            super(context, R.layout.lectura_ronda, lecturas);
            this.context = context;
            this.lecturas = lecturas;
            this.cr = cr;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View item = inflater.inflate(R.layout.lectura_ronda, null);
            TextView lbTag = (TextView)item.findViewById(R.id.lbTag);
            TextView lbOrden = (TextView)item.findViewById(R.id.lbOrden);
            TextView lbOrdenLeido = (TextView)item.findViewById(R.id.lbOrdenLeido);
            TextView lbFecha = (TextView)item.findViewById(R.id.lbFecha);
            Lectura_Ronda lectura = lecturas.get(position);
            // With no point name, the label falls back to id-family, such as "12-3".
            if(lectura.getNombrePunto()==null || lectura.getNombrePunto().equals("")){
                lbTag.setText(lectura.getPunto_id()+"-"+lectura.getFamilia());
            }else{
                lbTag.setText(lectura.getNombrePunto());
            }
            if(cr.getOrdenada()==1){
                int orden=lectura.getOrden();
                lbOrden.setText(String.valueOf(orden));

                    int orden_leido = lectura.getOrden_leido();
                    // An orden_leido of 0 means unread and shows "-". A read point found at a
                    // position other than its expected orden is shown in red: expected 2 but read
                    // third gives a red "3".
                    if (orden_leido > 0) {
                        if(orden_leido!=orden) {
                            lbOrdenLeido.setTextColor(getResources().getColor(R.color.color_red));
                        }
                        lbOrdenLeido.setText(String.valueOf(orden_leido));
                    }else lbOrdenLeido.setText("-");
            }else{
                // Unordered rounds hide the read-order column and show "-" for the expected order.
                lbOrdenLeido.setVisibility(View.GONE);
                lbOrden.setText("-");
            }
            if(!lectura.getFecha_leido().equals("vigilant")){
                item.setBackgroundColor(Color.parseColor("#4433CC00"));
                lbFecha.setText(lectura.getFecha_leido());
            }else{
                lbFecha.setText(context.getString(R.string.pendiente));
            }
            return (item);
        }
    }
    /**
     * Preferred factory: it stores the round in the arguments so that onCreate can restore it.
     */
    public static FragmentRonda newInstance(Control_Rondas cr) {
        FragmentRonda fragment = new FragmentRonda();
        Bundle args = new Bundle();
        args.putSerializable(CONTROL, cr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    public void volver() {


        // The body runs later on the looper of the thread that built the fragment. It needs the
        // host to be Controles_Seguridad, or the cast fails.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                ((Controles_Seguridad)getActivity()).volverRonda();
                MenuItem opcion = ((Controles_Seguridad)getActivity()).getMenu().findItem(R.id.infoRonda);
                opcion.setVisible(false);

            }
        });

    }
}
