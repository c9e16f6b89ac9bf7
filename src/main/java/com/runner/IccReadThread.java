/*
 * Polls a chip card in slot 0 about once a second on its own thread and reports through
 * A920Utils.handler. A reply of what 1 carries the card's ATR as spaced hex. A reply of what 0
 * carries a message, sent when the card gives no ATR or when no card appears within
 * A920Utils.limitTime milliseconds. Every outcome that sends a message ends the thread.
 */
package com.runner;

import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

class IccReadThread extends Thread {

    @Override
    public void run() {
        super.run();
        long threadCycleCnt = 0;
        // Interrupting the thread stops the loop only at the next check, because SystemClock.sleep
        // keeps sleeping and only leaves the interrupt flag set.
        while (!Thread.interrupted()) {
            try {
                boolean iccState = IccTest.getInstance().detect((byte) 0);
                Log.d("THREAD", "Thread was called "+String.valueOf(threadCycleCnt));
                if(iccState) {
                    Log.d("THREAD", "Cartao detectado");
                    byte[] atr = IccTest.getInstance().init((byte) 0);
                    // A null ATR ends the thread with a failure message to the handler.
                    if (atr == null) {
                        Log.e("ICC", "init ic card no response");
                        android.os.Message.obtain(A920Utils.handler, 0, "Cartão sem resposta.").sendToTarget();
                        return;
                    }
                    String cartNumber =  convertByteToString(atr);
                    IccTest.getInstance().close((byte) 0);
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = cartNumber;
                    A920Utils.handler.sendMessage(msg);
                    return;
                }else{
                    // The counter grows by 1000 per empty poll. With limitTime 5000, the sixth
                    // detection that finds no card (after about five seconds) sends the failure
                    // message.
                    if(threadCycleCnt >= A920Utils.limitTime) {
                        android.os.Message msg = android.os.Message.obtain(A920Utils.handler, 0, "Cartão não detectado.");
                        msg.sendToTarget();
                        return;
                    }
                    // not check status too busy
                    threadCycleCnt += 1000;
                    SystemClock.sleep(1000);
                }
            }catch (Exception err){
                // After an exception the loop polls again at once, without sleeping or adding to
                // the counter.
                Log.e("ICC", "Icc Erro: "+ err.getMessage());
            }
        }
    }

    private String convertByteToString(byte[] apduSend){

        StringBuilder sb = new StringBuilder();
        for(byte singbyte : apduSend){
            // Each byte becomes two uppercase hex digits followed by a space. For example, bytes
            // 0x3B and 0x6F give "3B 6F ".
            sb.append(String.format("%02X", singbyte));
            sb.append(" ");
        }
        return sb.toString();
    }
}
