/*
 * Runs item control for one client, who arrives in the "cliente" extra. On start it downloads that
 * client's items into the local store, then offers tiles to withdraw, deposit, create, re-tag or
 * list items. Withdraw, deposit and re-tag each set a mode flag, show a cancellable "read tag"
 * prompt and route NFC discoveries to this activity through foreground dispatch. Each tag arrives
 * in onNewIntent and is read on a worker thread into a hex id, and the flag that is set picks the
 * handler. Each handler clears its own flag, closes the prompt, stops dispatch, and then either
 * opens the item screen after a local lookup or sends the id to the web service to re-tag an item.
 */
package com.midavex.nfc.control_items;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Cliente;
import com.midavex.clases.Entidades.Item;
import com.midavex.nfc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Needs a Serializable Cliente under "cliente": the title, the initial download, the re-tag list
 * and every child screen use its name or id.
 */
public class ControlItemsActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout retirarItem;
    private LinearLayout depositarItem;
    private LinearLayout crearItem;
    private LinearLayout reasignarTtag;
    private LinearLayout estadoActual;
    private NfcAdapter nfcAdapter;
    /**
     * The three mode flags are read by NfcProcessThread in the order withdraw, deposit, re-tag,
     * and the first one set decides what a scanned tag does; with none set, a scan only vibrates.
     */
    private boolean retirando;
    private boolean depositando;
    private boolean reasignando;
    private static int PETICION_RETIRADA=1;
    private static int PETICION_DEPOSITO=2;
    private static int REASIGNACION=3;
    private Cliente cliente;
    /**
     * Current "read tag" prompt; each mode start replaces it, and the handler for the scanned tag
     * dismisses it on the UI thread.
     */
    private Dialog dialogoTag;
    /**
     * Spinner for web-service work, written by both task classes; each task dismisses whatever
     * this field holds when it finishes.
     */
    private Dialog dialogoWait;
    /**
     * Item chosen in the picker, kept until a tag is read in re-tag mode and then passed to
     * TareaReasignarItem.
     */
    private Item itemReasignar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_items);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));
        retirarItem=(LinearLayout)findViewById(R.id.retirarItem);
        depositarItem=(LinearLayout)findViewById(R.id.depositarItem);
        crearItem=(LinearLayout)findViewById(R.id.crearItem);
        reasignarTtag=(LinearLayout)findViewById(R.id.reasignarTtag);
        estadoActual=(LinearLayout)findViewById(R.id.estadoActual);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        retirando=false;
        depositando=false;
        reasignando=false;

        Intent intent = getIntent();
        // The client is used straight away for the title, so the extra must be present.
        cliente=(Cliente) intent.getSerializableExtra("cliente");
        this.setTitle(getString(R.string.control_items)+" - "+cliente.getNombre());

        // All five tiles share this activity as listener, and onClick tells them apart by view id.
        View[] views={retirarItem, depositarItem, crearItem, reasignarTtag, estadoActual};
        for (View v:views
        ) {v.setOnClickListener(this);

        }

        // The device's current time in its default zone, in "yyyy-MM-dd HH:mm:ss" form, is the
        // date sent to the web service; the items it returns are stored locally when the task
        // finishes.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String fechaActual=sdf.format(date);
        new TareaObtenerItems().execute(fechaActual);
    }

    /**
     * An id outside the five listed cases does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.retirarItem:
                retirarItem();
                break;
            case R.id.depositarItem:
                depositarItem();
                break;
            case R.id.crearItem:
                crearItem();
                break;
            case R.id.reasignarTtag:
                reasignar();
                break;
            case R.id.estadoActual:
                abrirEstadoItems();
                break;
        }
    }

    /**
     * The status screen lists the items from the local store with the same client.
     */
    public void abrirEstadoItems(){
        Intent intent = new Intent(this, EstadoItemsActivity.class);
        intent.putExtra("cliente",cliente);
        startActivity(intent);
    }

    public void crearItem(){
        Intent intent = new Intent(this, NuevoItemActivity.class);
        intent.putExtra("cliente",cliente);
        startActivity(intent);
    }

    /**
     * Enters withdraw mode by setting its flag and clearing the deposit flag, then shows the
     * prompt and asks for tags to be delivered here.
     */
    public void retirarItem(){
        retirando=true;
        depositando=false;


        // With indeterminate set to true this is an open-ended spinner; it stays until a tag
        // handler dismisses it or the user cancels it.
        dialogoTag = ProgressDialog.show(ControlItemsActivity.this, getString(R.string.lea_tag),
                getString(R.string.lea_tag_long), true);
        dialogoTag.setCancelable(true);
        // Cancelling the prompt ends the action, so a tag read later on this screen starts nothing.
        dialogoTag.setOnCancelListener(d -> { retirando=false; nfcAdapter.disableForegroundDispatch(this); });

        PendingIntent pi;
        // From Android 12 (API 31, S) a PendingIntent must declare its mutability; FLAG_MUTABLE
        // lets the system add the tag extras when it fires, while older versions take no flag.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            // FLAG_ACTIVITY_SINGLE_TOP makes the tag intent reach this running instance through
            // onNewIntent instead of starting a second copy of the screen.
            pi =
                    PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        }else{
            pi =
                    PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        // With NFC off, the prompt stays up behind a non-cancellable alert that offers the NFC
        // settings or leaving the screen.
        if (nfcAdapter.isEnabled()) {
            // Null filters and tech lists send every discovered tag to this activity while it is
            // in the foreground.
            nfcAdapter.enableForegroundDispatch(this, pi, null, null);
        } else {
            //Mostrar un mensaje al usuario, informándole de que debe activar el nfc
            runOnUiThread(new Runnable() {

                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControlItemsActivity.this);
                    builder.setMessage(R.string.please_enable_nfc)
                            .setTitle(R.string.nfc_desactivado)
                            .setCancelable(false)
                            .setPositiveButton(R.string.activar_nfc, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                    {
                                        // ACTION_NFC_SETTINGS exists from API 16 (JELLY_BEAN);
                                        // older systems are sent to the wireless settings page
                                        // instead.
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                            startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                                        }
                                        else {
                                            startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                                        }
                                    }
                                }
                            ).setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Leaving here closes this screen only.
                            ControlItemsActivity.this.finish();
                        }
                    }

                );
                    builder.show();
                }});
        }
    }

    /**
     * Same set-up as retirarItem, but in deposit mode, and it clears the withdraw flag instead.
     */
    public void depositarItem(){
        depositando=true;
        retirando=false;

        dialogoTag = ProgressDialog.show(ControlItemsActivity.this, getString(R.string.lea_tag),
                getString(R.string.lea_tag_long), true);
        dialogoTag.setCancelable(true);
        // Cancelling clears only the deposit flag and stops tag delivery.
        dialogoTag.setOnCancelListener(d -> { depositando=false; nfcAdapter.disableForegroundDispatch(this); });

        PendingIntent pi;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            pi =
                    PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        }else{
                    pi =
                    PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }


        if (nfcAdapter.isEnabled()) {
            nfcAdapter.enableForegroundDispatch(this, pi, null, null);
        } else {
            //Mostrar un mensaje al usuario, informándole de que debe activar el nfc
            runOnUiThread(new Runnable() {

                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControlItemsActivity.this);
                    builder.setMessage(R.string.please_enable_nfc)
                            .setTitle(R.string.nfc_desactivado)
                            .setCancelable(false)
                            .setPositiveButton(R.string.activar_nfc, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                                startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                                            }
                                            else {
                                                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                                            }
                                        }
                                    }
                            ).setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    ControlItemsActivity.this.finish();
                                    // After finishing the screen, System.exit ends the whole app
                                    // process.
                                    System.exit(0);
                                }
                            }

                    );
                    builder.show();
                }});
        }
    }

    /**
     * Called from DialogItems with the chosen item. Because it clears both other flags, a tag read
     * in this mode reaches the re-tag handler, and the item is kept for that handler.
     */
    public void procesoReasignar(final Item item){
        reasignando=true;
        retirando=false;
        depositando=false;
        itemReasignar=item;
        dialogoTag = ProgressDialog.show(ControlItemsActivity.this, getString(R.string.lea_tag),
                getString(R.string.lea_tag_long), true);
        dialogoTag.setCancelable(true);
        dialogoTag.setOnCancelListener(d -> { reasignando=false; nfcAdapter.disableForegroundDispatch(this); });

        PendingIntent pi;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
            pi =
                    PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        }else{
            pi =
                    PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        if (nfcAdapter.isEnabled()) {
            nfcAdapter.enableForegroundDispatch(this, pi, null, null);
        } else {
            //Mostrar un mensaje al usuario, informándole de que debe activar el nfc
            runOnUiThread(new Runnable() {

                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ControlItemsActivity.this);
                    builder.setMessage(R.string.please_enable_nfc)
                            .setTitle(R.string.nfc_desactivado)
                            .setCancelable(false)
                            .setPositiveButton(R.string.activar_nfc, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                                startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
                                            }
                                            else {
                                                startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                                            }
                                        }
                                    }
                            ).setNegativeButton(R.string.salir, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    ControlItemsActivity.this.finish();
                                    // As in deposit mode, leaving ends the whole process.
                                    System.exit(0);
                                }
                            }

                    );
                    builder.show();
                }});
        }
    }

    /**
     * Leaving the foreground, including opening a child screen, drops any active mode, so a tag
     * read after returning starts nothing until a tile is pressed again.
     */
    @Override
    public void onStop(){
        super.onStop();
        reasignando=false;
        depositando=false;
        retirando=false;
    }

    public void volver(View v){
        finish();
    }

    /**
     * Runs on the NfcProcessThread worker. The prompt is dismissed through runOnUiThread because
     * dialogs belong to the UI thread, while the local lookup and the screen launch stay on the
     * worker.
     */
    public void iniciarProcesoRetirada(String tagId){
        retirando=false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogoTag.dismiss();
            }
        });


        // Stops tag delivery, so each request takes only one tag.
        nfcAdapter.disableForegroundDispatch(this);
        CAD cad=new CAD(this);

        //Buscar si el tag corresponde a un item
        Item item=cad.getItemTag(tagId);
        // A tag that matches no local item ends the action with no screen and no message.
        if(item!=null){
            //Abrir nueva ventana para retirar item
            Intent intent = new Intent(this, ItemActivity.class);
            intent.putExtra("item",item);
            intent.putExtra("cliente",cliente);
            startActivity(intent);
        }

    }

    /**
     * Deposit counterpart of iniciarProcesoRetirada, step for step.
     */
    public void iniciarProcesoDeposito(String tagId){
        depositando=false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogoTag.dismiss();
            }
        });


        nfcAdapter.disableForegroundDispatch(this);
        CAD cad=new CAD(this);

        //Buscar si el tag corresponde a un item
        Item item=cad.getItemTag(tagId);
        if(item!=null){
            //Abrir nueva ventana para depositar item
            Intent intent = new Intent(this, ItemActivity.class);
            intent.putExtra("item",item);
            intent.putExtra("cliente",cliente);
            startActivity(intent);
        }
    }

    /**
     * Re-tag handler: after closing the prompt and stopping delivery, it sends the scanned id and
     * the stored item to the server without overwrite, and the reply decides whether to ask for
     * overwrite.
     */
    public void iniciarProcesoReasignacion(String tagId){
        reasignando=false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogoTag.dismiss();
            }
        });

        nfcAdapter.disableForegroundDispatch(this);
        // execute() is called here on the worker thread, which is why TareaReasignarItem posts its
        // spinner to the UI thread.
        new TareaReasignarItem(tagId, itemReasignar, false).execute();
    }

    /**
     * The picker lists the client's items from the local store, which TareaObtenerItems fills on
     * start; choosing one calls procesoReasignar.
     */
    public void reasignar(){
        CAD cad = new CAD(this);
        ArrayList<Item> listaItems=cad.getItemsCliente(cliente.getId());
        new DialogItems(this,listaItems).show();
    }

    /**
     * Handles one tag intent off the UI thread: it reads the tag id, vibrates, and hands the hex
     * id to the handler for the active mode.
     */
    public class NfcProcessThread extends Thread{

        private Intent intent;
        public NfcProcessThread(Intent intent){
            this.intent=intent;
        }

        @Override
        public void run(){
            // Foreground dispatch puts the Tag under EXTRA_TAG, and getId gives its identifier
            // bytes.
            Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // This hex string is the key for both the local lookup and the server call.
            String cadena=ByteArrayToHexString(myTag.getId());
            Log.d("Creating tag","ID: "+cadena);

            // The 500 ms buzz comes before the mode check, so every tag delivered here is
            // acknowledged, even with no mode set.
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrar si el dispositivo lo tiene disponible
            v.vibrate(500);

            // Checked in this order, so if several flags are set, withdraw wins over deposit and
            // deposit wins over re-tag.
            if(retirando){
                //Iniciar proceso de retirada
                iniciarProcesoRetirada(cadena);
            }else if(depositando){
                //Iniciar proceso de depósito
                iniciarProcesoDeposito(cadena);
            }else if(reasignando){
                //Reasignar item la tag
                iniciarProcesoReasignacion(cadena);

            }

        }

        /**
         * Builds uppercase hex, two digits per byte, high nibble first. Masking with 0xff turns a
         * negative byte such as (byte)0xA1 into 161, which gives nibbles 10 and 1, so "A1" instead
         * of a sign-extended value. For {0x04, (byte)0xA1} the result is "04A1", and an empty
         * array gives "".
         */
        String ByteArrayToHexString(byte [] inarray) {
            int i, j, in;
            String [] hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
            String out= "";

            for(j = 0 ; j < inarray.length ; ++j)
            {
                in = (int) inarray [j] & 0xff;
                i = (in >> 4) & 0x0f;
                out += hex[i];
                i = in & 0x0f;
                out += hex[i];
            }
            return out;
        }

    };

    /**
     * Each tag delivery starts its own thread.
     */
    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        new NfcProcessThread(intent).start();
    }

    /**
     * Downloads the client's items for one date string behind a wait spinner and writes them into
     * the local database.
     */
    private class TareaObtenerItems extends AsyncTask<String,Void,ArrayList<Item>> {

        @Override
        protected ArrayList<Item> doInBackground(String... parametros) {
            WebService ws = new WebService(ControlItemsActivity.this);
            ArrayList<Item> resultado=ws.getItemsClienteFecha(cliente.getId(),parametros[0]);
            return resultado;
        }

        protected void onCancelled(){
            dialogoWait.dismiss();
        }

        //Poner progress dialog
        protected void onPreExecute(){
            dialogoWait=ProgressDialog.show(ControlItemsActivity.this,getString(R.string.espere),
                    getString(R.string.contactando),true);
        }

        protected void onProgressUpdate (Void... values){

        }

        protected void onPostExecute(ArrayList<Item> result){
            //Eliminar diálogo wait y hacer las comprobaciones
            if(dialogoWait!=null) dialogoWait.dismiss();

            // A null result stores nothing and shows no message.
            if(result!=null){
                //Registrar items en la BBDD
                CAD cad = new CAD(ControlItemsActivity.this);
                // Insert failures are only logged, and the screen carries on with whatever the
                // local store already holds.
                try{
                    cad.insertaItems(result);

                }catch (Exception e){
                    Log.e("Novedades","Error al insertar calendario");
                }
            }
        }
    }

    /**
     * Asks the server to bind tagId to item; with sobrescribir true the tag is taken from whatever
     * currently holds it. A -2 reply leads, after the user confirms, to a second run with
     * sobrescribir true.
     */
    class TareaReasignarItem extends AsyncTask<Void,Void,String> {

        private String tagId;
        private Item item;
        private boolean sobrescribir;

    public TareaReasignarItem(String tagId, Item item, boolean sobrescribir){
        this.tagId=tagId;
        this.item=item;
        this.sobrescribir=sobrescribir;
    }

    @Override
    protected String doInBackground(Void... parametros) {
        WebService ws = new WebService(ControlItemsActivity.this);
        // The reply is a string that onPostExecute parses as JSON.
        String respuesta=ws.reasignarItem(tagId,item.getId(),sobrescribir);
        return respuesta;
    }

    protected void onCancelled(){
    }

    //Poner progress dialog
    protected void onPreExecute(){
        // execute() may come from the NFC worker thread, where onPreExecute then runs, so the
        // spinner is created on the UI thread instead.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ControlItemsActivity.this.dialogoWait = ProgressDialog.show(ControlItemsActivity.this, ControlItemsActivity.this.getString(R.string.espere),
                        getString(R.string.reasignando_item), true);
            }
        });
    }

    protected void onProgressUpdate (Void... values){

    }

    protected void onPostExecute(String result){
        //Eliminar diálogo wait y hacer las comprobaciones
        ControlItemsActivity.this.dialogoWait.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(ControlItemsActivity.this);

        try{
            // The reply holds an int "resultado": 0 means the tag was bound, -2 means it is
            // already in use and carries "tipo", "nombre" and "cliente", and any other value is
            // treated as an error.
            JSONObject jobj=new JSONObject(result);
            int resultado=jobj.getInt("resultado");
            if(resultado==0){

                //Eliminamos la anterior tag si se sobrescribe y actualizamos el item con el nuevo código
                CAD cad = new CAD(ControlItemsActivity.this);
                if(sobrescribir) {
                    cad.borraTagId(tagId);
                }
                // insertaItems takes a list, so the single item, whose codigo now holds the new
                // tag id, is wrapped in one.
                ArrayList<Item> lista=new ArrayList<>();
                item.setCodigo(tagId);
                lista.add(item);
                cad.insertaItems(lista);

                //Cerramos el activity
                builder.setTitle(getString(R.string.item_reasignado));
                builder.setMessage(getString(R.string.item_reasignado_detalle));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ControlItemsActivity.this.finish();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();


            }else if(resultado==-2){

                String cadena="";
                // A tipo of "I" picks the text for a tag already on an item, and any other tipo
                // picks the text for a point; both show the current holder's name and client from
                // the reply.
                if(jobj.getString("tipo").equals("I")) {
                    cadena=getString(R.string.etiqueta_asignada_item) + "\n\n" + getString(R.string.nombre) + ": " + jobj.getString("nombre") + "\n" + getString(R.string.centro) + ": " + jobj.getString("cliente") + "\n\n"
                            + getString(R.string.desea_continuar);
                }else{
                    cadena=getString(R.string.etiqueta_asignada_punto) + "\n\n" + getString(R.string.nombre) + ": " + jobj.getString("nombre") + "\n" + getString(R.string.centro) + ": " + jobj.getString("cliente") + "\n\n"
                            + getString(R.string.desea_continuar);
                }


                //La etiqueta ya está siendo usada, se pide confirmación para reasignar
                builder.setTitle(R.string.atencion)
                        .setMessage(cadena)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //Aceptar y cerrar
                                dialog.cancel();
                            }
                        }).setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming repeats the request with sobrescribir true, and its reply
                        // goes through this same method again.
                        new TareaReasignarItem(tagId, item, true).execute();
                    }
                });

                builder.show();
            }else{
                // Any resultado other than 0 or -2 gets the same message as an unreadable reply.
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.error_conexion);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.create().show();
            }
        }catch (Exception e){
            // A reply that is not the expected JSON (no connection gives "-1") is shown as the connection error.
            Log.e("ERROR", "Respuesta no válida", e);
            builder.setTitle(R.string.error).setMessage(R.string.error_conexion).setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.aceptar, null).setCancelable(false).create().show();
        }
        }
    }

}
