/*
 * Calls Dictaphone.playRecording on its own thread and logs any exception, keeping playback off
 * the caller's thread.
 */
package com.quabelix.dictaphone;

import com.quabelix.io.LogManager;

final class PlaybackThread extends Thread {
    private Dictaphone owner;

    PlaybackThread(Dictaphone owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            owner.playRecording();
        } catch (Exception e) {
            LogManager.logError(e);
        }
    }
}
