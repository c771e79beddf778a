/*
 * Gives typed access to the views of the connecting layout. inflate builds the layout with no
 * parent and wraps its root. The private constructor looks up each child by its id once, so
 * callers read fields instead of searching the tree again. getRoot hands that root back for the
 * caller to attach.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.best.fast.nitrotech.R;

/**
 * View binding for res/layout/activity_connecting.xml, written as view binding generates it.
 */
public final class ActivityConnectingBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final Button actionButton;

  @NonNull
  public final Button connectButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView statusDetailText;

  @NonNull
  public final Button retryButton;

  @NonNull
  public final ProgressBar checkingView;

  /**
   * Each findViewById searches the whole tree under the root, so these views may sit at any depth
   * of the layout.
   */
  private ActivityConnectingBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.progressBar = rootView.findViewById(R.id.progress_bar);
    this.actionButton = rootView.findViewById(R.id.action_button);
    this.connectButton = rootView.findViewById(R.id.connect_button);
    this.statusText = rootView.findViewById(R.id.status_text);
    this.statusDetailText = rootView.findViewById(R.id.status_detail_text);
    this.retryButton = rootView.findViewById(R.id.retry_button);
    this.checkingView = rootView.findViewById(R.id.checking_view);
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConnectingBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, the tree stays detached. The cast on the next
    // line needs the layout's root element to be a LinearLayout; any other root throws
    // ClassCastException.
    View root = inflater.inflate(R.layout.activity_connecting, null, false);
    return new ActivityConnectingBinding((LinearLayout) root);
  }
}
