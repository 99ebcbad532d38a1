/*
 * Sesion keeps the app's settings and session values in the default SharedPreferences of the
 * Context it is first given. Each value has a getter and a setter. The getter reads one key from
 * the ID table and returns a fixed default when the key is absent. The setter writes that key and
 * applies it at once. Some methods derive an answer from stored values instead: module flags from
 * a bitmask, licence rights from a letter string, and whether a time falls inside a stored daily
 * window. Callers get the shared instance through GetInstance and never construct one.
 */
package com.midavex.auxlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

public class Sesion {

    private final String TAG = Sesion.class.getSimpleName();
    /**
     * Created lazily by GetInstance and kept for the life of the process, so only the Context from
     * the first call is used; later Context arguments are ignored.
     */
    private static Sesion mSesion;
    private final SharedPreferences sp;
    /**
     * Every setter replaces this with a fresh editor before writing, so no pending edits carry
     * over from one call to the next.
     */
    private SharedPreferences.Editor spEditor;

    private Sesion(Context c) {
        // This is the package's default preferences file, so other code using PreferenceManager
        // defaults sees the same keys.
        sp = PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static Sesion GetInstance(Context c) {
        if (mSesion == null) mSesion = new Sesion(c);
        return mSesion;
    }


    public String getServidor() {
        return sp.getString(ID.SERVIDOR, "");
    }

    public void setServidor(String valor) {
        // apply() updates the in-memory map at once, so the matching getter returns the new value
        // straight away; the write to disk happens in the background.
        spEditor = sp.edit();
        spEditor.putString(ID.SERVIDOR, valor);
        spEditor.apply();
    }

    public String getNserie() {
        // Unlike most string settings, this defaults to "none" rather than an empty string;
        // tieneIntervencion compares against this value.
        return sp.getString(ID.NSERIE, "none");
    }

    public void setNserie(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.NSERIE, valor);
        spEditor.apply();
    }

    public String getCliente() {
        return sp.getString(ID.CLIENTE, "");
    }

