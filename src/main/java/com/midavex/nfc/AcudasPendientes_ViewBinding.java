/*
 * ButterKnife binding for AcudasPendientes: the constructor assigns the five annotated view fields
 * from a given root view, and unbind clears them once.
 */
package com.midavex.nfc;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class AcudasPendientes_ViewBinding implements Unbinder {
  private AcudasPendientes target;

  public AcudasPendientes_ViewBinding(AcudasPendientes target) {
    // The one-argument form uses the window's decor view, so the activity's content must already
    // be set.
    this(target, target.getWindow().getDecorView());
  }

  public AcudasPendientes_ViewBinding(AcudasPendientes target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is absent or the view has
    // another type.
    target.tabHost = Utils.findRequiredViewAsType(source, R.id.tabHost, "field 'tabHost'", TabHost.class);
    target.listaPendientes = Utils.findRequiredViewAsType(source, R.id.listPendientes, "field 'listaPendientes'", ListView.class);
    target.listaEnCurso = Utils.findRequiredViewAsType(source, R.id.listaEnCurso, "field 'listaEnCurso'", ListView.class);
    target.textNoPendientes = Utils.findRequiredViewAsType(source, R.id.textNoPendientes, "field 'textNoPendientes'", TextView.class);
    target.textNoEnCurso = Utils.findRequiredViewAsType(source, R.id.textNoEnCurso, "field 'textNoEnCurso'", TextView.class);
  }

  @Override
  public void unbind() {
    AcudasPendientes target = this.target;
    // A second unbind throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabHost = null;
    target.listaPendientes = null;
    target.listaEnCurso = null;
    target.textNoPendientes = null;
    target.textNoEnCurso = null;
  }
}
