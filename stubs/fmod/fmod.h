/*
 * Stand-in for the FMOD Core C API, which no registry here serves: just the functions, types and
 * constants that src/main/cpp/fmod_helper.c calls, with the same names and signatures. fmod.c
 * implements them on Debian's libsndfile. It has no audio device, and it keeps DSPs with their
 * parameters without applying them: the sound passes through unchanged.
 */
#ifndef FMOD_H
#define FMOD_H

#define FMOD_VERSION 0x00020200

typedef int FMOD_BOOL;
typedef unsigned int FMOD_MODE;
typedef unsigned int FMOD_INITFLAGS;
typedef unsigned int FMOD_TIMEUNIT;

typedef struct FMOD_SYSTEM FMOD_SYSTEM;
typedef struct FMOD_SOUND FMOD_SOUND;
typedef struct FMOD_CHANNEL FMOD_CHANNEL;
typedef struct FMOD_CHANNELGROUP FMOD_CHANNELGROUP;
typedef struct FMOD_DSP FMOD_DSP;
typedef struct FMOD_CREATESOUNDEXINFO FMOD_CREATESOUNDEXINFO;

#define FMOD_INIT_NORMAL 0x00000000
#define FMOD_DEFAULT 0x00000000
#define FMOD_OPENONLY 0x00000100

#define FMOD_TIMEUNIT_MS 0x00000001

typedef enum {
    FMOD_OK,
    FMOD_ERR_FILE_EOF,
    FMOD_ERR_FILE_NOTFOUND,
    FMOD_ERR_INVALID_PARAM,
    FMOD_ERR_MEMORY,
    FMOD_ERR_OUTPUT_INIT
} FMOD_RESULT;

typedef enum {
    FMOD_OUTPUTTYPE_AUTODETECT,
    FMOD_OUTPUTTYPE_WAVWRITER_NRT
} FMOD_OUTPUTTYPE;

typedef enum {
    FMOD_SOUND_TYPE_UNKNOWN
} FMOD_SOUND_TYPE;

typedef enum {
    FMOD_SOUND_FORMAT_NONE,
    FMOD_SOUND_FORMAT_PCM16
} FMOD_SOUND_FORMAT;

typedef enum {
    FMOD_DSP_TYPE_UNKNOWN,
    FMOD_DSP_TYPE_ECHO,
    FMOD_DSP_TYPE_FLANGE,
    FMOD_DSP_TYPE_LOWPASS,
    FMOD_DSP_TYPE_HIGHPASS,
    FMOD_DSP_TYPE_PITCHSHIFT,
    FMOD_DSP_TYPE_CHORUS,
    FMOD_DSP_TYPE_TREMOLO,
    FMOD_DSP_TYPE_DISTORTION
} FMOD_DSP_TYPE;

typedef enum { FMOD_DSP_ECHO_DELAY, FMOD_DSP_ECHO_FEEDBACK } FMOD_DSP_ECHO;
typedef enum { FMOD_DSP_FLANGE_MIX, FMOD_DSP_FLANGE_DEPTH, FMOD_DSP_FLANGE_RATE } FMOD_DSP_FLANGE;
typedef enum { FMOD_DSP_LOWPASS_CUTOFF } FMOD_DSP_LOWPASS;
typedef enum { FMOD_DSP_HIGHPASS_CUTOFF } FMOD_DSP_HIGHPASS;
typedef enum { FMOD_DSP_PITCHSHIFT_PITCH } FMOD_DSP_PITCHSHIFT;
typedef enum { FMOD_DSP_CHORUS_MIX, FMOD_DSP_CHORUS_RATE, FMOD_DSP_CHORUS_DEPTH } FMOD_DSP_CHORUS;
typedef enum { FMOD_DSP_TREMOLO_FREQUENCY, FMOD_DSP_TREMOLO_DEPTH } FMOD_DSP_TREMOLO;
typedef enum { FMOD_DSP_DISTORTION_LEVEL } FMOD_DSP_DISTORTION;

FMOD_RESULT FMOD_System_Create(FMOD_SYSTEM **system, unsigned int headerversion);
FMOD_RESULT FMOD_System_SetOutput(FMOD_SYSTEM *system, FMOD_OUTPUTTYPE output);
FMOD_RESULT FMOD_System_Init(FMOD_SYSTEM *system, int maxchannels, FMOD_INITFLAGS flags, void *extradriverdata);
FMOD_RESULT FMOD_System_CreateSound(FMOD_SYSTEM *system, const char *name_or_data, FMOD_MODE mode,
                                    FMOD_CREATESOUNDEXINFO *exinfo, FMOD_SOUND **sound);
FMOD_RESULT FMOD_System_PlaySound(FMOD_SYSTEM *system, FMOD_SOUND *sound, FMOD_CHANNELGROUP *channelgroup,
                                  FMOD_BOOL paused, FMOD_CHANNEL **channel);
FMOD_RESULT FMOD_System_CreateDSPByType(FMOD_SYSTEM *system, FMOD_DSP_TYPE type, FMOD_DSP **dsp);
FMOD_RESULT FMOD_System_Update(FMOD_SYSTEM *system);
FMOD_RESULT FMOD_System_Release(FMOD_SYSTEM *system);

FMOD_RESULT FMOD_Sound_GetLength(FMOD_SOUND *sound, unsigned int *length, FMOD_TIMEUNIT lengthtype);
FMOD_RESULT FMOD_Sound_GetFormat(FMOD_SOUND *sound, FMOD_SOUND_TYPE *type, FMOD_SOUND_FORMAT *format,
                                 int *channels, int *bits);
FMOD_RESULT FMOD_Sound_GetDefaults(FMOD_SOUND *sound, float *frequency, int *priority);
FMOD_RESULT FMOD_Sound_ReadData(FMOD_SOUND *sound, void *buffer, unsigned int length, unsigned int *read);
FMOD_RESULT FMOD_Sound_Release(FMOD_SOUND *sound);

FMOD_RESULT FMOD_Channel_SetPaused(FMOD_CHANNEL *channel, FMOD_BOOL paused);
FMOD_RESULT FMOD_Channel_IsPlaying(FMOD_CHANNEL *channel, FMOD_BOOL *isplaying);
FMOD_RESULT FMOD_Channel_SetPosition(FMOD_CHANNEL *channel, unsigned int position, FMOD_TIMEUNIT postype);
FMOD_RESULT FMOD_Channel_GetPosition(FMOD_CHANNEL *channel, unsigned int *position, FMOD_TIMEUNIT postype);
FMOD_RESULT FMOD_Channel_AddDSP(FMOD_CHANNEL *channel, int index, FMOD_DSP *dsp);

FMOD_RESULT FMOD_DSP_SetParameterFloat(FMOD_DSP *dsp, int index, float value);

#endif
