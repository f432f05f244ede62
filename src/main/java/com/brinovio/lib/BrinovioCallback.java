/*
 * Passes events raised outside Java (calibration results and finished marker pictures) on to every
 * registered Android Handler as Messages, so each event is handled on that handler's own thread.
 * The singleton keeps one shared handler list. Handlers must be added before an event fires, or
 * they miss it.
 */
package com.brinovio.lib;

import android.os.Handler;
import android.os.Message;

import com.brinovio.eapilpanorama.dao.BrinovioPanoMarkerDao;

import java.util.ArrayList;

public class BrinovioCallback {
	/**
	 * 初始化校准成功标志
	 */
	public static final int BRINOVIO_CALBRATE_SUCCESS = 10000;
	/**
	 * 初始化校准失败标志
	 */
	public static final int BRINOVIO_CALBRATE_FAILED = 10001;
	/**
	 * Event id for a finished marker picture; msg.obj then holds a BrinovioPanoMarkerDao.
	 */
	public static final int BRINOVIO_PANO_MARKER_SUCCESS = 10003;
	
	private static BrinovioCallback mInstance = null;

	/**
	 * Handlers in the order they were added. Each event is sent to them in that order.
	 */
	private ArrayList<Handler> mEventHandler = new ArrayList<Handler>();

	public static BrinovioCallback getInstance() {
		if (null == mInstance) {
			mInstance = new BrinovioCallback();
		}
		return mInstance;
	}
	
	/**
	 * contains compares with equals, and Handler keeps Object identity, so only the very same
	 * handler object is skipped.
	 */
	public void addHandler(Handler handler) {
		if (!mEventHandler.contains(handler)) {
			mEventHandler.add(handler);
		}
	}

	public void removeHandler(Handler handler) {
		mEventHandler.remove(handler);
	}
	
	public void onEventCallBack(int eventId, String skyTransJSON)
    {
    	// Only calibration success puts skyTransJSON into msg.obj; other events carry just the event id.
    	if(eventId == BRINOVIO_CALBRATE_SUCCESS) {
    		for(int i=0;i<mEventHandler.size();i++)
    		{
    			// Each handler needs its own Message, because a Message that has been sent cannot
    			// be queued a second time.
    			Message msg = Message.obtain();
    			msg.what= eventId;
    			msg.obj = skyTransJSON;
    			mEventHandler.get(i).sendMessage(msg);
    		}
    	}else {
    		for(int i=0;i<mEventHandler.size();i++)
    		{
    			Message msg = Message.obtain();
    			msg.what= eventId;
    			mEventHandler.get(i).sendMessage(msg);
    		}
    	}
    }
	
	/**
	 * Wraps the raw picture and its size in one object before it is handed out.
	 */
	public void onMarkerPicCallback(byte[] picData, int width, int height) {
		BrinovioPanoMarkerDao marker = new BrinovioPanoMarkerDao();
		marker.setRgbaData(picData);
		marker.setWidth(width);
		marker.setHeight(height);
		for(int i = 0; i < mEventHandler.size(); i ++) {
			Message msg = Message.obtain();
			msg.what = BRINOVIO_PANO_MARKER_SUCCESS;
			// Every handler receives the same BrinovioPanoMarkerDao instance, so changes made by one
			// handler are seen by the others.
			msg.obj = marker;
			mEventHandler.get(i).sendMessage(msg);
		}
	}
}
