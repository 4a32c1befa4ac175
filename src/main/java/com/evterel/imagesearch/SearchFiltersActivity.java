/*
 * Edits the search filters (image size with a nested larger-than choice, and file format), plus a
 * filter toggle kept in AppPrefs. onCreate loads a copy of the default filters, builds each
 * section as a radio list, and gives each list a RadioOptionSelector that writes the chosen code
 * into that copy. Apply saves the copy through SearchService, logs it and returns RESULT_OK. Every
 * selector or group that changes is remembered in selectedViews, so Reset can uncheck them after
 * clearing the filter object. The toggle writes its preference at once instead of waiting for
 * Apply.
 */
package com.evterel.imagesearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.core.UiUtils;
import app.settings.AppPrefs;

import com.evterel.imagesearch.AsyncNetwork.SearchService;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ui.ActionBarActivity;

public class SearchFiltersActivity extends ActionBarActivity
{
    private AppPrefs safeFilterPrefs;
    /**
     * Working copy of the default filters; the selectors edit it in place, and only ApplyFilters
     * saves it.
     */
    private SearchService.SearchFilters.UserFilters filters;
    private FirebaseAnalytics analytics;

    private Switch safeFilterToggle;
    private ViewGroup filtersContainer;

    private View resetView;
    private View applyButton;

    private View imageSizeSection;
    private View fileFormatSection;

    /**
     * Selectors and groups changed since the last reset, emptied by clearSelections; being a set,
     * repeated changes to one selector are stored once.
     */
    private final Set<Object> selectedViews = new HashSet<>();

    /**
     * Maps a parent code to its options, label to code, in display order. The "" key holds the
     * top-level list; an option whose code is also a key here (only lt) opens a dialog listing
     * that key's entries.
     */
    private final Map<String, LinkedHashMap<String, String>> imageSizeOptions = new LinkedHashMap<String , LinkedHashMap<String, String>>()
    {{
        put("", new LinkedHashMap<String, String>()
        {{
            put("Optimize to screen", "OtarP_screenSize");
            put("Larger than", "lt");
            put("Icon", "i");
        }});

        put("lt", new LinkedHashMap<String, String>()
        {{
            put("400x300", "qsvga");
            put("640x480", "vga");
            put("800x600", "svga");
            put("1024x768", "xga");
            put("2 MP", "2mp");
            put("4 MP", "4mp");
            put("6 MP", "6mp");
            put("8 MP", "8mp");
            put("10 MP", "10mp");
            put("15 MP", "15mp");
            put("20 MP", "20mp");
            put("70 MP", "70mp");
        }});
    }};

    /**
     * Maps each button label to the format code stored in filters.fileFormat, in display order.
     */
    private final Map<String, String> fileFormatOptions = new LinkedHashMap<String, String>()
    {{
        put("JPG", "jpg");
        put("GIF", "gif");
        put("PNG", "png");
        put("BMP", "bmp");
        put("SVG", "svg");
        put("WEBP", "webp");
        put("ICO", "ico");
    }};


    /**
     * Enables Apply when canApply is set and never disables it here. Reset ends up enabled exactly
     * when changed is true: a pick passes true and enables Reset, while ResetFilters passes false
     * and disables it. A changed, non-null parent is remembered for clearSelections.
     */
    private void updateButtonsState(Object parent, boolean changed, boolean canApply)
    {
        synchronized (applyButton)
        {
            if(canApply && !applyButton.isEnabled())
            {
                applyButton.setEnabled(true);
            }

            synchronized (resetView)
            {
                if (resetView.isEnabled() ^ changed)
                {
                    resetView.setEnabled(changed);
                }
            }
        }

        if(changed && parent != null)
        {
            selectedViews.add(parent);
        }
    }

    /**
     * Adds a divider and then one inflated row, labels its button, and hides the detail line
     * unless needsDetails is set. The row layout is returned, not the button, because the click
     * selector is attached to the row.
     */
    private LinearLayout addRadioOption(ViewGroup group, String value, boolean needsDetails)
    {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.include_filters_option_radio, group, false);
        RadioButton button = layout.findViewWithTag(getString(R.string.tag_view_radio_button));
        TextView textView = layout.findViewWithTag(getString(R.string.tag_text_view_radio_button_selected));

