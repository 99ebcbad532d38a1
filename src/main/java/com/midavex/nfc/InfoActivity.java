/*
 * Shows a centre's information as HTML, an optional photo and, on demand, its operativa in a
 * FragmentOperativa. The activity must be launched through one of the start methods, since
 * procesarIntent rejects intents without the "start" extra. That extra, info, nombre and an
 * optional idAcuda are read once in procesarIntent. The fragment is created hidden, and
 * verOperativa and volverFragment toggle its visibility opposite to the btOperativa button. Both
 * locate the fragment by its container id, which is also how a rotation is detected.
 */
package com.midavex.nfc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.midavex.clases.Entidades.InfoCliente;
import com.midavex.nfc.seguridad.FragmentOperativa;

public class InfoActivity extends AppCompatActivity {

    TextView text;
    ImageView imageView;
    Button btOperativa;
    private InfoCliente info;
    FragmentManager fragmentManager;
    FragmentTransaction fragmentTransaction;
    private String nombreCentro;

    /**
     * Packs the extras procesarIntent expects; info is read back with getSerializableExtra, and
     * the title is just nombreCentro.
     */
    public static void start(Context context, String nombreCentro,  InfoCliente info) {
        Intent i = new Intent(context, InfoActivity.class);
        i.putExtra("start", true);
        i.putExtra("info", info);
        i.putExtra("nombre", nombreCentro);
        context.startActivity(i);
    }

    /**
     * Same as the other start but adds idAcuda, which becomes a title prefix: idAcuda "7" and
     * centre "Norte" give "7 - Norte".
     */
    public static void start(Context context, String nombreCentro,  InfoCliente info, String idAcuda) {
        Intent i = new Intent(context, InfoActivity.class);
        i.putExtra("start", true);
        i.putExtra("info", info);
        i.putExtra("nombre", nombreCentro);
        i.putExtra("idAcuda", idAcuda);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        text = (TextView) findViewById(R.id.textViewInfo);
        imageView = (ImageView) findViewById(R.id.fotoPunto);
        btOperativa = (Button) findViewById(R.id.btOperativa);
        fragmentManager = this.getSupportFragmentManager();
        procesarIntent();
    }

    private void procesarIntent() {
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        // The "start" marker is set only by the start methods; any other launch reaches the
        // exception below.
        if (b.containsKey("start")) {

            if(b.containsKey("url")){
                String url = intent.getStringExtra("url");

                // Picasso loads the image asynchronously, scaled to the view; the view is made
                // visible at once and hidden again only if loading fails.
                Picasso.get().load(url).fit().into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(Exception e) {
                        imageView.setVisibility(View.GONE);
                    }
                });
                imageView.setVisibility(View.VISIBLE);
            }


            this.info = (InfoCliente) intent.getSerializableExtra("info");
            // When InfoCliente.valid rejects the operativa text the button is hidden, so the
            // fragment is never shown from it.
            if(info.valid(info.getOperativa()) == false){
                btOperativa.setVisibility(View.GONE);
            }
            nombreCentro = intent.getStringExtra("nombre");
            if(b.containsKey("idAcuda"))
                setTitle(intent.getStringExtra("idAcuda") + " - " + nombreCentro);
            else
                setTitle(nombreCentro);

            // The info text is rendered from HTML and LinkMovementMethod makes its links respond
            // to taps.
            text.setText(Html.fromHtml(info.getInfo(this)));
            text.setClickable(true);
            text.setMovementMethod(LinkMovementMethod.getInstance());

            // The fragment is added hidden at once, so verOperativa and volverFragment only have
            // to toggle its visibility and can find it by container id. After a rotation the
            // restored one is kept and, if it was shown, shown again with its text.
            if (getFragmentOperativa() == null) {
                FragmentOperativa fragment = FragmentOperativa.newInstance(nombreCentro, info.getOperativa());
                fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.fragmentOperativa, fragment);
                fragmentTransaction.hide(fragment);
                fragmentTransaction.commit();
            } else if (!getFragmentOperativa().isHidden())
                verOperativa(null);

        } else
            throw new UnsupportedOperationException("Activity should be started using the static start method");
    }

    /**
     * Shows the fragment, asks it to display its operativa and hides the button; the View argument
     * is not read, which lets procesarIntent call it with null after a rotation.
     */
    public void verOperativa(View v){
        FragmentOperativa fragment = getFragmentOperativa();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
        fragment.mostrarOperativa();
        btOperativa.setVisibility(View.GONE);
    }

    /**
     * Reverses verOperativa: hides the fragment and shows btOperativa again.
     */
    public void volverFragment(View v){
        FragmentOperativa fragment = getFragmentOperativa();
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.hide(fragment);
        fragmentTransaction.commit();
        btOperativa.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when nothing has been added to R.id.fragmentOperativa, which procesarIntent
     * uses to tell a first start from a recreated activity.
     */
    private FragmentOperativa getFragmentOperativa() {
        return ((FragmentOperativa) getSupportFragmentManager().findFragmentById(R.id.fragmentOperativa));
    }
}
