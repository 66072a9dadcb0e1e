/*
 * Fills SampleModeComboButton's label and progress bar fields with views looked up under the root,
 * and sends debounced clicks on the button view to toggleSampleMode. unbind clears those fields
 * and the click listener. Each lookup is required, so a missing or wrongly typed view fails while
 * binding.
 */
package com.telbevex.as62x0.views;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class SampleModeComboButton_ViewBinding implements Unbinder {
  private SampleModeComboButton target;

  private View view7f0900a2;

  @UiThread
  public SampleModeComboButton_ViewBinding(SampleModeComboButton target) {
    // The button itself serves as the root for the lookups.
    this(target, target);
  }

  @UiThread
  public SampleModeComboButton_ViewBinding(final SampleModeComboButton target, View source) {
    this.target = target;

    View view;
    target.labelSampleRate = Utils.findRequiredViewAsType(source, R.id.sampleRate, "field 'labelSampleRate'", TextView.class);
    target.labelCurrentConsumption = Utils.findRequiredViewAsType(source, R.id.currentConsumption, "field 'labelCurrentConsumption'", TextView.class);
    // The view must be a ProgressBar, because init calls setMax on it right after binding.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.button, "method 'toggleSampleMode'");
    // The view is kept so that unbind can remove its click listener.
    view7f0900a2 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleSampleMode();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SampleModeComboButton target = this.target;
    // target is cleared at once, so a repeated unbind throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelSampleRate = null;
    target.labelCurrentConsumption = null;
    target.progressBar = null;

    // Removing the listener drops the button view's reference to the target.
    view7f0900a2.setOnClickListener(null);
    view7f0900a2 = null;
  }
}
