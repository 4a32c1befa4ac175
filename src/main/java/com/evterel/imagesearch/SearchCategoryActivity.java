/*
 * Hosts a SearchCategoryFragment that browses a stack of category names passed in the intent, and
 * shows the top of the stack as the title. Back and up both pop one level in the fragment, and
 * close the screen only when popCategory reports nothing was popped. In picking mode, an OK result
 * with data from a child screen is handed back to the caller and this screen finishes.
 */
package com.evterel.imagesearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evterel.imagesearch.Fragment.SearchCategoryFragment;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Stack;

public class SearchCategoryActivity extends AppCompatActivity
{
    SearchCategoryFragment categoryFragment;
    TextView titleView;

    private boolean isPickingContent = false;

    /**
     * Up acts like back: it pops one category and only finishes when the fragment has nothing left
     * to pop.
     */
    public void actionUp(View view)
    {
        // Back button
        if(!categoryFragment.popCategory())
        {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only in picking mode, and only when OK with data; a cancelled or
        // empty result leaves this screen open.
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
        if(!categoryFragment.popCategory())
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_category);

        try
        {
            // The intent carries the stack as an ArrayList under searchCategoryStack. Its elements
            // are copied in order, so the last element becomes the top; a missing extra makes
            // addAll throw, which ends in the failure toast.
            Stack<String> tempStack = new Stack<>();

            @SuppressWarnings("unchecked")
            ArrayList<String> passedStack = (ArrayList<String>) getIntent().getSerializableExtra("searchCategoryStack");

            tempStack.addAll(passedStack);

            // An empty stack is rejected as well, since the title listener peeks at the top.
            if(tempStack.isEmpty())
            {
                throw new Exception("Empty category stack");
            }

            isPickingContent = getIntent().getBooleanExtra("isPickingContent", false);

            categoryFragment = (SearchCategoryFragment) getFragmentManager().findFragmentById(R.id.searchCategoryFragment);
            titleView = findViewById(R.id.action_bar_title);

            categoryFragment.setChangeListener(new SearchCategoryFragment.CategoryChangeListener()
            {
                @Override
                public boolean isCategoryHandled(String keyword, String category)
                {
                    return false;
                }

                // Keeps the title matched to the category on top of the stack.
                @Override
                public void onStackChanged(Stack<String> stack)
                {
                    titleView.setText(stack.peek());
                }
            });

            categoryFragment.restoreStack(tempStack);
            // Favorites are shown only in picking mode.
            categoryFragment.setShowFavorites(isPickingContent);
        }
        catch(Exception e)
        {
            // Any failure during setup, such as a missing or empty stack, closes the screen after
            // a toast.
            e.printStackTrace();
            Toast.makeText(this, "Failed to load categories", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
