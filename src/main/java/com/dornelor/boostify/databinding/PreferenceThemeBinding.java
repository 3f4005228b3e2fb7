/*
 * Binds the preference_theme layout: a LinearLayout root holding a create button, an import button
 * and a LinearLayout that serves as a container for a folder list. inflate always creates the
 * layout unattached and adds it to the parent by hand when asked, then delegates to bind. bind
 * resolves the three children by id and stops at the first missing one, naming its resource in a
 * NullPointerException. A constructed binding therefore always holds all four views.
 */
package com.dornelor.boostify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.dornelor.boostify.R;

public final class PreferenceThemeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton createThemeButton;

  @NonNull
  public final LinearLayout folderListContainer;

  @NonNull
  public final MaterialButton importThemeButton;

  private PreferenceThemeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton createThemeButton, @NonNull LinearLayout folderListContainer,
      @NonNull MaterialButton importThemeButton) {
    this.rootView = rootView;
    this.createThemeButton = createThemeButton;
    this.folderListContainer = folderListContainer;
    this.importThemeButton = importThemeButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreferenceThemeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PreferenceThemeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout root rather than the parent, which bind
    // needs.
    View root = inflater.inflate(R.layout.preference_theme, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PreferenceThemeBinding bind(@NonNull View rootView) {
    int id;
    // Order of lookup decides which id is reported: create_theme_button first, then
    // folder_list_container, then import_theme_button.
    missingId: {
      id = R.id.create_theme_button;
      MaterialButton createThemeButton = ViewBindings.findChildViewById(rootView, id);
      if (createThemeButton == null) {
        break missingId;
      }

      id = R.id.folder_list_container;
      LinearLayout folderListContainer = ViewBindings.findChildViewById(rootView, id);
      if (folderListContainer == null) {
        break missingId;
      }

      id = R.id.import_theme_button;
      MaterialButton importThemeButton = ViewBindings.findChildViewById(rootView, id);
      if (importThemeButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout root must stay that type.
      return new PreferenceThemeBinding((LinearLayout) rootView, createThemeButton,
          folderListContainer, importThemeButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
