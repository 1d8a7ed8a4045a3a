// Stand-in for the native library platinum-jni behind UPnP (a UPnP/DLNA control point with a
// media server of the phone's own) and for the TVs it talks to: a Robolectric shadow of UPnP,
// registered in robolectric.properties, that skips System.loadLibrary and implements the natives.
// The TVs found are plain stand-ins named by the setting -Drenderers="Name 1,Name 2".
package com.velrevo.platinum;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UPnP.class)
public class ShadowUPnP {

    /** Transport states that GetLastTransportState answers. */
    public static final int STATE_STOPPED = 1;
    public static final int STATE_PLAYING = 3;
    /** Bits of GetCurrentTransportActions. */
    public static final int ACTION_PLAY = 1;
    public static final int ACTION_STOP = 2;

    /** A TV on the network. */
    static class Renderer {
        final String name;
        String opened;
        boolean playing;

        Renderer(String name) {
            this.name = name;
        }
    }

    /** The state of one native instance, kept for the handle that _init returns. */
    static class Stack {
        boolean started;
        boolean serverAdded;
        boolean serverSelected;
        /** The TVs on the network, as this instance has met them. */
        final Map<String, Renderer> network = new HashMap<String, Renderer>();
        final List<Renderer> found = new ArrayList<Renderer>();
        Renderer selected;
    }

    private static final Map<Long, Stack> STACKS = new HashMap<Long, Stack>();
    private static long sNextHandle = 1;

    @Implementation
    protected static void __staticInitializer__() {
        // System.loadLibrary("platinum-jni") is skipped: this class stands in for it.
    }

    @Implementation
    protected static synchronized long _init() {
        STACKS.put(sNextHandle, new Stack());
        return sNextHandle++;
    }

    @Implementation
    protected static synchronized int _start(long cSelf) {
        STACKS.get(cSelf).started = true;
        return 0;
    }

    @Implementation
    protected static synchronized int _stop(long cSelf) {
        STACKS.get(cSelf).started = false;
        return 0;
    }

    @Implementation
    protected static synchronized int _addServer(long cSelf) {
        STACKS.get(cSelf).serverAdded = true;
        return 0;
    }

    @Implementation
    protected static synchronized int _removeServer(long cSelf) {
        final Stack s = STACKS.get(cSelf);
        s.serverAdded = false;
        s.serverSelected = false;
        return 0;
    }

    @Implementation
    protected static synchronized int _setms(long cSelf) {
        final Stack s = STACKS.get(cSelf);
        s.serverSelected = s.serverAdded;
        return s.serverSelected ? 0 : -1;
    }

    @Implementation
    protected static synchronized int _checkCurrentServer(long cSelf) {
        return STACKS.get(cSelf).serverSelected ? 1 : 0;
    }

    /** Finds the TVs that -Drenderers names, while the stack runs. */
    @Implementation
    protected static synchronized int _obtainRendererList(long cSelf) {
        final Stack s = STACKS.get(cSelf);
        UPnP.ClearRendererString();
        s.found.clear();
        final String names = System.getProperty("renderers", "");
        for (String name : names.split(",")) {
            name = name.trim();
            if (s.started && !name.isEmpty()) {
                if (!s.network.containsKey(name)) {
                    s.network.put(name, new Renderer(name));
                }
                s.found.add(s.network.get(name));
                UPnP.AddRendererString(name);
            }
        }
        return s.found.size();
    }

    /** Selects a TV by its row in the device dialog: 1 is the first TV found. */
    @Implementation
    protected static synchronized int _setmr(long cSelf, int id) {
        final Stack s = STACKS.get(cSelf);
        if (id < 1 || id > s.found.size()) {
            return -1;
        }
        s.selected = s.found.get(id - 1);
        return 0;
    }

    @Implementation
    protected static synchronized int _checkCurrentRenderer(long cSelf) {
        return STACKS.get(cSelf).selected != null ? 1 : 0;
    }

    /** The media server shares the file (as an entry of UPnP.ImagesList) and the TV opens it. */
    @Implementation
    protected static synchronized int _mediaopenfile(long cSelf, String path) {
        if (!STACKS.get(cSelf).serverSelected || !new File(path).canRead()) {
            return -1;
        }
        if (!UPnP.ImagesList.contains(path)) {
            UPnP.AddImageString(path);
        }
        return _mediaopen(cSelf, UPnP.ImagesList.indexOf(path));
    }

    /** The selected TV opens entry id of the media server's UPnP.ImagesList. */
    @Implementation
    protected static synchronized int _mediaopen(long cSelf, int id) {
        final Renderer r = STACKS.get(cSelf).selected;
        if (r == null || id < 0 || id >= UPnP.ImagesList.size()) {
            return -1;
        }
        r.opened = UPnP.ImagesList.get(id);
        r.playing = false;
        return 0;
    }

    /** The TV fetches what it opened from the media server and shows it. */
    @Implementation
    protected static synchronized int _mediaplay(long cSelf) {
        final Renderer r = STACKS.get(cSelf).selected;
        if (r == null || r.opened == null || !new File(r.opened).canRead()) {
            return -1;
        }
        r.playing = true;
        // What the TV shows, in the log under the tag "TV".
        android.util.Log.i("TV", r.name + " shows " + r.opened);
        return 0;
    }

    @Implementation
    protected static synchronized int _mediastop(long cSelf) {
        final Renderer r = STACKS.get(cSelf).selected;
        if (r == null) {
            return -1;
        }
        r.playing = false;
        return 0;
    }

    @Implementation
    protected static synchronized int _GetLastTransportState(long cSelf) {
        final Renderer r = STACKS.get(cSelf).selected;
        return r != null && r.playing ? STATE_PLAYING : STATE_STOPPED;
    }

    @Implementation
    protected static synchronized int _GetCurrentTransportActions(long cSelf) {
        final Renderer r = STACKS.get(cSelf).selected;
        if (r == null || r.opened == null) {
            return 0;
        }
        return r.playing ? ACTION_STOP : ACTION_PLAY;
    }
}
