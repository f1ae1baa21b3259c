/*
 * Shows a grid of games as list rows of four frames each, filling it range by range from a JSON
 * games list and then loading each frame's thumbnail. Scroll callbacks record the visible rows and
 * call updateGameDataFetching, which starts at most one GamesPageAsyncTask for the unfetched index
 * range around them. Its results land in mGameData, and rows that were waiting on them are rebound
 * through getOrUpdateView. Binding a frame starts a GamesPageThumbnailAsyncTask that resolves an
 * image URL and chains an ImageViewHttpLoader. An ImageViewStateTracking per ImageView records
 * which game index it shows, so late results for recycled views are dropped; bookkeeping runs on
 * the UI thread and network work on one shared pool.
 */
package com.fenrotor.client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own scroll and recycler listener, so scrolling drives prefetching and
 * scrapped rows get their image state reset.
 */
public class FragmentGamesPage extends Fragment implements AbsListView.OnScrollListener, AbsListView.RecyclerListener {
	// ..Constants
	private static final int CORE_POOL_SIZE = 1 + 11;
    /**
     * Core and maximum sizes match, so the pool never grows past twelve threads; once all are busy
     * and MAX_ASYNC_TASK tasks are queued, executeOnExecutor throws RejectedExecutionException,
     * which each caller here catches and logs.
     */
    private static final int MAXIMUM_POOL_SIZE = 1 + 11;
    private static final int KEEP_ALIVE = 1;
    private static final int MAX_ASYNC_TASK = 256;
    /**
     * Bound to the main looper, so runnables posted from onScroll touch mPageStatus on the UI
     * thread.
     */
    private static Handler mUIThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Numbers each worker thread; the counter is atomic because the pool may create threads from
     * different threads.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(0);

