/*
 * Shows the current and next programme for the playing channel and opens a full guide dialog on
 * click. showEPG asks the shared adapter for cached data; on a miss GetTvEPG downloads the
 * channel's guide in the background and feeds the adapter, after which the two text lines are
 * filled. Channels whose download failed are blacklisted for the life of the view and never
 * requested again. Horizontal flings are turned into previous/next moves by a gesture detector.
 */
package com.brinoren.iptv.standard.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.brinoren.iptv.standard.IptvApplication;
import com.brinoren.iptv.standard.R;
import com.brinoren.iptv.standard.adapter.EPGAdapter;
import com.brinoren.iptv.standard.adapter.EPGEntity;
import com.brinoren.iptv.standard.adapter.LinkEntity;
import com.brinoren.iptv.standard.dialog.EPGDialog;
import com.brinoren.iptv.standard.net.NetHelper;
import com.brinoren.iptv.standard.utils.AsyncResult;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class EPGView extends TableLayout {

	private IptvApplication app;
	public Context mContext;

	private View view;

	private LayoutInflater mInflater;

	private TextView mEPGCurrent;
	private TextView mEPGNext;

	private static final int IDLE = 101;

	private GestureDetector gestureDetector;

	/**
	 * Holds guide data per channel and the current entry; shared with the guide dialog.
	 */
	private EPGAdapter mEPGAdapter;

	private int TODAY = 0;
	private int YESTERDAY = -1;
	private int TOMORROW = 1;
	private int mCurrentDate = TODAY;

	private int mCurrentId;

	/**
	 * Ids of channels whose guide download failed.
	 */
	private List<Integer> mBlackList;

	public interface OnEPGSelectedListener {
		void OnEPGSelected(int index);
	}

	private OnEPGSelectedListener onEPGSelectedListener;

	public void setOnEPGSelectedListener(OnEPGSelectedListener onEPGSelectedListener) {
		this.onEPGSelectedListener = onEPGSelectedListener;
	}

	public EPGView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public EPGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		if (!isInEditMode())
			init();
	}

	/**
	 * Runs from the constructors, so the adapter and gesture detector exist before onFinishInflate
	 * wires the click handler.
	 */
	private void init() {
		app = (IptvApplication) mContext.getApplicationContext();
		mBlackList = new LinkedList<Integer>();
		mEPGAdapter = new EPGAdapter(mContext);
		InitGesture();
	}

	/**
	 * Text views are looked up here because children exist only after inflation.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mEPGCurrent = (TextView) findViewById(R.id.epg_current);
		mEPGNext = (TextView) findViewById(R.id.epg_next);

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showEPGDialog();
			}
		});
	}

	/**
	 * Filled with channel id, month and day of month by GetTvEPG.
	 */
	private String EPGPattern = "http://epg.example:8010/epg/%s.txt?date=%s%s";

	public void showEPGDialog() {
		EPGDialog dialog = new EPGDialog(mContext, mEPGAdapter);
		dialog.show();
	}

	/**
	 * Nothing is fetched for blacklisted channels or when guide display is off in the application
	 * settings; setCurrent returning false means no cached data, so a download starts.
	 */
	public void showEPG(LinkEntity link) {
		setVisibility(VISIBLE);
		mCurrentId = link.getId();
		if (!mBlackList.contains(mCurrentId) && app.display_EPG) {
			if (!mEPGAdapter.setCurrent(mCurrentId))
				new GetTvEPG().execute(link);
			else
				setCurrentEpgInfo();
		}
	}

	/**
	 * With no current entry both lines show the no-info string; a missing next entry leaves the
	 * second line empty.
	 */
	private void setCurrentEpgInfo() {
		EPGEntity epg = mEPGAdapter.getCurrentEPG();
		if (epg != null) {
			mEPGCurrent.setText(epg.getContent());
			mEPGNext.setText(epg.mNext != null ? epg.mNext.getContent() : "");
		} else {
			mEPGCurrent.setText(R.string.epg_no_info);
			mEPGNext.setText(R.string.epg_no_info);
		}
	}

	/**
	 * Touches go to the gesture detector; without one the event is not consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector != null ? gestureDetector.onTouchEvent(event) : false;
	}

	/**
	 * Flings must travel more than 50 px horizontally; with minVelocity 0 any nonzero horizontal
	 * speed passes.
	 */
	private int minFlingDistance = 50;
	private int minVelocity = 0;

	private void InitGesture() {
		gestureDetector = new GestureDetector(mContext, new GestureDetector.OnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			// A right-to-left fling (start x greater than end x by over 50) moves previous;
			// left-to-right moves next.
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if ((e1.getX() - e2.getX()) > minFlingDistance && Math.abs(velocityX) > minVelocity) {
					MovePrevious();
				} else if ((e2.getX() - e1.getX()) > minFlingDistance && Math.abs(velocityX) > minVelocity) {
					MoveNext();
				}
				return false;
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		});
	}

	private void MovePrevious() {
	}

	private void MoveNext() {
	}

	/**
	 * Downloads one channel's guide off the UI thread; the link travels in the result so
	 * onPostExecute knows which channel it belongs to.
	 */
	public class GetTvEPG extends AsyncTask<LinkEntity, Void, AsyncResult> {

		@Override
		public AsyncResult doInBackground(LinkEntity... params) {
			LinkEntity link = params[0];
			Date now = new Date(System.currentTimeMillis());
			// Uses the current date, e.g. channel 7 becomes ".../epg/7.txt?date=" followed by
			// month and day numbers.
			String host = String.format(EPGPattern, link.getId(), now.getMonth(), now.getDate());
			String result = NetHelper.getZipFileContent(host);
			return new AsyncResult(result, link);
		}

		@Override
		public void onPostExecute(AsyncResult aResult) {
			if (aResult.isResultValid()) {
				LinkEntity link = (LinkEntity) aResult.getExtra();
				mEPGAdapter.setEPG(link, aResult.getResult());
				setCurrentEpgInfo();
			} else {
				// Blacklists the channel that was fetched, which can differ from mCurrentId if the
				// channel changed meanwhile.
				mBlackList.add(((LinkEntity) aResult.getExtra()).getId());
				mEPGCurrent.setText(R.string.epg_no_info);
				mEPGNext.setText(R.string.epg_no_info);
			}
		}
	}
}
