/*
 * Walks the knowledge center from the home screen. It covers the category list with its downloaded
 * and stored icons, articles loaded in two pages as the list is scrolled to its end, and one
 * article opened in a WebView whose client follows links only when online. It then opens the daily
 * health tips: choosing a category shows that category's tips posted up to today, newest first,
 * and the next and previous controls step through them, stopping at the last tip. Expected texts
 * follow the server's seed data.
 */
package com.zalrerel.hcm.askadoctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrerel.hcm.askadoctor.activity.ArticleBrowseWebViewActivity;
import com.zalrerel.hcm.askadoctor.activity.ArticleBrowserActivity;
import com.zalrerel.hcm.askadoctor.activity.ArticleSelectorActivity;
import com.zalrerel.hcm.askadoctor.activity.HealthTipsActivity;
import com.zalrerel.hcm.askadoctor.activity.HomeScreenActivity;
import com.zalrerel.hcm.askadoctor.db.DataBaseHelper;
import com.zalrerel.hcm.askadoctor.db.DatabaseManager;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The knowledge center and the daily health tips, opened from the home screen. */
public class KnowledgeAndTipsTest extends AppTestBase {

	@Test
	public void knowledgeCenterShowsCategoriesPagesArticlesAndOpensOneInTheWebView() throws Exception {
		HomeScreenActivity home = startApp();
		home.findViewById(R.id.knowledge_layout).performClick();
		ArticleSelectorActivity selector = openStarted(home, ArticleSelectorActivity.class);
		ListView categories = selector.findViewById(R.id.article_listview);
		// The seed has four article categories.
		waitFor("the article categories", () -> categories.getAdapter().getCount() == 4);

		View heart = categories.getAdapter().getView(0, null, categories);
		assertEquals("Heart & Circulation", text(heart, R.id.article_category_text));
		ImageView icon = heart.findViewById(R.id.article_category_image);
		// A width of 96 tells the downloaded bitmap apart from the placeholder image in the
		// layout.
		assertEquals("the downloaded icon, not the layout's", 96,
				((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		DataBaseHelper db = DatabaseManager.createConnection(null);
		// The icon is also stored in the database, under category id 1.
		assertEquals("the icon is stored", 96, DatabaseManager.getArticleListPhotoFromDB(db, 1).getWidth());
		DatabaseManager.disconnectDB(db);

		categories.performItemClick(heart, 0, 0);
		ArticleBrowserActivity browser = openStarted(selector, ArticleBrowserActivity.class);
		assertEquals("Heart & Circulation", text(browser.getWindow().getDecorView(), R.id.article_category_textview));
		ListView articles = browser.findViewById(R.id.article_listview);
		// The first page holds ten articles, newest first.
		waitFor("the first page", () -> articles.getAdapter().getCount() == 10);
		View newest = articles.getAdapter().getView(0, null, articles);
		assertEquals("Understanding blood pressure", text(newest, R.id.article_title_textview));
		assertEquals("Dec 10, 2026", text(newest, R.id.week_textview));

		// The user scrolls to the end of the list and lets go: the next page is loaded.
		articles.setSelection(9);
		waitFor("the list at its end", () -> articles.getLastVisiblePosition() == 9);
		AbsListView.OnScrollListener scrolling = ReflectionHelpers.getField(articles, "mOnScrollListener");
		scrolling.onScrollStateChanged(articles, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Twelve rows means the second page added the remaining two articles after the first ten.
		waitFor("the second page", () -> articles.getAdapter().getCount() == 12);
		View oldest = articles.getAdapter().getView(11, null, articles);
		assertEquals("Deep vein thrombosis", text(oldest, R.id.article_title_textview));

		articles.performItemClick(newest, 0, 0);
		ArticleBrowseWebViewActivity page = openStarted(browser, ArticleBrowseWebViewActivity.class);
		WebView webView = page.findViewById(R.id.article_webview);
		String url = shadowOf(webView).getLastLoadedUrl();
		assertEquals("http://articles.host.example/heart/blood-pressure-basics.html", url);

		// A link tapped offline is not followed, and the screen does not wait for a network; online it is.
		WebViewClient client = shadowOf(webView).getWebViewClient();
		String link = "http://articles.host.example/heart/salt.html";
		setWifi(false);
		// The call runs on another thread with a five-second limit, so a call that waits for a
		// network fails the test instead of hanging it. True means the WebView itself does not
		// load the link.
		assertTrue(CompletableFuture.supplyAsync(() -> client.shouldOverrideUrlLoading(webView, link)).get(5, TimeUnit.SECONDS));
		// Offline, the link is not loaded and the article stays the last loaded page.
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		setWifi(true);
		// Online, the client still takes over the link but loads it into the same WebView.
		assertTrue(client.shouldOverrideUrlLoading(webView, link));
		assertEquals(link, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void healthTipsShowAChosenCategorysTipsAndStepThroughThem() throws Exception {
		HomeScreenActivity home = startApp();
		home.findViewById(R.id.daily_health_tip_layout).performClick();
		HealthTipsActivity tips = openStarted(home, HealthTipsActivity.class);
		TextView title = tips.findViewById(R.id.health_tip_title_textview);
		waitFor("the first category's tips", () -> title.getText().length() > 0);

		Spinner categories = tips.findViewById(R.id.health_tip_spinner);
		// The third entry in the spinner is the heart category.
		assertEquals("Heart Health", categories.getItemAtPosition(2));
		categories.setSelection(2);
		// The heart tips posted up to today, newest first, as the seed has them.
		List<String> expected = new ArrayList<String>();
		// Today's date in UTC, in ISO form, so comparing the strings orders the dates correctly.
		String today = LocalDate.now(ZoneOffset.UTC).toString();
		// Keeps only the tips whose date is not after today, in the newest-first order the screen
		// must show them.
		for (String[] tip : new String[][] { { "2027-01-15", "Quit smoking" }, { "2026-12-05", "Move every hour" },
				{ "2026-11-14", "Cut the salt" }, { "2026-10-12", "Know your numbers" } })
			if (tip[0].compareTo(today) <= 0)
				expected.add(tip[1]);
		// The first title shown must be the newest tip of the heart category.
		waitFor("the heart tips", () -> title.getText().toString().equals(expected.get(0)));

		View next = tips.findViewById(R.id.next_tip_textview);
		View previous = tips.findViewById(R.id.preview_tip_textview);
		List<String> seen = new ArrayList<String>();
		seen.add(title.getText().toString());
		// Clicks next one more time than there are tips after the first, to show that next does
		// not move past the last tip.
		for (int i = 1; i < expected.size() + 1; i++) {
			next.performClick();
			seen.add(title.getText().toString());
		}
		expected.add(expected.get(expected.size() - 1)); // next stops at the last tip
		assertEquals(expected, seen);
		// The screen now shows the last and oldest tip with its posting date and text.
		assertEquals("Posted on Oct 12, 2026", text(tips.getWindow().getDecorView(), R.id.tip_date_textview));
		assertTrue(text(tips.getWindow().getDecorView(), R.id.health_tip_textview).startsWith("Have your blood pressure checked"));
		// Previous steps back one tip from the last.
		previous.performClick();
		assertEquals("Cut the salt", title.getText().toString());
	}
}
