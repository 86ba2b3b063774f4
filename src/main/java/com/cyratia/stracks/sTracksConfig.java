package com.cyratia.stracks;

public abstract class sTracksConfig extends sTracksDialog {
}
