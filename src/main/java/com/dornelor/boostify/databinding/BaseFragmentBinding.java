/*
 * Binds the base fragment layout, whose CoordinatorLayout root hosts one FragmentContainerView.
 * bind needs only one lookup, so it checks frag_container directly rather than through a labeled
 * block. It then fills two fields from the root.
 */
package com.dornelor.boostify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dornelor.boostify.R;

public final class BaseFragmentBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FragmentContainerView fragContainer;

  /**
   * Not looked up: bind sets it to the root itself, so it always refers to the same object as
   * getRoot().
   */
  @NonNull
  public final CoordinatorLayout fragmentContainer;

  private BaseFragmentBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FragmentContainerView fragContainer,
      @NonNull CoordinatorLayout fragmentContainer) {
    this.rootView = rootView;
    this.fragContainer = fragContainer;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BaseFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BaseFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; when attachToParent is true the root is added by hand, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.base_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BaseFragmentBinding bind(@NonNull View rootView) {
    int id = R.id.frag_container;
    FragmentContainerView fragContainer = ViewBindings.findChildViewById(rootView, id);
    if (fragContainer == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root doubles as this field, so a root that is not a CoordinatorLayout fails with
    // ClassCastException here, before the constructor is reached.
    CoordinatorLayout fragmentContainer = (CoordinatorLayout) rootView;

    return new BaseFragmentBinding((CoordinatorLayout) rootView, fragContainer, fragmentContainer);
  }
}
