/*
 * Owns the list of sticker templates loaded from local JSON and keeps it in step with an online
 * copy. sharedManager lazily builds a single instance, whose init reads new_stickers.json, or
 * stickers.json when that file is absent or empty. checkOnlineResources downloads the online JSON
 * to a tmp file; if every listed template already has its files locally, it promotes that file to
 * new_stickers.json, and otherwise it posts "kOnlineUpdateNotice". downloadResources then reads
 * the same tmp file, fetches the missing files, promotes the JSON, reloads the list and posts
 * "kOnlineResourceUpdated", so it needs a prior successful download by checkOnlineResources.
 * Native image data for a template is loaded and freed on demand by loadMatForTemplateInfo and
 * clearMatForTemplateInfo.
 */
package com.norromex.show.dal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.norromex.crazy.Util;
import com.norromex.show.sticker.DetectionBasedTracker;
import com.norromex.show.utility.FileHelper;
import com.norromex.show.utility.JsonHelper;
import com.norromex.show.utility.NotificationCenter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.Mat;

public class StickerTemplateManager {
	/**
	 * Holds only templates that parsed, since entries rejected by initWithDic are skipped.
	 * loadAllStickers clears and refills it, and downloadResources runs that on its background
	 * thread.
	 */
	public List<StickerTemplateInfo> allTemplates = new LinkedList<StickerTemplateInfo>();
	
	final static String jsonTempFilePath = Util.mAppPath + "stickers/template/" + "tmp";
	final static String jsonNewFilePath = Util.mAppPath + "stickers/template/" + "new_stickers.json";
	final static String jsonFilePath 	= Util.mAppPath + "stickers/template/" + "stickers.json";
	
	static StickerTemplateManager _instance = null;
	static public StickerTemplateManager sharedManager() {
		if (_instance == null) {
			_instance = new  StickerTemplateManager();
			_instance.init();
		}
		return _instance;
	}
	
	public void init() {
		loadAllStickers();
	}
	
	/**
	 * When no JSON can be read, the list ends up empty, which makes hasDownloaded report false.
	 */
	private void loadAllStickers() {
		allTemplates.clear();
		
		List<Map<String, Object>> stickerList = getLocalStickerList();
		if (stickerList != null) {
			for (Map<String, Object> dic : stickerList) {
				StickerTemplateInfo info = StickerTemplateInfo.initWithDic(dic);
				if (info != null) {
					allTemplates.add(info);
				}
			}
		}
	}
	
