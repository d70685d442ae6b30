/*
 * Drives the FAQ screen the way a user reaches it: the info screen's row 2 opens the list, typing
 * into the search view narrows it, and tapping a row opens the answer screen. The answer screen's
 * question and answer must match the same index in two parallel string arrays. The
 * InfoActivityTest helpers do the tapping and build each screen from the intent the tap recorded.
 * A second test rebuilds the activity through its controller and expects the typed query and the
 * narrowed list to come back.
 */
package com.dratara.base;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The FAQ list from the info screen, its filter and the answers. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    /**
     * Both arrays are read from the answer screen's resources and indexed together, so questions
     * and answers must stay in the same order. An index past either array's end throws instead of
     * failing an assertion.
     */
    private static void assertAnswers(FaqAnswerActivity answer, int index) {
        String[] questions = answer.getResources().getStringArray(R.array.faqQuestions);
        String[] answers = answer.getResources().getStringArray(R.array.faqAnswers);
        assertEquals(questions[index], ((TextView) answer.findViewById(R.id.tvQuestion)).getText().toString());
        assertEquals(answers[index], ((TextView) answer.findViewById(R.id.tvAnswer)).getText().toString());
    }

    @Test
    public void filtersOnTypedTextAndOpensTheTappedQuestionsAnswer() {
        // openRow checks that row 2 started FaqListActivity before building it from the recorded
        // intent.
        FaqListActivity faq = InfoActivityTest.openRow(InfoActivityTest.openInfo(), 2, FaqListActivity.class);
        ListView list = faq.findViewById(R.id.listView);
        SearchView search = faq.findViewById(R.id.searchView);
        // The unfiltered size is kept so the cleared query at the end can be checked against it.
        int all = faq.getResources().getStringArray(R.array.faqQuestions).length;
        assertEquals(all, list.getAdapter().getCount());
        assertAnswers(InfoActivityTest.openRow(faq, 4, FaqAnswerActivity.class), 4);

        search.setQuery("alarm", false);
        // With submit false the query filters without submitting. Three matches and their order
        // depend on the current question texts, so editing the FAQ strings changes these counts.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(faq.getResources().getStringArray(R.array.faqQuestions)[2], list.getAdapter().getItem(1));
        // Row 1 of the filtered list is question 2 of all: its own answer shows.
        assertAnswers(InfoActivityTest.openRow(faq, 1, FaqAnswerActivity.class), 2);

        // An empty query must bring back every row.
        search.setQuery("", false);
        assertEquals(all, list.getAdapter().getCount());
    }

    @Test
    public void theFilterStaysWhenTheScreenIsRecreated() {
        // A controller is built here instead of using openRow, because only a controller can call
        // recreate() afterwards.
        ActivityController<FaqListActivity> controller = Robolectric.buildActivity(FaqListActivity.class,
                InfoActivityTest.tapRow(InfoActivityTest.openInfo(), 2)).setup();
        ((SearchView) controller.get().findViewById(R.id.searchView)).setQuery("alarm", false);
        // recreate() destroys and rebuilds the activity, so the query and the three-row list must
        // be restored from saved state.
        FaqListActivity faq = controller.recreate().get();
        assertEquals("alarm", ((SearchView) faq.findViewById(R.id.searchView)).getQuery().toString());
        assertEquals(3, ((ListView) faq.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
