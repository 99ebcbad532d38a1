/*
 * Lets the user pick a client from a spinner and then one of that client's points from a list,
 * confirm the choice, and read an NFC tag whose id is sent to a web service so the point gets that
 * tag. onCreate fills the lists through refrescaPantalla and warns when NFC is switched off.
 * replaceTag stores the chosen point in puntoSustituir, shows a cancellable prompt and arms
 * foreground dispatch, so the next tag reaches onNewIntent. That starts NfcProcessThread, which
 * turns the tag id into hex and runs TareaTag; on result code 0 TareaTag updates local storage
 * through CAD, and on -2 it offers to send the same request again with the last argument "1".
 * onPause disarms dispatch, and nothing re-arms it until replaceTag runs again.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Punto;

import java.util.ArrayList;

public class SustituirEtiqueta extends AppCompatActivity {

    /**
     * Null when the device has no NFC hardware, which is why every use below checks for null
     * first.
     */
    private NfcAdapter nfcAdapter;
    private String imei;
    /**
     * Id of the point picked in the last confirmation. replaceTag writes it on the UI thread;
     * NfcProcessThread reads it on a worker thread and onPostExecute reads it again.
     */
    private long puntoSustituir;
    private String user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sustituir);

        Intent i = getIntent();
        // Both extras come from the launching intent and are passed unchanged to every CAD and
        // WebService call on this screen.
        imei = i.getStringExtra("imei");
        user = i.getStringExtra("user");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Runs before the NFC check, so the lists are filled even when NFC is off.
        refrescaPantalla();
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                // The prompt appears only when the hardware exists but is disabled; without
                // hardware there is neither a prompt nor tag reading.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SustituirEtiqueta.this);
                        builder.setMessage(R.string.please_enable_nfc)
                                .setTitle(R.string.nfc_desactivado)
                                .setCancelable(false)
                                .setPositiveButton(R.string.activar_nfc,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // ACTION_NFC_SETTINGS exists from API 16; older
                                                // systems get the general wireless settings screen
                                                // instead.
                                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                                                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                                else
                                                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                            }
                                        }
                                )
                                .setNegativeButton(R.string.salir,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                                // Leaving ends the whole process, not just this
                                                // screen.
                                                System.exit(0);
                                            }
                                        }
                                );
                        builder.show();
                    }
                });
            }
        }

    }

    /**
     * Rebuilds both lists from CAD. A Spinner also reports its initial selection, so the first
     * client's points are loaded without a tap. Choosing another client replaces the point list
     * and its click listener.
     */
    public void refrescaPantalla() {
        Spinner spinner = (Spinner) findViewById(R.id.spinnerClientes);
        // Final so the listeners below reuse this one CAD instance for every point lookup.
        final CAD cad = new CAD(SustituirEtiqueta.this, imei, user);
        spinner.setAdapter(new AdaptadorCliente(SustituirEtiqueta.this, cad.getClientesSustituir()));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cliente item = (Cliente) parent.getItemAtPosition(position);
                ArrayList<Punto> puntos = cad.getPuntosSustituirCliente(item.getId());
                ListView puntosOperar = (ListView) findViewById(R.id.listaPuntos);
                puntosOperar.setAdapter(new AdaptadorPunto(SustituirEtiqueta.this, puntos));

                puntosOperar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Punto item = (Punto) parent.getItemAtPosition(position);
                        final long idPunto = item.getId();
                        String nombre = item.getNombre();

                        AlertDialog.Builder builder = new AlertDialog.Builder(SustituirEtiqueta.this);
                        // The message is a fixed prefix followed by the point's name and a
                        // question mark.
                        builder.setMessage("2131755403 " + nombre + "?")
                                .setTitle(R.string.sustituir)
                                .setCancelable(false)
                                .setPositiveButton(R.string.si,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The refresh does not wait for a tag: the lists are
                                                // rebuilt while the read prompt is still open, and
                                                // the tag is handled later through onNewIntent.
                                                replaceTag(idPunto);
                                                refrescaPantalla();
                                            }
                                        }
                                )
                                .setNegativeButton(R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        }
                                );
                        builder.show();
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * The "read tag" prompt. replaceTag creates it and NfcProcessThread dismisses it once a tag
     * arrives.
     */
    protected ProgressDialog dialogoTag;

    public void replaceTag(long idPunto) {
        // Stored before dispatch is armed, so the value is in place when the tag intent arrives.
        puntoSustituir = idPunto;
        dialogoTag = ProgressDialog.show(this, getString(R.string.lea_tag), getString(R.string.lea_tag_long), true);
        dialogoTag.setCancelable(true);
        // Cancelling the prompt ends the replacement, so a tag seen later on this screen changes nothing.
        dialogoTag.setOnCancelListener(d -> { if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this); });

        PendingIntent pendingIntent;
        // From Android 12 a mutability flag is required; it must be mutable because the system
        // adds the tag extras to this intent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                    this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(
                    this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        // Without NFC hardware (null adapter) nothing is armed and no prompt is shown; the wait
        // dialog can be cancelled.
        if(nfcAdapter != null && nfcAdapter.isEnabled()){
            // Null filters and tech lists mean any tag seen while this screen is in front is sent
            // here.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
        else if(nfcAdapter != null){
            // NFC is present but off. The enable prompt is shown over the read prompt, which stays
            // open.
            runOnUiThread(new Runnable() {
                public void run(){
                    AlertDialog.Builder builder = new AlertDialog.Builder(SustituirEtiqueta.this);
                    builder.setMessage(R.string.please_enable_nfc)
                            .setTitle(R.string.nfc_desactivado)
                            .setCancelable(false)
                            .setPositiveButton(R.string.activar_nfc,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                                                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                            else
                                                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.salir,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                            System.exit(0);
                                        }
                                    }
                            );
                    builder.show();
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            Log.d("NFC", "Adapter pausado");
            // The platform requires dispatch to be disabled before the activity leaves the
            // foreground. After that only a new call to replaceTag re-arms it.
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The tag is handled on a separate thread. Each intent gets its own thread.
        NfcProcessThread nfcProcessor = new NfcProcessThread(intent);
        nfcProcessor.start();
    }

    public class NfcProcessThread extends Thread {
        private Intent intent;

        public NfcProcessThread(Intent intent) {
            this.intent = intent;
        }

        public void run() {
            dialogoTag.dismiss();
            //Parseamos el Tag
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // TareaTag takes string parameters, so the point id is turned into text here and
            // parsed back to an int in doInBackground.
            String id = "" + puntoSustituir;
            String tagId = ByteArrayToHexString(tag.getId());
            Log.d("Reemplazando tag", "tagID: " + tagId);
            //Activamos la vibración
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            // The "0" marks the first attempt; the retry after code -2 sends "1". Because execute
            // is called on this worker thread, onPreExecute also runs here.
            new TareaTag().execute(id, tagId, "0");
        }

        /**
         * Converts each byte to two upper-case hex digits, high nibble first. For example the byte
         * -1 masks to 255, 255>>4 is 15 and 255&15 is 15, giving "FF". The bytes {0x04, 0x0A} give
         * "040A", and an empty array gives "".
         */
        String ByteArrayToHexString(byte[] bytes) {
            int i, j, in;
            String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
            String out = "";
            for (j = 0; j < bytes.length; ++j) {
                in = (int) bytes[j] & 0xff;
                i = (in >> 4) & 0x0f;
                out += hex[i];
                i = in & 0x0f;
                out += hex[i];
            }
            return out;
        }

    }

    /**
     * The progress dialog shown while the web service call runs. onPreExecute opens it and
     * onPostExecute closes it.
     */
    protected ProgressDialog dialogoWait;

    /**
     * Sends the replacement request off the UI thread. The params are point id, tag id in hex, and
     * an attempt flag. tagId and idPunto are kept so a retry can resend them.
     */
    class TareaTag extends AsyncTask<String, Void, String> {
        private String tagId;
        private int idPunto;

        @Override
        protected String doInBackground(String... params) {
            // params[0] must parse as an int, or the task fails here before any request is sent.
            idPunto = Integer.parseInt(params[0]);
            tagId = params[1];
            WebService ws = new WebService(SustituirEtiqueta.this);
            String resultado = ws.replaceTag(user, params[0], params[1], imei, Integer.parseInt(params[2]));
            return resultado;
        }

        protected void onPreExecute() {
            // onPreExecute runs on whichever thread called execute, here NfcProcessThread on the
            // first attempt, so the dialog is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    dialogoWait = ProgressDialog.show(SustituirEtiqueta.this, getString(R.string.espere), getString(R.string.efectuando_sustitucion), true);
                }
            });
        }

        protected void onPostExecute(String resultado) {
            dialogoWait.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(SustituirEtiqueta.this);
            // The reply is split on ";:;". For example "-2;:;N;:;C" gives code -2, name N and
            // centre C. Only codes 0 and -2 show a dialog; any other code just closes the wait
            // dialog.
            String[] resp = resultado.split(";:;");
            int error = Integer.parseInt(resp[0]);
            switch (error) {
                case 0:
                    // Success: the dialog's Accept button closes this screen. The local updates
                    // below run right away, without waiting for that tap.
                    builder.setMessage(R.string.etiqueta_sustituida_correctamente)
                            .setTitle(R.string.etiqueta_sustituida)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(true)
                            .setPositiveButton(R.string.aceptar,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    }
                            );
                    builder.show();
                    // Local records are updated in this order: the point is marked as replaced,
                    // the tag id is removed from wherever it was, and it is then linked to
                    // idPunto.
                    CAD cad = new CAD(SustituirEtiqueta.this, imei, user);
                    cad.puntoSustituido(puntoSustituir);
                    cad.eliminaTagId(tagId);
                    cad.actualizaTagPunto(tagId, idPunto);
                    break;
                case -2:
                    // Code -2 means the tag already belongs to the point and centre named in
                    // resp[1] and resp[2]. Both fields must be present in the reply.
                    builder.setMessage("Esta etiqueta ya esta asignada.\n\n" + getString(R.string.nombre) + ": " + resp[1]
                            + "\n" + getString(R.string.centro) + ": " + resp[2] + "\n\n" + getString(R.string.desea_continuar))
                            .setTitle(R.string.atencion)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancelar,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }
                            )
                            .setPositiveButton(R.string.si,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // A new task is needed because an AsyncTask can run
                                            // only once. The flag "1" marks this as the confirmed
                                            // second attempt.
                                            new TareaTag().execute(String.valueOf(idPunto), tagId, "1");
                                        }
                                    }
                            );
                    builder.show();
                    break;

            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * Spinner adapter over Cliente. Both the closed view and the drop-down rows inflate a fresh
     * cliente_desp row showing only the name, without reusing convertView.
     */
    class AdaptadorCliente extends ArrayAdapter {
        Activity context;
        ArrayList<Cliente> clientes;

        public AdaptadorCliente(Activity context, ArrayList<Cliente> clientes) {
            super(context, R.layout.cliente_desp, clientes);
            this.context = context;
            this.clientes = clientes;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View item = inflater.inflate(R.layout.cliente_desp, null);
            LinearLayout layout = (LinearLayout) item;
            TextView lbNombre = (TextView) layout.findViewById(R.id.lbNombre);
            Cliente cliente = clientes.get(position);
            lbNombre.setText(cliente.getNombre());
            return (item);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View item = inflater.inflate(R.layout.cliente_desp, null);
            LinearLayout layout = (LinearLayout) item;
            TextView lbNombre = (TextView) layout.findViewById(R.id.lbNombre);
            Cliente cliente = clientes.get(position);
            lbNombre.setText(cliente.getNombre());
            return (item);
        }

        public ArrayList<Cliente> getClientes() {
            return clientes;
        }
    }

    /**
     * List adapter over Punto. It reuses the client row layout and shows only the point name.
     */
    class AdaptadorPunto extends ArrayAdapter {
        Activity context;
        ArrayList<Punto> puntos;

        public AdaptadorPunto(Activity context, ArrayList<Punto> puntos) {
            super(context, R.layout.cliente_desp, puntos);
            this.context = context;
            this.puntos = puntos;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View item = inflater.inflate(R.layout.cliente_desp, null);
            LinearLayout layout = (LinearLayout) item;
            TextView lbNombre = (TextView) layout.findViewById(R.id.lbNombre);
            Punto punto = puntos.get(position);
            lbNombre.setText(punto.getNombre());
            return (item);
        }

        public ArrayList<Punto> getPuntos() {
            return puntos;
        }
    }


}
