/*
 * Shows image thumbnails for either a keyword search or the favorites list, chosen by whether the
 * intent carries searchKeyword, with a search-suggestion panel over them. The panel starts hidden;
 * showSearchFragment reveals it and focuses the keyword, and a submitted search goes to the
 * thumbnail fragment. Back closes the panel first and leaves the screen only when it is already
 * hidden. In picking mode, an OK result with data from a child screen is handed to the caller and
 * this screen finishes.
 */
package com.evterel.imagesearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.evterel.imagesearch.Fragment.SearchSuggestionFragment;
import com.evterel.imagesearch.fragmentV2.ImageThumbnailFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.appcompat.app.AppCompatActivity;

import search.ServiceType;

public class ThumbnailActivity extends AppCompatActivity implements SearchSuggestionFragment.SuggestionCategoryListener
{
    ImageThumbnailFragment thumbnailFragment;
    SearchSuggestionFragment suggestionFragment;

    private View suggestionContainer;
    private ViewGroup rootView;
    private boolean isPickingContent;

    // Interface protocol
    @Override
    public void onSearchSubmitted(String text)
    {
        thumbnailFragment.startKeywordSearch(text);
    }

    public void showSearchFragment(View view)
    {
        suggestionContainer.setVisibility(View.VISIBLE);
        suggestionFragment.focusKeyword();
    }

    public void thumbnailsBackPressed(View view)
    {
        onBackPressed();
    }

    public void suggestionFragmentBackPressed(View view)
    {
        suggestionFragment.hideKeyboard();
        suggestionContainer.setVisibility(View.GONE);
    }

    public void toggleSingleColumnMode(View view)
    {
        thumbnailFragment.toggleLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any returning child screen first closes an open suggestion panel, even when no result is
        // forwarded.
        if(suggestionContainer.getVisibility() == View.VISIBLE)
        {
            suggestionFragmentBackPressed(null);
        }

        if(isPickingContent)
        {
            if(resultCode == Activity.RESULT_OK && data != null)
            {
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        if(suggestionContainer.getVisibility() == View.VISIBLE)
        {
            suggestionFragmentBackPressed(null);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Inflated without a parent and kept as rootView before being set as the content.
        rootView = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_thumbnail, null);

        super.setContentView(rootView);
        FirebaseAnalytics.getInstance(getApplicationContext());

        thumbnailFragment = (ImageThumbnailFragment) getSupportFragmentManager().findFragmentById(R.id.thumbnailView);
        suggestionContainer = findViewById(R.id.searchModeFragmentGroup);
        // The suggestion fragment comes from the framework fragment manager, while the thumbnail
        // fragment comes from the support one.
        suggestionFragment = (SearchSuggestionFragment) getFragmentManager().findFragmentById(R.id.searchModeFragmentGroup);

        String displayWord = null;
        Intent intent = getIntent();

        isPickingContent = intent.getBooleanExtra("isPickingContent", false);

        // With no keyword the favorites service is used and displayWord stays null. Otherwise the
        // keyword search is set up, and its display word prefills the suggestion panel.
        if (intent.getStringExtra("searchKeyword") == null)
        {
            thumbnailFragment.setupFromIntent(ServiceType.FavoriteService, intent);
        }
        else
        {
            thumbnailFragment.setupFromIntent(ServiceType.ImageSearchService, intent);
            displayWord = thumbnailFragment.getDisplayWord();
        }

        suggestionContainer.setVisibility(View.GONE);
        suggestionFragment.setKeyword(displayWord);
    }
}
