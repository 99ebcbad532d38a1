/*
 * Static helpers used across the app. They reformat a date-time string, turn an image file into
 * JPEG bytes, and create a timestamped output file with a Uri other apps can write to. They also
 * show a toast and turn a JSON array string into a list of ElementoCheckList through Gson. No
 * state is shared between the methods.
 */
package com.midavex.auxlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.midavex.clases.Entidades.ElementoCheckList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class Utils {

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into "dd-MM-yyyy HH:mm" by splitting on the space and the dashes
     * and keeping the first five characters of the time.
     */
    public static String parseaFecha(String dt) {
        String[] sFechaHora = dt.split(" ");
        String[] sFecha = sFechaHora[0].split("-");
        return sFecha[2] + "-" + sFecha[1] + "-" + sFecha[0] + " " + sFechaHora[1].substring(0, 5);
    }

    /**
     * Returns the raw bytes of the image re-encoded as JPEG at quality 80, or null when the Uri is
     * null. It also returns null when the file cannot be decoded, because the null Bitmap raises a
     * NullPointerException that is caught.
     */
    public static byte[] getBase64From(Uri rutaFoto) {
        if (rutaFoto == null)
            return null;

        Bitmap bMap;
        byte[] datos = null;

        try {
            bMap = BitmapFactory.decodeFile(rutaFoto.getPath());
            ByteArrayOutputStream baostream = new ByteArrayOutputStream();
            bMap.compress(Bitmap.CompressFormat.JPEG, 80, baostream);
            InputStream inputStream = new ByteArrayInputStream(baostream.toByteArray());
            datos = WebService.streamToBytes(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return datos;
    }

    private static File getArchivoSalida(Context context) {

        Date date = new Date();
        // The timestamp only prefixes the name. createTempFile appends its own unique digits, so
        // two calls in the same second still get distinct files.
        String fecha_hora = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(date);
        File directorio = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File f = null;

        try {
            f = File.createTempFile(fecha_hora, ".jpg", directorio);
        } catch (Exception e) {
            // On failure the file stays null
        }
        return f;
    }

    public static Uri getUriArchivoSalida(Context context) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.midavex.nfc.provider", getArchivoSalida(context));
        } else {
            uri = Uri.fromFile(getArchivoSalida(context));
        }

        return uri;
    }


    public static void enConstruccion(Context context) {
        Toast.makeText(context, "Elemento en desarrollo", Toast.LENGTH_LONG).show();
    }

    /**
     * Any exception is logged and the items parsed so far are returned, so an invalid string
     * yields an empty or partial list rather than null.
     */
    public static ArrayList<ElementoCheckList> getElementosFromJSON(String elementos) {
        ArrayList<ElementoCheckList> result  = new ArrayList<>();

        JSONArray arrayItems = null;
        try {
            arrayItems = new JSONArray(elementos);
            Gson gson = new GsonBuilder().create();

            for (int i=0;i<arrayItems.length();i++) {
                result.add(gson.fromJson(arrayItems.get(i).toString(), ElementoCheckList.class));
            }
        } catch (Exception e) {
            Log.e("JSON","Error parseando JSON -> " + e.getMessage());
        }

        return result;
    }
}
