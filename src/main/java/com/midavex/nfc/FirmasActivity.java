/*
 * Shows a list of signatures to collect, lets the user capture each one, and returns the whole
 * list to the caller. The static start methods launch the screen for a result with extras, and
 * procesarIntent turns those extras into one or two Firma slots for the list adapter. Tapping a
 * row's image calls CapturaFirma. Its result comes back through onActivityResult and
 * procesarFirma, which swap the captured Firma into the adapter's list. The adapter enables the
 * validate button whenever it is created or draws a row, and validar sends the list back under
 * "FIRMA".
 */
package com.midavex.nfc;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.midavex.clases.Entidades.Firma;
import com.midavex.clases.Entidades.Operario;

import java.util.ArrayList;

public class FirmasActivity extends ListActivity {
    private static final String TAG = "FirmasActivity";
    /**
     * Although the field is called btValidar, it is bound to btMenu; the adapter toggles it
     * through habilitarBoton, so it must be bound before any adapter exists.
     */
    @BindView(R.id.btMenu)
    Button btValidar;
    private boolean mSubtrabajo;

    /**
     * Callers match this code in their own onActivityResult to pick up the returned signature
     * list.
     */
    public final static int REQUEST_CODE = 555;

    public static void start(Activity context) {
        Intent intent = new Intent(context, FirmasActivity.class);
        intent.putExtra("start", true);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Like start, but it also adds a second slot of type "C", so the list holds two signatures.
     */
    public static void startAcuda(Activity context) {
        Intent intent = new Intent(context, FirmasActivity.class);
        intent.putExtra("start", true);
        intent.putExtra("esAcuda",true);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The operario must be non-null; its name becomes the label of the single "U" slot.
     */
    public static void startItem(Activity context, Operario operario) {
        Intent intent = new Intent(context, FirmasActivity.class);
        intent.putExtra("start", true);
        intent.putExtra("trabajador", operario.getNombre());
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * The intent must carry extras containing "start", which every static launcher sets. A missing
     * or empty "trabajador" gives a plain Firma("U"). For example, startAcuda yields [Firma("U"),
     * Firma("C")], while startItem yields a single "U" slot carrying the worker name.
     */
    private void procesarIntent() {
        Intent intent = getIntent();
        if (!intent.getExtras().containsKey("start"))
            throw new UnsupportedOperationException("Activity should be started using the static start method");

        ArrayList<Firma> firmas = new ArrayList<Firma>();
        String trabajador = intent.getStringExtra("trabajador");
        if (trabajador == null || trabajador.equals("")) firmas.add(new Firma("U"));
        else firmas.add(new Firma("U",trabajador));

        boolean esAcuda =intent.getBooleanExtra("esAcuda", false);
        if (esAcuda)  firmas.add(new Firma("C"));

        setListAdapter(new FirmasAdapter(this, firmas));
    }

    // ============== Activity lifecycle ============
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmas);
        // Binding has to happen before procesarIntent, because the adapter constructor calls
        // habilitarBoton and btValidar must already be bound by then.
        ButterKnife.bind(this);

        procesarIntent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 312: resultado de la captura de firma
        if (requestCode == CapturaFirma.REQUEST_CODE) {
            // Results with any other request code are ignored.
            procesarFirma(data, resultCode);
        }
    }

    private void procesarFirma(Intent data, int resultCode) {
        // A cancelled or failed capture leaves the list untouched; data is only read when the
        // result is OK.
        if (resultCode == RESULT_OK) {
            Firma firma = (Firma) data.getSerializableExtra("FIRMA");
            getListAdapter().setFirma(firma);
        }
    }

    /**
     * Narrowing the return type lets this class call setFirma and getFirmas without casting at
     * each use.
     */
    @Override
    public FirmasAdapter getListAdapter() {
        return (FirmasAdapter) super.getListAdapter();
    }

    @OnClick(R.id.btMenu)
    void validar() {
        Intent resultIntent = new Intent();
        // The live list is sent back, so every slot reaches the caller, captured or not.
        resultIntent.putExtra("FIRMA", getListAdapter().getFirmas());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @OnClick(R.id.btAtras)
    void atras() {
        // No result is set here, so the caller receives Android's default RESULT_CANCELED.
        finish();
    }

    public void habilitarBoton(boolean valor) {
        btValidar.setEnabled(valor);
    }

    /**
     * Wraps the same ArrayList the activity built; count, items and ids all read that list
     * directly, and setFirma changes it in place.
     */
    class FirmasAdapter extends ArrayAdapter<Firma> {
        private final Activity context;
        private final int layout;
        private ArrayList<Firma> firmas;

        private static final String TAG = "FirmasAdapter";
        private LayoutInflater inflater = null;

        public FirmasAdapter(Activity context, ArrayList<Firma> firmas) {
            super(context, R.layout.item_firma, firmas);
            this.context = context;
            this.layout = R.layout.item_firma;
            this.firmas = firmas;
            inflater = context.getLayoutInflater();

            // Sets the button's starting state; this needs a non-empty list, since todasFirmadas
            // reads index 0.
            manejarBoton();
        }

        @Override
        public int getCount() {
            return firmas.size();
        }

        @Override
        public Firma getItem(int position) {
            return firmas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View rowView = convertView;
            try {
                ViewHolder holder;

                // New rows are inflated and tagged with a ViewHolder; recycled rows reuse the
                // holder kept in their tag.
                if (convertView == null) {
                    rowView = inflater.inflate(layout, null);
                    holder = new ViewHolder(rowView);
                    rowView.setTag(holder);
                } else {
                    holder = (ViewHolder) rowView.getTag();
                }

                final Firma firma = firmas.get(position);

                String texto = getString(R.string.firmade, firma.getTipo().getNombre(FirmasActivity.this));

                // A non-empty worker name takes the place of the type name in the title;
                // getNombreTrabajador must not return null here.
                if (!firma.getNombreTrabajador().equals(""))
                    texto =  getString(R.string.firmade, firma.getNombreTrabajador());

                holder.titulo.setText(texto);


                // The listener is set again on every bind because recycled rows may now show a
                // different Firma.
                holder.imagen.setOnClickListener(v -> {
                    // An unsigned slot opens capture right away; a signed one first asks for
                    // confirmation, since signing again replaces the stored image.
                    if (firma.getUri() == null)
                        CapturaFirma.start(context, firma);
                    else
                        new MaterialDialog.Builder(context)
                                .content(R.string.seborrarafirma)
                                .title(R.string.atencion)
                                .positiveText(R.string.firmardenuevo)
                                .onPositive((dialog, which) -> CapturaFirma.start(context, firma))
                                .negativeText(R.string.cancelar)
                                .show();

                });

                // A captured signature is shown from its URI; otherwise an edit icon loaded
                // through Picasso invites the user to sign.
                if (firma.getUri() != null) {
                    holder.imagen.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    holder.imagen.setImageURI(Uri.parse(firma.getUri()));
                } else {
                    holder.imagen.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    Picasso.get().load(R.drawable.baseline_mode_edit_black_24).into(holder.imagen);
                }

            } catch (Exception e) {
            }

            // Runs on every row draw, so after notifyDataSetChanged the button follows the new
            // signature state.
            manejarBoton();

            return rowView;
        }

        private void manejarBoton() {
            if (context instanceof FirmasActivity) {
                ((FirmasActivity) context).habilitarBoton(todasFirmadas());
            }
        }

        private boolean todasFirmadas() {
            // Only the first slot is checked: with [U signed, C unsigned] this returns true.
            return firmas.get(0).getUri() != null;
        }

        /**
         * Every entry whose tipo is the same reference (==) as the new one is replaced at its
         * index. ArrayList.set does not change the list's structure, so it is allowed inside the
         * for-each loop. If nothing matches, the list stays the same but is still redrawn.
         */
        public void setFirma(Firma firma) {
            int pos = 0;
            for (Firma f : firmas) {
                if (f.getTipo() == firma.getTipo()) firmas.set(pos, firma);
                pos++;
            }

            notifyDataSetChanged();
        }

        public ArrayList<Firma> getFirmas() {
            return firmas;
        }


        class ViewHolder {

            @BindView(R.id.imagen)
            ImageView imagen;

            @BindView(R.id.titulo)
            TextView titulo;


            ViewHolder(View view) {
                ButterKnife.bind(this, view);
            }
        }

    }
}
