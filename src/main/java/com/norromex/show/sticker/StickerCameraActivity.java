/*
 * Runs a camera screen where the user holds a record button to capture face frames decorated with
 * the chosen sticker template, then hands the GIF and thumbnail on for sharing. Preview frames
 * reach onCameraFrame, which passes gray and RGBA mats to the detector while holding the
 * detector's lock, compares the returned frame count with the previous one, and posts FSM actions
 * to a main-thread Handler. Touch, button and dialog handlers feed the same synchronized FSM,
 * which alone changes mStatus. Callers must use the static init, which stores the GIF and
 * thumbnail paths in static fields that onCreate then copies into instance fields and clears. The
 * selected template name lives in CRAZY_INFO preferences, lock flags in LOCK_INFO and gold in
 * MONEY_INFO; onResume builds the detector and starts the camera, and onPause releases both and
 * runs the cancel action unless another screen was opened through setPendingActivity.
 */
package com.norromex.show.sticker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dlnetwork.Beyond;
import com.umeng.analytics.MobclickAgent;
import com.norromex.crazy.R;
import com.norromex.crazy.RemoteManager;
import com.norromex.crazy.Sharing;
import com.norromex.crazy.UIApplication;
import com.norromex.crazy.Util;
import com.norromex.libgif.GifEncoder;
import com.norromex.libview.CustomHorizontalListView;
import com.norromex.show.dal.StickerTemplateInfo;
import com.norromex.show.dal.StickerTemplateManager;
import com.norromex.show.update.YWQCUpdate;
import com.norromex.show.utility.NotificationCenter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

/**
 * As a CvCameraViewListener2, the OpenCV camera view calls onCameraViewStarted, onCameraFrame for
 * each preview frame, and onCameraViewStopped; the frame callback may run off the main thread,
 * which is why it talks to the FSM only through handler messages.
 */
public class StickerCameraActivity extends FragmentActivity implements CvCameraViewListener2 {
	
	//////////////////////////////////////////////////////////////////////
	// FSMs
	//////////////////////////////////////////////////////////////////////
	protected enum FSMAction {
		/**
		 * Sent by the record button's touch listener on ACTION_DOWN and ACTION_UP, and only while
		 * the selected template is unlocked.
		 */
		FSM_ACTION_REC_PRESS,
		FSM_ACTION_REC_RELEASE,
		/**
		 * Posted by onCameraFrame: SUCC when the detector's count moved since the last frame,
		 * FAILED when it stayed the same.
		 */
		FSM_ACTION_GOT_FRAME_WITH_SUCC,
		FSM_ACTION_GOT_FRAME_WITH_FAILED,
		/**
		 * Posted by the "重录" choice in the cancel dialog and after every result for request code
		 * 0.
		 */
		FSM_ACTION_RESRART,
		FSM_ACTION_SAVE,
		FSM_ACTION_CANCEL,
		/**
		 * Posted by onCameraFrame whenever the count equals mMaxFrameCount.
		 */
		FSM_ACTION_VerbFULL,
	};
	/**
	 * Press moves IDLE or PAUSED to RECORDING, release moves RECORDING to PAUSED, a full count
	 * moves to NounFULL, save moves PAUSED or NounFULL to SAVED, and restart returns to IDLE from
	 * any state.
	 */
	protected enum FSMStatus {
		FSM_STATUS_IDLE,
		FSM_STATUS_RECORDING,
		FSM_STATUS_PAUSED,
		FSM_STATUS_SAVED,
		FSM_STATUS_NounFULL,
	};	
	//////////////////////////////////////////////////////////////////////
	// 底部模板列表视图适配器
	public class ItemAdapter extends BaseAdapter {
		/**
		 * When null, getView returns null instead of a row.
		 */
		LayoutInflater mInflater;
		/**
		 * The list passed in is manager.allTemplates itself, so changes the manager makes to it
		 * appear after notifyDataSetChanged.
		 */
		List<StickerTemplateInfo> mItems;
		
		public ItemAdapter(LayoutInflater aInflater, List<StickerTemplateInfo> aItems) {
			mInflater = aInflater;
			mItems = aItems;
		}
		
		public int getCount() {
			// A null list counts as empty, so the list view shows no rows.
			return mItems != null ? mItems.size() : 0;
		}

		public Object getItem(int position) {
			// Returns the position, not the template; callers needing the template read mItems
			// directly.
			return position;
		}

		public long getItemId(int id) {
			return id;
		}

