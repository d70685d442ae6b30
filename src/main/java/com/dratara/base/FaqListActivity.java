/*
 * Shows the FAQ questions from a string array resource, filters them as the user types in the
 * search field, and opens the answer screen for a tapped question. onCreate sets the layout, then
 * setupViews builds the toolbar, the adapter and the search field. The adapter is backed by the
 * mutable questions list, which onQueryTextChange refills in place before notifying the adapter.
 * onItemClick maps the tapped row's text back to its index in the full resource array, so the
 * answer screen gets the original position rather than the filtered row index.
 */
package com.dratara.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dratara.base.tools.Toolbar;
import com.dratara.base.tools.ToolbarButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaqListActivity extends BaseActivity implements AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {

    private Toolbar toolbar;
    private ListView listView;
    private SearchView searchView;
    /**
     * Backing list shared with the adapter. It must be changed in place (clear/addAll);
     * reassigning it would leave the adapter showing the old list.
     */
    private List<String> questions;
    private ArrayAdapter adapter;

    private void setupViews() {

        ToolbarButton cancelButton = new ToolbarButton(getString(R.string.general_cancel), new ToolbarButton.ToolbarButtonListener() {
            @Override
            public void onToolbarButtonClicked() {
                FaqListActivity.this.finish();
            }
        });
        toolbar = new Toolbar(findViewById(R.id.toolbar), getString(R.string.faqTitle), cancelButton, null);

        listView = (ListView)findViewById(R.id.listView);
        questions = new ArrayList<>();
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and clear()
        // at filter time would throw on it.
        questions.addAll(Arrays.asList(getResources().getStringArray(R.array.faqQuestions)));
        adapter = new ArrayAdapter(FaqListActivity.this, R.layout.listitem_faq, android.R.id.text1, questions);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        searchView = (SearchView)findViewById(R.id.searchView);
        // Opens the search field expanded, then drops its focus so it is not active when the
        // screen appears.
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        searchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why the window setup
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_faqlist);
        setupViews();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        // Open answer activity
        Intent faqAnswerIntent = new Intent(FaqListActivity.this, FaqAnswerActivity.class);
        // Row index i is a position in the filtered list, so the row text is matched against the
        // full array instead. Example: if the query leaves only question 4 visible, it sits at row
        // 0, and the loop finds j = 4. With duplicate texts the first match wins; with no match
        // nothing is started.
        TextView questionTextView = (TextView) view.findViewById(android.R.id.text1);
        String[] allQuestions = getResources().getStringArray(R.array.faqQuestions);
        for(int j = 0; j < allQuestions.length; j++) {
            if (allQuestions[j].equals(questionTextView.getText())) {
                faqAnswerIntent.putExtra("position", j);
                startActivity(faqAnswerIntent);
                return;
            }
        }
    }

    @Override
    public boolean onQueryTextChange(String s) {
        String[] allQuestions = getResources().getStringArray(R.array.faqQuestions);
        List filtered = new ArrayList<String>();
        // An empty query restores every question. Otherwise the match is a case-sensitive
        // substring test, so "Pay" does not match "payment".
        if (s.length() == 0)
            filtered = Arrays.asList(allQuestions);
        else {
            for (int i = 0; i < allQuestions.length; i++) {
                if (allQuestions[i].contains(s)) {
                    filtered.add(allQuestions[i]);
                }
            }
        }

        questions.clear();
        questions.addAll(filtered);
        adapter.notifyDataSetChanged();
        // Returning false leaves the SearchView's default handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting only drops focus, because filtering already ran on each text change.
        searchView.clearFocus();
        return false;
    }
}