	/**
	 * Any read or parse failure, including a missing stickers.json or a root without a "stickers"
	 * array, is printed and yields null.
	 */
	private List<Map<String, Object>> getLocalStickerList() {
		try {
			File file = new File(jsonNewFilePath);
			String strJson = null ;
			if (file.exists()) {
				strJson = FileHelper.readFile(jsonNewFilePath);
			}
			
			if (strJson == null || strJson.length() == 0) {
				strJson = FileHelper.readFile(jsonFilePath);
			}
			JSONObject json = new JSONObject(strJson);
			
			JSONArray stickers = json.getJSONArray("stickers");
			return JsonHelper.toList(stickers);
		} catch (IOException e) {
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * True only when at least one template loaded and the native library file exists.
	 */
	public boolean hasDownloaded() {
		return allTemplates.size() > 0 && DetectionBasedTracker.checkLib();
	}
	
	/**
	 * Renames stickers.json to a name with the current milliseconds appended and deletes that
	 * file, so the next load can only use new_stickers.json; the in-memory list is emptied at
	 * once.
	 */
	public void setBroken() {
		allTemplates.clear();
		File file = new File(Util.mAppPath + "stickers/template" + "/" + "stickers.json");
		File destfile = new File(file.getAbsolutePath() + "" + System.currentTimeMillis());
		file.renameTo(destfile);
		destfile.delete();
	}
	
	/**
	 * Decodes each frame's image at its stored pixel size and converts it into a new Mat. A frame
	 * whose conversion throws is logged and keeps the Mat created just before the call, so one bad
	 * file does not stop the others.
	 */
	public void loadMatForTemplateInfo(StickerTemplateInfo info) {
		final BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inScaled = false; //not scale img  

		for (List<StickerTemplateInfo.FrameInfo> frames : info.frames) {
			for (StickerTemplateInfo.FrameInfo frame : frames) {
				try {
					Bitmap bmp = BitmapFactory.decodeFile(Util.mAppPath + "stickers/template/" + frame.imgName, options);
					frame.img = new Mat();
					
					Utils.bitmapToMat(bmp, frame.img);
				}catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Frees each native Mat and sets the field to null, which makes setStickerTemplate skip those
	 * frames until the images are loaded again.
	 */
	public void clearMatForTemplateInfo(StickerTemplateInfo info) {
		for (List<StickerTemplateInfo.FrameInfo> frames : info.frames) {
			for (StickerTemplateInfo.FrameInfo frame : frames) {
				if (frame.img != null) {
					frame.img.release();
					frame.img = null;
				}
			}
		}
	}
	
	public void checkOnlineResources() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... args) {
				return FileHelper.download(Util.STICKER_ONLINE_RESOURCE_JSON_URL, jsonTempFilePath, "download_json",  
						new FileHelper.OnDownloadProgressChangedListener() {
							@Override
							public void onProgress(float percent, String key) {
							}
						});
			}
			
			@Override
			protected void onPostExecute(Boolean ret) {
				// Runs on the UI thread; a failed download does nothing and keeps the current
				// JSON.
				if (ret) {
					try {
						
						String tmpFileString = FileHelper.readFile(jsonTempFilePath);
						JSONObject tmpJsonRoot = new JSONObject(tmpFileString);
						Map<String, Object> tmpJsonMap = JsonHelper.toMap(tmpJsonRoot);
						
						String tmp_modify_date = (String) tmpJsonMap.get("modify_date");
						
						JSONArray tmpJsonStickers = tmpJsonRoot.getJSONArray("stickers");
						List<Map<String, Object>> tmpList = JsonHelper.toList(tmpJsonStickers);
						for (Map<String, Object> dic : tmpList) {
							StickerTemplateInfo info = StickerTemplateInfo.initWithDic(dic);
							// Templates that fail to parse are ignored; the first parsed template
							// with a missing file posts the notice and returns, so the tmp JSON is
							// not promoted.
							if (info != null && !info.checkResources()) {
								NotificationCenter.defaultCenter().postNotification("kOnlineUpdateNotice", null);
								return;
							}
						}
						
						{
							FileHelper.copyFile(jsonTempFilePath, jsonNewFilePath);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Stops at the first template whose resources fail to download and returns false without
	 * promoting the tmp JSON.
	 */
	public void downloadResources() {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... args) {
				try {
					String tmpFileString = FileHelper.readFile(jsonTempFilePath);
					JSONObject tmpJsonRoot = new JSONObject(tmpFileString);
					
					JSONArray tmpJsonStickers = tmpJsonRoot.getJSONArray("stickers");
					List<Map<String, Object>> tmpList = JsonHelper.toList(tmpJsonStickers);
					for (Map<String, Object> dic : tmpList) {
						StickerTemplateInfo info = StickerTemplateInfo.initWithDic(dic);
						if (info != null) {
							boolean success = info.downloadResource();
							if (!success) {
								return false;
							}
						}
					}
					
					{
						FileHelper.copyFile(jsonTempFilePath, jsonNewFilePath);
					}
					
					loadAllStickers();
					
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean ret) {
				Map<String, String> params = new HashMap<String, String>();
				// "0" means success and "-1" means failure.
				params.put("success", ret ? "0" : "-1");
				NotificationCenter.defaultCenter().postNotification("kOnlineResourceUpdated", params);
			}
		};
		task.execute();
	}
}