		/**
		 * Inflates a new row on each call and ignores convertView, so every row gets its own click
		 * listener bound to its position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View vi = null;
			if (null != mInflater) {
				final StickerTemplateInfo info = mItems.get(position); 
		        vi = mInflater.inflate(R.layout.sticker_camera_template_item, null);			
		        vi.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Order matters: setSelectedSticker stores the name and sets the record
						// button's look first, then setStickerTemplate swaps the loaded mats; a
						// locked template is still loaded, and the unlock dialog only opens
						// afterwards.
						setSelectedSticker(info.desc);
						setStickerTemplate(mItems.get(position));
						mListView.setFocusIndex(position);
						mAdapter.notifyDataSetChanged();
						if (isLocked(info.desc)) {					
							HashMap options = new HashMap();
							options.put("event", "切换tab");
							Util.Statistic(StickerCameraActivity.this,
									"显示解锁对话框", options, 0);

							UnlockDialog dialog = new UnlockDialog();
							dialog.desc = "切换tab";
							dialog.showDialog(StickerCameraActivity.this).show();
						}
					}
				});
		        ImageView im = (ImageView) vi.findViewById(R.id.imgView);		            
		        if (im != null) {
			        Bitmap bm = null;
					try {
						// decodeFile returns null for a missing file, which clears the image;
						// anything thrown while decoding, such as running out of memory, is caught
						// and the row keeps going without a thumbnail.
						bm = BitmapFactory.decodeFile(Util.mAppPath + "stickers/template/"
								+ info.strThumbName);
						im.setImageBitmap(bm);
					} catch (Throwable e) {
						e.printStackTrace();
					}
		        }
				//锁定图标
				ImageView lockImage = (ImageView)vi.findViewById(R.id.lockView);
				// The lock icon follows the same isLocked rule that the record button uses, so
				// after unLock a notifyDataSetChanged hides it.
				if (isLocked(info.desc)) {
					lockImage.setVisibility(View.VISIBLE);	
				} else {
					lockImage.setVisibility(View.GONE);		
				}
		        
	            TextView text = (TextView) vi.findViewById(R.id.textView);		            
	            text.setText(info.desc);				
			}
	        return vi; 
		}
	}
	//////////////////////////////////////////////////////////////////////
	private static final String  TAG                 = "StickerCamera::Activity";
    /**
     * Filled by inputFrame on each frame; mOutput is the mat handed back to the camera view for
     * drawing, created empty in onCameraViewStarted and released in onCameraViewStopped.
     */
    private Mat                    mRgba;
    private Mat                    mGray;
    private Mat 				   mOutput;
    
    /**
     * Fraction of frame height used as the smallest face size; for a 480-row frame, round(480 *
     * 0.2) = 96 pixels.
     */
    private float                  mRelativeFaceSize = 0.2f;
    /**
     * Zero means not yet computed; onCameraFrame sets it on the first frame whose rounded size is
     * positive.
     */
    private int                    mAbsoluteFaceSize = 0;
    private CameraBridgeViewBase   mOpenCvCameraView;
    private DetectionBasedTracker  mNativeDetector;
    private ItemAdapter			   mAdapter;
    private CustomHorizontalListView mListView;
    private ProgressBar 		   mProgress;
    private Button				   mBtnSwitch;
    private Button				   mBtnRec;
    private Button				   mBtnSave;
    private Button				   mBtnCancel;
    
    /**
     * True selects the front camera and detector orientation 90, false the back camera and 270.
     */
    private boolean 			   mSwitchToFront = true;
    /**
     * Counts consecutive frames without a new capture while recording; the reminder toast fires
     * when it reaches exactly 5.
     */
    private int					   mFailedFrameCount = 0;
    /**
     * Frame count returned by the previous detect call; reset to 0 on restart and cancel.
     */
    private int					   mLastFrame = 0;
    /**
     * Count at which recording is full; progress is 100 * count / 20, so 7 frames show 35 and 20
     * show 100.
     */
    private int					   mMaxFrameCount = 20;
    
    //以下GIF动画相关的内容
    private String				   mGifPath;
    /**
     * Set by init before the activity starts and cleared in onCreate once copied into mGifPath.
     */
    private static String		   static_mGifPath;
    private static String		   static_mThumbPath;
    private String				   mThumbPath;
    /**
     * Set by init and never cleared; passed unchanged to Sharing when saving.
     */
    private static boolean		   static_mFromWeixin;
    private static boolean		   static_mFromApp;
    /**
     * Passed to the detector constructor in initDetector.
     */
    private int					   mOutGifWidth = 150;		//按照此宽度校正输出的GIF大小
    /**
     * Passed to every detect call; 166 ms per frame is about six frames a second.
     */
    private int					   mGifDelayMs = 166;		//GIF每帧延时
    /**
     * Changed only inside FSM, which is synchronized.
     */
    protected FSMStatus            mStatus = FSMStatus.FSM_STATUS_IDLE;
    
    /**
     * Assigned in onCreate; onResume, isLocked and the lookups all rely on it being set.
     */
    protected StickerTemplateManager manager = null;
    /**
     * Kept so that switching templates can free the previous template's mats before loading the
     * next.
     */
    protected StickerTemplateInfo mCurTemplateInfo = null;
    private String				  mStickerSelectedName;
    
    /**
     * Allows one automatic switch to the other camera; onCameraViewStarted clears it once a camera
     * opens.
     */
    protected boolean mLastOpenCameraFailed = false;
    /**
     * Set only by back(); onPause reports result 100 when true and 101 otherwise.
     */
    private boolean mIsFinishedByUser = false;
    
