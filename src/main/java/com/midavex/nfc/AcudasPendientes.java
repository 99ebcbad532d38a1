/*
 * Shows acudas as lists in a TabHost, reading them from the local CAD store every time the screen
 * resumes. A cliente_id extra above zero switches the screen to client mode, with one in-progress
 * tab filled by getAcudasEnCursoCliente. Otherwise two tabs show pending and in-progress acudas
 * and reload whenever the tab changes. AdaptadorAcudas draws each row and highlights acudas the
 * signed-in user is active on, by comparing the Operario parsed from the row with the session user
 * id. Tapping a row opens DetallesAviso with that Acuda as the aviso extra.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.clases.Entidades.Acuda;
import com.midavex.clases.Entidades.Operario;

import java.util.ArrayList;

public class AcudasPendientes extends AppCompatActivity {
    private static final String TAG = "AcudasPendientes";
    @BindView(R.id.listaEnCurso)
    ListView listaEnCurso;
    @BindView(R.id.listPendientes)
    ListView listaPendientes;
    @BindView(R.id.textNoPendientes)
    TextView textNoPendientes;
    @BindView(R.id.textNoEnCurso)
    TextView textNoEnCurso;
    @BindView(R.id.tabHost)
    TabHost tabHost;
    /**
     * Session user id, read once in onCreate and compared against each row's active operario in
     * getView.
     */
    private int uid;
    /**
     * Set once in onCreate; decides how many tabs exist and which loader onResume calls.
     */
    private boolean esCliente;
    /**
     * Last acuda tapped; the click listeners set it just before starting DetallesAviso.
     */
    private Acuda acuda;

    private NfcAdapter nfcAdapter;
    private long cliente_id;
    protected ProgressDialog dialogoWait;

    private final Handler mHandler = new Handler();
    public ProgressDialog dialogoTag;
    private Dialog dialogoTrabajo;

    private Dialog dialogoAviso;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acudas_pendientes);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));
        // Binding must follow setContentView, because it looks the annotated views up in the
        // inflated layout.
        ButterKnife.bind(this);
        tabHost = (TabHost)findViewById(R.id.tabHost);
        // A missing extra gives -1, and 0 also counts as not a client, so only positive ids enable
        // client mode.
        cliente_id = getIntent().getLongExtra("cliente_id",-1L);
        if ( cliente_id > 0L){
            esCliente = true;
        }else {
            esCliente = false;
        }
        uid = Sesion.GetInstance(this).getUserID();
        // Tabs must exist before any list refresh, because the refresh methods read the tab title
        // views by index from the tab widget.
        inicalizarTabHost();
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * Inicializa las pestañas de pendientes y en curso
     */
    private void inicalizarTabHost(){
        if ( !esCliente) {

            // setup must run before addTab.
            tabHost.setup();
            TabHost.TabSpec pendientes = tabHost.newTabSpec(getString(R.string.pendientesAceptar));
            pendientes.setContent(R.id.tabPendientes);
            pendientes.setIndicator(getString(R.string.pendientesAceptar));
            TabHost.TabSpec enproceso = tabHost.newTabSpec(getString(R.string.enProceso));
            enproceso.setIndicator(getString(R.string.enProceso));
            enproceso.setContent(R.id.tabEnCurso);
            tabHost.addTab(pendientes);
            tabHost.addTab(enproceso);
            // Every tab switch reloads both lists from CAD, so the counts and rows reflect the
            // store at that moment.
            tabHost.setOnTabChangedListener(tabId -> {
                actualizaListado();
            });
        }else {
            tabHost.setup();
            TabHost.TabSpec enproceso = tabHost.newTabSpec(getString(R.string.enProceso));
            enproceso.setIndicator(getString(R.string.enProceso));
            enproceso.setContent(R.id.tabEnCurso);
            tabHost.addTab(enproceso);
            // Client mode loads here and again in onResume, which follows onCreate, so the list is
            // read twice on first display.
            actualizaListadoCliente();
        }
    }

    /**
     * Acciones a realzar al volver a la pantalla
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up whatever changed in the store while another screen
        // was in front.
        if ( esCliente ) {
            actualizaListadoCliente();
        } else{
            // Cargamos los listados
            actualizaListado();
        }
    }

    /**
     * Acciones a realizar al ocultar la pantalla
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Método que actualiza los eventos que tenemos pedientes
     */
    private void actualizaListado()
    {
        // A new CAD is created on each refresh, and both lists are read before any view is
        // touched.
        CAD cad = new CAD(this);
        ArrayList<Acuda> avisosPendientes = cad.getAcudasPendientes();
        ArrayList<Acuda> avisosEnCurso = cad.getAcudasEnCurso();
        // Children 0 and 1 are the two tabs added in inicalizarTabHost; this method runs only in
        // non-client mode, where both tabs exist.
        TextView txtPendientes = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        TextView txtEnCurso = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);

        txtPendientes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        txtEnCurso.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

        // A null or empty result shows the empty-state text, hides the list and sets the title
        // count to 0. Example: three pending acudas give the pendientesAceptar text followed by "
        // (3)".
        if ( avisosPendientes != null && !avisosPendientes.isEmpty()){
            textNoPendientes.setVisibility(View.GONE);
            AdaptadorAcudas adaptador = new AdaptadorAcudas(this,avisosPendientes);
            listaPendientes.setAdapter(adaptador);
            txtPendientes.setText(getString(R.string.pendientesAceptar) + " " + "("+avisosPendientes.size()+")");
            listaPendientes.setVisibility(View.VISIBLE);
        }else {
            textNoPendientes.setVisibility(View.VISIBLE);
            listaPendientes.setVisibility(View.GONE);
            txtPendientes.setText(getString(R.string.pendientesAceptar) + " (" + 0 + ")");
        }

        if ( avisosEnCurso != null && !avisosEnCurso.isEmpty()){
            textNoEnCurso.setVisibility(View.GONE);
            AdaptadorAcudas adapter = new AdaptadorAcudas(this,avisosEnCurso);
            listaEnCurso.setAdapter(adapter);
            txtEnCurso.setText(getString(R.string.enProceso) + " " + "("+avisosEnCurso.size()+")");
            listaEnCurso.setVisibility(View.VISIBLE);
        }else {
            textNoEnCurso.setVisibility(View.VISIBLE);
            listaEnCurso.setVisibility(View.GONE);
            txtEnCurso.setText(getString(R.string.enProceso) + " (" + 0 + ")");
        }

        // Listeners are reattached on each refresh and look the row up through the adapter's
        // current list, so the position maps to the list shown on screen.
        listaPendientes.setOnItemClickListener((parent, view, position, id) -> {
            acuda = ((AdaptadorAcudas)listaPendientes.getAdapter()).getAvisos().get(position);
            Intent i = new Intent(this, DetallesAviso.class);
            // The Acuda itself travels in the Intent, so it must be a type putExtra accepts.
            i.putExtra("aviso", acuda);
            startActivity(i);
        });

        listaEnCurso.setOnItemClickListener((parent, view, position, id) -> {
            acuda = ((AdaptadorAcudas)listaEnCurso.getAdapter()).getAvisos().get(position);
            Intent i = new Intent(this, DetallesAviso.class);
            i.putExtra("aviso", acuda);
            startActivity(i);
        });
    }

    private void actualizaListadoCliente()
    {
        CAD cad = new CAD(this);
        ArrayList<Acuda> avisosEnCurso = cad.getAcudasEnCursoCliente(cliente_id);
        // Client mode has a single tab, so its title view is child 0.
        TextView txtEnCurso = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);

        txtEnCurso.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);


        if ( avisosEnCurso != null && !avisosEnCurso.isEmpty()){
            textNoEnCurso.setVisibility(View.GONE);
            textNoPendientes.setVisibility(View.GONE);
            AdaptadorAcudas adapter = new AdaptadorAcudas(this,avisosEnCurso);
            listaEnCurso.setAdapter(adapter);
            txtEnCurso.setText(getString(R.string.enProceso) + " " + "("+avisosEnCurso.size()+")");
            listaEnCurso.setVisibility(View.VISIBLE);
        }else {
            textNoEnCurso.setVisibility(View.VISIBLE);
            listaEnCurso.setVisibility(View.GONE);
            txtEnCurso.setText(getString(R.string.enProceso) + " (" + 0 + ")");
        }

        listaEnCurso.setOnItemClickListener((parent, view, position, id) -> {
            acuda = ((AdaptadorAcudas)listaEnCurso.getAdapter()).getAvisos().get(position);
            Intent i = new Intent(this, DetallesAviso.class);
            i.putExtra("aviso", acuda);
            startActivity(i);
        });
    }

    /**
     * Raw ArrayAdapter over the same list it keeps in avisos; getView builds each row by hand
     * instead of relying on ArrayAdapter's default text rendering.
     */
    private class AdaptadorAcudas extends ArrayAdapter{
        Activity context;
        ArrayList<Acuda> avisos;
        AdaptadorAcudas(Activity context, ArrayList<Acuda> avisos){
            super(context, R.layout.aviso, avisos);
            this.context = context;
            this.avisos = avisos;
        }

        @NonNull
        @Override
        public View getView(int i, @Nullable View convertView, @NonNull ViewGroup parent) {

            LayoutInflater li = context.getLayoutInflater();
            View item;

            // Reused rows keep the colors, visibility and icon an earlier item set, so every
            // branch below sets all three.
            if (convertView == null) {
                item = li.inflate(R.layout.aviso, parent, false);
            } else{
                item = convertView;
            }
            TextView cliente = item.findViewById(R.id.lbCliente);
            TextView fecha = item.findViewById(R.id.lbFecha);
            TextView operarioActivo = item.findViewById(R.id.lbOperarioActivo);
            ImageView iconoUrgente = item.findViewById(R.id.imageUrgente);

            Acuda acuda = avisos.get(i);

            // The row title reads "<id> - <client name>" and the second line "<fecha> <hora>".
            cliente.setText(acuda.getId()+" - "+acuda.getNombreCliente());
            fecha.setText(acuda.getFecha()+" "+acuda.getHora());

            // Only rows with estado 1 and a non-empty operarioActivo check who is active; that
            // string is parsed in the id;:;nombre form read by Operario.newOperarioFromString.
            if ( acuda.getEstado() == 1 && !acuda.getOperarioActivo().isEmpty()){

                Operario operario = Operario.newOperarioFromString(acuda.getOperarioActivo());
                // Example: operarioActivo "12;:;Ana" with uid 12 hides the label and colors the
                // row blue and primary; with uid 5, or a string with no delimiter that parses to
                // null, the label shows getNombreOperarioActivo instead.
                if (operario != null && operario.getId() == uid ){
                    operarioActivo.setVisibility(View.GONE);
                    cliente.setTextColor(getResources().getColor(R.color.color_blue));
                    fecha.setTextColor(getResources().getColor(R.color.color_primary));
                }else {
                    operarioActivo.setVisibility(View.VISIBLE);
                    String nombreOperarioActivo = acuda.getNombreOperarioActivo();
                    operarioActivo.setText(getString(R.string.acudaOperario,nombreOperarioActivo));
                    cliente.setTextColor(getResources().getColor(R.color.color_text));
                    fecha.setTextColor(getResources().getColor(R.color.color_text_secondary));
                }
            } else {
                operarioActivo.setVisibility(View.GONE);
                cliente.setTextColor(getResources().getColor(R.color.color_text));
                fecha.setTextColor(getResources().getColor(R.color.color_text_secondary));
            }
            if ( acuda.esUrgente() ) {
                // From API 21 the theme-aware getDrawable overload is used; older versions fall
                // back to the one-argument form.
                if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
                    iconoUrgente.setImageDrawable(getResources().getDrawable(R.drawable.warning,getTheme()));
                else
                    iconoUrgente.setImageDrawable(getResources().getDrawable(R.drawable.warning));
            } else {
                iconoUrgente.setImageDrawable(null);
            }
            return item;
        }

        /**
         * Used by the click listeners to turn a list position into its Acuda.
         */
        ArrayList<Acuda> getAvisos(){
            return avisos;
        }
    }
}
