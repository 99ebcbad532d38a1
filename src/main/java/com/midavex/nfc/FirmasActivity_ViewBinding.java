/*
 * Wires the signature activity's views: btMenu is stored as btValidar and its click calls validar,
 * while btAtras calls atras. Both clicks go through debouncing listeners, and unbind detaches the
 * listeners and clears the field.
 */
package com.midavex.nfc;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FirmasActivity_ViewBinding implements Unbinder {
  private FirmasActivity target;

  private View btValidarView;

  private View btAtrasView;

  public FirmasActivity_ViewBinding(FirmasActivity target) {
    // When only the activity is given, its window's decor view serves as the root for lookups.
    this(target, target.getWindow().getDecorView());
  }

  public FirmasActivity_ViewBinding(final FirmasActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btMenu, "field 'btValidar' and method 'validar'");
    target.btValidar = Utils.castView(view, R.id.btMenu, "field 'btValidar'", Button.class);
    btValidarView = view;
    // The debouncing listener absorbs rapid repeated taps, so validar does not run twice and send
    // its result twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.validar();
      }
    });
    view = Utils.findRequiredView(source, R.id.btAtras, "method 'atras'");
    btAtrasView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.atras();
      }
    });
  }

  @Override
  public void unbind() {
    FirmasActivity target = this.target;
    // A second unbind throws, because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btValidar = null;

    btValidarView.setOnClickListener(null);
    btValidarView = null;
    btAtrasView.setOnClickListener(null);
    btAtrasView = null;
  }
}
