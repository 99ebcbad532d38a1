/*
 * Binds a signature row holder to its views: it looks up the title text and the image inside a row
 * view by id and stores them in the holder, and unbind clears both fields.
 */
package com.midavex.nfc;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class FirmasActivity$FirmasAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FirmasActivity.FirmasAdapter.ViewHolder target;

  public FirmasActivity$FirmasAdapter$ViewHolder_ViewBinding(
      FirmasActivity.FirmasAdapter.ViewHolder target, View source) {
    this.target = target;

    target.titulo = Utils.findRequiredViewAsType(source, R.id.titulo, "field 'titulo'", TextView.class);
    target.imagen = Utils.findRequiredViewAsType(source, R.id.imagen, "field 'imagen'", ImageView.class);
  }

  @Override
  public void unbind() {
    FirmasActivity.FirmasAdapter.ViewHolder target = this.target;
    // Unbinding is allowed once; a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titulo = null;
    target.imagen = null;
  }
}
