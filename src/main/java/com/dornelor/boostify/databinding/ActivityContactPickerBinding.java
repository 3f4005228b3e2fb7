/*
 * Gives typed access to the contact picker layout: a list, a search field and two buttons under a
 * LinearLayout root. inflate creates the activity_contact_picker hierarchy and hands it to bind,
 * which also works on a root inflated elsewhere. bind finds all four children and throws, naming
 * the first one that is absent.
 */
package com.dornelor.boostify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dornelor.boostify.R;

public final class ActivityContactPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView contactListView;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final EditText searchBar;

  @NonNull
  public final Button selectAllButton;

  private ActivityContactPickerBinding(@NonNull LinearLayout rootView,
      @NonNull ListView contactListView, @NonNull Button saveButton, @NonNull EditText searchBar,
      @NonNull Button selectAllButton) {
    this.rootView = rootView;
    this.contactListView = contactListView;
    this.saveButton = saveButton;
    this.searchBar = searchBar;
    this.selectAllButton = selectAllButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false and adds the view by hand below, so parent must be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_contact_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactPickerBinding bind(@NonNull View rootView) {
    int id;
    // A null result breaks out with id still set to the view just looked up. If searchBar and
    // selectAllButton are both missing, searchBar is reported because it is checked first.
    missingId: {
      id = R.id.contactListView;
      ListView contactListView = ViewBindings.findChildViewById(rootView, id);
      if (contactListView == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.searchBar;
      EditText searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.selectAllButton;
      Button selectAllButton = ViewBindings.findChildViewById(rootView, id);
      if (selectAllButton == null) {
        break missingId;
      }

      // Throws ClassCastException when the root view is not a LinearLayout.
      return new ActivityContactPickerBinding((LinearLayout) rootView, contactListView, saveButton,
          searchBar, selectAllButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
