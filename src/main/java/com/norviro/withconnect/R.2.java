package com.norviro.withconnect;

public final class R {
    private R() {
    }
}
