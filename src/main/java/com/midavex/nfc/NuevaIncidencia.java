/*
 * Screen for reporting an incident. The user picks a type and then a specific incident from two
 * linked spinners, types a note, may mark it urgent and can attach up to four photos taken with
 * the camera or picked as documents. When the send action fires, notificarIncidencia decides
 * whether to ask about linking the incident to the current point, fills textoIncidencia and
 * idTipoIncidencia, and calls enviarIncidencia. That method stores an Incidencia through CAD,
 * starts a background pass over stored incidents and closes the screen. Photo slots 1 to 4 share
 * the foto1..foto4 fields: hacerFoto sets a slot's target URI, and onActivityResult routes the
 * result to procesarFoto, which either writes the file and previews it via setFoto or clears the
 * slot with cancelaFoto.
 */
package com.midavex.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Picasso;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Utils;
import com.midavex.clases.AdaptadorIncidencia;
import com.midavex.clases.AdaptadorTiposIncidencia;
import com.midavex.clases.Entidades.Incid;
import com.midavex.clases.Entidades.Incidencia;
import com.midavex.clases.Entidades.Punto;
import com.midavex.clases.Entidades.PuntoActual;
import com.midavex.clases.Entidades.TipoIncidencia;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads its inputs once from the launching Intent. CAD objects are created where needed, always
 * with the same imei and user, rather than kept in a field.
 */
public class NuevaIncidencia extends AppCompatActivity {

    /**
     * Request codes for the four photo slots. onActivityResult maps each code back to slot 1..4,
     * so the codes must stay distinct.
     */
    public final static int REQUEST_PICTURE_CAPTURE = 11;
    public static final int REQUEST_PICTURE_CAPTURE2 = 12;
    public static final int REQUEST_PICTURE_CAPTURE3 = 13;
    public static final int REQUEST_PICTURE_CAPTURE4 = 14;
    private String imei;
    private String textoIncidencia;
    private int idTipoIncidencia;
    private String user;
    private Spinner spinnerIncidencia;
    private EditText editIncidencia;
    private PuntoActual puntoActual;
    /**
     * Set only by the link dialog's buttons. enviarIncidencia reads it to decide whether the
     * point's tag and id go into the record.
     */
    private boolean ligarPunto;
    private ArrayList<Uri> arrayImagenes;

    /**
     * Stored in the record as 0 or 1. It becomes 1 when the checkbox is ticked at send time.
     */
    private int urgente;
    private CheckBox cbUrgente;
    /**
     * -999 for both coordinates marks an unknown position.
     */
    private double latitud;
    private double longitud;
    /**
     * 0 when the Intent has no such extra. A non-zero value enables the link logic in
     * notificarIncidencia.
     */
    private long clienteActual;
    /**
     * Client stored with the record. It is clienteActual when the chosen incident allows linking,
     * 0 when it does not, and stays at its default 0 when there is no current client.
     */
    private long clienteIncidencia;
    private String puntoId;

