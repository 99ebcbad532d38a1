package com.midavex.nfc;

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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogClientes;
import com.midavex.clases.Entidades.Cliente;

/**
 * Screen for creating a new point on a fresh NFC tag: the user picks a client, types the point
 * name, and then reads the tag. On success the web service also stores the point through CAD.
 */
public class NuevaEtiqueta extends AppCompatActivity {

    private NfcAdapter nfcAdapter;
    private String imei;
    private String user;
    private Cliente clienteSeleccionado;
    private TextView lbCliente;
    private EditText etNombre;
    private Button btLeerTag;
    /**
     * Set in leerTag and read later in TareaTag, because the tag arrives through onNewIntent,
     * outside the click that started the read.
     */
    private String nombrePunto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_etiqueta);

        Intent i = getIntent();
        imei = i.getStringExtra("imei");
        user = i.getStringExtra("user");

        lbCliente = (TextView) findViewById(R.id.lbCliente);
        etNombre = (EditText) findViewById(R.id.etNombre);
        // Stays disabled until a client has been picked.
        btLeerTag = (Button) findViewById(R.id.btLeerTag);

        // Null when the device has no NFC hardware; in that case no prompt is shown here.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                pedirActivarNfc();
            }
        }
    }

    /**
     * Opens the client picker over every stored client. DialogClientes shows itself and, on a
     * tap, calls setClienteSeleccionado.
     */
    public void seleccionarCliente(View v) {
        CAD cad = new CAD(NuevaEtiqueta.this, imei, user);
        new DialogClientes(NuevaEtiqueta.this, cad.getClientes());
    }

    public void setClienteSeleccionado(Cliente cliente) {
        clienteSeleccionado = cliente;
        lbCliente.setText(cliente.getNombre());
        btLeerTag.setEnabled(true);
    }

    protected ProgressDialog dialogoTag;

    /**
     * Checks the point name, shows a cancelable wait dialog and arms foreground dispatch, so the
     * next tag this activity sees comes back through onNewIntent.
     */
    public void leerTag(View v) {
        if (etNombre.getText().toString().trim().equals("")) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(NuevaEtiqueta.this);
            dlg.setMessage(R.string.nombre_vacio)
                    .setTitle(R.string.error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setCancelable(false)
                    .setPositiveButton(R.string.aceptar,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }
                    );
            dlg.show();
            return;
        }
        nombrePunto = etNombre.getText().toString();

        dialogoTag = ProgressDialog.show(this, getString(R.string.lea_tag), getString(R.string.lea_tag_long), true);
        dialogoTag.setCancelable(true);
        // Cancelling the prompt ends the read, so a tag seen later on this screen creates nothing.
        dialogoTag.setOnCancelListener(d -> { if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this); });

        PendingIntent pendingIntent;
        // From API 31 a PendingIntent must declare its mutability; FLAG_MUTABLE lets the system
        // add the tag extras. SINGLE_TOP sends the intent to this instance's onNewIntent instead
        // of starting a new copy.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                    this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(
                    this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        // Without NFC hardware (null adapter) nothing is armed and no prompt is shown, as in
        // onCreate; the wait dialog can be cancelled.
        if(nfcAdapter != null && nfcAdapter.isEnabled()){
            // With null filters and tech lists, every discovered tag is sent here.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        }
        else if(nfcAdapter != null){
            pedirActivarNfc();
        }
    }

    /** Asks for NFC to be switched on: to the settings, or out of the app. */
    private void pedirActivarNfc() {
        runOnUiThread(new Runnable() {
            public void run(){
                AlertDialog.Builder builder = new AlertDialog.Builder(NuevaEtiqueta.this);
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

    @Override
    public void onPause() {
        super.onPause();
        // Dispatch is released on pause. Only the next leerTag call arms it again, not onResume.
        if (nfcAdapter != null) {
            Log.d("NFC", "Adapter pausado");
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each delivered intent is handled on its own new thread.
        NfcProcessThread nfcProcessor = new NfcProcessThread(intent);
        nfcProcessor.start();
    }

    /**
     * Handles one dispatched tag. It closes the wait dialog, turns the tag id into hex, vibrates
     * and starts TareaTag as a first attempt.
     */
    public class NfcProcessThread extends Thread {
        private Intent intent;

        public NfcProcessThread(Intent intent) {
            this.intent = intent;
        }

        public void run() {
            dialogoTag.dismiss();
            //Parseamos el Tag
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String tagId = ByteArrayToHexString(tag.getId());
            Log.d("Creando tag", "tagID: " + tagId);
            //Activamos la vibración
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            // Overwrite flag "0" marks a first attempt. "1" is sent only after the user accepts
            // reusing a tag that is already assigned (code -2).
            new TareaTag().execute(tagId, "0");
        }

        /**
         * Upper-case hex, two digits per byte, no separators. For example, bytes {0x04, 0xA1} give
         * "04A1", and an empty array gives "".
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

    protected ProgressDialog dialogoWait;

    /**
     * Sends the new point to WebService and acts on the reply code. The params are the tag hex
     * and the overwrite flag ("0" or "1"). On "0" WebService.createTag has already stored the
     * point through CAD.
     */
    class TareaTag extends AsyncTask<String, Void, String> {
        private String tagId;

        @Override
        protected String doInBackground(String... params) {
            tagId = params[0];
            WebService ws = new WebService(NuevaEtiqueta.this);
            String resultado = ws.createTag(user, tagId, nombrePunto, clienteSeleccionado.getId(), imei, Integer.parseInt(params[1]));
            return resultado;
        }

        /**
         * execute is also called from NfcProcessThread, so the dialog is shown through
         * runOnUiThread rather than directly.
         */
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                public void run() {
                    dialogoWait = ProgressDialog.show(NuevaEtiqueta.this, getString(R.string.espere), getString(R.string.creando_etiqueta), true);
                }
            });
        }

        protected void onPostExecute(String resultado) {
            dialogoWait.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(NuevaEtiqueta.this);
            // The reply holds fields separated by ";:;", and the first field is an integer code.
            String[] resp = resultado.split(";:;");
            int error = Integer.parseInt(resp[0]);
            switch (error) {
                case 0:
                    builder.setMessage(R.string.etiqueta_creada_correctamente)
                            .setTitle(R.string.etiqueta_creada)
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
                    break;
                case -2:
                    // For -2, resp[1] and resp[2] are the current name and centre of the tag, as
                    // for replaceTag.
                    builder.setMessage(getString(R.string.etiqueta_asignada_punto) + "\n\n" + getString(R.string.nombre) + ": " + resp[1]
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
                                            // A new task, because an AsyncTask instance runs only
                                            // once. It sends the same tag with overwrite set to "1".
                                            new TareaTag().execute(tagId, "1");
                                        }
                                    }
                            );
                    builder.show();
                    break;
                default:
                    builder.setMessage(R.string.error_conexion)
                            .setTitle(R.string.error)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable(false)
                            .setPositiveButton(R.string.aceptar,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                    builder.show();
                    break;
            }
        }
    }

}
