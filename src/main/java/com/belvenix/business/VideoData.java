package com.belvenix.business;

/**
 * One video packet. It has the fields of an audio packet, laid out the same way.
 */
public class VideoData extends AudioData {
}
