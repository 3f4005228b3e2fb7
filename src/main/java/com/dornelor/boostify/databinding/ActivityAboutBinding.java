/*
 * Binds the about screen's layout to typed view fields, so callers reach its two buttons, card and
 * ten text views without repeated lookups. Callers either inflate the activity_about layout
 * through an inflate method or pass an already inflated root to bind. Both paths end in bind,
 * which finds every required child by id and fails at once, naming the first one that is absent.
 * The resulting object holds final references and never re-reads the hierarchy.
 */
package com.dornelor.boostify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.dornelor.boostify.R;

public final class ActivityAboutBinding implements ViewBinding {
  /**
   * Private because getRoot exposes it; it is the same view passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnGithub;

  @NonNull
  public final MaterialButton btnTelegram;

  @NonNull
  public final MaterialCardView cardView;

  @NonNull
  public final TextView tvDevName;

  @NonNull
  public final TextView tvFeaturesSummary;

  @NonNull
  public final TextView tvInstallation;

  @NonNull
  public final TextView tvInstallationSteps;

  @NonNull
  public final TextView tvLicense;

  @NonNull
  public final TextView tvLicenseDetails;

  @NonNull
  public final TextView tvMainFeatures;

  @NonNull
  public final TextView tvSupport;

  @NonNull
  public final TextView tvSupportDetails;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private so instances come only from bind, which has already confirmed that every argument was
   * found.
   */
  private ActivityAboutBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnGithub,
      @NonNull MaterialButton btnTelegram, @NonNull MaterialCardView cardView,
      @NonNull TextView tvDevName, @NonNull TextView tvFeaturesSummary,
      @NonNull TextView tvInstallation, @NonNull TextView tvInstallationSteps,
      @NonNull TextView tvLicense, @NonNull TextView tvLicenseDetails,
      @NonNull TextView tvMainFeatures, @NonNull TextView tvSupport,
      @NonNull TextView tvSupportDetails, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnGithub = btnGithub;
    this.btnTelegram = btnTelegram;
    this.cardView = cardView;
    this.tvDevName = tvDevName;
    this.tvFeaturesSummary = tvFeaturesSummary;
    this.tvInstallation = tvInstallation;
    this.tvInstallationSteps = tvInstallationSteps;
    this.tvLicense = tvLicense;
    this.tvLicenseDetails = tvLicenseDetails;
    this.tvMainFeatures = tvMainFeatures;
    this.tvSupport = tvSupport;
    this.tvSupportDetails = tvSupportDetails;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout_* attributes from XML have no container to
    // be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so parent only supplies layout params here. The
    // addView below does the attaching, and it requires a non-null parent whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a view is missing, the exception comes after the root may
    // already have been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // Holds the id of the most recent lookup so that, after a break, the code below the block
    // knows which view was missing.
    int id;
    // Each lookup that returns null breaks out of this labeled block, so reaching the return means
    // all thirteen children were found. Order matters only for reporting: if both tvLicense and
    // tvTitle are absent, tvLicense's id is named because it is checked first.
    missingId: {
      id = R.id.btnGithub;
      MaterialButton btnGithub = ViewBindings.findChildViewById(rootView, id);
      if (btnGithub == null) {
        break missingId;
      }

      id = R.id.btnTelegram;
      MaterialButton btnTelegram = ViewBindings.findChildViewById(rootView, id);
      if (btnTelegram == null) {
        break missingId;
      }

      id = R.id.cardView;
      MaterialCardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.tvDevName;
      TextView tvDevName = ViewBindings.findChildViewById(rootView, id);
      if (tvDevName == null) {
        break missingId;
      }

      id = R.id.tvFeaturesSummary;
      TextView tvFeaturesSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvFeaturesSummary == null) {
        break missingId;
      }

      id = R.id.tvInstallation;
      TextView tvInstallation = ViewBindings.findChildViewById(rootView, id);
      if (tvInstallation == null) {
        break missingId;
      }

      id = R.id.tvInstallationSteps;
      TextView tvInstallationSteps = ViewBindings.findChildViewById(rootView, id);
      if (tvInstallationSteps == null) {
        break missingId;
      }

      id = R.id.tvLicense;
      TextView tvLicense = ViewBindings.findChildViewById(rootView, id);
      if (tvLicense == null) {
        break missingId;
      }

      id = R.id.tvLicenseDetails;
      TextView tvLicenseDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvLicenseDetails == null) {
        break missingId;
      }

      id = R.id.tvMainFeatures;
      TextView tvMainFeatures = ViewBindings.findChildViewById(rootView, id);
      if (tvMainFeatures == null) {
        break missingId;
      }

      id = R.id.tvSupport;
      TextView tvSupport = ViewBindings.findChildViewById(rootView, id);
      if (tvSupport == null) {
        break missingId;
      }

      id = R.id.tvSupportDetails;
      TextView tvSupportDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportDetails == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if bind is given a view that is not a
      // ConstraintLayout.
      return new ActivityAboutBinding((ConstraintLayout) rootView, btnGithub, btnTelegram, cardView,
          tvDevName, tvFeaturesSummary, tvInstallation, tvInstallationSteps, tvLicense,
          tvLicenseDetails, tvMainFeatures, tvSupport, tvSupportDetails, tvTitle);
    }
    // getResourceName yields the package-qualified name, such as com.dornelor.boostify:id/tvTitle,
    // which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
