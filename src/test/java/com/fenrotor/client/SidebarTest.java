/*
 * Tests ActivityNativeSidebar, a DrawerLayout screen with an AnimatedExpandableListView of
 * sections and a page fragment at R.id.page_fragment. That fragment is either a TextView holding
 * the page name or FragmentGamesPage's list. Robolectric draws no frames and lays out nothing by
 * itself, so helpers step the drawer's scroller, dispatch taps at screen positions and lay out the
 * games list before reading a row. The games page fetches its rows on
 * FragmentGamesPage.sThreadPoolExecutor. holdPool fills that executor with latch-waiting tasks to
 * force a refused or a delayed fetch, and fetchOf reads the page's latest task by reflection.
 */
package com.fenrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SidebarTest
{
	private ActivityNativeSidebar a;

	@Before
	public void setUp() throws Exception
	{
		Site.setUp();
		a = Robolectric.setupActivity(ActivityNativeSidebar.class);
	}

	/** Robolectric draws no frames: settle the drawer as frames would. */
	private void settle(DrawerLayout drawer)
	{
		// This runs 100 steps of 16 ms each. computeScroll advances the drawer's scroller once per
		// step, as each drawn frame would.
		for (int frame = 0; frame < 100; frame++)
		{
			ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	private String pageText()
	{
		return ((TextView) a.getFragmentManager().findFragmentById(R.id.page_fragment).getView()).getText().toString();
	}

	/** A tap where the view shows on screen, dispatched through the activity as the window would. */
	private void touch(View view)
	{
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		// Aiming at the view's centre in screen coordinates lets the activity route the tap
		// through DrawerLayout, as a real touch would be routed.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = android.os.SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void hamburgerOpensAndClosesTheDrawer()
	{
		DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.sidebar_drawer);
		// A non-games page is shown first. After the drawer opens and closes, that page must still
		// be in place.
		a.onPageSelected("Gear");
		settle(drawer);
		touch(a.findViewById(R.id.hamburger));
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		touch(a.findViewById(R.id.hamburger));
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		assertEquals("Gear", pageText());
	}

	@Test
	public void groupsExpandAndADetailOpensItsPage()
	{
		AnimatedExpandableListView sidebar = (AnimatedExpandableListView) a.findViewById(R.id.sidebar);
		// A click at flat position 1 toggles group 1. The second click further down collapses it
		// again.
		sidebar.performItemClick(null, 1, 0);
		assertTrue(sidebar.isGroupExpanded(1));
		SidebarAdapter adapter = (SidebarAdapter) sidebar.getExpandableListAdapter();
		assertEquals(3, adapter.getChildrenCount(1));
		// Child 1 of group 1 is the Gear detail, and clicking its view replaces the page.
		adapter.getChildView(1, 1, false, null, sidebar).performClick();
		assertEquals("Gear", pageText());
		sidebar.performItemClick(null, 1, 0);
		assertFalse(sidebar.isGroupExpanded(1));

		// GAMES has no details: it opens the games page, and FragmentWebView keeps its name.
		sidebar.performItemClick(null, 0, 0);
		assertTrue(a.getFragmentManager().findFragmentById(R.id.page_fragment) instanceof FragmentGamesPage);
		// Group 2, child 0, opens Friends. The page fragment, now of another type, still shows the
		// detail's name.
		adapter.getChildView(2, 0, false, null, sidebar).performClick();
		assertEquals("Friends", pageText());
	}

	@Test
	public void gamesPageFillsItsRowsByRange() throws Exception
	{
		ListView list = (ListView) a.findViewById(R.id.games_page_listview);
		// Each list row holds four games, and the number in a game's name is row × 4 + frame. For
		// example, row 0 frame 1 is game 1, row 10 frame 0 is "Lost Racers 40" and row 23 frame 3
		// is "Cosmic Caves 95".
		Site.waitFor(() -> rowGame(list, 0, 1).equals("Tiny Obby 1"));
		// Row 10 lies past the first range that was fetched, so its games appear only after
		// another fetch.
		list.setSelection(10);
		Site.waitFor(() -> rowGame(list, 10, 0).equals("Lost Racers 40"));

		// At the end of the games the fetching stops until the next scroll.
		list.setSelection(22);
		Site.waitFor(() -> rowGame(list, 23, 3).equals("Cosmic Caves 95"));
		// fetchOf returning null shows that no fetch is left pending after the last game.
		Site.waitFor(() -> fetchOf(a) == null);
	}

	/** The games list fetch the games page started last. */
	private static AsyncTask<?, ?, ?> fetchOf(ActivityNativeSidebar sidebar)
	{
		try
		{
			Field task = FragmentGamesPage.class.getDeclaredField("mGamesPageAsyncTask");
			task.setAccessible(true);
			// The field is read from whatever fragment sits in page_fragment, so this works only
			// while the games page is shown.
			return (AsyncTask<?, ?, ?>) task.get(sidebar.getFragmentManager().findFragmentById(R.id.page_fragment));
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Holds every thread of the games page's executor, and with full every queue place too, until hold opens. */
	private static void holdPool(CountDownLatch hold, boolean full) throws InterruptedException
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) FragmentGamesPage.sThreadPoolExecutor;
		// started reaches zero only once each of the pool's maximum threads runs a waiting task.
		// The queue is filled only after that, so the added tasks stay queued instead of starting.
		CountDownLatch started = new CountDownLatch(pool.getMaximumPoolSize());
		Runnable wait = () -> {
			started.countDown();
			try
			{
				hold.await();
			}
			catch (InterruptedException e) {}
		};
		for (int i = 0; i < pool.getMaximumPoolSize(); i++)
			pool.execute(wait);
		started.await();
		// With full set, tasks are added until the queue has no room left, so the page's next
		// execute is rejected.
		while (full && pool.getQueue().remainingCapacity() > 0)
			pool.execute(wait);
	}

	@Test
	public void gamesPageFetchesAgainAfterARefusedOrFailedFetch() throws Exception
	{
		// The page's executor is full: the first fetch is refused, and the next layout fetches again.
		CountDownLatch hold = new CountDownLatch(1);
		try
		{
			holdPool(hold, true);
			a = Robolectric.setupActivity(ActivityNativeSidebar.class);
		}
		finally
		{
			// Releasing the hold in finally lets the pool drain even if setup fails. The refused
			// fetch must then be retried by the next layout, which rowGame performs.
			hold.countDown();
		}
		ListView refused = (ListView) a.findViewById(R.id.games_page_listview);
		Site.waitFor(() -> rowGame(refused, 0, 1).equals("Tiny Obby 1"));

		// The site is out of reach for the first fetch: once it is back, the next layout fetches again.
		Site.reachable(false);
		try
		{
			a = Robolectric.setupActivity(ActivityNativeSidebar.class);
			AsyncTask<?, ?, ?> fetch = fetchOf(a);
			// Either no fetch or a finished one is accepted, since the failed fetch may already
			// have been cleared.
			Site.waitFor(() -> fetch == null || fetch.getStatus() == AsyncTask.Status.FINISHED);
		}
		finally
		{
			Site.reachable(true);
		}
		ListView failed = (ListView) a.findViewById(R.id.games_page_listview);
		Site.waitFor(() -> rowGame(failed, 0, 1).equals("Tiny Obby 1"));
	}

	@Test
	public void gamesPageLeftBeforeItsListArrivesFillsOnReturn() throws Exception
	{
		// The executor's threads are held, so the list arrives only after the page is left.
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask<?, ?, ?> fetch;
		try
		{
			// The threads are held but the queue is free. The fetch waits in the queue and can
			// finish only after hold opens, by which time Gear is selected.
			holdPool(hold, false);
			a = Robolectric.setupActivity(ActivityNativeSidebar.class);
			fetch = fetchOf(a);
			a.onPageSelected("Gear");
		}
		finally
		{
			hold.countDown();
		}
		Site.waitFor(() -> fetch.getStatus() == AsyncTask.Status.FINISHED);
		// Popping the back stack returns to the games page. Its rows must fill from the list that
		// arrived while it was away.
		assertTrue(a.getFragmentManager().popBackStackImmediate());
		ListView list = (ListView) a.findViewById(R.id.games_page_listview);
		Site.waitFor(() -> rowGame(list, 0, 1).equals("Tiny Obby 1"));
	}

	private static String rowGame(ListView list, int row, int frame)
	{
		// The layout with fixed bounds creates child views for the current positions. It is also
		// the point at which, per these tests, the page starts its next fetch.
		list.layout(0, 0, 1080, 2000);
		// getChildAt counts from the first visible position. A row without a view gives an empty
		// string, so waitFor keeps polling.
		View view = list.getChildAt(row - list.getFirstVisiblePosition());
		if (view == null)
			return "";
		int[] frames = { R.id.fragment_games_page_item_1, R.id.fragment_games_page_item_2, R.id.fragment_games_page_item_3, R.id.fragment_games_page_item_4 };
		return ((TextView) view.findViewById(frames[frame]).findViewById(R.id.fragment_games_page_link)).getText().toString();
	}

	@Test
	public void sidebarLoginShowsTheBalancesOrTheFailure() throws Exception
	{
		// Before any login, the username field holds the UsernameWord text itself.
		assertEquals(a.getString(R.string.UsernameWord), ((EditText) a.findViewById(R.id.username)).getText().toString());
		((EditText) a.findViewById(R.id.username)).setText("builderman");
		((EditText) a.findViewById(R.id.password)).setText("bricks123");
		a.findViewById(R.id.login_button).performClick();
		Site.waitFor(() -> Site.text(a, R.id.robux_balance).equals(" 500"));
		assertEquals(" 1200", Site.text(a, R.id.tickets_balance));
		// A new sidebar activity fills in the username saved by the successful login.
		ActivityNativeSidebar again = Robolectric.setupActivity(ActivityNativeSidebar.class);
		assertEquals("builderman", ((EditText) again.findViewById(R.id.username)).getText().toString());

		((EditText) a.findViewById(R.id.password)).setText("wrong");
		a.findViewById(R.id.login_button).performClick();
		// The failure is recognised by its "Login Failed" title, and only while that dialog is
		// still showing.
		Site.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d.isShowing() && "Login Failed".equals(shadowOf(d).getTitle().toString());
		});
	}

	@Test
	public void moreOpensTheWebView()
	{
		a.findViewById(R.id.more).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
		// With no saved history, the web view opens the games page.
		ActivityWebView w = Robolectric.buildActivity(ActivityWebView.class, web).setup().get();
		assertEquals(RobloxSettings.gamesUrl(), shadowOf(WebViewTest.webView(w)).getLastLoadedUrl());
	}

	@Test(expected = org.json.JSONException.class)
	public void sidebarItemDetailWithoutALabelIsRefused() throws Exception
	{
		// A detail with no label must make the constructor throw JSONException, as the annotation
		// expects.
		new SidebarItem(a, new JSONObject("{\"image\":\"sidebar_games\",\"label\":\"X\",\"details\":[{}]}"));
	}
}
