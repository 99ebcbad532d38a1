package com.midavex.nfc.seguridad;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.midavex.auxlib.CAD;
import com.midavex.clases.AdaptadorFilaCheckList;
import com.midavex.clases.Entidades.CheckList;
import com.midavex.clases.Entidades.ElementoCheckList;
import com.midavex.clases.Entidades.Punto;
import com.midavex.nfc.R;

import java.util.ArrayList;

/**
 * Shows the check-list of the scanned point and saves the answers against a reading. Back is
 * blocked, so once the list is loaded the only way out is a valid submit, which returns RESULT_OK.
 */
public class CheckListActivity extends AppCompatActivity {

    @BindView(R.id.btValidar) AppCompatButton btValidar;
    @BindView(R.id.listValores) RecyclerView listaElementos;

    private CheckList checkList;
    private CAD cad;
    private EditText editTextObservaciones;
    private long lecturaId;
    private Punto punto;
    private TextView textDescripcion;
    private AdaptadorFilaCheckList adaptadorFilaCheckList;
    private ArrayList<ElementoCheckList> arrayElementos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_list);
        // Must come after setContentView. It binds btValidar and listaElementos and sends
        // btValidar clicks to finalizar.
        ButterKnife.bind(this);
        cad = new CAD(this);
        Intent i = getIntent();
        textDescripcion = findViewById(R.id.descripcion_tv);
        editTextObservaciones = findViewById(R.id.editTextObservaciones);
        // "punto" is required, because getCheckListId is called on it with no null check.
        punto = (Punto)i.getSerializableExtra("punto");                     // Obtenemos y deserializamos el parámetro
        // Is -1 when the caller passes no "lecturaId", and the result is then saved under -1.
        lecturaId = i.getLongExtra("lecturaId", -1);                        // Obtenemos el id de la lectura a la que se asociará el resultado del check-list
        int idCheckList = punto.getCheckListId();                           // Obtenemos el id del checklist de la lectura
        checkList = cad.getCheckList(idCheckList);                          // Obtenemos el objeto checkList de la base de datos
        // With no check-list the activity closes at once with no result set, and
        // adaptadorFilaCheckList stays null.
        if (checkList != null) {                                            // Si no es nulo...
            arrayElementos = checkList.getElementos();                      // Obtenemos los elementos
            adaptadorFilaCheckList = new AdaptadorFilaCheckList(arrayElementos, this);
            listaElementos.setLayoutManager(new LinearLayoutManager(this));
            listaElementos.setHasFixedSize(true);
            listaElementos.setAdapter(adaptadorFilaCheckList);
            textDescripcion.setText(checkList.getDescripcion());
        }
        else                                                                // Si es nulo...
            finish();                                                   // Cerramos el activity
    }

    /**
     * Super is not called, so back never closes this screen.
     */
    @Override
    public void onBackPressed() {
        // Evitamos que se pueda volver para atrás sin realizar el checklist
        Toast.makeText(this, "Tienes que realizar el checklist", Toast.LENGTH_LONG).show();
    }

    // Método que se ejecuta al pulsar el botón finalizar
    @OnClick(R.id.btValidar)
    void finalizar() {
        // Read before the mandatory check, but stored only if every mandatory item passes.
        ArrayList<ElementoCheckList> valores = adaptadorFilaCheckList.getValores();
        // Comprobamos los elementos marcados como obligatorios
        if (adaptadorFilaCheckList.comprobarObligatorios()) {
            checkList.setElementos(valores);            // Copiamos las respuestas del usuario
            String texto = editTextObservaciones.getText().toString(); // Observaciones del usuario
            checkList.setObservaciones(texto); // Observaciones del usuario
            // The JSON holds the whole check-list, answers and observations included, because both
            // are set on it just above.
            String marshall = new Gson().toJson(checkList); // Construimos el JSON con los datos (toda la estructura)
            cad.guardarResultadoCheckList(lecturaId, marshall); // Guardamos el JSON en la BBDD asociado al ID de la lectura
            // The Intent carries no data, so the caller only learns that the check-list was
            // completed.
            setResult(RESULT_OK, new Intent()); // Devolvemos el resultado y cerramos el Activity de checkList
            finish();
        }
        else
            Toast.makeText(this, "Los elementos marcados con (*) son obligatorios", Toast.LENGTH_LONG).show();
    }
}
