/*
 * Registers a new item for a client from a typed name and notes plus a scanned NFC tag.
 * solicitarTag checks the name, shows a scan prompt and turns on foreground dispatch, so the next
 * tag arrives through onNewIntent. NfcProcessThread turns the tag id into upper-case hex, turns
 * dispatch off and starts TareaCrearItem. That task sends the data through WebService.crearItem
 * and reads the JSON reply. A resultado of 0 saves the item locally and closes the screen; -2
 * reports the tag as already assigned and can resend with overwrite on; anything else shows a
 * connection error.
 */
package com.midavex.nfc.control_items;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Item;
import com.midavex.nfc.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class NuevoItemActivity extends AppCompatActivity implements View.OnClickListener {
    private static int PETICION_ALTA = 3;
    private EditText etNombre, etObservaciones;
    private AppCompatButton btAccion;
    private AppCompatImageView btAtras;
    private Cliente cliente;
    /**
     * getDefaultAdapter returns null on devices without NFC hardware.
     */
    private NfcAdapter nfcAdapter;
    /**
     * dialogoTag is the scan prompt from solicitarTag, dismissed once a tag is read; dialogoWait
     * covers the server call, from onPreExecute to onPostExecute.
     */
    private ProgressDialog dialogoTag,dialogoWait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_item);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));
        etNombre = findViewById(R.id.nombreItem);
        etObservaciones = findViewById(R.id.observacionesItem);
        btAccion = findViewById(R.id.btAccion);
        btAtras = findViewById(R.id.btAtras);
        btAtras.setOnClickListener(this);
        btAccion.setOnClickListener(this);
        cliente = (Cliente) getIntent().getSerializableExtra("cliente");
        setTitle(getString(R.string.nuevo_item) + " - " + cliente.getNombre());
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btAccion:
                solicitarTag();
                break;
            case R.id.btAtras:
                volver();
                break;
        }
    }

    public void volver() {
        this.finish();
    }

    public void solicitarTag() {
        // A name made only of spaces counts as empty; the notes may be left blank.
        if (etNombre.getText().toString().trim().equals("")) {
            // mostrar dialogo advirtiendo del problema con el nombre del item.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dlg = new AlertDialog.Builder(NuevoItemActivity.this);
                    dlg.setMessage(getString(R.string.nombre_vacio)).setTitle(R.string.error)
                            .setIcon(getDrawable(android.R.drawable.ic_dialog_alert))
                            .setCancelable(false).setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    dlg.show();
                }
            });
        } else {
            // An indeterminate prompt that the user can cancel; the tag itself is delivered
            // separately through onNewIntent.
            dialogoTag = ProgressDialog.show(NuevoItemActivity.this,getString(R.string.lea_tag),getString(R.string.lea_tag_long),true);
            dialogoTag.setCancelable(true);
            // Cancelling the prompt ends the action, so a tag read later on this screen creates nothing.
            dialogoTag.setOnCancelListener(d -> nfcAdapter.disableForegroundDispatch(this));
            PendingIntent pendingIntent;
            // From Android 12 a PendingIntent must state whether it is mutable; mutable lets the
            // system add the tag extras to it. SINGLE_TOP sends the tag to this same instance
            // through onNewIntent instead of opening a new copy of the screen.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_MUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0);
            }
            if (nfcAdapter.isEnabled()) {
                // Null filters and tech lists route every discovered tag to this activity while it
                // is in the foreground.
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            } else {
                // With NFC off, dispatch is not enabled; the scan prompt stays open behind this
                // dialog, which offers the settings screen or leaving the app.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(NuevoItemActivity.this);
                        builder.setMessage(R.string.please_enable_nfc).setTitle(R.string.nfc_desactivado)
                                .setCancelable(false).setPositiveButton(R.string.activar_nfc, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The NFC settings action exists from API 16, so older systems
                                // open the wireless settings instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                } else {
                                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                                }
                            }
                        }).setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Finishes the screen and then ends the whole process.
                                NuevoItemActivity.this.finish();
                                System.exit(0);
                            }
                        });
                        builder.show();
                    }
                });
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each tag intent is handled on its own new thread, so the tag work and task start happen
        // off the UI thread.
        NfcProcessThread thread = new NfcProcessThread(intent);
        thread.start();
    }

    public class NfcProcessThread extends Thread {
        private Intent intent;

        public NfcProcessThread(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // EXTRA_TAG is set on tag-discovery intents; this is the only kind sent here through
            // foreground dispatch.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] b_id = tag.getId();
            String id = ByteArrayToHexString(b_id);
            Log.d("Creating tag", "ID: " + id);
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            // Dispatch is turned off after the first tag, so scanning again requires another press
            // of the action button.
            nfcAdapter.disableForegroundDispatch(NuevoItemActivity.this);
            dialogoTag.dismiss();
            // The first attempt never overwrites; overwrite is only used after the user confirms
            // on a -2 reply.
            TareaCrearItem tcp = new TareaCrearItem(id,false);
            tcp.execute();
        }

        /**
         * Each byte becomes two upper-case hex digits, high half first, so the bytes 0x0A and 0xFF
         * give "0AFF".
         */
        String ByteArrayToHexString(byte[] bytes) {
            final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            char[] hexChars = new char[bytes.length * 2];
            int v;
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so the shift gives 0 to
                // 15; for example, byte -1 becomes 255 and gives "F" twice.
                v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }
    }

    /**
     * Gives the same text as the thread's version, built by string concatenation. The extra & 0x0F
     * after the shift leaves the value unchanged, since v is already below 256.
     */
    String ByteArrayToHexString(byte[] bytes) {
        final String[] hexArray = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
        String result = "";
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            result+=hexArray[v >>> 4 & 0x0F];
            result+=hexArray[v & 0x0F];
        }
        return(result);
    }

    class TareaCrearItem extends AsyncTask<Void, Void, String> {
        private String tagId,nombre,observaciones;
        private boolean sobrescribir;

        public TareaCrearItem(String tagId, boolean sobrescribir) {
            this.tagId = tagId;
            // Name and notes are read when the task is built, so the overwrite retry sends
            // whatever the fields hold at that moment.
            this.nombre = etNombre.getText().toString();
            this.observaciones = etObservaciones.getText().toString();
            this.sobrescribir=sobrescribir;
        }

        @Override
        protected String doInBackground(Void... voids) {
            WebService ws = new WebService(NuevoItemActivity.this);
            // Runs off the UI thread; the reply string is parsed in onPostExecute, and a null or
            // non-JSON reply ends in its catch block.
            return ws.crearItem(tagId,nombre,cliente.getId(),observaciones,sobrescribir);
        }

        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the wait dialog that onPostExecute dismisses at its start.
                    dialogoWait = ProgressDialog.show(NuevoItemActivity.this,getString(R.string.espere),getString(R.string.creando_etiqueta),true);
                }
            });
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismissed first so it is gone on every outcome, the parse-failure path included.
            dialogoWait.dismiss();
            JSONObject json;
            AlertDialog.Builder dlg = new AlertDialog.Builder(NuevoItemActivity.this);
            try {
                json = new JSONObject(s);
                int res = json.getInt("resultado");
                // A resultado of 0 means the server created the item and returned its new id under
                // "itemId".
                if (res==0) {
                    // alta correcta del item
                    CAD cad = new CAD(NuevoItemActivity.this);
                    // si debemos sobrescribir, eliminamos los items con tagId anterior
                    if (sobrescribir) {
                        // borramos item anterior
                        cad.borraTagId(tagId);
                    }
                    ArrayList<Item> itemsRecibidos = new ArrayList<Item>();
                    // The server returns only the new id. The rest of the local row is built from
                    // what was sent, with a null alternative code and estado 0.
                    int idItem = json.getInt("itemId"); // lo recibimos desde el servidor.

                    String codigoAlt = null;
                    int estado = 0;
                    itemsRecibidos.add(new Item(idItem, tagId, codigoAlt, nombre, estado, observaciones, cliente.getId()));
                    // insertar items en db
                    cad.insertaItems(itemsRecibidos);
                    // mostrar mensaje de éxito
                    dlg.setTitle(getString(R.string.item_creado));
                    dlg.setMessage(getString(R.string.item_creado_ok));
                    dlg.setIcon(android.R.drawable.ic_dialog_alert);
                    dlg.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // The screen closes only after the user accepts the success message.
                            NuevoItemActivity.this.finish();
                        }
                    });
                    dlg.setCancelable(false);
                    dlg.create().show();
                } else if (res==-2) {
                    // A tipo of "I" selects the message for an item, and any other value the
                    // message for a point; both show the nombre and cliente from the reply.
                    if (json.getString("tipo").equals("I")) {
                        dlg.setMessage(getString(R.string.etiqueta_asignada_item)+"\n\n"+ (getString(R.string.nombre) + ": " + json.getString("nombre")) + "\n" + (getString(R.string.centro) + ": " + json.getString("cliente")) + "\n\n" + (getString(R.string.desea_continuar)));
                    } else {
                        dlg.setMessage(getString(R.string.etiqueta_asignada_punto)+"\n\n"+ (getString(R.string.nombre) + ": " + json.getString("nombre")) + "\n" + (getString(R.string.centro) + ": " + json.getString("cliente")) + "\n\n" + (getString(R.string.desea_continuar)));
                    }
                    // mostramos el cliente + nombre del item ya creado con ese tag y avisamos: continuar o cancelar.
                    dlg.setTitle(R.string.atencion)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable(false)
                            .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Leaves the screen open with nothing created; dispatch is
                                    // already off, so a new scan needs the action button again.
                                    dialogInterface.cancel();
                                }
                            })
                            .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Resends the same tag with overwrite on; another -2 reply
                                    // would show this dialog again.
                                    TareaCrearItem tcp = new TareaCrearItem(tagId,true);
                                    tcp.execute();
                                }
                            });
                    dlg.show();
                } else {
                    // Any resultado other than 0 or -2 is shown as a connection error, and the
                    // screen stays open.
                    dlg.setTitle(R.string.error);
                    dlg.setMessage(R.string.error_conexion);
                    dlg.setIcon(android.R.drawable.ic_dialog_alert);
                    dlg.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    dlg.setCancelable(false);
                    dlg.create().show();
                }
            } catch (Exception e) {
                // A null response, malformed JSON or a missing key ends here (no connection gives
                // "-1"), and is shown as the connection error.
                Log.e("ERROR", "Respuesta no válida", e);
                dlg.setTitle(R.string.error).setMessage(R.string.error_conexion).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.aceptar, null).setCancelable(false).create().show();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onCancelled() {

        }
    }
}
