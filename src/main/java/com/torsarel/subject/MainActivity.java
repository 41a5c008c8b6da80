/*
 * Shows the lesson screen for the subject held in MainApplication. onCreate adds an AdMob banner
 * and initializes Tremor video. If both the department and the subject are present, it sets up a
 * toolbar and a two-tab ViewPager with sliding tabs, counts this launch, may open SuggestActivity
 * and asks the data helper to check versions; otherwise it finishes. The options menu shares the
 * app through a Branch link and falls back to a plain send chooser if that throws. The lifecycle
 * methods forward pause, resume and destroy to the ad views, and the inner adapters feed unit and
 * teacher rows, with interleaved ad rows, into a sectioned list.
 */
package com.torsarel.subject;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.torsarel.data.AppInfo;
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.data.TeacherInfo;
import com.torsarel.data.UnitInfo;
import com.torsarel.helper.DataHelper;
import com.torsarel.util.SeparatedListAdapter;
import com.torsarel.util.TransparentProgressDialog;
import com.tremorvideo.sdk.android.videoad.TremorVideo;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity
{
	/**
	 * Banner created in onCreate and kept so onPause, onResume and onDestroy can drive it; it
	 * exists even when the activity finishes early.
	 */
	private AdView      adView;
	/**
	 * Further ad views that the lifecycle methods pause, resume and destroy together with adView.
	 */
	private ArrayList<AdView> adViewList = new ArrayList<AdView>();
	private DepartmentInfo departmentInfo;
	private SubjectInfo subjectInfo;
	private Tracker mTracker;
	private long startTime = 0L;
	private Handler mHandler = new Handler();




	Toolbar toolbar;
	ViewPager pager;
	ViewPagerAdapter adapter;
	SlidingTabLayout tabs;
	/**
	 * Titles and Numboftabs go to ViewPagerAdapter together, so the count must stay equal to the
	 * number of titles.
	 */
	CharSequence Titles[]={"Lesson","More Subjects"};
	int Numboftabs =2;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must provide layout_adMob, tool_bar, pager and tabs, because they are looked
		// up without null checks.
		setContentView(R.layout.activity_unit);

		MainApplication app = (MainApplication) getApplicationContext();
		mTracker = app.getDefaultTracker();

		// AdMob initialize.
		adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.admob_main));
		adView.setAdSize(AdSize.SMART_BANNER);

		LinearLayout layoutAdMob = (LinearLayout) findViewById(R.id.layout_adMob);

		// The banner is attached and its load requested before the enable flag is read, so the
		// flag below only hides the container.
		layoutAdMob.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		// Compared case-sensitively with "FALSE"; any other value, such as "false", leaves the
		// banner shown.
		if("FALSE".equals(getString(R.string.enable_admob_ad)))
		{
			layoutAdMob.setVisibility(View.GONE);
		}

		// Tremor video initialize.
		try
		{
			// Both Exception and Error are caught, so a failing Tremor setup is only logged and
			// the screen still opens.
			TremorVideo.initialize(this, getString(R.string.tremor_site_id));
		}
		catch(Exception e)
		{
			Log.e("TREMOR", "EXCEPTION: " + e.toString());
		}
		catch(Error e)
		{
			Log.e("TREMOR", "ERROR: " + e.toString());
		}

		// Both values are static on MainApplication and must be set before this screen starts; if
		// either is null the activity closes without building tabs.
		if(MainApplication.departmentInfo != null && MainApplication.subjectInfo != null)
		{
			setupActionBar(MainApplication.subjectInfo.name);

			// The count is raised before hasSuggestApp reads it, so that check already includes
			// this launch.
			app.incrementExecuteCount();
			hasSuggestApp(app);
			// Clears the cached tables that the server's newer versions make stale.
			app.getDataHelper().checkVersion(new DataHelper.OnResultObject()
			{
				@Override
				public void onResult(boolean departmentsUpdated, Object versionInfo)
				{
				}
			});
		}
		else
		{
			finish();
		}

	}

	void hasSuggestApp(MainApplication app)
	{
		// Nothing is requested until the execute count reaches 2, so a launch that leaves the
		// count below 2 never asks the server.
		if(app.getExecuteCount() >= 2)
		{
			app.getDataHelper().hasSuggestApp(new DataHelper.OnResultObject()
			{
				@Override
				public void onResult(boolean result, final Object hasSuggestObject)
				{
					// Starting an activity and posting to a Handler are moved onto the UI thread,
					// whichever thread delivered the result.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The result object is unboxed as a Boolean, so the helper must pass a
							// Boolean here.
							boolean hasSuggest = (Boolean) hasSuggestObject;
							Log.d("SUGGEST","" + hasSuggest);

							if(hasSuggest)
							{
								// This Handler is created inside the UI-thread runnable, so it
								// posts to the main looper and SuggestActivity opens 1200 ms
								// later.
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										Intent intentInfo = new Intent(MainActivity.this, SuggestActivity.class);
										startActivity(intentInfo);
										// slide_up animates the incoming screen, and 0 gives the
										// outgoing screen no animation.
										overridePendingTransition(R.anim.slide_up, 0);
									}
								}, 1200);
							}
						}
					});
				}
			});
		}
	}

	void hasPromoteApp()
	{
		final MainApplication app = (MainApplication) getApplicationContext();

		app.getDataHelper().getPromoteApp(new DataHelper.OnResultObject()
		{
			@Override
			public void onResult(boolean result, final Object appInfoObject)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AppInfo info =(AppInfo) appInfoObject;
						Log.i("PROMO", "info" + info);

						if(info!=null)
						{
							Log.i("PROMO", "app ID" + info.appId);
							Log.i("PROMO", "installed? " + isPackageInstalled(info.appId, app));
						}

						if(info != null && !isPackageInstalled(info.appId, app))
						{
							Intent intentInfo = new Intent(MainActivity.this, PromoteAppActivity.class);
							Log.i("Promote App",info.name+":"+info.appId);
							intentInfo.putExtra("appInfo", info);
							startActivity(intentInfo);
						}
					}
				});
			}
		});
	}

	/**
	 * The toolbar becomes the support action bar, then the pager gets its adapter, and only then
	 * are the tabs bound to the pager, so the tab strip is tied to a pager that already has its
	 * pages.
	 */
	protected void setupActionBar(String subject_name)
	{
		toolbar = (Toolbar) findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		
		// Creating The ViewPagerAdapter and Passing Fragment Manager, Titles fot the Tabs and Number Of Tabs.
		adapter =  new ViewPagerAdapter(getSupportFragmentManager(),Titles,Numboftabs);

		// Assigning ViewPager View and setting the adapter
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		// Assiging the Sliding Tab Layout View
		tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		// Evenly distributed tabs share the toolbar width, which suits the fixed two titles.
		tabs.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

		// Setting Custom Color for the Scroll bar indicator of the Tab View
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				// The same indicator color is returned for every tab position.
				return getResources().getColor(R.color.tabsScrollColor);
			}
		});

		// Setting the ViewPager For the SlidingTabsLayout
		tabs.setViewPager(pager);
	}

	private FragmentManager.OnBackStackChangedListener getListener()
	{
		FragmentManager.OnBackStackChangedListener result = new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				FragmentManager manager = getSupportFragmentManager();

				if (manager != null)
				{
					int backStackEntryCount = manager.getBackStackEntryCount();
					
					if(backStackEntryCount == 0)
					{

						MainActivity.this.finish();
					}
					
					AppsFragment appsFragment = (AppsFragment) manager.getFragments().get(1);
					appsFragment.refreshData();

				}
			}
		};

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Share and help count as handled; any other item falls through to the superclass, whose
		// answer is returned.
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.action_share:

						// The app label from the manifest, with a suffix, is used in both the
						// Branch message and the fallback text.
						String appLabel = getString(getApplicationInfo().labelRes) + " tutoring videos";

					// A failing put is only printed, and sharing goes on with whatever parameters
					// were set.
					JSONObject shareParameters = new JSONObject();
					// Setting up parameter for sharing
					try {
						shareParameters.put("product_id", getPackageName());
						shareParameters.put("product_name", appLabel);
						shareParameters.put("$og_title", "Check out this app! ");
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
					try{
							// The builder offers Facebook, email, message and Twitter first and
							// shares a store link that carries a referrer; the callback only logs
							// dialog, channel and response events.
							Branch.ShareLinkBuilder shareBuilder = new Branch.ShareLinkBuilder(
									MainActivity.this, shareParameters)
									.addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK)
									.addPreferredSharingOption(SharingHelper.SHARE_WITH.EMAIL)
									.addPreferredSharingOption(SharingHelper.SHARE_WITH.MESSAGE)
									.addPreferredSharingOption(SharingHelper.SHARE_WITH.TWITTER)
									.setMessage("Click here to download " + appLabel + " app! ")
									.setStage(
											"")
									.setFeature("share").addTag("version_1")
									.setDefaultURL(
											"https://play.google.com/store/apps/details?id="
													+ getPackageName()
													+ "&referrer=utm_source%3Dinapp%26utm_medium%3Dshare%2520button")
									.setCallback(new Branch.BranchLinkShareListener() {
										@Override
										public void onShareLinkDialogLaunched() {
											Log.i("Branch","onShareLinkDialogLaunched()");
										}

										@Override
										public void onShareLinkDialogDismissed() {
											Log.i("Branch","onShareLinkDialogDismissed()");
										}

										@Override
										public void onLinkShareResponse(String sharedLink,
												String sharedChannel, BranchError error) {
											// When Branch reports an error, its message is
											// appended to the logged link and channel.
											if (error != null) {
												Log.i("Branch","onLinkShareResponse... "
														+ sharedLink + " " + sharedChannel
														+ " " + error.getMessage());
											} else {
												Log.i("Branch","onLinkShareResponse... "
														+ sharedLink + " " + sharedChannel);
											}
										}

										@Override
										public void onChannelSelected(String channelName) {
											Log.i("Branch","onChannelSelected... " + channelName);
										}
									});

							shareBuilder.shareLink();

					}catch (Exception e)
					{
						// Any exception from building or showing the Branch link ends up here, and
						// the user gets a plain text share of the store link instead.
						e.printStackTrace();
							Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							String shareSubject = "Check out this app! \n";
							// The referrer differs from the Branch default URL only by its
							// trailing error marker, so fallback shares can be told apart in store
							// referrals.
							String shareBody = "Click here to download " + appLabel + " app! \n"
									+ "https://play.google.com/store/apps/details?id="
									+ getPackageName()
									+ "&referrer=utm_source%3Dinapp%26utm_medium%3Dshare%2520button%2520error";
							sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
									shareSubject);
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

							// createChooser always shows the picker titled "Share via" instead of
							// a remembered default app.
							startActivity(Intent.createChooser(sharingIntent, "Share via"));
					}
				
				break;

		case R.id.action_help:

			Intent intent = new Intent(MainActivity.this, HelpActivity.class);
			startActivity(intent);

			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onPause()
	{
		// Ads are paused before super.onPause, and onResume resumes them after super.onResume, so
		// ads only run while the activity is in the foreground.
		adView.pause();

		for(AdView _adView : adViewList)
		{
			_adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		adView.resume();

		for(AdView _adView : adViewList)
		{
			_adView.resume();
		}
	}

	@Override
	public void onDestroy()
	{
		// Destroy the AdView.
		adView.destroy();

		// Each extra ad view is destroyed before super.onDestroy, like the main banner.
		for(AdView _adView : adViewList)
		{
			_adView.destroy();
		}

		super.onDestroy();
	}
	
	private void loadData()
	{
		final MainApplication app = (MainApplication) getApplicationContext();
		
		final TransparentProgressDialog progressDialog = TransparentProgressDialog.show(this, null, null);

		app.getDataHelper().getUnits(subjectInfo.id, new DataHelper.OnResultObject3()
		{
			@Override
			public void onResult(final boolean result, final Object unitInfosObject, final Object teacherInfosObject, final Object episodeTypeInfosObject)
			{				
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						progressDialog.cancel();

						if(!result)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setMessage(R.string.alertmessage_recv_unit_failed);
							builder.setPositiveButton(R.string.dialogbutton_ok,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialogInterface, int i)
										{
											dialogInterface.cancel();
											finish();
										}
									}).show();
						}
						else
						{

							subjectInfo.episodeTypeInfos = new ArrayList((ArrayList) episodeTypeInfosObject);

							refreshUnit(
									(ArrayList<UnitInfo>) unitInfosObject,
									(ArrayList<TeacherInfo>) teacherInfosObject);

						}
					}
				});

			}
		});
	}
	
	/**
	 * Builds the sectioned list adapter: a teachers section, only when there is at least one
	 * teacher, goes before the units section, which is always added even if empty.
	 */
	private void refreshUnit(ArrayList<UnitInfo> unitInfos, ArrayList<TeacherInfo> teacherInfos)
	{
		ListView listView = (ListView) findViewById(R.id.listview_unit);

		SeparatedListAdapter adapter = new SeparatedListAdapter(MainActivity.this);
		if(!teacherInfos.isEmpty())
			adapter.addSection(getResources().getString(R.string.TEACHERS), new TeacherAdapter(teacherInfos));

		adapter.addSection(getResources().getString(R.string.UNITS), new UnitAdapter(unitInfos));

		listView.setAdapter(adapter);
	}
	
	
	/**
	 * Works on a private copy of the unit list, so inserting placeholder rows never changes the
	 * caller's list.
	 */
	class UnitAdapter extends BaseAdapter implements View.OnClickListener
	{
		private ArrayList<UnitInfo> unitInfos = null;

		public UnitAdapter(ArrayList<UnitInfo> _list)
		{
			unitInfos = new ArrayList<UnitInfo>(_list);

			// Integer division gives one placeholder for each full group of five units; fewer than
			// five units get none.
			int count = unitInfos.size() / 5;

			// Insert an ad placeholder row after every five units.
			for(int i=0 ; i<count ; ++i)
			{
				// Each earlier insert shifts the list by one, hence (i+1)*5+i; for 12 units, count
				// is 2 and placeholders land at 5 and 11, leaving units at 0-4, 6-10 and 12-13.
				// With exactly 10 units the second insert falls at the end, so an ad row follows
				// the last group. The id -1 marks the row as an ad row.
				unitInfos.add((i + 1) * 5 + i, new UnitInfo(-1, "", true, 0));
			}
		}

		@Override
		public int getCount()
		{
			return unitInfos.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			// Two row types, unit rows (0) and ad rows (1), so recycled views only come back to
			// rows of the type they were inflated for, and the getTag cast in getView meets only
			// unit rows.
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			UnitInfo unitInfo = unitInfos.get(position);

			// A null entry or a negative id, such as the -1 placeholders, is treated as an ad row.
			if( unitInfo != null && unitInfo.id >= 0 )
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			LinearLayout layoutAdMob;
			int viewType = getItemViewType(position);

			if( viewType == 0 )
			{
				if( convertView == null )
				{
					convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.listview_unit, parent, false);
					holder = new ViewHolder();
					holder.textName = (TextView) convertView.findViewById(R.id.text_name);
					holder.imageFree = (ImageView) convertView.findViewById(R.id.image_free);
					holder.imageNext = (ImageView) convertView.findViewById(R.id.image_next);

					// The click listener is set only when the row is inflated; recycled rows keep
					// it.
					convertView.setOnClickListener(this);
				}
				else
				{
					holder = (ViewHolder) convertView.getTag();
				}

				// The position is rewritten and the tag reset on every bind, so onClick on a
				// recycled row reads the unit currently shown.
				holder.position = position;
				convertView.setTag(holder);

				UnitInfo unitInfo = unitInfos.get(position);

				holder.textName.setText(unitInfo.name);

				// The free icon is hidden for every unit row.
				holder.imageFree.setVisibility(View.GONE);
			}
			else
			{
				if( convertView == null )
				{
					convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.listview_admob, parent, false);
				}

				layoutAdMob = (LinearLayout) convertView.findViewById(R.id.layout_adMob);
				// The ad container in placeholder rows is kept hidden, so these rows show no
				// banner.
				layoutAdMob.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public void onClick(View view)
		{
			// Uses the position saved at the last bind to find the unit, then opens TopicActivity
			// with the department, subject and unit as extras.
			ViewHolder holder = (ViewHolder) view.getTag();
			UnitInfo unitInfo = unitInfos.get(holder.position);

			Intent intent = new Intent(MainActivity.this, TopicActivity.class);
			intent.putExtra("departmentInfo", departmentInfo);
			intent.putExtra("subjectInfo", subjectInfo);
			intent.putExtra("unitInfo", unitInfo);
			startActivity(intent);
		}
	}

	class TeacherAdapter extends BaseAdapter implements View.OnClickListener
	{
		private ArrayList<TeacherInfo> teacherInfos;

		public TeacherAdapter(ArrayList<TeacherInfo> _list)
		{
			teacherInfos = new ArrayList<TeacherInfo>(_list);
		}

		@Override
		public int getCount()
		{
			// One row more than there are teachers; with 3 teachers there are 4 rows, the last
			// (position 3) being the ad-layout row.
			return teacherInfos.size() + 1;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Positions at or past the end of the teacher list, which is only the final extra row,
			// are type 1.
			return teacherInfos.size() > position ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TeacherViewHolder holder;
			LinearLayout layoutAdMob;
			int viewType = getItemViewType(position);

			if( viewType == 0 )
			{
				if( convertView == null )
				{
					convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.listview_teacher, parent, false);
					holder = new TeacherViewHolder();

					holder.imageProfile = (ImageView) convertView.findViewById(R.id.image_profile);
					holder.textName = (TextView) convertView.findViewById(R.id.text_name);
					holder.textSchool = (TextView) convertView.findViewById(R.id.text_school);
					holder.textShortDesc = (TextView) convertView.findViewById(R.id.text_shortDesc);

					convertView.setOnClickListener(this);
				}
				else
				{
					holder = (TeacherViewHolder) convertView.getTag();
				}

				holder.position = position;
				convertView.setTag(holder);

				TeacherInfo teacherInfo = teacherInfos.get(position);

				holder.textName.setText(teacherInfo.name);
				holder.textSchool.setText(teacherInfo.school);
				holder.textShortDesc.setText(teacherInfo.shortDesc);

				// The font is loaded from assets on every bind of a teacher row, not cached.
				holder.textSchool.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf"), Typeface.NORMAL);
				// The short description is filled in but always hidden.
				holder.textShortDesc.setVisibility(View.GONE);

				// Picasso loads the thumbnail asynchronously into the profile image; a new request
				// on a recycled ImageView replaces the pending one.
				Picasso.with(MainActivity.this).load(teacherInfo.thumbnail).into(holder.imageProfile);
			}
			else
			{
				if( convertView == null )
				{
					convertView = LayoutInflater.from(MainActivity.this).inflate(R.layout.listview_admob, parent, false);
				}

				layoutAdMob = (LinearLayout) convertView.findViewById(R.id.layout_adMob);
				layoutAdMob.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		public void onClick(View view)
		{
			TeacherViewHolder holder = (TeacherViewHolder) view.getTag();
			// Opens TeacherInfoActivity for the teacher at the position saved in the row's holder.
			TeacherInfo teacherInfo = teacherInfos.get(holder.position);

			Intent intent = new Intent(MainActivity.this, TeacherInfoActivity.class);
			intent.putExtra("teacherInfo", teacherInfo);
			startActivity(intent);
		}
	}

	/**
	 * Caches a unit row's views along with the list position it was last bound to, which onClick
	 * reads.
	 */
	static class ViewHolder
	{
		TextView textName;
		ImageView imageFree;
		ImageView imageNext;
		int position;
	}

	/**
	 * Same role as ViewHolder, for teacher rows.
	 */
	static class TeacherViewHolder
	{
		ImageView imageProfile;
		TextView textName;
		TextView textSchool;
		TextView textShortDesc;
		int position;
	}
	
	/**
	 * Reports whether the package manager knows the package: getPackageInfo returns normally for
	 * an installed package and throws NameNotFoundException otherwise. The GET_ACTIVITIES flag
	 * only changes what is returned, not the outcome.
	 */
	private boolean isPackageInstalled(String packagename, Context context)
	{
		PackageManager pm = context.getPackageManager();

		try
		{
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}


}