        public Thread newThread(Runnable r) {
            return new Thread(r, "GamesPage " + mCount.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(MAX_ASYNC_TASK);
    /**
     * Shared by the games list task, thumbnail tasks and image loaders, so all of them compete for
     * the same twelve threads and queue slots.
     */
    public static final Executor sThreadPoolExecutor
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
    
	/**
	 * Each list row holds this many games, so a game index is row * 4 + column throughout.
	 */
	private static final int NUM_FRAMES_PER_ROW = 4;
	private static final String TAG = "roblox_client";
	
	// ..Variables
	private ActivityNativeSidebar mActivity = null;
	private TextView mPageStatus = null;
	private ListView mListView = null;
	private GameRowListAdapter mGameRowListAdapter = null;
	/**
	 * Keyed by game index; a null slot means that game has not been fetched, and such holes are
	 * what updateGameDataFetching looks for.
	 */
	private SparseArray<GameData> mGameData = new SparseArray<GameData>();
	/**
	 * Scratch array filled by openFindFramesScope and cleared by closeFindFramesScope; because it
	 * is shared, it is only valid between those two calls on the UI thread.
	 */
	FrameLayout[] mCurrentFrames = new FrameLayout[NUM_FRAMES_PER_ROW];
	/**
	 * Maps every ImageView inflated for the current view hierarchy to its tracking state; rebuilt
	 * in onCreateView and dropped in onDestroyView.
	 */
	private Map<ImageView, ImageViewStateTracking> mImageViewStateTracker = null;
	/**
	 * Non-null while a list fetch is running, which stops updateGameDataFetching from starting
	 * another.
	 */
	private GamesPageAsyncTask mGamesPageAsyncTask = null;
	/**
	 * Visible row range and last scroll state, written by the scroll callbacks and read by
	 * updateGameDataFetching.
	 */
	int mFirstVisibleRow = 0;
	int mLastVisibleRow = 0;
	int mScrollState = 0;

	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_games_page, container, false);
		
		mPageStatus = (TextView)view.findViewById(R.id.games_page_status);
		mListView = (ListView)view.findViewById(R.id.games_page_listview);
		
		mGameRowListAdapter = new GameRowListAdapter();
	    mListView.setAdapter(mGameRowListAdapter);
	    mListView.setOnScrollListener(this);
	    mListView.setRecyclerListener(this);
	    mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
	    mListView.setFriction(ViewConfiguration.getScrollFriction() * 2.0f);
	    mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				String err = Utils.format("OnItemClick: %d..%d", index * NUM_FRAMES_PER_ROW, index * NUM_FRAMES_PER_ROW + NUM_FRAMES_PER_ROW - 1);
				Log.i(TAG, err);
			}
	    });
	    
	    // A task left over from an earlier view is cancelled and forgotten; otherwise its non-null
	    // field would keep blocking new fetches.
	    if (mGamesPageAsyncTask != null) {
	    	mGamesPageAsyncTask.cancel(false);
	    	mGamesPageAsyncTask = null;
	    }
	    mImageViewStateTracker = new HashMap<ImageView, ImageViewStateTracking>();
	    
	    mFirstVisibleRow = 0;
	    // Seeds the visible range before any scroll callback; with rows 0 to 5 the first fetch
	    // covers indexes 0 through (5+3)*4+3 = 35.
	    mLastVisibleRow = NUM_FRAMES_PER_ROW + 1;
	    updateGameDataFetching();
	    
	    return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		mListView = null;
		mGameRowListAdapter = null;
		mImageViewStateTracker = null;
	}
	
	@Override	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (ActivityNativeSidebar)activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}
	
	/**
	 * Returns true only when all four games of the row starting at index are in mGameData, since
	 * rows are bound all or nothing.
	 */
	public boolean isGameDataFetched(int index) {
		boolean result = true;
		for (int i=index; i<index + NUM_FRAMES_PER_ROW; ++i) {
			if (mGameData.get(i) == null) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Fetches the indexes of the visible rows plus three rows on either side. Example: visible
	 * rows 10..12 give first = 28 and last = 15*4+3 = 63; if 28..39 are already fetched, the first
	 * loop moves first to 40. Only the two ends are trimmed, so fetched games inside the range are
	 * requested again.
	 */
	public void updateGameDataFetching() {
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			// Don't update during fling
			return;
		}
		
		if (mGamesPageAsyncTask != null) {
			// Already doing something
			return;
		}
		
		// Pre-fetch 3 rows up/down
		int first = (mFirstVisibleRow - 3) * NUM_FRAMES_PER_ROW;
		// Near the top (row - 3) goes negative; first visible row 1 gives -8, clamped to 0.
		if (first < 0) {
			first = 0;
		}
		int last = (mLastVisibleRow + 3) * NUM_FRAMES_PER_ROW + NUM_FRAMES_PER_ROW - 1;
		
		// Skip entries already fetched at both ends of the range
		while (first <= last) {
			if (mGameData.get(first) == null) {
				break;
			}
			first++;
		}
		while (first <= last) {
			if (mGameData.get(last) == null) {
				break;
			}
			last--;
		}
		
		// When every index is fetched, first passes last and nothing starts. mStart and mLength
		// must be set before execute because doInBackground reads them on a pool thread.
		if (first <= last) {
			mGamesPageAsyncTask = new GamesPageAsyncTask();
			mGamesPageAsyncTask.mStart = first;
			mGamesPageAsyncTask.mLength = last - first + 1;
			try {
				mGamesPageAsyncTask.executeOnExecutor(sThreadPoolExecutor, (Void[]) null);
			} catch (RejectedExecutionException e) {
				String err = Utils.format("Flooding GamesPageAsyncTask: %d..%d", first, last);
				Log.e(TAG, err);
				// A rejected task never runs, so the field is cleared here or no later fetch could
				// start.
				mGamesPageAsyncTask = null;
			}
		}
	}
    
	/**
	 * Looks up the row's four frame containers into mCurrentFrames; every call must be followed by
	 * closeFindFramesScope.
	 */
	void openFindFramesScope(View row) {
		mCurrentFrames[0] = (FrameLayout)row.findViewById(R.id.fragment_games_page_item_1);
		mCurrentFrames[1] = (FrameLayout)row.findViewById(R.id.fragment_games_page_item_2);
		mCurrentFrames[2] = (FrameLayout)row.findViewById(R.id.fragment_games_page_item_3);
		mCurrentFrames[3] = (FrameLayout)row.findViewById(R.id.fragment_games_page_item_4);
	}
	
	void closeFindFramesScope() {
		for (int i=0; i<NUM_FRAMES_PER_ROW; ++i) {
			mCurrentFrames[i] = null;
		}
	}
	
	/**
	 * getItem returns null and ids equal positions, so rows are known only by position and their
	 * data comes from mGameData.
	 */
	private class GameRowListAdapter extends BaseAdapter {		
		@Override
		public int getCount() {
			// A fixed 5120 rows, i.e. 20480 game slots, whatever the server holds.
			return 5 * 1024;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getOrUpdateView(position, convertView, parent, false);
		}

		/**
		 * With isUpdate false this is the normal ListView bind. With true it is a rebind from
		 * GamesPageAsyncTask, given a recorded row view and a null parent, so it never reaches the
		 * inflate branches, which need parent.
		 */
		public View getOrUpdateView(int position, View convertView, ViewGroup parent, boolean isUpdate) {
			LayoutInflater inflater = null;
			View row = convertView;
			if (convertView == null) {
				inflater = LayoutInflater.from(parent.getContext());
				row = inflater.inflate(R.layout.fragment_games_page_row, parent, false);
			}
			
			try {
				openFindFramesScope(row);
				
				// Lazy instantiate each row
				if (convertView == null) {
					// A fresh row gets its four item layouts and one tracker per ImageView here;
					// recycled rows already have both.
					for (int i=0; i<NUM_FRAMES_PER_ROW; ++i) {
						View view = inflater.inflate(R.layout.fragment_games_page_item, parent, false);
						mCurrentFrames[i].addView(view);
						
						ImageView imageView = (ImageView)mCurrentFrames[i].findViewById(R.id.fragment_games_page_image);
						ImageViewStateTracking tracking = new ImageViewStateTracking();						
						mImageViewStateTracker.put(imageView, tracking);
						
						// Only frame 0's tracker records the row position and view, so each row
						// enters the rebind loop in GamesPageAsyncTask.onPostExecute once.
						if (i == 0) {
							tracking.mListViewPosition = position;
							tracking.mListViewConvertView = row;
						}
					}
				}
				
				// Now bind all views
				int offset = position * NUM_FRAMES_PER_ROW;
				// offset is the row's first game index; row 3 covers games 12..15.
				boolean rowDataReady = isGameDataFetched(offset);
				
				if (rowDataReady == false) {
					// Blank the whole row
					if (isUpdate == false && convertView != null) {
						// A freshly inflated row is already empty and a rebind leaves the row
						// untouched, so only a recycled view is blanked of its old game.
						blankFramesInScope(position, row);
					}
				} else {
					// Set all frames
					for (int i=0; i<NUM_FRAMES_PER_ROW; ++i) {
						FrameLayout frame = mCurrentFrames[i];
						ImageView imageView = (ImageView)frame.findViewById(R.id.fragment_games_page_image);
						ImageViewStateTracking tracking = mImageViewStateTracker.get(imageView);
						boolean skipImage = false;
						GameData gameData = null;
						
						int index = offset + i;
						
						// On a rebind a frame whose tracker already holds this index is left
						// alone, text included.
						if (isUpdate && tracking.getCurrentIndex() == index) {
							// Already set
							skipImage = true;
						} else {
							gameData = mGameData.get(index);
							
							// Use the cached bitmap if there is one
							Bitmap bitmap = ImageViewHttpLoader.checkBitmapCache(gameData.mPlaceId);
							// A cached bitmap is shown at once and the tracker moves to this index
							// with no task, dropping any pending task so its late result is
							// ignored.
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
								tracking.setSwitchToNoTask(index);
								tracking.getClearScrapped();	// Just in case
							} else {
								if (tracking.getCurrentIndex() == index) {
									// Already in progress, don't need to do anything
								} else {
									// Grey out
									if (tracking.getClearScrapped()) {
										// The grey placeholder is only set when onMovedToScrapHeap
										// cleared the image; an unscrapped view keeps its previous
										// image until the new one arrives.
										imageView.setImageDrawable(getResources().getDrawable(R.drawable.grey));
									}
									
									// Queue up request
									GamesPageThumbnailAsyncTask task = new GamesPageThumbnailAsyncTask();
									// The task carries its index so its onPostExecute can tell
									// whether this ImageView still wants it.
									task.mImageView = imageView;
									task.mPlaceId = gameData.mPlaceId;
									task.mTracking = tracking;
									task.mIndex = index;
									// A task already running for another index is replaced, not
									// stopped; when it finishes it sees the index mismatch and
									// drops its result.
									if (tracking.isStarted()) {
										tracking.setSwitchTo(task, index);
									} else {
										tracking.setStarting(task, index, false);
									}
									try {
										task.executeOnExecutor(sThreadPoolExecutor, (Void[]) null);
									} catch (RejectedExecutionException e) {
										String err = Utils.format("Flooding GamesPageThumbnailAsyncTask: %d : %s", index, task.mPlaceId);
										Log.e(TAG, err);
									}
								}
							}
							
							// Frame 0 refreshes the row position and view on every full bind so a
							// later rebind targets where the row is now.
							if (i == 0) {
								tracking.mListViewPosition = position;
								tracking.mListViewConvertView = row;
							}
						}
						
						// gameData is set whenever skipImage is false, since only the else branch
						// leaves skipImage false. The player count is kept as a string and shown
						// as delivered.
						if (skipImage == false) {
							// Reset text
							TextView link = (TextView)frame.findViewById(R.id.fragment_games_page_link);
				            link.setText(gameData.mName);
				            TextView creator = (TextView)frame.findViewById(R.id.fragment_games_page_creator);
				            creator.setText(gameData.mCreatorName);
				            TextView playerNumber = (TextView)frame.findViewById(R.id.fragment_games_page_player_number);
				            playerNumber.setText(gameData.mPlayerCount);
						}
			        }
				}
			} finally {
				closeFindFramesScope();
			}
			
			return row;
		}
		
		/**
		 * Clears the tracker's bookkeeping but does not stop its task; that task finds index -1 on
		 * completion and discards its result. Index -1 also makes the row a rebind target once its
		 * data arrives.
		 */
		public void blankFramesInScope(int position, View row) {
			for (int i=0; i<NUM_FRAMES_PER_ROW; ++i) {
				FrameLayout frame = mCurrentFrames[i];
				ImageView imageView = (ImageView)mCurrentFrames[i].findViewById(R.id.fragment_games_page_image);
				ImageViewStateTracking tracking = mImageViewStateTracker.get(imageView);
				if (tracking.isStarted()) {
					tracking.setCancel();
				}
				if (i == 0) {
					tracking.mListViewPosition = position;
					tracking.mListViewConvertView = row;
				}
				
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.grey));
				TextView link = (TextView)frame.findViewById(R.id.fragment_games_page_link);
	            link.setText("");
	            TextView creator = (TextView)frame.findViewById(R.id.fragment_games_page_creator);
	            creator.setText("");
	            TextView playerNumber = (TextView)frame.findViewById(R.id.fragment_games_page_player_number);
	            playerNumber.setText("");
			}
		}
	}
	
	/**
	 * One game's fields, kept as the strings read from the list JSON.
	 */
	private static class GameData {
		public String mPlaceId;
		public String mName;
		public String mCreatorName;
		public String mPlayerCount;
	}
	
	/**
	 * Holds the game index an ImageView shows or is loading, -1 for none, and the task working on
	 * it. Tasks compare their index with getCurrentIndex to decide whether their result still
	 * applies. Unexpected transitions are only logged, never refused.
	 */
	private static class ImageViewStateTracking implements ImageViewHttpLoader.TaskTracking {
		private int mCurrentIndexInternal = -1;
		private AsyncTask mAsyncTaskInternal = null;
		/**
		 * Set by setScrapped, read and cleared by getClearScrapped.
		 */
		public boolean mListViewIsScrapInternal = false;
		/**
		 * Set only on frame 0's tracker; other frames stay at -1, which keeps them out of the
		 * rebind loop.
		 */
		public int mListViewPosition = -1;
		public View mListViewConvertView = null;

		@Override
		public int getCurrentIndex() {
			return mCurrentIndexInternal;
		}
		
		@Override
		public void setDone(AsyncTask task) {
			if (task != mAsyncTaskInternal) {
				Log.w(TAG, "ImageViewStateTracking done task mismatch");
			}
			mAsyncTaskInternal = null;
			if (mCurrentIndexInternal == -1) {
				Log.e(TAG, "ImageViewStateTracking done but no index");
			}
		}
		
		/**
		 * cont true is the thumbnail task handing over to its image loader for the same index,
		 * right after setDone cleared the task.
		 */
		public void setStarting(AsyncTask task, int newIndex, boolean cont) {
			if (mAsyncTaskInternal != null) {
				Log.e(TAG, "ImageViewStateTracking starting task without finishing");
			}
			mAsyncTaskInternal = task;
			if (cont) {
				if (mCurrentIndexInternal != newIndex) {
					Log.e(TAG, "ImageViewStateTracking continuing task not started");
				}
			}
			mCurrentIndexInternal = newIndex;
		}
		
		public void setCancel() {
			if (mAsyncTaskInternal == null) {
				Log.e(TAG, "ImageViewStateTracking scrapping non-existant task");
			}
			mAsyncTaskInternal = null;
			mCurrentIndexInternal = -1;
		}

		/**
		 * Replaces task and index in one step; the earlier task keeps running and is ignored by
		 * index.
		 */
		public void setSwitchTo(AsyncTask task, int newIndex) {
			if (mAsyncTaskInternal == null || mCurrentIndexInternal == -1) {
				Log.e(TAG, "ImageViewStateTracking switching from non-existant task");
			}
			if (mCurrentIndexInternal == newIndex) {
				Log.e(TAG, "ImageViewStateTracking switching to same index");
			}
			mAsyncTaskInternal = task;
			mCurrentIndexInternal = newIndex;
		}
		
		/**
		 * Used when a cached bitmap is shown: no task, but the index marks the frame as showing
		 * that game so rebinds skip it.
		 */
		public void setSwitchToNoTask(int newIndex) {
			if (mAsyncTaskInternal != null) {
				setCancel();
			}
			mCurrentIndexInternal = newIndex;
		}
		
		public boolean isStarted() {
			boolean result = (mAsyncTaskInternal != null);
			if (result && mCurrentIndexInternal == -1) {
				Log.e(TAG, "ImageViewStateTracking started but no index");
			}
			return result;
		}
		
		/**
		 * Forgets task and index so late results are dropped, and flags the view so the next bind
		 * greys it.
		 */
		public void setScrapped() {
			mAsyncTaskInternal = null;
			mCurrentIndexInternal = -1;
			mListViewIsScrapInternal = true;
		}
		
		/**
		 * Reading consumes the flag, so only the first bind after a scrap greys the image.
		 */
		public boolean getClearScrapped() {
			boolean result = mListViewIsScrapInternal;
			mListViewIsScrapInternal = false;
			return result;
		}
	}
	
	private class GamesPageThumbnailAsyncTask extends AsyncTask<Void, Void, Void> {
		public ImageView mImageView = null;
		public String mPlaceId = null;
		public ImageViewStateTracking mTracking = null;
		public int mIndex = -1;
		
		private String mResponse = null;
		private JSONObject mJson = null;
		
		/**
		 * Runs on a pool thread, fetching and parsing the thumbnail descriptor for mPlaceId; a
		 * network or parse failure leaves mJson null.
		 */
		protected Void doInBackground(Void... params) {
			String url = Utils.format("http://www.games.example/Thumbs/Asset.ashx?assetId=%s&width=396&height=216&format=png", mPlaceId);
			mResponse = HttpAgent.readUrlToString(url, null, null);
			if (mResponse != null) {
				try {
					mJson = new JSONObject(mResponse);
				} catch (JSONException e) {
					Log.e(TAG, "Games page thumbnail JSON fail");
				}
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread. The failure check comes first so a failed request resets the
		 * tracker only while it still points at this index.
		 */
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Sanity routines
			if (FragmentGamesPage.this.getActivity() == null) {
				// Destroyed, don't do anything
				return;
			}
			
			if (mJson == null) {
				// Failed, can see an error
				Log.e(TAG, "Cannot connect to games page icon JSON.");
				if (mTracking.getCurrentIndex() == mIndex)
					mTracking.setCancel();	// So the next binding asks again
				return;
			} else if (mTracking.getCurrentIndex() != mIndex) {
				// Cancelled, moving on
				return;
			}
			
			// The tracker keeps mIndex but drops this task; setStarting with cont true then makes
			// the image loader its task for the same index.
			mTracking.setDone(this);
			
			// Extract URL
			try {
				// A missing "Url" throws before any loader is created, leaving the tracker with
				// the index but no task.
				String url = mJson.getString("Url");
				
				ImageViewHttpLoader task = new ImageViewHttpLoader(mImageView, mPlaceId, mTracking, mIndex);
				mTracking.setStarting(task, mIndex, true);
				try {
					task.executeOnExecutor(sThreadPoolExecutor, url);
				} catch (RejectedExecutionException e) {
					Log.e(TAG, "Flooding ImageViewHttpLoader");
				}
			} catch (JSONException e) {
				Log.e(TAG, "Games page icon incomplete JSON.");
			}
		}
	}
	
	/**
	 * Fetches mLength games starting at mStart and stores them in mGameData; mGamesPageAsyncTask
	 * keeps only one running at a time.
	 */
	private class GamesPageAsyncTask  extends AsyncTask<Void, Void, Void> {
		public int mStart = -1;
		public int mLength = -1;
		
		private String mResponse = null;
		private JSONArray mJson = null;
		private GameData mNewGameData[] = null;
		
		@SuppressLint("DefaultLocale")
		protected Void doInBackground(Void... params) {
			String url = String.format("http://www.games.example/Game/GamesList.ashx?Rails=1&GenreFilter=1&StartRows=%d&MaxRows=%d&Keyword=", mStart, mLength);
			mResponse = HttpAgent.readUrlToString(url, null, null);
			if (mResponse != null) {
				try {
					// XXX: Is there a faster way to do this?
					JSONObject h = new JSONObject(Utils.format("{\"j\":%s}", mResponse));
					// Wrapping the response as the value of "j" lets JSONObject parse a top-level
					// array, which getJSONArray then pulls out.
					mJson = h.getJSONArray("j");
					// Sized by the request, so entry i is game mStart + i.
					mNewGameData = new GameData[mLength];
					
					// Extract fields after pre-work
					for (int i=0; i<mLength; ++i) {
						JSONObject o = mJson.getJSONObject(i);
						mNewGameData[i] = new GameData();
						GameData d = mNewGameData[i];
						
						d.mPlaceId = o.getString("PlaceID");
						d.mName = o.getString("Name");
						d.mCreatorName = o.getString("CreatorName");
						d.mPlayerCount = o.getString("PlayerCount");
					}
				} catch (JSONException e) {
					Log.e(TAG, "Games page JSON fail");
				}
			}
			
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// getView() null means the view was destroyed while the fragment is still attached.
			if (FragmentGamesPage.this.getActivity() == null || getView() == null) {
				// Destroyed, don't do anything
				return;
			}
			
			// Clearing the field after the alert lets the next scroll retry.
			if (mJson == null) {
				// Failed, can connect to the internet?
				AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
				alertDialog.setTitle("Cannot connect to games page");
				alertDialog.setIcon(R.drawable.crate);
				alertDialog.show();
				mGamesPageAsyncTask = null;
			} else {
				// Save data
				for (int i=0; i<mLength; ++i) {
					// For example mStart 40 and mLength 24 fill indexes 40..63.
					mGameData.put(mStart + i, mNewGameData[i]);
				}
				
				// Go over all the caches and reset those that are waiting on this (destroyed due to scroll)
				for (Map.Entry<ImageView, ImageViewStateTracking> e : mImageViewStateTracker.entrySet()) {
					ImageViewStateTracking t = e.getValue();
					// Trackers with a position but index -1 belong to rows blanked or scrapped
					// while waiting; rebinding with isUpdate true fills the rows now fetched and
					// leaves the rest as they are.
					if (t.mListViewPosition != -1 && t.getCurrentIndex() == -1) {
						mGameRowListAdapter.getOrUpdateView(t.mListViewPosition, t.mListViewConvertView, null, true);
					}
				}
				
				// Cleared before updateGameDataFetching, which would otherwise return at once.
				mGamesPageAsyncTask = null;
				// A shorter list is the end of the games; the next scroll asks again.
				if (mJson.length() >= mLength)
					updateGameDataFetching();
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		updateGameDataFetching();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleRow = firstVisibleItem;
		// For example firstVisibleItem 2 with 3 visible rows gives last row 4.
		mLastVisibleRow = firstVisibleItem + visibleItemCount - 1;
		updateGameDataFetching();

		// Shows game numbers counted from 1; rows 2..4 give " 9 .. 20".
		mUIThreadHandler.post( new Runnable() {
			public void run() {
				mPageStatus.setText(Utils.format(" %d .. %d", mFirstVisibleRow * NUM_FRAMES_PER_ROW + 1, (mLastVisibleRow + 1) * NUM_FRAMES_PER_ROW));
			}
		});
	}

	/**
	 * Runs when the ListView moves a row to its scrap heap; each image is cleared and its tracker
	 * marked scrapped, so pending results for it are discarded and the next bind greys it.
	 */
	@Override
	public void onMovedToScrapHeap(View view) {
		// current list view item is no longer needed
		openFindFramesScope(view);
		
		for (int i=0; i<NUM_FRAMES_PER_ROW; ++i) {
			ImageView imageView = (ImageView)mCurrentFrames[i].findViewById(R.id.fragment_games_page_image);
			imageView.setImageDrawable(null);
			ImageViewStateTracking tracking = mImageViewStateTracker.get(imageView);
			tracking.setScrapped();
		}
		
		closeFindFramesScope();
	}
}
