/*
 * A fragment with no layout, attached to Unity's current activity, records microphone audio to
 * files and plays files back for Unity. Each static entry point works on the one static instance,
 * so Initialize must run first. Recording starts only when mRecordPermission is GRANTED, which
 * only CheckPermission or the permission result can set. Failures are turned from ErrType into
 * UnityErrType codes and sent to the game object's ErrorHandler. The player is created on first
 * use and reused until StopPlaying releases it.
 */
package com.torbenix.lss;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class EJVoice extends Fragment {
    /**
     * Set by Initialize; each static method dereferences it, so calling one earlier throws
     * NullPointerException.
     */
    public static EJVoice instance;

    public static final String TAG = "EjoyVoice";
    /**
     * 0x8000 is 32768, one above the largest value getMaxAmplitude returns (32767); Unity can
     * divide by it to scale levels to the range 0 to 1.
     */
    public static final int maxAmplitude = 0x8000;
    /**
     * The numeric values reach Unity as the return of CheckPermission and as the string argument
     * of OnPermissionChange.
     */
    public enum PermissionState
    {
        GRANTED(0),
        DENIED(1),
        NOT_CONFIRM(2);

        private final int value;

        PermissionState(int value)
        {
            this.value=value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Internal failure causes; ReportError translates them before anything is sent.
     */
    public enum ErrType
    {
        NO_ERR(0),
        RECORDER_NOT_SUPPORT(1),
        RECORDER_PREPARE_FAIL(2),
        RECORDER_STOP_FAIL(3),
        PLAYER_FILE_NO_FOUND(4),
        /**
         * ReportError maps this to UnityErrType, so the value 54 never reaches Unity.
         */
        PLAYER_PREPARE_FAIL(54);

        private final int value;

        ErrType(int value)
        {
            this.value=value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UnityErrType {
        NO_ERR(0),
        INITIALIZE_FAIL(1),
        START_RECORD_FAIL(2),
        STOP_RECORD_FAIL(3),
        START_PLAY_FAIL(4),
        STOP_PLAY_FAIL(5);

        private final int value;

        UnityErrType(int value) {
            this.value=value;
        }

        public int getValue() {
            return value;
        }
    }

    private MediaPlayer mPlayer;
    private MediaRecorder mRecorder;
    private String goName;
    /**
     * Starts as NOT_CONFIRM; both start-recording methods refuse to run unless this is GRANTED.
     */
    private PermissionState mRecordPermission;

    public static void Initialize(String gameObjectName) {
        Log.d("UNITY","EJVoice Initialize");
        instance = new EJVoice();
        instance.goName = gameObjectName;
        // commit only schedules the transaction, so the fragment is attached on a later pass of
        // the main thread.
        UnityPlayer.currentActivity.getFragmentManager()
                .beginTransaction()
                .add(instance, TAG)
                .commit();
        instance.mRecordPermission = PermissionState.NOT_CONFIRM;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Code 1 is the request code CheckPermission uses; an empty grantResults array, as from an
        // interrupted request, counts as DENIED.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    instance.mRecordPermission = PermissionState.GRANTED;
                    instance.onPermissionChange();
                } else {
                    instance.mRecordPermission = PermissionState.DENIED;
                    instance.onPermissionChange();
                }
                return;
            }
        }
    }

    private void onPermissionChange() {
        sendToUnity("OnPermissionChange", Integer.toString(mRecordPermission.getValue()));
    }

    /**
     * Returns at once. A first call with need_request 1 on a device without the permission returns
     * 1 (DENIED), and the user's answer arrives later through OnPermissionChange.
     */
    public static int CheckPermission(int need_request) {
        int result = UnityPlayer.currentActivity.getPackageManager().checkPermission
                ("android.permission.RECORD_AUDIO", UnityPlayer.currentActivity.getPackageName());
        Log.d("UNITY", "Voice Check Permission Result:" + result);

        if(result != PackageManager.PERMISSION_GRANTED){
            // Marked DENIED before the user is asked, so recording stays blocked until the result
            // comes in.
            instance.mRecordPermission = PermissionState.DENIED;
            if(need_request > 0){
                //request permission, posted behind Initialize's commit so the fragment is attached
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        instance.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1);
                    }
                });
            }
        }
        else{
            instance.mRecordPermission = PermissionState.GRANTED;
        }

        return instance.mRecordPermission.getValue();
    }

    /**
     * Fixed settings: AMR narrowband at 8000 Hz, written to filepath.
     */
    public static void StartRecording(String filepath) {
        if(instance.mRecordPermission != PermissionState.GRANTED){
            instance.ReportError(ErrType.RECORDER_NOT_SUPPORT);
        }
        else{
            // A recorder left from an earlier start is released first, so it frees the microphone.
            instance.releaseRecorder();
            instance.mRecorder = new MediaRecorder();
            // MediaRecorder needs the audio source set before the output format, and the encoder
            // set after it.
            instance.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            instance.mRecorder.setAudioSamplingRate(8000);
            instance.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            instance.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            instance.mRecorder.setOutputFile(filepath);

            try {
                instance.mRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // Releasing on failure leaves mRecorder null, so StopRecording does nothing and
                // GetRecordingAmplitude returns 0.
                instance.releaseRecorder();
                instance.ReportError(ErrType.RECORDER_PREPARE_FAIL);
                return;
            }

            try {
                instance.mRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                instance.releaseRecorder();
                instance.ReportError(ErrType.RECORDER_NOT_SUPPORT);
            }
        }
    }

    /**
     * The rate, bit rate, format and encoder are passed straight to MediaRecorder without checks.
     */
    public static void StartOptRecording(String filepath,
                                         int samplingRate,
                                         int bitRate,
                                         int outputFormat,
                                         int audioEncoder){
        if(instance.mRecordPermission != PermissionState.GRANTED){
            instance.ReportError(ErrType.RECORDER_NOT_SUPPORT);
        }
        else{
            // A recorder left from an earlier start is released first, so it frees the microphone.
            instance.releaseRecorder();
            instance.mRecorder = new MediaRecorder();
            instance.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            instance.mRecorder.setAudioSamplingRate(samplingRate);
            instance.mRecorder.setAudioEncodingBitRate(bitRate);
            instance.mRecorder.setOutputFormat(outputFormat);
            instance.mRecorder.setAudioEncoder(audioEncoder);
            instance.mRecorder.setOutputFile(filepath);

            try {
                instance.mRecorder.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                // Unlike StartRecording, this path sends ErrorHandler two messages: the exception
                // text, then the numeric code.
                instance.sendToUnity("ErrorHandler", e.toString());
                instance.releaseRecorder();
                instance.ReportError(ErrType.RECORDER_PREPARE_FAIL);
                return;
            }

            try {
                instance.mRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
                instance.releaseRecorder();
                instance.ReportError(ErrType.RECORDER_NOT_SUPPORT);
            }
        }
    }

    public static void StopRecording() {
        // Does nothing if no recording was started or its start failed.
        if (instance.mRecorder == null) {
            return;
        }
        try {
            instance.mRecorder.stop();
        }
        // stop throws a plain RuntimeException when no audio has arrived since start.
        catch(RuntimeException e){
            e.printStackTrace();
            instance.ReportError(ErrType.RECORDER_STOP_FAIL);
        }
        // Runs whether or not stop succeeded, so the next start begins with no recorder.
        instance.releaseRecorder();
    }

    public static int GetAmplitudeValueRange(){
        return maxAmplitude;
    }

    /**
     * getMaxAmplitude gives the peak since its previous call, from 0 to 32767; when no recorder
     * exists this returns 0.
     */
    public static int GetRecordingAmplitude(){
        if(instance.mRecorder != null){
            return instance.mRecorder.getMaxAmplitude();
        }

        return 0;
    }

    /**
     * Reuses one player; reset returns it to the idle state, where setDataSource is allowed even
     * after an earlier playback.
     */
    public static void StartPlaying(String filepath, float volume) {
        if (instance.mPlayer == null) {
            instance.createMediaPlayer();
        }
        instance.mPlayer.reset();

        try {
            instance.mPlayer.setDataSource(filepath);
        } catch (IOException e) {
            e.printStackTrace();
            instance.ReportError(ErrType.PLAYER_FILE_NO_FOUND);
            return;
        }
        // The same gain, on MediaPlayer's 0.0 to 1.0 scale, is applied to both channels.
        instance.mPlayer.setVolume(volume, volume);
        try {
            // prepare is synchronous and blocks the calling thread until the file is ready.
            instance.mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            instance.ReportError(ErrType.PLAYER_PREPARE_FAIL);
            return;
        }
        instance.mPlayer.start();
    }

    public static void PausePlaying() {
        if (instance.mPlayer != null) {
            instance.mPlayer.pause();
        }
    }

    public static void ResumePlaying() {
        if (instance.mPlayer != null) {
            instance.mPlayer.start();
        }
    }

    /**
     * After release the field is nulled, so the next StartPlaying builds a new player with its
     * completion listener.
     */
    public static void StopPlaying() {
        if (instance.mPlayer != null) {
            instance.mPlayer.stop();
            instance.mPlayer.release();
            instance.mPlayer = null;
        }
    }

    /**
     * Sent with an empty argument when playback reaches the end of the file.
     */
    private void onPlayingComplete() {
        sendToUnity("onPlayFinish", "");
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void createMediaPlayer() {
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlayingComplete();
            }
        });
    }

    private void ReportError(ErrType errType){
        // Both recorder start failures map to START_RECORD_FAIL.
        if(errType == ErrType.NO_ERR)
            return;

        // Example: PLAYER_PREPARE_FAIL (54) becomes START_PLAY_FAIL, and Unity receives the string
        // "4".
        UnityErrType uerr = null;
        if(errType == ErrType.RECORDER_NOT_SUPPORT)
            uerr = UnityErrType.START_RECORD_FAIL;
        else if(errType == ErrType.RECORDER_PREPARE_FAIL)
            uerr = UnityErrType.START_RECORD_FAIL;
        else if(errType == ErrType.RECORDER_STOP_FAIL)
            uerr = UnityErrType.STOP_RECORD_FAIL;
        else if(errType == ErrType.PLAYER_FILE_NO_FOUND)
            uerr = UnityErrType.START_PLAY_FAIL;
        else if(errType == ErrType.PLAYER_PREPARE_FAIL)
            uerr = UnityErrType.START_PLAY_FAIL;

        if(uerr != null)
            sendToUnity("ErrorHandler", Integer.toString(uerr.getValue()));
    }

    /**
     * Unity calls the method named here on the object named by goName, which Initialize set.
     */
    private void sendToUnity(String method, String arguments) {
        UnityPlayer.UnitySendMessage(goName, method, arguments);
    }
}
