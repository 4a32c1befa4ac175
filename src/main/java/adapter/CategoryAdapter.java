/*
 * Feeds a list of category entries to a RecyclerView and binds each tile through CategoryItem. All
 * tiles share one ImageLoader, and a top-level flag decides whether a tile shows its icon or its
 * thumbnail. The list is kept by reference, not copied, so after the caller changes it, refresh
 * must be called to redraw.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evterel.imagesearch.R;

import java.util.List;

import loader.ImageLoader;

/**
 * The category grid: icons at the top level, thumbnails below it.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryItem>
{
    public interface OnItemClickListener { void onItemClick(View view, int position); }

    private final List<CategoryItem.Entry> items;
    private final ImageLoader imageLoader;
    private OnItemClickListener clickListener;
    /**
     * Read only when a tile is bound, so a change shows only on rebinding, for example after
     * refresh.
     */
    private boolean topLevel;

    public CategoryAdapter(List<CategoryItem.Entry> items, Context context)
    {
        this.items = items;
        this.imageLoader = new ImageLoader(context);
    }

    public void setTopLevel(boolean topLevel)
    {
        this.topLevel = topLevel;
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        clickListener = listener;
    }

    public void refresh()
    {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CategoryItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        CategoryItem holder = new CategoryItem(view);
        view.setOnClickListener(v -> {
            // The position is read at click time rather than bind time, so it stays correct after
            // items move. NO_POSITION, which the RecyclerView reports while a layout change is
            // pending, is ignored.
            int pos = holder.getAdapterPosition();
            if (clickListener != null && pos != RecyclerView.NO_POSITION)
                clickListener.onItemClick(v, pos);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryItem holder, int position)
    {
        holder.bind(items.get(position), topLevel, imageLoader);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
