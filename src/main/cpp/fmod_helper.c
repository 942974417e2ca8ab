/*
 * The native side of studio.solrivel.voicechanger.App: plays and saves a sound through an effect
 * with FMOD, and encodes MP3 with LAME. Progress goes back through App.updateProgress(progress,
 * effectId), where 2 means finished.
 */
#include <jni.h>
#include <lame/lame.h>
#include <pthread.h>
#include <stdio.h>
#include <unistd.h>

#include "fmod.h"

#define MAX_SETTINGS 4

typedef struct {
    FMOD_DSP_TYPE type;
    int parameter;
    float value;
} Setting;

/* The DSPs of each effect id of Config.getEffectsList. A setting whose type is that of the one
 * before it sets another parameter of the same DSP. Ids not listed play the sound as it is. */
static const struct {
    int id;
    Setting settings[MAX_SETTINGS];
} effects[] = {
    {1, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 1.8f}}},                               /* helium */
    {2, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 0.6f}}},                               /* hexafluoride */
    {3, {{FMOD_DSP_TYPE_TREMOLO, FMOD_DSP_TREMOLO_FREQUENCY, 16}, {FMOD_DSP_TYPE_TREMOLO, FMOD_DSP_TREMOLO_DEPTH, 0.8f}}}, /* fan */
    {4, {{FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_DELAY, 500}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_FEEDBACK, 40}}},              /* valley */
    {5, {{FMOD_DSP_TYPE_LOWPASS, FMOD_DSP_LOWPASS_CUTOFF, 800}}},                                     /* underwater */
    {6, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 1.4f}}},                               /* child */
    {7, {{FMOD_DSP_TYPE_HIGHPASS, FMOD_DSP_HIGHPASS_CUTOFF, 1000}, {FMOD_DSP_TYPE_DISTORTION, FMOD_DSP_DISTORTION_LEVEL, 0.5f}}}, /* megaphone */
    {8, {{FMOD_DSP_TYPE_HIGHPASS, FMOD_DSP_HIGHPASS_CUTOFF, 400}, {FMOD_DSP_TYPE_LOWPASS, FMOD_DSP_LOWPASS_CUTOFF, 3400}}},   /* telephone */
    {9, {{FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_DELAY, 120}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_FEEDBACK, 60}}},              /* cave */
    {10, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 2.2f}}},                              /* chipmunk */
    {11, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 0.8f}, {FMOD_DSP_TYPE_LOWPASS, FMOD_DSP_LOWPASS_CUTOFF, 2000}}}, /* sleepy */
    {12, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 1.6f}, {FMOD_DSP_TYPE_TREMOLO, FMOD_DSP_TREMOLO_FREQUENCY, 30}}}, /* bee */
    {13, {{FMOD_DSP_TYPE_TREMOLO, FMOD_DSP_TREMOLO_FREQUENCY, 7}, {FMOD_DSP_TYPE_TREMOLO, FMOD_DSP_TREMOLO_DEPTH, 1}}},     /* nervous */
    {14, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 0.7f}, {FMOD_DSP_TYPE_DISTORTION, FMOD_DSP_DISTORTION_LEVEL, 0.3f}}}, /* zombie */
    {15, {{FMOD_DSP_TYPE_FLANGE, FMOD_DSP_FLANGE_DEPTH, 1}, {FMOD_DSP_TYPE_FLANGE, FMOD_DSP_FLANGE_RATE, 0.5f}}},          /* swirl */
    {16, {{FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_DELAY, 20}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_FEEDBACK, 50}}},              /* robot */
    {17, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 0.7f}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_DELAY, 20}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_FEEDBACK, 50}}}, /* big robot */
    {18, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 0.5f}, {FMOD_DSP_TYPE_DISTORTION, FMOD_DSP_DISTORTION_LEVEL, 0.4f}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_DELAY, 30}}}, /* megatron */
    {19, {{FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_DELAY, 300}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_FEEDBACK, 50}}},             /* tunnel */
    {20, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 0.6f}, {FMOD_DSP_TYPE_TREMOLO, FMOD_DSP_TREMOLO_FREQUENCY, 4}}}, /* low battery */
    {21, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 0.55f}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_DELAY, 200}}},  /* death */
    {22, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 1.2f}, {FMOD_DSP_TYPE_CHORUS, FMOD_DSP_CHORUS_DEPTH, 60}}}, /* alien */
    {23, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 1.8f}, {FMOD_DSP_TYPE_FLANGE, FMOD_DSP_FLANGE_DEPTH, 1}}},  /* small alien */
    {24, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 0.6f}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_DELAY, 60}}},    /* devil */
    {25, {{FMOD_DSP_TYPE_PITCHSHIFT, FMOD_DSP_PITCHSHIFT_PITCH, 0.9f}, {FMOD_DSP_TYPE_DISTORTION, FMOD_DSP_DISTORTION_LEVEL, 0.6f}, {FMOD_DSP_TYPE_ECHO, FMOD_DSP_ECHO_DELAY, 15}}}, /* cyborg */
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
/* Each play, save or wavToMp3 takes the next generation; stop() moves it on too. A job runs while
 * the generation is its own. */
