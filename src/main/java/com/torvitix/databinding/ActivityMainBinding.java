/*
 * Binds the views of the activity_main layout to typed fields, including a BottomNavigationView, a
 * ViewPager2 and a splash RelativeLayout. The inflate methods produce the view tree and pass its
 * root to bind. bind casts the root to ConstraintLayout for content. It then looks up five
 * children by id: navView, navigationLayout, splashLayout, viewPager and wv. It stops at the first
 * one that is missing, and only when all five are found does it call the private constructor.
 */
package com.torvitix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.torvitix.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout content;

  @NonNull
  public final BottomNavigationView navView;

  @NonNull
  public final LinearLayout navigationLayout;

  @NonNull
  public final RelativeLayout splashLayout;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final LinearLayout wv;

  /**
   * Private, and every argument has already been checked by bind, so all public fields are
   * non-null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout content, @NonNull BottomNavigationView navView,
      @NonNull LinearLayout navigationLayout, @NonNull RelativeLayout splashLayout,
      @NonNull ViewPager2 viewPager, @NonNull LinearLayout wv) {
    this.rootView = rootView;
    this.content = content;
    this.navView = navView;
    this.navigationLayout = navigationLayout;
    this.splashLayout = splashLayout;
    this.viewPager = viewPager;
    this.wv = wv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument inflate with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout parameters; attaching happens in
    // the next step.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Cast before any lookup, so a root of another type throws ClassCastException instead of a
      // missing-view error.
      ConstraintLayout content = (ConstraintLayout) rootView;

      id = R.id.navView;
      BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.navigationLayout;
      LinearLayout navigationLayout = ViewBindings.findChildViewById(rootView, id);
      if (navigationLayout == null) {
        break missingId;
      }

      id = R.id.splashLayout;
      // Example: if splashLayout is absent, navView and navigationLayout have already been found.
      // id now holds R.id.splashLayout, and the break skips the viewPager and wv lookups.
      RelativeLayout splashLayout = ViewBindings.findChildViewById(rootView, id);
      if (splashLayout == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.wv;
      LinearLayout wv = ViewBindings.findChildViewById(rootView, id);
      if (wv == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, content, navView, navigationLayout,
          splashLayout, viewPager, wv);
    }
    // id holds the last id looked up, so the message names the first missing view, for example
    // "com.torvitix:id/splashLayout".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
