/*
 * Drives the news and FAQ screens under Robolectric, using a database and resources prepared for
 * each test. The news test writes rows straight into the news table and opens the list. It then
 * taps the unread row and checks the dialog, its WebView page, the hidden mark and the stored
 * is_read flag. The FAQ test empties G.faqList and compares the list with the questions and
 * answers string arrays.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;

import ir.aftabcharge.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.ChargeServer;

/** The stored news with their unread mark, and the questions and answers. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	/**
	 * Inserts one news row. The content wraps the title in bold so the dialog's page can be
	 * searched for it. isRead is stored as the text "1" for read or "0" for unread. Both rows
	 * share one date, so the date alone does not order them.
	 */
	private static void news(String title, String isRead) {
		ContentValues row = new ContentValues();
		row.put("title", title);
		row.put("content", "<b>" + title + "</b>");
		row.put("is_read", isRead);
		row.put("date", "1400/01/01");
		G.database.insert("news", null, row);
	}

	@Test
	public void newsListedWithUnreadMarkAndTapMarksRead() {
		TestSupport.storage();
		// Empties the news table after storage is prepared, so only the two rows below exist.
		G.database.execSQL("DELETE FROM news");
		news("old", "1");
		// Inserted second, yet the assertions below expect this row at child 0, the top of the
		// list.
		news("new", "0");
		Activity screen = Robolectric.buildActivity(NewsActivity.class).setup().get();
		// Runs work posted to the main looper so the list's rows exist before getChildAt is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.findViewById(R.id.ListView);
		View newest = list.getChildAt(0);
		assertEquals("new", ((TextView) newest.findViewById(R.id.txtTitle)).getText().toString());
		// imgRead is the unread mark: shown for the row stored with "0", gone for the row stored
		// with "1".
		assertEquals(View.VISIBLE, newest.findViewById(R.id.imgRead).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.imgRead).getVisibility());

		// The tap opens the detail dialog and clears the mark in the same call, as the next two
		// assertions check before any further idling.
		newest.findViewById(R.id.layoutNewsTitle).performClick();
		assertEquals("new", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtNewsTitle)).getText().toString());
		assertEquals(View.GONE, newest.findViewById(R.id.imgRead).getVisibility());
		// Drains the looper again so the WebView's load has run before its last data is read.
		shadowOf(Looper.getMainLooper()).idle();
		String page = shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webViewDescription)).getLastLoadDataWithBaseURL().data;
		// The page must be a full HTML document whose body closes the content's div right after
		// the bold title.
		assertTrue(page, page.startsWith("<html") && page.contains("<b>new</b></div>"));
		// rebinding the row (a scroll) keeps it read
		list.getAdapter().getView(0, newest, list);
		assertEquals(View.GONE, newest.findViewById(R.id.imgRead).getVisibility());
		// No row is left with is_read "0", so the tap also wrote the flag to the table.
		assertEquals(0, DatabaseUtils.queryNumEntries(G.database, "news", "is_read=?", new String[] {"0"}));
	}

	@Test
	public void faqListsTheQuestionsAndExpandsOne() {
		// Emptied so the screen fills the list itself; the expected values come from
		// R.array.questions and R.array.answers.
		G.faqList.clear();
		Activity screen = Robolectric.buildActivity(FrequentlyQuestionsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		String[] questions = screen.getResources().getStringArray(R.array.questions);
		ListView list = (ListView) screen.findViewById(R.id.lstContent);
		assertEquals(questions.length, list.getCount());
		View first = list.getChildAt(0);
		TextView answer = (TextView) first.findViewById(R.id.txtDescription);
		assertEquals(questions[0], ((TextView) first.findViewById(R.id.btnTitle)).getText().toString());
		// Answers start hidden. Clicking btnTitle shows the first answer, taken from the answers
		// array at the same index as its question.
		assertEquals(View.GONE, answer.getVisibility());

		first.findViewById(R.id.btnTitle).performClick();
		assertEquals(View.VISIBLE, answer.getVisibility());
		assertEquals(screen.getResources().getStringArray(R.array.answers)[0], answer.getText().toString());
	}
}
