/*
 * Binds each tagPicInfor to a square grid cell. It sizes the ImageView from the screen width and
 * shows a placeholder. It then loads picInfo.path through ImageApi at a smaller size with the
 * picture's rotation. A tap reports the cell's adapter position to the activity.
 */
package com.dorsalio.app.ui.picfilter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.adapter.BaseRecyclerAdapter;
import app.adapter.BaseViewHolder;
import app.image.ImageApi;
import app.image.listener.ImageListener;

import com.dorsalio.app.config.GlobalState;
import com.dorsalio.app.model.tagPicInfor;
import com.dorsalio.app.one.R;
import com.dorsalio.app.ui.task.jt.PicTaskFilterActivity;

public class PicFilterAdapter extends BaseRecyclerAdapter<tagPicInfor, BaseViewHolder> {

    /**
     * Receives the tapped position through selectPicture.
     */
    private PicTaskFilterActivity activity;

    public PicFilterAdapter(PicTaskFilterActivity activity) {
        super(R.layout.picfilter_grid_item);
        this.activity = activity;
    }

    @Override
    protected void convert(final BaseViewHolder holder, tagPicInfor picInfo, int position) {
        final ImageView imageView = (ImageView) holder.getView(R.id.gridPic);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Cell side is half of GlobalState.screenWidth after taking 36 off, e.g. (756 - 36) / 2 =
        // 360, so two square cells fit per row.
        params.height = (GlobalState.screenWidth - 36) / 2;
        params.width = (GlobalState.screenWidth - 36) / 2;
        imageView.setLayoutParams(params);

        // Load size is a third of the trimmed width, e.g. (756 - 36) / 3 = 240, smaller than the
        // 360-pixel cell.
        int loadSize = (GlobalState.screenWidth - 36) / 3;

        // The placeholder goes in first so a reused holder does not show the previous item's
        // picture while loading.
        imageView.setImageResource(R.drawable.loading_def);
        ImageApi.loadImageSized(picInfo.path, imageView, loadSize, picInfo.rotate, new ImageListener() {
            @Override
            public void onLoaded(String url, View view, Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
            }

            @Override
            public void onFailed(String url, View view, String message) {

            }
        });


        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it reflects moves since binding; it can be
                // RecyclerView.NO_POSITION (-1) if the item is gone.
                activity.selectPicture(holder.getAdapterPosition());
            }
        });
    }


}
