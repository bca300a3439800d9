package app.image.target;

import android.view.View;

/**
 * A load destination whose id keys the dispatcher's pending-source map.
 */
public interface Target {

    boolean isReleased();

    View getView();

    /** The identifier for this target, used to track its requests. */
    int getId();

}
