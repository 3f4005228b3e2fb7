/*
 * Binds the home screen layout, exposing its cards, status icons, titles, summaries, reboot
 * buttons and scroll container as typed final fields. Both inflate methods build the fragment_home
 * hierarchy and pass it to bind. bind finds twenty-three children by id in a fixed order and uses
 * the root itself for fragmentContainer. It either returns a fully populated binding or throws,
 * naming the first id that is absent. Callers then read the fields directly, and the binding keeps
 * no other state.
 */
package com.dornelor.boostify.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.dornelor.boostify.R;

import rikka.widget.borderview.BorderNestedScrollView;

public final class FragmentHomeBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialCardView developerWarningCard;

  @NonNull
  public final MaterialTextView deviceName;

  /**
   * Same object as rootView: bind assigns the root here rather than searching for a child.
   */
  @NonNull
  public final CoordinatorLayout fragmentContainer;

  @NonNull
  public final MaterialCardView infoCard;

  @NonNull
  public final MaterialTextView listBusiness;

  @NonNull
  public final MaterialTextView listWpp;

  @NonNull
  public final MaterialTextView listWppTitle;

  @NonNull
  public final MaterialTextView modelName;

  /**
   * Typed as the scroll view from the rikka borderview library; if the view with this id is of
   * another class, bind fails with ClassCastException at the assignment.
   */
  @NonNull
  public final BorderNestedScrollView nestedScrollView;

  @NonNull
  public final ImageView rebootBtn;

  @NonNull
  public final ImageView rebootBtn2;

  @NonNull
  public final MaterialTextView sdk;

  @NonNull
  public final MaterialCardView status;

  @NonNull
  public final MaterialCardView status2;

  @NonNull
  public final MaterialCardView status3;

  @NonNull
  public final ImageView statusIcon;

  @NonNull
  public final ImageView statusIcon2;

  @NonNull
  public final ImageView statusIcon3;

  @NonNull
  public final MaterialTextView statusSummary;

  /**
   * Names follow the layout ids as they stand, so the summary fields are statusSummary,
   * statusSummary1 and statusSummary3, with no statusSummary2.
   */
  @NonNull
  public final MaterialTextView statusSummary1;

  @NonNull
  public final MaterialTextView statusSummary3;

  @NonNull
  public final MaterialTextView statusTitle;

  @NonNull
  public final MaterialTextView statusTitle2;

  @NonNull
  public final MaterialTextView statusTitle3;

  /**
   * Private; reached only from bind once every lookup has succeeded, so no field is ever null.
   */
  private FragmentHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView developerWarningCard, @NonNull MaterialTextView deviceName,
      @NonNull CoordinatorLayout fragmentContainer, @NonNull MaterialCardView infoCard,
      @NonNull MaterialTextView listBusiness, @NonNull MaterialTextView listWpp,
      @NonNull MaterialTextView listWppTitle, @NonNull MaterialTextView modelName,
      @NonNull BorderNestedScrollView nestedScrollView, @NonNull ImageView rebootBtn,
      @NonNull ImageView rebootBtn2, @NonNull MaterialTextView sdk, @NonNull MaterialCardView status,
      @NonNull MaterialCardView status2, @NonNull MaterialCardView status3,
      @NonNull ImageView statusIcon, @NonNull ImageView statusIcon2,
      @NonNull ImageView statusIcon3, @NonNull MaterialTextView statusSummary,
      @NonNull MaterialTextView statusSummary1, @NonNull MaterialTextView statusSummary3,
      @NonNull MaterialTextView statusTitle, @NonNull MaterialTextView statusTitle2,
      @NonNull MaterialTextView statusTitle3) {
    this.rootView = rootView;
    this.developerWarningCard = developerWarningCard;
    this.deviceName = deviceName;
    this.fragmentContainer = fragmentContainer;
    this.infoCard = infoCard;
    this.listBusiness = listBusiness;
    this.listWpp = listWpp;
    this.listWppTitle = listWppTitle;
    this.modelName = modelName;
    this.nestedScrollView = nestedScrollView;
    this.rebootBtn = rebootBtn;
    this.rebootBtn2 = rebootBtn2;
    this.sdk = sdk;
    this.status = status;
    this.status2 = status2;
    this.status3 = status3;
    this.statusIcon = statusIcon;
    this.statusIcon2 = statusIcon2;
    this.statusIcon3 = statusIcon3;
    this.statusSummary = statusSummary;
    this.statusSummary1 = statusSummary1;
    this.statusSummary3 = statusSummary3;
    this.statusTitle = statusTitle;
    this.statusTitle2 = statusTitle2;
    this.statusTitle3 = statusTitle3;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns the CoordinatorLayout root, which is also the fragmentContainer field.
    return rootView;
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_* attributes have no container to resolve against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToRoot false; if attachToParent is true, the view is then added
    // by hand, which throws if parent is null.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Updated before each lookup so the failure path after the block can name the view that came
    // back null.
    int id;
    // Any missing child breaks out here, so reaching the return requires all twenty-three lookups
    // to succeed. Checks run in the order written: a layout lacking both reboot_btn2 and
    // status_title3 reports reboot_btn2.
    missingId: {
      id = R.id.developer_warning_card;
      MaterialCardView developerWarningCard = ViewBindings.findChildViewById(rootView, id);
      if (developerWarningCard == null) {
        break missingId;
      }

      id = R.id.device_name;
      MaterialTextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      // Taken without a lookup, so it cannot trigger the missing-id path; a root of another class
      // throws ClassCastException here instead.
      CoordinatorLayout fragmentContainer = (CoordinatorLayout) rootView;

      id = R.id.info_card;
      MaterialCardView infoCard = ViewBindings.findChildViewById(rootView, id);
      if (infoCard == null) {
        break missingId;
      }

      id = R.id.list_business;
      MaterialTextView listBusiness = ViewBindings.findChildViewById(rootView, id);
      if (listBusiness == null) {
        break missingId;
      }

      id = R.id.list_wpp;
      MaterialTextView listWpp = ViewBindings.findChildViewById(rootView, id);
      if (listWpp == null) {
        break missingId;
      }

      id = R.id.list_wpp_title;
      MaterialTextView listWppTitle = ViewBindings.findChildViewById(rootView, id);
      if (listWppTitle == null) {
        break missingId;
      }

      id = R.id.model_name;
      MaterialTextView modelName = ViewBindings.findChildViewById(rootView, id);
      if (modelName == null) {
        break missingId;
      }

      id = R.id.nestedScrollView;
      BorderNestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.reboot_btn;
      ImageView rebootBtn = ViewBindings.findChildViewById(rootView, id);
      if (rebootBtn == null) {
        break missingId;
      }

      id = R.id.reboot_btn2;
      ImageView rebootBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (rebootBtn2 == null) {
        break missingId;
      }

      id = R.id.sdk;
      MaterialTextView sdk = ViewBindings.findChildViewById(rootView, id);
      if (sdk == null) {
        break missingId;
      }

      id = R.id.status;
      MaterialCardView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.status2;
      MaterialCardView status2 = ViewBindings.findChildViewById(rootView, id);
      if (status2 == null) {
        break missingId;
      }

      id = R.id.status3;
      MaterialCardView status3 = ViewBindings.findChildViewById(rootView, id);
      if (status3 == null) {
        break missingId;
      }

      id = R.id.status_icon;
      ImageView statusIcon = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon == null) {
        break missingId;
      }

      id = R.id.status_icon2;
      ImageView statusIcon2 = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon2 == null) {
        break missingId;
      }

      id = R.id.status_icon3;
      ImageView statusIcon3 = ViewBindings.findChildViewById(rootView, id);
      if (statusIcon3 == null) {
        break missingId;
      }

      id = R.id.status_summary;
      MaterialTextView statusSummary = ViewBindings.findChildViewById(rootView, id);
      if (statusSummary == null) {
        break missingId;
      }

      id = R.id.status_summary1;
      MaterialTextView statusSummary1 = ViewBindings.findChildViewById(rootView, id);
      if (statusSummary1 == null) {
        break missingId;
      }

      id = R.id.status_summary3;
      MaterialTextView statusSummary3 = ViewBindings.findChildViewById(rootView, id);
      if (statusSummary3 == null) {
        break missingId;
      }

      id = R.id.status_title;
      MaterialTextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      id = R.id.status_title2;
      MaterialTextView statusTitle2 = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle2 == null) {
        break missingId;
      }

      id = R.id.status_title3;
      MaterialTextView statusTitle3 = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle3 == null) {
        break missingId;
      }

      // The root is cast again for rootView; it is the same reference already held in
      // fragmentContainer.
      return new FragmentHomeBinding((CoordinatorLayout) rootView, developerWarningCard, deviceName,
          fragmentContainer, infoCard, listBusiness, listWpp, listWppTitle, modelName,
          nestedScrollView, rebootBtn, rebootBtn2, sdk, status, status2, status3, statusIcon,
          statusIcon2, statusIcon3, statusSummary, statusSummary1, statusSummary3, statusTitle,
          statusTitle2, statusTitle3);
    }
    // Reached only through a break; getResourceName turns id into a name of the form
    // package:id/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as NullPointerException rather than a null return, so callers get
    // either a complete binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
