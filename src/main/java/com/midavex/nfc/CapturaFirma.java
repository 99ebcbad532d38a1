package com.midavex.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.clases.Entidades.Firma;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Captures one signature drawn with the finger. Saving writes it as a PNG file in the app's
 * external Pictures directory and returns the same Firma in the "FIRMA" extra, with its uri and
 * path pointing at that file.
 */
public class CapturaFirma extends AppCompatActivity {

    public final static int REQUEST_CODE = 312;

    private Firma firma;
    private Lienzo lienzo;

    /**
     * The result comes back to the caller under request code 312, with RESULT_OK only when the
     * signature was saved.
     */
    public static void start(Activity context, Firma firma) {
        Intent intent = new Intent(context, CapturaFirma.class);
        intent.putExtra(Firma.KEY, firma);
        context.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_captura_firma);

        firma = (Firma) getIntent().getSerializableExtra(Firma.KEY);

        lienzo = new Lienzo(this);
        LinearLayout contenedor = (LinearLayout) findViewById(R.id.contenedorFirma);
        contenedor.addView(lienzo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void limpiar(View v) {
        lienzo.limpiar();
    }

    public void cancelar(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The file is named after the current date and time, like the app's photos, but with the
     * .png extension. It is referenced by a file:// uri, so getPath gives the real file path that
     * the senders read.
     */
    public void guardar(View v) {
        String fecha_hora = (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date());
        File directorio = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        try {
            File f = File.createTempFile(fecha_hora, ".png", directorio);
            FileOutputStream out = new FileOutputStream(f);
            lienzo.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

            firma.setUri(Uri.fromFile(f));
            Intent resultIntent = new Intent();
            resultIntent.putExtra(Firma.KEY, firma);
            setResult(RESULT_OK, resultIntent);
        } catch (Exception e) {
            Log.e("CapturaFirma", "Error guardando la firma -> " + e.getMessage());
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Drawing surface. Each stroke is drawn live as a Path and, when the finger lifts, copied
     * onto the white Bitmap that is saved.
     */
    class Lienzo extends View {
        private Bitmap bitmap;
        private Canvas canvas;
        private final Path path = new Path();
        private final Paint paint = new Paint();

        Lienzo(Context context) {
            super(context);
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(6f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawBitmap(bitmap, 0, 0, null);
            c.drawPath(path, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    path.lineTo(x, y);
                    canvas.drawPath(path, paint);
                    path.reset();
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        void limpiar() {
            path.reset();
            bitmap.eraseColor(Color.WHITE);
            invalidate();
        }

        Bitmap getBitmap() {
            return bitmap;
        }
    }
}
