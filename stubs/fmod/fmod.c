/*
 * Stand-in for the FMOD engine (see fmod.h): the calls of fmod_helper.c on Debian's libsndfile,
 * which decodes files (WAV, MP3 and others) and writes WAV. There is no audio device: a playing
 * channel moves on with real time at each update. With FMOD_OUTPUTTYPE_WAVWRITER_NRT each update
 * renders the next block of what plays into the WAV file named at init, as fast as it is called.
 * DSPs are kept with their parameters but not applied.
 */
#include <sndfile.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "fmod.h"

#define NRT_BLOCK_FRAMES 1024
#define MAX_DSPS 8
#define MAX_PARAMETERS 8

struct FMOD_SOUND {
    short *samples; /* interleaved 16-bit PCM of the whole file */
    sf_count_t frames;
    int channels;
    int rate;
    sf_count_t read_frames; /* what FMOD_Sound_ReadData has handed out */
};

struct FMOD_DSP {
    FMOD_DSP_TYPE type;
    float parameters[MAX_PARAMETERS];
};

struct FMOD_CHANNEL {
    FMOD_SOUND *sound;
    double position; /* in frames */
    FMOD_BOOL paused;
    FMOD_BOOL playing;
    FMOD_DSP *dsps[MAX_DSPS];
    int dsp_count;
};

struct FMOD_SYSTEM {
    FMOD_OUTPUTTYPE output;
    char *wav_path;
    SNDFILE *wav;
    FMOD_CHANNEL *channel;
    double last_update; /* seconds */
};

static double now(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void free_channel(FMOD_CHANNEL *channel) {
    if (!channel) return;
    for (int i = 0; i < channel->dsp_count; i++) free(channel->dsps[i]);
    free(channel);
}

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system, unsigned int headerversion) {
    (void) headerversion;
    *system = calloc(1, sizeof(FMOD_SYSTEM));
    return *system ? FMOD_OK : FMOD_ERR_MEMORY;
}

FMOD_RESULT FMOD_System_SetOutput(FMOD_SYSTEM *system, FMOD_OUTPUTTYPE output) {
    system->output = output;
    return FMOD_OK;
}

/* For the WAV writer, extradriverdata names the file to write. */
FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata) {
    (void) maxchannels;
    (void) flags;
    if (system->output == FMOD_OUTPUTTYPE_WAVWRITER_NRT) {
        system->wav_path = strdup(extradriverdata ? (const char *) extradriverdata : "fmodoutput.wav");
    }
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name_or_data, FMOD_MODE mode,
                                    FMOD_CREATESOUNDEXINFO *exinfo, FMOD_SOUND **sound) {
    (void) system;
    (void) mode;
    (void) exinfo;
    SF_INFO info;
    memset(&info, 0, sizeof info);
    SNDFILE *file = sf_open(name_or_data, SFM_READ, &info);
    if (!file) return FMOD_ERR_FILE_NOTFOUND;
    FMOD_SOUND *s = calloc(1, sizeof(FMOD_SOUND));
    s->channels = info.channels;
    s->rate = info.samplerate;
    /* Compressed formats may only estimate their length, so read until the decoder ends. */
    sf_count_t capacity = 0, got;
    do {
        if (s->frames == capacity) {
            capacity = capacity ? capacity * 2 : 65536;
            s->samples = realloc(s->samples, capacity * s->channels * sizeof(short));
        }
        got = sf_readf_short(file, s->samples + s->frames * s->channels, capacity - s->frames);
        s->frames += got;
    } while (got > 0);
    sf_close(file);
    *sound = s;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_SOUND *sound, FMOD_CHANNELGROUP *channelgroup,
                                  FMOD_BOOL paused, FMOD_CHANNEL **channel) {
    (void) channelgroup;
    free_channel(system->channel);
    FMOD_CHANNEL *c = calloc(1, sizeof(FMOD_CHANNEL));
    c->sound = sound;
    c->paused = paused;
    c->playing = 1;
    system->channel = c;
    system->last_update = now();
    if (system->output == FMOD_OUTPUTTYPE_WAVWRITER_NRT && !system->wav) {
        SF_INFO info;
        memset(&info, 0, sizeof info);
        info.samplerate = sound->rate;
        info.channels = sound->channels;
        info.format = SF_FORMAT_WAV | SF_FORMAT_PCM_16;
        system->wav = sf_open(system->wav_path, SFM_WRITE, &info);
        if (!system->wav) return FMOD_ERR_OUTPUT_INIT;
    }
    if (channel) *channel = c;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_CreateDSPByType(FMOD_SYSTEM *system, FMOD_DSP_TYPE type, FMOD_DSP **dsp) {
    (void) system;
    *dsp = calloc(1, sizeof(FMOD_DSP));
    (*dsp)->type = type;
    return FMOD_OK;
}

FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system) {
    FMOD_CHANNEL *c = system->channel;
    double time = now();
    if (c && c->playing && !c->paused) {
        FMOD_SOUND *s = c->sound;
        if (system->output == FMOD_OUTPUTTYPE_WAVWRITER_NRT) {
            sf_count_t start = (sf_count_t) c->position;
            sf_count_t count = s->frames - start < NRT_BLOCK_FRAMES ? s->frames - start : NRT_BLOCK_FRAMES;
            if (count > 0) sf_writef_short(system->wav, s->samples + start * s->channels, count);
            c->position = start + count;
        } else {
            c->position += (time - system->last_update) * s->rate;
        }
        if (c->position >= s->frames) {
            c->position = s->frames;
            c->playing = 0;
        }
    }
    system->last_update = time;
    return FMOD_OK;
}

