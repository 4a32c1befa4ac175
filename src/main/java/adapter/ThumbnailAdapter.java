/*
 * Binds a list of results to a grid of thumbnail cells, all loaded through one ImageLoader owned
 * by the adapter. Every bind also reports a shown count to the load-more listener, so the caller
 * learns how far the grid has scrolled and can append results. The list is kept by reference, not
 * copied, so appended items appear once the caller notifies the adapter. Clicks reach the click
 * listener by adapter position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evterel.imageloader.view.GifView;
import com.evterel.imagesearch.R;

import java.util.List;

import loader.ImageLoader;
import model.CacheType;
import model.ResultItem;
import results.LinkedResult;

/**
 * The results grid: one thumbnail per result, loaded through the image loader.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.Holder>
{
    public interface OnItemClickListener { void onItemClick(View view, int position); }

    /** Told how far the grid has shown, on every thumbnail shown, so more results can be loaded near the end. */
    public interface OnLoadMoreListener { void onShown(int shownCount); }

    /**
     * Each cell keeps both an ImageView and a GifView, because the loader is given both to fill.
     */
    static class Holder extends RecyclerView.ViewHolder
    {
        final ImageView image;
        final GifView gif;

        Holder(View itemView)
        {
            super(itemView);
            image = itemView.findViewById(R.id.thumbnailImage);
            gif = itemView.findViewById(R.id.thumbnailGif);
        }
    }

    private final List<ResultItem> items;
    /**
     * A pixel value, applied as the minimum height of every cell, so a cell keeps its size before
     * its image arrives.
     */
    private final int minCellHeight;
    private final ImageLoader imageLoader;
    private OnItemClickListener clickListener;
    private OnLoadMoreListener loadMoreListener;

    public ThumbnailAdapter(List<ResultItem> items, int minCellHeight, Context context)
    {
        this.items = items;
        this.minCellHeight = minCellHeight;
        this.imageLoader = new ImageLoader(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        clickListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener)
    {
        loadMoreListener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail, parent, false);
        view.setMinimumHeight(minCellHeight);
        Holder holder = new Holder(view);
        view.setOnClickListener(v -> {
            // The position is looked up when the click happens, and clicks during a pending layout
            // change (NO_POSITION) are ignored.
            int pos = holder.getAdapterPosition();
            if (clickListener != null && pos != RecyclerView.NO_POSITION)
                clickListener.onItemClick(v, pos);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position)
    {
        // Positions index straight into the shared list, so the list must not shrink without
        // notifying the adapter.
        ResultItem item = items.get(position);
        // A web hit shows its small thumbnail; a favorite shows its saved file.
        String source = item instanceof LinkedResult ? ((LinkedResult) item).getLinked().getId() : item.getId();
        imageLoader.request(source, CacheType.THUMB_TEMP).into(holder.image, holder.gif);
        // Positions are 0-based, so the count is one more: binding the tenth cell (position 9)
        // reports 10. A rebind while scrolling back fires too, so the listener can receive the
        // same count again or a smaller one.
        if (loadMoreListener != null)
            loadMoreListener.onShown(position + 1);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
