/*
 * Connects FinalizarAviso's annotated fields and click methods to its layout. The constructor
 * looks up the four photo buttons and three slot layouts, assigns them to the activity's fields,
 * and gives each button a listener that calls its nuevaFoto method. unbind clears those fields and
 * listeners.
 */
package com.midavex.nfc;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class FinalizarAviso_ViewBinding implements Unbinder {
  private FinalizarAviso target;

  private View viewBtFoto;

  private View viewBtFoto2;

  private View viewBtFoto3;

  private View viewBtFoto4;

  /**
   * Uses the window's decor view as the root for every lookup.
   */
  public FinalizarAviso_ViewBinding(FinalizarAviso target) {
    this(target, target.getWindow().getDecorView());
  }

  public FinalizarAviso_ViewBinding(final FinalizarAviso target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an error naming this field and method if the id is absent from
    // the layout.
    view = Utils.findRequiredView(source, R.id.btFoto, "field 'btFoto' and method 'nuevaFoto'");
    target.btFoto = Utils.castView(view, R.id.btFoto, "field 'btFoto'", ImageView.class);
    viewBtFoto = view;
    // DebouncingOnClickListener drops a second click that comes before the first has been handled,
    // so one tap opens a single chooser.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nuevaFoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.btFoto2, "field 'btFoto2' and method 'nuevaFoto2'");
    target.btFoto2 = Utils.castView(view, R.id.btFoto2, "field 'btFoto2'", ImageView.class);
    viewBtFoto2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nuevaFoto2();
      }
    });
    view = Utils.findRequiredView(source, R.id.btFoto3, "field 'btFoto3' and method 'nuevaFoto3'");
    target.btFoto3 = Utils.castView(view, R.id.btFoto3, "field 'btFoto3'", ImageView.class);
    viewBtFoto3 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nuevaFoto3();
      }
    });
    view = Utils.findRequiredView(source, R.id.btFoto4, "field 'btFoto4' and method 'nuevaFoto4'");
    target.btFoto4 = Utils.castView(view, R.id.btFoto4, "field 'btFoto4'", ImageView.class);
    viewBtFoto4 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nuevaFoto4();
      }
    });
    target.linearFoto2 = Utils.findRequiredViewAsType(source, R.id.linearFoto2, "field 'linearFoto2'", LinearLayout.class);
    target.linearFoto3 = Utils.findRequiredViewAsType(source, R.id.linearFoto3, "field 'linearFoto3'", LinearLayout.class);
    target.linearFoto4 = Utils.findRequiredViewAsType(source, R.id.linearFoto4, "field 'linearFoto4'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    FinalizarAviso target = this.target;
    // A second unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btFoto = null;
    target.btFoto2 = null;
    target.btFoto3 = null;
    target.btFoto4 = null;
    target.linearFoto2 = null;
    target.linearFoto3 = null;
    target.linearFoto4 = null;

    // The listeners are removed from the saved views so those views stop referring to the
    // activity.
    viewBtFoto.setOnClickListener(null);
    viewBtFoto = null;
    viewBtFoto2.setOnClickListener(null);
    viewBtFoto2 = null;
    viewBtFoto3.setOnClickListener(null);
    viewBtFoto3 = null;
    viewBtFoto4.setOnClickListener(null);
    viewBtFoto4 = null;
  }
}