    private AdaptadorTiposIncidencia dataAdapterTipos;
    /**
     * One target URI per photo slot. Null means the slot has nothing to send; getCombinedPhotoUris
     * joins the non-null ones.
     */
    private Uri foto1, foto2, foto3, foto4, videoUri;
    /**
     * Most recent decoded image, recycled after each write in procesarFoto.
     */
    private Bitmap bitmap;
    /**
     * Created on the thread that builds the activity, so posted Runnables run on the UI thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Injected by ButterKnife.bind in onCreate. The spinners, text box and checkbox are looked up
     * by findViewById in inicializarLayout instead.
     */
    @BindView(R.id.scrollView) ScrollView scrollView;
    @BindView(R.id.btFoto) ImageView btFoto;
    @BindView(R.id.btFoto2) ImageView btFoto2;
    @BindView(R.id.btFoto3) ImageView btFoto3;
    @BindView(R.id.btFoto4) ImageView btFoto4;
    /**
     * setFoto makes the next slot's row visible once a slot is filled, so slots are revealed one
     * at a time.
     */
    @BindView(R.id.linearFoto2) LinearLayout linearFoto2;
    @BindView(R.id.linearFoto3) LinearLayout linearFoto3;
    @BindView(R.id.linearFoto4) LinearLayout linearFoto4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_incidencia);
        // Must run after setContentView so that the annotated views already exist in the layout.
        ButterKnife.bind(this);
        Intent i = getIntent();
        imei = i.getStringExtra("imei");
        user = i.getStringExtra("user");
        puntoActual = (PuntoActual) i.getSerializableExtra("puntoActual");
        // A value of 0 means no current client, which skips the link prompt entirely.
        clienteActual = i.getLongExtra("clienteActual", 0);
        ligarPunto = false;
        urgente = 0;
        Location location = i.getParcelableExtra("posicion");

        puntoId = i.getStringExtra("puntoId");
        // Sentinel kept when the Intent carries no 'posicion' Location.
        latitud = -999;
        longitud = -999;
        if(location != null) {
            latitud = location.getLatitude();
            longitud = location.getLongitude();
        }

        inicializarLayout(new CAD(this, imei, user));
    }

    /**
     * Fills the type spinner from CAD and rebuilds the incident spinner's adapter on every type
     * selection, so spinnerIncidencia always lists the incidents of the type currently shown. The
     * CAD passed in is captured by the listener and reused for each lookup.
     */
    private void inicializarLayout(CAD cad) {

        Spinner spinnerTipoIncidencia = (Spinner) findViewById(R.id.spinnerTipoIncidencia);
        spinnerIncidencia = (Spinner) findViewById(R.id.spinnerIncidencia);
        editIncidencia = (EditText) findViewById(R.id.editTextIncidencia);
        cbUrgente = (CheckBox) findViewById(R.id.cbUrgente);

        dataAdapterTipos = new AdaptadorTiposIncidencia(this, cad.getTiposIncidencia());

        spinnerTipoIncidencia.setAdapter(dataAdapterTipos);
        spinnerTipoIncidencia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes the same list the adapter was built from, so the
                // TipoIncidencia at that position supplies the id for the incident query.
                ArrayList<Incid> incidencias = cad.getIncidenciasTipo(((TipoIncidencia) dataAdapterTipos.getTipos().get(position)).getId());
                AdaptadorIncidencia dataAdapterIncidencia = new AdaptadorIncidencia(NuevaIncidencia.this, incidencias);
                spinnerIncidencia.setAdapter(dataAdapterIncidencia);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With no type selected, the incidents for type id 0 are listed.
                AdaptadorIncidencia dataAdapterIncidencia = new AdaptadorIncidencia(NuevaIncidencia.this, cad.getIncidenciasTipo(0));
                spinnerIncidencia.setAdapter(dataAdapterIncidencia);
            }
        });

        arrayImagenes = new ArrayList<>();

        // Inicializamos variables
        videoUri = null;
        bitmap = null;
    }

    /**
     * Send handler. Three paths lead to enviarIncidencia. With no current client it sends directly
     * without touching ligarPunto. With a client but a non-linkable incident it sends with
     * clienteIncidencia 0. With a linkable incident it sets clienteIncidencia and shows a Yes/No
     * dialog that sets ligarPunto before sending. Every path sets textoIncidencia and
     * idTipoIncidencia, using -1 when no incident is selected.
     */
    public void notificarIncidencia(View view) {
        // Se lanza un diálogo consultando si se quiere ligar al último punto,
        // dependiendo del tipo de incidencia.
        String textoDialogo = getResources().getString(R.string.ligar_ult_punto);

        // The checkbox is read once, at send time. An unticked box leaves urgente at its current
        // value, which is 0 after onCreate.
        if(cbUrgente.isChecked()) {
            urgente = 1;
        }
        CAD cad = new CAD(this, imei, user);
        if(clienteActual != 0){
            // Looks up the current point by tag and family to name it in the prompt. A missing
            // point or an empty name keeps the generic ligar_ult_punto text.
            Punto p = cad.getPuntoTag(puntoActual.getTag(), puntoActual.getFamilia());
            String nombre = (p != null) ? p.getNombre() : "";
            if(!nombre.equals(""))
                textoDialogo = "¿" + getResources().getString(R.string.ligar_punto) + " '" + nombre + "'?";

            // Captured before the dialog opens, so the "yes" branch uses the position selected at
            // click time. With nothing selected (-1) the incident is sent unlinked.
            final int posi = spinnerIncidencia.getSelectedItemPosition();
            // The dialog appears only when the selected Incid has getLigarPunto() == 1. Any other
            // value falls through to the unlinked send below.
            if(posi >= 0 && ((Incid) spinnerIncidencia.getAdapter().getItem(posi)).getLigarPunto() == 1) {
                // Set before the dialog, so both Yes and No store the current client with the
                // record; only ligarPunto differs between them.
                clienteIncidencia = clienteActual;
                // Not cancelable, so the user must press Yes or No, and each button ends in
                // enviarIncidencia.
                new AlertDialog.Builder(this)
                        .setMessage(textoDialogo)
                        .setTitle("Ligar incidencia")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setCancelable(false)
                        .setPositiveButton(R.string.si,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                        // Tells enviarIncidencia to attach the current point's tag
                                        // and, if CAD finds the point, its id.
                                        ligarPunto = true;
                                        textoIncidencia = editIncidencia.getText().toString();
                                        if(posi >= 0) {
                                            idTipoIncidencia = ((Incid) spinnerIncidencia.getAdapter().getItem(posi)).getId();
                                        }
                                        else
                                            idTipoIncidencia = -1;
                                        enviarIncidencia();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.no,
                                new DialogInterface.OnClickListener(){

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                        ligarPunto = false;
                                        textoIncidencia = editIncidencia.getText().toString();
                                        // Unlike the Yes branch, this reads the selection at the
                                        // moment No is pressed.
                                        final int posiActual = spinnerIncidencia.getSelectedItemPosition();
                                        if(posiActual >= 0) {
                                            idTipoIncidencia = ((Incid) spinnerIncidencia.getAdapter().getItem(posiActual)).getId();
                                        }
                                        else
                                            idTipoIncidencia = -1;
                                        enviarIncidencia();
                                    }
                                }
                        )
                        .show();
            }else{
                // The incident does not allow linking, so it is stored without a client.
                clienteIncidencia = 0;
                textoIncidencia = editIncidencia.getText().toString();
                if(posi >= 0) {
                    idTipoIncidencia = ((Incid) spinnerIncidencia.getAdapter().getItem(posi)).getId();
                }
                else
                    idTipoIncidencia = -1;
                enviarIncidencia();
            }
        }
        else {
            // No current client: clienteIncidencia keeps its default 0.
            textoIncidencia = editIncidencia.getText().toString();
            int posi = spinnerIncidencia.getSelectedItemPosition();
            if(posi >= 0) {
                idTipoIncidencia = ((Incid) spinnerIncidencia.getAdapter().getItem(posi)).getId();
            }
            else
                idTipoIncidencia = -1;
            enviarIncidencia();
        }

    }

    // Recupero orientación para corregir por si hacen la foto en horizontal...
    private int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // Defaults to ORIENTATION_NORMAL when the tag is absent, which leaves rotate at 0.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Each button opens the picker for its own slot number.
     */
    @OnClick(R.id.btFoto)void nuevaFoto(){hacerFoto(1);}
    @OnClick(R.id.btFoto2)void nuevaFoto2(){hacerFoto(2);}
    @OnClick(R.id.btFoto3)void nuevaFoto3(){hacerFoto(3);}
    @OnClick(R.id.btFoto4)void nuevaFoto4(){hacerFoto(4);}

    /**
     * Starts a chooser for slot foto (1-4). The main option is a document picker for images, and
     * the camera capture intent is added as an extra option; both point at a fresh output file.
     * The slot's field is set to that file's URI before launch, so procesarFoto knows where to
     * write whatever comes back. On API 23+ without CAMERA permission it only shows a toast and
     * returns, without requesting the permission.
     */
    public void hacerFoto(int foto){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                Toast.makeText(this, "Para poder hacer fotos has de dar permisos a la app", Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent intPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // If creating the output file throws, the catch below runs before the switch, so no
            // slot changes and nothing is launched.
            Uri photoURI = Utils.getUriArchivoSalida(this);
            intPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            // Photo gallery
            Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT, null);
            pickIntent.setType("image/*");

            // Chooser of filesystem options.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, pickIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Seleccionar imagen");

            int num_imagen;
            // Stores the target URI in the slot and picks its request code. For example, foto 3
            // stores photoURI in foto3 and uses code 13. An out-of-range slot stores nothing and
            // launches with code 0, which onActivityResult does not route.
            switch (foto){
                case 1: foto1 = photoURI; num_imagen = REQUEST_PICTURE_CAPTURE; break;
                case 2: foto2 = photoURI; num_imagen = REQUEST_PICTURE_CAPTURE2; break;
                case 3: foto3 = photoURI; num_imagen = REQUEST_PICTURE_CAPTURE3; break;
                case 4: foto4 = photoURI; num_imagen = REQUEST_PICTURE_CAPTURE4; break;
                default: num_imagen = 0;
            }

            // Add the camera options.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {intPhoto});

            // Define camera output.
            chooserIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(chooserIntent, num_imagen);
        } catch (Exception e) {
            Toast.makeText(this, "No se ha encontrado la ruta para guardar la foto",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICTURE_CAPTURE:
                procesarFoto(resultCode, 1, data);
                break;
            case REQUEST_PICTURE_CAPTURE2:
                procesarFoto(resultCode, 2, data);
                break;
            case REQUEST_PICTURE_CAPTURE3:
                procesarFoto(resultCode, 3, data);
                break;
            case REQUEST_PICTURE_CAPTURE4:
                procesarFoto(resultCode, 4, data);
                break;
        }
    }

    /**
     * A result Intent with a data Uri is treated as a gallery pick: the picked image is re-encoded
     * as JPEG at quality 60 into the slot's file, with no rotation. Otherwise the camera wrote
     * straight to the slot's file: it is rotated by its EXIF orientation and overwritten at
     * the same quality. Any failure or cancellation clears the slot, so its URI is not attached.
     */
    private void procesarFoto(int resultCode, int foto, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Frees the previously decoded bitmap before a new one is loaded.
            if (bitmap != null) bitmap.recycle();
            try {
                // Stays null for an unknown slot or a cleared slot. getPath below then throws, and
                // the catch clears the slot.
                Uri photoURI = null;
                switch (foto){
                case 1: photoURI = foto1; break;
                case 2: photoURI = foto2; break;
                case 3: photoURI = foto3; break;
                case 4: photoURI = foto4; break;}

                // Some camera apps return an intent without a Uri: that is a camera photo too.
                if(data != null && data.getData() != null) {
                    //URI "content://"
                    Uri selectedImage = data.getData();

                    // Decodes the picked content at full size. The JPEG written next replaces
                    // whatever the slot's output file held.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
                    //Save to internal memory URI "file://"
                    FileOutputStream out = new FileOutputStream(photoURI.getPath());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    out.close();
                    bitmap.recycle();
                }
                else {
                    // Notificar a la galería que se ha agregado una imagen
                    getContentResolver().notifyChange(photoURI, null);

                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoURI);

                    // Corrijo orientación foto
                    int orientation = getCameraPhotoOrientation(this, photoURI, photoURI.getPath());
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    // For 90 or 270 degrees the width and height swap, so a 4000x3000 photo
                    // becomes 3000x4000. For 0 degrees the copy keeps the same size.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    FileOutputStream out = new FileOutputStream(photoURI.getPath());
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    out.close();
                    bitmap.recycle();
                }
                // Reached only after a successful write, so the preview shows the saved file.
                setFoto(photoURI, foto);
            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_transformar), Toast.LENGTH_SHORT).show();
                Log.e("FOTOERROR", e.toString());
                cancelaFoto(foto);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // User cancelled the image capture
            Log.e("FOTO", "El usuario ha cancelado la fotografía.");
            Toast.makeText(this, "El usuario ha cancelado la fotografía.",
                    Toast.LENGTH_LONG).show();
            cancelaFoto(foto);
        } else {
            // Image capture failed, advise user
            Log.e("FOTO", "Fallo al tomar la instantánea");
            Toast.makeText(this, "Fallo al tomar la instantánea.",
                    Toast.LENGTH_LONG).show();
            cancelaFoto(foto);
        }
    }
    /**
     * Clears the URI of slot 1-4 so that getCombinedPhotoUris skips it. The file, the preview
     * image and any revealed rows are left as they are.
     */
    public void cancelaFoto (int foto){
        switch (foto){
            case 1: foto1 = null; break;
            case 2: foto2 = null; break;
            case 3: foto3 = null; break;
            case 4: foto4 = null; break;
        }
    }

    /**
     * Loads the saved file into the slot's button as a preview that fits within 600x600, and
     * reveals the next slot's row; slot 4 has no next row. Picasso loads asynchronously, so the
     * image may appear after this method returns.
     */
    private void setFoto(Uri photoURI, int foto) {

        Log.i("FinalizarAviso", "selectedImage = " + photoURI);
        File file = new File(photoURI.getPath());
        switch (foto){
            case 1: Picasso.get().load(file).resize(600, 600).centerInside().into(btFoto);
                linearFoto2.setVisibility(View.VISIBLE); break;
            case 2: Picasso.get().load(file).resize(600, 600).centerInside().into(btFoto2);
                linearFoto3.setVisibility(View.VISIBLE); break;
            case 3: Picasso.get().load(file).resize(600, 600).centerInside().into(btFoto3);
                linearFoto4.setVisibility(View.VISIBLE); break;
            case 4: Picasso.get().load(file).resize(600, 600).centerInside().into(btFoto4); break;
        }

        // Hace scroll hasta abajo del todo en un post posterior a la actualización del layout.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Runs CAD.recorreIncidencias with its own CAD on a background thread, then calls finish on
     * the UI thread.
     */
    private class TareaEnviarIncidencias extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... lista) {
            CAD cadenaADatos = new CAD(NuevaIncidencia.this, imei, user);
            cadenaADatos.recorreIncidencias();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... lista) {

        }

        @Override
        protected void onPostExecute(Void lista) {
            finish();
        }

        @Override
        protected void onPreExecute() {}
        @Override
        protected void onCancelled() {}
    }

    /**
     * Builds the incident from the fields prepared by notificarIncidencia, stores it through CAD,
     * starts TareaEnviarIncidencias and closes the screen at once. Both timestamps are formatted
     * from the same Date, so they describe the same instant. For example, a device at UTC+2 at
     * 10:00:00 gives a creation time of 10:00:00 and a UTC time of 08:00:00 with the same pattern.
     */
    private void enviarIncidencia() {
        // Re-reads the text box, overwriting the value the caller stored.
        textoIncidencia = editIncidencia.getText().toString();
        // Uses the application context, so the toast is not tied to this activity, which finishes
        // at the end of this method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.incidencia_generada), Toast.LENGTH_SHORT).show();
            }
        });
        Date now = new Date();
        SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String fechaCreacion = sdfLocal.format(now);
        // Fecha UTC
        SimpleDateFormat sdfUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Yields GMT; TimeZone.getTimeZone also falls back to GMT for any id it does not
        // recognise.
        sdfUtc.setTimeZone(TimeZone.getTimeZone("gmt"));
        String fechaUtc = sdfUtc.format(now);
        // Siempre se guarda y luego se envía.
        CAD cad = new CAD(this, imei, user);
        cad.getUltimoPuntoControlLeido(user);
        String tag = "";
        // This local value shadows the String field of the same name. It stays -1 and the tag
        // stays "" unless the user chose to link; a point not found locally keeps -1 with its tag.
        long puntoId = -1;
        if(ligarPunto && clienteActual > 0) {
            tag = puntoActual.getTag();
            Punto punto = cad.getPuntoTag(puntoActual.getTag(), puntoActual.getFamilia());
            if(punto != null)
                puntoId = punto.getId();
        }
        // Family 0 when no current point was passed in.
        int familia = 0;
        if(puntoActual != null)
            familia = puntoActual.getFamilia();
        // Argument order must match the Incidencia constructor: type, text, local time, UTC time,
        // latitude, longitude, user, joined photo URIs, tag, family, urgency, client and point id.
        cad.guardaIncidencia(new Incidencia(this.idTipoIncidencia,
                this.textoIncidencia,
                fechaCreacion,
                fechaUtc,
                this.latitud,
                this.longitud,
                this.user,
                getCombinedPhotoUris(),
                tag,
                familia,
                urgente,
                clienteIncidencia,
                puntoId), true);
        // The record is written before the background task starts.
        new TareaEnviarIncidencias().execute();
        finish();
    }

    /**
     * Joins the non-null slot URIs in slot order with ';' and no trailing separator, and returns
     * an empty string when no slot is set. Nulls are filtered while the list is built, so indexes
     * stay contiguous: filled slots 1 and 3 give "uri1;uri3".
     */
    private String getCombinedPhotoUris(){
        String combinedPhotoUris = "";
        ArrayList<Uri> photoUris = new ArrayList<>();
        if (foto1 != null)
            photoUris.add(foto1);
        if (foto2 != null)
            photoUris.add(foto2);
        if (foto3 != null)
            photoUris.add(foto3);
        if (foto4 != null)
            photoUris.add(foto4);

        int i = 0;
        StringBuilder sb = new StringBuilder();
        for (Uri uri : photoUris) {
            // This check always passes, since nulls were filtered above. The separator test
            // depends on that to avoid a trailing ';'.
            if (uri != null) {
                sb.append(uri.toString());
                if (i != photoUris.size() - 1) {
                    sb.append(";");
                }
            }
            i++;
        }
        combinedPhotoUris = sb.toString();

        return combinedPhotoUris;
    }

    /**
     * Only the text, the type id, arrayImagenes and the photo slots' URIs are written. Location and
     * flags are not kept across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("textoIncidencia", textoIncidencia);
        outState.putInt("idTipoIncidencia", idTipoIncidencia);
        outState.putSerializable("arrayImagenes", arrayImagenes);
        outState.putParcelable("foto1", foto1);
        outState.putParcelable("foto2", foto2);
        outState.putParcelable("foto3", foto3);
        outState.putParcelable("foto4", foto4);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            textoIncidencia = savedInstanceState.getString("textoIncidencia");
            idTipoIncidencia = savedInstanceState.getInt("idTipoIncidencia");
            foto1 = savedInstanceState.getParcelable("foto1");
            foto2 = savedInstanceState.getParcelable("foto2");
            foto3 = savedInstanceState.getParcelable("foto3");
            foto4 = savedInstanceState.getParcelable("foto4");
        }
    }
}
