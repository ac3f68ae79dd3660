/*
 * Binds the views of the fragment_host layout to typed fields: an AppBarLayout, a LinearLayout,
 * three ImageViews, a FrameLayout and a WebView. The inflate methods build the tree and pass its
 * root to bind. bind looks up seven children by id and builds the instance through the private
 * constructor only when every lookup succeeds. The first lookup that returns null sends control to
 * the shared error path, which throws a NullPointerException naming that id.
 */
package com.torvitix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.torvitix.R;

public final class FragmentHostBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout actionBar;

  @NonNull
  public final AppBarLayout actionBarLayout;

  @NonNull
  public final ImageView btnLogo;

  @NonNull
  public final ImageView btnMenu;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final CoordinatorLayout content;

  @NonNull
  public final FrameLayout frameWebView;

  @NonNull
  public final WebView webView;

  /**
   * Private; all nine arguments have been checked or cast by bind before it is called.
   */
  private FragmentHostBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout actionBar,
      @NonNull AppBarLayout actionBarLayout, @NonNull ImageView btnLogo,
      @NonNull ImageView btnMenu, @NonNull ImageView btnSearch,
      @NonNull CoordinatorLayout content, @NonNull FrameLayout frameWebView,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.actionBarLayout = actionBarLayout;
    this.btnLogo = btnLogo;
    this.btnMenu = btnMenu;
    this.btnSearch = btnSearch;
    this.content = content;
    this.frameWebView = frameWebView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHostBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument inflate with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHostBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only supplies layout parameters; attaching is done
    // below.
    View root = inflater.inflate(R.layout.fragment_host, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHostBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in declaration order, so with both btn_menu and webView missing, the error
      // names btn_menu.
      id = R.id.actionBar;
      LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.actionBarLayout;
      AppBarLayout actionBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionBarLayout == null) {
        break missingId;
      }

      id = R.id.btn_logo;
      ImageView btnLogo = ViewBindings.findChildViewById(rootView, id);
      if (btnLogo == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      ImageView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_search;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      // The root is cast only after the first five lookups. With a root that is not a
      // CoordinatorLayout, a missing button is still reported as a NullPointerException; a
      // ClassCastException comes only once those five are found.
      CoordinatorLayout content = (CoordinatorLayout) rootView;

      id = R.id.frameWebView;
      FrameLayout frameWebView = ViewBindings.findChildViewById(rootView, id);
      if (frameWebView == null) {
        break missingId;
      }

      // webView is the last lookup; if only it is missing, id holds R.id.webView when the break
      // runs.
      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new FragmentHostBinding((CoordinatorLayout) rootView, actionBar, actionBarLayout,
          btnLogo, btnMenu, btnSearch, content, frameWebView, webView);
    }
    // id holds the last id looked up, so the message names the first missing view, for example
    // "com.torvitix:id/btn_menu".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
