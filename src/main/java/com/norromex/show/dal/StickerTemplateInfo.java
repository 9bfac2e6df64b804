/*
 * Parses one sticker template from a map built from JSON, keeping its thumbnail, lock flag and an
 * ordered list of steps, where each step is a list of FrameInfo image entries. It can also check
 * for or fetch those files under the template directory. initWithDic builds the object and returns
 * null instead of throwing. checkResources only tests whether the local files exist, while
 * downloadResource fetches missing ones from the online resource URL after resolving each name
 * through resourceFile.
 */
package com.norromex.show.dal;

import android.graphics.Point;

import com.norromex.crazy.Util;
import com.norromex.show.utility.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.opencv.core.Mat;

public class StickerTemplateInfo {
	final static private String FileResorcePath = Util.mAppPath + "stickers/template/";
	
	static public class FrameInfo {
		public Point fromCenter;
		public String imgName;
		/**
		 * Left null here; the manager's loadMatForTemplateInfo fills it later from imgName, and
		 * the native tracker receives it by its pointer.
		 */
		public Mat img;
		public String target;
		
		/**
		 * Returns null if any key is missing or malformed; for example "from_center" = "12, -5"
		 * splits on the comma and trims to x=12, y=-5, while "12" alone fails when reading
		 * centerData[1].
		 */
		static public FrameInfo initWithDic(Map<String, Object> dic) {
			FrameInfo self = new FrameInfo();
			try {
				self.fromCenter = new Point();
				String[] centerData = ((String)dic.get("from_center")).split(",");
				self.fromCenter.x = Integer.parseInt(centerData[0].trim());
				self.fromCenter.y = Integer.parseInt(centerData[1].trim());
				
				self.imgName = (String) dic.get("image_path");
				self.target = (String) dic.get("target");
			} catch (Throwable e) {
				self = null;
			}
			return self;
		}
	}
	
	public boolean isLocked;

	public String strThumbName;
	
	public String desc;
	
	/**
	 * The outer list holds the steps in order; each inner list holds at least one FrameInfo, since
	 * empty step lists are not added.
	 */
	public List<List<FrameInfo>> frames;

	int interval;
	String preprocess;
	
	static public StickerTemplateInfo initWithDic(Map<String, Object> dic){
		StickerTemplateInfo self = new StickerTemplateInfo();
		try {
			self.desc = (String) dic.get("name");
			self.strThumbName	= (String) dic.get("thumb");
			// A missing key locks the template; when the key is present, only a value equal to the
			// string "1" locks it, so "0" or any other value unlocks it.
			if (dic.containsKey("isLocked")) {
				self.isLocked = "1".equals(dic.get("isLocked"));
			} else {
				self.isLocked = true;
			}
			// The template with exactly this name is always unlocked, overriding the flag set
			// above.
			if ("自由发挥".equals(self.desc)) {
				self.isLocked = false;
			}
			
			self.frames = new LinkedList<List<FrameInfo>>();
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> frames = (List<Map<String, Object>>) dic.get("frames");
			if (frames != null) {
				for (Map<String, Object> frame : frames) {
					List<FrameInfo> frameInfos = new LinkedList<FrameInfo>();
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> steps = (List<Map<String, Object>>) frame.get("steps");
					
					// A frame without "steps" throws here, and the outer catch then discards the
					// whole template, not just that frame.
					for (Map<String, Object> step : steps) {
						FrameInfo frameInfo = FrameInfo.initWithDic(step);
						if (frameInfo != null) {
							frameInfos.add(frameInfo);
						}
					}
					
					if (frameInfos.size() > 0) {
						self.frames.add(frameInfos);
					}
				}
			}
		} catch (Throwable e) {
			self = null;
		}
		return self;
	}
	
	/**
	 * Returns false on the first missing file, checking the thumbnail first and then every step
	 * image in order; names are joined to FileResorcePath directly.
	 */
	public boolean checkResources() {
		{
			File file = new File(FileResorcePath + strThumbName);
			if (!file.exists()) {
				return false;
			}
		}
		for (int i = 0; i < frames.size(); i++) {
			List<FrameInfo> list = frames.get(i);
			for (int j = 0; j < list.size(); j++) {
				FrameInfo info = list.get(j);
				
				File file = new File(FileResorcePath + info.imgName);
				if (!file.exists()) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Resolves both paths canonically and returns null unless the file lies strictly inside the
	 * template directory; for example "a.png" passes but "../x.png" resolves outside and fails. An
	 * IOException also yields null.
	 */
	private static File resourceFile(String name) {
		try {
			String base = new File(FileResorcePath).getCanonicalPath();
			File file = new File(FileResorcePath + name);
			if (!file.getCanonicalPath().startsWith(base + File.separator)) {
				return null;
			}
			return file;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Files that already exist are not downloaded again; any rejected name or failed download
	 * returns false at once, and files downloaded before that point stay in place.
	 */
	public boolean downloadResource() {
		{
			File file = resourceFile(strThumbName);
			if (file == null) {
				return false;
			}
			if (!file.exists()) {
				boolean succ = FileHelper.download(Util.STICKER_ONLINE_RESOURCE_PATH_URL + strThumbName, file.getAbsolutePath(), null, null);
				if (!succ) {
					return false;
				}
			}
		}
		
		for (int i = 0; i < frames.size(); i++) {
			List<FrameInfo> list = frames.get(i);
			for (int j = 0; j < list.size(); j++) {
				FrameInfo info = list.get(j);
				
				File file = resourceFile(info.imgName);
				if (file == null) {
					return false;
				}
				if (!file.exists())
				{
					boolean succ = FileHelper.download(Util.STICKER_ONLINE_RESOURCE_PATH_URL + info.imgName, file.getAbsolutePath(), null, null);
					if (!succ) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
}
