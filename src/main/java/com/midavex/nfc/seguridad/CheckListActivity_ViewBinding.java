/*
 * Connects CheckListActivity's button and list to the views in its layout and sends debounced
 * button clicks to finalizar(). The one-argument constructor searches the window's decor view, and
 * unbind() undoes the binding so the activity's fields no longer point at views.
 */
package com.midavex.nfc.seguridad;

import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.midavex.nfc.R;

/**
 * The target reference doubles as a flag: unbind() sets it to null, so a second call throws
 * IllegalStateException.
 */
public class CheckListActivity_ViewBinding implements Unbinder {
  private CheckListActivity target;

  /**
   * The button is kept here so unbind() can remove its click listener.
   */
  private View btValidarView;

  public CheckListActivity_ViewBinding(CheckListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public CheckListActivity_ViewBinding(final CheckListActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btValidar, "field 'btValidar' and method 'finalizar'");
    target.btValidar = Utils.castView(view, R.id.btValidar, "field 'btValidar'", AppCompatButton.class);
    btValidarView = view;
    // DebouncingOnClickListener ignores rapid repeat taps, so one burst of taps calls finalizar()
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.finalizar();
      }
    });
    target.listaElementos = Utils.findRequiredViewAsType(source, R.id.listValores, "field 'listaElementos'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    CheckListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btValidar = null;
    target.listaElementos = null;

    // Clearing the listener drops the anonymous class's reference to the activity.
    btValidarView.setOnClickListener(null);
    btValidarView = null;
  }
}
