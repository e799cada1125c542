/*
 * Builds NataliTaliMemo views straight from JSON strings and inspects the views that result. Taps
 * go through performClick and the keyboard action, and every tag reported is collected in mActions
 * by a shared listener. The content helper reaches the list inside the memo's scroll view, where
 * the "Scroll" elements land. The find helper digs the real EditText, Spinner or ImageView out of
 * a tagged row. Each test builds its own memo, and mActions starts empty for every test because
 * JUnit makes a new instance per test.
 */
package com.dordanor.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dordanor.AppScreens;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The memo's JSON rules: which element types it draws, how tagged elements report, what input
 * fields hand back, and that bad JSON gives an empty memo instead of an error.
 */
@RunWith(RobolectricTestRunner.class)
public class NataliTaliMemoTest {

    /**
     * Tags in the order the memo reported them; the tests check both the count and the order.
     */
    private final List<String> mActions = new ArrayList<>();

    /**
     * The shared listener used by most tests; it only records, so the memo's own behaviour decides
     * what gets reported.
     */
    private final NataliTaliMemo.OnActionListener mRecorder = new NataliTaliMemo.OnActionListener() {
        @Override
        public void onAction(String tag) {
            mActions.add(tag);
        }
    };

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The vertical list the "Scroll" elements go into. */
    private static ViewGroup content(NataliTaliMemo memo) {
        // Returns the first child of the first scroll view among the memo's direct children; a
        // memo without one fails the test with an AssertionError.
        for (int i = 0; i < memo.getChildCount(); i++) {
            if (memo.getChildAt(i) instanceof android.widget.ScrollView) {
                return (ViewGroup) ((ViewGroup) memo.getChildAt(i)).getChildAt(0);
            }
        }
        throw new AssertionError("memo has no scroll view");
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Searches the subtree for the first view of the given class and casts it; if the search
        // comes back null, the cast returns null too.
        return type.cast(AppScreens.find(root, type::isInstance));
    }

    @Test
    public void drawsOneViewPerKnownElementAndSkipsUnknownOnes() {
        // Eleven entries: three spacers, then Icon at index 3, Text, ActionButton, Button,
        // GoogleButton, Seperator, the unknown Wobble, and a Frame with one nested Text.
        String json = "{ \"Scroll\" : [ { \"Type\" : \"BigSpace\" }, { \"Type\" : \"MidSpace\" }, { \"Type\" : \"SmallSpace\" },"
                + "{ \"Type\" : \"Icon\", \"Icon\" : \"main/done\", \"Color\" : \"POPUP_ICON\" },"
                + "{ \"Type\" : \"Text\", \"Text\" : \"<h3>Title</h3><br>Body\" },"
                + "{ \"Type\" : \"ActionButton\", \"Text\" : \"Go\", \"Tag\" : \"GO\" },"
                + "{ \"Type\" : \"Button\", \"Text\" : \"Row\", \"Icon\" : \"menu/save\", \"Badge\" : \"action/lock_big\", \"Tag\" : \"ROW\" },"
                + "{ \"Type\" : \"GoogleButton\", \"Text\" : \"Sign in with Google\", \"Tag\" : \"LOGIN_GOOGLE\" },"
                + "{ \"Type\" : \"Seperator\", \"Text\" : \"Or\" },"
                + "{ \"Type\" : \"Wobble\" },"
                + "{ \"Type\" : \"Frame\", \"Tag\" : \"BOX\", \"Frame\" : [ { \"Type\" : \"Text\", \"Text\" : \"Inside\" } ] } ] }";

        NataliTaliMemo memo = new NataliTaliMemo(context(), json, mRecorder);

        // 11 entries, the unknown "Wobble" left out.
        assertEquals(10, content(memo).getChildCount());
        // Index 3 is the Icon, after the three spacers, and it is drawn as an ImageView.
        assertTrue(content(memo).getChildAt(3) instanceof ImageView);
        // The Frame's tag sits on its container, and its own "Frame" array is drawn inside it,
        // giving one child here.
        assertTrue(memo.findInnerViewWithTag("BOX") instanceof ViewGroup);
        assertEquals(1, ((ViewGroup) memo.findInnerViewWithTag("BOX")).getChildCount());
    }

