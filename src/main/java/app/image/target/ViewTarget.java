/*
 * Holds its view weakly so a pending load does not keep the view alive, and counts as released
 * once the view is collected. Its id is the view's hashCode, or the target's own hash afterwards.
 */
package app.image.target;

import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class ViewTarget implements Target {
    private Reference<View> viewRef;

    public ViewTarget(View view){
        viewRef = new WeakReference<>(view);
    }

    @Override
    public boolean isReleased() {
        return viewRef.get()==null;
    }

    @Override
    public View getView() {
        return viewRef.get();
    }

    @Override
    public int getId() {
        View view = viewRef.get();
        return view==null?super.hashCode():view.hashCode();
    }
}
