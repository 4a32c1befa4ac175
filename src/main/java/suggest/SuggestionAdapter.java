/*
 * Binds a caller-owned list of suggestion items to rows inflated from item_suggestion and shows
 * only each item's text. Taps on a row, long presses on a row and taps on a row's up-arrow go to
 * three listeners, each of which may be set at any time or left null. The listeners are attached
 * once per view holder when it is created. Each one looks up the holder's current adapter position
 * when the tap happens, so a recycled row reports the index it shows now. The constructor keeps
 * the caller's list reference, so after changing that list the caller must call notifyDataChanged
 * to have rows rebound.
 */
package suggest;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evterel.imagesearch.R;

import java.util.List;

/**
 * Rows of the search panel: history entries or server suggestions, each with an up-arrow that
 * copies the text into the search box.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.Holder>
{
    /**
     * Which source a row came from; binding treats both kinds the same and shows only the text.
     */
    public enum SuggestionType { History, SearchSuggestion }

    /** The deletable flag is taken but not shown; history rows are removed by a long press. */
    public static class SuggestionItem
    {
        public final SuggestionType type;
        public final String text;

        public SuggestionItem(SuggestionType type, String text, boolean deletable)
        {
            this.type = type;
            this.text = text;
        }
    }

    public interface ItemClickListener { void onItemClick(View parent, int position); }

    /**
     * Returning true consumes the long press; when no listener is set the adapter returns false
     * itself.
     */
    public interface ItemLongClickListener { boolean onItemLongClick(View parent, int position); }

    /**
     * parent is the whole row view and target is the up-arrow that was tapped.
     */
    public interface ActionListener { void onAction(View parent, View target, int position); }

    static class Holder extends RecyclerView.ViewHolder
    {
        final TextView text;
        final View upArrow;

        Holder(View itemView)
        {
            super(itemView);
            text = itemView.findViewById(R.id.suggestionText);
            upArrow = itemView.findViewById(R.id.searchUpArrow);
        }
    }

    /**
     * Read live by getItemCount and onBindViewHolder, so a change to it that is not followed by
     * notifyDataChanged leaves RecyclerView with a stale count.
     */
    private final List<SuggestionItem> items;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    private ActionListener actionListener;

    public SuggestionAdapter(List<SuggestionItem> items)
    {
        this.items = items;
    }

    public void setItemClickListener(ItemClickListener listener)
    {
        itemClickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener)
    {
        itemLongClickListener = listener;
    }

    public void setActionListener(ActionListener listener)
    {
        actionListener = listener;
    }

    public void notifyDataChanged()
    {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_suggestion, parent, false);
        Holder holder = new Holder(view);
        // The position is read at tap time, not captured here, because the holder is reused for
        // other positions. NO_POSITION means the row is being removed or the data reset, and the
        // tap is then dropped.
        view.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (itemClickListener != null && pos != RecyclerView.NO_POSITION)
                itemClickListener.onItemClick(view, pos);
        });
        view.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            return itemLongClickListener != null && pos != RecyclerView.NO_POSITION
                    && itemLongClickListener.onItemLongClick(view, pos);
        });
        // Setting a listener makes the arrow clickable, so a tap on it is handled here rather than
        // by the row's click listener.
        holder.upArrow.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (actionListener != null && pos != RecyclerView.NO_POSITION)
                actionListener.onAction(view, v, pos);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position)
    {
        // Only the text is bound, so History and SearchSuggestion rows look the same.
        holder.text.setText(items.get(position).text);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
