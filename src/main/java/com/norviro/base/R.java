package com.norviro.base;

public final class R {

    private R() {
    }
}
