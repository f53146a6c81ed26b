/*
 * Sends and receives byte frames as square-wave audio through the audio output and the microphone.
 * encodeFrame turns each byte into eleven equal bit slots: a low start slot, eight data bits least
 * significant first, a parity bit and a closing 1. A 1 carries an extra level change in mid-slot.
 * PlayThread plays one frame per loop, handed over through the pendingFrame field. RecordThread
 * feeds every captured sample to processSample, which measures runs beyond ±1650 to recover bits,
 * builds bytes into frameBuffer and posts a checked frame to the listener through messageHandler.
 * Each start method calls its stop partner first.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import smit.app.lib.TypeConvert;

public final class AudioModem {
    private Context context;

    /**
     * The encoder writes only these two full-scale levels; toggleLevel flips currentLevel between
     * them and every encoded byte restarts from lowLevel.
     */
    private short highLevel = Short.MAX_VALUE;
    private short lowLevel = Short.MIN_VALUE;
    private short currentLevel = this.lowLevel;

    private final int channels = 1;
    /**
     * Each bit slot lasts samplesPerBit samples; at 44100 Hz the 20 samples make one slot about
     * 0.45 ms and one encoded byte 220 samples, about 5 ms.
     */
    private int samplesPerBit = 20;

    /**
     * The same rate, channel and format settings configure both the AudioTrack and the
     * AudioRecord.
     */
    private int sampleRate = 44100;
    private int channelConfig = 2;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Holds the samples of the last frame encodeFrame produced for PlayThread; each new frame
     * replaces it.
     */
    private short[] pcmBuffer = null;

    // play properties    
    private AudioTrack audioTrack;
    private PlayThread playThread;
    private boolean playing = false;
    
    // record properties
    private static short lastSample;
    private RecordThread recordThread;
    private boolean recording = false;

    /**
     * Decoder state for processSample, static and so shared by every AudioModem instance.
     * highSamples and lowSamples count the current run below -1650 and above 1650. lastState is 1
     * or 2 for the side of the last strong sample and 0 after silence. toggleFlag marks that the
     * first half of a 1 was counted, bitValue is the last decoded bit, and bitIndex is the next
     * bit position in currentByte, where 20 means no byte is being collected.
     */
    private static int highSamples ;
    private static int lowSamples;
    private static int toggleFlag;
    private static int quietCount;
    private static int lastState;
    private static int bitValue;
    private static int bitIndex ;
    private int frameStatus;
    
    private static byte currentByte;
    /**
     * frameBuffer collects the decoded bytes of the incoming frame, and frameLength counts the
     * kept bytes; it wraps to 0 at 1024 so the buffer is reused in place.
     */
    private int frameLength;
    private byte[] frameBuffer = new byte[1024];

    // encode & decode
    private FrameListener frameListener;
    /**
     * Created in the constructor on the calling thread's Looper; processSample posts finished
     * frames here, so onFrame runs on that thread rather than on the recording thread.
     */
    private Handler messageHandler;
    /**
     * Single-slot hand-off from queueFrame to PlayThread; a frame queued before PlayThread takes
     * the previous one replaces it.
     */
    private byte[] pendingFrame;

    private VolumeThread volumeThread;
    private boolean volumeUp = false;
     
    private int recordBufferSize;
    private AudioRecord audioRecord;
    /**
     * Holds recordBufferSize shorts (getMinBufferSize reports bytes), and RecordThread reads up to
     * that many samples into it per call.
     */
    short[] recordBuffer; 

    public AudioModem(Context context) {
        // Only message code 0 carries a frame, as a byte[] in obj; a null frame or a missing
        // listener drops it.
        this.messageHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        byte[] frame = (byte[])msg.obj;
                        if(frameListener != null && frame != null) { 
                            frameListener.onFrame(frame);  
                        }
                        break;
                    default:
                        break;
                }
              }
        };        

        this.context = context;
              
        // audio track
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        this.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, 
            channelConfig, audioFormat, minBufferSize, AudioTrack.MODE_STREAM);
        // Left channel volume 0, right channel 0.75.
        this.audioTrack.setStereoVolume(0, 0.75f);
        
        // audio record
        this.recordBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        this.audioRecord =  new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
            channelConfig, audioFormat, recordBufferSize);
        this.recordBuffer = new short[recordBufferSize];
    
        // Resets the shared static decoder state; bitIndex 20 is the waiting state, in which only
        // a decoded 0 starts a byte.
        this.highSamples = 0;
        this.lowSamples = 0;
        this.toggleFlag = 0;
        this.bitValue = 0;
        this.lastState = 0;
        this.bitIndex = 20;
        this.frameStatus = 0;
        this.frameLength = 0;    
    }

    public final void startVolumeUp() {
        this.stopVolumeUp();
        this.volumeUp = true;
        this.volumeThread = new VolumeThread();
        this.volumeThread.start();
    }

    public final void stopVolumeUp() {
        this.volumeUp = false;
        if(this.volumeThread != null) {
            this.volumeThread.interrupt();
            this.volumeThread = null;
        }
    }

    public final void startPlayback() {
        // stopPlayback interrupts the old thread, whose sleep then throws and ends its loop,
        // before the new thread starts.
        this.stopPlayback();
        this.playing = true;
        this.playThread = new PlayThread();
        this.playThread.start();
    }

    public final void stopPlayback() {
        this.playing = false;
        if(this.playThread != null) {
            this.playThread.interrupt();
            this.playThread = null;
        }
        // AudioTrack.stop() throws IllegalStateException on a track that failed to initialize,
        // hence the state check.
        if (this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
            this.audioTrack.stop();
    }

    public final void queueFrame(byte[] frame) {
        // Only stores the frame; a running PlayThread picks it up within about 100 ms, and without
        // playback it waits for startPlayback.
        pendingFrame = frame;
    }
    
    final class PlayThread extends Thread {
        public final void run() {    
            super.run();
            // Each pass starts the track, writes at most one pending frame and stops it again; in
            // streaming mode stop() lets written samples finish playing, and the 100 ms sleep sets
            // how often the queue is polled.
            while (playing){   
                audioTrack.play();
                if(pendingFrame != null) {
                    pcmBuffer = encodeFrame(pendingFrame);
                    if(pcmBuffer != null) {
                        // Resetting frameLength drops any partly received incoming frame before
                        // this one goes out.
                        frameLength = 0;
                        // In streaming mode this write blocks until every sample is queued to the
                        // track.
                        audioTrack.write(pcmBuffer, 0, pcmBuffer.length);
                    }
                    pendingFrame = null;
                }    
                audioTrack.stop();

                try {
                    Thread.sleep(100); 
                } catch(Exception ex) {
                    break; // stopPlayback interrupted this thread; a newer one may already play
                }
            }     
        }
    }

    /**
     * Returns 220 samples per input byte (11 slots of samplesPerBit) laid back to back, an empty
     * array for empty input, or null for null. Example: byte 0x01 goes out as the start slot, data
     * bits 1,0,0,0,0,0,0,0, parity 1 because it holds one 1 bit, then the closing 1. currentLevel
     * is left at the last level written.
     */
    public final short[] encodeFrame(byte[] buffer) {
        if (buffer != null) {                        
            // This local frameBuffer shadows the decoder's field of the same name, so encoding
            // never touches received bytes.
            short[] frameBuffer = new short[(buffer.length * 11) * samplesPerBit];

            for (int byteIndex = 0; byteIndex < buffer.length; byteIndex++) {
                byte byte_value = buffer[byteIndex];
                StringBuffer stringBuffer = new StringBuffer(8);
                // The & 255 keeps a negative byte as its unsigned 8-bit pattern; padding to eight
                // digits and reversing puts the least significant bit first, e.g. 0x06 (00000110)
                // becomes 01100000.
                String bits = Integer.toBinaryString(byte_value & 255);   
                
                while(bits.length() < 8) {
                    bits = "0" + bits;
                }
                char[] reversedBits = new char[8];
                for(int r = 0; r < 8; r++)
                {
                    reversedBits[r] = bits.charAt(7 - r);
                }
                stringBuffer.append(reversedBits);
                bits = stringBuffer.toString();
                
                int bitsLength = bits.length();

                // Room for 8 data slots plus the start, parity and closing slots: (8 + 3) × 20 =
                // 220 samples.
                short[] transportBuffer = new short[(bitsLength + 3) * samplesPerBit]; 
                int indexFrame = 0;
               
                // Every byte begins with one slot held at lowLevel, a single long run that the
                // receiver decodes as a 0 start bit.
                currentLevel = lowLevel;
                for (int j = 0; j < samplesPerBit; j++) {
                    transportBuffer[indexFrame++] = currentLevel;
                }
            
                for (int bitIndex = 0; bitIndex < bitsLength; bitIndex++)
                {
                    int samples = samplesPerBit;
                    // A 1 flips at the slot start and again halfway: the post-decrement makes
                    // samples run from 19 down to 0, so the flip at samples == 9 splits the slot
                    // 10 and 10. A 0 flips only at the start and holds all 20 samples.
                    if (bits.charAt(bitIndex) == '1') {
                        
                        toggleLevel(); // Flip level at the start for a 1
                      
                        while (samples-- > 0) {
                            if (samples == (samplesPerBit / 2) - 1) {
                                toggleLevel();
                            }
                            transportBuffer[indexFrame++] = currentLevel;
                        }
                    } else {
                        
                        toggleLevel(); // Flip level at the start for a 0
                  
                        while (samples-- > 0) {
                            transportBuffer[indexFrame++] = currentLevel;
                        }
                    }                            
                }
                
                // Parity slot: an even count of 1s sends a 0 and an odd count sends a 1, so data
                // bits plus parity always hold an odd number of 1s; for 0x03 (two 1s) the parity
                // slot is a 0.
                int count = 0;
                for(int i=0; i<bits.length(); i++){
                    if(bits.charAt(i) == '1'){
                        count++;
                    }
                }
                int samples = samplesPerBit;
                if(count % 2 == 0){
                    toggleLevel(); // Flip level at the start for a 0

                    while (samples-- > 0) {
                        transportBuffer[indexFrame++] = currentLevel;
                    }
                } else {
                    toggleLevel(); // Flip level at the start for a 1

                    while (samples-- > 0) {
                        if (samples == (samplesPerBit / 2) - 1) {
                            toggleLevel();
                        }
                        transportBuffer[indexFrame++] = currentLevel;
                    }
                }
                
                // Closing slot, always encoded as a 1.
                samples = samplesPerBit;
                toggleLevel(); // Flip level at the start for a 1

                while (samples-- > 0) {
                    if (samples == (samplesPerBit / 2) - 1) {
                        toggleLevel();
                    }
                    transportBuffer[indexFrame++] = currentLevel;
                }
  
                // Byte k's slots start at sample 220 × k, e.g. the third byte fills samples 440 to
                // 659.
                System.arraycopy(transportBuffer, 0, frameBuffer, transportBuffer.length * byteIndex, transportBuffer.length);
            }
            return frameBuffer;   
        } 
        return null;
    }

    private void toggleLevel() {
        // Switch between high and low levels
        if(currentLevel == highLevel) {
            currentLevel =  lowLevel;
        } else {
            currentLevel =  highLevel;
        }
    }

    /**
     * Decodes one microphone sample. Samples below -1650 or above 1650 extend a run on their side,
     * and a run is judged when the first sample of the other side arrives. A run over 11 samples
     * yields a 0. Shorter runs come in pairs: the first yields a 1 and toggleFlag absorbs the
     * second. This matches encodeFrame's single 20-sample run for a 0 and two 10-sample halves for
     * a 1. Every path that completes no bit returns early.
     */
    public final void processSample(short currentSample) {      
        this.lastSample = currentSample;

        if(this.lastSample < -1650) {
            this.highSamples++;
            this.quietCount = 0;
            // Same side as before, or coming out of silence: keep counting and clear the other
            // side's count.
            if(this.lastState != 2) {
                this.lastState = 1;
                this.lowSamples = 0;
                return;
            } else {
                this.highSamples = 0;
                this.lastState = 1;
                // The positive run that just ended is in lowSamples; e.g. 20 samples give a 0,
                // while 10 give either half of a 1.
                if(this.lowSamples > 11) {
                    this.lowSamples = 0;
                    this.bitValue = 0;
                } else {
                    this.lowSamples = 0;
                    if(this.toggleFlag != 0) {
                        this.toggleFlag = 0;
                        return;
                    } else {
                        this.toggleFlag = 1;
                        this.bitValue = 1;
                    }
                }
            }
        } else if(this.lastSample > 1650){
            // Mirror of the branch above with the sides swapped: the negative run that just ended
            // is in highSamples.
            this.lowSamples++;
            this.quietCount = 0;
            if(this.lastState != 1) {
                this.lastState = 2;
                this.highSamples = 0;
                return;
            } else {
                this.lowSamples = 0;
                this.lastState = 2;
                if(this.highSamples > 11) { 
                    this.highSamples = 0;
                    this.bitValue = 0;
                } else {
                    this.highSamples = 0;
                    if(this.toggleFlag != 0) {
                        this.toggleFlag = 0;
                        return;
                    } else {
                        this.toggleFlag = 1;
                        this.bitValue = 1;
                    }
                }
            }
        }
        else {
            // Samples within ±1650 count as quiet; five in a row reset run tracking so the next
            // strong sample starts fresh, while the byte being assembled is kept.
            this.quietCount++;
            if(this.quietCount > 4) {
                this.quietCount = 0;
                this.highSamples = 0;
                this.lowSamples = 0;
                this.lastState = 0;
                this.toggleFlag = 0;
            }
            return;
        } 
    
        int bitSize = 8;    
        // Collecting a byte: bit n lands at position n, least significant first. The ninth bit,
        // the parity slot, shifts to position 8, which the narrowing cast of |= on a byte drops;
        // receiving it also marks the byte complete.
        if(this.bitIndex < 20) {
            this.currentByte |= this.bitValue << this.bitIndex;
            this.bitIndex++;
            if(this.bitIndex >= bitSize + 1) { 
                this.frameStatus = 13;
                // Wraps to the start so a frame that never completes cannot write past the
                // 1024-byte buffer.
                if (this.frameLength >= 1024 ) {
                    this.frameLength = 0;
                }
                this.frameBuffer[this.frameLength] = this.currentByte;
                 // A byte is kept only when it continues a frame or, as the first byte, equals 2
                 // or 3; any other first byte is overwritten by the next, so decoding re-syncs on
                 // a start byte.
                 if(this.frameLength == 0 && (this.frameBuffer[0] == 2
                    || this.frameBuffer[0] == 3) || this.frameLength > 0)
                {
                    this.frameLength++;                 
                    // Bytes 2 and 3 hold a big-endian payload length, e.g. 0x00 0x05 gives 5; a
                    // length over 1018, which is 1024 minus six framing bytes, cannot fit and
                    // clears the frame.
                    if (this.frameLength >= 6) {
                        int receiveLength = 0;
                        int lengthHH = this.frameBuffer[2] & 255;
                        int lengthLL = this.frameBuffer[3] & 255;
                        receiveLength = (lengthHH*256) + lengthLL ;      
                        if (receiveLength <= 1018) {
                            int start = TypeConvert.byteToInt(this.frameBuffer[0]);
                            // Start-byte-2 frames are length + 6 bytes: start, one byte, two
                            // length bytes, the payload, an XOR byte and the end byte 0x40. For
                            // length 3 that is 9 bytes, with the XOR at index 7 and 0x40 at index
                            // 8.
                            if(start == 0x02 && this.frameLength >= receiveLength + 6) {
                                int posEnd = TypeConvert.byteToInt(this.frameBuffer[receiveLength + 4 + 1]);
                                if(posEnd == 0x40) {

                                    // The XOR covers the length bytes and the payload, indices 2
                                    // through length + 3.
                                    int check = 0;
                                    for (int i = 0; i < receiveLength + 2; i++) {
                                        check ^= this.frameBuffer[i + 2];
                                    }
                                    int checkXOR = this.frameBuffer[(receiveLength + 2) + 2];    
                                    if(check == checkXOR) {
                                        byte[] bytes = new byte[(receiveLength+2) + 4];
                                        int receiveFrameLength = (receiveLength + 2) + 4;
                                        System.arraycopy(this.frameBuffer , 0, bytes, 0, receiveFrameLength);
                                        
                                        Message message = this.messageHandler.obtainMessage();
                                        message.what = 0;
                                        message.obj = bytes;
                                        this.messageHandler.sendMessage(message); 
                                        this.clearFrame();
                                    }
                                }
                            } 
                            else if(start == 3 && this.frameLength >= receiveLength + 7) {
                                int posEnd = TypeConvert.byteToInt(this.frameBuffer[receiveLength + 4 + 2]);
                                if(posEnd == 0x40) {
                                    byte[] byteCRC = new byte[receiveLength + 2];                                    
                                    System.arraycopy(frameBuffer, 2 ,byteCRC, 0, receiveLength + 2);

                                    // Crc16Util puts the low byte first, so the received CRC is
                                    // expected in that order; its text is upper-cased before it is
                                    // compared with the hex text of the two received bytes.
                                    String crcResult = Crc16Util.crc16Hex(TypeConvert.bytesToHexString(byteCRC));   

                                    byte[] byteCheckCRC = new byte[2];
                                    byteCheckCRC[0] = frameBuffer[(receiveLength + 2) + 2];
                                    byteCheckCRC[1] = frameBuffer[(receiveLength + 2) + 2 + 1];
                                    
                                    if(crcResult != null) {                                        
                                        boolean checkCrc = crcResult.toUpperCase().equals(TypeConvert.bytesToHexString(byteCheckCRC));
                                        if(checkCrc == true) {
                                            // Delivers length + 7 bytes: start, the byte after it,
                                            // length, payload, CRC and end byte.
                                            byte[] bytes = new byte[(receiveLength + 2) + 5];
                                            int receiveFrameLength = (receiveLength + 2) + 5;
                                            System.arraycopy(this.frameBuffer , 0, bytes, 0, receiveFrameLength); 
                                            
                                            Message message = this.messageHandler.obtainMessage();
                                            message.what = 0;
                                            message.obj = bytes;
                                            this.messageHandler.sendMessage(message); 
                                            this.clearFrame();
                                        }
                                    }    
                                }
                            }
                        } else {
                            this.clearFrame();
                        }
                    }
                }
                // Back to the waiting value 20: the closing 1 that follows is ignored, and the
                // next decoded 0, the next byte's start slot, begins a new byte.
                this.bitIndex = 20;
            }
        } else if (this.bitValue == 0) {
            this.currentByte = 0;
            this.bitIndex = 0;
        }
    }

    /**
     * Zeroes the buffer and restarts frame assembly at index 0.
     */
    private void clearFrame() { 
        Arrays.fill(this.frameBuffer, TypeConvert.intToByte(0)); 
        this.frameLength = 0;
    }

    public final void setFrameListener(FrameListener listener) {
        this.frameListener = listener;
    }

    public final void startRecording() {
        // The old RecordThread finds its interrupt flag at the next loop check and skips stopping
        // the shared AudioRecord, so the new thread keeps recording.
        this.stopRecording();
        this.recording = true;       
        this.recordThread = new RecordThread();
        this.recordThread.start();
    }

    public final void stopRecording() {
        this.recording = false;
        if(this.recordThread != null) {
            this.recordThread.interrupt();
            this.recordThread = null;
        }
        if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
            this.audioRecord.stop();
    }

    final class RecordThread extends Thread {
        public final void run() {
            try {   
                audioRecord.startRecording(); 
            
                List<Short> sampleList = new ArrayList<Short>();
                                        
                // Decodes every sample on this thread, so processSample and the static decoder
                // state run here rather than on the caller. ERROR_BAD_VALUE ends the loop; any
                // other negative return leaves the for loop empty, and the read is tried again.
                while(recording && !isInterrupted()) {
                    int recordReadSize = audioRecord.read(recordBuffer, 0, recordBufferSize);
                    if(recordReadSize == AudioRecord.ERROR_BAD_VALUE) {
                        recording = false;
                    } else {                        
                        for(int i = 0; i < recordReadSize; i++) {
                            processSample(recordBuffer[i]);      
                        }
                    }
                }
                if (!isInterrupted()) { // else stopRecording has stopped it, and a newer thread may record
                    audioRecord.stop(); 
                }
            } catch(Exception e) {
                // Any exception, such as startRecording on an AudioRecord that failed to
                // initialize, is logged and ends this thread.
                Log.e("Receive message E", e.toString());
            }
        }                
    }

    /**
     * Receives each checked frame on messageHandler's thread, including its start, length, check
     * and end bytes.
     */
    public interface FrameListener {
        public void onFrame(byte[] frame);
    }

    final class VolumeThread extends Thread {
        public final void run() {
            // volumeUp is read once, at start. The loop counts up from the starting volume instead
            // of re-reading it, so from 10 of 15 it sends one raise plus five more, 50 ms apart;
            // an interrupt only cuts a sleep short.
            if(volumeUp) {
                AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

                audio.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                while(currentVolume < maxVolume) {
                    audio.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                    try {
                        Thread.sleep(50);
                    } catch(Exception ex) {
                    }
                    currentVolume++;
                }
                volumeUp = false;  
            }
        }
    }
}
