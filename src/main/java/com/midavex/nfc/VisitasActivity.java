/*
 * Opens the visits web page for the client passed in the "cliente" extra. It signs in by POSTing
 * the session's serial, user and password together with the client's id and name to the session
 * server's validateUserApp path. The page may run JavaScript, and its permission requests are
 * granted only when the requesting origin matches the session server over https on the same port.
 * Back steps through the page history before closing the activity.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.Sesion;
import com.midavex.clases.Entidades.Cliente;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class VisitasActivity extends AppCompatActivity {
    private WebView webView;
    private Sesion sesion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitas);
        webView = (WebView) findViewById(R.id.webView);
        sesion = Sesion.GetInstance(this);

        getSupportActionBar().hide();

        // The extra must hold a Cliente; its id and name become the last two form fields.
        Cliente cliente = (Cliente) getIntent().getSerializableExtra("cliente");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // PermissionRequest exists from API 21; below that, requests are left unanswered.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (esOrigenServidor(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });
        final Activity activity = VisitasActivity.this;
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only shown as a short toast; the page stays as it is.
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });

        String params = null;
        try {
            // Each value is URL-encoded so characters such as spaces or & in a password or name do
            // not break the field boundaries. For example "a b&c" becomes "a+b%26c".
            params = "nserie=" + URLEncoder.encode(sesion.getNserie(), "UTF-8") + "&user=" + URLEncoder.encode(sesion.getUser(), "UTF-8")
                    + "&pass=" + URLEncoder.encode(sesion.getPassword(), "UTF-8") + "&clienteId=" + URLEncoder.encode(String.valueOf(cliente.getId()), "UTF-8")
                    + "&nombreCliente=" + URLEncoder.encode(cliente.getNombre(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // postUrl sends the bytes as a form-encoded body. After encoding, the text is plain ASCII,
        // so the default charset of getBytes does not change it.
        webView.postUrl("https://" + sesion.getServidor() + "/visitas/index.php/login/index/validateUserApp", params.getBytes());
    }

    /**
     * Closes the activity. It takes a View so it can serve as a click handler.
     */
    public void volver(View view) {
        finish();
    }

    /**
     * Compares scheme, host and port, counting a missing port as 443. For example, with server
     * srv, an origin of https on srv port 443 matches, https on port 8443 does not, and http on
     * any port does not.
     */
    private boolean esOrigenServidor(Uri origen) {
        if (origen == null || sesion.getServidor() == null) {
            return false;
        }
        Uri servidor = Uri.parse("https://" + sesion.getServidor());
        int puertoServidor = servidor.getPort() == -1 ? 443 : servidor.getPort();
        int puertoOrigen = origen.getPort() == -1 ? 443 : origen.getPort();
        return "https".equalsIgnoreCase(origen.getScheme())
                && servidor.getHost() != null
                && servidor.getHost().equalsIgnoreCase(origen.getHost())
                && puertoServidor == puertoOrigen;
    }

    @Override
    public void onBackPressed() {
        // Back moves back through the page history first and only closes the activity when there
        // is nothing left to go back to.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
