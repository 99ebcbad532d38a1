/*
 * Shows a client's operating instructions as HTML text with tappable links. newInstance stores the
 * client name and the text in the fragment's arguments and onCreate reads them back.
 * mostrarOperativa() can be called only after onCreateView has made the view, because the posted
 * task looks the text view up through getView().
 */
package com.midavex.nfc.seguridad;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.midavex.nfc.R;

public class FragmentOperativa extends Fragment {

    /**
     * These are the argument keys shared by newInstance and onCreate; both must use the same
     * strings.
     */
    private static String NOM_CLIENTE = "nombre";
    private static String OPERATIVA = "operativa";

    private String cliente;
    private String operativa;

    /**
     * new Handler() binds to the looper of the thread that creates the fragment, and the posted
     * work runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Arguments put in the Bundle are kept with the fragment, so onCreate can read them again
     * after the fragment is recreated.
     */
    public static FragmentOperativa newInstance(String nombre, String operativa) {
        FragmentOperativa fragment = new FragmentOperativa();
        Bundle args = new Bundle();
        args.putString(NOM_CLIENTE, nombre);
        args.putString(OPERATIVA, operativa);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            cliente = getArguments().getString(NOM_CLIENTE);
            operativa = getArguments().getString(OPERATIVA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_operativa, container, false);
    }

    public void mostrarOperativa() {
        // The update is posted instead of run directly, so callers on any thread get the text set
        // on the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                TextView tv = getView().findViewById(R.id.textViewInfo);
                // Html.fromHtml turns the markup into styled text, and LinkMovementMethod makes
                // its links respond to taps.
                tv.setText(Html.fromHtml(operativa));
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setClickable(true);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
