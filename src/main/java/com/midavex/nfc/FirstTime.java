/*
 * Runs the first-launch setup: it saves the Android ID, asks for runtime permissions, records the
 * IMEI when the platform gives it, and checks a serial number against the server list.
 * compruebaPermisos asks for only one missing permission at a time. Each grant returns through
 * onRequestPermissionsResult and calls it again, and once nothing is missing the IMEI and saved
 * serial checks run. TareaObtenerHost turns a serial into an IP address, matches that IP to a
 * stored Servidor, saves the domain and serial in the shared Sesion, and opens Login.
 */
package com.midavex.nfc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Servidor;

import java.net.InetAddress;
import java.util.ArrayList;

public class FirstTime extends AppCompatActivity  {
    /**
     * Each permission has its own request code, so onRequestPermissionsResult can tell which
     * request is answering.
     */
    private static final int MY_PERMISSION_ACCESS_FINE_LOCATION= 12;
    private static final int MY_PERMISSION_WRITE_EXTERNAL_STORAGE = 14;
    private static final int MY_PERMISSION_CALL = 16;
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    private static final int MY_PERMISSION_READ_PHONE_STATE= 13;
    private static final int MY_PERMISSION_CAMERA= 15;
    private static final int MY_PERMISSION_SMS = 17;

