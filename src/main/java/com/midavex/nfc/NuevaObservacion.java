/*
 * Builds and stores a field observation made of free text, two timestamps, the position known when
 * the screen opens, the current user, the last control point that user read, and up to four
 * photos. Each photo button opens a chooser offering the gallery or the camera, tagged with a
 * request code per slot. The result is re-encoded as a JPEG into the file behind that slot's Uri
 * and shown as a thumbnail. A cancelled or failed pick empties the slot. On submit, the filled
 * slots' Uris are joined with ';', the observation is saved through CAD, and a background task
 * runs CAD's observation pass while the screen closes.
 */
package com.midavex.nfc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.Utils;
import com.midavex.clases.Entidades.Lectura;
import com.midavex.clases.Entidades.Observacion;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class NuevaObservacion extends AppCompatActivity {

    // Vistas

    @BindView(R.id.scrollView)
    ScrollView scrollView;

    @BindView(R.id.btFoto)
    ImageView btFoto;
    @BindView(R.id.btFoto2)
    ImageView btFoto2;
    @BindView(R.id.btFoto3)
    ImageView btFoto3;
    @BindView(R.id.btFoto4)
    ImageView btFoto4;

    @BindView(R.id.linearFoto2)
    LinearLayout linearFoto2;
    @BindView(R.id.linearFoto3)
    LinearLayout linearFoto3;
    @BindView(R.id.linearFoto4)
    LinearLayout linearFoto4;

    private EditText editObservaciones;

    //Informacion a guardar

    private String textoObservaciones;
    /**
     * Both stay -999 when no position is available at creation; no valid latitude or longitude has
     * that value.
     */
    private double latitud;
    private double longitud;
    /**
     * Slot Uris are set as soon as a chooser opens for that slot and are cleared again by
     * cancelaFoto. Whatever is non-null at submit time is attached to the observation.
     */
    private Uri foto1, foto2, foto3, foto4;
    /**
     * Holds the last decoded bitmap; procesarFoto recycles it before decoding another.
     */
    private Bitmap bitmap;

    private File archivoFoto;
    /**
     * getCombinedPhotoUris builds its own local list of the same name, so this field is not what
     * gets attached to the observation.
     */
    private ArrayList<Uri> arrayImagenes;

    /**
     * onActivityResult subtracts 10 from the request code to get the slot number, so these must
     * stay 11 to 14 in slot order.
     */
    public static final int REQUEST_PICTURE_CAPTURE = 11;
    public static final int REQUEST_PICTURE_CAPTURE2 = 12;
    public static final int REQUEST_PICTURE_CAPTURE3 = 13;
    public static final int REQUEST_PICTURE_CAPTURE4 = 14;

    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_observacion);
        ButterKnife.bind(this);

        // The position is read once here and never refreshed, so a fix that arrives later is not
        // used.
        Location lugar = Menu_Principal.getPosicion();
        latitud = -999;
        longitud = -999;

        if (lugar != null) {
            latitud = lugar.getLatitude();
            longitud = lugar.getLongitude();
        }

        CAD cad = new CAD(this);
        inicializarLayout(cad);
    }

    private void inicializarLayout(CAD cad) {
        editObservaciones = findViewById(R.id.editTextObservaciones);

        arrayImagenes = new ArrayList<>();

        bitmap = null;
    }

    /**
     * Reads the text, takes the current time, looks up the user's last control point and saves
     * everything as one Observacion. It then starts the background task and closes the screen.
     */
    public void notificarObservaciones(View view) {
        CAD cad = new CAD(NuevaObservacion.this);
        textoObservaciones = editObservaciones.getText().toString();
        Date fecha = new Date();

        // The same instant is formatted twice, first in the device zone and then in GMT, and
        // setTimeZone must come between the two calls. For example, 12:00 local on a UTC+2 device
        // gives "…12:00:00" and then "…10:00:00".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateNow = sdf.format(fecha);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String dateNowGMT = sdf.format(fecha);

        Sesion instanciaSesion = Sesion.GetInstance(this);

        Lectura ultimoPP = cad.getUltimoPuntoControlLeido(instanciaSesion.getUser());

        Observacion observacionNueva = new Observacion(textoObservaciones, dateNow, dateNowGMT, latitud, longitud, instanciaSesion.getUser(), getCombinedPhotoUris(), ultimoPP);

        cad.guardaObservacion(observacionNueva);

        // Posted rather than shown directly, so the toast appears after this method returns, while
        // the activity is finishing.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.observacion_generada), Toast.LENGTH_SHORT).show();
            }
        });

        // The task outlives the activity; its onPostExecute calls finish again on an already
        // finishing activity.
        new TareaEnviarObservaciones().execute();
        finish();
    }

    /*
     * Método que recibe como parámetros el contexto, una image Uri y ruta real de la foto
     * para devolver la rotación que necesita la foto (toda la información está en el exif de la foto)
     */
    private int getCameraPhotoOrientation(Context context, Uri imageUri, String filePath) {
        // Stays 0 for normal orientation, for any other EXIF value such as a mirrored one, and
        // when reading the file throws.
        int result = 0;

        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(filePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @OnClick(R.id.btFoto)
    void nuevaFoto() {
        hacerFoto(1);
    }

    @OnClick(R.id.btFoto2)
    void nuevaFoto2() {
        hacerFoto(2);
    }

    @OnClick(R.id.btFoto3)
    void nuevaFoto3() {
        hacerFoto(3);
    }

    @OnClick(R.id.btFoto4)
    void nuevaFoto4() {
        hacerFoto(4);
    }

    /**
     * Before Android M, status keeps its initial 0, which equals PERMISSION_GRANTED, so older
     * devices always go ahead to the chooser.
     */
    public void hacerFoto(int nFoto) {
        int status = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            status = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        }

        if (status != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Para poder hacer fotos has de dar permisos a la app", Toast.LENGTH_LONG).show();
        } else {
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // If no output Uri can be obtained, the catch shows a toast and the slot keeps its
                // previous Uri.
                Uri photoUri = Utils.getUriArchivoSalida(this);
                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                //Elegir de dónde sacar la foto
                Intent getFromGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT, null);
                getFromGallery.setType("image/*");
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, getFromGallery);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Seleccionar imagen");
                // An nFoto outside 1–4 leaves request code 0 and sets no slot; onActivityResult
                // ignores code 0.
                int requestCodeElegido = 0;
                switch (nFoto) {
                    case 1:
                        requestCodeElegido = REQUEST_PICTURE_CAPTURE;
                        foto1 = photoUri;
                        break;
                    case 2:
                        requestCodeElegido = REQUEST_PICTURE_CAPTURE2;
                        foto2 = photoUri;
                        break;
                    case 3:
                        requestCodeElegido = REQUEST_PICTURE_CAPTURE3;
                        foto3 = photoUri;
                        break;
                    case 4:
                        requestCodeElegido = REQUEST_PICTURE_CAPTURE4;
                        foto4 = photoUri;
                        break;
                }
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera});
                chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(chooserIntent, requestCodeElegido);
            } catch (Exception e) {
                Toast.makeText(this, "No se ha encontrado la ruta para guardar la foto", Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results for other request codes belong to other flows and are left alone.
        if(requestCode != REQUEST_PICTURE_CAPTURE && requestCode != REQUEST_PICTURE_CAPTURE2 && requestCode != REQUEST_PICTURE_CAPTURE3 && requestCode != REQUEST_PICTURE_CAPTURE4)
            return;

        // For example, request code 13 becomes slot 3.
        int nFoto = requestCode - 10;
        procesarFoto(resultCode, nFoto, data);

    }

    private void procesarFoto(int resultCode, int nFoto, Intent data) {

        if (resultCode == RESULT_OK) {
            // Frees the previous bitmap's pixels before another is decoded, to limit memory use.
            if(bitmap != null){
                bitmap.recycle();
            }
            try{
                Uri selectedImage = null;
                switch (nFoto){
                    case 1:
                        selectedImage = foto1;
                        break;
                    case 2:
                        selectedImage = foto2;
                        break;
                    case 3:
                        selectedImage = foto3;
                        break;
                    case 4:
                        selectedImage = foto4;
                        break;
                }
                // Data with a Uri means an image was picked rather than shot (some camera apps
                // return an intent without one). It is re-encoded into the slot's file, so both
                // branches leave the image at the slot URI's path.
                if (data!=null && data.getData()!=null) {
                    Uri imageUri = data.getData();
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                    FileOutputStream out = new FileOutputStream(selectedImage.getPath());
                    // Quality 60 overwrites the slot's file, so the stored file is always this
                    // recompressed copy, not the original.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    out.close();
                    bitmap.recycle();
                }else{
                    // Camera branch: the camera app wrote to the slot Uri, and getPath() is used
                    // as a plain file path for both reading EXIF and rewriting the file.
                    this.getContentResolver().notifyChange(selectedImage, null);
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    int rotacion = this.getCameraPhotoOrientation(this, selectedImage, selectedImage.getPath());
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotacion);
                    // The pixels are rotated so the saved JPEG is upright without depending on the
                    // EXIF tag. A 90° turn of a 4000×3000 image gives 3000×4000.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    FileOutputStream out = new FileOutputStream(selectedImage.getPath());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    out.close();
                    bitmap.recycle();
                }
                // Only runs once the file has been rewritten, so the thumbnail shows the stored
                // version.
                setFoto(selectedImage, nFoto);
            } catch (Exception e) {
                // Any decoding or writing failure empties the slot, so a Uri whose file may be
                // missing or partial is not attached.
                Toast.makeText(this, getString(R.string.error_transformar), Toast.LENGTH_SHORT).show();
                Log.e("FOTOERROR", e.toString());
                cancelaFoto(nFoto);
            }
        } else if (resultCode == RESULT_CANCELED) {
            Log.e("FOTO", "El usuario ha cancelado la fotografía.");
            Toast.makeText(this, "El usuario ha cancelado la fotografía.", Toast.LENGTH_LONG).show();
            cancelaFoto(nFoto);
        } else {
            Log.e("FOTO", "Fallo al tomar la instantánea");
            Toast.makeText(this, "Fallo al tomar la instantánea.", Toast.LENGTH_LONG).show();
            cancelaFoto(nFoto);
        }
    }

    /**
     * The slot's Uri was set when the chooser opened: a photo cancelled, failed or not kept
     * leaves the slot empty, so it is not sent.
     */
    private void cancelaFoto(int foto){
        switch (foto){
            case 1: foto1 = null; break;
            case 2: foto2 = null; break;
            case 3: foto3 = null; break;
            case 4: foto4 = null; break;
        }
    }

    /**
     * Picasso scales the stored file to fit inside 600×600 while keeping its aspect ratio. A slot
     * number outside 1–4 loads nothing but still scrolls.
     */
    private void setFoto(Uri selectedImage, int layoutCompletar) {
        Log.i("FinalizarAviso", "selectedImage = " + selectedImage);
        //Vamos a dejar la imagen con el ancho y alto que queramos
        File imagenFinal = new File(selectedImage.getPath());
        switch (layoutCompletar){
            case 1:
                Picasso.get().load(imagenFinal).resize(600, 600).centerInside().into(btFoto);
                break;
            case 2:
                Picasso.get().load(imagenFinal).resize(600, 600).centerInside().into(btFoto2);
                break;
            case 3:
                Picasso.get().load(imagenFinal).resize(600, 600).centerInside().into(btFoto3);
                break;
            case 4:
                Picasso.get().load(imagenFinal).resize(600, 600).centerInside().into(btFoto4);
                break;
        }
        // Posted so the scroll happens after the layout pass that accounts for the new thumbnail.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }


    //Une las URIs de las fotos (hasta 4) separadas por ';'
    private String getCombinedPhotoUris() {
        // This local list shadows the field. Slots are taken in order 1 to 4 and empty ones are
        // skipped, so photos in slots 1 and 3 give "uri1;uri3", and no photos give an empty
        // string.
        ArrayList<Uri> arrayImagenes = new ArrayList<>();
        if (foto1 != null) {
            arrayImagenes.add(foto1);
        }
        if (foto2 != null) {
            arrayImagenes.add(foto2);
        }
        if (foto3 != null) {
            arrayImagenes.add(foto3);
        }
        if (foto4 != null) {
            arrayImagenes.add(foto4);
        }

        StringBuilder builder = new StringBuilder();
        int c = 0;
        for (Uri uri : arrayImagenes) {
            if (uri != null) {
                builder.append(uri.toString());
                // The separator is added after every item except the last, so the string has no
                // trailing ';'.
                if (c != arrayImagenes.size() - 1) {
                    builder.append(";");
                }
            }
            c++;
        }
        return builder.toString();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // textoObservaciones is only assigned in notificarObservaciones, so before a submit this
        // saves null rather than the field's current text.
        outState.putString("textoObservaciones", textoObservaciones);
        outState.putSerializable("arrayImagenes", arrayImagenes);
        // The slots' Uris: a photo whose result arrives after the screen is made anew is written
        // to them
        outState.putParcelable("foto1", foto1);
        outState.putParcelable("foto2", foto2);
        outState.putParcelable("foto3", foto3);
        outState.putParcelable("foto4", foto4);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The observation text and the photo slots' Uris are read back here.
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already run by now, so the position is read afresh rather than restored.
        if (savedInstanceState != null) {
            textoObservaciones = savedInstanceState.getString("textoObservaciones");
            foto1 = savedInstanceState.getParcelable("foto1");
            foto2 = savedInstanceState.getParcelable("foto2");
            foto3 = savedInstanceState.getParcelable("foto3");
            foto4 = savedInstanceState.getParcelable("foto4");
        }
    }

    /**
     * Calls cad.recorreObservaciones() off the main thread, then finishes the activity.
     */
    private class TareaEnviarObservaciones extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Uses its own CAD instance instead of sharing the one from notificarObservaciones.
            CAD cad = new CAD(NuevaObservacion.this);
            cad.recorreObservaciones();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finish();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {
        }
    }

}
