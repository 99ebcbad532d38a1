/*
 * Runs a three-page wizard that records an incident for the current client. Page fragments come
 * from MyPagerAdapter, and the activity's fields hold the values entered through its setters.
 * avanzarPagina moves forward and, on the last page, calls enviarIntervencion, which builds the
 * entity from those fields, the session user and a timestamp, and saves it. onBackPressed walks
 * the pages backward and closes only from the first page.
 */
package com.midavex.nfc.seguridad;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.nfc.Fragments.Intervencion1;
import com.midavex.nfc.Fragments.Intervencion2;
import com.midavex.nfc.Fragments.Intervencion3;
import com.midavex.nfc.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Intervencion extends AppCompatActivity  {

    ViewPager vPager;
    FragmentPagerAdapter adapterViewPager;
    /**
     * Read from the launching intent; it becomes -1 when the extra is missing.
     */
    private long cliente_id;
    private Sesion sesion;
    /**
     * Shared form state filled by the setters: any field never set reaches the entity as null for
     * strings and 0 for ints.
     */
    private String intervencion;


    private String tipo_intervencion;
    private String importe;
    private int recuperado;
    private String descripcion;
    private int amenaza;
    private int denuncia;
    private String observaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intervencion);
        vPager = (ViewPager) findViewById(R.id.vpPager);
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        vPager.setAdapter(adapterViewPager);
        vPager.setCurrentItem(0);
        setTitle("Registrar intervención Mercaplus");
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getColor(R.color.color_azul_vigilant)));
        cliente_id=getIntent().getLongExtra("clienteActual",-1);
        sesion=Sesion.GetInstance(this);
    }
    /**
     * Only indices 0 to 2 exist; from the last page, advancing submits instead of moving.
     */
    public void avanzarPagina(){
        switch(vPager.getCurrentItem()){
            case 0:
                vPager.setCurrentItem(1);
                break;
            case 1:
                vPager.setCurrentItem(2);
                break;
            case 2:
                enviarIntervencion();
                break;
        }
    }
    public void enviarIntervencion(){
        Date now = new Date();
        // Uses a 24-hour clock in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String fecha;
        try{
            fecha=dateFormat.format(now);
            // The constructor is positional, so the argument order here must match the entity's
            // constructor exactly.
            com.midavex.clases.Entidades.Intervencion intervencion=new com.midavex.clases.Entidades.Intervencion(sesion.getUserID(),cliente_id,fecha,this.intervencion,this.tipo_intervencion,this.amenaza,this.denuncia,this.recuperado,this.descripcion,this.observaciones,this.importe);
            CAD cad=new CAD(this);
            // The activity closes only when the save returns more than 0. On a failed save or an
            // exception it stays on the last page and says so.
            if(cad.guardaIntervencion(intervencion)>0){
                // Sent off the UI thread: Android refuses network calls on the main thread.
                new Thread(cad::recorreIntervenciones).start();
                Toast.makeText(this, "Intervención registrada correctamente", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }catch(Exception ex){}
        // Reached both on exceptions and when the save returns 0 or less.
        Toast.makeText(this, "No se ha podido registrar la intervención", Toast.LENGTH_LONG).show();

    }
    @Override
    public void onBackPressed() {
        // Back steps one page backward; only page 0 closes the activity.
        switch(vPager.getCurrentItem()){
            case 0:
                finish();
                break;
            case 1:
                vPager.setCurrentItem(0);
                break;
            case 2:
                vPager.setCurrentItem(1);
                break;
        }

    }

    public void setIntervencion(String intervencion) {
        this.intervencion = intervencion;
    }

    public void setTipo_intervencion(String tipo_intervencion) {
        this.tipo_intervencion = tipo_intervencion;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public void setRecuperado(int recuperado) {
        this.recuperado = recuperado;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public void setAmenaza(int amenaza) {
        this.amenaza = amenaza;
    }

    public void setDenuncia(int denuncia) {
        this.denuncia = denuncia;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Must match the cases handled in getItem; any position beyond them yields null.
         */
        private static int NUM_ITEMS = 3;
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }
        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: // Tab 1
                    return Intervencion1.newInstance("","");
                case 1: // Tab 2
                    return Intervencion2.newInstance("","");
                case 2: // Tab 3
                    return Intervencion3.newInstance("","");
                default:
                    return null;
            }
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are zero-based, so the first page reads "Page 0".
            return "Page " + position;
        }
    }
}