    /**
     * Shared session store; it holds the Android ID, IMEI, serial and chosen server domain that
     * this screen reads and writes.
     */
    private Sesion sesion;
    private TextView tvWeb;
    /**
     * Created in onPreExecute and dismissed in onPostExecute of the lookup task.
     */
    private ProgressDialog dialogoWait;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time);
        tvWeb = (TextView)findViewById(R.id.textViewWeb);

        sesion = Sesion.GetInstance(this);

        //Obtener el androidID
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID is stored only if none is saved yet, so a value kept earlier is never
        // overwritten.
        if (sesion.getAndroidID().equals("")) {
            sesion.setAndroidID(androidId);
        }

        compruebaPermisos();
    }

    public void compruebaPermisos(){
        // Below API 23 permissions are granted at install, so the checks go straight to IMEI and
        // serial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The order of this chain is fixed: only the first missing permission is requested.
            // For example, if fine location is granted and coarse is not, code 11 is sent; when
            // that is granted the callback re-enters here and moves on to phone state.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSION_ACCESS_FINE_LOCATION);
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSION_READ_PHONE_STATE);
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_WRITE_EXTERNAL_STORAGE);
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSION_CAMERA);
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSION_CALL);
            }
            else if(ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)!= PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, MY_PERMISSION_SMS);
            }
            else{
                // This branch is reached only once all seven permissions are granted.
                compruebaObtenerImei();
                compruebaNserie();
            }
        }
        else {
            compruebaObtenerImei();
            compruebaNserie();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_first_time, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.salir) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    public void creaConfig(View v){
        // The serial is lower-cased before lookup, so mixed-case input resolves the same host
        // name.
        String nserie = ((EditText)findViewById(R.id.editNserie)).getText().toString().toLowerCase();
        /*
           Adentro se ejecuta un hilo que comprueba el numero de serie. Si el numero es correcto
         arranca la app, y si no mostramos un mensaje de error
          */
        new TareaObtenerHost(true).execute(nserie);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the IMEI when it can be read. From API 29 on getDeviceId is not called, so res stays
     * null.
     */
    public void compruebaObtenerImei(){
        String res = null;

        TelephonyManager tm = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
        try{
            if (Build.VERSION.SDK_INT < 29) res = tm.getDeviceId();
            if (res != null) sesion.setImei(res);

        }
        catch(Exception ex){}
        finally {
            // Any time no IMEI was obtained, including after an exception, the Android ID is shown
            // instead so it can be read off the screen.
            if (res == null) {
                TextView tv = (TextView) findViewById(R.id.textAndroidID);
                LinearLayout ll = (LinearLayout) findViewById(R.id.linearAndroidID);
                tv.setText(sesion.getAndroidID());
                ll.setVisibility(View.VISIBLE);
            }
        }
    }

    private void compruebaNserie(){
        String nserie = sesion.getNserie();

        // "none" means no serial has been saved; otherwise the saved one is checked again, with
        // primeraVez false.
        if (!nserie.equals("none")) {
            new TareaObtenerHost(false).execute(nserie);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Every case follows the same rule: a grant re-runs compruebaPermisos to reach the next
        // missing permission, and a denial shows a dialog whose only button closes this screen.
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compruebaPermisos();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // With setCancelable(false) the dialog cannot be dismissed with Back, so the
                    // user has to accept, and accepting finishes the activity.
                    builder.setMessage(R.string.error_permisos)
                            .setTitle(R.string.error_permisos_title)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.show();
                }
                return;
            }
            case MY_PERMISSION_ACCESS_FINE_LOCATION:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compruebaPermisos();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.error_permisos)
                            .setTitle(R.string.error_permisos_title)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.show();
                }
                return;
            }
            case MY_PERMISSION_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compruebaPermisos();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.error_permisos)
                            .setTitle(R.string.error_permisos_title)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.show();
                }
                return;
            }
            case MY_PERMISSION_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compruebaPermisos();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.error_permisos)
                            .setTitle(R.string.error_permisos_title)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.show();
                }
                return;
            }
            case MY_PERMISSION_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compruebaPermisos();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.error_permisos)
                            .setTitle(R.string.error_permisos_title)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.show();
                }
                return;
            }
            case MY_PERMISSION_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compruebaPermisos();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.error_permisos)
                            .setTitle(R.string.error_permisos_title)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.show();
                }
                return;
            }
            case MY_PERMISSION_SMS:{
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    compruebaPermisos();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.error_permisos)
                            .setTitle(R.string.error_permisos_title)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
                    AlertDialog alert = builder.show();
                }
                return;
            }
        }
    }

    /**
     * Checks a serial off the UI thread. primeraVez is only passed on to Login, and nserie and cad
     * are kept so onPostExecute can save the serial and look up the server.
     */
    private class TareaObtenerHost extends AsyncTask<String, Void, String> {

        private String nserie;

        private CAD cad;
        ArrayList<Servidor> servers;
        private boolean primeraVez;

        public TareaObtenerHost(boolean primeraVez){

            this.primeraVez = primeraVez;
        }

        @Override
        protected String doInBackground(String... ns) {
            String ip = "";
            cad = new CAD(FirstTime.this);
            servers = cad.getServidores();

            nserie = ns[0];

            try {
                // Si no tenemos conexión devolvemos el valor vacío.
                // Actualizamos la colección de servidores.
               WebService serv = new WebService(FirstTime.this);
               serv.getServidores(cad);

               ip = InetAddress.getByName(nserie + ".servicio-nserie.example").getHostAddress();
            }
            catch (Exception e){
                Log.e("Error", String.valueOf(e.getMessage()));
            }

            return ip;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, showing a progress dialog that the
            // user waits on.
            dialogoWait = ProgressDialog.show(FirstTime.this, "Por favor, espere", "Contactando con el servidor...", true);
        }

        @Override
        protected void onPostExecute(String ip) {
            // The dialog is dismissed before either outcome, because both lead to a toast or to
            // leaving the screen.
            if (dialogoWait != null) {
                try {
                    dialogoWait.dismiss();
                }catch(Exception ex){}
            }
            // An empty ip means the lookup failed. If a server was saved earlier the app goes on
            // to Login anyway; only with no saved server is the error shown.
            if (ip.equals("")){
                // Atendemos dos posibles casos: si no hay servidor guardado,
                // se muestra un mensaje al usuario.
                if (sesion.getServidor().equals("")) {
                    Toast.makeText(FirstTime.this, "No se ha podido verificar el numero de serie. Compruebe que tiene conexión a internet e inténtelo de nuevo.", Toast.LENGTH_LONG).show();
                }
                // si ya hay servidor guardado, pasamos al login.
                else {
                    Intent i = new Intent(FirstTime.this, Login.class);
                    i.putExtra("primeraVez", primeraVez);
                    startActivity(i);
                    finish();
                }
            }
            else {
                // The list is read again because doInBackground may have refreshed it through the
                // web service.
                servers = cad.getServidores();
                if (servers.size() > 0){
                    // The resolved IP has to match a stored server; only then are the domain and
                    // serial saved and Login started. If no server has that IP, nothing further
                    // happens here.
                    Servidor servCorrecto = cad.getServidorIp(ip);
                    if (servCorrecto != null) {
                        sesion.setServidor(servCorrecto.getDominio());
                        sesion.setNserie(nserie);
                        Intent i = new Intent(FirstTime.this, Login.class);
                        i.putExtra("primeraVez", primeraVez);
                        startActivity(i);
                        finish();
                    }
                }
                else {
                    // An empty server list after the refresh is reported with the same message as
                    // a failed lookup.
                    Toast.makeText(FirstTime.this, "No se ha podido verificar el numero de serie. Compruebe que tiene conexión a internet e inténtelo de nuevo.", Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
