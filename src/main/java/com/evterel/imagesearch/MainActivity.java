package com.evterel.imagesearch;

import android.content.Intent;
import android.os.Bundle;

import com.evterel.imagesearch.Fragment.SearchCategoryFragment;

import java.util.ArrayList;
import java.util.Stack;

import appcompat.AppCompatBaseActivity;

/**
 * The start screen: the top level of the category tree. A picked category opens
 * SearchCategoryActivity with its path.
 */
public class MainActivity extends AppCompatBaseActivity
{
    SearchCategoryFragment categoryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        categoryFragment = (SearchCategoryFragment) getFragmentManager().findFragmentById(R.id.searchCategoryFragment);
        categoryFragment.setChangeListener(new SearchCategoryFragment.CategoryChangeListener()
        {
            @Override
            public void onStackChanged(Stack<String> categoryStack)
            {
            }

            @Override
            public boolean isCategoryHandled(String parentName, String childName)
            {
                ArrayList<String> path = new ArrayList<>();
                if (parentName != null)
                    path.add(parentName);
                path.add(childName);
                startActivity(new Intent(MainActivity.this, SearchCategoryActivity.class).putExtra("searchCategoryStack", path));
                return true;
            }
        });
        // Runs now with the data at hand, and again when a newer tree arrives from the server.
        SearchCategoryFragment.loadCategories(this, () -> runOnUiThread(() -> categoryFragment.updateView(false)));
    }
}
