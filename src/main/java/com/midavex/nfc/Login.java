/*
 * Runs the login screen: it shows the device serial number, asks once whether to receive news, and
 * works out a device identifier. The identifier is the saved IMEI, an IMEI read from the phone
 * below API 29, or else the Android ID. doLogin checks the phone-state permission, copies the
 * typed user and password into fields and starts TareaLogin. TareaLogin calls the web service off
 * the UI thread. Its onPostExecute reads the "resultado" code, or on no reply checks the local
 * database through CAD, saves the operator in Sesion and opens Menu_Principal. The imei, user and
 * password fields are set here and read later by the task.
 */
package com.midavex.nfc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Usuario;
import com.midavex.clases.LeerEtiqueta;

import java.util.Locale;

import org.json.JSONObject;

public class Login extends AppCompatActivity {

    // UI references.
    private TextView textNserie;
    private String imei;
    private String user,password;
    private Sesion sesion;
    private ImageView imgLogo;
    private TextView tvWeb;
    private String idioma = Locale.getDefault().getLanguage();
    private WebService ws;
    protected ProgressDialog dialogoWait;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Intent intent = getIntent();
        sesion = Sesion.GetInstance(this);
        String nSerie = sesion.getNserie();
        imgLogo = findViewById(R.id.imageViewVigilant);
        tvWeb = findViewById(R.id.textViewWeb);
        textNserie = findViewById(R.id.nserie_tv);
        textNserie.setText(nSerie);
        // The news question appears only when the launching intent carries "primeraVez" set to
        // true, and the answer is kept in the session.
        if(intent.getBooleanExtra("primeraVez",false)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.solicitar_novedades)
                    .setMessage(R.string.novedades_long)

