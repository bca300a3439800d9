package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows from one layout, filled by {@link #convert}; with no data the empty view, when set, is the only row.
 */
public abstract class BaseRecyclerAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {

    private static final int TYPE_EMPTY = -1;
    private final int layoutResId;
    private List<T> data = new ArrayList<>();
    private View emptyView;

    public BaseRecyclerAdapter(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    protected abstract void convert(VH holder, T item, int position);

    public void setNewData(List<T> data) {
        // A null list becomes an empty one; a given list is held as is, so changing it later needs
        // a notify call.
        this.data = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Data rows share view type 0; TYPE_EMPTY appears only while the list is empty, and
        // getItemCount allows that row only when an empty view is set.
        return data.isEmpty() ? TYPE_EMPTY : 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_EMPTY) {
            // Every empty row reuses the same view, so it is taken out of any earlier parent
            // before it becomes a holder again.
            if (emptyView.getParent() instanceof ViewGroup) {
                ((ViewGroup) emptyView.getParent()).removeView(emptyView);
            }
            return (VH) new BaseViewHolder(emptyView);
        }
        return (VH) new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The empty row has no item to bind.
        if (!data.isEmpty()) {
            convert(holder, data.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        // Empty data gives one row for the empty view, or none when no empty view is set.
        return data.isEmpty() ? (emptyView == null ? 0 : 1) : data.size();
    }
}
