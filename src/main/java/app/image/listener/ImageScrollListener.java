package app.image.listener;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageApi;

/**
 * Pauses image loading while the list is dragged and/or flung, and resumes it when the list stops.
 */
public class ImageScrollListener extends RecyclerView.OnScrollListener {

    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public ImageScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // Idle always resumes, even when nothing was paused.
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            ImageApi.resume();
        } else if ((newState == RecyclerView.SCROLL_STATE_DRAGGING && pauseOnScroll)
                || (newState == RecyclerView.SCROLL_STATE_SETTLING && pauseOnFling)) {
            // A state whose flag is off changes nothing. With only pauseOnFling set, dragging
            // right after a fling stays paused.
            ImageApi.pause();
        }
    }
}
