/*
 * A Java front over two native libraries, for panorama rendering and picture stitching, whose
 * public methods mostly pass their arguments straight to a static native method. initRender must
 * come first. It loads the libraries, starts the renderer and the stitching thread, and registers
 * BrinovioCallback. Events from native code then travel through BrinovioCallback to
 * BrinovioCallbackHandlerImpl. That handler updates hasFinishAutoCal and notifies the static
 * sdkCallbacks list. unInitBrinovioRenderSDK removes that handler, clears the singleton and
 * releases the native renderer.
 */
package com.brinovio.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

import com.brinovio.eapilpanorama.dao.BrinovioPanoMarkerDao;
import com.brinovio.eapilpanorama.dao.PlayerMatrixState;

import java.util.ArrayList;
import java.util.List;

public class BrinovioRenderSDK {

	/**
	 * Private, so instances come only from getInstance, getInstace or allocateBrinovioSDK.
	 */
	private BrinovioRenderSDK() {
	}
	
	private static BrinovioRenderSDK instance = null;

	/**
	 * The class object is used as the monitor that guards creation of instance and writes to
	 * hasFinishAutoCal.
	 */
	private static final Object sLock = BrinovioRenderSDK.class;

	/**
	 * This list is static, so listeners stay registered across instances and survive
	 * unInitBrinovioRenderSDK clearing instance.
	 */
	private static List<BrinovioSDKCallback> sdkCallbacks = new ArrayList<BrinovioSDKCallback>();

	/**
	 * If the client didn't use the method: addListener(), then the method:
	 * onAutoCalSuccess() would not be called.
	 * 
	 * @param callback
	 */
	public void addListener(BrinovioSDKCallback callback) {
		// Adding the same listener twice stores it once, so it is not notified twice per event.
		if (!sdkCallbacks.contains(callback)) {
			sdkCallbacks.add(callback);
		}
	}

	public void removeListener(BrinovioSDKCallback callback) {
		if (sdkCallbacks.contains(callback)) {
			sdkCallbacks.remove(callback);
		}
	}

	/**
	 * Shares the instance field with getInstace, so both return the same object until
	 * unInitBrinovioRenderSDK sets it to null.
	 */
	public static BrinovioRenderSDK getInstance() {
		synchronized (sLock) {
			if (null == instance) {
				instance = new BrinovioRenderSDK();
			}
		}
		return instance;
	}

	/**
	 * This read takes no lock, unlike the setter.
	 */
	public boolean isHasFinishAutoCal() {
		return hasFinishAutoCal;
	}

	public void setHasFinishAutoCal(boolean hasFinishAutoCal) {
		synchronized (sLock) {
			this.hasFinishAutoCal = hasFinishAutoCal;
		}
	}
	
	/**
	 * Whether the native libraries were loaded
	 */
	private static volatile boolean mIsLibLoaded = false;

	/**
	 * mIsLibLoaded is set only after both loads return. If either throws UnsatisfiedLinkError, the
	 * flag stays false and the next initRender tries both again.
	 */
	private static void loadLibrariesOnce() {
		if (!mIsLibLoaded) {
			sLocalLibLoader.loadLibrary("eapilautocalibrate");
			sLocalLibLoader.loadLibrary("eapilrender");
			mIsLibLoaded = true;
		}
	}

	/**
	 * System.loadLibrary maps a bare name such as "eapilrender" to the platform file name,
	 * libeapilrender.so on Android.
	 */
	private final static BrinovioLibLoader sLocalLibLoader = new BrinovioLibLoader() {

		@Override
		public void loadLibrary(String libName) throws UnsatisfiedLinkError,
				SecurityException {
			System.loadLibrary(libName);
		}
	};

	/**
	 * The no-argument Handler constructor binds to the Looper of the creating thread. That is the
	 * thread that calls initRender, so that thread must have a Looper, and listener callbacks run
	 * there.
	 */
	private static class BrinovioCallbackHandlerImpl extends Handler {

