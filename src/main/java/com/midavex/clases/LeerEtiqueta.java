/*
 * Shows the hex ID of any NFC tag read while this activity is in the foreground. onResume enables
 * foreground dispatch with a single-top PendingIntent back to this activity, so tags arrive
 * through onNewIntent, and onPause disables it. Each such intent starts an NfcProcessThread, which
 * reads the tag ID, vibrates, and updates the views on the UI thread. recargaPantalla is the view
 * callback that resets the screen for the next read.
 */
package com.midavex.clases;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.nfc.R;

public class LeerEtiqueta extends AppCompatActivity {
    private LinearLayout resultadoTag;
    private TextView textViewLeerTag;
    private TextView textViewTag;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntentNFC;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        textViewTag = (TextView) findViewById(R.id.textViewTag);
        textViewLeerTag = (TextView) findViewById(R.id.textViewLeerTag);
        resultadoTag = (LinearLayout) findViewById(R.id.resultadoTAG);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // From Android 12 a mutability flag is required. It must be FLAG_MUTABLE so the system can
        // add the tag extras to the delivered intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentNFC = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE
            );
        } else {
            pendingIntentNFC = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0
            );
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without an action are ignored; each other intent gets its own thread.
        if (intent.getAction() != null) {
            NfcProcessThread nfcProcess = new NfcProcessThread(intent);
            nfcProcess.start();
        }
    }

    /* Oculta el resultado y vuelve a mostrar el texto de lectura. */
    public void recargaPantalla(View v) {

        resultadoTag.setVisibility(View.GONE);
        textViewLeerTag.setVisibility(View.VISIBLE);



    }

    /* Intent actual gestiona nuevos objetos NFC (tags). */
    @Override
    public void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Dispatch is enabled only if an adapter exists and NFC is switched on. Otherwise tags
            // do not reach this activity.
            if (nfcAdapter.isEnabled()) {

                /* Adaptador activado, proseguimos la gestión. */
                Log.d("NFC", "Adapter activado");

                /* Redirige a esta Activity cualquier tag mientras está en primer plano.
                 * No permite distinción por tipo de tag.
                 */
                nfcAdapter.enableForegroundDispatch(this, pendingIntentNFC, null, null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            Log.d("NFC", "Adapter pausado");
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    public class NfcProcessThread extends Thread {
        private Intent intent;
        public NfcProcessThread(Intent intent) {
            this.intent = intent;
        }
        @Override
        public void run() {
            // The tag comes from the EXTRA_TAG extra that NFC dispatch adds to the intent.
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] id = tag.getId();
            String idTag = ByteArrayToHexString(id);

            /* Vibra medio segundo. */
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);

            // Views may only be changed on the UI thread, so the update is posted there from this
            // worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resultadoTag.setVisibility(View.VISIBLE);
                    textViewLeerTag.setVisibility(View.GONE);
                    textViewTag.setText(idTag);
                }
            });


        }
        /* Convierte a HexaDecimal */
        String ByteArrayToHexString(byte[] array) {
            // Masking with 0xff stops sign extension, then the high nibble is written before the
            // low one, giving two upper-case characters per byte with no separators. For example,
            // bytes {0x04, 0xA1} give "04A1", the byte -86 gives "AA", and an empty array gives
            // "".
            int i, j, in;
            String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
            String out = "";

            for (j = 0; j < array.length; ++j) {
                in = (int) array[j] & 0xff;
                i = (in >> 4) & 0x0f;
                out += hex[i];
                i = in & 0x0f;
                out += hex[i];
            }
            return out;
        }

    }
}
