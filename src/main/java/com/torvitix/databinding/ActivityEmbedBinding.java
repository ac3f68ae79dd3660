/*
 * Binds the views of the activity_embed layout to typed fields: a FrameLayout root holding a
 * ProgressBar, a WebView and a LinearLayout. The inflate methods build the tree and hand the root
 * to bind. bind checks each child in turn and builds the instance only when all are found. The
 * root is stored twice, as rootView and as content.
 */
package com.torvitix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvitix.R;

public final class ActivityEmbedBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final ProgressBar simpleProgressBar;

  @NonNull
  public final WebView webView;

  @NonNull
  public final LinearLayout wv;

  /**
   * Private, so instances exist only through bind, with every argument already checked for null.
   */
  private ActivityEmbedBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout content,
      @NonNull ProgressBar simpleProgressBar, @NonNull WebView webView,
      @NonNull LinearLayout wv) {
    this.rootView = rootView;
    this.content = content;
    this.simpleProgressBar = simpleProgressBar;
    this.webView = webView;
    this.wv = wv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmbedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no parent supplies layout parameters and the root stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmbedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here; it is attached below only if
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_embed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmbedBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Cast first, so a root that is not a FrameLayout fails with ClassCastException before any
      // lookup.
      FrameLayout content = (FrameLayout) rootView;

      // Lookups run in the order simpleProgressBar, webView, wv; the first one that comes back
      // null is the one the error reports.
      id = R.id.simpleProgressBar;
      ProgressBar simpleProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (simpleProgressBar == null) {
        break missingId;
      }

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

      return new ActivityEmbedBinding((FrameLayout) rootView, content, simpleProgressBar, webView,
          wv);
    }
    // id holds the last id looked up, so the message names the first missing view, for example
    // "com.torvitix:id/wv".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
