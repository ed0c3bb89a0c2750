package com.cyderel.retroarcades3;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's SoundPool as Robolectric gives it, with what its native part leaves out: a new
 * stream ID for every play and a record of the streams stopped.
 */
@Implements(SoundPool.class)
public class ShadowSoundPoolStreams extends ShadowSoundPool {
    static final List<Integer> stopped = new ArrayList<>();
    private int streams;

    @Implementation
    @Override
    protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
        return ++streams;
    }

    @Implementation
    protected void stop(int streamID) {
        stopped.add(streamID);
    }
}
