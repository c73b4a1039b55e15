package com.netease.ngdetect;

public final class R {

    private  R() {
    }
}
