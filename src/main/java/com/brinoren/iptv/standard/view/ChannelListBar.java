/*
 * A two-column channel picker: a category list, the channels of the chosen category, and page up
 * and page down buttons. Clicking a category swaps the channel list's adapter, and clicking a
 * channel makes it current and reports it to the listener. Every touch, key and click calls busy,
 * so isIdle can tell when the bar has gone untouched. The current channel is restored from a saved
 * id in shared preferences, and next and previous moves start from it.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.CatagoryAdapter;
import com.brinoren.iptv.standard.adapter.CategoryEntity;
import com.brinoren.iptv.standard.adapter.ChannelAdapter;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.subscription.UserInfo;
import com.brinoren.iptv.standard.utils.Const;

import java.util.List;
import java.util.Map;

public class ChannelListBar extends LinearLayout implements GestureDetector.OnGestureListener {

	private ListView mlvCatagory = null;
	private ListView mlvList = null;
	private Button mPageUp = null;
	private Button mPageDown = null;

	private CategoryEntity mCurrentCatagory;
	private LinkEntity mCurrentChannel;
	/**
	 * Kept so that channel adapters created later get the same hide flag as the ones that already
	 * exist.
	 */
	private boolean mIsHide = true;

	private Context mContext = null;

	private GestureDetector gestureDetector = null;

	/**
	 * Time in milliseconds of the last busy call; isIdle measures from it.
	 */
	private long lastTimeStamp = 0;

	public CatagoryAdapter mCatagoryAdapter = null;
	public ChannelAdapter mChannelAdapter = null;
	/**
	 * Built lazily by getAllChannelAdapter and then reused each time the all category is chosen
	 * and by setStatistics.
	 */
	public ChannelAdapter mALLChannelAdapter;

	public interface OnCatagoryChangeListener {
		public void OnCatagoryChange(int index);
	}

	private OnCatagoryChangeListener onCatagoryChangeListener;

	public void setOnCatagoryChangeListener(OnCatagoryChangeListener l) {
		onCatagoryChangeListener = l;
	}

	public interface OnChannelSelectedListener {
		public void OnChannelSelected(LinkEntity link, int index);
	}

	private OnChannelSelectedListener onChannelSelectedListener;

	public void setOnChannelSelectedListener(OnChannelSelectedListener l) {
		onChannelSelectedListener = l;
	}

	public ChannelListBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

	}

	public ChannelListBar(Context context, AttributeSet attrs) {

		this(context, attrs, 0);
		mContext = context;

	}

	public ChannelListBar(Context context) {

		super(context);
		mContext = context;
		// When built in code there is no inflation, so the lookups run here; with no child views
		// they find nothing and the null checks skip all wiring.
		onFinishInflate();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Any of these views may be absent from the layout; each block below runs only for the
		// views that were found.
		mlvCatagory = (ListView) findViewById(R.id.channelList_category);
		mlvList = (ListView) findViewById(R.id.channelList_list);
		mPageUp = (Button) findViewById(R.id.channelList_pageup);
		mPageDown = (Button) findViewById(R.id.channelList_pagedown);
		if (mlvCatagory != null) {

			mlvCatagory.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// gestureDetector is created at the end of onFinishInflate, before any touch
					// can arrive; returning false lets the list still handle the touch itself.
					gestureDetector.onTouchEvent(event);
					busy();
					return false;
				}
			});

			mlvCatagory.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					busy();
					boolean bProcessed = false;
					// Right on the D-pad moves focus to the channel list only when it has items;
					// otherwise the key is left unhandled.
					if (event.getAction() == KeyEvent.ACTION_DOWN
							&& keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (mlvList.getCount() > 0) {
							mlvList.requestFocusFromTouch();
							bProcessed = true;
						}
					}
					return bProcessed;
				}
			});
			mlvCatagory
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if (onCatagoryChangeListener != null) {
								onCatagoryChangeListener.OnCatagoryChange(position);
							}
							// The listener is told before the adapter changes; choosing the same
							// category again, or an entry that is not a category, keeps the
							// current channel list.
							CategoryEntity old = mCurrentCatagory;
							mCurrentCatagory = mCatagoryAdapter
									.setCurrent(position);
							if (old != mCurrentCatagory
									&& mCurrentCatagory.isCatagory()) {
								if (mCatagoryAdapter.isAll(mCurrentCatagory)) {
									mChannelAdapter = getAllChannelAdapter();
								} else {
									mChannelAdapter = new ChannelAdapter(
											mContext,
											mCurrentCatagory.getLinkList());
								}
								mChannelAdapter.isHide = mIsHide;
								mlvList.setAdapter(mChannelAdapter);
							}
						}
					});
		}

		if (mlvList != null) {

			mlvList.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					gestureDetector.onTouchEvent(event);
					busy();
					return false;

				}
			});

			mlvList.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					busy();
					return false;
				}
			});

			mlvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					busy();
					// Clicking the channel that is already current does nothing; any other
					// position is made current and reported.
					if (mChannelAdapter.indexOf(mCurrentChannel) != position) {
						mCurrentChannel = mChannelAdapter.setCurrent(position);
						if (onChannelSelectedListener != null) {
							onChannelSelectedListener.OnChannelSelected(
									mCurrentChannel, position);
						}
					}

				}
			});
		}

		if (mPageUp != null) {
			mPageUp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mlvList.requestFocusFromTouch();
					// Feeds a synthetic page key into the list, then gives focus back to the
					// button so repeated clicks keep paging.
					mlvList.onKeyUp(KeyEvent.KEYCODE_PAGE_UP, new KeyEvent(
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_UP));
					mlvList.onKeyUp(KeyEvent.KEYCODE_PAGE_UP, new KeyEvent(
							KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_UP));
					mPageUp.requestFocusFromTouch();

					busy();
				}
			});
		}

		if (mPageDown != null) {
			mPageDown.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mlvList.requestFocusFromTouch();
					mlvList.onKeyUp(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(
							KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
					mlvList.onKeyUp(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(
							KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PAGE_DOWN));
					mPageDown.requestFocusFromTouch();

					busy();
				}
			});
		}
		gestureDetector = new GestureDetector(mContext, this);
		// Starts the idle clock here so the bar is not idle right after it is set up.
		lastTimeStamp = System.currentTimeMillis();
	}

	public ListView getList() {
		return mlvList;
	}

	public ListView getCatagory() {
		return mlvCatagory;
	}

	public void busy() {

		lastTimeStamp = System.currentTimeMillis();
	}

	public boolean isIdle() {

		// Idle once more than Const.TEN_SECOND milliseconds have passed since the last busy call.
		return ((System.currentTimeMillis() - lastTimeStamp) > Const.TEN_SECOND);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (e2.getY() - e1.getY() > 100) {

		} else if (e1.getY() - e2.getY() > 100) {

		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public CategoryEntity setCatagoryAdapter(CatagoryAdapter adapter) {

		mCatagoryAdapter = adapter;
		mlvCatagory.setAdapter(adapter);

		Paint mPaint = new Paint();
		mPaint.setTextSize(mContext.getResources().getDimension(
				R.dimen.category_text)); // 字体大小

		// Measures the widest category name at the category text size, never less than 10 px.
		float width = 10;
		CategoryEntity column = null;
		for (int i = 0; i < adapter.getCount(); i++) {
			column = (CategoryEntity) adapter.getItem(i);
			width = Math.max(
					width,
					mPaint.measureText(column.getDisplayName(), 0, column
							.getDisplayName().length()));

		}

		LinearLayout.LayoutParams lp = (LayoutParams) mlvCatagory
				.getLayoutParams();
		// The cast applies to width before the arithmetic: a widest name of 150.7 px gives 150 * 6
		// / 5 = 180 px.
		lp.width = (int) width * 6 / 5;
		mlvCatagory.setLayoutParams(lp);

		// Returns the all category of the adapter.
		return mCatagoryAdapter.getAll();
	}

	public void setCatagory(CategoryEntity column) {

		// Sets only the channel list; mCurrentCatagory and the category selection are left as they
		// are.
		this.setListAdapter(new ChannelAdapter(mContext, column.getLinkList()));
	}

	public void appendChannel(List<LinkEntity> list) {

		// Appends to the link list of the all category only; no adapter is notified here.
		this.mCatagoryAdapter.getAll().getLinkList().addAll(list);
	}

	private void setListAdapter(ChannelAdapter adapter) {

		mChannelAdapter = adapter;
		mlvList.setAdapter(adapter);

	}

	public CategoryEntity getCurrentCatagory() {
		// Until a category is clicked, the all category counts as current.
		if (mCurrentCatagory == null) {
			mCurrentCatagory = mCatagoryAdapter.getAll();
		}
		return mCurrentCatagory;
	}

	public ChannelAdapter getAllChannelAdapter() {
		if (mALLChannelAdapter == null) {
			mALLChannelAdapter = new ChannelAdapter(mContext,
					mCatagoryAdapter.getAll().getLinkList());
		}
		return mALLChannelAdapter;
	}

	public LinkEntity getCurrentChannel() {
		if (mCurrentChannel == null) {
			List<LinkEntity> allChannelList = mCatagoryAdapter.getAll()
					.getLinkList();
			// Reads back the id written by saveRecoredChannel; 0, the default, or any id below 1
			// means no record.
			SharedPreferences fileInfo = mContext.getSharedPreferences(
					"fileInfoRemember", Context.MODE_PRIVATE);

			if (fileInfo != null) {
				int _id = fileInfo.getInt("ChannelId", 0);
				if (_id > 0) {/* 之前有记录 */
					// Searches the all-channels adapter, so the saved channel is found whatever
					// category is shown.
					for (int i = 0; i < this.getAllChannelAdapter().getCount(); i++) {
						LinkEntity link = (LinkEntity) this
								.getAllChannelAdapter().getItem(i);
						if (link.getId() == _id) {
							mCurrentChannel = link;
							break;
						}
					}
				}
			}
			if (mCurrentChannel == null) {
				/*
				 * Trial users start on the first channel of the default
				 * category, if it has any; otherwise the first of all channels
				 */
				if (UserInfo.getProductInfo().isTrialUser()){
					CategoryEntity ce = mCatagoryAdapter.getDefault();
					if (ce.getLinkList().size() > 0) {
						mCurrentChannel = (LinkEntity) ce.getLinkList().get(0);
					}else{
						mCurrentChannel = allChannelList.get(0);
					}
				}
				else{
					mCurrentChannel = allChannelList.get(0);
				}
			}
		}
		return mCurrentChannel;
	}

	public LinkEntity getChannel(int index) {
		// An out-of-range index leaves the current channel unchanged and returns it as it is.
		if (index >= 0 && index < mChannelAdapter.getCount()) {
			mCurrentChannel = mChannelAdapter.setCurrent(index);
		}		
		return mCurrentChannel;
		
	}
	public LinkEntity getChannelById(int id) {

		return mChannelAdapter.getItemById(id);
	}

	public LinkEntity getNextChannel() {

		// Goes through getCurrentChannel, so a saved or default channel is resolved first when
		// none is selected yet.
		mCurrentChannel = getCurrentChannel().getNext();
		return mCurrentChannel;
	}

	public LinkEntity getPreviousChannel() {

		mCurrentChannel = getCurrentChannel().getPrevious();
		return mCurrentChannel;

	}

	/**
	 * Writes the id that getCurrentChannel reads back; commit writes synchronously before
	 * returning.
	 */
	public void saveRecoredChannel(int nChannelId) {
		SharedPreferences fileInfo = mContext.getSharedPreferences(
				"fileInfoRemember", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = fileInfo.edit();
		edit.putInt("ChannelId", nChannelId);
		edit.commit();
	}

	public void setFocused() {
		// With channels, focus goes to the list at the current channel, and a negative position is
		// clamped to the first row; with none, focus goes to the categories.
		if (mChannelAdapter.getCount() > 0) {
			mlvList.requestFocusFromTouch();
			int position = this.mChannelAdapter.indexOf(getCurrentChannel());
			mlvList.setSelection(Math.max(position, 0));
			mChannelAdapter.notifyDataSetChanged();

		} else {
			mlvCatagory.requestFocusFromTouch();
		}
		busy();

	}

	public void setHide(boolean isHide) {

		// Stores the flag for adapters created later and pushes it into the two adapters that
		// already exist.
		mIsHide = isHide;
		if (mALLChannelAdapter != null) {
			mALLChannelAdapter.isHide = isHide;
		}
		if (mChannelAdapter != null) {
			mChannelAdapter.isHide = isHide;
		}
	}

	public void setStatistics(Map<Integer, Long> map) {

		// Calling getAllChannelAdapter in the loop condition builds mALLChannelAdapter before the
		// field is read below.
		for (int i = 0; i < this.getAllChannelAdapter().getCount(); i++) {
			LinkEntity e = (LinkEntity) mALLChannelAdapter.getItem(i);
			if (e != null && map != null) {
				// Channels whose id is absent from the map keep their old value; a null map
				// changes nothing, but Order still runs.
				if (map.containsKey(e.getId())) {
					e.Statistics = map.get(e.getId());
				}
			}
		}
		mALLChannelAdapter.Order();
	}
}
