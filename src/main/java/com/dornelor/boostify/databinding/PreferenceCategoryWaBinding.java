/*
 * Binds the preference_category_wa layout, whose root is itself a single TextView, so no child
 * lookup is needed. Both inflate overloads end in bind, which only checks the root for null and
 * casts it.
 */
package com.dornelor.boostify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dornelor.boostify.R;

public final class PreferenceCategoryWaBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView title;

  private PreferenceCategoryWaBinding(@NonNull TextView rootView, @NonNull TextView title) {
    this.rootView = rootView;
    this.title = title;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceCategoryWaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceCategoryWaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.preference_category_wa, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceCategoryWaBinding bind(@NonNull View rootView) {
    // There is no child lookup here to fail on a null view, so the null check is made explicitly.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // title and rootView are the same object, so text set through title shows on the root; a root
    // of another type throws ClassCastException.
    TextView title = (TextView) rootView;

    return new PreferenceCategoryWaBinding((TextView) rootView, title);
  }
}
