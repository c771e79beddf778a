/*
 * Wraps the exit dialog's layout. inflate builds it detached, and the constructor resolves the
 * title, both buttons and the content container from the FrameLayout root once. The caller
 * attaches getRoot itself.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.best.fast.nitrotech.R;

/**
 * View binding for res/layout/dialog_exit.xml, written as view binding generates it.
 */
public final class DialogExitBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final Button dismissButton;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final LinearLayout dialogContent;

  private DialogExitBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    this.titleText = rootView.findViewById(R.id.title_text);
    this.dismissButton = rootView.findViewById(R.id.dismiss_button);
    this.confirmButton = rootView.findViewById(R.id.confirm_button);
    this.dialogContent = rootView.findViewById(R.id.dialog_content);
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExitBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the tree stays detached. The cast below needs the layout's root
    // element to be a FrameLayout, or it throws ClassCastException.
    View root = inflater.inflate(R.layout.dialog_exit, null, false);
    return new DialogExitBinding((FrameLayout) root);
  }
}
