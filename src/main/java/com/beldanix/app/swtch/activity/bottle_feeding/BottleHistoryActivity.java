/*
 * Lists bottle-feeding records in pages of 200, optionally narrowed to one picked day. init loads
 * the first page at offset 0. The scroll listener asks for the next page once the last row is
 * visible and the previous page was full. Picking or resetting a day, or coming back from the
 * record or detail screen with result 1000, clears the list and reloads from offset 0. lastNum,
 * isNextPage and isLoading are shared by the scroll listener, sendListOfBoard and addList, and
 * together they decide the next offset and whether another request may be sent.
 */
package com.beldanix.app.swtch.activity.bottle_feeding;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.BottleFeedingResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class BottleHistoryActivity extends BaseActivity implements View.OnClickListener
{
	@SuppressWarnings("unused")
	private static final String TAG = BottleHistoryActivity.class.getSimpleName();

	private Button btnTopDate = null;
	private ImageView imgNoData = null;	
	private RecyclerView recyclerView = null;
	private RecyclerView.LayoutManager recyclerViewManager = null;
	private ListAdapter adapter = null;
	private Button btnGraph;
	private View btnRecord;

	/**
	 * These are recomputed on every scroll event and are only read by the load condition in the
	 * listener.
	 */
	private int lastVisibleItem, totalItemCount;
	private int visibleThreshold = 3;
	private int lastNum = 0; // 불러올 첫번째 데이터 계산
	private int isNextPage = 0; // 다음 페이지가 있다면
	private boolean isLoading = false; // 로딩하고 있는지

	/**
	 * The day filter is kept as yyyy.MM.dd text and is empty until a day is picked; reset empties
	 * it again.
	 */
	private String mDayDate = ""; // date

	private Types.QuantityUnit volumeType = null;

	/**
	 * 리스트 데이터
	 */
	 private ArrayList<BottleFeedingResponse> mList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState );	
		this.setContentView( R.layout.activity_bottle_history );
		
		this.setDrawerLayoutLock();
		// init must run before listener, because listener uses the widgets and the layout manager
		// that init creates.
		this.init(  );
		this.listener(  );
	}
	
	/* ******************************************************** *
	 * BODY 
	 * ******************************************************** */
	
	/**
	 *  Button click Listener 선언된 버튼은 여기다가 모두 적용해 준다
	 */
	private void listener (  )
	{
		btnTopDate.setOnClickListener(this);
		btnGraph.setOnClickListener(this);
		btnRecord.setOnClickListener(view -> {
			// Request code 1000 is what onActivityResult matches to trigger a reload.
			startActivityForResult(new Intent(this, BottleFeedingActivity.class), 1000);
		});

		// The cast holds because init installs a LinearLayoutManager on this RecyclerView.
		LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
		
		/* LoadMore -> RecyclerView ScrollListener */
		recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener() 
		{
			@Override
			public void onScrolled( RecyclerView recyclerView, int dx, int dy )
			{
				super.onScrolled( recyclerView, dx, dy );

				/* ****** Load More 최소 스크롤 할경우 처리 ****** */

				// 현재까지 추가된  아이템 개수
				totalItemCount = linearLayoutManager.getItemCount();

				// Last Visible item
				lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

				// 현재 이벤트가 발생한 아이템 (lastVisible - firstVisible)
				visibleThreshold = linearLayoutManager.findLastVisibleItemPosition() 
						-linearLayoutManager.findFirstVisibleItemPosition();
				
				// DataLoad 조건
				if( !isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)
						&& linearLayoutManager.findFirstVisibleItemPosition() != 0 
						&& totalItemCount - 1 == lastVisibleItem )
				{
					if ( isNextPage > 0 )
						sendListOfBoard( lastNum, "3", mDayDate );
						
					// isLoading is set even when no request goes out, and only addList receiving a
					// full page clears it again, so later scrolls stop asking once the last page
					// has arrived.
					isLoading = true;
				}

			}
		} );

	}
	
	/**
	 * Widget 및 변수 초기화
	 *    imageView 에 리소스 설정등
	 *    변수 초기화 및 최초에 Activity가 생성될때
	 *    필요한 함수등을 사용해준다.
	 */
	@Override
	protected void init(  )
	{
		super.init();

		topLeftBackTitle(getString(R.string.bottle_history_title));

		/*======================= Widget 생성 ========================= */
		btnTopDate = findViewById(R.id.btn_calendar);
		btnGraph = findViewById( R.id.btn_graph );
		recyclerView = findViewById( R.id.recycler_view );
		imgNoData = findViewById( R.id.img_no_date );
		btnRecord = findViewById( R.id.btnRecord );

		/*======================= RecyclerView ========================= */
        //LayoutManager - 레이아웃 매니저
	    recyclerViewManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
	    recyclerView.setLayoutManager(recyclerViewManager);

	    //RecyclerView - 데이터를 던져주는 어댑터
        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);


		volumeType = SharedPrefUtil.getUserInfo(getContext()).quantityUnit;

		/*========================= 데이터 ============================= */
	    sendListOfBoard( lastNum, "3", mDayDate );
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Both the request code and the result code must be 1000; the rows are dropped and paging
		// restarts from offset 0.
		if ( requestCode == 1000 && resultCode == 1000 ) {
			mList.clear();
			adapter.notifyDataSetChanged();
			lastNum = 0;
			sendListOfBoard( lastNum, "3", mDayDate );
		}
	}


	/**
	 * <pre>
	 * 1. Method : sendListOfBoard
	 * 2. ClassName : BottleHistoryActivity
	 * 3. Comment : 피딩 데이터 리스트
	 * </pre>
	 */
	private void sendListOfBoard ( int lastNum, String type, String mDayDate )
	{
		/*========================= 데이터 ============================= */
		APIManager.Pagination pagination = new APIManager.Pagination();
		// This limit must match the 200 that addList uses to decide whether a next page exists.
		pagination.limit = 200;
		pagination.offset = lastNum;
		if(mDayDate != null) {
			// Dots become dashes, so a yyyy.MM.dd filter is sent as yyyy-MM-dd.
			pagination.date = mDayDate.replace(".", "-");

			APIManager api = new APIManager(this);
			SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
			// Without a current baby nothing is requested, and the list keeps whatever it shows.
			if (babyInfo == null) return;
			api.getBottleFeedings(babyInfo.babyId, pagination, new APIManager.ApiCallback<BaseResponse<BottleFeedingResponse.List>>() {
				@Override
				public void onError(String code, String message) {
					if(!StringUtils.isEmpty(message))
						ToastUtils.showShort(message);
				}

				@Override
				public void onSucceed(BaseResponse<BottleFeedingResponse.List> data) {
					// A missing or empty first page shows the no-data image and hides the list; an
					// empty next page goes to addList, which keeps the rows loaded.
					if(data.data.list == null || data.data.list.size() == 0 && lastNum == 0) {
						imgNoData.setVisibility( View.VISIBLE );
						recyclerView.setVisibility( View.GONE );
					} else {
						addList(data.data.list);

					}

				}
			});
		}

	}

	/** 리스트뷰에 데이터 추가 설정 */
	private void addList( List<BottleFeedingResponse> data )
	{
		// Rows are appended, so each restart path clears mList before fetching offset 0.
		mList.addAll( data );

		// A full page (the 200-row limit) means more rows may follow.
		isNextPage = data.size() >= 200 ? 1 : 0;
        if( isNextPage > 0 )
            isLoading = false;

        if( mList.size() > 0 )
            lastNum = mList.size(); // rows loaded = next offset

		imgNoData.setVisibility( mList.size() > 0 ? View.GONE : View.VISIBLE );
		recyclerView.setVisibility( mList.size() > 0 ? View.VISIBLE : View.GONE );

		adapter.notifyDataSetChanged();
	}

	/**
	 *  날짜 선택 다이얼로그를 생성한다.
	 */
	private void datePicker(  ) 
	{	    
		Calendar cCal = Calendar.getInstance();
		if(mDayDate != null && mDayDate.isEmpty() == false) {
			// The same dotted pattern the picker writes is parsed here, so the dialog reopens on
			// the day already chosen.
			DateTime dateTime = DateTimeFormat.forPattern("yyyy.MM.dd").withLocale(Locale.US).parseDateTime(mDayDate);
			// A null zone makes Joda build the Calendar in the default time zone.
			cCal = dateTime.toCalendar(null);
		}

		DatePickerDialog dialog = new DatePickerDialog (
			getContext(),
			new DatePickerDialog.OnDateSetListener()
			{
	            @Override
	            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	            {
					// monthOfYear is zero-based, hence the +1, and the result keeps the dotted
					// form that sendListOfBoard converts.
					mDayDate = String.format(Locale.US, "%02d.%02d.%02d", year, (monthOfYear+1), dayOfMonth);
					mList.clear();
					// The adapter is notified before the fetch so the old rows disappear at once,
					// not only when the reply arrives.
					adapter.notifyDataSetChanged();
					lastNum = 0;
					sendListOfBoard( lastNum, "3", mDayDate );
	            }
	        } ,
	        cCal.get( Calendar.YEAR ),
	        cCal.get( Calendar.MONTH ),
	        cCal.get( Calendar.DAY_OF_MONTH ) );

		// The neutral button clears the day filter and reloads the unfiltered list.
		dialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, getString(R.string.reset), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				mDayDate = "";
				mList.clear();
				adapter.notifyDataSetChanged();
				lastNum = 0;
				sendListOfBoard( lastNum, "3", mDayDate );
			}
		});

		dialog.show();	
	}
	
	
	/**
	 * 각종 버튼에 대한 동작을 수행한다
	 */
	@Override
	public void onClick( View v ) 
	{
		switch( v.getId() )
		{
		case R.id.btn_calendar :
			this.datePicker(  );
			break;

		case R.id.btn_graph :
			// The chart opens on top of this screen, which stays open.
			this.moveActivity( BottleChartActivity.class );
			break;
		}
	}
	
	/* ********************************************************* *
	 * RECYCLER VIEW 
	 * ********************************************************* */
	
	/**
	 * RecyclerViewAdapter 
	 *
	 */
	private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> 
	{
		/**
		 * RecyclerView Item 뷰 홀더
		 *
		 */
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			FrameLayout itemLayout = null;
			TextView txDate = null;
			TextView txTime = null;
			TextView txTotal = null;
			TextView txtFeedingTime = null;
			TextView txtFeedingType = null;

			public ViewHolder( View itemView )
			{
				super( itemView );

				this.itemLayout = itemView.findViewById( R.id.item_layout );
				this.txDate = itemView.findViewById( R.id.tx_date );
				this.txTime = itemView.findViewById( R.id.tx_time );
				this.txTotal = itemView.findViewById( R.id.tx_total );
				this.txtFeedingType = itemView.findViewById( R.id.txtFeedingType );
				this.txtFeedingTime = itemView.findViewById( R.id.txtFeedingTime );
			}
		}
		
		@Override
		public int getItemCount(  ) 
		{
			// The adapter reads the activity's mList directly, so every change to that list must
			// be followed by a notify call.
			return BottleHistoryActivity.this.mList.size();
		}


		@Override
		public ListAdapter.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) 
		{
			View v = LayoutInflater.from( BottleHistoryActivity.this.getContext())
					.inflate( R.layout.bottle_history_item, parent, false );
	        return new ViewHolder( v );
		}

		@Override
		public void onBindViewHolder(ListAdapter.ViewHolder holder, final int position) 
		{
			final BottleFeedingResponse record = BottleHistoryActivity.this.mList.get( position );
			holder.txDate.setText(record.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd HH:mm")));
			// Each row is shown in the unit named by its own record, not in the unit from the
			// user's settings.
			Types.QuantityUnit unit = Types.QuantityUnit.valueOf(record.quantityUnit);
			if(unit != null) holder.txTotal.setText(unit.formatValue(record.quantityValue()));
			if(record.durationSec != null) {
				holder.txtFeedingTime.setText(UnitUtils.durationString(record.durationSec));
			} else {
				// The text is cleared explicitly because recycled holders may still carry a
				// previous row's duration.
				holder.txtFeedingTime.setText("");
			}
			String type = record.feedingTypeString(BottleHistoryActivity.this);
			holder.txtFeedingType.setText(type);
			holder.itemLayout.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick( View view )
				{
					Bundle bundle = new Bundle();
					bundle.putString("bundle_record_id_key", record.id);
					Intent intent = new Intent(BottleHistoryActivity.this.getContext(), BottleHistoryDetailActivity.class);
					intent.putExtra("bundle_key", bundle);
					// Returning from detail with result 1000 makes onActivityResult reload the
					// list from the start.
					startActivityForResult( intent, 1000 );
				}
			} );
		}
	}
}
