/*
 * Runs as a foreground service that keeps the CPU awake, sends each fused-location fix to a web
 * service, records when the GPS provider is switched on or off, feeds motion-sensor readings to
 * the inactivity alarm, and repeats an upload cycle for locally stored records. onCreate takes a
 * partial wake lock, posts the ongoing notification, registers the sensors when the session
 * enables SOS inactivity, and schedules the first TareaLecturas one second later. onStartCommand
 * reads imei, user and requiereGPS and, when GPS applies, registers both location listeners. Each
 * TareaLecturas pass uploads pending data, polls acudas on every fourth pass, then schedules the
 * next pass on a new static Timer while the wake lock is held. onDestroy releases that lock, which
 * ends the chain, and unregisters the listeners.
 */
package com.midavex.clases;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Acuda;
import com.midavex.clases.Entidades.Evento_GPS;
import com.midavex.clases.Entidades.Posicion;
import com.midavex.nfc.FirstTime;
import com.midavex.nfc.Menu_Principal;
import com.midavex.nfc.R;
import com.midavex.nfc.seguridad.Principal_Seguridad;
import com.midavex.nfc.servicios.Principal_Servicios;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class GPSService extends Service implements SensorEventListener {
    private int contador = 0;
    /**
     * Request code for the PendingIntent built in nuevaNotificacion.
     */
    private int uniqueInt = 0;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private LocationCallback locationCallback;
    private LocationManager locationManager;
    private CAD cad;

    private PowerManager.WakeLock wakeLock;
    /**
     * Static and replaced on every pass: each TareaLecturas cancels the Timer that fired it and
     * creates a new one, and onDestroy cancels whichever Timer is current at that moment.
     */
    private static Timer timer;

    /**
     * Set in onStartCommand, either from the intent extras or, when a sticky restart passes a null
     * intent, from Sesion. The upload cycle and TareaEnviarPosicion build their CAD objects and
     * requests with imei and user.
     */
    private String imei;
    private String user;
    private int requiereGPS;
    private Location lastLocation;

    private Sesion sesion;

    /**
     * Counts upload passes. Acudas are polled when the count is divisible by 4, so on passes 0, 4,
     * 8 and so on.
     */
    private int iteraciones;

    /**
     * Stays null unless the SOS inactivity sensors were registered. onDestroy uses that null to
     * skip unregistering.
     */
    private SensorManager sensorManager = null;

    /* No está vinculado */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The partial wake lock keeps the CPU running while the screen is off. It is acquired with
        // no timeout and held until onDestroy, and its held state also decides whether
        // TareaLecturas schedules another pass.
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pycseca:wakelock");
        this.wakeLock.acquire();

        this.sesion = Sesion.GetInstance(this);

        // Tapping the ongoing notification relaunches the launcher activity in a new task.
        // FLAG_IMMUTABLE satisfies the rule on recent Android that every PendingIntent must
        // declare its mutability.
        Intent activityIntent = new Intent(this, FirstTime.class);
        activityIntent.setAction(Intent.ACTION_MAIN);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder notif;
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        cad = new CAD(this);

        // From API 26 a notification must name an existing channel, so "VIG_GPS" is created before
        // the notification is built. On older versions no channel is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ServiceChannel = new NotificationChannel("VIG_GPS",
                    "VIGILANT NFC Profesional", NotificationManager.IMPORTANCE_HIGH);
            ServiceChannel.setDescription("Toque aquí para volver a la aplicación.");
            ServiceChannel.enableLights(false);
            nm.createNotificationChannel(ServiceChannel);

            notif = new NotificationCompat.Builder(this);
            notif.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentTitle("VIGILANT NFC Profesional")
                    .setContentText("Toque aquí para volver a la aplicación.")
                    .setChannelId("VIG_GPS");
            // Notification id 1 belongs to the foreground notification. The acuda notifications
            // use id 2, so they never replace it.
            startForeground(1, notif.build());

        } else {
            notif = new NotificationCompat.Builder(this);
            notif.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentTitle("VIGILANT NFC Profesional")
                    .setContentText("Toque aquí para volver a la aplicación.");
            startForeground(1, notif.build());
        }

        // Sensors are registered only when all three conditions hold: the SOS module is present,
        // inactivity is enabled, and the inactivity time is positive. The accelerometer and the
        // gyroscope both report to this service, and onSensorChanged tells them apart.
        if (sesion.tieneModuloSOS()) {
            boolean inactividad = sesion.getInactividad();
            int tiempoinActividad = sesion.getTiempoInactividad();
            if (inactividad && tiempoinActividad > 0) {
                this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        //Inicializa el timer de lecturas de registro
        timer = new Timer();
        TareaLecturas tarea = new TareaLecturas();
        // A one-shot schedule, so this gives only the first pass, one second from now. Every later
        // pass is scheduled from the finally block of the pass before it.
        timer.schedule(tarea, 1000);

    }

    /* Se inicia cada vez que startService(intent) es llamado.
     * Nunca se llama a onStart()
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates this START_STICKY service. In that
        // case the identifiers come from Sesion and GPS is forced on.
        super.onStartCommand(intent, flags, startId);

        //Comprueba el estado del intent
        if (intent != null) {
            imei = intent.getStringExtra("imei");
            user = intent.getStringExtra("user");
            // Defaults to 1 when the caller omits the extra, so tracking is on unless it is
            // explicitly disabled.
            requiereGPS = intent.getIntExtra("requiereGPS", 1);
        }
        else {
            imei = sesion.getImei();
            user = sesion.getUser();
            requiereGPS = 1;
        }

       if (requiereGPS == 1) {
           if (sesion.tieneModuloGPS()) {
               mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
               mLocationRequest = LocationRequest.create();
               mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
               // The session time is in minutes and is converted to milliseconds, so 2 becomes
               // 120000. A negative distance is clamped to 0. Only when both values are zero or
               // less do the defaults of 50 m and 5000 ms apply. A distance of 10 with a time of 0
               // keeps an interval of 0 and a 10 m displacement.
               int distancia = sesion.getDistancia();
               int tiempoGPS = sesion.getTiempoGPS() * 60 * 1000;
               if (distancia < 0)
                   distancia = 0;
               if (distancia == 0 && tiempoGPS <= 0) {
                   distancia = 50;
                   tiempoGPS = 5000;
               }
               // The interval and the fastest interval are set to the same value, so updates are
               // not delivered faster than the requested period. The displacement filters out
               // fixes that are closer than the given distance.
               mLocationRequest.setInterval(tiempoGPS);
               mLocationRequest.setFastestInterval(tiempoGPS);
               mLocationRequest.setSmallestDisplacement(distancia);


               //Comprueba los permisos, si no, sale del método.
               if (ContextCompat.checkSelfPermission(this,
                       Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                       ContextCompat.checkSelfPermission(this,
                               Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                   return START_STICKY;

               // Without location permission the method returns before this point, which leaves
               // locationCallback null; onDestroy checks for that. Each fix in a batch updates
               // lastLocation, is pushed to Menu_Principal and starts its own TareaEnviarPosicion,
               // so a batch of three fixes makes three uploads.
               locationCallback = new LocationCallback() {
                   @Override
                   public void onLocationResult(LocationResult locationResult) {
                       if (locationResult == null) {
                           return;
                       }
                       for (Location location : locationResult.getLocations()) {
                           if (location != null) {
                               lastLocation = location;
                               Menu_Principal.actualizaPosicion(lastLocation);
                               TareaEnviarPosicion tarea = new TareaEnviarPosicion();
                               tarea.execute(lastLocation);
                           }
                       }
                   }
               };

               //Se comprueban los eventos de apagado y encendido del GPS
               locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
               // This listener on GPS_PROVIDER only records when the provider is switched on or
               // off. Its location callback does nothing, and positions come from the fused
               // client. GPS_PROVIDER needs the fine permission: with the coarse one alone it
               // throws SecurityException, so no on/off events are recorded then.
               if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                   locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, tiempoGPS, distancia, locationListener);

               // A null Looper delivers callbacks on the calling thread's looper, which here is
               // the main thread, so AsyncTask.execute in the callback is called from the main
               // thread.
               mFusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
           }
       }
        // START_STICKY asks the system to recreate the service after it is killed, and the
        // recreated service receives the null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        this.wakeLock.release();
        // These checks mirror the registration in onStartCommand. The null checks cover the case
        // where permissions were missing and nothing was registered.
        if (requiereGPS == 1) {
            if (sesion.tieneModuloGPS()) {
                // Sin permisos de ubicación no se llegaron a registrar las actualizaciones
                if (mFusedLocationClient != null && locationCallback != null)
                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                if (locationManager != null)
                    locationManager.removeUpdates(locationListener);
            }
        }
        if (sensorManager != null) {
            if (sesion.tieneModuloSOS())
                sensorManager.unregisterListener(this);
        }
        // Cancelling stops a pass that has not started yet. A pass that is already running still
        // finishes.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.e("GPS", "Se ha parado el servicio GPS");
    }

    /**
     * The same instance is passed to requestLocationUpdates and to removeUpdates, so that removal
     * matches the registration.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            // Records the moment in the device's local time zone as "yyyy-MM-dd HH:mm:ss", tagged
            // "A" for enabled ("D" in onProviderDisabled), and stores it through
            // cad.guardaEventoGPS.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String lastUpdate = sdf.format(new Date());
            Evento_GPS evento = new Evento_GPS(sesion.getUserID(), lastUpdate, "A");
            cad.guardaEventoGPS(evento);
            Log.d("GPS","Se ha activado el proveedor de GPS: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String lastUpdate = sdf.format(new Date());
            Evento_GPS evento = new Evento_GPS(sesion.getUserID(), lastUpdate, "D");
            cad.guardaEventoGPS(evento);
            Log.d("GPS","Se ha desactivado el proveedor de GPS: " + provider);
        }
    };

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // The two checks are independent; an event matches at most one of them.
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            getAccelerometer(sensorEvent);
        }
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            getRotationGyro(sensorEvent);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    /**
     * Gyroscope values are angular speeds per axis in rad/s. Any axis above 0.8 calls
     * setAlertadoHombreMuerto(false, ...) with that axis label and its value: 1.2 on Z passes, 0.5
     * does not.
     */
    private void getRotationGyro(SensorEvent sensorEvent) {
        float x = 0;
        float y = 0;
        float z = 0;

        float[] value = sensorEvent.values;
        x = value[0];
        y = value[1];
        z = value[2];

        if (x > 0.8) {
            Principal_Seguridad.setAlertadoHombreMuerto(false, "ROTACION (X)", x);
        }
        if (y > 0.8) {
            Principal_Seguridad.setAlertadoHombreMuerto(false, "ROTACION (Y)", y);
        }
        if (z > 0.8) {
            Principal_Seguridad.setAlertadoHombreMuerto(false, "ROTACION (Z)", z);
        }
    }

    private void getAccelerometer(SensorEvent sensorEvent) {
        float x = 0;
        float y = 0;
        float z = 0;

        float[] value = sensorEvent.values;
        x = value[0];
        y = value[1];
        z = value[2];

        // Squared magnitude divided by g squared: about 1.0 at rest. A threshold of 1.75 on this
        // ratio equals about 1.32 g. For example, z=13 with x=y=0 gives 169/96.17≈1.757, which
        // passes.
        float accelerationSquareRoot = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
        if (accelerationSquareRoot >= 1.75f) {
            Principal_Seguridad.setAlertadoHombreMuerto(false, "ACELEROMETRO", accelerationSquareRoot);
        }

    }

    /*
     * Clase anidada para realizar lecturas en segundo plano.
     */
    class TareaLecturas extends TimerTask {

        @Override
        public void run() {
            try {
                // Cancels the Timer that fired this one-shot task. The next pass runs on a new
                // Timer created in the finally block.
                timer.cancel();
                // A local CAD built with imei and user, separate from the field cad that stores
                // GPS events.
                CAD cad = new CAD(GPSService.this, imei, user);

                Log.i("EnviaLecturas", "Enviando Lecturas");

                // An exception ends this pass and is caught below, so it cannot escape the Timer's
                // thread and end the app. The finally block still reschedules the next run on a
                // new Timer, so a failed upload does not stop the cycle.
                cad.recorreSOS();
                cad.recorreLecturas();
                cad.recorreObservaciones();
                cad.recorreCheckLists();
                cad.recorreIncidencias();
                cad.recorrePartes();
                cad.recorrePosiciones();
                cad.recorreEventosGPS();
                cad.recorreEventosItem();
                cad.recorreIntervenciones();



                Log.i("EnviaLecturas", "Lecturas enviadas");

                if (sesion.tieneModuloAcudas()) {
                    // Every fourth pass: with passes spaced 15 s apart plus the time each pass
                    // takes, a poll happens at most about once a minute.
                    if (iteraciones % 4 == 0) {
                        WebService ws = new WebService(getApplicationContext());
                        // The highest acuda id already stored locally. Server items above it count
                        // as new.
                        long id = cad.getMaxIdAcuda();
                        ArrayList<Acuda> acudasDevueltos;
                        acudasDevueltos = ws.getAcudas(user,imei);
                        if (acudasDevueltos != null) {
                            if (!acudasDevueltos.isEmpty()) {
                                boolean activado = true;
                                // activado becomes false after the first item that is not skipped,
                                // so the loop raises at most one notification. With a local max of
                                // 10 and a list [12 (estado 1), 11 (estado 0), 9], 12 is skipped,
                                // 11 notifies, and the loop stops. A first item of 9 stops the
                                // loop without notifying.
                                for (int i = 0; i < acudasDevueltos.size() && activado; i++) {
                                    if (acudasDevueltos.get(i).getId() > id) {
                                        //Los acudas nuevos no pendientes se saltan
                                        if (acudasDevueltos.get(i).getEstado() != 0) //Estado == 0 (Pendiente)
                                            continue;
                                        try {
                                            // A failure while notifying is swallowed, so the local
                                            // update and the broadcast still run.
                                            nuevaNotificacion();
                                        } catch (Exception ex) {
                                        }
                                    }
                                    activado = false;
                                }
                            }
                            // Both the broadcast and the local update happen whenever the server
                            // returns a list, even an empty one. A null result leaves local data
                            // untouched. The update goes first, so the screen the broadcast
                            // refreshes counts the new acudas.
                            cad.actualizaAcudas(acudasDevueltos);
                            getApplicationContext().sendBroadcast(new Intent("com.midavex.nfc.android.action.broadcast"));
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.e("EnviaLecturas", "Error en el envío", e);
            }
            finally {
                // The count wraps to 0 at 1,000,000. That number is divisible by 4, so the
                // every-fourth-pass rhythm holds across the wrap.
                Log.d("NO ES ACTIVO", "Incrementando iteraciones: " + iteraciones);
                iteraciones++;
                if (iteraciones == 1000000)
                    iteraciones = 0;

                // Runs after every pass, whether it succeeded or failed, on the Timer's thread.
                Principal_Seguridad.comprobarLecturasPendientes(GPSService.this, user);
                Principal_Servicios.comprobarLecturasPendientes(GPSService.this, user);

                // The wake lock is released in onDestroy: a cycle still running then schedules no
                // next one.
                if (wakeLock.isHeld()) {
                    timer = new Timer();
                    TareaLecturas lec = new TareaLecturas();
                    // The 15 s delay counts from the end of this pass, so the period between
                    // passes is 15 s plus the time a pass takes.
                    timer.schedule(lec, 15000);
                }
            }
        }

        /**
         * On API 26+ the "VIGACU" channel is deleted and recreated each time, because settings
         * such as sound cannot change on an existing channel. The channel exists before notify is
         * called. The fixed id 2 means each new acuda notification replaces the previous one.
         */
        private void nuevaNotificacion() {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Crear notificacion
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "VIGACU")
                    .setContentTitle(getString(R.string.nuevoAvisoAcuda))
                    .setContentText(getString(R.string.nuevoAvisoAcudaPendiente))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setSound(soundUri)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));

            Intent intent = new Intent(getApplicationContext(), Principal_Seguridad.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), uniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);

            // Enviar notificacion
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Si el canal ya existe, se borra
                if (notificationManager.getNotificationChannel("VIGACU") != null)
                    notificationManager.deleteNotificationChannel("VIGACU");
            NotificationChannel notificationChannel = new NotificationChannel("VIGACU", "Vigilant Acudas",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Aquí se muestran los nuevos acudas.");
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            notificationChannel.setSound(soundUri, att);
            notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
            notificationManagerCompat.notify(2, builder.build());
        }
    }

    /**
     * doInBackground sends the fix on a worker thread, and onPostExecute runs on the main thread
     * afterwards. The field pos carries the built position from the first method to the second.
     */
    class TareaEnviarPosicion extends AsyncTask<Location, Void, Integer> {
        private Posicion pos;
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(Location... locations) {
            WebService ws = new WebService(getApplicationContext());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Uses the fix's own timestamp, not the current time, formatted in local time.
            String date = sdf.format(new Date(locations[0].getTime()));
            pos = new Posicion(user, locations[0].getLatitude(), locations[0].getLongitude(), locations[0].getAccuracy(), date);

            return ws.enviarPosicion(pos, imei);
        }

        @Override
        protected void onCancelled() {}

        protected void onPostExecute(Integer resultado) {
            // A result of -1 means the send failed. The position is then stored locally, and any
            // other result discards it.
            if (resultado == -1) {
                CAD cadPosicion = new CAD(getBaseContext(), imei, user);
                cadPosicion.guardaPosicion(pos);
            }
        }

        protected void onProgressUpdate(Void... values) {}
    }

}
