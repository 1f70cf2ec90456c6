/*
 * Builds and drives the app's left-hand sliding navigation drawer: a user header (portrait,
 * nickname, phone number) above a list of page entries. Entries live in the static menuItems list,
 * which buildMenuItems fills in a fixed order and MenuAdapter renders; selectedPosition and each
 * item's selected flag mark the current row and must be changed together. A row tap goes through
 * onSelectMenuItemChange, which updates the selection, redraws the list and asks MainActivity to
 * switch to the page fragment named by the item's tag, then closes the drawer. User details are
 * requested from UserInfoManager, and a Handler refreshes the header when the reply succeeds.
 */
package com.valvalio.android.sjbtj;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import unnamed.BusinessHandler;
import unnamed.SimInfo;
import unnamed.UserConfig;
import unnamed.UserInfoManager;

public class MainSlidingMenu extends SlidingMenu implements
		AdapterView.OnItemClickListener {
	
	private final static String TAG = MainSlidingMenu.class.getSimpleName();
	
	/**
	 * 菜单标签
	 *
	 */
	public class MenuItem{
		public MenuItem(String flagTag){
			this.tag = flagTag;
		}
		int iconRes;
		int selectedIconRes;
		String title;
		/**
		 * Fragment name used both for page switching and for MenuFragments lookups; it is also the
		 * only field that equals compares.
		 */
		String tag;
		/**
		 * Decides which of the two icon resources setMenuIcon shows; kept in step with
		 * selectedPosition.
		 */
		boolean selected;
		
		/**
		 * Two items are equal when their tags match, whatever their icons, titles or selection.
		 */
		public boolean equals(Object o) {
			return tag.equals(((MenuItem)o).tag);
		}
	}
	
	/**
	 * Row index of the message entry, recorded while the list is built so the adapter knows where
	 * to draw the unread badge; it is 5 when the eraser entry is enabled and 4 when it is not.
	 */
	private int messageItemPosition;
	
	private UserInfoManager userInfo;
	/**
	 * Static, so it is shared by every instance; initMenuList and updateMenuItemData clear and
	 * rebuild it, and the adapter reads it directly.
	 */
	public static ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
	
	private ListView listView;
	private MainActivity activity;
	private MenuAdapter menuAdapter;
	/**
	 * Index into menuItems of the highlighted row; starts on the home entry, which buildMenuItems
	 * marks selected.
	 */
	private int selectedPosition = 0;
	private int messageCount = 0;
	
	/** 用户信息栏 */
	private ImageView iconImageView;
	private TextView nameTextView;
	private TextView phoneTextView;

	/**
	 * 重建菜单数据
	 */
	public void updateMenuItemData() {
		// Captures the current page's tag before the rebuild because positions shift when the
		// eraser switch changes; for example the bolton entry moves from 2 to 1 when the eraser
		// entry is dropped.
		String selectedTag = menuItems.get(selectedPosition).tag;
		menuItems.clear();
		buildMenuItems();
		// buildMenuItems marks the home row; the row of the page shown keeps the selection.
		menuItems.get(0).selected = false;
		// A tag that MenuFragments cannot place gives -1, which falls back to the home row at 0.
		selectedPosition = Math.max(0, MenuFragments.getFragmentPositionInMenu(selectedTag));
		menuItems.get(selectedPosition).selected = true;
		menuAdapter.notifyDataSetChanged();
	}
	
	public MainSlidingMenu(MainActivity context) {
		// configureMenu sets the drawer layout, and initMenuList then looks up views inside it, so
		// this call order matters.
		super(context);
		
		this.activity = context;
		configureMenu();
		initMenuList();
	}
	
	private void configureMenu(){
		
        setMenu(R.layout.fragment_menu);
		setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		/**
		 * 设置滑动效果
		 */
		// 设置参数
		setShadowWidthRes(R.dimen.shadow_width);
		setShadowDrawable(R.drawable.shadow);						// 设置阴影（渐变）
		setBehindOffsetRes(R.dimen.slidingmenu_offset);			    // 设置菜单主页剩留宽度即滑出宽度
		setFadeDegree(0.35f);
		setMode(SlidingMenu.LEFT);
	}
	
	/**
	 * Handles only MSG_USER_ATTRIBUTE; other message codes and failed results leave the header as
	 * it is.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				// 用户信息请求结果
				case UserInfoManager.MSG_USER_ATTRIBUTE:
					if(UserInfoManager.RESULT_SUCCESS == msg.arg1){
						setUserAtt();				
					}
					break;
			}
		};
	};

	private void initUserViews(){
		nameTextView = (TextView) findViewById(R.id.user_name_textview);
		phoneTextView = (TextView) findViewById(R.id.user_phone_number_textview);
		// The phone number is drawn in the font held by the BusinessHandler singleton.
		phoneTextView.setTypeface(BusinessHandler.getInstance().fontLowvetica);
		iconImageView = (ImageView) findViewById(R.id.user_icon);
		
		loadUserInfo();
	}
	
	private void loadUserInfo(){
        userInfo = new UserInfoManager(activity);
        // The reply comes later through handler; the direct setUserAtt call below fills the header
        // at once with whatever the manager already returns.
        userInfo.getUserAttribute(handler);
        
        setUserAtt();
	}

	/**
	 * A null portrait or nickname leaves that view unchanged, while the number row is hidden when
	 * no number is known.
	 */
	public void setUserAtt(){
		if(null != userInfo){
	        Bitmap portrait = userInfo.getPortrait();
	        if(null != portrait){
	        	iconImageView.setImageBitmap(portrait);	
	        }
	        String nickName = userInfo.getNickName();			//昵称
	        if(null != nickName){
	        	nameTextView.setText(nickName);
	        }
	        UserConfig userConfig = UserConfig.getInstance(activity);
	        // The number is looked up by the IMSI of the SIM slot currently chosen in UserConfig,
	        // so switching SIMs changes which number is shown.
	        String userPhone = userConfig.getUserMDN(SimInfo.getInstance(activity.getApplicationContext()).imsis[userConfig.getCurrentSim()]);
	        if (!TextUtils.isEmpty(userPhone)) {//手机号
	        	phoneTextView.setVisibility(View.VISIBLE);
	        	phoneTextView.setText(userPhone);
			}else {
				phoneTextView.setVisibility(View.GONE);
			}
		}
	}
	
	private void initMenuList(){
		listView = (ListView)findViewById(R.id.listview_item);
		// Clears the static list first so entries left by an earlier instance are not added twice.
		menuItems.clear();
		buildMenuItems();
		initUserViews();
		menuAdapter = new MenuAdapter();
		listView.setAdapter(menuAdapter);
		listView.setOnItemClickListener(this);
	}
	
	private void buildMenuItems() {
		// Titles are read from this array at fixed indexes 0 to 7, one per entry, even when the
		// eraser entry is skipped, so the array must hold at least eight strings in this order.
		String[] itemName = getResources().getStringArray(R.array.menu_item);
		
		
		MenuItem menuItem = new MenuItem("HomePageFragment");
		menuItem.iconRes = R.drawable.menubutton_home;
		menuItem.selectedIconRes = R.drawable.menubutton_home_h;
		menuItem.title = itemName[0];
		menuItem.selected = true;
		menuItems.add(menuItem);

		menuItem = new MenuItem("EraserTrafficFragment");
		menuItem.iconRes = R.drawable.menubutton_eraser;
		menuItem.selectedIconRes = R.drawable.menubutton_eraser_h;
		menuItem.title = itemName[1];
		menuItem.selected = false;
		// The eraser entry is built every time but added only when the FLOW_ERASER switch is on;
		// when it is off, every later row moves up by one.
		if(UserConfig.getInstance(activity).readFunctionSwitch("FLOW_ERASER")){
			menuItems.add(menuItem);
		}

		menuItem = new MenuItem("BoltonFragment");
		menuItem.iconRes = R.drawable.menubutton_add;
		menuItem.selectedIconRes = R.drawable.menubutton_add_h;
		menuItem.title = itemName[2];
		menuItem.selected = false;
		menuItems.add(menuItem);

		menuItem = new MenuItem("FindFragment");
		menuItem.iconRes = R.drawable.menubutton_find;
		menuItem.selectedIconRes = R.drawable.menubutton_find;
		menuItem.title = itemName[3];
		menuItem.selected = false;
		menuItems.add(menuItem);
		

		menuItem = new MenuItem("UserCenterFrament");
		menuItem.iconRes = R.drawable.menubutton_usercenter;
		menuItem.selectedIconRes = R.drawable.menubutton_usercenter_h;
		menuItem.title = itemName[4];
		menuItem.selected = false;
		menuItems.add(menuItem);
		
		menuItem = new MenuItem("MessageFragment");
		menuItem.iconRes = R.drawable.menubutton_message;
		menuItem.selectedIconRes = R.drawable.menubutton_message_h;
		menuItem.title = itemName[5];
		
		// Read before the add, so this equals the message entry's index in the list.
		messageItemPosition = menuItems.size();
		
		menuItem.selected = false;
		menuItems.add(menuItem);

		menuItem = new MenuItem("SettingFragment");
		menuItem.iconRes = R.drawable.menubutton_setting;
		menuItem.selectedIconRes = R.drawable.menubutton_setting_h;
		menuItem.title = itemName[6];
		menuItem.selected = false;
		menuItems.add(menuItem);
		
		menuItem = new MenuItem("AboutFragment");
		menuItem.iconRes = R.drawable.menubutton_about;
		menuItem.selectedIconRes = R.drawable.menubutton_about_h;
		menuItem.title = itemName[7];
		menuItem.selected = false;
		menuItems.add(menuItem);

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View contentView, int position,
			long itemId) {
		// The selection and page switch happen first; the drawer is closed 100 ms later through
		// postDelayed on this view.
		onSelectMenuItemChange(position);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showContent();
			}
		}, 100);
	}
	
	/**
	 * Ignores a tap on the row already selected and entries with an empty tag; otherwise moves the
	 * selected flag, redraws the list and asks MainActivity to show the page for the new tag.
	 */
	public void onSelectMenuItemChange(int position){
		if (selectedPosition != position) {
			
			if(TextUtils.isEmpty(MainSlidingMenu.menuItems.get(position).tag)){
				return ;
			}

			MainSlidingMenu.menuItems.get(selectedPosition).selected = false;
			selectedPosition = position;
			MenuItem item = MainSlidingMenu.menuItems.get(position);
			item.selected = true;
			menuAdapter.notifyDataSetChanged();
			activity.switchPageFragment(item.tag);
		}
	}

	public void selectMenuByTag(String tag) {
		// An unknown tag gives -1, which is reported as a NullPointerException instead of
		// selecting anything.
		int position = MenuFragments.getFragmentPositionInMenu(tag);
		if(position == -1){
			throw new NullPointerException(
					"MainSlidingMenu menu select by tag item is null");
		}
		onSelectMenuItemChange(position);
	}

	/**
	 * Stores the unread count and redraws so the message row's badge reflects it.
	 */
	public void setMessageCount(int count){
		messageCount = count;
		menuAdapter.notifyDataSetChanged();
	}

	private class MenuAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		
		public MenuAdapter() {
			inflater = LayoutInflater.from(MainSlidingMenu.this.getContext());
		}
		
		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems == null ? null : menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_menuitem, null);
				holder = new MenuItemHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.imageview_icon);
				holder.title = (TextView)convertView.findViewById(R.id.textview_name);
				holder.selectedIcon = (ImageView)convertView.findViewById(R.id.imageview_selected);
				holder.badge = (TextView)convertView.findViewById(R.id.textview_message);
				holder.iconFrame = (FrameLayout)convertView.findViewById(R.id.frame_icon);
				
				convertView.setTag(holder);
			}else{
				holder = (MenuItemHolder)convertView.getTag();
			}
			
			MenuItem item = menuItems.get(position);
			holder.title.setText(item.title);
			setMenuIcon(item,holder.selectedIcon, holder.icon);
			
			// Only the message row shows the badge, and only for a positive count; counts above 99
			// display as 99, so 150 shows 99 and 7 shows 7.
			if (position == messageItemPosition && messageCount > 0) {
				holder.badge.setVisibility(View.VISIBLE);
				String content;
				if (messageCount > 99) {
					content = "99";
				}else{
					content = String.valueOf(messageCount);
				}
				holder.badge.setText(content);
			}else{
				holder.badge.setVisibility(View.INVISIBLE);
			}

			// Both branches set the background because a recycled row view keeps whatever its
			// previous position gave it.
			if(position == selectedPosition){
				convertView.setBackgroundColor(Color.WHITE);
			}else{
				convertView.setBackgroundDrawable(null);
			}
			
			// 每个位置使用相邻的图标背景资源
			holder.iconFrame.setBackgroundResource(R.drawable.menu_frame_0 + position);
			
			return convertView;
		}
		
		/**
		 * Picks selectedIconRes or iconRes from the item's selected flag and sets it as the icon
		 * view's background.
		 */
		private void setMenuIcon(MenuItem item, View selectedImageView, ImageView iconImageView){
			if(item.selected){
				iconImageView.setBackgroundResource(item.selectedIconRes);
			}else{
				iconImageView.setBackgroundResource(item.iconRes);
			}
			
		}
		
		private class MenuItemHolder{
			
			TextView title;
			ImageView icon;
			ImageView selectedIcon;
			TextView badge;
			FrameLayout iconFrame;
			
		}
		
	}


}