/* Closes the WAV file that the writer output wrote, and frees the channel with its DSPs. */
FMOD_RESULT FMOD_System_Release(FMOD_SYSTEM *system) {
    if (system->wav) sf_close(system->wav);
    free(system->wav_path);
    free_channel(system->channel);
    free(system);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Sound_GetLength(FMOD_SOUND *sound, unsigned int *length, FMOD_TIMEUNIT lengthtype) {
    if (lengthtype != FMOD_TIMEUNIT_MS) return FMOD_ERR_INVALID_PARAM;
    *length = (unsigned int) (sound->frames * 1000 / sound->rate);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Sound_GetFormat(FMOD_SOUND *sound, FMOD_SOUND_TYPE *type, FMOD_SOUND_FORMAT *format,
                                 int *channels, int *bits) {
    if (type) *type = FMOD_SOUND_TYPE_UNKNOWN;
    if (format) *format = FMOD_SOUND_FORMAT_PCM16;
    if (channels) *channels = sound->channels;
    if (bits) *bits = 16;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Sound_GetDefaults(FMOD_SOUND *sound, float *frequency, int *priority) {
    if (frequency) *frequency = (float) sound->rate;
    if (priority) *priority = 128;
    return FMOD_OK;
}

/* Hands out the PCM in order; FMOD_ERR_FILE_EOF once less than asked for is left. */
FMOD_RESULT FMOD_Sound_ReadData(FMOD_SOUND *sound, void *buffer, unsigned int length, unsigned int *read) {
    int frame_bytes = sound->channels * 2;
    sf_count_t frames = length / frame_bytes;
    sf_count_t left = sound->frames - sound->read_frames;
    if (frames > left) frames = left;
    memcpy(buffer, sound->samples + sound->read_frames * sound->channels, frames * frame_bytes);
    sound->read_frames += frames;
    if (read) *read = (unsigned int) (frames * frame_bytes);
    return frames * frame_bytes < (sf_count_t) length ? FMOD_ERR_FILE_EOF : FMOD_OK;
}

FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *sound) {
    free(sound->samples);
    free(sound);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetPaused(FMOD_CHANNEL *channel, FMOD_BOOL paused) {
    channel->paused = paused;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, FMOD_BOOL *isplaying) {
    *isplaying = channel->playing;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_SetPosition(FMOD_CHANNEL *channel, unsigned int position, FMOD_TIMEUNIT postype) {
    double frames = position * (double) channel->sound->rate / 1000;
    if (postype != FMOD_TIMEUNIT_MS || frames > channel->sound->frames) return FMOD_ERR_INVALID_PARAM;
    channel->position = frames;
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_GetPosition(FMOD_CHANNEL *channel, unsigned int *position, FMOD_TIMEUNIT postype) {
    if (postype != FMOD_TIMEUNIT_MS) return FMOD_ERR_INVALID_PARAM;
    *position = (unsigned int) (channel->position * 1000 / channel->sound->rate);
    return FMOD_OK;
}

FMOD_RESULT FMOD_Channel_AddDSP(FMOD_CHANNEL *channel, int index, FMOD_DSP *dsp) {
    (void) index;
    if (channel->dsp_count == MAX_DSPS) return FMOD_ERR_MEMORY;
    channel->dsps[channel->dsp_count++] = dsp;
    return FMOD_OK;
}

FMOD_RESULT FMOD_DSP_SetParameterFloat(FMOD_DSP *dsp, int index, float value) {
    if (index < 0 || index >= MAX_PARAMETERS) return FMOD_ERR_INVALID_PARAM;
    dsp->parameters[index] = value;
    return FMOD_OK;
}
