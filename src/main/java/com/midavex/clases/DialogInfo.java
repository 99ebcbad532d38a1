/*
 * Pops up the details of one Punto: its info text rendered as HTML and, when the point has a URL,
 * a photo loaded by Picasso and fitted to the image view. The constructor builds and shows the
 * dialog at once, and the back button only dismisses it.
 */
package com.midavex.clases;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.midavex.clases.Entidades.Punto;
import com.midavex.nfc.R;

public class DialogInfo extends Dialog {

	private Context context;
	private Button botonVolver;
	private ImageView imagen;
	private TextView info;
	private  Punto p;

	public DialogInfo(Context context, Punto p) {
		super(context);
		this.context = context;
		this.p = p;
		construirDialogo();
	}

	private void construirDialogo() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info_dialog);
		botonVolver = findViewById(R.id.btVolver);
		imagen = findViewById(R.id.fotoPunto);
        info = findViewById(R.id.textViewInfo);
        info.setText(Html.fromHtml(p.getInfo()));

		// With no URL, the image view keeps the visibility set in the layout. With a URL, it is
		// made visible right away, and Picasso's error callback hides it again if the load fails.
		if(p.getUrl() != null) {
            Picasso.get().load(p.getUrl())
                    .fit()
                    .into(imagen, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            imagen.setVisibility(View.GONE);

                        }
                    });

            imagen.setVisibility(View.VISIBLE);
        }
		
		botonVolver.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		show();
	}
}
