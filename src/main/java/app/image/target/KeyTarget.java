/*
 * Target with no view, identified by its key's hash, so targets for equal keys share one id; an
 * empty or null key uses the object's own hash instead. It never counts as released.
 */
package app.image.target;

import android.text.TextUtils;
import android.view.View;

public class KeyTarget implements Target{
    private final String key;

    public KeyTarget(String key){
        this.key = key;
    }


    @Override
    public int getId() {
        return TextUtils.isEmpty(key)?super.hashCode():key.hashCode();
    }

    @Override
    public boolean isReleased() {
        return false;
    }


    @Override
    public View getView() {
        return null;
    }
}