    public void setCliente(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.CLIENTE, valor);
        spEditor.apply();
    }

    public int getSustituir() {
        return sp.getInt(ID.SUSTITUIR, 0);
    }

    public void setSustituir(int valor) {
        spEditor = sp.edit();
        spEditor.putInt(ID.SUSTITUIR, valor);
        spEditor.apply();
    }

    public int getCrear() {
        return sp.getInt(ID.CREAR, 0);
    }

    public void setCrear(int valor) {
        spEditor = sp.edit();
        spEditor.putInt(ID.CREAR, valor);
        spEditor.apply();
    }

    public int getDelegacion() {
        // -1 is returned when no delegation has been stored, so callers can tell "unset" apart
        // from any real value of zero or more.
        return sp.getInt(ID.DELEGACION, -1);
    }

    public void setDelegacion(int valor) {
        spEditor = sp.edit();
        spEditor.putInt(ID.DELEGACION, valor);
        spEditor.apply();
    }


    public String getUser() {
        return sp.getString(ID.USER, "");
    }

    public void setUser(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.USER, valor);
        spEditor.apply();
    }

    public int getUserID() {
        // Returns -1 until a user ID is stored; the per-user key built in getUltFechaAcudasUser
        // uses this value, so it ends in "_-1" for an unset user.
        return sp.getInt(ID.USER_ID, -1);
    }

    public void setUserID(int valor) {
        spEditor = sp.edit();
        spEditor.putInt(ID.USER_ID, valor);
        spEditor.apply();
    }

    public String getUltimoLogin() {
        // The default is a fixed timestamp in "yyyy-MM-dd HH:mm:ss" form, so callers always get a
        // parseable value; resetUltimoLogin writes the same value back.
        return sp.getString(ID.ULT_LOGIN, "2000-01-01 00:00:00");
    }

    public void setUltimoLogin(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.ULT_LOGIN, valor);
        spEditor.apply();
    }

    public void resetUltimoLogin() {
        spEditor = sp.edit();
        spEditor.putString(ID.ULT_LOGIN, "2000-01-01 00:00:00");
        spEditor.apply();
    }

    public String getImei() {
        return sp.getString(ID.IMEI, "");
    }

    public void setImei(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.IMEI, valor);
        spEditor.apply();
    }

    public String getAndroidID() {
        return sp.getString(ID.ANDROIDID, "");
    }

    public void setAndroidID(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.ANDROIDID, valor);
        spEditor.apply();
    }

    public boolean getPedirNovedades() {
        return sp.getBoolean(ID.NOVEDADES, false);
    }

    public void setPedirNovedades(boolean valor) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.NOVEDADES, valor);
        spEditor.apply();
    }

    public boolean getControlNovedades(){
        // Defaults to true, unlike getPedirNovedades, which defaults to false when unset.
        return sp.getBoolean(ID.CONTROL_NOVEDADES, true);
    }

    public boolean getAltavoz() {
        return sp.getBoolean(ID.ALTAVOZ, true);
    }

    public void setAltavoz(boolean valor) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.ALTAVOZ, valor);
        spEditor.apply();
    }


    public void setControlNovedades(boolean valor) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.CONTROL_NOVEDADES, valor);
        spEditor.apply();
    }

    public boolean getInactividad() {
        return sp.getBoolean(ID.INACTIVIDAD, false);
    }

    public void setInactividad(boolean valor) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.INACTIVIDAD, valor);
        spEditor.apply();
    }

    public int getTiempoInactividad() {
        // The defaults for this and the next three numeric settings are 2, 50, 2 and 1; they apply
        // only until a value has been stored.
        return sp.getInt(ID.TIEMPO_INACTIVIDAD, 2);
    }

    public void setTiempoInactividad(int valor) {
        spEditor = sp.edit();
        spEditor.putInt(ID.TIEMPO_INACTIVIDAD, valor);
        spEditor.apply();
    }

    public int getDistancia() {
        return sp.getInt(ID.DISTANCIA, 50);
    }

    public void setDistancia(int valor) {
        spEditor = sp.edit();
        spEditor.putInt(ID.DISTANCIA, valor);
        spEditor.apply();
    }

    public int getTiempoGPS() {
        return sp.getInt(ID.TIEMPO_GPS, 2);
    }

    public void setTiempoGPS(int valor) {
        spEditor = sp.edit();
        spEditor.putInt(ID.TIEMPO_GPS, valor);
        spEditor.apply();
    }

    public int getDelay() {
        return sp.getInt(ID.DELAY, 1);
    }

    public void setDelay(int valor) {
        spEditor = sp.edit();
        spEditor.putInt(ID.DELAY, valor);
        spEditor.apply();
    }

    public boolean getHacerVideo() {
        return sp.getBoolean(ID.VIDEO, false);
    }

    public void setHacerVideo(boolean valor) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.VIDEO, valor);
        spEditor.apply();
    }


    public boolean tieneGestorIncid() {
        return sp.getBoolean(ID.GESTOR_INCID, false);
    }


    public void setGestorIncid(boolean valor) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.GESTOR_INCID, valor);
        spEditor.apply();
    }


    public String getURLOK() {
        return sp.getString(ID.URL_OK, "");
    }

    public void setURLOK(String s) {
        spEditor = sp.edit();
        spEditor.putString(ID.URL_OK, s);
        spEditor.apply();
    }


    public String getFinSOS() {
        return sp.getString(ID.FIN_SOS, "");
    }

    public void setFinSOS(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.FIN_SOS, valor);
        spEditor.apply();
    }

    public String getInicioSOS() {
        return sp.getString(ID.INI_SOS, "");
    }

    public void setInicioSOS(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.INI_SOS, valor);
        spEditor.apply();
    }

    public String getUltFechaAcudasUser() {
        // The key includes the current user ID, so each user keeps a separate value. For example,
        // user 7 reads "ultFechaAcudas_7". The user ID must be set before this is called, or the
        // value lands under the "_-1" key.
        return sp.getString(ID.ULT_FECHA_ACUDAS + "_" + getUserID(), "2000-01-01 00:00:00");
    }

    public void setUltFechaAcudasUser(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.ULT_FECHA_ACUDAS + "_" + getUserID(), valor);
        spEditor.apply();
    }

    public String getOperarioActual() {
        return sp.getString(ID.OPERARIO_ACTUAL,"");
    }

    public void setOperarioActual(String valor) {
        spEditor = sp.edit();
        spEditor.putString(ID.OPERARIO_ACTUAL,valor);
        spEditor.apply();
    }


    /**
     * Returns whether hora lies strictly inside the daily window stored as inicioSOS and finSOS,
     * each in "HH:mm:ss" form. A time exactly at the start or end counts as outside.
     */
    public boolean enHorarioHombreMuerto(Date hora) {
        String sIni = getInicioSOS();
        String sFin = getFinSOS();

        // With no start time stored, every moment counts as inside the window.
        if (sIni.equals(""))
            return true;

        // Both strings must split into exactly three numeric parts; the parsing below reads
        // indexes 0 to 2 of each.
        String[] hI = sIni.split(":");
        String[] hF = sFin.split(":");

        Calendar inicio = Calendar.getInstance();
        inicio.setTime(hora);
        int annio = inicio.get(Calendar.YEAR);
        int mes = inicio.get(Calendar.MONTH);
        int dia = inicio.get(Calendar.DAY_OF_MONTH);
        // The start is placed on the same calendar day as hora, at the stored hour, minute and
        // second.
        inicio.set(annio, mes, dia, Integer.parseInt(hI[0]), Integer.parseInt(hI[1]), Integer.parseInt(hI[2]));

        Calendar fin = Calendar.getInstance();
        // The end is built on the same day as hora, so a window that ends after midnight first
        // comes out earlier than its start.
        fin.set(annio, mes, dia, Integer.parseInt(hF[0]), Integer.parseInt(hF[1]), Integer.parseInt(hF[2]));

        Calendar actual = Calendar.getInstance();
        actual.setTime(hora);

        // End before start: the window crosses midnight, so test it both starting today and starting yesterday
        if (fin.before(inicio)){
            // Example: window 22:00:00 to 06:00:00 and hora 23:30. The end moves to 06:00 the next
            // day, 23:30 falls between 22:00 and that end, and the result is true.
            fin.add(Calendar.HOUR,24);
            if (actual.after(inicio) && actual.before(fin)) return true;

            // For hora 03:00 the first test fails, since 03:00 is before 22:00 that day. Shifting
            // both bounds back a day gives 22:00 the previous day to 06:00 today, which contains
            // 03:00, so the result is true; hora 12:00 fails both tests.
            inicio.add(Calendar.HOUR,-24);
            fin.add(Calendar.HOUR,-24);
            if (actual.after(inicio) && actual.before(fin)) return true;
        }
        else{
            // The window lies within one day, so a single strict comparison is enough.
            if (actual.after(inicio) && actual.before(fin)) return true;
        }
        return false;
    }

    public String getPassword(){
        return sp.getString(ID.PASSWORD, "");
    }

    public void setPassword(String valor){
        spEditor = sp.edit();
        spEditor.putString(ID.PASSWORD, valor);
        spEditor.apply();
    }

    public void setModulosApp(int modulos) {
        spEditor = sp.edit();
        spEditor.putInt(ID.MODULOS_APP, modulos);
        spEditor.apply();
    }

    public int getModulosApp() {
        // The default 255 sets only bits 1 to 128. An unset mask therefore enables Tags through
        // SOS but not QR, Acudas, Items, CheckLists or Visitas.
        return sp.getInt(ID.MODULOS_APP, 255);
    }

    public boolean tieneModuloTags() {
        // Each module check tests a single bit of the mask. For example, a stored value of 40 (32
        // + 8) makes only tieneModuloRondas and tieneModuloIncidencias true.
        return (getModulosApp() & 1) == 1;
    }

    public boolean tieneModuloGPS() {
        return (getModulosApp() & 2) == 2;
    }

    public boolean tieneModuloObservaciones() {
        return (getModulosApp() & 4) == 4;
    }

    public boolean tieneModuloIncidencias() {
        return (getModulosApp() & 8) == 8;
    }

    public boolean tieneModuloPartes() {
        return (getModulosApp() & 16) == 16;
    }

    public boolean tieneModuloRondas() {
        return (getModulosApp() & 32) == 32;
    }

    public boolean tieneModuloNovedades() {
        return (getModulosApp() & 64) == 64;
    }

    public boolean tieneModuloSOS() {
        return (getModulosApp() & 128) == 128;
    }

    public boolean tieneModuloQR() {
        return (getModulosApp() & 256) == 256;
    }

    public boolean tieneModuloAcudas() {
        return (getModulosApp() & 512) == 512;
    }

    public boolean tieneModuloItems() {
        return (getModulosApp() & 1024) == 1024;
    }

    public boolean tieneModuloVisitas() {
        // Visitas uses bit 4096 and CheckLists uses bit 2048, so the bit values do not follow the
        // method order here.
        return (getModulosApp() & 4096) == 4096;
    }

    public boolean tieneModuloCheckLists() {
        return (getModulosApp() & 2048) == 2048;
    }


    public void setLicencia(String aLicencia) {
        spEditor = sp.edit();
        spEditor.putString(ID.LICENCIA, aLicencia);
        spEditor.apply();
    }

    public String getLicencia() {
        // The default "R" means an unset licence still grants Rondas but not Servicios.
        return sp.getString(ID.LICENCIA, "R");
    }

    public boolean tieneIntervencion(){
        // True only when the stored serial is exactly "v315" and the delegation is exactly 8; the
        // defaults "none" and -1 never match.
        return getNserie().equals("v315") && getDelegacion() == 8;
    }

    public boolean tieneLicenciaVisitas(){
        return sp.getBoolean(ID.VISITAS,false);
    }

    public void setLicenciaVisitas(Boolean valor){
        spEditor = sp.edit();
        spEditor.putBoolean(ID.VISITAS,valor);
        spEditor.apply();
    }

    public boolean tieneLicenciaItems(){
        return sp.getBoolean(ID.ITEMS,false);
    }

    public void setLicenciaItems(Boolean valor){
        spEditor = sp.edit();
        spEditor.putBoolean(ID.ITEMS,valor);
        spEditor.apply();
    }

    public boolean tieneLicenciaHorario(){
        return sp.getBoolean(ID.HORARIO,false);
    }

    public void setLicenciaHorario(Boolean valor){
        spEditor = sp.edit();
        spEditor.putBoolean(ID.HORARIO,valor);
        spEditor.apply();
    }


    public boolean tieneLicenciaRondas() {
        // The licence is matched by substring, so a value such as "RS" grants both Rondas and
        // Servicios. The match is case-sensitive.
        if (getLicencia().contains("R"))
            return true;
        else
            return false;
    }

    public boolean tieneLicenciaServicios() {
        if (getLicencia().contains("S"))
            return true;
        else
            return false;
    }

    /**
     * These strings are the keys actually stored on disk. Changing one leaves existing data under
     * the old key, and the getter then falls back to its default.
     */
    private static class ID {
        static final String SERVIDOR = "servidor";
        static final String NSERIE = "nserie";
        static final String CLIENTE = "cliente";
        static final String SUSTITUIR = "sustituir";
        static final String CREAR = "crear";
        static final String DELEGACION = "delegacion";
        static final String JORNADA = "regJornada";
        static final String USER = "user";
        static final String USER_ID = "userID";
        static final String ULT_LOGIN = "ultimoLogin";
        static final String IMEI = "imei";
        static final String ANDROIDID = "androidID";
        static final String NOVEDADES = "novedades";
        static final String CONTROL_NOVEDADES = "control_novedades";
        static final String ALTAVOZ = "altavoz";
        static final String INACTIVIDAD = "inactividad";
        static final String TIEMPO_INACTIVIDAD = "tiempoInactividad";
        static final String DISTANCIA = "distancia";
        static final String TIEMPO_GPS = "tiempo";
        static final String DELAY = "delay";
        static final String VIDEO = "hacerVideo";
        static final String GESTOR_INCID = "gestor_incid";
        static final String FIN_SOS = "finSOS";
        static final String INI_SOS = "inicioSOS";
        static final String URL_OK = "url_ok";
        static final String ULT_FECHA_ACUDAS = "ultFechaAcudas";
        static final String OPERARIO_ACTUAL = "operarioActual";
        static final String PASSWORD = "password";
        static final String MODULOS_APP = "modulos_app";
        static final String LICENCIA = "licencia";

        static final String TAREAS = "tareas";
        static final String ACUDAS = "acudas";
        static final String VISITAS = "visitas";
        static final String HORARIO = "horario";
        static final String ITEMS = "items";
    }
};
