/*
 * Fetches a subject's teachers and units and shows them as a sectioned list. onCreate takes the
 * department and subject from static fields on MainApplication and finishes the activity if either
 * is null. onCreateView inflates the layout and calls loadData, which shows a progress dialog
 * while DataHelper fetches the data. On failure the callback shows a dialog that closes the
 * activity; on success it stores the episode types on the subject and calls refreshUnit.
 * refreshUnit puts a teacher section (only when there are teachers) and a unit section into a
 * SeparatedListAdapter. A tapped row opens another activity, found through the position kept in
 * the row's tag.
 */
package com.torsarel.subject;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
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
import com.torsarel.data.DepartmentInfo;
import com.torsarel.data.SubjectInfo;
import com.torsarel.data.TeacherInfo;
import com.torsarel.data.UnitInfo;
import com.torsarel.helper.DataHelper;
import com.torsarel.util.SeparatedListAdapter;
import com.torsarel.util.TransparentProgressDialog;

import java.util.ArrayList;

public class UnitFragment extends Fragment {
	/**
	 * Key for the page number: newInstance writes it into the arguments bundle and onCreate reads
	 * it back.
	 */
	public static final String ARG_PAGE = "ARG_PAGE";
	
	private int mPage;
	private Tracker mTracker;
	/**
	 * Read from MainApplication's static fields rather than from the arguments, so this holds
	 * whatever department was last stored there.
	 */
	private DepartmentInfo departmentInfo;
	private SubjectInfo subjectInfo;
	
	/**
	 * Root view assigned in onCreateView; refreshUnit searches it for the list, so it must be set
	 * before the data callback runs.
	 */
	View fragmentLayout;
	ListView listView;
	
	/**
	 * The page goes into the arguments bundle, which the framework restores when it recreates the
	 * fragment.
	 */
	public static UnitFragment newInstance(int page) {
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, page);
		UnitFragment fragment = new UnitFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPage = getArguments().getInt(ARG_PAGE);
		MainApplication application = (MainApplication) getActivity()
				.getApplicationContext();

		this.departmentInfo = MainApplication.departmentInfo;
		this.subjectInfo = MainApplication.subjectInfo;
		
		if (this.departmentInfo == null || this.subjectInfo == null) {
			getActivity().finish();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentLayout = inflater.inflate(R.layout.fragment_unit, container, false);
		
		// Called after fragmentLayout is assigned, because the result callback reaches into that
		// layout.
		this.loadData();
		
		return fragmentLayout;
	}
	
