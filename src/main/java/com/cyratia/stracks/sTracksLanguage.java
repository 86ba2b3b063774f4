package com.cyratia.stracks;

public abstract class sTracksLanguage extends sTracksTrack {
}
