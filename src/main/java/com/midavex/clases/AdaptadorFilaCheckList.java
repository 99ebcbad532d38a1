/*
 * RecyclerView adapter for a checklist: each row shows an item name, a checkbox and its
 * observations, and writes the user's choices straight back into the ElementoCheckList objects of
 * valores. Checking a row whose getReqObservaciones is above zero opens a text dialog that stays
 * open until non-blank text is entered, while unchecking clears the observations. Tapping anywhere
 * on the row toggles the checkbox. comprobarObligatorios then tells whether every item with
 * isObligatorio set is checked.
 */
package com.midavex.clases;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.midavex.clases.Entidades.ElementoCheckList;
import com.midavex.nfc.R;

import java.util.ArrayList;

public class AdaptadorFilaCheckList extends
        RecyclerView.Adapter<AdaptadorFilaCheckList.ViewHolder> {
    /**
     * Same list the caller passed in; getValores returns it, so the caller sees the checked states
     * and observations edited here.
     */
    private final ArrayList<ElementoCheckList> valores;
    private Context ctx;
    /**
     * Adapter position of the row most recently checked, set in the checkbox listener.
     */
    private int indiceSeleccionado = 0;
    private boolean cambioManual;

    public AdaptadorFilaCheckList(ArrayList<ElementoCheckList> valores, Context ctx) {
        this.valores = valores;
        cambioManual = false;
        this.ctx = ctx;
    }

    // Crea nuevas vistas (invocado por el layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Crea una vista nueva
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.valores_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    public ArrayList<ElementoCheckList> getValores() {
        return valores;
    }

    // Sustituir el contenido de una vista (invocado por el layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // - obtener el elemento de los datos en esta posición
        // - sustituir el contenido de la vista con ese elemento
        final ElementoCheckList fila = valores.get(position);
        // Items with isObligatorio set get a "* " prefix, so "Puerta" shows as "* Puerta".
        String titulo = "";
        if (!fila.isObligatorio())
            titulo = fila.getNombre();
        else
            titulo = "* " + fila.getNombre();
        holder.textValor.setText(titulo);
        // The label shows this row's own observations, never those of the row the holder showed before.
        String obs = fila.getObservaciones();
        holder.textObservaciones.setText(obs == null || obs.isEmpty() ? "" : "(" + obs + ")");


        // The holder may be recycled from another row, so its listener is removed before
        // setChecked. Otherwise the old listener would fire and write this state into the previous
        // row's ElementoCheckList.
        holder.cbValor.setOnCheckedChangeListener(null);
        holder.cbValor.setChecked(fila.isChecked());

        holder.cbValor.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // getAdapterPosition gives the row's current position, which can differ from
                    // the position passed to onBindViewHolder if items moved since binding.
                    indiceSeleccionado = holder.getAdapterPosition();
                    holder.cbValor.setChecked(isChecked);
                    fila.setChecked(isChecked);
                    if (fila.getReqObservaciones() > 0) {

                        // The dialog cannot be cancelled and does not close by itself, so the only
                        // way out is the positive button with non-blank text. The InputCallback is
                        // empty because onPositive reads the text instead.
                        new MaterialDialog.Builder(ctx).inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE)// multilínea
                                .title(fila.getNombre()).content(ctx.getString(R.string.val_req_obs))
                                .positiveText(R.string.aceptar).cancelable(false).autoDismiss(false).input(
                                ctx.getString(R.string.observaciones), "",
                                new MaterialDialog.InputCallback() {

                                    @Override
                                    public void onInput(MaterialDialog dialog,
                                                        CharSequence input) {
                                    }

                                }).onPositive((dialog, which) -> {

                            String textoObservaciones = dialog.getInputEditText().getText().toString();
                            // The text is trimmed before the check and before storing, so "  ok "
                            // is saved and shown as "(ok)". Blank input keeps the dialog open and
                            // shows a toast.
                            if (!textoObservaciones.trim().isEmpty()) {
                                fila.setObservaciones(textoObservaciones.trim());
                                holder.textObservaciones.setText("(" + textoObservaciones.trim() + ")");
                                dialog.dismiss();
                            } else {
                                Toast.makeText(ctx, ctx.getString(R.string.val_intr_obs), Toast.LENGTH_LONG).show();
                            }

                        }).build().show();
                    } else {
                        // A check with no required observations clears earlier text in the model
                        // only; the label is left as it is.
                        fila.setObservaciones("");
                    }
                } else {
                    // Unchecking clears the observations in both the model and the label, so
                    // checking again asks for them anew.
                    fila.setChecked(isChecked);
                    fila.setObservaciones("");
                    holder.textObservaciones.setText("");
                }
                cambioManual = false;
            }
        });


        holder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setChecked runs the checkbox listener synchronously, and that listener sets
                // cambioManual to false. The next line then sets it to true, so it stays true
                // after a row tap.
                holder.cbValor.setChecked(!holder.cbValor.isChecked());
                cambioManual = true;
            }
        });


    }

    @Override
    public int getItemCount() {
        return valores.size();
    }

    /**
     * Returns false at the first item with isObligatorio set that is not checked. An empty list,
     * or one with no such items, gives true. Observations play no part in this check.
     */
    public boolean comprobarObligatorios() {
        for (ElementoCheckList f : valores) {
            if (f.isObligatorio()) {
                if (!f.isChecked())
                    return false;
            }
        }
        return true;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Campos respectivos de un item
        private View itemView;
        private TextView textValor, textObservaciones;
        private CheckBox cbValor;

        /**
         * Looks up the three views once per holder, so binding does not repeat findViewById.
         */
        public ViewHolder(View v) {
            super(v);
            itemView = v;
            textValor = (TextView) v.findViewById(R.id.textViewValorItem);
            textObservaciones = (TextView) v.findViewById(R.id.textViewObservacionesItem);
            cbValor = (CheckBox) v.findViewById(R.id.checkBoxValorItem);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

    }
}
