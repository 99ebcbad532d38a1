/*
 * Runs the screen that closes the Acuda passed in the "aviso" extra. The user may attach up to
 * four photos, must write observations, then presses OK. If the Acuda requires a tag, NFC
 * foreground dispatch waits for a tag whose point matches it and then asks about a signature;
 * otherwise it goes straight to FirmasActivity. Signature and photo results return through
 * onActivityResult. finalizarAcuda then uploads observations, non-null photo slots and signatures
 * in TareaFinalizarAcuda, and on success marks the Acuda finished locally. The photo slot Uris,
 * the signature list and the two progress dialogs are state shared across these callbacks.
 */
package com.midavex.nfc;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Utils;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Entidades.Acuda;
import com.midavex.clases.Entidades.Firma;
import com.midavex.clases.Entidades.Punto;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class FinalizarAviso extends AppCompatActivity {

    public static final int REQUEST_FIRMA = 1;
    /**
     * Codes 11 to 14 are the request codes for photo slots 1 to 4; hacerFoto picks the code and
     * onActivityResult maps it back to its slot.
     */
    public static final int REQUEST_PICTURE_CAPTURE = 11;
    public static final int REQUEST_PICTURE_CAPTURE2 = 12;
    public static final int REQUEST_PICTURE_CAPTURE3 = 13;
    public static final int REQUEST_PICTURE_CAPTURE4 = 14;

    /**
     * Enabled for foreground dispatch in esperarNFC; disabled after a matching tag is read or on
     * back.
     */
    private NfcAdapter  mAdapter;
    private Acuda acuda;
    /**
     * Holds the last decoded photo; procesarFoto recycles it before decoding the next one.
     */
    private Bitmap bitmap;
    /**
     * Signatures from FirmasActivity. It stays null until that result arrives and is passed
     * unchanged to the upload task, so a close without signatures sends null.
     */
    private ArrayList<Firma> firmas;
    /**
     * dialogoTag is shown while waiting for a tag and dismissed on a match or mismatch;
     * dialogoWait covers the upload.
     */
    private ProgressDialog dialogoWait, dialogoTag;
    private String firmaUri;
    /**
     * Output Uris of photo slots 1 to 4. Each is set when its chooser opens and cleared by
     * cancelaFoto on failure; only non-null slots are sent.
     */
    private Uri foto1, foto2, foto3, foto4, foto5;

    @BindView (R.id.btFoto) ImageView btFoto;
    @BindView (R.id.btFoto2) ImageView btFoto2;
    @BindView (R.id.btFoto3) ImageView btFoto3;
    @BindView (R.id.btFoto4) ImageView btFoto4;

    /**
     * Shown one at a time by setFoto, so the next photo button appears only once the previous slot
     * has a picture.
     */
    @BindView (R.id.linearFoto2) LinearLayout linearFoto2;
    @BindView (R.id.linearFoto3) LinearLayout linearFoto3;
    @BindView (R.id.linearFoto4) LinearLayout linearFoto4;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finalizar_aviso);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));

        // Must run after setContentView so the ids exist; it fills the @BindView fields and wires
        // the @OnClick methods through FinalizarAviso_ViewBinding.
        ButterKnife.bind(this);

        mAdapter = NfcAdapter.getDefaultAdapter(this);

        // Every later step reads this object: the tag check, the id sent to the server and the
        // local update on success.
        acuda = (Acuda) getIntent().getSerializableExtra("aviso");

        setTitle(R.string.finAcuda);

        // The answer radio group and its state label are hidden on this screen.
        RadioGroup rgRespuesta = findViewById(R.id.radio_group);
        rgRespuesta.setVisibility(View.GONE);
        TextView tvEstadoPregunta = findViewById(R.id.textViewEstado);
        tvEstadoPregunta.setVisibility(View.GONE);

        Button mDialogOK = findViewById(R.id.dialogButtonOK);
        mDialogOK.setOnClickListener(v -> {

            // Si requiere NFC esperamos la lectura, sino nos vamos a recoger la firma del responsable
            if (acuda.requiereTag())
            {
                esperarNFC();
            }
            else
            {
                // The signatures it returns are handled under FirmasActivity.REQUEST_CODE in
                // onActivityResult, which stores them and then calls finalizarAcuda.
                FirmasActivity.startAcuda(FinalizarAviso.this);
            }
        });
    }

    /**
     * Called from NfcProcessThread, off the UI thread, so the dialog is built inside
     * runOnUiThread. Both answers end in finalizarAcuda: "yes" goes there through the
     * FirmasActivity result, "no" goes there directly with no signatures.
     */
    public void preguntarFirma()
    {
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new MaterialDialog.Builder( FinalizarAviso.this )
                            .content( "¿Introducir firma del responsable?" )
                            .title( "Firmar" )
                            .cancelable( false )
                            .positiveText( R.string.si )
                            .onPositive( (dialog, which) -> {
                                FirmasActivity.startAcuda(FinalizarAviso.this);
                                dialog.dismiss();
                            } )
                            .negativeText( R.string.no )
                            .onNegative( (dialog, which) -> {

                                dialog.dismiss();
                                FinalizarAviso.this.finalizarAcuda();

                            } )
                            .show();
                }
            });
        }
        catch (Exception ex)
        {
            // If posting the dialog fails, the Acuda is closed without asking about a signature.
            finalizarAcuda();
        }
    }

    /**
     * Collects the non-null slots in order 1 to 4, so gaps are skipped. With slots 1 and 3 set,
     * the result is [foto1, foto3]; with none set, it is an empty list.
     */
    public ArrayList<Uri> getFotos()
    {
        ArrayList<Uri> fotos = new ArrayList<>();
        if (foto1 != null)
            fotos.add( foto1 );
        if (foto2 != null)
            fotos.add( foto2 );
        if (foto3 != null)
            fotos.add( foto3 );
        if (foto4 != null)
            fotos.add( foto4 );

        return fotos;
    }

    public void esperarNFC()
    {
        // The PendingIntent targets this same activity with SINGLE_TOP, so a tag read arrives in
        // onNewIntent rather than in a new instance. From Android 12 a mutability flag is
        // required, and it must be mutable so the system can add the tag extras.
        PendingIntent pIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                 PendingIntent.getActivity( this,
                                                                0,
                                                                new Intent(this, getClass()).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                                                PendingIntent.FLAG_MUTABLE ) :
                PendingIntent.getActivity( this, 0, new Intent( this, getClass() ).addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP), 0 );

        // An indeterminate wait dialog; the user can cancel it with back.
        dialogoTag = ProgressDialog.show(FinalizarAviso.this, getString(R.string.lea_tag), getString(R.string.lea_tag_long), true);

        dialogoTag.setCancelable(true);
        // mAdapter is null on devices without NFC: they get the same dialog as with NFC off.
        if (mAdapter != null && mAdapter.isEnabled()) {

            // With null filters and tech lists, every tag discovered while this activity is in
            // front is delivered to it.
            mAdapter.enableForegroundDispatch(this, pIntent, null, null);


        }
        else
        {
            runOnUiThread(() -> {

                new MaterialDialog.Builder( FinalizarAviso.this )
                        .content( R.string.please_enable_nfc )
                        .title( R.string.nfc_desactivado )
                        .cancelable( false )
                        .positiveText( R.string.activar_nfc )
                        .onPositive( (dialog, which) -> {

                            //Activar nfc
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            {

                                Intent myIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                startActivity(myIntent);
                            }
                            else
                            {
                                Intent myIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                startActivity(myIntent);
                            }

                        } )
                        .negativeText( R.string.continuarNoNFC )

                        .show();
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * The photo slots' Uris are kept when the screen is made anew (a rotation, or while the camera
     * is in front), so a result arriving then finds its slot's file.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("foto1", foto1);
        outState.putParcelable("foto2", foto2);
        outState.putParcelable("foto3", foto3);
        outState.putParcelable("foto4", foto4);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key gives null, so that slot simply stays empty.
        foto1 = savedInstanceState.getParcelable("foto1");
        foto2 = savedInstanceState.getParcelable("foto2");
        foto3 = savedInstanceState.getParcelable("foto3");
        foto4 = savedInstanceState.getParcelable("foto4");
    }

    @Override
    public void onBackPressed()
    {
        // Dispatch is turned off before finish while the activity is still in front, as the NFC
        // API requires.
        if (mAdapter != null && mAdapter.isEnabled()) {

            mAdapter.disableForegroundDispatch(this);

        }
        finish();
    }

    /**
     * Called after the signature result, after a "no" answer to the signature question, or when
     * that question cannot be shown. Empty observations only show an error and leave the screen
     * open; text made only of spaces counts as not empty.
     */
    private void finalizarAcuda()
    {
        EditText obs = findViewById(R.id.editTextObservaciones);
        String observaciones  = obs.getText().toString();

        if (observaciones.isEmpty())
            new MaterialDialog.Builder( FinalizarAviso.this )
                    .content( R.string.val_intr_obs )
                    .title( R.string.error )
                    .positiveText( R.string.aceptar )
                    .onPositive( (dialog, which) -> {

                        dialog.dismiss();

                    } )
                    .show();
        else
            new TareaFinalizarAcuda(acuda.getId(), observaciones, getFotos(), firmas).execute();

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Any intent with an action starts a worker thread, so tag handling does not block the UI
        // and must post its UI work through runOnUiThread.
        if(intent.getAction()!=null) new NfcProcessThread(intent).start();
    }

    /**
     * Builds the hex string two characters per byte, high nibble first. The & 0xff stops sign
     * extension: the byte -95 (0xA1) becomes 161, giving "A" and "1". The bytes {0x04, 0xA1} give
     * "04A1"; an empty array gives "".
     */
    String ByteArrayToHexString(byte [] inarray) {
        int i, j, in;
        String []hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        String out = "";

        for (j = 0; j < inarray.length; ++j)
        {
            in = (int) inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    public class NfcProcessThread extends Thread{

        private Intent it;

        public NfcProcessThread(Intent it){this.it=it;}

        @Override
        public void run() {

            // The tag extra is read assuming the intent came from the NFC dispatch.
            Tag tag = it.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            byte[] idB = tag.getId();
            String idTag = ByteArrayToHexString(idB);
            Log.i("TAG", "idTag = " + idTag);

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 500 ms as feedback that a tag was read, whether or not it matches.
            vibrator.vibrate( 500 );

            // Familia de etiquetas NFC: 10
            CAD cad = new CAD(FinalizarAviso.this);
            // Looks up the point registered for this tag id in tag family 10; a null result means
            // the tag is unknown and counts as a mismatch.
            Punto tagPunto = cad.getPuntoTag(idTag, 10);

            // When the Acuda names a point (id > 0), the tag must be that exact point of the same
            // client and the Acuda's family must be 10; otherwise any tag of the same client is
            // accepted. Example: Acuda point 7, client 3, family 10, with tag point 7 and client
            // 3, matches; tag point 8 does not.
            boolean tagAsignadaAAviso = (tagPunto != null) &&
                    (acuda.getPunto() > 0 ? (tagPunto.getCliente() == acuda.getCliente()
                                             && tagPunto.getId() == acuda.getPunto()
                                             && acuda.getFamilia() == 10) :
                                             tagPunto.getCliente() == acuda.getCliente());
            if(tagAsignadaAAviso) {

                // The wait and the dispatch stop before asking, so another tap does not start a
                // second check.
                dialogoTag.dismiss();

                if (mAdapter != null && mAdapter.isEnabled())
                    mAdapter.disableForegroundDispatch(FinalizarAviso.this);

                preguntarFirma();
            }
            else
            {
                // Dispatch stays on after a mismatch, so reading another tag runs the check again.
                avisoTagNoAsignada();
            }

        }

        /**
         * Same conversion as the outer method; this copy is the one run() uses.
         */
        String ByteArrayToHexString(byte [] inarray) {
            int i, j, in;
            String []hex = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
            String out = "";

            for (j = 0; j < inarray.length; ++j)
            {
                in = (int) inarray[j] & 0xff;
                i = (in >> 4) & 0x0f;
                out += hex[i];
                i = in & 0x0f;
                out += hex[i];
            }
            return out;
        }
    }

    /**
     * Called from the worker thread, so the dismiss and the dialog go through runOnUiThread.
     */
    private void avisoTagNoAsignada(){

        runOnUiThread( () -> {

            dialogoTag.dismiss();
            new MaterialDialog.Builder( FinalizarAviso.this )
                    .content( R.string.etiquetaNoEncontrada )
                    .title( R.string.aviso )
                    .positiveText( R.string.aceptar )
                    .cancelable( false )
                    .show();

        } );
    }

    /**
     * Each photo button passes its slot number, 1 to 4, to hacerFoto.
     */
    @OnClick(R.id.btFoto)
    void nuevaFoto(){hacerFoto( 1 );}

    @OnClick(R.id.btFoto2)
    void nuevaFoto2(){hacerFoto( 2 );}

    @OnClick(R.id.btFoto3)
    void nuevaFoto3(){hacerFoto( 3 );}

    @OnClick(R.id.btFoto4)
    void nuevaFoto4(){hacerFoto( 4 );}


    /**
     * Without the camera permission on Android 6 and later, it only shows a toast. Otherwise it
     * opens a chooser whose main choice is the document picker, with camera capture offered as an
     * extra option. The slot's Uri is stored before launch so procesarFoto knows which file to
     * fill.
     */
    public void hacerFoto( int numero)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText( this, "Para poder hacer fotos has de dar permisos a la app", Toast.LENGTH_LONG ).show();
        } else {
            Intent camera = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
            try {
                // Creates the file the camera will write into; if this throws, the toast at the
                // end is shown and no slot changes.
                Uri selectedImage = Utils.getUriArchivoSalida( this );
                camera.putExtra( MediaStore.EXTRA_OUTPUT, selectedImage );

                Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT , null);
                intent.setType( "image/*" );
                Intent chooser = new Intent( Intent.ACTION_CHOOSER );
                chooser.putExtra( Intent.EXTRA_INTENT, intent );
                chooser.putExtra( Intent.EXTRA_TITLE, "Seleccionar imagen" );

                int requestCode = 0;
                switch (numero){
                    case 1:
                        requestCode = REQUEST_PICTURE_CAPTURE;
                        foto1 = selectedImage;
                        break;
                    case 2:
                        requestCode = REQUEST_PICTURE_CAPTURE2;
                        foto2 = selectedImage;
                        break;
                    case 3:
                        requestCode = REQUEST_PICTURE_CAPTURE3;
                        foto3 = selectedImage;
                        break;
                    case 4:
                        requestCode = REQUEST_PICTURE_CAPTURE4;
                        foto4 = selectedImage;
                        break;
                }


                Intent[] extraInitialIntents = new Intent[1];
                extraInitialIntents[0] = camera;
                chooser.putExtra( Intent.EXTRA_INITIAL_INTENTS, extraInitialIntents );

                // The output Uri is also put on the chooser itself, besides the camera intent.
                chooser.putExtra( MediaStore.EXTRA_OUTPUT, selectedImage );
                // The result returns to onActivityResult with the slot's request code.
                startActivityForResult( chooser, requestCode );

            } catch (Exception ex) {
                Toast.makeText( this, "No se ha encontrado la ruta para guardar la foto", Toast.LENGTH_LONG ).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_FIRMA:
                // On RESULT_OK the signature result is expected to carry data with a "firmaUri"
                // extra; closing starts right after it is stored.
                if (resultCode == Activity.RESULT_OK)
                {
                    Toast toast = Toast.makeText( this, "Firma capturada correctamente.", Toast.LENGTH_SHORT );
                    toast.setGravity( Gravity.TOP, 105,50 );
                    toast.show();
                    firmaUri = data.getStringExtra("firmaUri" );
                    finalizarAcuda();
                }

                break;

            case REQUEST_PICTURE_CAPTURE:
                procesarFoto(resultCode,1,data);
                break;
            case REQUEST_PICTURE_CAPTURE2:
                procesarFoto(resultCode,2,data);
                break;
            case REQUEST_PICTURE_CAPTURE3:
                procesarFoto(resultCode,3,data);
                break;
            case REQUEST_PICTURE_CAPTURE4:
                procesarFoto(resultCode,4,data);
                break;

            // Firmas del aviso
            case FirmasActivity.REQUEST_CODE:
                // Signatures are stored before finalizarAcuda so the upload task receives them.
                if (resultCode == RESULT_OK) {

                    procesarFirmas(data, resultCode);
                    finalizarAcuda();

                }
                break;
        }
    }


    /**
     * Data with a Uri comes from the picker, and the image is read from that Uri. Otherwise (null
     * data, or an intent without a Uri from some camera apps) the camera wrote to the slot's Uri.
     * In both cases the bitmap is re-encoded as JPEG at quality 60 over the slot's file path, which
     * replaces its contents.
     */
    private void procesarFoto(int resultCode,int numero,Intent data){

        if (resultCode == Activity.RESULT_OK) {

            // Frees the previous photo's pixels before decoding a new one.
            if (bitmap != null)
                bitmap.recycle();


            try {

                Uri selectedImage = null;
                switch (numero){
                    case 1: selectedImage = foto1;
                        break;
                    case 2: selectedImage = foto2;
                        break;
                    case 3: selectedImage = foto3;
                        break;
                    case 4: selectedImage = foto4;
                        break;
                    case 5: selectedImage = foto5;
                        break;
                }

                if (data != null && data.getData() != null)
                {
                    Uri imagenElegida = data.getData();
                    bitmap = MediaStore.Images.Media.getBitmap( getContentResolver(), imagenElegida );
                }
                else
                {
                    // With no Uri in the result, the image is read from the slot's own file, where
                    // the camera wrote it.
                    getContentResolver().notifyChange( selectedImage, null );
                    ContentResolver cr = getContentResolver();
                    bitmap = MediaStore.Images.Media.getBitmap( cr, selectedImage );
                    // With a null matrix this makes a full-size copy of the decoded image.
                    bitmap = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), null, true );
                }

                // getPath is used as a file path, so the slot's Uri must point to a local file. A
                // picked image is written over that file, so the slot always ends up referring to
                // the app's own file.
                FileOutputStream out = new FileOutputStream( selectedImage.getPath() );
                bitmap.compress( Bitmap.CompressFormat.JPEG, 60 , out);
                out.close();
                bitmap.recycle();
                // The preview is loaded from the compressed file, not from the recycled bitmap.
                setFoto(selectedImage,numero);

            } catch (Exception e) {

                Toast.makeText( this, "Error al transformar la imagen", Toast.LENGTH_SHORT ).show();
                Log.e( "FinalizarAviso", "procesarFoto", e );
                // Any failure while decoding or writing clears the slot so a broken file is not
                // uploaded.
                cancelaFoto(numero);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Log.d( "FinalizarAviso", "Imagen cancelada" );
            Toast.makeText( this, "Foto cancelada", Toast.LENGTH_LONG ).show();
            cancelaFoto(numero);
        } else {
            Log.w( "FinalizarAviso", "Fallo al tomar la instantánea" );
            Toast.makeText( this, "Error al tomar la foto", Toast.LENGTH_LONG ).show();
            cancelaFoto(numero);
        }
    }

    /**
     * Replaces any earlier list with the "FIRMA" extra, cast unchecked to ArrayList<Firma>.
     */
    private void procesarFirmas(Intent data, int resultCode)
    {
        if (resultCode == RESULT_OK)
        {
            Bundle b = data.getExtras();

            firmas = (ArrayList<Firma>) b.getSerializable("FIRMA");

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
     * Loads the slot's file into its button with Picasso and reveals the next slot's layout. For
     * example, a photo in slot 2 shows linearFoto3; slot 4 reveals nothing.
     */
    private void setFoto(Uri selectedImage,int numero) {

        Log.i( "FinalizarAviso", "selectedImage = " + selectedImage );
        File file = new File( selectedImage.getPath() );

        switch (numero){
            case 1:
                Picasso.get().load(file).into(btFoto);
                linearFoto2.setVisibility(View.VISIBLE);
                break;
            case 2:
                Picasso.get().load(file).into(btFoto2);
                linearFoto3.setVisibility(View.VISIBLE);
                break;
            case 3:
                Picasso.get().load(file).into(btFoto3);
                linearFoto4.setVisibility(View.VISIBLE);
                break;
            case 4:
                Picasso.get().load(file).into(btFoto4);

                break;
        }
    }

    /**
     * Runs the upload off the UI thread; its fields are fixed when the task is built in
     * finalizarAcuda.
     */
    class TareaFinalizarAcuda extends AsyncTask<String, Void, Integer> {


        private final String observaciones;
        /**
         * A duration of 0 is always sent.
         */
        private final int duracion = 0;

        private ArrayList<Uri> fotos;
        long idAcuda;
        private ArrayList<Firma> firmasAviso;


        TareaFinalizarAcuda(long idAcuda, String observaciones, ArrayList<Uri> fotos, ArrayList<Firma> firmas) {
            this.idAcuda = idAcuda;
            this.observaciones = observaciones;
            this.firmasAviso = firmas;
            this.fotos = fotos;
            }

        @Override
        protected Integer doInBackground(String... strings) {

            // The last position held by Menu_Principal; it may be null.
            Location posicion = Menu_Principal.getPosicion();
            Date date = new Date();
            // The same formatter is used twice: first in the device zone for fechaLocal, then
            // switched to GMT for utc. At UTC+2, 12:00:00 local gives fechaLocal ending "12:00:00"
            // and utc ending "10:00:00".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            String fechaLocal = sdf.format(date);
            // -999 means "no position" and is sent when no usable fix exists: none, or one taken
            // 300 seconds or more before now.
            double latitud = -999;
            double longitud = -999;

            if (posicion != null)
            {
                // Example: a fix 299 s old is sent; one 300 s old leaves both coordinates at -999.
                if (date.getTime() - posicion.getTime()  < 300 * 1000)
                {
                    latitud = posicion.getLatitude();
                    longitud = posicion.getLongitude();
                }
            }

            // getTimeZone also returns GMT for ids it does not recognise, so utc is formatted in
            // GMT.
            sdf.setTimeZone( TimeZone.getTimeZone( "gmt" ) );
            String utc = sdf.format(date);

            WebService ws = new WebService(FinalizarAviso.this);
            // The integer returned is checked in onPostExecute, where 0 means success.
            return ws.finalizaAcuda(fechaLocal, utc, idAcuda, duracion, observaciones, latitud, longitud, fotos, firmasAviso);
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts.
            dialogoWait = ProgressDialog.show(FinalizarAviso.this, getString(R.string.espere), getString(R.string.notificandoFinalizacion), true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Integer i) {

            if(dialogoWait != null && dialogoWait.isShowing())
                dialogoWait.dismiss();
            // On 0 the Acuda is also marked finished in the local store and the screen closes
            // after the confirmation. Any other value shows an error and keeps the screen open, so
            // OK can be pressed again.
            if (i == 0) {


                CAD cad = new CAD(FinalizarAviso.this);
                cad.finalizaAcuda(acuda);


                new MaterialDialog.Builder( FinalizarAviso.this )
                        .content( R.string.avisoFinalizadoCorrectamente )
                        .title( R.string.aviso_finalizado )
                        .positiveText( R.string.aceptar )
                        .onPositive( (dialog, which) -> {

                            dialog.dismiss();
                            finish();

                        } )
                        .show();
            } else {

                new MaterialDialog.Builder( FinalizarAviso.this )
                        .content( R.string.aviso )
                        .title( R.string.error )
                        .positiveText( R.string.aceptar )
                        .show();
            }
        }

        @Override
        protected void onCancelled() { }
    }
}