                    .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // El usuario quiere recibir novedades, se guarda el valor en la sesión
                            sesion.setPedirNovedades(true);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // El usuario no recibir las novedades, se guarda el valor en la sesión
                            sesion.setPedirNovedades(false);
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        // An empty saved IMEI means none was stored yet, so one is read from the phone each time
        // until a read succeeds.
        if (sesion.getImei().equals("")) {
            TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));

            try{
                // getDeviceId is called only below API 29, and any exception it throws is
                // swallowed so the finally block can still choose a value.
                if (Build.VERSION.SDK_INT < 29)
                    imei = telephonyManager.getDeviceId();
            }catch (Exception ex){
            }finally {
                // Sin IMEI se usa el Android ID, sin guardarlo en la sesión
                if(imei==null){
                    imei = sesion.getAndroidID();
                }else{
                    // Only a real IMEI is saved; the Android ID fallback is not stored, so the
                    // next launch tries the phone again.
                    sesion.setImei(imei);

                }
            }

        }else{
            imei = sesion.getImei();
        }
        // TareaLogin.doInBackground uses this instance, so it must exist before doLogin can start
        // the task.
        ws = new WebService(Login.this);



    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Reveals the hidden layout that shows the Android ID, so the user can read the identifier
     * that was sent to the server; it is only called for result code -4 when no IMEI is saved.
     */
    public void mostrarMensajeAndroidId(){
        TextView textAndroidId =  findViewById(R.id.textAndroidID);
        LinearLayout linLayout = findViewById(R.id.linearAndroidID);
        String androidId = sesion.getAndroidID();
        textAndroidId.setText(androidId);
        linLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        if(id == R.id.getTagId){

            Intent i = new Intent(Login.this,LeerEtiqueta.class);
            startActivity(i);
            return true;

        }

        // Uses the Android ID as the licence code shown to the user, the same value sent as the
        // fourth login parameter.
        if(id == R.id.licenciaId){
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.cod_licencia))
                    .setMessage(sesion.getAndroidID())
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    })

                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return true;

        }

        if(id == R.id.salir){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back asks for confirmation and closes the screen only on "yes".
     */
    @Override
    public void onBackPressed(){
        AlertDialog.Builder confirmar = new AlertDialog.Builder(this);

        confirmar.setIcon(android.R.drawable.ic_dialog_alert);
        confirmar.setTitle(R.string.salir_question).setMessage(R.string.salir_confirmar)
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();

                    }
                })
                .setNegativeButton(R.string.no, null).show();

    }

    public void doLogin(View v){
        // Starts at 0, which equals PERMISSION_GRANTED, so below API 23 the check passes without
        // asking the system.
        int permission = 0;

        if (Build.VERSION.SDK_INT >= 23) {

            permission = ContextCompat.checkSelfPermission(Login.this, Manifest.permission.READ_PHONE_STATE);

        }
        if (permission != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Si no aceptas los permisos no puedes continuar", Toast.LENGTH_LONG).show();

        } else {

            EditText editUser = (EditText)findViewById(R.id.editUser);
            EditText editPassword = (EditText)findViewById(R.id.editPassword);
            String texto = editUser.getText().toString();
            // The user name is trimmed only from API 23 on; older devices send it with any
            // surrounding spaces.
            if (Build.VERSION.SDK_INT >= 23) {
                texto = texto.trim();
            }

            user = texto;
            password = editPassword.getText().toString();

            // The argument order user, password, imei, Android ID must match the indexes 0 to 3
            // read in doInBackground.
            TareaLogin tarea = new Login.TareaLogin();
            try{
                tarea.execute(user,password,imei,sesion.getAndroidID());
            }catch (Exception e) {
                Log.e("LOGIN","Error "+e.getMessage());
            }
        }

    }



    /**
     * Being an inner class, the task reads Login's ws, imei, user, password and sesion fields
     * directly.
     */
    class TareaLogin extends AsyncTask<String,Void,JSONObject> {


        @Override
        protected JSONObject doInBackground(String... params) {
            // A null reply is treated by onPostExecute as "no connection" and sends the login to
            // the offline check.
            JSONObject resultJSON = ws.doLogin(params[0],params[1],params[2],params[3]);
            return resultJSON;
        }


        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPreExecute() {
            // Kept in a field of Login so onPostExecute can close it; the dialog is indeterminate
            // because the call reports no progress.
            dialogoWait = ProgressDialog.show(Login.this, getString(R.string.espere),
                    getString(R.string.contactando), true);

        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            // Dismissal errors are ignored so that the result is still handled.
            if (dialogoWait != null && dialogoWait.isShowing()){
                try {
                    dialogoWait.dismiss();
                }catch (Exception ignored){}

            }

            try{

                String imei = Login.this.imei;
                String nombreUsuario = Login.this.user;
                // The local database helper is opened for this device identifier and user name,
                // and is used only by the offline checks below.
                CAD cad = new CAD(Login.this, imei,nombreUsuario );


                Intent i ;


                // No reply at all takes the same offline route as code -1: a user found in the
                // local database with this password logs in offline; otherwise the connection
                // error is shown.
                if(result==null){
                    //Probamos acceder de manera offline

                    String errorMsg = getString(R.string.error_conexion);

                    //Comprobamos si existe el usuario introducido en la base de datos
                    Usuario usuario = cad.getUsuario(user, password);

                    // Debemos encontrar un usuario válido
                    if(usuario != null){
                        // Mostramos mensaje indicando que estamos en modo offline
                        Toast loginOffline = Toast.makeText(Login.this,"Login Offline",Toast.LENGTH_LONG);
                        loginOffline.show();

                        // Asignamos el id del operario en sesión
                        sesion.setUserID(usuario.getId());
                        sesion.setUser(user);
                        sesion.setPassword(password);
                        // An offline login passes the local Usuario object as "usuario", which is
                        // the extra Menu_Principal checks for when "resultadoLogin" is missing.
                        i = new Intent(Login.this,Menu_Principal.class);
                        i.putExtra("usuario",usuario);
                    }else{
                        // Si no podemos acceder de modo offline, se muestra el error al usuario
                        errorLogin(errorMsg);
                        return;
                    }
                }else {
                    // Se intenta realizar el LOGIN online
                    switch (result.getInt("resultado")){
                        case -1:
                            String errorMsg = getString(R.string.error_conexion);

                            //Comprobamos si existe el usuario introducido en la base de datos
                            Usuario usuario = cad.getUsuario(user, password);

                            // Debemos encontrar un usuario válido
                            if(usuario != null){
                                // Mostramos mensaje indicando que estamos en modo offline
                                Toast loginOffline = Toast.makeText(Login.this,"Login Offline",Toast.LENGTH_LONG);
                                loginOffline.show();

                                // Asignamos el id del operario en sesión
                                sesion.setUserID(usuario.getId());
                                sesion.setUser(user);
                                sesion.setPassword(password);

                                i = new Intent(Login.this,Menu_Principal.class);
                                i.putExtra("usuario",usuario);
                            }else{
                                // Si no podemos acceder de modo offline, se muestra el error al usuario
                                errorLogin(errorMsg);
                                return;
                            }
                            break;
                        case -2:
                            errorLogin(getString(R.string.error_usuario));
                            return;
                        case -3:
                            errorLogin(getString(R.string.error_bd));
                            return;
                        case -4:
                            // For an IMEI rejection, the Android ID is also shown when no IMEI was
                            // ever saved, since that ID is what was sent.
                            errorLogin(getString(R.string.error_imei));
                            if (sesion.getImei().equals("")) {
                                mostrarMensajeAndroidId();

                            }
                            return;
                        case 0:
                            // For example, a reply with resultado 0 and idOperario 7 stores 7 as
                            // the user ID together with the typed user and password.
                            sesion.setUserID(result.getInt("idOperario"));
                            sesion.setUser(user);
                            sesion.setPassword(password);
                            i = new Intent(Login.this, Menu_Principal.class);
                            // The whole reply is passed on as text; Menu_Principal parses the
                            // licence, GPS and operator fields from it.
                            i.putExtra("resultadoLogin",result.toString());
                            break;
                        default:
                            errorLogin(getString(R.string.error_desconocido));
                            return;
                    }
                }


                // A failure to open the menu is ignored, and Login stays open because it is never
                // finished here.
                try {
                    startActivity(i);
                }catch (Exception e){

                }


            }catch (Exception e){
                // A reply without an integer "resultado", or any other failure above, ends in the
                // unknown-error dialog.
                errorLogin(getString(R.string.error_desconocido));
            }



        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        /**
         * Each failure path calls this and then returns, so no menu is opened after an error.
         */
        public void errorLogin(String errorMsg){
            AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
            builder.setMessage(errorMsg)
                    .setTitle(R.string.error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }
                    });
            builder.show();
        }
    }


}
