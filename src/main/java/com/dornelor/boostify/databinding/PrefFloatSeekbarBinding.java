/*
 * Wraps the pref_float_seekbar layout, whose root is a LinearLayout holding a seek bar and a text
 * view, and hands out typed references to both. Both inflate methods end in bind, and a caller
 * holding an already inflated view can call bind directly. bind looks up each child by id and
 * fails at once if one is absent, so a binding never holds a null view.
 */
package com.dornelor.boostify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dornelor.boostify.R;

public final class PrefFloatSeekbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatSeekBar seekbar;

  @NonNull
  public final TextView seekbarValue;

  private PrefFloatSeekbarBinding(@NonNull LinearLayout rootView, @NonNull AppCompatSeekBar seekbar,
      @NonNull TextView seekbarValue) {
    this.rootView = rootView;
    this.seekbar = seekbar;
    this.seekbarValue = seekbarValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefFloatSeekbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefFloatSeekbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching, then adds the view by hand, so bind
    // always gets the layout root rather than the parent; parent must be non-null when
    // attachToParent is true, or addView throws.
    View root = inflater.inflate(R.layout.pref_float_seekbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefFloatSeekbarBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so when the first missing child breaks out of the block, id
    // still names that child and the exception below reports it.
    missingId: {
      id = R.id.seekbar;
      AppCompatSeekBar seekbar = ViewBindings.findChildViewById(rootView, id);
      if (seekbar == null) {
        break missingId;
      }

      id = R.id.seekbar_value;
      TextView seekbarValue = ViewBindings.findChildViewById(rootView, id);
      if (seekbarValue == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout and throws ClassCastException
      // otherwise.
      return new PrefFloatSeekbarBinding((LinearLayout) rootView, seekbar, seekbarValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
