/*
 * Shows a list of apps that comes back asynchronously from the application's DataHelper, with a
 * progress dialog open until the answer arrives. The result is handled on the UI thread. A failure
 * shows an alert whose button closes the host activity, and a non-empty success list gets an
 * adapter. Tapping a row launches that app if the package manager has a launch intent for it, and
 * otherwise opens its store listing with a referrer. onCreate must run before onCreateView,
 * because it sets the static PACKAGE_NAME that loadData sends.
 */
package com.torsarel.subject;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torsarel.data.AppInfo;
import com.torsarel.helper.DataHelper;
import com.torsarel.util.TransparentProgressDialog;

import java.util.ArrayList;

public class AppsFragment extends Fragment {
   
	/**
	 * newInstance stores the page under this key and onCreate reads it back. A fragment built
	 * without newInstance has no arguments, so getArguments returns null and onCreate fails.
	 */
	public static final String ARG_PAGE = "ARG_PAGE";
	
	ListView listView;
	
	View fragmentLayout;

	AppsAdapter adapter;
	/**
	 * Static, so it is shared by every instance. It is set in onCreate and later appended to the
	 * store referrer in onClick.
	 */
	public static String PACKAGE_NAME;	

    private int mPage;
    

    public static AppsFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        AppsFragment fragment = new AppsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);
        
        PACKAGE_NAME = getActivity().getApplicationContext().getPackageName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// The list view is not looked up here but in refreshApps, once results arrive.
    	fragmentLayout = inflater.inflate(R.layout.fragment_unit, container, false);
    	
    	//Get all app from server
    	loadData();
    	
    	return fragmentLayout;
    }

    public void refreshData() {
    	if (adapter != null) {
    		adapter.notifyDataSetChanged();
    	}
    }
    
    private void loadData() {
		MainApplication app = (MainApplication)getActivity().getApplicationContext();
		// The dialog is cancelled in the callback on both the success and the failure path.
		final TransparentProgressDialog progressDialog = TransparentProgressDialog.show(getActivity(), null, null);
    	app.getDataHelper().getApps(PACKAGE_NAME, true, new DataHelper.OnResultObject() {
			
			@Override
			public void onResult(final boolean result, final Object object) {
				// The screen may be gone before the answer arrives, its dialog with it.
				if (getActivity() == null)
					return;
				// The callback may arrive off the main thread, so all dialog and list work is
				// posted to the UI thread.
				getActivity().runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						progressDialog.cancel();
						if(result == false) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage(R.string.alertmessage_recv_app_failed);
							builder.setPositiveButton(R.string.dialogbutton_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									dialogInterface.cancel();
									//close app
									getActivity().finish();
								}
							}).show();
						} else {
							refreshApps((ArrayList<AppInfo>)object);
						}	
					}
				});						
			}
		});
	}
    
    /**
     * An empty result sets no adapter, so the list stays empty and refreshData does nothing.
     */
    private void refreshApps(ArrayList<AppInfo> appInfos) {
    	listView = (ListView) fragmentLayout.findViewById(R.id.listview_unit_fragment);   	
    	
    	if (!appInfos.isEmpty()) {    	
	    	adapter = new AppsAdapter(appInfos);
	    	listView.setAdapter(adapter);
    	}	
    }
    
    
    public static boolean hasApp (Context context, String packageName) {
        PackageManager pack = context.getPackageManager();
        // False both for packages that are not installed and for installed ones without a launcher
        // entry.
        return pack.getLaunchIntentForPackage(packageName) != null;
    }
    
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(packageName);
        Log.d("APP", "Package " + packageName);
        if (i == null) {
        	Log.d("APP", "Package FALSE");
            return false;
        }
        
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(i);
        Log.d("APP", "Package TRUE");
        return true;
    }

	static class ViewHolder {
		TextView textName;
		ImageView imageIcon;
		int position;
	}

	/**
	 * Keeps its own copy of the list, so later changes to the caller's list don't reach the rows.
	 * It also serves as the click handler for every row.
	 */
	class AppsAdapter extends BaseAdapter implements View.OnClickListener {
		
		
		public AppsAdapter(ArrayList<AppInfo> _list) {
			appInfos = new ArrayList<AppInfo>(_list);
		}
		
		@Override
		public int getCount() {
			return this.appInfos.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
	    	    	// The view, holder and click listener are set up once per new row. Recycled
	    	    	// rows get their holder back through the tag.
	    	    	convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listview_app, parent, false);
	    	    	
	    	    	holder = new ViewHolder();
	    	    	holder.textName = (TextView) convertView.findViewById(R.id.text_name);
	    	    	holder.imageIcon = (ImageView)convertView.findViewById(R.id.image_icon);
	    	    	
	    	    	// Attach the click event handler
	    	    	convertView.setOnClickListener(this);
	    	    	
			} else {
					holder = (ViewHolder) convertView.getTag();
			}
	    	    
			// The position is reset on every bind because a recycled view may now show a different
			// row. onClick reads it to find the tapped app.
			holder.position = position;
			convertView.setTag(holder);
		    
	    	    
	    	    AppInfo appInfo = appInfos.get(position);
	    	    
	    	    holder.textName.setText(appInfo.name);
	    	    
	    	    // Picasso loads the icon asynchronously into the row's ImageView.
	    	    Picasso.with(getActivity()).load(appInfo.icon).into(holder.imageIcon);
	    	    
	    	    return convertView;
		}
		
		@Override
		public void onClick(View view) {
			ViewHolder holder = (ViewHolder)view.getTag();
			AppInfo appInfo = appInfos.get(holder.position);
			
			boolean opened = openApp(getActivity(), appInfo.appId);
			if(!opened) {
				String utmParam = "&referrer=utm_source%3Dinapp%26utm_medium%3Dmore%2520subject%26utm_term%3Dfrom%2520"+PACKAGE_NAME;
				// The market scheme is tried first. If nothing handles it, startActivity throws
				// ActivityNotFoundException and the https listing is opened with the same id and
				// referrer.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appInfo.appId + utmParam)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appInfo.appId + utmParam)));
				}
			}
		}
		
		private ArrayList<AppInfo> appInfos;
	}
	
	
}
