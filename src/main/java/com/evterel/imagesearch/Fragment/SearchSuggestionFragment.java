/*
 * Runs the search box: the keyword field, a suggestion list below it, a mic-or-clear button and a
 * filter button. An empty field lists recent searches from historySet, newest first, while typed
 * text starts a SuggestionTask whose callback fills the same list. suggestionItems and suggestTask
 * are guarded by the static lock, and adapter refreshes are posted through handler. Submitting by
 * keyboard, tap or voice result records the term in history, saves it through AppPrefs and passes
 * the trimmed text to the host, which must implement SuggestionCategoryListener.
 */
package com.evterel.imagesearch.Fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evterel.imagesearch.AsyncNetwork.SearchService;
import com.evterel.imagesearch.AsyncNetwork.SuggestionTask;
import com.evterel.imagesearch.R;
import com.evterel.imagesearch.SearchFiltersActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import suggest.SuggestionAdapter;

import app.settings.AppPrefs;

import androidx.core.content.ContextCompat;

public class SearchSuggestionFragment extends Fragment {
    /**
     * Static, so shared by every instance; guards suggestionItems and suggestTask.
     */
    static final Object lock = new Object();
    /**
     * Request codes matched in onActivityResult.
     */
    private static final int SPEECH_TO_TEXT_RESULT = 4;
    private static final int SEARCH_FILTER_RESULT = 5;
    private Activity activity;
    private ImageView searchActionIcon;
    private ImageView filterIcon;
    private EditText keywordEdit;
    private RecyclerView suggestionList;
    private SuggestionAdapter suggestionAdapter;
    private final ArrayList<SuggestionAdapter.SuggestionItem> suggestionItems = new ArrayList<>();
    /**
     * Recent searches capped at 10 in access order: re-adding a term moves it to the end, and an
     * 11th distinct term evicts the one touched least recently. E.g. adding cat, dog, cat leaves
     * dog then cat, which the list shows reversed as cat, dog.
     */
    private final Set<String> historySet = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>(10, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 10;
        }
    });
    private FirebaseAnalytics analytics;
    private SuggestionCategoryListener listener;
    private InputMethodManager inputMethodManager;
    /**
     * Bound to the looper of the thread that constructs the fragment; postRefresh runs adapter
     * updates there.
     */
    Handler handler = new Handler();
    SuggestionTask suggestTask;
    /**
     * Last submitted term, passed to each SuggestionTask along with the new keyword.
     */
    String lastKeyword;
    private AppPrefs searchHistory;
    private Drawable micDrawable;
    private Drawable clearDrawable;
    SuggestionTask.SuggestionCallback suggestCallback;

    public SearchSuggestionFragment() {
        // Routes task results to onSuggestionsReady as search suggestions appended in order.
        this.suggestCallback = (success, suggestions) -> onSuggestionsReady(success, suggestions);
    }

    /**
     * Only history rows react; returning true consumes the long press once the term is removed.
     */
    private boolean onSuggestionLongClick(View v, int position) {
        SuggestionAdapter.SuggestionItem item = suggestionItems.get(position);
        if (item.type != SuggestionAdapter.SuggestionType.History) return false;

        boolean removed = false;
        if (item.text != null) {
            removeHistoryItem(item.text);
            removed = true;
        }
        return removed;
    }

    /**
     * Saves only when the term was present, then reruns the query so the list reflects the change.
     */
    private void removeHistoryItem(String value) {
        if (historySet.remove(value)) {
            saveHistory();
        }
        runSuggestionQuery();
    }

    private void saveHistory() {
        searchHistory.setSearchHistory(historySet);
    }

    /**
     * Also records the term as lastKeyword for later suggestion queries.
     */
    private void addHistoryItem(String newItem) {
        this.lastKeyword = newItem;
        historySet.add(newItem);
        saveHistory();
    }

    /**
     * Called by both onAttach overloads; a host without the interface fails at attach time.
     */
    private void attachListener(Context context) {
        if (!(context instanceof SuggestionCategoryListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnCategoryChangeListener");
        }
        SearchSuggestionFragment.this.listener = (SuggestionCategoryListener) context;
    }

    /**
     * delayed is true on text changes and focus gain, which rerun the query; otherwise an empty
     * field gets the hint. The button shows the mic when the field is empty and clear otherwise.
     */
    private void updateIcons(boolean delayed) {
        int length = keywordEdit.getText().length();
        if (delayed) {
            runSuggestionQuery();
        } else if (length == 0) {
            keywordEdit.setHint(R.string.tap_to_search_hint);
        }
        searchActionIcon.setImageDrawable(length == 0 ? micDrawable : clearDrawable);
    }

    private void onSuggestionsReady(boolean success, Set<String> suggestions) {
        populateSuggestions(success, suggestions, false, SuggestionAdapter.SuggestionType.SearchSuggestion, true);
    }

    private void refreshAdapter() {
        this.suggestionAdapter.notifyDataChanged();
    }

    /**
     * An empty field swallows the action so nothing is submitted; Enter or the IME search action
     * submits and hides the keyboard; anything else falls through to default handling.
     */
    private boolean onEditorAction(TextView v, int imeId, KeyEvent evt) {
        int textLength = v.getText().length();
        if (textLength == 0) {
            return true;
        } else if ((evt != null && (evt.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || imeId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch(true);
            return true;
        }
        return false;
    }

    private void onFocusChanged(View v, boolean focused) {
        updateIcons(focused);
    }

    /**
     * Clearing the text fires afterTextChanged, which brings back the history list.
     */
    private void onMicOrClearClick(View v) {
        int length = keywordEdit.getText().length();
        if (length == 0) {
            startVoiceSearch();
        } else {
            keywordEdit.setText("");
            focusKeyword();
        }
    }

    private void onFilterClick(View v) {
        openFilters();
    }

    private void onSuggestionClick(View view, int pos) {
        applySuggestion(pos, true);
    }

    /**
     * Only the up-arrow control acts: it fills the field with the suggestion without submitting.
     */
    private void onSuggestionAction(View view, View target, int pos) {
        int id = target.getId();
        if (id == R.id.searchUpArrow) {
            applySuggestion(pos, false);
        }
    }

    void postRefresh() {
        handler.post(() -> refreshAdapter());
    }

    public void openFilters() {
        Intent intent = new Intent(activity.getApplicationContext(), SearchFiltersActivity.class);
        startActivityForResult(intent, SEARCH_FILTER_RESULT);
    }

    /**
     * Cancels any earlier task before starting another, so suggestTask holds the task for the
     * latest keyword. An empty field shows history instead, inserted at the front so the newest
     * comes first, with deletable false.
     */
    void runSuggestionQuery() {
        Editable editable = keywordEdit.getText();
        synchronized (lock) {
            final String keyword = editable.toString();
            if (suggestTask != null) {
                suggestTask.cancel(true);
            }
            if (keyword.isEmpty()) {
                populateSuggestions(true, historySet, true, SuggestionAdapter.SuggestionType.History, false);
                suggestTask = null;
            } else {
                suggestTask = new SuggestionTask(keyword, lastKeyword, suggestCallback);
                suggestTask.execute();
            }
        }
    }

    public void setKeyword(String text) {
        keywordEdit.setText(text);
    }

    /**
     * Trims first, so whitespace-only text is ignored; e.g. "  cats " is recorded and submitted as
     * "cats".
     */
    void submitSearch(boolean hideKeyboard) {
        String queryString = getKeyword().toString().trim();
        if (queryString.isEmpty()) return;
        if (hideKeyboard) {
            hideKeyboard();
        }
        addHistoryItem(queryString);
        listener.onSearchSubmitted(queryString);
    }

    /**
     * The cursor moves to the end before the keyboard is shown.
     */
    public void focusKeyword() {
        int length = keywordEdit.getText().length();
        keywordEdit.setSelection(length);
        keywordEdit.requestFocus();
        inputMethodManager.showSoftInput(keywordEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Devices with no speech recognizer get a toast instead.
     */
    public void startVoiceSearch() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            startActivityForResult(intent, SPEECH_TO_TEXT_RESULT);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(activity, "Your device doesn't support Speech to Text", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items are always cleared first. With no suggestions or success false, the list is
     * shown empty. The adapter refresh is posted to the handler rather than run inline, because
     * callbacks may arrive off the UI thread.
     */
    void populateSuggestions(boolean success, Set<String> suggestions, boolean insertBegin, SuggestionAdapter.SuggestionType type, boolean deletable) {
        synchronized (lock) {
            suggestionItems.clear();
            if (success && suggestions != null && !suggestions.isEmpty()) {
                for (String key : suggestions) {
                    SuggestionAdapter.SuggestionItem item = new SuggestionAdapter.SuggestionItem(type, key, deletable);
                    // Adding each item at index 0 reverses the set's iteration order.
                    if (insertBegin) {
                        suggestionItems.add(0, item);
                    } else {
                        suggestionItems.add(item);
                    }
                }
                postRefresh();
                return;
            }
            postRefresh();
        }
    }

    /**
     * A tap submits the text; the arrow path adds a trailing space and keeps focus so typing can
     * go on, e.g. cat becomes "cat " with the cursor at 4. setText fires the text watcher and so a
     * new query. Any exception is discarded.
     */
    void applySuggestion(int pos, boolean submit) {
        try {
            SuggestionAdapter.SuggestionItem item = suggestionItems.get(pos);
            String text = item.text;
            if (!submit) {
                text += " ";
                focusKeyword();
            }
            keywordEdit.setText(text);
            keywordEdit.setSelection(text.length());
            if (submit) {
                submitSearch(true);
            }
        } catch (Exception excp) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SPEECH_TO_TEXT_RESULT:
                // Only the first, best recognition result is used.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> res = data
                            .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (res != null) {
                        String recognizedText = res.get(0);
                        keywordEdit.setText(recognizedText);
                        keywordEdit.setSelection(keywordEdit.length());
                        Bundle bundle = new Bundle();
                        bundle.putString("feature_extra_value", recognizedText);
                        bundle.putString("feature_name", "KEYWORD_FROM_SPEECH");
                        // Voice keywords are logged as a use_feature event before submission, and
                        // the keyboard is left as it is.
                        analytics.logEvent("use_feature", bundle);
                        submitSearch(false);
                    }
                }
                break;
            case SEARCH_FILTER_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // An OK result from the filter screen refocuses the field after 200 ms.
                    keywordEdit.postDelayed(() -> {
                        focusKeyword();
                    }, 200);
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this.getActivity();
        this.analytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        searchHistory = AppPrefs.getInstance(activity.getApplicationContext());
        // The adapter is bound to suggestionItems, which later updates change in place.
        suggestionAdapter = new SuggestionAdapter(suggestionItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_suggestion, container, false);
        searchActionIcon = v.findViewById(R.id.searchEditAction);
        filterIcon = v.findViewById(R.id.filterImg);
        keywordEdit = v.findViewById(R.id.keywordEdit);
        suggestionList = v.findViewById(R.id.suggestTextList);
        // IME_FLAG_NO_EXTRACT_UI keeps the full-screen extract editor from covering the field in
        // landscape.
        keywordEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        micDrawable = ContextCompat.getDrawable(activity.getBaseContext(), R.drawable.ic_search_mic);
        clearDrawable = ContextCompat.getDrawable(activity.getBaseContext(), R.drawable.ic_clear_text);
        inputMethodManager = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        keywordEdit.setOnEditorActionListener((view, actionId, keyEvent) -> onEditorAction(view, actionId, keyEvent));
        keywordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit reruns the suggestion query through updateIcons.
                updateIcons(true);
            }
        });
        keywordEdit.setOnFocusChangeListener((view, isFocused) -> onFocusChanged(view, isFocused));
        searchActionIcon.setOnClickListener((view) -> onMicOrClearClick(view));
        filterIcon.setOnClickListener((view) -> onFilterClick(view));
        suggestionAdapter.setItemClickListener((parent, pos) -> onSuggestionClick(parent, pos));
        suggestionAdapter.setItemLongClickListener((parent, pos) -> onSuggestionLongClick(parent, pos));
        suggestionAdapter.setActionListener((parent, target, pos) -> onSuggestionAction(parent, target, pos));
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity.getBaseContext(), RecyclerView.VERTICAL, false);
        suggestionList.setLayoutManager(layoutManager);
        suggestionList.setAdapter(suggestionAdapter);
        return v;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        // History is reloaded from preferences on each resume, replacing the in-memory set, and
        // the filter icon is refreshed, which covers returning from the filter screen.
        super.onResume();
        historySet.clear();
        String[] history = searchHistory.getSearchHistory();
        historySet.addAll(Arrays.asList(history));
        updateFilterIcon();
    }

    public Editable getKeyword() {
        return keywordEdit.getText();
    }

    public void hideKeyboard() {
        keywordEdit.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(keywordEdit.getWindowToken(), 0);
    }

    public void updateFilterIcon() {
        // Shows a distinct icon while SearchService reports default filters.
        if (SearchService.hasDefaultFilters()) {
            filterIcon.setImageResource(R.drawable.ic_filter_available);
        } else {
            filterIcon.setImageResource(R.drawable.ic_filter);
        }
    }

    /**
     * Receives the trimmed keyword of each submitted search.
     */
    public interface SuggestionCategoryListener {
        void onSearchSubmitted(String keyword);
    }
}
