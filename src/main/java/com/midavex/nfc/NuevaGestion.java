/*
 * Builds a screen where the user writes a free-text detail for the incident whose id arrives in
 * the launching intent, attaches up to four files, and sends everything to a server. Attachments
 * come from the system document picker or from the camera, and both return through
 * onActivityResult. They are kept in one list, which the on-screen adapter and the send task also
 * use. The camera's output Uri must be stored before the camera starts, because procesarFoto reads
 * it back to rotate, recompress and attach the photo. Sending runs WebService.enviaGestion in a
 * background AsyncTask under a modal dialog, then closes the screen.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.midavex.auxlib.Utils;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.ArchivoAdjunto;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NuevaGestion extends AppCompatActivity {

    /**
     * Request code for the camera. It differs from the 1234 used for the document picker, so
     * onActivityResult can tell the two results apart.
     */
    private final int REQUEST_PICTURE_CAPTURE = 1;
    /**
     * The one list behind the adapter, the counter and the send task. The limit of four is checked
     * by addFichero and hacerFoto before anything is added.
     */
    private ArrayList<ArchivoAdjunto> adjuntos;
    /**
     * Set by hacerFoto before the camera starts and read by procesarFoto when the photo returns;
     * it is also saved with the instance state.
     */
    private Uri uricamara;
    /**
     * Last decoded photo, recycled before the next decode so two full-size bitmaps are not held at
     * once.
     */
    private Bitmap bitmap;
    private int idIncidencia;
    private AdaptadorAdjuntos adapter;
    private EditText editDetalles;
    private ListView listaAdjuntos;
    private TextView cantAdjuntos;
    private LinearLayout linearFoto, linearAdjuntar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_gestion);

        // The value falls to -1 when the extra is absent, and it is passed on unchanged to the
        // server call.
        idIncidencia = getIntent().getIntExtra("idIncidencia",-1);
        adjuntos = new ArrayList<>();
        listaAdjuntos= findViewById(R.id.listaAdjuntos);
        editDetalles= findViewById(R.id.editTextDetalle);
        cantAdjuntos= findViewById(R.id.textViewCantAdjuntos);
        linearAdjuntar= findViewById(R.id.btAdjuntarFichero);
        linearFoto= findViewById(R.id.btHacerFoto);
        // The adapter wraps this same list instance, so changing adjuntos and calling
        // notifyDataSetChanged is enough to refresh the rows.
        adapter = new AdaptadorAdjuntos(this, adjuntos);
        listaAdjuntos.setAdapter(adapter);
    }

    /**
     * The camera's output Uri and the attachments are kept when the screen is made anew (a
     * rotation, or while the camera is in front), so a photo arriving then is processed and added.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("uricamara", uricamara);
        // Two parallel lists are written, where index i of each describes the same attachment;
        // onRestoreInstanceState depends on that pairing.
        ArrayList<Uri> uris = new ArrayList<>();
        ArrayList<String> nombres = new ArrayList<>();
        for (ArchivoAdjunto adjunto : adjuntos) {
            uris.add(adjunto.getUri());
            nombres.add(adjunto.getNombre());
        }
        outState.putParcelableArrayList("uris", uris);
        outState.putStringArrayList("nombres", nombres);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        uricamara = savedInstanceState.getParcelable("uricamara");
        ArrayList<Uri> uris = savedInstanceState.getParcelableArrayList("uris");
        ArrayList<String> nombres = savedInstanceState.getStringArrayList("nombres");
        // onCreate has already created the empty list, so restored entries are appended to it; the
        // loop takes its length from uris and expects nombres to match, as onSaveInstanceState
        // writes them.
        for (int i = 0; i < uris.size(); i++) {
            adjuntos.add(new ArchivoAdjunto(uris.get(i), nombres.get(i)));
        }
        adapter.notifyDataSetChanged();
        // Recomputes the counter and the enabled state of the buttons for the restored count.
        actualizaPantalla();
    }

    public void addFichero(View vista){
        if(adjuntos.size()<4) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            startActivityForResult(intent, 1234);
        }else{
            Toast.makeText(this, "Ya ha llegado al maximo de 4 ficheros adjuntos",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked document is added only when the result is RESULT_OK and an Intent came back;
        // the camera case passes the result code on, so a cancelled photo adds nothing.
        switch (requestCode) {
            case 1234:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        ArchivoAdjunto adjunto= new ArchivoAdjunto(uri,getFileName(uri));
                        adjuntos.add(adjunto);
                        adapter.notifyDataSetChanged();
                        actualizaPantalla();
                    }
                }
                break;

            case REQUEST_PICTURE_CAPTURE:
                procesarFoto(resultCode);
                break;
        }
    }

    /**
     * Called after every add, removal or restore. The label shows, for example, "(3/4)"; at four
     * or more, both buttons are made unclickable and greyed, and below that their clickability and
     * selector background come back.
     */
    public void actualizaPantalla(){
        int cantidad = adjuntos.size();
        cantAdjuntos.setText("("+cantidad+"/4)");
        if(cantidad>=4){
            linearFoto.setClickable(false);
            linearAdjuntar.setClickable(false);
            linearFoto.setBackgroundColor(ContextCompat.getColor(this,R.color.color_disabled));
            linearAdjuntar.setBackgroundColor(ContextCompat.getColor(this,R.color.color_disabled));
        }else{
            linearFoto.setClickable(true);
            linearAdjuntar.setClickable(true);
            linearFoto.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_boton));
            linearAdjuntar.setBackground(ContextCompat.getDrawable(this, R.drawable.selector_boton));
        }

    }

    /**
     * For a content Uri, the name is the DISPLAY_NAME of the provider's first row. Otherwise, or
     * when that yields null, it is the text after the last '/' of the path, so a path ending
     * "/fotos/IMG_1.jpg" gives "IMG_1.jpg"; any exception falls back to the Uri's last path
     * segment.
     */
    public String getFileName(Uri uri) {
        String result = null;
            try{
                if (uri.getScheme().equals("content")) {
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if (result == null) {
                    result = uri.getPath();
                    int cut = result.lastIndexOf('/');
                    if (cut != -1) {
                        result = result.substring(cut + 1);
                    }
                }
            }catch (Exception e){
                result = uri.getLastPathSegment();
            }
        return result;
    }

    /**
     * Click handler for the camera. uricamara is assigned before the camera starts so the result
     * can find the file, and a failure to get the output Uri or to start the camera shows a toast.
     */
    public void hacerFoto(View v){

        if(adjuntos.size()<4) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                uricamara = Utils.getUriArchivoSalida(this);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uricamara);
                startActivityForResult(takePictureIntent, REQUEST_PICTURE_CAPTURE);
            }catch(Exception e){
                Toast.makeText(this, "No se ha encontrado la ruta para guardar la foto", Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(this, "Ya ha llegado al maximo de 4 ficheros adjuntos",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns 90, 180 or 270 for the three EXIF rotation tags and 0 for any other tag or any read
     * error. Only imagePath is read for EXIF; imageUri is used just for the change notification.
     */
    private int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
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
     * On RESULT_OK, decodes the photo at uricamara, turns it by its EXIF angle and writes it back
     * to the same path as a quality-60 JPEG. It then adds that file as an attachment, and any
     * failure shows a toast with nothing added.
     */
    private void procesarFoto(int resultCode) {
        if (resultCode == RESULT_OK) {
            // Frees the bitmap from a previous photo before a new one is decoded into the field.
            if (bitmap != null) {
                bitmap.recycle();
            }
            try {
                getContentResolver().notifyChange(uricamara, null);
                ContentResolver cr = getContentResolver();
                bitmap = MediaStore.Images.Media.getBitmap(cr, uricamara);
                // uricamara.getPath() is used as a filesystem path, both here for EXIF and below
                // for the output stream.
                int orientation = getCameraPhotoOrientation(this, uricamara, uricamara.getPath());
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                // With a ROTATE_90 tag the matrix turns the image 90 degrees, so a 4000x3000
                // bitmap comes out 3000x4000; filter true smooths the resampling.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                // Overwrite the captured file with the rotated, compressed image
                FileOutputStream outStream = new FileOutputStream(uricamara.getPath()
                );
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outStream);
                outStream.close();
                bitmap.recycle();

                // The attachment's name comes from the same Uri through getFileName.
                ArchivoAdjunto adjunto= new ArchivoAdjunto(uricamara,getFileName(uricamara));
                adjuntos.add(adjunto);
                adapter.notifyDataSetChanged();
                actualizaPantalla();

            } catch (Exception e) {
                Toast.makeText(this, getString(R.string.error_transformar),
                        Toast.LENGTH_SHORT).show();
                Log.e("Camera", e.toString());
            }
        }
    }

    /**
     * Click handler that passes the current text and the activity's own attachment list to the
     * task.
     */
    public void enviarGestion(View v){
        new NuevaGestion.TareaEnviarGestion(idIncidencia,editDetalles.getText().toString(),adjuntos).execute();

    }

    /**
     * The constructor runs on the calling thread and fixes the time and position once.
     * onPreExecute shows the dialog, doInBackground makes the network call off the main thread,
     * and onPostExecute closes the screen.
     */
    private class TareaEnviarGestion extends AsyncTask<Void, Void, Integer> {

        private int idIncid;
        private String detalles;
        private String fecha;
        private double latitud, longitud;
        private ArrayList<ArchivoAdjunto> adjuntos;
        protected ProgressDialog dialogoWait;

        public TareaEnviarGestion(int idIncidencia, String detalles, ArrayList<ArchivoAdjunto> adjuntos) {
            Date fechaActual = new Date();
            // Local time to the second in 24-hour form, taken when the task is built rather than
            // when it runs.
            SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fecha = formateador.format(fechaActual);
            Location posicion = Menu_Principal.getPosicion();
            double latitud, longitud;
            // -999 is kept for both coordinates when Menu_Principal.getPosicion returns null; it
            // lies outside every valid latitude and longitude.
            latitud = -999;
            longitud = -999;
            if (posicion != null) {
                latitud = posicion.getLatitude();
                longitud = posicion.getLongitude();
            }
            this.idIncid = idIncidencia;
            this.detalles = detalles;
            this.fecha = fecha;
            this.latitud = latitud;
            this.longitud = longitud;
            this.adjuntos=adjuntos;
        }

        @Override
        protected Integer doInBackground(Void... nada) {
            // The integer from enviaGestion only reaches onPostExecute, which does not look at it.
            return new WebService(NuevaGestion.this).enviaGestion(idIncid, detalles, fecha, latitud, longitud,adjuntos);
        }

        @Override
        protected void onPreExecute() {

            // Indeterminate dialog, shown on the main thread before the background call starts.
            dialogoWait = ProgressDialog.show(NuevaGestion.this,
                    "Por favor, espere", "Contactando con el servidor...", true);


        }

        @Override
        protected void onPostExecute(Integer resul) {

            // Exceptions from dismiss are swallowed, and finish() closes the screen whatever the
            // result was.
            if (dialogoWait != null && dialogoWait.isShowing()) {
                try {
                    dialogoWait.dismiss();
                } catch (Exception e) {
                }
            }
            finish();

        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

    }

    /**
     * Draws each attachment from R.layout.fichero over the same list the activity holds, so a
     * removal here also changes what is sent.
     */
    class AdaptadorAdjuntos extends ArrayAdapter {

        Activity context;
        ArrayList<ArchivoAdjunto> adjuntos;

        AdaptadorAdjuntos(Activity context,ArrayList<ArchivoAdjunto> adjuntos) {
            super(context, R.layout.fichero,adjuntos);
            this.context = context;
            this.adjuntos = adjuntos;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is given; everything below is set again on each
            // call, because a reused row still holds the previous item's state.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fichero, parent, false);
            }

            ImageView icono = convertView.findViewById(R.id.icono);
            TextView lbNombre = convertView.findViewById(R.id.lbNombre);
            ImageButton btEliminar=convertView.findViewById(R.id.btEliminar);
            ImageButton btVer=convertView.findViewById(R.id.btVer);

            btEliminar.setVisibility(View.VISIBLE);
            btEliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one captured when this row was last bound; the listener is
                    // replaced on every bind, so it matches the row's current item.
                    adjuntos.remove(position);
                    adapter.notifyDataSetChanged();
                    actualizaPantalla();
                }
            });
            btVer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArchivoAdjunto adjunto = (ArchivoAdjunto) adapter.getItem(position);
                    ContentResolver cr = getContentResolver();
                    Uri uri = adjunto.getUri();
                    if (uri != null) {
                        // file:// URIs must be exposed through the FileProvider
                        if ("file".equals(uri.getScheme())) {
                            File fichero = new File(uri.getPath());
                            uri = FileProvider.getUriForFile(
                                    NuevaGestion.this,
                                    "com.midavex.nfc.provider", fichero);
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The MIME type is asked of the ContentResolver for the Uri being opened,
                        // the provider one for files.
                        intent.setDataAndType(uri,cr.getType(uri));
                        // Lets the viewing app read the content or provider Uri it is given.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(NuevaGestion.this, "No se puede abrir el fichero", Toast.LENGTH_LONG).show();
                        }

                    }
                }
            });
            ArchivoAdjunto adjunto=adjuntos.get(position);
            lbNombre.setText(adjunto.getNombre());
            // Only the piece after the first dot is compared, and case counts: "informe.pdf" gives
            // "pdf" and the text icon, "foto.final.jpg" gives "final" and the default text icon,
            // and a name with no dot gets no icon.
            String[] nombrecortado= adjunto.getNombre().split("\\.");

            if(nombrecortado.length>1){
                switch(nombrecortado[1]){
                    case "jpg":
                    case "png":
                    case "jpeg":
                    case "bmp":
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_photo_camera_24));
                        break;
                    case "xls":
                    case "xlsx":
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_analytics_24));
                        break;
                    case "docx":
                    case "doc":
                    case "odt":
                    case "pdf":
                    default:
                        icono.setImageDrawable(getResources().getDrawable(R.drawable.baseline_text_snippet_24));

                }
                // The same tint is applied to whichever of the three icons was chosen.
                icono.setColorFilter(ContextCompat.getColor(NuevaGestion.this, R.color.color_primary_dark));
            }else{
                // A recycled row keeps no icon or tint of the attachment it showed before
                icono.setImageDrawable(null);
                icono.clearColorFilter();
            }

            // Even rows get the alternate background colour to give a striped list; odd ones none,
            // also when their view was recycled from an even row.
            if(position%2 == 0){
                try {
                    // Any exception while setting the stripe colour is ignored, and the row keeps
                    // whatever background it had.
                    convertView.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_fondo, null));
                }catch (Exception e){}
            }else{
                convertView.setBackground(null);
            }

            return (convertView);
        }
    }

}
