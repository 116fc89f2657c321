package com.evrevo.deviceai;

public final class R {
    private R() {}
}