        button.setText(value);
        group.addView(UiUtils.createDivider(getBaseContext()));
        group.addView(layout);

        if(!needsDetails)
        {
            ((View)textView.getParent()).setVisibility(View.GONE);
        }

        return layout;
    }

    /**
     * Inflates a section with icon and title, puts child into its options container when given,
     * appends the section to filtersContainer and returns it.
     */
    private View addFilterSection(int iconId, String title, View child)
    {
        View view = getLayoutInflater().inflate(R.layout.include_search_filters_section, filtersContainer, false);

        ((ImageView)view.findViewWithTag(getResources().getString(R.string.tag_filter_section_icon)))
                .setImageResource(iconId);

        ((TextView)view.findViewWithTag(getResources().getString(R.string.tag_filter_section_title)))
                .setText(title);

        if(child != null)
        {
            ViewGroup childGroup = view.findViewWithTag(getResources().getString(R.string.tag_filter_section_options));
            childGroup.addView(child);
        }

        filtersContainer.addView(view);
        return view;
    }

    /**
     * Logs the filters' string form, saves them as the new defaults, and sets RESULT_OK with an
     * empty intent; finishing is left to the caller.
     */
    private void saveFilters()
    {
        Bundle bundle = new Bundle();
        bundle.putString("feature_extra_value", filters.toString());
        bundle.putString("feature_name", "SEARCH_FILTERS_CHANGED");
        analytics.logEvent("use_feature", bundle);

        SearchService.saveDefaultFilters(getApplicationContext(), filters, true);

        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
    }

    /**
     * Unchecks each remembered entry by its type; a RadioOptionSelector also hides its detail
     * line, and other types are skipped. The set is emptied afterwards so the next reset starts
     * clean.
     */
    private void clearSelections()
    {
        for(Object selectable : selectedViews)
        {
            if (selectable instanceof RadioGroup)
            {
                ((RadioGroup) selectable).clearCheck();
            }
            else if (selectable instanceof RadioButton)
            {
                ((RadioButton) selectable).setChecked(false);
            }
            else if (selectable instanceof RadioOptionSelector)
            {
                ((RadioOptionSelector) selectable).clearSelection();
            }
        }

        selectedViews.clear();
    }

    /**
     * Builds the top-level image size list. A pick stores its code in filters.imageSize; if that
     * code has children, a dialog lists them, and a pick there stores filters.imageSizeLargerThan,
     * closes the dialog and shows the label under the parent row. Single-element arrays let the
     * anonymous listeners share and replace the dialog and row references.
     */
    private View buildImageSizeGroup()
    {
        RadioGroup group = new RadioGroup(this);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        group.setLayoutParams(params);

        final AlertDialog[] dialog = new AlertDialog[1];
        final LinearLayout[] imageSizeLayout = new LinearLayout[1];

        RadioOptionSelector largerThanSelector = new RadioOptionSelector(new OptionSelectListener()
        {
            @Override
            public void onOptionSelected(String text, LinearLayout layout)
            {
                // Looked up by the clicked label; for example 800x600 stores svga.
                filters.imageSizeLargerThan = imageSizeOptions.get("lt").get(text);
                synchronized (dialog)
                {
                    // The null check covers a pick made with no dialog open; clearing the
                    // reference stops a later pick from dismissing the same dialog again.
                    if (dialog[0] != null)
                    {
                        dialog[0].dismiss();
                        dialog[0] = null;
                    }
                }

                // Update values
                if (imageSizeLayout[0] != null)
                {
                    showSelectedOption(imageSizeLayout[0], text);
                }
            }
        });

        RadioOptionSelector imageSizeSelector = new RadioOptionSelector(new OptionSelectListener()
        {
            @Override
            public void onOptionSelected(String text, LinearLayout layout)
            {
                // For example Larger than maps to lt, which has children, so the dialog opens.
                // Icon maps to i, which has none, so no dialog opens and imageSizeLargerThan keeps
                // its old value.
                String imageSize = imageSizeOptions.get("").get(text);
                LinkedHashMap<String, String> imageSizeChildren = imageSizeOptions.get(imageSize);

                filters.imageSize = imageSize;

                if (imageSizeChildren != null)
                {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SearchFiltersActivity.this);

                    ScrollView scrollView = new ScrollView(SearchFiltersActivity.this);
                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    scrollView.setLayoutParams(params);
                    scrollView.setVerticalScrollBarEnabled(false);
                    scrollView.setHorizontalScrollBarEnabled(false);

                    RadioGroup imageSizeGroup = new RadioGroup(SearchFiltersActivity.this);
                    imageSizeGroup.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    // Child rows are built anew on each open. The row matching the saved
                    // larger-than code is pre-checked with fromUser false, so no listener fires
                    // while the dialog is built.
                    for (Map.Entry<String, String> imageSizeChild : imageSizeChildren.entrySet())
                    {
                        LinearLayout view = addRadioOption(imageSizeGroup, imageSizeChild.getKey(), false);

                        // Selected before?
                        if (imageSizeChild.getValue().equals(filters.imageSizeLargerThan))
                        {
                            largerThanSelector.selectLayout(view, false);
                        }

                        view.setOnClickListener(largerThanSelector);
                    }

                    scrollView.addView(imageSizeGroup);

                    // setup a dialog window
                    alertDialogBuilder.setView(scrollView);
                    alertDialogBuilder.setTitle(text);

                    dialog[0] = alertDialogBuilder.show();
                    // The parent row is remembered so the later larger-than pick can write its
                    // label under it.
                    imageSizeLayout[0] = layout;
                }
            }
        });

        LinkedHashMap<String, String> imageSizeValues = imageSizeOptions.get("");
        for(Map.Entry<String, String> imageSize : imageSizeValues.entrySet())
        {
            // Only rows whose code has children get a detail line. A row matching the saved
            // imageSize is pre-checked; for lt, the saved larger-than code is looked up among the
            // children so its label (svga gives 800x600) appears under the row.
            LinearLayout view = addRadioOption(group, imageSize.getKey(), imageSizeOptions.get(imageSize.getValue()) != null);

            if(imageSize.getValue().equals(filters.imageSize))
            {
                imageSizeSelector.selectLayout(view, false);

                if(imageSize.getValue().equals("lt"))
                {
                    for(Map.Entry<String, String> imageSizeLt : imageSizeOptions.get("lt").entrySet())
                    {
                        if(imageSizeLt.getValue().equals(filters.imageSizeLargerThan))
                        {
                            showSelectedOption(view, imageSizeLt.getKey());
                            break;
                        }
                    }
                }
            }

            view.setOnClickListener(imageSizeSelector);
        }

        // When the group reports a checked change, onRadioGroupChecked remembers the group and
        // enables both Apply and Reset.
        group.setOnCheckedChangeListener((r, newId) -> onRadioGroupChecked(group, r, newId));

        return group;
    }

    /**
     * Builds the file format list: the saved format is pre-checked without firing the listener,
     * and a pick writes its mapped code to filters.fileFormat.
     */
    private View buildFileFormatGroup()
    {
        RadioGroup group = new RadioGroup(this);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        group.setLayoutParams(params);

        RadioOptionSelector fileFormatSelector = new RadioOptionSelector(new OptionSelectListener()
        {
            @Override
            public void onOptionSelected(String text, LinearLayout layout)
            {
                filters.fileFormat = fileFormatOptions.get(text);
            }
        });

        for(Map.Entry<String, String> fileFormat : fileFormatOptions.entrySet())
        {
            LinearLayout view = addRadioOption(group, fileFormat.getKey(), false);

            if(fileFormat.getValue().equals(filters.fileFormat))
            {
                fileFormatSelector.selectLayout(view, false);
            }

            view.setOnClickListener(fileFormatSelector);
        }

        return group;
    }

    /**
     * Writes text into the row's detail line and makes that line visible, undoing the GONE set by
     * addRadioOption or clearSelection.
     */
    private void showSelectedOption(LinearLayout layout, String text)
    {
        TextView typeView = layout.findViewWithTag(getString(R.string.tag_text_view_radio_button_selected));
        typeView.setText(text);
        ((View) typeView.getParent()).setVisibility(View.VISIBLE);
    }

    private void onRadioGroupChecked(RadioGroup group, RadioGroup r, int newId)
    {
        updateButtonsState(group, true, true);
    }

    private void onSafeFilterToggled(CompoundButton buttonView, boolean state)
    {
        // Stored at once in AppPrefs; this value is not part of filters, and Reset leaves it
        // unchanged.
        safeFilterPrefs.setSafeFilterEnabled(state);
    }


    /**
     * Click handler shared by all rows of one list, keeping a single checked row. It records the
     * selected row, and the selector itself is what gets added to selectedViews.
     */
    class RadioOptionSelector implements View.OnClickListener
    {
        final OptionSelectListener listener;
        LinearLayout selectedLayout = null;

        RadioOptionSelector(OptionSelectListener listener)
        {
            this.listener = listener;
        }

        /**
         * Passing true for fromUser means a real user pick: it enables Apply and calls
         * the listener; false only restores saved state.
         */
        private void selectLayout(LinearLayout buttonLayout, boolean fromUser)
        {
            // Runs under the selector's lock. A different row unchecks the previous button, checks
            // and records the new one, and updates the buttons. Re-picking the current row changes
            // nothing, yet still calls the listener when fromUser is set, so tapping Larger than
            // again reopens its dialog.
            RadioButton pickedButton;
            RadioButton previousButton;

            synchronized (this)
            {
                pickedButton = buttonLayout.findViewWithTag(getString(R.string.tag_view_radio_button));
                previousButton = null;

                if (selectedLayout != null)
                    previousButton = selectedLayout.findViewWithTag(getString(R.string.tag_view_radio_button));

                if (previousButton != pickedButton)
                {
                    if (previousButton != null)
                    {
                        previousButton.setChecked(false);
                    }

                    pickedButton.setChecked(true);
                    selectedLayout = buttonLayout;

                    updateButtonsState(this, true, fromUser);
                }

                if (fromUser)
                {
                    listener.onOptionSelected(pickedButton.getText().toString(), selectedLayout);
                }
            }
        }

        @Override
        public void onClick(View childView)
        {
            // Only row layouts are handled; clicks from any other view type are ignored.
            if(!(childView instanceof LinearLayout))
            {
                return;
            }

            selectLayout((LinearLayout) childView, true);
        }

        /**
         * Unchecks the selected row, hides its detail line and forgets it; returns early when no
         * row is selected.
         */
        private void clearSelection()
        {
            if (selectedLayout == null)
            {
                return;
            }

            RadioButton button = selectedLayout.findViewWithTag(getString(R.string.tag_view_radio_button));

            button.setChecked(false);
            ((View) selectedLayout.findViewWithTag(getString(R.string.tag_text_view_radio_button_selected))
                    .getParent()).setVisibility(View.GONE);

            selectedLayout = null;
        }
    }

    interface OptionSelectListener
    {
        void onOptionSelected(String text, LinearLayout layout);
    }


    public void ApplyFilters(View view)
    {
        // The result is set before finishing, so the caller receives RESULT_OK.
        saveFilters();
        finish();
    }

    @Override
    protected View createActionBarView(ViewGroup parent)
    {
        return getLayoutInflater().inflate(R.layout.include_filters_action_bar, parent, false);
    }

    public void ResetFilters(View view)
    {
        // Ignored while Reset is disabled. Otherwise it clears filters and the remembered
        // selections, then disables Reset and keeps Apply enabled so the cleared filters can be
        // saved.
        if(!resetView.isEnabled())
        {
            return;
        }

        // Clear the object
        filters.clear();
        clearSelections();

        updateButtonsState(null, false, true);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_filters);

        analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        filtersContainer = findViewById(R.id.search_filters_full);

        applyButton = findViewById(R.id.applyFiltersButton);
        resetView = findViewById(R.id.resetFiltersView);
        safeFilterToggle = findViewById(R.id.enableSafeFilterToggle);
        // The filters must be copied before the sections are built, because the builders read
        // saved values to pre-check rows.
        filters = SearchService.copyDefaultFilters();

        imageSizeSection = addFilterSection(R.drawable.ic_filter_size, "Image size", buildImageSizeGroup());
        fileFormatSection = addFilterSection(R.drawable.ic_filter_file_format, "File format", buildFileFormatGroup());

        safeFilterPrefs = AppPrefs.getInstance(getApplicationContext());
        // The switch is set from the stored value before its listener is attached, so this first
        // setChecked does not write the preference back.
        safeFilterToggle.setChecked(safeFilterPrefs.isSafeFilterEnabled());
        safeFilterToggle.setOnCheckedChangeListener((b, s) -> onSafeFilterToggled(b, s));
    }
}
