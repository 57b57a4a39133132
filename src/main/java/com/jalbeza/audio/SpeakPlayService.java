/*
 * Reads text aloud with Android TextToSpeech as a started service, driven by Intent actions
 * "init", "close", "stop" and "speak". initTTS creates the engine lazily; its onInit picks the
 * language from the LOCALE build value, applies the saved speed and pitch, attaches a completion
 * listener and runs any speak that arrived while it was starting. When an utterance finishes while
 * isSpeaking is true, a local "onSpeakVerseFinished" broadcast carries the utteranceId and
 * bibleCode so the next passage can be sent. stop and close clear isSpeaking so no further passage
 * is triggered; close also shuts the engine down, and onDestroy calls it.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.util.Util;

import java.util.HashMap;
import java.util.Locale;

public class SpeakPlayService extends Service {

    TextToSpeech textToSpeech;

    /**
     * Static so other classes can read it; speak sets it true, and stop and close set it false.
     */
    public static boolean isSpeaking;

    /**
     * Taken from the latest "speak" Intent and echoed in the finished broadcast.
     */
    String bibleCode;

    /**
     * False until the engine's onInit has attached the listeners; a speak made before that waits in
     * pendingSpeak, because an engine still initializing drops the text.
     */
    boolean ttsReady;
    /**
     * Holds the most recent speak that arrived before ttsReady; a newer one replaces it.
     */
    Runnable pendingSpeak;

    public SpeakPlayService(){

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        close();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An Intent with no action is ignored.
        if(intent != null && intent.getAction() != null){
            String action = intent.getAction();

            String verse;
            String utteranceId;
            Locale locale;

            switch (action){
                case "init":
                    setSpeedAndPitch();

                    break;
                case "close":
                    //手动关闭，没有读完的也不要继续了
                    close();

                    break;
                case "stop":
                    //停止播放，isSpeaking = false不会自动触发下一个朗读章节
                    stop();
                    break;
                case "speak":
                    verse = intent.getStringExtra("verse");
                    utteranceId = intent.getStringExtra("utteranceId");
                    bibleCode = intent.getStringExtra("bibleCode");
                    // The locale may be absent; speak then falls back to Locale.US.
                    locale = (Locale)intent.getSerializableExtra("locale");

                    //朗读章节文本
                    speak(verse, utteranceId, locale);

                    break;
                default:
                    break;
            }

        }
        return START_NOT_STICKY;
    }

    public void setLocale(Locale locale) {
        // A null locale, or a call before the engine exists, changes nothing.
        if (textToSpeech != null && locale != null) textToSpeech.setLanguage(locale);
    }

    public void initTTS(){
        final SpeakPlayService ctx = this;
        if(textToSpeech == null) {
            // Initialization is asynchronous: calls made before onInit may reach an engine not yet
            // ready, so speak waits for it.
            textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        Locale locale;

                        // A LOCALE such as "en-GB" splits into language "en" and country "GB",
                        // while "fr" alone becomes a language-only locale; with no value English
                        // is used.
                        Object locale_config = Util.getBuildConfigValue("LOCALE");
                        if(locale_config == null){
                            locale = Locale.ENGLISH;
                        }else {
                            String loc = locale_config.toString();

                            String[] locs = loc.split("-");

                            if(locs.length < 2){
                                locale = new Locale(loc);
                            }else {
                                locale = new Locale(locs[0], locs[1]);
                            }
                        }
                        int result = textToSpeech.setLanguage(locale);
                        // Any other result from setLanguage sends the onAudioError broadcast, and
                        // ttsReady stays false.
                        if (result == TextToSpeech.LANG_AVAILABLE || result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                            setSpeedAndPitch();

                            // API 15 and later use UtteranceProgressListener, older versions the
                            // completed listener; both end in onSpeakVerseFinished.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                    @Override
                                    public void onStart(String utteranceId) {

                                    }

                                    @Override
                                    public void onDone(final String utteranceId) {
                                        onSpeakVerseFinished(utteranceId);
                                    }

                                    @Override
                                    public void onError(String utteranceId) {

                                    }
                                });
                            } else {
                                textToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                                    @Override
                                    public void onUtteranceCompleted(final String utteranceId) {
                                        onSpeakVerseFinished(utteranceId);
                                    }
                                });
                            }
                            ttsReady = true;
                            // A speak that came while the engine was starting is made now,
                            // unless stop or close came after it.
                            if (pendingSpeak != null && isSpeaking) pendingSpeak.run();
                            // Cleared either way, so a pending speak runs at most once.
                            pendingSpeak = null;
                        } else {
                            //发送失败广播
                            Intent intent = new Intent();
                            intent.setAction("com.jalbeza.audio");
                            intent.putExtra("status", "onAudioError");
                            intent.putExtra("errorMessage", "TextToSpeech not available!");
                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
                        }
                    }
                }
            });

        }
    }

    //设置朗读语速和音调
    @SuppressWarnings("deprecation")
    public void setSpeedAndPitch(){

        if(textToSpeech == null){
            // The engine is created here if needed, so "init" also starts initialization.
            initTTS();
        }
        SharedPreferences prefs = getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Speeds 1 to 49 map to value/50 (25 gives 0.5), 51 to 100 map to (value-25)/25 (75 gives
        // 2.0, 100 gives 3.0), and 0, 50 or anything else gives 1.0.
        int tts_speed = prefs.getInt("tts_speed", 0);
        float speed = 1f;
        if(tts_speed > 0 && tts_speed < 50){
            speed = tts_speed * 1.0f / 50;
        }else if(tts_speed > 50 && tts_speed <= 100){
            speed = (tts_speed - 25f) / 25f;
        }

        // Pitches 1 to 100 map to value/50 (100 gives 2.0); 0 or out of range gives 1.0.
        int tts_pitch = prefs.getInt("tts_pitch", 0);
        float pitch = 1f;
        if(tts_pitch > 0  && tts_pitch <= 100) {
            pitch = tts_pitch * 1.0f / 50;
        }

        textToSpeech.setPitch(pitch);
        textToSpeech.setSpeechRate(speed);

    }

    /**
     * Called from the engine's callback with the id passed in speak.
     */
    void onSpeakVerseFinished(String utteranceId){

        //stop() 调用后不触发下一章朗诵
        if(isSpeaking == false) return;

        Intent intent = new Intent();
        intent.setAction("com.jalbeza.audio");
        intent.putExtra("status", "onSpeakVerseFinished");
        intent.putExtra("utteranceId", utteranceId);
        intent.putExtra("bibleCode", bibleCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    public void speak(final String text, final String utteranceId, final Locale locale) {

        if (textToSpeech == null) {
            initTTS();
        }

        // Locale, speed and pitch are applied on every call, so a changed preference takes effect
        // at the next passage.
        if (locale != null) {
            setLocale(locale);
        } else {
            setLocale(Locale.US);
        }

        //play同时，重新设置语音参数
        setSpeedAndPitch();
        // Set before the readiness check so onInit sees it, and a stop or close arriving meanwhile
        // keeps the pending speak from running.
        isSpeaking = true;

        if (!ttsReady) {
            pendingSpeak = new Runnable() {
                @Override
                public void run() {
                    // Running speak again reapplies locale, speed and pitch on the now ready
                    // engine.
                    speak(text, utteranceId, locale);
                }
            };
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            Bundle params = null;
            if(utteranceId != null) {
                params = new Bundle();
                params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            }
            // QUEUE_FLUSH drops whatever is still playing or queued; the utteranceId is the one
            // handed back to onDone.
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId);
            //发音
        } else {
            @SuppressWarnings("deprecation")
            HashMap<String, String> params = null;
            if(utteranceId != null) {
                params = new HashMap();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
            }
            textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params);
        }

    }

    /**
     * The engine is kept, so the next speak starts without waiting for initialization.
     */
    public void stop(){
        //是否正在朗读，朗读完成时不会触发下一章
        isSpeaking = false;

        if(textToSpeech != null) textToSpeech.stop();
    }

    /**
     * ttsReady is reset with the engine, so the next speak waits for a fresh onInit.
     */
    public void close(){
        isSpeaking = false;

        if(textToSpeech != null){
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
            ttsReady = false;
        }

    }

}
