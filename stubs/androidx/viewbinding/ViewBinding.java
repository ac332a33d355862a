/*
 * Stand-in for androidx.databinding:viewbinding, which the registry here doesn't serve: Balloon's generated binding
 * classes implement this interface.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
