/*
 * On a long press, shows a short toast with the view's content description, or a TextView's text
 * when there is none, and consumes the press.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows what a button does when it is held.
 */
public class GalleryHelper implements View.OnLongClickListener {
	@Override
	public boolean onLongClick(View view) {
		CharSequence description = view.getContentDescription();
		if (description == null && view instanceof TextView) {
			description = ((TextView) view).getText();
		}
		Toast.makeText(view.getContext(), description, Toast.LENGTH_SHORT).show();
		return true;
	}
}
