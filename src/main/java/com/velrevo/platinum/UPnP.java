/*
 * Wraps a native UPnP object from the platinum-jni library. The constructor creates it through
 * _init and keeps the returned handle in cSelf. Each instance method passes that handle, plus any
 * arguments, to a static native call and returns its int result unchanged. RendererList and
 * ImagesList are static, so all instances share them.
 */
package com.velrevo.platinum;

import java.util.ArrayList;

public class UPnP {

	static {
		// Runs once, when the class is first initialized, so the library is present before _init
		// or any other native method is bound.
		System.loadLibrary("platinum-jni");
	}

	/**
	 * Opaque handle from _init, passed as the first argument to every native call.
	 */
	private final long cSelf;

	public UPnP() {
		// Both shared lists are replaced before _init runs, so constructing another UPnP discards
		// entries gathered for an earlier instance.
		RendererList = new ArrayList<String>();
		ImagesList = new ArrayList<String>();
		cSelf = _init();
	}

	public int start() {
		return _start(cSelf);
	}

	public int stop() {
		return _stop(cSelf);
	}

	public int setms() {
		return _setms(cSelf);
	}

	public int setmr(int id) {
		return _setmr(cSelf, id);
	}

	public int media_openfile(String path) {
		return _mediaopenfile(cSelf, path);
	}

	public int media_open(int id) {
		return _mediaopen(cSelf, id);
	}

	public int media_play() {
		return _mediaplay(cSelf);
	}

	public int media_stop() {
		return _mediastop(cSelf);
	}

	public int iObtainRendererList() {
		return _obtainRendererList(cSelf);
	}

	public int icheckCurrentRenderer() {
		return _checkCurrentRenderer(cSelf);
	}

	public int icheckCurrentServer() {
		return _checkCurrentServer(cSelf);
	}

	public static void AddImageString(String s) {
		ImagesList.add(s);
	}

	/**
	 * RendererList can be cleared and refilled, while ImagesList only grows, since nothing here
	 * clears it.
	 */
	public static void ClearRendererString() {
		RendererList.clear();
	}

	public static void AddRendererString(String s) {
		RendererList.add(s);
	}

	public int GetLastTransportState() {
		return _GetLastTransportState(cSelf);
	}

	public int GetCurrentTransportActions() {
		return _GetCurrentTransportActions(cSelf);
	}

	public int AddServer() {
		return _addServer(cSelf);
	}

	public int RemoveServer() {
		return _removeServer(cSelf);
	}

	private static native long _init();

	private static native int _start(long cSelf);

	private static native int _stop(long cSelf);

	private static native int _setms(long cSelf);

	private static native int _setmr(long cSelf, int id);

	private static native int _mediaopenfile(long cSelf, String path);

	private static native int _mediaopen(long cSelf, int id);

	private static native int _mediaplay(long cSelf);

	private static native int _mediastop(long cSelf);

	private static native int _obtainRendererList(long cSelf);

	private static native int _checkCurrentRenderer(long cSelf);

	private static native int _checkCurrentServer(long cSelf);

	private static native int _GetLastTransportState(long cSelf);

	private static native int _GetCurrentTransportActions(long cSelf);

	private static native int _addServer(long cSelf);

	private static native int _removeServer(long cSelf);

	public static ArrayList<String> RendererList;

	public static ArrayList<String> ImagesList;

}