		public BrinovioCallbackHandlerImpl() {
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BrinovioCallback.BRINOVIO_CALBRATE_SUCCESS:
				// Calibration counts as finished on success and on failure alike. The success case
				// also passes on the JSON string that onEventCallBack put in msg.obj.
				BrinovioRenderSDK.getInstace().setHasFinishAutoCal(true);
				for (BrinovioSDKCallback callback : sdkCallbacks) {
					if (callback != null) {
						callback.onAutoCalSuccess((String) msg.obj);
					}
				}
				break;
			case BrinovioCallback.BRINOVIO_CALBRATE_FAILED:
				BrinovioRenderSDK.getInstace().setHasFinishAutoCal(true);
				for (BrinovioSDKCallback callback : sdkCallbacks) {
					if (callback != null) {
						callback.onAutoCallFailed();
					}
				}
				break;
			// Every listener receives the one DAO object that onMarkerPicCallback built.
			case BrinovioCallback.BRINOVIO_PANO_MARKER_SUCCESS:
				for (BrinovioSDKCallback callback : sdkCallbacks) {
					if (callback != null) {
						callback.onMarkerCallback((BrinovioPanoMarkerDao)msg.obj);
					}
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	/**
	 * The handler in this class calls onAutoCalSuccess, onAutoCallFailed and onMarkerCallback. It
	 * does not call onSaveFileSuccess.
	 */
	public interface BrinovioSDKCallback {
		/**
		 * @param skyTransJSON
		 */
		void onAutoCalSuccess(String skyTransJSON);

		/**
		 * 自动矫正校准参数失败
		 */
		void onAutoCallFailed();
		
		/**
		 * 保存截图成功的回调
		 */
		void onSaveFileSuccess();
		
		/**
		 * 
		 * @param marker
		 */
		void onMarkerCallback(BrinovioPanoMarkerDao marker);
	}

	/**
	 * Starts as true. The handler also sets it to true after each calibration result.
	 */
	private boolean hasFinishAutoCal = true;

	/**
	 * The order matters. Libraries must be loaded before any native call, and the renderer and
	 * stitching thread are set up before the callback is registered, so events arrive only once
	 * both exist.
	 */
	public void initRender() {
		loadLibrariesOnce();
		// 初始化绘制环境
		brinovio_native_EpRendererInit();
		// 拼接线程初始化
		brinovio_native_EpPanoMakerInit();
		// 开始拼接线程
		brinovio_native_EpPanoMakerStratThread();
		// Runs on every call, so each initRender adds one more handler to BrinovioCallback.
		registerCallback();
	}

	/** The handler added by the last initRender; unInitBrinovioRenderSDK removes it. */
	private static BrinovioCallbackHandlerImpl sCallbackHandler = null;

	/**
	 * Hands the BrinovioCallback singleton to native code as the target for its event calls.
	 */
	private static void registerCallback() {
		brinovio_native_EpRegisterCallback(BrinovioCallback.getInstance());
		// Each call adds a new handler object, which is never equal to one already in the list.
		// Calling initRender twice with no unInitBrinovioRenderSDK between therefore delivers every
		// event twice to each listener.
		sCallbackHandler = new BrinovioCallbackHandlerImpl();
		BrinovioCallback.getInstance().addHandler(sCallbackHandler);
	}

	/**
	 * Creates the instance the same lazy way as getInstance, but does not take sLock.
	 */
	private static void allocateBrinovioSDK() {
		if (null == instance) {
			instance = new BrinovioRenderSDK();
		}
	}

	/**
	 * 释放渲染环境
	 * 
	 * @param applicationContext
	 */
	public void unInitBrinovioRenderSDK(Context applicationContext) {
		// Drops the Java instance and the handler added in registerCallback; the native callback
		// registration stays in place, and the next getInstace call creates a new object.
		BrinovioCallback.getInstance().removeHandler(sCallbackHandler);
		// Later calls to getInstance or getInstace build a fresh object. The static listener list
		// and the loaded libraries remain.
		instance = null;
		brinovio_native_EpRendererUnInit();
	}

	/**
	 * Creates the instance at most once under sLock. The callback handler uses this method to
	 * record calibration state.
	 */
	public static BrinovioRenderSDK getInstace() {
		synchronized (sLock) {
			if (null == instance) {
				instance = new BrinovioRenderSDK();
			}
		}
		return instance;
	}

	public void startRender() {
		brinovio_native_EpStartRenderer();
	}

	public void finishRender() {
		brinovio_native_EpFinishRenderer();
	}

	/**
	 * The template path is always loaded with sky model 2.
	 */
	public void setTemplate(String sktPath) {
		// 加载模板
		brinovio_native_EpLoadTemplate(sktPath, 2);
	}

	public void renderPause() {
		brinovio_native_EpRenderPause();
	}

	public void renderResume() {
		brinovio_native_EpRenderResume();
	}

	public void renderButtonDown(int x, int y) {
		brinovio_native_EpOnLButtonDown(x, y);
	}

	public void renderButtonUp() {
		brinovio_native_EpOnLButtonUp();
	}

	public void renderButtonMove(int x, int y) {
		brinovio_native_EpOnMouseMove(x, y);
	}

	public void renderButtonScale(short zDelta) {
		brinovio_native_EpOnMouseWheel(zDelta);
	}

	public void renderRotateVR(float angleRadX, float angleRadY, float angleRadZ) {
		brinovio_native_EpSetRotateVR(angleRadX, angleRadY, angleRadZ);
	}

	/**
	 * A null or empty path raises NullPointerException before native code is reached.
	 */
	public void renderSaveScreenShot(String scrrenshotPath)
			throws NullPointerException {
		if (null == scrrenshotPath || scrrenshotPath.isEmpty()) {
			throw new NullPointerException();
		}
		brinovio_native_EpSaveScreenImage(scrrenshotPath);
	}

	/**
	 * Player types are 0 ball, 1 small planet, 2 wide screen and 3 VR.
	 */
	public void renderBallType() {
		brinovio_native_EpSetPlayerType(0);
	}

	public void renderSmallPlant() {
		brinovio_native_EpSetPlayerType(1);
	}

	/**
	 * Wide screen and VR both set rotate mode 1 before switching type. Ball and small planet leave
	 * the mode as it was.
	 */
	public void renderWideScreen() {
		native_EpSetRotateScreenMode(1);
		brinovio_native_EpSetPlayerType(2);
	}

	public void renderVR() {
		native_EpSetRotateScreenMode(1);
		brinovio_native_EpSetPlayerType(3);
	}

	/**
	 * Only a null array is rejected here. Width and height go to native code unchecked.
	 */
	public void renderTranslateYUVData(byte[] data, int width, int height) {
		if (null == data) {
			throw new NullPointerException();
		}
		brinovio_native_EpTranslateVideoData(data, width, height);
	}

	public void renderTranslateRGBAData(byte[] data, int width, int height) {
		if (null == data) {
			throw new NullPointerException();
		}
		brinovio_native_EpTranslateRGBAData(data, width, height);
	}

	public void renderSetBallPosRange(float fMinDisToEye, float fMaxDisToEye, float fInitDis) {
		brinovio_native_EpSetBallPosRange(fMinDisToEye, fMaxDisToEye, fInitDis);
	}
	
	public void renderSetAdaptationType(int type) {
		brinovio_native_EpSetAdaptationType(type);
	}
	
	public void renderSetShowSubtitleState(boolean isShowSubtitle) {
		brinovio_native_EpSetShowSubtitleState(isShowSubtitle);
	}
	
	public void renderSetSurfaceView(Surface surface) throws NullPointerException {
		if(null == surface) {
			throw new NullPointerException();
		}
		brinovio_native_EpSetNativeWindow(surface);
	}
	
	/**
	 * The object returned by the native method is dropped, so the caller sees only changes made to
	 * the object it passed in.
	 */
	public void getPlayerMatrixState(PlayerMatrixState playerMatrixState) {
		native_EpGetPlayerMatrixState(playerMatrixState);
	}
	
	public void setPlayerMatrixState(PlayerMatrixState playerMatrixState) {
		native_EpSetPlayerMatrixState(playerMatrixState);
	}
	
	public void resetPlayerState() {
		brinovio_native_EpResetPlayState();
	}
	
	public void autoCalibrateTeminateProcess() {
		brinovio_native_EpAutoCalibrateTeminateProcess();
	}
	
	public void autoCalibrateTransData(byte[] data, int width, int height) {
		brinovio_native_EpAutoCalibrateTransData(data, width, height);
	}
	
	/**
	 * 重新设置渲染窗口的大小
	 */
	public void renderSetSurfaceViewSize(int width, int height) {
		brinovio_native_EpSetWindowSize(width, height);
	}
	
	/**
	 * 设置屏幕的旋转方向
	 * @param rotate
	 */
	public void renderSetRotateScreenMode(int rotate) {
		native_EpSetRotateScreenMode(rotate);
	}
	
	/**
	 * initRender already makes this native call and starts the thread. These methods expose the
	 * same stitching steps separately.
	 */
	public void renderPanoMakerInit() {
		brinovio_native_EpPanoMakerInit();
	}
	
	public void renderPanoMakerSetOutputPicture(int width, int height) {
		brinovio_native_EpPanoMakerSetOutputPicture(width, height);
	}
	
	public void renderPanoMakerStratThread() {
		brinovio_native_EpPanoMakerStratThread();
	}
	
	public void renderPanoMakerTransRGBAData(byte[] data, int width, int height) {
		brinovio_native_EpPanoMakerTransRGBAData(data, width, height);
	}
	
	/**
	 * Returns the native result unchanged.
	 */
	public boolean renderPanoMakerQuitThread() {
		return brinovio_native_EpPanoMakerQuitThread();
	}
	
	public void renderAutoBeginProcess() {
		brinovio_native_EpAutoBeginProcess();
	}
	
	/**
	 * Native methods implemented in the libraries loaded by loadLibrariesOnce. Calling any of them
	 * before those loads raises UnsatisfiedLinkError.
	 */
	private static native void native_EpSetRotateScreenMode(int rotate);
	/**
	 * 重新设置渲染窗口的大小
	 */
	private static native void brinovio_native_EpSetWindowSize(int width, int height);
	
	/**
	 * 注册播放器的回调，用于在校准文件计算完成后返回计算结果！
	 */
	private static native void brinovio_native_EpRegisterCallback(
			BrinovioCallback mBrinovioCallback);

	/**
	 * 渲染模组初始化
	 */
	private static native void brinovio_native_EpRendererInit();

	/**
	 * 释放渲染模组
	 */
	private static native void brinovio_native_EpRendererUnInit();
	
	private static native void native_EpSetPlayerMatrixState(PlayerMatrixState playerMatrixState);
	/**
	 * Takes the state object and also returns one. The wrapper above uses only the argument.
	 */
	private static native PlayerMatrixState native_EpGetPlayerMatrixState(PlayerMatrixState playerMatrixState);
	
	private static native void brinovio_native_EpSetShowSubtitleState(boolean isShowSubtitle);
	private static native void brinovio_native_EpResetPlayState();
	private static native void brinovio_native_EpAutoCalibrateTransData(byte[] data, int width, int height);
	private static native void brinovio_native_EpAutoCalibrateTeminateProcess();
	private static native void brinovio_native_EpSetAdaptationType(int type);
	private static native void brinovio_native_EpSetRotateVR(float angleRadX,
			float angleRadY, float angleRadZ);
	private static native void brinovio_native_EpSetNativeWindow(Surface surface);
	private static native void brinovio_native_EpSaveScreenImage(
			String scrrenshotPath);
	private static native void brinovio_native_EpOnMouseWheel(short zDelta);
	private static native void brinovio_native_EpOnMouseMove(int x, int y);
	private static native void brinovio_native_EpOnLButtonUp();
	private static native void brinovio_native_EpOnLButtonDown(int x, int y);
	private static native void brinovio_native_EpLoadTemplate(
			String strSkyTemplate, int skyModel);
	private static native void brinovio_native_EpStartRenderer();

	private static native void brinovio_native_EpTranslateRGBAData(byte[] rgbaData,
			int width, int height);
	
	private static native void brinovio_native_EpTranslateVideoData(byte[] ds_yuv,
			int width, int height);
	private static native void brinovio_native_EpRenderResume();
	private static native void brinovio_native_EpRenderPause();
	private static native void brinovio_native_EpSetBallPosRange(float fMinDisToEye,
			float fMaxDisToEye, float fInitDis);
	private static native void brinovio_native_EpSetPlayerType(int disPlayModel);
	private static native void brinovio_native_EpFinishRenderer();

	// END 渲染部分
	
	// JNI图片拼接模块
	/**
	 * jni拼接线程初始化
	 */
	private static native void brinovio_native_EpPanoMakerInit();
	/**
	 * 设置图片输出大小
	 */
	private static native void brinovio_native_EpPanoMakerSetOutputPicture(int width, int height);
	/**
	 * 开始jni拼接线程
	 */
	private static native void brinovio_native_EpPanoMakerStratThread();
	/**
	 * 停止拼接线程
	 */
	private static native boolean brinovio_native_EpPanoMakerQuitThread();
	/**
	 * 传送RGBA数据
	 */
	private static native void brinovio_native_EpPanoMakerTransRGBAData(byte[] rgbaData, int width, int height);
	/**
	 * Native entry point for renderAutoBeginProcess.
	 */
	private static native void brinovio_native_EpAutoBeginProcess();
}
