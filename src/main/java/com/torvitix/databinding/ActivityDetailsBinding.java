/*
 * Binds the views of the activity_details layout to typed fields. Either inflate method turns the
 * layout into a view tree and hands its root to bind. bind casts the root, looks up each required
 * child by id and builds the instance through the private constructor. A missing child stops
 * binding with a NullPointerException.
 */
package com.torvitix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvitix.R;

public final class ActivityDetailsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout content;

  @NonNull
  public final WebView webView;

  @NonNull
  public final LinearLayout wv;

  /**
   * Private, so an instance can only come from bind, after every lookup has returned a non-null
   * view.
   */
  private ActivityDetailsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout content, @NonNull WebView webView, @NonNull LinearLayout wv) {
    this.rootView = rootView;
    this.content = content;
    this.webView = webView;
    this.wv = wv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the inflated root is not attached to any view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the parent only supplies layout parameters for the root; attaching
    // is done separately below.
    View root = inflater.inflate(R.layout.activity_details, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, so a null parent with that flag set fails here with
      // a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDetailsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root itself serves as content, so a root that is not a ConstraintLayout throws
      // ClassCastException before any lookup.
      ConstraintLayout content = (ConstraintLayout) rootView;

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.wv;
      LinearLayout wv = ViewBindings.findChildViewById(rootView, id);
      if (wv == null) {
        break missingId;
      }

      return new ActivityDetailsBinding((ConstraintLayout) rootView, content, webView, wv);
    }
    // id holds the last id looked up, so the message names the first missing view, for example
    // "com.torvitix:id/wv".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
