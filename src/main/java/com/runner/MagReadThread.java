package com.runner;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

/**
 * Polls the reader for a swipe about once a second, as IccReadThread does for a chip card. It
 * sends the track text with what=2, or a message with what=0 when none comes within
 * A920Utils.limitTime.
 */
class MagReadThread extends Thread {

    @Override
    public void run() {
        super.run();
        long threadCycleCnt = 0;
        while (!Thread.interrupted()) {
            try {
                if (MagTest.getInstance().isSwiped()) {
                    String track = MagTest.getInstance().read();
                    if (track == null) {
                        Log.e("MAG", "read mag card no response");
                        return;
                    }
                    Message msg = Message.obtain();
                    msg.what = 2;
                    msg.obj = track;
                    A920Utils.handler.sendMessage(msg);
                    return;
                }
                if (threadCycleCnt >= A920Utils.limitTime) {
                    Message.obtain(A920Utils.handler, 0, "Cartão não detectado.").sendToTarget();
                    return;
                }
                threadCycleCnt += 1000;
                SystemClock.sleep(1000);
            } catch (Exception err) {
                Log.e("MAG", "Mag Erro: " + err.getMessage());
                return;
            }
        }
    }
}
