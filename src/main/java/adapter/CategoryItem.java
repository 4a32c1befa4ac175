/*
 * Holds the image, GIF and title views of one category tile and fills them from an Entry. At the
 * top level an entry's resource icon goes into the plain image view. Otherwise the thumbnail URL
 * is handed to the ImageLoader together with both views, and with no URL the image is cleared.
 */
package adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evterel.imageloader.view.GifView;
import com.evterel.imagesearch.R;

import loader.ImageLoader;
import model.CacheType;

/**
 * One tile of the category grid: its picture and its name.
 */
public class CategoryItem extends RecyclerView.ViewHolder
{
    /** A category as shown: its name, the icon drawn at the top level, and its thumbnail. */
    public static class Entry
    {
        final String name;
        /**
         * Integer rather than int, so null can mark an entry without an icon. Such an entry falls
         * back to its thumbnail even at the top level.
         */
        final Integer icon;
        final String thumbUrl;

        public Entry(String name, Integer icon, String thumbUrl)
        {
            this.name = name;
            this.icon = icon;
            this.thumbUrl = thumbUrl;
        }
    }

    final ImageView image;
    final GifView gif;
    final TextView title;

    CategoryItem(View itemView)
    {
        super(itemView);
        image = itemView.findViewById(R.id.subCategoryImage);
        gif = itemView.findViewById(R.id.subCategoryGif);
        title = itemView.findViewById(R.id.subCategoryTitle);
    }

    void bind(Entry entry, boolean topLevel, ImageLoader imageLoader)
    {
        title.setText(entry.name);
        if (topLevel && entry.icon != null)
        {
            image.setImageResource(entry.icon);
            image.setVisibility(View.VISIBLE);
            // Hides the GIF view so that a GIF bound earlier to this recycled holder does not stay
            // visible alongside the icon.
            gif.setVisibility(View.GONE);
        }
        else if (entry.thumbUrl != null)
            imageLoader.request(entry.thumbUrl, CacheType.THUMB_TEMP).into(image, gif);
        else
            image.setImageDrawable(null);
    }
}
