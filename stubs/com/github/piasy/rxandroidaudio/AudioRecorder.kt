/*
 * Stand-in for the audio library com.github.piasy.rxandroidaudio, which no registry serves.
 * The app only declares fields of these two types (it records with MediaRecorder and plays with
 * MediaPlayer), so the types carry no members.
 */
package com.github.piasy.rxandroidaudio

class AudioRecorder

class RxAudioPlayer
