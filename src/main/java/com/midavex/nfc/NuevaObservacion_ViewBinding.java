/*
 * Connects the activity's layout to its fields and photo buttons. The constructor looks up each
 * required view, stores it in the activity's field and sends each photo button's clicks to its
 * nuevaFoto method. unbind reverses this by nulling those fields and detaching the click
 * listeners.
 */
package com.midavex.nfc;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NuevaObservacion_ViewBinding implements Unbinder {
  private NuevaObservacion target;

  /**
   * Each button view is kept here so unbind can remove its listener after the activity's fields
   * have been nulled.
   */
  private View viewBtFoto;

  private View viewBtFoto2;

  private View viewBtFoto3;

  private View viewBtFoto4;

  /**
   * Uses the window's decor view as the root in which all the ids are looked up.
   */
  public NuevaObservacion_ViewBinding(NuevaObservacion target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each view is required: if an id is missing from the layout or has the wrong type, the Utils
   * helper throws, naming the field in the message.
   */
  public NuevaObservacion_ViewBinding(final NuevaObservacion target, View source) {
    this.target = target;

    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.btFoto, "field 'btFoto' and method 'nuevaFoto'");
    target.btFoto = Utils.castView(view, R.id.btFoto, "field 'btFoto'", ImageView.class);
    viewBtFoto = view;
    // The debouncing listener drops a second click that arrives before the first is handled, so
    // one quick double tap opens a single chooser.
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
    NuevaObservacion target = this.target;
    // A second call to unbind throws instead of silently doing nothing.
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

    // Removing the listeners means the views no longer hold closures that point at the activity.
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
