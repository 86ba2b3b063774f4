package com.cyratia.stracks;

public abstract class sTracksBasic extends sTracksRoot {
}