static int generation;
/* The generation that stop() ended, so that a play it ended still reports 2. */
static int stopped_generation = -1;
/* What plays now, for setPaused and setPosition. */
static FMOD_CHANNEL *playing_channel;
static unsigned int playing_length;

static int begin(void) {
    pthread_mutex_lock(&lock);
    int own = ++generation;
    pthread_mutex_unlock(&lock);
    return own;
}

static int is_current(int own) {
    pthread_mutex_lock(&lock);
    int current = generation == own;
    pthread_mutex_unlock(&lock);
    return current;
}

static void report(JNIEnv *env, jobject app, double progress, int id) {
    jclass cls = (*env)->GetObjectClass(env, app);
    jmethodID update = (*env)->GetMethodID(env, cls, "updateProgress", "(DI)V");
    (*env)->CallVoidMethod(env, app, update, progress, id);
    (*env)->DeleteLocalRef(env, cls);
}

static void add_effect(FMOD_SYSTEM *system, FMOD_CHANNEL *channel, int id) {
    for (size_t i = 0; i < sizeof effects / sizeof effects[0]; i++) {
        if (effects[i].id != id) continue;
        FMOD_DSP *dsp = NULL;
        FMOD_DSP_TYPE type = FMOD_DSP_TYPE_UNKNOWN;
        for (const Setting *s = effects[i].settings; s < effects[i].settings + MAX_SETTINGS && s->type; s++) {
            if (s->type != type) {
                type = s->type;
                FMOD_System_CreateDSPByType(system, type, &dsp);
                FMOD_Channel_AddDSP(channel, -1, dsp);
            }
            FMOD_DSP_SetParameterFloat(dsp, s->parameter, s->value);
        }
    }
}

/* Opens the file and starts it with the effect on a new system; NULL when the file can't be read. */
static FMOD_CHANNEL *start(FMOD_SYSTEM *system, const char *path, int id, FMOD_SOUND **sound) {
    FMOD_CHANNEL *channel = NULL;
    if (FMOD_System_CreateSound(system, path, FMOD_DEFAULT, NULL, sound) != FMOD_OK) {
        *sound = NULL;
        return NULL;
    }
    if (FMOD_System_PlaySound(system, *sound, NULL, 1, &channel) != FMOD_OK) return NULL;
    add_effect(system, channel, id);
    FMOD_Channel_SetPaused(channel, 0);
    return channel;
}

JNIEXPORT void JNICALL Java_studio_solrivel_voicechanger_App_play(JNIEnv *env, jobject app, jstring path, jint id) {
    int own = begin();
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    FMOD_SYSTEM *system;
    FMOD_SOUND *sound;
    FMOD_System_Create(&system, FMOD_VERSION);
    FMOD_System_Init(system, 32, FMOD_INIT_NORMAL, NULL);
    FMOD_CHANNEL *channel = start(system, file, id, &sound);
    FMOD_BOOL playing = channel != NULL;
    unsigned int length = 0, position = 0;
    if (channel) {
        FMOD_Sound_GetLength(sound, &length, FMOD_TIMEUNIT_MS);
        pthread_mutex_lock(&lock);
        playing_channel = channel;
        playing_length = length;
        pthread_mutex_unlock(&lock);
    }
    while (playing && is_current(own)) {
        pthread_mutex_lock(&lock);
        FMOD_System_Update(system);
        FMOD_Channel_IsPlaying(channel, &playing);
        FMOD_Channel_GetPosition(channel, &position, FMOD_TIMEUNIT_MS);
        pthread_mutex_unlock(&lock);
        if (playing && length > 0) report(env, app, (double) position / length, id);
        usleep(50000);
    }
    pthread_mutex_lock(&lock);
    if (playing_channel == channel) playing_channel = NULL;
    /* Ended by its end or by stop(), not by a save or conversion that took over. */
    int finished = !playing || stopped_generation == own;
    pthread_mutex_unlock(&lock);
    if (sound) FMOD_Sound_Release(sound);
    FMOD_System_Release(system);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (finished) report(env, app, 2, id);
}

