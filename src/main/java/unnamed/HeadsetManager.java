/*
 * Ties an AudioModem to the wired headset jack. start() registers for headset-plug and
 * becoming-noisy broadcasts and starts the modem's volume raise, recording and playback; stop()
 * undoes all of it. Decoded frames reach the HeadsetListener through modemListener, and write()
 * queues one frame for the modem to play. When audio becomes noisy everything stops, and start()
 * must be called again to resume.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

public final class HeadsetManager {
    private HeadsetListener listener;
    private Context context;
    private Handler handler = new Handler();
    private AudioModem modem;

    public HeadsetManager(Context context) {
        this.context = context;

        this.modem = new AudioModem(context); 
        this.modem.setFrameListener(this.modemListener);
    } 

    public final void setListener(HeadsetListener listener) {
        this.listener = listener;
    }

    public final void start() {
        // Calling stop() first lets start() be repeated without registering twice; stop()'s try
        // blocks swallow the IllegalArgumentException thrown when a receiver is not registered.
        this.stop();
              
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        this.context.registerReceiver(this.noisyReceiver, filter);
       
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        this.context.registerReceiver(this.headsetReceiver, intentFilter);  
        
        this.modem.startVolumeUp();
        this.modem.startRecording();
        this.modem.startPlayback();
    }

    public final void stop() {
        try {
            context.unregisterReceiver(this.noisyReceiver);
        } catch(Exception e) {            
        }
        try {
            context.unregisterReceiver(this.headsetReceiver);
        } catch(Exception e) {            
        }
        
        this.modem.stopVolumeUp();
        this.modem.stopRecording();
        this.modem.stopPlayback();
    }

    public final void write(byte[] buffer) {
        // Only stores the frame; the modem's playback thread sends it, and a later write before
        // then replaces it.
        this.modem.queueFrame(buffer);
    }

    public final boolean isHeadsetPlugged() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);  
        return audio.isWiredHeadsetOn();
    }
    
    private AudioModem.FrameListener modemListener = new AudioModem.FrameListener() {
        public final void onFrame(byte[] frame) {
            if(listener != null) {
                listener.onData(frame);
            }            
        }
    };

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
             String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // Extra "state" is 1 when plugged and 0 when unplugged; the listener is told only
                // if AudioManager also reports a wired headset.
                int state = intent.getIntExtra("state", -1);
                 switch (state) {
                     case 1:
                         if (isHeadsetPlugged() && listener != null) {
                            listener.onHeadsetPlugged();
                         }
                         break;
                     case 0:
                         break;
                 }
            }
        }    
    };

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // stop() also unregisters this receiver, so no further noisy or plug events arrive
                // until start(); the listener is told only if a wired headset still reports as on.
                stop();
                if(isHeadsetPlugged()) {
                    if(listener != null) {
                        listener.onBecomingNoisy();
                    }
                }
            }
        }
    };

    public interface HeadsetListener {
        public void onHeadsetPlugged();
        public void onData(byte[] buffer);
        public void onBecomingNoisy();
    }

}
