/*
 * Binds a suggestion list item: a LinearLayout root holding one TextView. inflate creates the
 * list_item_suggestion layout and passes it to bind. bind finds the text view by id and throws
 * with its resource name if it is absent.
 */
package com.dornelor.boostify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dornelor.boostify.R;

public final class ListItemSuggestionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView suggestItemTextView;

  private ListItemSuggestionBinding(@NonNull LinearLayout rootView,
      @NonNull TextView suggestItemTextView) {
    this.rootView = rootView;
    this.suggestItemTextView = suggestItemTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSuggestionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToParent false gives the root layout params from that parent
    // without adding it; true adds it by hand, which requires a non-null parent.
    View root = inflater.inflate(R.layout.list_item_suggestion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSuggestionBinding bind(@NonNull View rootView) {
    int id = R.id.suggestItemTextView;
    TextView suggestItemTextView = ViewBindings.findChildViewById(rootView, id);
    // A single lookup needs no labeled block; the check and throw sit inline.
    if (suggestItemTextView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // A root that is not a LinearLayout throws ClassCastException.
    return new ListItemSuggestionBinding((LinearLayout) rootView, suggestItemTextView);
  }
}
