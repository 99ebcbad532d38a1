/*
 * Runs the main menu after login, set up from one of two sources: the online reply as JSON text
 * ("resultadoLogin") or, after an offline login, a Usuario object ("usuario"). onCreate stores
 * licence, GPS and operator data from the reply in Sesion and shows each button according to the
 * session's licence and module flags. It then starts GPSService with the GPS requirement, user,
 * interval and distance. The security and services buttons build the same extras from whichever
 * source is present, and resultadoLogin being null marks the offline case. The static requiereGPS
 * and lastLocation fields, fed through actualizaPosicion, decide whether a new incident gets a
 * position. Leaving by the exit button or onDestroy stops the GPS service.
 */
package com.midavex.nfc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.Sesion;
import com.midavex.clases.Entidades.Usuario;
import com.midavex.clases.GPSService;
import com.midavex.nfc.seguridad.Principal_Seguridad;
import com.midavex.nfc.servicios.Principal_Servicios;

import org.json.JSONObject;

public class Menu_Principal extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout btSeguridad,btServicios,btJornada,btSalir,btIncidencia;
    private Usuario usuario;
    private TextView textUser;
    private Sesion sesion;
    /**
     * Static so the static actualizaPosicion can check it; it is set in onCreate and keeps its
     * value between instances.
     */
    private static boolean requiereGPS;
    private Intent intentGPS;
    /**
     * Stays null after an offline login; the launch methods use this to choose between the reply
     * and the Usuario object.
     */
    private JSONObject resultadoLogin;
    private boolean registroJornada;
    /**
     * Holds the last position received through actualizaPosicion while GPS is required; null until
     * one arrives.
     */
    private static Location lastLocation=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_principal);
        btSeguridad = findViewById(R.id.btSeguridad);
        btServicios = findViewById(R.id.btServicios);
        btJornada = findViewById(R.id.btJornada);
        btSalir = findViewById(R.id.btSalir);
        btIncidencia = findViewById(R.id.btIncidencia);
        textUser = findViewById(R.id.textUsuario);
        btJornada.setOnClickListener(this);
        btServicios.setOnClickListener(this);
        btSeguridad.setOnClickListener(this);
        btIncidencia.setOnClickListener(this);
        btSalir.setOnClickListener(this);
        sesion = Sesion.GetInstance(this);
        setTitle("Menú Principal");
        intentGPS = new Intent(this, GPSService.class);



        Intent intent = getIntent();
        String result = intent.getStringExtra("resultadoLogin");
        // This branch relies on Login having put the "usuario" extra, as its offline path does.
        if(result==null || result.isEmpty()){
            usuario =  (Usuario)intent.getSerializableExtra("usuario");
            textUser.setText(usuario.getUser());
            resultadoLogin=null;
            requiereGPS = usuario.getGps() != 0;
            // Offline logins clear the operator name kept in the session.
            sesion.setOperarioActual("");
            intentGPS.putExtra("requiereGPS", usuario.getGps());

        }else{

            // The licence, visitas_on, horario_on and requerirGPS fields are required; if any is
            // missing, the catch below tells the GPS service that GPS is required.
            try{
                resultadoLogin = new JSONObject(result);
                sesion.setLicencia(resultadoLogin.getString("licencia"));
                sesion.setLicenciaVisitas(resultadoLogin.getBoolean("visitas_on"));
                sesion.setLicenciaHorario(resultadoLogin.getBoolean("horario_on"));
                int requiereGPS_res = resultadoLogin.getInt("requerirGPS");

                // Failures in these later fields are ignored, so the fields already read stay
                // applied and the finally block still passes the reply's GPS flag.
                try{
                    // A reply without these fields keeps the saved values.
                    sesion.setTiempoGPS(resultadoLogin.optInt("minsGPS", sesion.getTiempoGPS()));
                    sesion.setDistancia(resultadoLogin.optInt("distanciaGPS", sesion.getDistancia()));

                    // Set before reading nombreOperario, so a reply missing the operator name
                    // still updates the static GPS flag.
                    requiereGPS = requiereGPS_res != 0;
                    sesion.setOperarioActual(resultadoLogin.getString("nombreOperario"));
                    textUser.setText(sesion.getOperarioActual());
                    int modulos = resultadoLogin.getInt("modulos");
                    sesion.setModulosApp(modulos);

                }catch (Exception ignored){}
                finally {
                    intentGPS.putExtra("requiereGPS", requiereGPS_res);
                }


            }catch (Exception e){
                // Sin datos de GPS válidos se exige GPS
                intentGPS.putExtra("requiereGPS", 1);
            }

        }

        // After an offline login the licence flags are not refreshed, so these buttons follow
        // whatever the session already held.
        if(sesion.tieneLicenciaHorario()){
            btJornada.setVisibility(View.VISIBLE);
        }else{
            btJornada.setVisibility(View.GONE);
        }

        if(sesion.tieneModuloIncidencias()) {
            btIncidencia.setVisibility(View.VISIBLE);
        }else{
            btIncidencia.setVisibility(View.GONE);
        }


        if(sesion.tieneLicenciaRondas()){
            btSeguridad.setVisibility(View.VISIBLE);
        }else{
            btSeguridad.setVisibility(View.GONE);
        }

        if(sesion.tieneLicenciaServicios()){
            btServicios.setVisibility(View.VISIBLE);
        }else{
            btServicios.setVisibility(View.GONE);
        }


        // Interval and distance are read from the session after any update above, so the service
        // gets the reply's values when present.
        intentGPS.putExtra("user",sesion.getUser());
        intentGPS.putExtra("tiempo",sesion.getTiempoGPS());
        intentGPS.putExtra("distancia",sesion.getDistancia());

        // From Android O on, a background app must use startForegroundService to start this
        // service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Pre Oreo
            startService(intentGPS);
        } else {
            // Oreo and Up
            startForegroundService(intentGPS);
        }

    }

    public void registrarJornada(){
        try {
            PackageManager managerClock = getPackageManager();
            String paqueteHorario = "vigilant.com.horariopersonal";
            Intent clockIntent = null;
            // A launch intent is requested only when the package named in paqueteHorario is signed
            // with this app's signature.
            if (managerClock.checkSignatures(getPackageName(), paqueteHorario) == PackageManager.SIGNATURE_MATCH) {
                clockIntent = managerClock.getLaunchIntentForPackage(paqueteHorario);
            }
            // If the signatures differ, clockIntent is still null and this call throws, so the
            // catch opens ControlHorarioActivity instead.
            clockIntent.putExtra("nserie",sesion.getNserie());
            clockIntent.putExtra("user",sesion.getUser());
            clockIntent.putExtra("pass",sesion.getPassword());
            clockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(clockIntent);
        }catch (Exception e){
            // The built-in work-day screen is used whenever the external app cannot be launched
            // for any reason.
            Intent i = new Intent(this, ControlHorarioActivity.class);
            startActivity(i);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btSeguridad:
                iniciarSeguridad();

                break;
            case R.id.btServicios:
                iniciarServicios();

                break;
            case R.id.btIncidencia:
                iniciarIncidencia();
                break;
            case R.id.btJornada:
                registrarJornada();

                break;

            case R.id.btSalir:

                salir();
                break;

        }
    }

    /**
     * On "yes" the GPS service is stopped and the menu finishes, even if stopping the service
     * throws.
     */
    public void salir(){
        AlertDialog.Builder confirmar = new AlertDialog.Builder(this);

        confirmar.setIcon(android.R.drawable.ic_dialog_alert);
        confirmar.setTitle(R.string.salir_question).setMessage(R.string.salir_confirmar)
                .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try{
                            stopService(intentGPS);
                        }catch (Exception e){}finally {
                            finish();
                        }
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Back goes through the same confirmation as the exit button.
     */
    @Override
    public void onBackPressed() {
        salir();
    }

    /**
     * Online, the permissions come from the reply and actualizar is 1; offline, they come from the
     * local Usuario with actualizar 0 and the delegation from the session.
     */
    public void iniciarSeguridad(){
        Intent i = new Intent( this, Principal_Seguridad.class);

        if(resultadoLogin !=null){
            try {
                // "permisos" is read as "crear,sustituir"; for example "1,0" gives crear 1 and
                // sustituir 0.
                String [] permisos = resultadoLogin.getString("permisos").split(",");
                int modulos = resultadoLogin.getInt("modulos");
                sesion.setModulosApp(modulos);
                sesion.setCrear(Integer.parseInt(permisos[0]));
                sesion.setSustituir(Integer.parseInt(permisos[1]));
                i.putExtra("crear", Integer.parseInt(permisos[0]));
                i.putExtra("sustituir", Integer.parseInt(permisos[1]));
                i.putExtra("nombreOper", resultadoLogin.getString("nombreOperario"));
                i.putExtra("actualizar",1);
                i.putExtra("imei",sesion.getImei());
                i.putExtra("user",sesion.getUser());
                i.putExtra("pass",sesion.getPassword());
                sesion.setUserID(resultadoLogin.getInt("idOperario"));
                sesion.setGestorIncid(resultadoLogin.getBoolean("gestorIncid"));
                int delegacion = resultadoLogin.getInt("delegacion");
                i.putExtra("delegacion", delegacion);
                i.putExtra("requiereGPS", resultadoLogin.getInt("requerirGPS"));
                // Any missing field or bad number skips this line and is only logged, while the
                // session values set before the failure stay changed.
                startActivity(i);

            }catch (Exception e){
                Log.e("ERROR","Error al iniciar principal seguridad");
            }

        }else{
            i.putExtra("crear", usuario.getCrear());
            i.putExtra("sustituir", usuario.getSustituir());
            sesion.setCrear(usuario.getCrear());
            sesion.setSustituir(usuario.getSustituir());
            i.putExtra("nombreOper", usuario.getOperario());
            i.putExtra("actualizar",0);
            i.putExtra("imei",sesion.getImei());
            i.putExtra("user",sesion.getUser());
            i.putExtra("pass",sesion.getPassword());
            sesion.setUserID(usuario.getId());
            i.putExtra("requiereGPS",usuario.getGps());
            i.putExtra("delegacion", sesion.getDelegacion());

            startActivity(i);
        }
    }

    /**
     * Follows the same steps as iniciarSeguridad, with the same extras and fallbacks, but opens
     * the services screen.
     */
    public void iniciarServicios(){
        Intent i = new Intent(this, Principal_Servicios.class);
        if(resultadoLogin!=null){

            try {
                String [] permisos = resultadoLogin.getString("permisos").split(",");
                int modulos = resultadoLogin.getInt("modulos");
                sesion.setModulosApp(modulos);
                sesion.setCrear(Integer.parseInt(permisos[0]));
                sesion.setSustituir(Integer.parseInt(permisos[1]));
                i.putExtra("crear", Integer.parseInt(permisos[0]));
                i.putExtra("sustituir", Integer.parseInt(permisos[1]));
                i.putExtra("nombreOper", resultadoLogin.getString("nombreOperario"));
                i.putExtra("actualizar",1);
                i.putExtra("imei",sesion.getImei());
                i.putExtra("user",sesion.getUser());
                i.putExtra("pass",sesion.getPassword());
                sesion.setUserID(resultadoLogin.getInt("idOperario"));
                sesion.setGestorIncid(resultadoLogin.getBoolean("gestorIncid"));
                int delegacion = resultadoLogin.getInt("delegacion");
                i.putExtra("delegacion", delegacion);
                i.putExtra("requiereGPS", resultadoLogin.getInt("requerirGPS"));
                startActivity(i);

            }catch (Exception e){
                Log.e("ERROR","Error al iniciar principal servicios");
            }

        }else{

            i.putExtra("crear", usuario.getCrear());
            i.putExtra("sustituir", usuario.getSustituir());
            sesion.setCrear(usuario.getCrear());
            sesion.setSustituir(usuario.getSustituir());
            i.putExtra("nombreOper", usuario.getOperario());
            i.putExtra("actualizar",0);
            i.putExtra("imei",sesion.getImei());
            i.putExtra("user",sesion.getUser());
            i.putExtra("pass",sesion.getPassword());
            sesion.setUserID(usuario.getId());
            i.putExtra("requiereGPS",usuario.getGps());
            i.putExtra("delegacion", sesion.getDelegacion());

            startActivity(i);
        }

    }

    public void iniciarIncidencia(){
        Intent i = new Intent(this, NuevaIncidencia.class);

        i.putExtra("imei",sesion.getImei());
        i.putExtra("user",sesion.getUser());
        i.putExtra("clienteActual",0);
        // A position is attached only when GPS is required and one has already arrived;
        // clienteActual 0 is always sent.
        if(lastLocation!=null && requiereGPS) {
            i.putExtra("posicion", lastLocation);
        }

        startActivity(i);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            // The service is also stopped here, so the menu closing by any route ends GPS
            // tracking.
            stopService(intentGPS);

        }catch (Exception e){
        }
    }

    /**
     * Positions are dropped while GPS is not required, so getPosicion then keeps returning the
     * last stored value, or null.
     */
    public static void actualizaPosicion(Location posicion){
        if(requiereGPS) {
            lastLocation = posicion;
        }
    }

    public static Location getPosicion(){
        return lastLocation;
    }





}
