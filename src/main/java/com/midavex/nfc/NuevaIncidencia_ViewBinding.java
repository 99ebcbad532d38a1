/*
 * Connects NuevaIncidencia's annotated fields and photo-button clicks to the inflated views,
 * following ButterKnife's binding pattern. The constructor looks up each required view and assigns
 * it to the target's field. For the four photo buttons it also installs a debouncing click
 * listener that calls the matching nuevaFoto method. unbind reverses this by nulling the fields
 * and removing the listeners.
 */
package com.midavex.nfc;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NuevaIncidencia_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, so a second unbind finds it null and throws.
   */
  private NuevaIncidencia target;

  /**
   * Kept so that unbind can remove each listener after the target's field has already been
   * cleared.
   */
  private View viewBtFoto;

  private View viewBtFoto2;

  private View viewBtFoto3;

  private View viewBtFoto4;

  public NuevaIncidencia_ViewBinding(NuevaIncidencia target) {
    // Uses the window's decor view as the root, so the layout must be set first; NuevaIncidencia
    // binds after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  public NuevaIncidencia_ViewBinding(final NuevaIncidencia target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws, naming the field in the given description, if the id is missing
    // from source, so every listed view must exist in the layout.
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    view = Utils.findRequiredView(source, R.id.btFoto, "field 'btFoto' and method 'nuevaFoto'");
    target.btFoto = Utils.castView(view, R.id.btFoto, "field 'btFoto'", ImageView.class);
    viewBtFoto = view;
    // DebouncingOnClickListener ignores further clicks until it re-enables itself on a later
    // main-thread post, so a quick double tap starts a single picker.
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
    NuevaIncidencia target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollView = null;
    target.btFoto = null;
    target.btFoto2 = null;
    target.btFoto3 = null;
    target.btFoto4 = null;
    target.linearFoto2 = null;
    target.linearFoto3 = null;
    target.linearFoto4 = null;

    // The listeners are removed through the saved views because the target's fields were nulled
    // just above.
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