    @Test
    public void tappedElementsReportTheirTags() {
        String json = "{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"Close\", \"Style\" : \"f\", \"Tag\" : \"CANCEL\" },"
                + "{ \"Type\" : \"ActionButton\", \"Text\" : \"OK\", \"Tag\" : \"OK\" },"
                + "{ \"Type\" : \"ButtonsTable\", \"Vertical\" : \"YES\", \"Buttons\" : ["
                + "{ \"Type\" : \"Button\", \"Text\" : \"Good\", \"Tag\" : \"LOCAL\" },"
                + "{ \"Type\" : \"Button\", \"Text\" : \"Best\", \"Tag\" : \"LOCAL_BEST\" } ] },"
                + "{ \"Type\" : \"Text\", \"Text\" : \"Not tagged\" } ] }";

        NataliTaliMemo memo = new NataliTaliMemo(context(), json, mRecorder);

        // performClick returns true only when a click listener is set, so each true here also
        // shows that the element is tappable.
        assertTrue(memo.findInnerViewWithTag("OK").performClick());
        // A button inside a ButtonsTable is found by its own tag through the nested table.
        assertTrue(memo.findInnerViewWithTag("LOCAL_BEST").performClick());
        assertTrue(memo.findInnerViewWithTag("CANCEL").performClick());
        // Child 3 is the untagged Text: false means it has no click listener, and nothing is
        // recorded.
        assertFalse(content(memo).getChildAt(3).performClick());

        // The order follows the order of the clicks, not the order in the JSON, which puts CANCEL
        // first.
        assertEquals(3, mActions.size());
        assertEquals("OK", mActions.get(0));
        assertEquals("LOCAL_BEST", mActions.get(1));
        assertEquals("CANCEL", mActions.get(2));
    }

    @Test
    public void listenerWithDataGetsTheMemo() {
        // One-element arrays let the anonymous listener store values that the test reads
        // afterwards.
        final NataliTaliMemo[] seen = new NataliTaliMemo[1];
        final String[] tag = new String[1];
        NataliTaliMemo memo = new NataliTaliMemo(context(),
                "{ \"Scroll\" : [ { \"Type\" : \"ActionButton\", \"Text\" : \"Send\", \"Tag\" : \"MAIL\" } ] }",
                new NataliTaliMemo.OnActionListenerWithData() {
                    @Override
                    public void doActionWithData(NataliTaliMemo m, String action) {
                        seen[0] = m;
                        tag[0] = action;
                    }
                });

        memo.findInnerViewWithTag("MAIL").performClick();

        // Checked by identity: the listener gets the very memo that was tapped.
        assertSame(memo, seen[0]);
        assertEquals("MAIL", tag[0]);
    }

    @Test
    public void inputFieldsHandBackTheirTextAndReportFromTheirIcon() {
        String json = "{ \"Scroll\" : [ { \"Type\" : \"EmailField\", \"Placeholder\" : \"Email\", \"Icon\" : \"navigation/top_bar/continue\", \"Text\" : \"me@example.com\", \"Tag\" : \"MAIL\" },"
                + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Name\", \"Tag\" : \"NAME\" },"
                + "{ \"Type\" : \"PhoneField\", \"Placeholder\" : \"Phone\", \"Tag\" : \"PHONE\" } ] }";

        NataliTaliMemo memo = new NataliTaliMemo(context(), json, mRecorder);

        // A field's "Text" is its starting content. An empty field gives an empty string, while a
        // tag that no field carries gives null.
        assertEquals("me@example.com", memo.getTextFromTextField("MAIL"));
        assertEquals("", memo.getTextFromTextField("NAME"));
        assertNull(memo.getTextFromTextField("PASSWORD"));

        // The tag marks the field's row, so the EditText is looked up inside that row.
        EditText name = find(memo.findInnerViewWithTag("NAME"), EditText.class);
        name.setText("Dana");
        assertEquals("Dana", memo.getTextFromTextField("NAME"));

        // The continue icon and the keyboard action both report the field's tag.
        EditText mail = find(memo.findInnerViewWithTag("MAIL"), EditText.class);
        // Simulates the keyboard's done key; the row's last child, clicked next, is the continue
        // icon.
        mail.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ViewGroup mailRow = (ViewGroup) memo.findInnerViewWithTag("MAIL");
        mailRow.getChildAt(mailRow.getChildCount() - 1).performClick();
        assertEquals(2, mActions.size());
        assertEquals("MAIL", mActions.get(0));
        assertEquals("MAIL", mActions.get(1));

        // A field without an icon reports nothing.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2, mActions.size());

        // A PhoneField carries a country Spinner, and the code it selects is two characters long.
        assertNotNull(find(memo.findInnerViewWithTag("PHONE"), Spinner.class));
        assertNotNull(memo.getSelectedCountryCode());
        assertEquals(2, memo.getSelectedCountryCode().length());
    }

