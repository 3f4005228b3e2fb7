/*
 * Wraps the pref_progress layout, a LinearLayout root holding a progress bar and a percent text
 * view, and exposes typed references to them. Either inflate method funnels into bind, which finds
 * each child by id and throws a NullPointerException naming the first one missing. After
 * construction, every field is non-null.
 */
package com.dornelor.boostify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dornelor.boostify.R;

public final class PrefProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressPercent;

  private PrefProgressBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull TextView progressPercent) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.progressPercent = progressPercent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached during inflation, so the inflater returns the layout root itself;
    // when attachToParent is true it is added afterwards, and a null parent then throws.
    View root = inflater.inflate(R.layout.pref_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefProgressBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order, progress_bar then progress_percent; when both are missing,
    // only progress_bar is reported.
    missingId: {
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_percent;
      TextView progressPercent = ViewBindings.findChildViewById(rootView, id);
      if (progressPercent == null) {
        break missingId;
      }

      // Casting rootView ties this binding to a LinearLayout root.
      return new PrefProgressBinding((LinearLayout) rootView, progressBar, progressPercent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