	private void loadData() {
		final MainApplication app = (MainApplication) getActivity().getApplicationContext();

		// The dialog stays up until the callback cancels it on either outcome.
		final TransparentProgressDialog progressDialog = TransparentProgressDialog.show(getActivity(), null, null);
		// On success the three objects are the units, the teachers and the episode types, and each
		// is cast to an ArrayList below.
		app.getDataHelper().getUnits(this.subjectInfo.id, new DataHelper.OnResultObject3() {
			@Override
			public void onResult(final boolean result, final Object units, final Object teachers, final Object episodeTypes) {
				// The screen may be gone before the answer arrives, its dialog with it.
				if (getActivity() == null)
					return;
				// runOnUiThread runs the block at once when already on the UI thread and posts it
				// otherwise, so the dialog and list views are only touched from that thread.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.cancel();
						if (!result) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());    
							builder.setMessage(R.string.alertmessage_recv_unit_failed);
							builder.setPositiveButton(
									R.string.dialogbutton_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											// Tapping OK closes the host activity as well, so a
											// failed load never leaves an empty list on screen.
											getActivity().finish();
										}
									}).show();
						} else {
							// subjectInfo is the same object as MainApplication.subjectInfo, so
							// the copied episode types are also visible through that static field.
							subjectInfo.episodeTypeInfos = new ArrayList<>((ArrayList) episodeTypes);
							refreshUnit((ArrayList<UnitInfo>) units, (ArrayList<TeacherInfo>) teachers);
						}
					}	
				});
			}
		});
	}
	
	private void refreshUnit(ArrayList<UnitInfo> unitInfos, ArrayList<TeacherInfo> teacherInfos) {
		listView = (ListView) fragmentLayout.findViewById(R.id.listview_unit_fragment);
		SeparatedListAdapter adapter = new SeparatedListAdapter(getActivity()); 
		// A subject with no teachers gets no teacher header, but the unit section is always added,
		// even when it is empty.
		if (!teacherInfos.isEmpty()) {
			adapter.addSection(getResources().getString(R.string.TEACHERS), new TeacherAdapter(teacherInfos));
		}
		
		adapter.addSection(getResources().getString(R.string.UNITS), new UnitAdapter(unitInfos));

		listView.setAdapter(adapter);
	}
	
	class UnitAdapter extends BaseAdapter implements View.OnClickListener {
		private ArrayList<UnitInfo> unitInfos = null;
		
		public UnitAdapter(ArrayList<UnitInfo> _list) {
			// Works on a copy, so the ad placeholders inserted below never change the caller's
			// list.
			unitInfos = new ArrayList<UnitInfo>(_list);
			int admobiteminterval = 5;
			// Adds one ad placeholder (id -1) after every five units. With 12 units, dummycount is
			// 2: i=0 inserts at 5, then i=1 inserts at 11, which now follows ten real units. The
			// result is 5 units, ad, 5 units, ad, 2 units, for 14 rows. With fewer than 5 units
			// nothing is inserted.
			int dummycount = unitInfos.size() / admobiteminterval;
			for (int i=0; i<dummycount; i++) {
				unitInfos.add((i+1) * admobiteminterval + i, new UnitInfo(-1, "", true, 0));
			}
		}
		
		@Override
		public int getCount() {
			return unitInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
	    public int getViewTypeCount() {
	        return 2;
	    }
	
	    @Override
	    public int getItemViewType(int position) {
	        UnitInfo unitInfo = unitInfos.get(position);
			// Any entry with a negative id, such as the -1 placeholders, or a null entry, is an ad
			// row.
			return (unitInfo != null && unitInfo.id >= 0) ? 0 : 1;
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == 0) {
				ViewHolder viewHolder;
				
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_unit, parent, false);
					viewHolder = new ViewHolder();
					viewHolder.textName = ((TextView)convertView.findViewById(R.id.text_name));
					viewHolder.imageFree = (ImageView)convertView.findViewById(R.id.image_free);
					viewHolder.imageNext = (ImageView)convertView.findViewById(R.id.image_next);

					// The listener is attached once, when the row is inflated; it still serves any
					// later position because onClick reads the position from the tag.
					convertView.setOnClickListener(this);
				} else {
					viewHolder = (ViewHolder)convertView.getTag();
				}
				// Updated on every bind, because a recycled row now shows a different position.
				viewHolder.position = position;
				convertView.setTag(viewHolder);
	
				UnitInfo unitInfo = unitInfos.get(position);
				viewHolder.textName.setText(unitInfo.name);
				// The free icon is hidden for every unit row.
				viewHolder.imageFree.setVisibility(View.GONE);
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_admob, parent, false);
				}
				
				LinearLayout layoutAdMob = (LinearLayout) convertView.findViewById(R.id.layout_adMob);
				// The ad container is always set to GONE, whether or not an AdView is inside it.
				layoutAdMob.setVisibility(View.GONE);
				
				// A recycled ad row keeps its existing AdView, so a new banner is created and
				// loaded only the first time a row is inflated.
				if (layoutAdMob.getChildCount() <= 0) {
					AdView adView = new AdView(getActivity());
					adView.setAdUnitId( "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
					adView.setAdSize(AdSize.SMART_BANNER);	
					layoutAdMob.addView(adView);
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
				}
			}
			
			return convertView;
		}
	
		@Override
		public void onClick(View v) {
			// The tag is the ViewHolder set in getView, so the position is the one this row last
			// showed.
			ViewHolder viewHolder = (ViewHolder)v.getTag();
			UnitInfo unitInfo = unitInfos.get(viewHolder.position);
			
			Intent intent = new Intent(getActivity(), TopicActivity.class);
			intent.putExtra("departmentInfo", departmentInfo);
			intent.putExtra("subjectInfo", subjectInfo);
			intent.putExtra("unitInfo", unitInfo);
			startActivity(intent);			
		}
		
	}
	
	/**
	 * Caches a unit row's child views and the position it shows, so getView skips findViewById on
	 * recycled rows and onClick can find the unit.
	 */
	static class ViewHolder {
		TextView textName;
		ImageView imageFree;
		ImageView imageNext;
		int position;
	}	
	
	class TeacherAdapter extends BaseAdapter implements View.OnClickListener {
		private ArrayList<TeacherInfo> teacherInfos = null;
		
		public TeacherAdapter(ArrayList<TeacherInfo> _list) {
			teacherInfos = new ArrayList<TeacherInfo>(_list);
		}
		
		@Override
		public int getCount() {
			// One extra row after the teachers uses the ad layout. With 3 teachers, positions 0 to
			// 2 are teacher rows and position 3 is the ad row.
			return teacherInfos.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
	    public int getViewTypeCount() {
	        return 2;
	    }
	
	    @Override
	    public int getItemViewType(int position) {
	        // Positions inside the teacher list are type 0; the single trailing position is type
	        // 1.
	        return (teacherInfos.size() > position) ? 0 : 1;
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == 0) {
				TeacherViewHolder viewHolder;
				
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_teacher, parent, false);
					viewHolder = new TeacherViewHolder();
					viewHolder.imageProfile = (ImageView)convertView.findViewById(R.id.image_profile);
					viewHolder.textName = ((TextView)convertView.findViewById(R.id.text_name));
					viewHolder.textSchool = ((TextView)convertView.findViewById(R.id.text_school));
					viewHolder.textShortDesc = ((TextView)convertView.findViewById(R.id.text_shortDesc));
					
					convertView.setOnClickListener(this);
				} else {
					viewHolder = (TeacherViewHolder)convertView.getTag();
				}
				viewHolder.position = position;
				convertView.setTag(viewHolder);  
	
				TeacherInfo teacherInfo = teacherInfos.get(position);
	        
				viewHolder.textName.setText(teacherInfo.name);
				viewHolder.textSchool.setText(teacherInfo.school);
				viewHolder.textShortDesc.setText(teacherInfo.shortDesc);
				
				// The typeface is loaded from the assets again on every teacher row bind.
				Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Regular.ttf");
				viewHolder.textSchool.setTypeface(face, Typeface.NORMAL);
				// The short description text is set above, but it is always hidden.
				viewHolder.textShortDesc.setVisibility(View.GONE);
							
				// Picasso loads the thumbnail into the profile image, so the image is filled in
				// after getView returns.
				Picasso.with(getActivity()).load(teacherInfo.thumbnail).into(viewHolder.imageProfile);
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_admob, parent, false);
				}
				
				LinearLayout layoutAdMob = (LinearLayout) convertView.findViewById(R.id.layout_adMob);
				// This trailing row only hides its container and never gets an AdView.
				layoutAdMob.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	
		@Override
		public void onClick(View v) {
			// The position comes from the row's tag and indexes teacherInfos directly, since
			// teacher rows start at 0 in this adapter.
			TeacherViewHolder viewHolder = (TeacherViewHolder)v.getTag();
			TeacherInfo teacherInfo = teacherInfos.get(viewHolder.position);
			
            Intent intent = new Intent(getActivity(), TeacherInfoActivity.class);
			intent.putExtra("teacherInfo", teacherInfo);
			startActivity(intent);	            	
		}
		
	}	
	
	static class TeacherViewHolder {
		ImageView imageProfile;
		TextView textName;
		TextView textSchool;
		TextView textShortDesc;
		int position;
	}	
}