    @Test
    public void buttonWaitsForFilledEditors() {
        // MAIL already has text, so the empty PASSWORD field alone holds the button disabled until
        // it is filled.
        String json = "{ \"Scroll\" : [ { \"Type\" : \"TextField\", \"Text\" : \"me@example.com\", \"Tag\" : \"MAIL\", \"Editable\" : \"FALSE\" },"
                + "{ \"Type\" : \"TextField\", \"Placeholder\" : \"Password\", \"Tag\" : \"PASSWORD\" },"
                + "{ \"Type\" : \"ActionButton\", \"Text\" : \"Log in\", \"Tag\" : \"DO_LOGIN\", \"EnabledOnlyWhenEditorsNotEmpty\" : \"YES\" } ] }";

        NataliTaliMemo memo = new NataliTaliMemo(context(), json, mRecorder);
        View login = memo.findInnerViewWithTag("DO_LOGIN");
        assertFalse(login.isEnabled());

        find(memo.findInnerViewWithTag("PASSWORD"), EditText.class).setText("secret");
        assertTrue(login.isEnabled());
    }

    @Test
    public void badJsonGivesAnEmptyMemo() {
        // Five bad inputs: null, empty, cut-off JSON, an array at the top level, and an object
        // with no "Scroll" key.
        for (String json : new String[]{null, "", "{ not json", "[ 1, 2 ]", "{ \"NoScroll\" : 1 }"}) {
            NataliTaliMemo memo = new NataliTaliMemo(context(), json, null);
            // The JSON itself is the assertion message, so a failure names the input that broke.
            assertEquals(json, 0, content(memo).getChildCount());
            assertNull(memo.getTextFromTextField("MAIL"));
            assertNull(memo.getSelectedCountryCode());
        }
    }

    @Test
    public void trailingCommasAndNullListenerAreFine() {
        // The comma after the last element still gives one child, and the null listener causes no
        // error.
        NataliTaliMemo memo = new NataliTaliMemo(context(),
                "{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"Hi\", \"Tag\" : \"HI\" }, ] }", null);

        assertEquals(1, content(memo).getChildCount());
        // No listener: the tap is taken and nothing else happens.
        assertTrue(memo.findInnerViewWithTag("HI").performClick());
    }

    @Test
    public void titleCloseReportsClose() {
        NataliTaliMemo memo = new NataliTaliMemo(context(),
                "{ \"Title\" : { \"Text\" : \"Terms\", \"ShowClose\" : \"YES\" }, \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"Body\" } ] }",
                mRecorder);

        // The close icon lies outside the scroll view, so only the other children are searched,
        // stopping at the first ImageView found.
        ImageView close = null;
        for (int i = 0; i < memo.getChildCount() && close == null; i++) {
            if (!(memo.getChildAt(i) instanceof android.widget.ScrollView)) {
                close = find(memo.getChildAt(i), ImageView.class);
            }
        }
        assertNotNull(close);
        close.performClick();
        assertEquals("CLOSE", mActions.get(0));
    }

    @Test
    public void refreshContentRebuildsAndHidingStopsActions() {
        NataliTaliMemo memo = new NataliTaliMemo(context(),
                "{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"One\", \"Tag\" : \"OPTION_0\" } ] }", mRecorder);
        // The refresh replaces the content rather than adding to it, so the result is two
        // children, not three.
        memo.refreshContent("{ \"Scroll\" : [ { \"Type\" : \"Text\", \"Text\" : \"One\", \"Tag\" : \"OPTION_0\" }, { \"Type\" : \"ActionButton\", \"Text\" : \"Next\", \"Tag\" : \"NEXT\" } ] }");
        assertEquals(2, content(memo).getChildCount());

        // After setHiding the tap still goes through, but the listener receives nothing.
        memo.setHiding();
        memo.findInnerViewWithTag("NEXT").performClick();
        assertTrue(mActions.isEmpty());
    }

    @Test
    public void safeStringKeepsTextIntactInsideJson() throws Exception {
        // Quotes, a backslash, a newline and a slash: the escaped text, pasted into a JSON
        // literal, must parse back to exactly the input.
        String text = "Say \"hi\" \\ back\nslash / done";
        JSONObject parsed = new JSONObject("{ \"Text\" : \"" + NataliTaliMemo.safeString(text) + "\" }");
        assertEquals(text, parsed.getString("Text"));
        // Null becomes an empty string, not the text "null".
        assertEquals("", NataliTaliMemo.safeString(null));
    }
}
