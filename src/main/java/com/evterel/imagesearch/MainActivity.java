package com.evterel.imagesearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evterel.imagesearch.Fragment.SearchCategoryFragment;

import java.util.ArrayList;
import java.util.Stack;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start screen: the top level of the category tree. A picked category opens
 * SearchCategoryActivity with its path. Started by another app with GET_CONTENT or PICK, it is in
 * picking mode and hands a picked image back to that app. Its menu opens Remove ads and Settings.
 */
public class MainActivity extends AppCompatActivity
{
    SearchCategoryFragment categoryFragment;
    private boolean isPickingContent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        categoryFragment = (SearchCategoryFragment) getFragmentManager().findFragmentById(R.id.searchCategoryFragment);
        // Either action puts the screen in picking mode, which also shows the favorites entry.
        isPickingContent = Intent.ACTION_GET_CONTENT.equals(getIntent().getAction()) || Intent.ACTION_PICK.equals(getIntent().getAction());
        categoryFragment.setShowFavorites(isPickingContent);
        categoryFragment.setChangeListener(new SearchCategoryFragment.CategoryChangeListener()
        {
            @Override
            public void onStackChanged(Stack<String> categoryStack)
            {
            }

            @Override
            public boolean isCategoryHandled(String parentName, String childName)
            {
                // At the top level parentName is null and the path holds only the picked category.
                ArrayList<String> path = new ArrayList<>();
                if (parentName != null)
                    path.add(parentName);
                path.add(childName);
                // Request code 6; onActivityResult does not check it and takes any result.
                startActivityForResult(new Intent(MainActivity.this, SearchCategoryActivity.class).putExtra("searchCategoryStack", path)
                        .putExtra("isPickingContent", isPickingContent), 6);
                // True tells the fragment it need not open the category itself.
                return true;
            }
        });
        // Runs now with the data at hand, and again when a newer tree arrives from the server.
        SearchCategoryFragment.loadCategories(this, () -> runOnUiThread(() -> categoryFragment.updateView(false)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // In picking mode a picked image goes back to the app that asked for it.
        if(isPickingContent && resultCode == Activity.RESULT_OK && data != null)
        {
            // Passes on the child's result intent unchanged.
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Both screens are started without a result, so nothing comes back to onActivityResult.
        if(item.getItemId() == R.id.menuRemoveAds)
            startActivity(new Intent(this, RemoveAdActivity.class));
        else if(item.getItemId() == R.id.menuSettings)
            startActivity(new Intent(this, SettingsActivity.class));
        else
            return super.onOptionsItemSelected(item);
        return true;
    }
}