    /**
     * Created during construction on the main thread, so its callback runs there; every message's
     * obj must be an FSMAction.
     */
    protected Handler handler = new Handler( new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			FSM((FSMAction)msg.obj);
			return false;
		}    	
    });
    
    /**
     * Guards the global layout listener so the saved selection is restored only after the first
     * layout.
     */
    private boolean isLoaded = false; // layout是否已经加载过
    
    //打开其他页面标志
    private boolean mPendingStartOtherActivity = false;
    
    //等待框
    private View mWaitLoadingView = null;
    /**
     * Label inside the loading overlay, set to "下载中" while resources download.
     */
    public TextView mWaitingText = null;
    
    // 从README界面传递过来的参数用来保存
    private Bundle bundle = null;
    
    // 网络更新通知
    private Observer mUpdateNoticeObserver = null;
    /**
     * Both observers are kept so onDestroy can remove exactly these instances from the
     * notification center.
     */
    private Observer mUpdateObserver = null;
    
    //GIF编码
    FileOutputStream mGifFos = null;
    GifEncoder mGifEnc = null;
    byte[] mGifBuf = null;

    
    
    /**
     * Synchronized on the activity, so actions from handler messages, UI listeners and
     * onActivityResult run one at a time; RESRART and VerbFULL act in any state, and the others
     * check mStatus first.
     */
    protected synchronized void FSM(FSMAction input) {
		switch (input) {
		case FSM_ACTION_REC_PRESS:
			if (mStatus == FSMStatus.FSM_STATUS_IDLE || mStatus == FSMStatus.FSM_STATUS_PAUSED) {
				// Without a detector, for example after onResume failed to build it, pressing
				// record does nothing.
				if (mNativeDetector == null) break;
				mStatus = FSMStatus.FSM_STATUS_RECORDING;
				mFailedFrameCount = 0;
				mNativeDetector.start();
			}
			break;
		case FSM_ACTION_REC_RELEASE:
			if (mStatus == FSMStatus.FSM_STATUS_RECORDING) {
				if (mNativeDetector == null) break;
				mStatus = FSMStatus.FSM_STATUS_PAUSED;
				mNativeDetector.stop();
			}
			break;
		case FSM_ACTION_GOT_FRAME_WITH_SUCC:
			if (mStatus == FSMStatus.FSM_STATUS_RECORDING) {
				mFailedFrameCount = 0;				
			}
			// The save button appears whenever the count moved, whatever the state, so a recording
			// that has captured at least one frame can be saved.
			mBtnSave.setVisibility(View.VISIBLE);
			break;
		case FSM_ACTION_GOT_FRAME_WITH_FAILED:
			if (mStatus == FSMStatus.FSM_STATUS_RECORDING) {
				mFailedFrameCount++;
				// Testing for exactly 5 shows the toast once per failing streak; a success or a
				// new press resets the counter.
				if (mFailedFrameCount == 5) {
					Toast.makeText(this, "请对准脸部哦！", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case FSM_ACTION_RESRART:
			// Stops and closes the detector's output, then resets the counter and buttons so the
			// next press starts a fresh recording.
			if (mNativeDetector != null) {
				mNativeDetector.stop();
				mNativeDetector.closeFile();
			}
			mLastFrame = 0;
			mBtnSave.setVisibility(View.INVISIBLE);
			mBtnRec.setVisibility(View.VISIBLE);
			mStatus = FSMStatus.FSM_STATUS_IDLE;
			break;
		case FSM_ACTION_SAVE:
			// Saving is allowed only from PAUSED or NounFULL, so a press that is still held cannot
			// save; the detector's file is closed before the paths go to Sharing.
			if (mStatus == FSMStatus.FSM_STATUS_PAUSED || mStatus == FSMStatus.FSM_STATUS_NounFULL) {
				if (mNativeDetector != null) {
					mNativeDetector.closeFile();
				}
				Sharing.initWithGif(this, mGifPath, mThumbPath, bundle, static_mFromWeixin, static_mFromApp);
				mStatus = FSMStatus.FSM_STATUS_SAVED;
			}
			break;
		case FSM_ACTION_CANCEL:
			// 取消分享不会结束程序，状态是SAVED
			if (mStatus != FSMStatus.FSM_STATUS_SAVED) {
				// Leaving without saving stops the detector and deletes both output files.
				if (mNativeDetector != null) {
					mNativeDetector.stop();
					mNativeDetector.closeFile();
				}
				mLastFrame = 0;
				// new File(null) throws NullPointerException when init was never used; the catch
				// ignores that as well as any delete failure.
				try {
					File fileGif = new File(mGifPath);
					fileGif.delete();
					File fileThumb = new File(mThumbPath);
					fileThumb.delete();
				} catch (Throwable t) {}
				// 返回应用程序
				finish();
				// finish() only schedules the close, so the state is still reset here.
				mStatus = FSMStatus.FSM_STATUS_IDLE;
			}
			break;
		case FSM_ACTION_VerbFULL:
			// Stops capture and hides the record button, leaving only save and cancel.
			if (mNativeDetector != null) {
				mNativeDetector.stop();
			}
			mBtnRec.setVisibility(View.INVISIBLE);
			mStatus = FSMStatus.FSM_STATUS_NounFULL;
			break;
		}
	}
    //////////////////////////////////////////////////////////////////////        

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only request code 0 is handled; on RESULT_OK the returned data is forwarded and the
    	// activity finishes, and in every case the FSM restarts so the user can record again.
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == 0) {
    		// 成功的话就结束
    		if (resultCode == RESULT_OK) {
    			if (data != null) {
    				setResult(RESULT_OK, data);
    			} else {
    				setResult(RESULT_OK);
    			}
    			finish();
    		}
    		FSM(FSMAction.FSM_ACTION_RESRART);
    	} 
    }
    
    @Override
	protected void onStart() {
    	super.onStart();
    }
    
    @Override
	protected void onStop() {
    	super.onStop();
    }
        
    /**
     * Builds the detector from the three model paths plus the output width and the paths copied in
     * onCreate; any exception goes to onResume, which picks the dialog to show.
     */
    protected DetectionBasedTracker initDetector(String pathModelFace,String pathModelEyes,String pathModelMouth) throws Exception {
    	return new DetectionBasedTracker(pathModelFace,pathModelEyes,pathModelMouth, mOutGifWidth, mGifPath, mThumbPath);
    }
    
    @Override
    protected void onResume()
    {
        // A new detector is built on every resume because onPause releases the previous one.
        super.onResume();
        MobclickAgent.onResume(this);  // 友盟统计
        
        YWQCUpdate update = new YWQCUpdate(this);
		update.checkUpdate();
		
        Log.i(TAG, "OpenCV loaded successfully");
		// All three model files are read from the template folder under Util.mAppPath.
		String modelConfigDir = Util.mAppPath + "stickers/template/";
        try {
			mNativeDetector = initDetector(
					modelConfigDir + "detector_face.xml",
					modelConfigDir + "detector_eye.xml",
					modelConfigDir + "detector_mouth.xml");        	
        } catch (FileNotFoundException e) {
			// A missing model file shows a retry dialog; the early return leaves the camera
			// disabled until the user leaves.
			new AlertDialog.Builder(StickerCameraActivity.this)
			.setTitle("请您再试一次")
			.setPositiveButton("", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					setResult(RESULT_CANCELED);
			    	// 返回应用程序
					finish();
				}
			})
			.show();
			return;
        }  catch (Exception e) {
        	// Any other failure while building the detector is reported as an unsupported phone,
        	// and the activity is closed from the dialog.
        	new AlertDialog.Builder(StickerCameraActivity.this)
			.setTitle("您的手机不支持表情制作功能~_~")
			.setPositiveButton("", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					setResult(RESULT_CANCELED);
			    	// 返回应用程序
					finish();
				}
			})
			.show();
        	return;
        }

        
        SharedPreferences crazy_info = getSharedPreferences("CRAZY_INFO", 0);
        // Falls back to "流鼻血" when no template was saved yet.
        mStickerSelectedName = crazy_info.getString("LAST_CRAZY_STICKER_NAME", "流鼻血");
        
        // 迁移旧版本的解锁信息
        boolean bUpdated = crazy_info.getBoolean("update_1.2.0", false);
        // The marker is written before the migration loop, so the loop runs only on the first
        // resume that finds it missing.
        if(!bUpdated)
        {
        	crazy_info.edit().putBoolean("update_1.2.0", true).commit();
        }
        
	    if (!bUpdated) {
            // Copies old index-keyed flags into name-keyed ones: if "unlock_3" is stored as false,
            // "lock_" plus the desc of template 3 is written as false, which isLocked reads as
            // unlocked.
            for (int i = 0; i < manager.allTemplates.size(); i++) {
                StickerTemplateInfo sticker_obj = manager.allTemplates.get(i);

                SharedPreferences lock_info = getSharedPreferences("LOCK_INFO", 0);
                String key = String.format("unlock_%d", i);
                boolean value = lock_info.getBoolean(key, true);
                if (!value) {
                	SharedPreferences info = getSharedPreferences("LOCK_INFO", 0);
                	// 把解锁信息保存
                	info.edit().putBoolean("lock_" + sticker_obj.desc, false).commit();
                }
            }
	    }

        SharedPreferences info = getSharedPreferences("CRAZY_INFO", 0);
        StickerTemplateInfo sInfo = getStickerInfoByName(mStickerSelectedName);
        // An unknown saved name falls back to the first template and stores its desc as the new
        // selection.
        if (sInfo == null) {
        	sInfo = manager.allTemplates.get(0);//default
        	mStickerSelectedName = sInfo.desc;
        	info.edit().putString("LAST_CRAZY_STICKER_NAME", mStickerSelectedName).commit();
        }
        // The detector was just built, so setStickerTemplate's null check passes and the template
        // mats load here.
        setStickerTemplate(sInfo);
        mNativeDetector.setOrientation(mSwitchToFront?90:270);
        // Starts the camera; frames begin arriving in onCameraFrame after this.
        mOpenCvCameraView.enableView();
        
        // 检测是否有新的积分墙消息
        UIApplication.checkNewPoint();
        
        RemoteManager.sharedManager().updateConfig();
    }
    
    // 根据名字得到下标
    private int getStickerIndex(String aName) {
    	// Returns the index of the first template whose desc matches, or -1 when none does.
    	for (int i = 0; i < manager.allTemplates.size(); i++) {
    		StickerTemplateInfo sticker_obj = manager.allTemplates.get(i);
    		if (sticker_obj.desc.equals(aName))
    			return i;
    	}
    	return -1;
    }

    // 根据名字获取Sticker Info
    private StickerTemplateInfo getStickerInfoByName (String aName) {
    	// Same search as getStickerIndex but returns the template itself, or null.
    	for (int i = 0; i < manager.allTemplates.size(); i++) {
    		StickerTemplateInfo sticker_obj = manager.allTemplates.get(i);
    		if (sticker_obj.desc.equals(aName))
    			return sticker_obj;
    	}
    	return null;
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
        MobclickAgent.onPause(this);  // 友盟统计

    	if (mNativeDetector != null) {
    		// Releasing under the detector's lock waits for any onCameraFrame call that holds it
    		// to finish first.
    		synchronized( mNativeDetector ) {
    			mNativeDetector.release();
    		}
    	}
    	if (mOpenCvCameraView != null) {
    		mOpenCvCameraView.disableView();
    	}
    	
    	// 告诉调用者这个结果
    	if (mIsFinishedByUser) {
    		// onPause sets the result each time, so the last pause before finishing decides what
    		// the caller receives.
    		setResult(100);
    	} else {
    		setResult(101);
    	}
    	
        // 这里检测是否打开了其他页面  如果打开了，crazy和sticker需要保留
    	if (!mPendingStartOtherActivity)
    		FSM(FSMAction.FSM_ACTION_CANCEL);  
    	mPendingStartOtherActivity = false;
    }
        
	public void setPendingActivity() {
		// Must be called before starting another activity, or the coming onPause will cancel the
		// recording.
		mPendingStartOtherActivity = true;
	}
	
	/**
	 * 启动Activity
	 */
	static public void init(Activity context, String gifPath, String thumbPath, Bundle bundle, boolean fromWeixin, boolean fromApp) {
		// These statics carry the paths and flags to onCreate, since only the bundle travels in
		// the intent.
		static_mGifPath = gifPath;
		static_mThumbPath = thumbPath;
		static_mFromApp = fromApp;
		static_mFromWeixin = fromWeixin;
		
		
	    Intent intent = new Intent(context, StickerCameraActivity.class);
	    if (bundle != null) {
	    	intent.putExtras(bundle);
	    }
	    
	    // Request code 0 is what onActivityResult of the calling activity will see.
	    context.startActivityForResult(intent, 0);
	}
		
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
        // Keeps the screen on while the camera runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        setContentView(R.layout.sticker_camera_layout);

        // 保存从Readme传递过来的参数
        bundle = getIntent().getExtras();

        HashMap map = new HashMap();
        // Reads "1" the first time this screen opens and "0" after, because the value is
        // overwritten right away.
        String first_time = PreferenceManager.getDefaultSharedPreferences(this).getString("STICKER_FIRST_TIME", "1");
        // 设置表情制作首次为否
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("STICKER_FIRST_TIME", "0").commit();
        
        map.put("first_time", first_time);
        Util.Statistic(this, "制作-打开拍摄界面", map, 0);
				
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	//初始化等待画面
    	mWaitLoadingView = inflater.inflate(R.layout.dialog_loading, null);
    	mWaitingText = (TextView)mWaitLoadingView.findViewById(R.id.waitloadingtextview);
    	addContentView(mWaitLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
    	mWaitLoadingView.setVisibility(View.GONE);

    	manager = StickerTemplateManager.sharedManager();
    	
    	NotificationCenter.defaultCenter().addObserver("kOnlineResourceUpdated", mUpdateObserver = new Observer() {
    		public void update(Observable o, Object arg) {
    			// A "success" value of "0" reports success; in either case the overlay is hidden
    			// and the list refreshed.
    			Map data = (Map) arg;
    			String up = (String)data.get("success");
    			if(up!=null && up.equals("0")){
    				Toast.makeText(StickerCameraActivity.this, "下载成功", Toast.LENGTH_SHORT).show();
    			}else{
    				Toast.makeText(StickerCameraActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
    			}
    			mWaitLoadingView.setVisibility(View.GONE);
    			mAdapter.notifyDataSetChanged();
    		}
    	});

    	NotificationCenter.defaultCenter().addObserver("kOnlineUpdateNotice", mUpdateNoticeObserver = new Observer() {
    		public void update(Observable o, Object arg) {
    			// Offers to download new resources; choosing update shows the overlay, which the
    			// kOnlineResourceUpdated observer above hides again.
    			new AlertDialog.Builder(StickerCameraActivity.this)
    			.setInverseBackgroundForced(true)
    			.setTitle("更新")
    			.setMessage("发现新的表情资源，是否更新？")
    			.setNegativeButton("取消",
    					new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton)
    				{

    				}
    			})
    			.setPositiveButton("更新", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int whichButton)
    				{
    					mWaitLoadingView.setVisibility(View.VISIBLE);
    					mWaitingText.setText("下载中");
    					//启动下载
    					manager.downloadResources();
    				}
    			})
    			.create().show();
    		}
    	});		
    	StickerTemplateManager.sharedManager().checkOnlineResources();

        // Copies and clears the statics so a later start without init does not reuse old paths.
        mGifPath = static_mGifPath;
        static_mGifPath = null;
        mThumbPath = static_mThumbPath;
        static_mThumbPath = null;
        mOpenCvCameraView = (CameraBridgeViewBase) findViewById(R.id.sticker_native_surface_view);
        mOpenCvCameraView.setCvCameraViewListener(this);
        
        mAdapter = new ItemAdapter(getLayoutInflater(),
        		manager.allTemplates);
        mListView = (CustomHorizontalListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mProgress = (ProgressBar) findViewById(R.id.progressBar);
        
        mBtnSwitch = (Button) findViewById(R.id.btnSwitch);
        mBtnSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});
        mBtnRec = (Button) findViewById(R.id.btnRec);
        // Press and release drive the FSM only for unlocked templates; returning false lets the
        // click listener below still run.
        mBtnRec.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isLocked(mStickerSelectedName)) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						FSM(FSMAction.FSM_ACTION_REC_PRESS);					
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						FSM(FSMAction.FSM_ACTION_REC_RELEASE);
					}
				}
				return false;
			}
		});
        mBtnRec.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// For a locked template the click opens the unlock dialog instead of recording.
				if (isLocked(mStickerSelectedName)) {					
					HashMap options = new HashMap();
					options.put("event", "点击录制");
					Util.Statistic(StickerCameraActivity.this,
							"显示解锁对话框", options, 0);
					
					UnlockDialog dialog = new UnlockDialog();
					dialog.desc = "录制";
					dialog.showDialog(StickerCameraActivity.this).show();
				}
			}
		});
        mBtnCancel = (Button) findViewById(R.id.btnCancel);
        mBtnCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no frames captured (save still hidden) cancel leaves at once; otherwise the
				// dialog offers exit, stay or re-record.
				if (mBtnSave.getVisibility() == View.INVISIBLE) {
					back();
				} else {
		            new AlertDialog.Builder(StickerCameraActivity.this)
		            .setTitle("")
		            .setPositiveButton("退出", 
		            		new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	back();
		                }
		            })
		            .setNegativeButton("取消", new DialogInterface.OnClickListener() {		            	
		                public void onClick(DialogInterface dialog, int whichButton) {
		                }
		            })
		            .setNeutralButton("重录", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	FSM(FSMAction.FSM_ACTION_RESRART);
		                }
		            })
		            .show();
				}
			}
		});
        mBtnSave = (Button) findViewById(R.id.btnSave);
        mBtnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FSM(FSMAction.FSM_ACTION_SAVE);
			}
		});
        // Hidden until the first frame that advances the count.
        mBtnSave.setVisibility(View.INVISIBLE);
        
        // 赚取金币
        Button makeMoney = (Button)findViewById(R.id.btn_make_money);
        makeMoney.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the pending screen so onPause keeps the recording instead of cancelling.
				StickerCameraActivity.this.setPendingActivity();
				HashMap options = new HashMap();
				options.put("event", "点击赚金币按钮");
				Util.Statistic(StickerCameraActivity.this, 
						"显示赚取金币", options, 0);
				Intent intent = new Intent(StickerCameraActivity.this, MakeMoneyActivity.class);
				startActivity(intent);				
			}
		});

        // 布局完成后恢复上次选中的表情
        mListView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Runs once, after the list first lays out, so focus can be set on a row that
				// exists; an unknown name gives index -1.
				if (!isLoaded) {
					isLoaded = true;
	    	        SharedPreferences info = getSharedPreferences("CRAZY_INFO", 0);
	            	mStickerSelectedName = info.getString("LAST_CRAZY_STICKER_NAME", "流鼻血");
	            	StickerCameraActivity.this.setSelectedSticker(mStickerSelectedName);
	            	mListView.setFocusIndex(getStickerIndex(mStickerSelectedName));
				}
			}
		});
    }

    public void onDestroy() {
    	super.onDestroy();
    	// Removes the same observer instances registered in onCreate.
    	NotificationCenter.defaultCenter().removeObserver("kOnlineResourceUpdated", mUpdateObserver);
    	NotificationCenter.defaultCenter().removeObserver("kOnlineUpdateNotice", mUpdateNoticeObserver);
        mOpenCvCameraView.disableView();
    }
    
    protected void switchCamera() {
    	mSwitchToFront = !mSwitchToFront;
    	// The view is disabled before the camera index changes and enabled again to open the other
    	// camera.
    	mOpenCvCameraView.disableView();
    	if (mSwitchToFront)
    		mOpenCvCameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_FRONT);
    	else
    		mOpenCvCameraView.setCameraIndex(CameraBridgeViewBase.CAMERA_ID_BACK);
		mOpenCvCameraView.enableView();
		if (mNativeDetector != null)
			mNativeDetector.setOrientation(mSwitchToFront?90:270);
    }
    
    public void setStickerTemplate(StickerTemplateInfo info) {
        // Does nothing while there is no detector, so a template picked then is not loaded until
        // onResume runs.
        if (mNativeDetector != null) {
            HashMap params = new HashMap();
            params.put("item", info.desc);
            Util.Statistic(this, "制作-拍摄界面-点击表情", params, 0);
            
    		// 更换模板的时候，如果老图就释放，如果新图就load
    		if (mCurTemplateInfo != null) {
    			// Frees the old template's mats before loading the new one, so only one template's
    			// mats stay loaded.
    			manager.clearMatForTemplateInfo(mCurTemplateInfo);
    		}
    		mCurTemplateInfo = info;
    		manager.loadMatForTemplateInfo(info);
        	// Set under the detector's lock so a frame being processed never sees the template
        	// change partway.
        	synchronized( mNativeDetector ) {
        		mNativeDetector.setStickerTemplate(info);
        	}
        }
    }

    	
    
    public void onCameraOpenFailed() {
    	//如果前置打开失败，就自动像后置
    	if (!mLastOpenCameraFailed) {
    		mLastOpenCameraFailed = true;
    		switchCamera();
    	} else {
	    	new AlertDialog.Builder(StickerCameraActivity.this)
			.setInverseBackgroundForced(true)
			.setTitle("启动摄像头失败~_~")
			.setMessage("如果您的手机有摄像头，您可以在各应用市场评论我们的应用，并把手机型号反馈给我们，小编会全力开发支持您的手机!")
			.setPositiveButton("确定", 
	    			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton)
	    		{
	    			setResult(RESULT_CANCELED);
			    	// 返回应用程序	    			
	    			finish();
	    		}})
	    	.create().show();
    	}
    }
    
    public void onCameraViewStarted(int width, int height) {
    	// A camera that starts clears the failure flag, so a later failure again gets one
    	// automatic switch.
    	mLastOpenCameraFailed = false;
        mGray = new Mat();
        mRgba = new Mat();
        mOutput = new Mat();
    }

    public void onCameraViewStopped() {
        // Each mat is null-checked since the view may stop before it ever started.
        if (mGray != null)
            mGray.release();
        if (mRgba != null)
            mRgba.release();
        if (mOutput != null)
        	mOutput.release();        
    }

    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
        // Without a detector the frame is not processed and mOutput is returned as is.
        if (mNativeDetector == null) {
        	return mOutput;
        } else {
        	synchronized( mNativeDetector ) {
        		mRgba = inputFrame.rgba();
        		mGray = inputFrame.gray();
        		
        		// With 480 rows, round(96.0) = 96 becomes the minimum face size; frames of 2 rows
        		// or fewer round to 0, leaving the size uncomputed.
        		if (mAbsoluteFaceSize == 0) {
        			int height = mGray.rows();
        			if (Math.round(height * mRelativeFaceSize) > 0) {
        				mAbsoluteFaceSize = Math.round(height * mRelativeFaceSize);
        			}
        			mNativeDetector.setMinFaceSize(mAbsoluteFaceSize);
        		}
            
        		MatOfRect faces = new MatOfRect();
        		int curFrame = 0;
        		if (mNativeDetector != null)
        			curFrame = mNativeDetector.detect(mGray, mRgba, mOutput, faces, mGifDelayMs);
        		
        		// An unchanged count such as 3 then 3 posts FAILED, while 3 then 4 posts SUCC;
        		// outside recording the FSM ignores FAILED.
        		if (mLastFrame == curFrame) {
        			Message msg = handler.obtainMessage();
        			msg.obj = FSMAction.FSM_ACTION_GOT_FRAME_WITH_FAILED;
        			handler.sendMessage(msg);
        		} else {
        			Message msg = handler.obtainMessage();
        			msg.obj = FSMAction.FSM_ACTION_GOT_FRAME_WITH_SUCC;
        			handler.sendMessage(msg);
        		}
        		mLastFrame = curFrame;
        		mProgress.setProgress(100*curFrame/mMaxFrameCount);
        		// Posted on every frame whose count equals 20, not only the first.
        		if (curFrame == mMaxFrameCount) {
        			Message msg = handler.obtainMessage();
        			msg.obj = FSMAction.FSM_ACTION_VerbFULL;
        			handler.sendMessage(msg);        			
        		}
        	}
        	return mOutput;
        }
    }
	    
    public void gifInit(String fileName) {
    	// If the file cannot be opened, a toast is shown and the encoder stays null.
    	try {
			mGifFos = new FileOutputStream(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(this, "错误：无法写入临时文件", Toast.LENGTH_LONG).show();
			return;
		}
		mGifEnc = new GifEncoder();
		mGifEnc.setDelay(100);
		// A repeat value of 0 makes the GIF loop forever; every frame gets a 100 ms delay.
		mGifEnc.setRepeat(0);
		mGifEnc.start(mGifFos);
    }
    public void gifAddFrame(Mat frameRgba) {
    	if (mGifBuf == null) {
    		// Sized once from the first frame at 4 bytes per pixel, so a 150 x 200 RGBA frame
    		// needs 120000 bytes; later frames must have the same size.
    		mGifBuf = new byte[(int) (frameRgba.size().width*frameRgba.size().height)*4]; 
    	}
		frameRgba.get(0, 0, mGifBuf);
		mGifEnc.addFrame(mGifBuf, (int) frameRgba.size().width, (int) frameRgba.size().height);
    }
    public void gifClose() {
		// finish writes the end of the GIF before the stream closes; the fields are then cleared
		// so the next gifInit starts with a new buffer.
		mGifEnc.finish();
		try {
			mGifFos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mGifEnc = null;
		mGifFos = null;
		mGifBuf = null;    	
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key is consumed and handled like the cancel button's direct exit.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		back();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    private void back() {
    	// 设置主动由用户取消
    	this.mIsFinishedByUser = true;	
    	setResult(100);       	
    	FSM(FSMAction.FSM_ACTION_CANCEL);
    }
    
    /**
     * A name that matches no template is not locked. When offers are off, only "无奈" can be locked. Otherwise only
     * templates flagged isLocked can be. In both cases the stored "lock_" entry decides, and it
     * defaults to locked.
     */
    public boolean isLocked(String name) {
    	StickerTemplateInfo sticker_obj = getStickerInfoByName(name);
    	// With no templates (e.g. cleared for a missing engine) the restored name matches none.
    	if (sticker_obj == null)
    		return false;
    	
    	if (!RemoteManager.sharedManager().showOffer()) {
    		if (!sticker_obj.desc.equals("无奈"))
    			return false;
    		SharedPreferences info = getSharedPreferences("LOCK_INFO", 0);
    		String key = "lock_" + sticker_obj.desc;
    		boolean locked = info.getBoolean(key, true);
    		return locked;
    	}

    	if (!sticker_obj.isLocked)
    		return false;

    	SharedPreferences info = getSharedPreferences("LOCK_INFO", 0);
    	String key = "lock_" + sticker_obj.desc;
    	boolean yet = info.getBoolean(key, true);
    	return yet;
    }

    public void unLock(String name) {
    	// An empty or null name is ignored; otherwise "lock_" plus the name is stored as false,
    	// which isLocked reads as unlocked.
    	if (name == null || name.length() == 0)
    		return;
    	
    	SharedPreferences info = getSharedPreferences("LOCK_INFO", 0);
    	
    	String key = "lock_" + name;
    	info.edit().putBoolean(key, false).commit();

    	HashMap params = new HashMap();
    	params.put("sticker_index", name);
    	Util.Statistic(this, "make_sticker_unlock", params, 0);
    	
    	// Assumes the unlocked name is the current selection and resets the record button to its
    	// shooting look.
    	mBtnRec.setBackgroundResource(R.drawable.btn_shooter_selector);
    	mAdapter.notifyDataSetChanged();
    }
    
    public void setSelectedSticker(String name) {
    	SharedPreferences info = getSharedPreferences("CRAZY_INFO", 0);
    	// Persists the selection at once, so onResume and the layout listener restore it after a
    	// restart.
    	mStickerSelectedName = name;
    	Log.v("put tag", name);
    	info.edit().putString("LAST_CRAZY_STICKER_NAME", name).commit();
    	if (isLocked(mStickerSelectedName)) {
			mBtnRec.setBackgroundResource(R.drawable.btn_sticker_unlock_selector);
    	} else {
			mBtnRec.setBackgroundResource(R.drawable.btn_shooter_selector);
    	}
    }
    
 /**
  * desc names where the dialog was opened from and is sent with the statistics events.
  */
 private class UnlockDialog {
		public String desc = "";
		
		public Dialog showDialog(Context context) {
	    	final Dialog dialog;	    
			// Builds the dialog without showing it; callers call show on the result.
			View alertView = LayoutInflater.from(context).inflate(R.layout.alert_sticker_unlock, null);
			
			TextView hintTextView = (TextView)alertView.findViewById(R.id.hint);
			Button btnUnLock = (Button)alertView.findViewById(R.id.btn_unlock);
	    	Button btnGetMoney = (Button)alertView.findViewById(R.id.btn_get_money);
	    	Button btnCancel = (Button)alertView.findViewById(R.id.btn_cancel);
	    	Builder builder = new AlertDialog.Builder(context);	    	
	    	builder.setView(alertView);
	    	dialog = builder.create();
	    	dialog.setTitle(R.string.sticker_unlock);
	    	builder.setCancelable(true);
	    	
	        SharedPreferences info = getSharedPreferences("MONEY_INFO", 0);
	        // The hint shows the gold balance read when the dialog is built.
	        int gold = info.getInt("gold", 0);
	    	String hint = String.format(context.getResources().getString(R.string.sticker_hint), gold);
	        hintTextView.setText(hint);
	    	
	    	btnUnLock.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences info = getSharedPreferences("MONEY_INFO", 0);
			        int gold = info.getInt("gold", 0);
					// Unlocking costs 200 gold: with 250 the balance drops to 50 and the current
					// selection unlocks; with 150 a second dialog offers ways to earn gold.
					if (gold >= 200) {
						info.edit().putInt("gold", gold - 200).commit();
						StickerCameraActivity.this.unLock(mStickerSelectedName);
					} else {
						DialogInterface.OnClickListener confirmEvent = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Marks the pending screen before leaving so onPause keeps the
								// recording.
								StickerCameraActivity.this.setPendingActivity();
								// When offers are on, the offer wall from Beyond opens; otherwise
								// MakeMoneyActivity starts.
								if (RemoteManager.sharedManager().showOffer()) {
									HashMap options = new HashMap();
									options.put("event", "点击解锁对话框中获取金币");									
									options.put("status", desc);
									Util.Statistic(StickerCameraActivity.this, 
											"显示积分墙", options, 0);
									Beyond.showOffers(StickerCameraActivity.this);
								} else {
									HashMap options = new HashMap();
									options.put("event", "点击解锁对话框中获取金币");									
									options.put("status", desc);
									Util.Statistic(StickerCameraActivity.this, 
											"显示赚取金币", options, 0);
									Intent intent = new Intent(StickerCameraActivity.this, MakeMoneyActivity.class);
									startActivity(intent);				
								}						
							}
						};
						new AlertDialog.Builder(StickerCameraActivity.this)
						.setMessage(R.string.sticker_hint2)
						.setPositiveButton(R.string.to_get, confirmEvent)
						.setNegativeButton(R.string.app_cancel, null)
						.show();
					}
					// The unlock dialog closes in both branches, even while the second dialog is
					// still up.
					dialog.dismiss();
				}
			});
	    	btnGetMoney.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same routing as the earn-gold confirmation above, without asking first.
					StickerCameraActivity.this.setPendingActivity();
					if (RemoteManager.sharedManager().showOffer()) {
						HashMap options = new HashMap();
						options.put("event", "点击解锁对话框中获取金币");									
						options.put("status", desc);
						Util.Statistic(StickerCameraActivity.this, 
								"显示积分墙", options, 0);
						Beyond.showOffers(StickerCameraActivity.this);
					} else {
						HashMap options = new HashMap();
						options.put("event", "点击解锁对话框中获取金币");									
						options.put("status", desc);
						Util.Statistic(StickerCameraActivity.this, 
								"显示赚取金币", options, 0);
						Intent intent = new Intent(StickerCameraActivity.this, MakeMoneyActivity.class);
						startActivity(intent);				
					}				
					dialog.dismiss();
				}
			});
	    	btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	    	return dialog;
		}
    }
}