JNIEXPORT void JNICALL Java_studio_solrivel_voicechanger_App_setPaused(JNIEnv *env, jobject app, jboolean paused) {
    pthread_mutex_lock(&lock);
    if (playing_channel) FMOD_Channel_SetPaused(playing_channel, paused);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_studio_solrivel_voicechanger_App_setPosition(JNIEnv *env, jobject app, jdouble position) {
    pthread_mutex_lock(&lock);
    if (playing_channel) FMOD_Channel_SetPosition(playing_channel, (unsigned int) (position * playing_length), FMOD_TIMEUNIT_MS);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_studio_solrivel_voicechanger_App_stop(JNIEnv *env, jobject app) {
    pthread_mutex_lock(&lock);
    stopped_generation = generation++;
    pthread_mutex_unlock(&lock);
}

/* Renders the source with the effect, non-realtime, into the WAV file dest. */
JNIEXPORT void JNICALL Java_studio_solrivel_voicechanger_App_save(JNIEnv *env, jobject app, jstring source, jstring dest, jint id) {
    int own = begin();
    const char *source_file = (*env)->GetStringUTFChars(env, source, NULL);
    const char *dest_file = (*env)->GetStringUTFChars(env, dest, NULL);
    FMOD_SYSTEM *system;
    FMOD_SOUND *sound;
    FMOD_System_Create(&system, FMOD_VERSION);
    FMOD_System_SetOutput(system, FMOD_OUTPUTTYPE_WAVWRITER_NRT);
    FMOD_System_Init(system, 32, FMOD_INIT_NORMAL, (void *) dest_file);
    FMOD_CHANNEL *channel = start(system, source_file, id, &sound);
    FMOD_BOOL playing = channel != NULL;
    while (playing && is_current(own)) {
        FMOD_System_Update(system);
        FMOD_Channel_IsPlaying(channel, &playing);
    }
    if (sound) FMOD_Sound_Release(sound);
    FMOD_System_Release(system);
    (*env)->ReleaseStringUTFChars(env, source, source_file);
    (*env)->ReleaseStringUTFChars(env, dest, dest_file);
    if (is_current(own)) report(env, app, 2, id);
}

/* Decodes the source (WAV or MP3) through FMOD and encodes it with LAME. */
JNIEXPORT void JNICALL Java_studio_solrivel_voicechanger_App_wavToMp3(JNIEnv *env, jobject app, jstring wavPath, jstring mp3Path) {
    int own = begin();
    const char *source_file = (*env)->GetStringUTFChars(env, wavPath, NULL);
    const char *mp3_file = (*env)->GetStringUTFChars(env, mp3Path, NULL);
    FMOD_SYSTEM *system;
    FMOD_SOUND *sound;
    FILE *out = NULL;
    FMOD_System_Create(&system, FMOD_VERSION);
    FMOD_System_Init(system, 1, FMOD_INIT_NORMAL, NULL);
    if (FMOD_System_CreateSound(system, source_file, FMOD_OPENONLY, NULL, &sound) == FMOD_OK) {
        out = fopen(mp3_file, "w+b");
        int channels;
        float rate;
        FMOD_Sound_GetFormat(sound, NULL, NULL, &channels, NULL);
        FMOD_Sound_GetDefaults(sound, &rate, NULL);
        lame_t lame = lame_init();
        lame_set_in_samplerate(lame, (int) rate);
        lame_set_num_channels(lame, channels);
        lame_init_params(lame);
        short pcm[4096];
        unsigned char mp3[2 * 4096 + 7200];
        unsigned int read;
        FMOD_RESULT result = FMOD_OK;
        while (out && result == FMOD_OK && is_current(own)) {
            result = FMOD_Sound_ReadData(sound, pcm, sizeof pcm, &read);
            int frames = read / (2 * channels);
            int bytes = channels == 1
                        ? lame_encode_buffer(lame, pcm, pcm, frames, mp3, sizeof mp3)
                        : lame_encode_buffer_interleaved(lame, pcm, frames, mp3, sizeof mp3);
            if (bytes > 0) fwrite(mp3, 1, bytes, out);
        }
        if (out) {
            int bytes = lame_encode_flush(lame, mp3, sizeof mp3);
            if (bytes > 0) fwrite(mp3, 1, bytes, out);
            lame_mp3_tags_fid(lame, out);
            fclose(out);
        }
        lame_close(lame);
        FMOD_Sound_Release(sound);
    }
    FMOD_System_Release(system);
    (*env)->ReleaseStringUTFChars(env, wavPath, source_file);
    (*env)->ReleaseStringUTFChars(env, mp3Path, mp3_file);
    if (is_current(own)) report(env, app, 2, 0);
}
