/*
 * One playable URL that can carry a tag and a default flag for use inside a
 * MultipleQualityMediaSource. Its item type comes from the extension of the URL's last path
 * segment, unless it is marked as an advertising source.
 */
package com.longtailvideo.jwplayer.media.source;

import android.net.Uri;

import com.longtailvideo.jwplayer.Dimens;

public class SingleSource extends JWMediaSource {
	
		private String url = null;
	    private String tag = "";
	    private boolean defaultSource = false;
	    /**
	     * This is separate from the inherited Advertising object. setAdvertising(boolean)
	     * overloads the parent setter and sets only this flag.
	     */
	    private boolean isAdvertising = false;
	    
		public SingleSource() {
			
		}
		
	    public SingleSource(String url) {
	    	this.url = url;
	    }
	    
	    public SingleSource(String url, String tag, boolean isdefault) {
	    	this.url = url;
	    	this.tag = tag;
	    	defaultSource = isdefault;
	    }

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getTag() {
			return tag;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public boolean isDefaultSource() {
			return defaultSource;
		}

		public void setDefaultSource(boolean defaultSource) {
			this.defaultSource = defaultSource;
		}
		
		public String getDefaultURL() {
			return url;
		}
		
		/**
		 * Flagged ad sources return ITEM_AD_SOURCE without looking at the URL. Otherwise url must
		 * be non-null, because Uri.parse is called on it.
		 */
		public int getItemType() {
			int type = ITEM_VIDEO;
			if (isAdvertising) {
				type =  ITEM_AD_SOURCE;
			}
			else {
				String fileName = "";
		        String toPlay = Uri.parse(url).getLastPathSegment();;
		        if (toPlay != null) {
		            fileName = toPlay;
		        }
		        int dot = fileName.lastIndexOf(".");
		        if (dot != -1 && dot != fileName.length()-1) {
		            String ext = fileName.substring(dot+1);
		            if ("m3u8".equals(ext)) {
		                type = ITEM_HLS;
		            } else if ("mp4".equals(ext)){
		                type = ITEM_VIDEO;
		            } else if ("mpd".equals(ext) && Dimens.isDashSupported()) {
		                type = ITEM_DASH;
		            } else {
		                type = ITEM_VIDEO;
		            }
		        } else {
		            type = ITEM_VIDEO;
		        }
			}
			return type;
		}

		public void setAdvertising(boolean isAdvertising) {
			this.isAdvertising = isAdvertising;
		}
}
